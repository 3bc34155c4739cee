/*
 * Draws a progress ring in two passes: a full translucent track, then an opaque arc clockwise from
 * the top for the current value. setProgress clamps the target to 0..100 and runs a 300 ms
 * animation from the value shown at that moment. A new call in the middle of an animation
 * therefore continues from where the ring is. Each animated step redraws the ring and informs the
 * listeners, and the natural end informs them once more.
 */
package com.zalrebex.runo.extended.circularprogressbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A ring that shows a percentage (0..100). setProgress animates from the shown value to the new
 * one, telling the listeners each step and at the end.
 */
public class CircularProgressBar extends View {

    private static final long ANIMATION_MS = 300;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final List<CircularProgressListener> listeners = new ArrayList<CircularProgressListener>();
    private float progress;
    private ValueAnimator animator;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 3dp in pixels, for example 6 px at density 2, shared by the track and the arc.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x55FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(0xFFFFFFFF);
    }

    public List<CircularProgressListener> getListeners() {
        return listeners;
    }

    public void addListener(CircularProgressListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CircularProgressListener listener) {
        listeners.remove(listener);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float target) {
        stopAnimation();
        // Clamping means 150 animates to 100 and -5 animates to 0.
        animator = ValueAnimator.ofFloat(progress, Math.max(0f, Math.min(100f, target)));
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
                // Iterating over a copy lets a listener remove itself while it is being told.
                for (CircularProgressListener listener : new ArrayList<CircularProgressListener>(listeners)) {
                    listener.onProgressUpdate(progress);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                for (CircularProgressListener listener : new ArrayList<CircularProgressListener>(listeners)) {
                    listener.onAnimationEnd(progress);
                }
            }
        });
        animator.start();
    }

    /** Stops a running animation where it is. */
    public void stopAnimation() {
        if (animator != null) {
            // Listeners are removed before cancel, because otherwise cancel would report an end to
            // them for a value that was never reached.
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke keeps the stroke inside the view: with a 6 px stroke the
        // arc's rectangle starts 3 px in.
        float inset = trackPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        // -90 degrees is the top, and 25 percent sweeps 90 degrees.
        canvas.drawArc(bounds, -90, 360 * progress / 100f, false, progressPaint);
    }
}
