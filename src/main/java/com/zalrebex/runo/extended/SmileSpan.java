package com.zalrebex.runo.extended;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Draws a smile over the smile's text in an editable text; getSource() gives the text back.
 */
public class SmileSpan extends ImageSpan {

    public SmileSpan(Drawable drawable, String source) {
        super(drawable, source, ImageSpan.ALIGN_BOTTOM);
    }
}
