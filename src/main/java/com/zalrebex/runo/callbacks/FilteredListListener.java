package com.zalrebex.runo.callbacks;

import android.util.Pair;

/**
 * A (name, number) row picked from a filtered contact list.
 */
public interface FilteredListListener {
    void onItemSelected(Pair<String, String> item);
}
