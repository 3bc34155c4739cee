package com.zalrebex.runo.callbacks;

/**
 * Told when an image could not be loaded; view is the ImageView it was meant for.
 */
public interface LoadFailedCallback {

    void onFailed(Object view);
}
