package com.zalrebex.runo.utils;

import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

/**
 * Text helpers of the chat screen.
 */
public class ChatTextUtils {

    /**
     * Shows hint in the search field in the given colour.
     */
    public static void setSearchHint(SearchView searchView, String hint, int color) {
        SpannableString text = new SpannableString(hint);
        text.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        searchView.setQueryHint(text);
    }
}
