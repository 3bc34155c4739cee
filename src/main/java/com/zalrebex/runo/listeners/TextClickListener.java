package com.zalrebex.runo.listeners;

import android.view.View;

/**
 * A tap on a message text: link is the tapped link's URL, or null for plain text.
 */
public interface TextClickListener {
    void onTextClick(View row, String link, int position);
}
