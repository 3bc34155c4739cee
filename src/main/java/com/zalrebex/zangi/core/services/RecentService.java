/*
 * Keeps calls of this run in memory, newest first, in a full list and in a list of just the missed
 * calls that shares the same item objects. addCall and getRecents both hold the object lock.
 */
package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.recent.RecentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent calls of this run, newest first; CallService adds one for every call.
 */
public class RecentService {

    private final List<RecentItem> recents = new ArrayList<>();
    private final List<RecentItem> missed = new ArrayList<>();

    public synchronized void addCall(String number, boolean missedCall) {
        RecentItem item = new RecentItem();
        item.setNumber(number);
        item.setDate(System.currentTimeMillis());
        recents.add(0, item);
        if (missedCall) {
            missed.add(0, item);
        }
    }

    public synchronized List<RecentItem> getRecents(boolean missedOnly) {
        // A copy, so callers can iterate it while addCall runs.
        return new ArrayList<>(missedOnly ? missed : recents);
    }
}
