/*
 * Builds a per-row movement method for a text view. It turns a finished tap into one callback to
 * the listener, carrying the row view, the row position and the URL of the link under the finger,
 * or null when there is none.
 */
package com.zalrebex.runo.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.runo.listeners.TextClickListener;

/**
 * Movement methods for message texts that report taps, with the tapped link if any, instead of
 * opening links themselves.
 */
public class LinkMovementFactory {

    public static MovementMethod create(final View row, final int position, final TextClickListener listener) {
        return new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    // DOWN is claimed so that the view goes on to receive the UP; other actions,
                    // such as MOVE, fall through to LinkMovementMethod.
                    return event.getAction() == MotionEvent.ACTION_DOWN || super.onTouchEvent(widget, buffer, event);
                }
                // Converts the touch point to layout coordinates: padding is removed and scroll is
                // added.
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                Layout layout = widget.getLayout();
                int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
                // The UP is always consumed without calling super, so the link itself is never
                // opened here; when several links lie at the offset, the first one is reported.
                listener.onTextClick(row, links.length > 0 ? links[0].getURL() : null, position);
                return true;
            }
        };
    }
}
