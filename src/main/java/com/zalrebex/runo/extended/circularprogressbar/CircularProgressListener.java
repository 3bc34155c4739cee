package com.zalrebex.runo.extended.circularprogressbar;

/**
 * Progress events of a CircularProgressBar: every animated step, and the end of an animation.
 * Both do nothing here; listeners override what they need.
 */
public abstract class CircularProgressListener {

    public void onProgressUpdate(float progress) {
    }

    public void onAnimationEnd(float progress) {
    }
}
