package com.zalrebex.runo.html;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.zalrebex.runo.utils.SmileProvider;

/**
 * Draws the smiles of message HTML: an img tag's source is the smile text, for example
 * &lt;img src=":)"&gt;. Large smiles are drawn at one and a half times their size.
 */
public class HtmlImageGetter implements Html.ImageGetter {

    private final Resources resources;
    private final boolean large;

    public HtmlImageGetter(Resources resources, boolean large) {
        this.resources = resources;
        this.large = large;
    }

    @Override
    public Drawable getDrawable(String source) {
        int id = SmileProvider.getDrawableId(source);
        if (id == 0) {
            return null;
        }
        Drawable drawable = resources.getDrawable(id);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (large) {
            width = width * 3 / 2;
            height = height * 3 / 2;
        }
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }
}
