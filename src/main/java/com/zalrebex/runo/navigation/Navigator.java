/*
 * Screen navigation for the app: opening the call screen, fragment screens with a bundle or
 * intent, a stack of screen names, and the file gallery and image editor, some of them for a
 * result.
 */
package com.zalrebex.runo.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalrebex.runo.screens.sms.gallery.enums.GalleryDestination;

/**
 * Opens the app's screens; FragmentNavigator is the implementation.
 */
public interface Navigator {

    boolean start();

    boolean stop();

    boolean showCallScreen();

    /**
     * ChatLauncher passes EXTRA_CALL_NUMBER in the bundle, so that the call screen places the call
     * when it comes up.
     */
    boolean showCallScreen(Bundle bundle);

    /**
     * ChatLauncher opens ConversationFragment this way right after it sets the current
     * conversation.
     */
    boolean showFragment(Class<?> fragmentClass);

    boolean showFragmentByName(String fragmentName);

    boolean showFragmentWithBundle(Class<?> fragmentClass, Bundle bundle);

    boolean showFragmentWithIntent(Class<?> fragmentClass, Intent intent, Activity activity, Boolean isSingle);

    boolean startFragmentWithIntent(Class<?> fragmentClass, Intent intent, Activity activity);

    void popScreen();

    void pushScreen(String fragmentName);

    String getScreen(int screenNumber);

    void startFileGallery(Activity activity, GalleryDestination destination, Bundle bundle);

    void startImageEdit(Activity activity, Bundle bundle);

    void startImageEditForResult(Activity activity, int requestCode, Bundle bundle);

    void startFileGalleryForResult(Activity activity, GalleryDestination destination, int requestCode, Bundle bundle);

    void startFileGalleryForResult(Fragment fragment, GalleryDestination destination, int requestCode, Bundle bundle);
}
