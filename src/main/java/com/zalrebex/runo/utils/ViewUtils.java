/*
 * Configures the chat text input and builds alpha, scale and horizontal-move animators for views.
 * The animators are returned unstarted, so callers must call start on them.
 */
package com.zalrebex.runo.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * View set-up and animations of the chat screen.
 */
public class ViewUtils {

    /**
     * A multi-line text input with sentence capitals and spelling suggestions.
     */
    public static void prepareInput(EditText input) {
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        // Without this the text stays on one horizontally scrolling line; with it the text wraps
        // onto new lines.
        input.setHorizontallyScrolling(false);
    }

    public static ObjectAnimator alphaAnimator(View view, float from, float to, long duration) {
        // from and to are alpha values, where 0 is transparent and 1 is opaque.
        return ObjectAnimator.ofFloat(view, View.ALPHA, from, to).setDuration(duration);
    }

    /**
     * Scales both axes together.
     */
    public static ObjectAnimator scaleAnimator(View view, float from, float to, long duration) {
        // One animator with two value holders keeps the X and Y scale in step, with from and to
        // applying to both axes.
        return ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, from, to),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to)).setDuration(duration);
    }

    public static ObjectAnimator translationXAnimator(View view, float from, float to, long duration) {
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, from, to).setDuration(duration);
    }
}
