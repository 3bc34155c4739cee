/*
 * Routes navigation requests to Android activities and keeps a four-slot history of recently shown
 * screen names. showFragment, showFragmentWithBundle and showFragmentByName (once its class loads)
 * build a carrier intent and pass it to showFragmentWithIntent. That method picks the real host
 * activity from the fragment class, copies the carrier's extras and flags, starts the host from
 * the application context and records the class name through pushScreen. start resets the history,
 * and popScreen, pushScreen and getScreen all share screenStack and currentIndex. The gallery and
 * image-edit helpers start activities from a caller's activity or fragment, and only when the
 * storage permission check passes.
 */
package com.zalrebex.runo.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalrebex.runo.ZangiMainApplication;
import com.zalrebex.runo.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.runo.screens.BaseFragmentActivity;
import com.zalrebex.runo.screens.BaseFragmentActivitySingle;
import com.zalrebex.runo.screens.CallingFragmentActivity;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.runo.screens.SharedMediaFragmentActivity;
import com.zalrebex.runo.screens.shared.SharedScreenFragment;
import com.zalrebex.runo.screens.single.SingleScreenFragment;
import com.zalrebex.runo.screens.sms.ConversationFragment;
import com.zalrebex.runo.screens.sms.TakePhotoActivity;
import com.zalrebex.runo.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.runo.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.runo.screens.sms.gallery.enums.GalleryDestination;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.http.BaseController;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.Logger;

public class FragmentNavigator extends BaseController implements Navigator {

    private static final String TAG = FragmentNavigator.class.getCanonicalName();
    // Recently shown screens, kept as a small ring buffer
    private String[] screenStack = new String[]{null, null, null, null};
    /**
     * Index of the most recent entry, kept in 0..3 by pushScreen; -1 means empty, and getScreen
     * then returns "" for every number.
     */
    private int currentIndex = -1;

    @Override
    public boolean start() {
        Logger.info(TAG, "starting...");
        // Clearing history here makes the first pushScreen after start land in slot 0.
        currentIndex = -1;
        screenStack = new String[]{null, null, null, null};
        return true;
    }

    @Override
    public boolean stop() {
        Logger.info(TAG, "stopping...");
        return true;
    }

    @Override
    public boolean showCallScreen() {
        return showCallScreen(null);
    }

    @Override
    public boolean showCallScreen(Bundle bundle) {
        // The application context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is required to
        // start an activity from it.
        Intent intent = new Intent(ZangiApplication.getContext(), CallingFragmentActivity.class);
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With no live HomeActivity instance, the call screen is kept out of the recents list.
            if(HomeActivity.getInstance() == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }
            // CLEAR_TOP finishes any activities stacked above an existing call activity in its
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            Logger.debug(TAG, "!!!!!showCallScreen ");
            ZangiApplication.getContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.info(TAG, e.getMessage(), e);
        }
        return false;
    }

	@Override
	public boolean showFragment(Class<?> fragmentClass) {
		// Only the carrier's extras matter: showFragmentWithIntent chooses the host itself, and a
		// carrier without extras contributes nothing.
		Intent intent = new Intent(ZangiApplication.getContext(), BaseFragmentActivity.class);
		return showFragmentWithIntent(fragmentClass, intent, null, false);
	}

    @Override
    public boolean showFragmentByName(String fragmentName) {
        try {
            // The name must be a fully qualified class name; an unknown name is logged and yields
            // false.
            Class<?> fragmentClass = Class.forName(fragmentName);
            Intent intent = new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class);
            return showFragmentWithIntent(fragmentClass, intent, null, false);
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, e.getMessage());
        }
        return false;

    }

    @Override
    public boolean showFragmentWithBundle(Class<?> fragmentClass, Bundle bundle) {
        Intent intent = new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class);
        // The bundle rides on the carrier so showFragmentWithIntent copies it, together with the
        // carrier's flags, onto the host intent.
        intent.putExtras(bundle);
        return showFragmentWithIntent(fragmentClass, intent, null, false);
    }
	
    @Override
    public boolean showFragmentWithIntent(Class<?> fragmentClass, Intent intent, Activity activity, Boolean isSingle) {
        Intent hostIntent = null;
        Logger.debug(TAG, "!!!!! Showing " + fragmentClass);
        Logger.debug(TAG, "Current Screen!!!!!" + getScreen(0));
        Context context = ZangiApplication.getContext();
        // Each branch picks the host activity; a class matching none of them is hosted by
        // BaseFragmentActivity.
        if (fragmentClass.equals(HomeActivity.class)) {
            hostIntent = new Intent(context, HomeActivity.class);
            hostIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Without a live HomeActivity a fresh task is requested; otherwise the intent targets
            // the existing instance with CLEAR_TOP and REORDER_TO_FRONT.
            if (HomeActivity.getInstance() == null) {
                hostIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                hostIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                hostIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                hostIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            if (BaseFragmentActivity.sInstance != null && HomeActivity.getInstance() != null) {
                Logger.debug(TAG, "BaseActivity finished!!!!!");
            }
        } else if (fragmentClass.equals(ConversationFragment.class)) {
            hostIntent = new Intent(context, ConversationActivity.class);
            // Before a conversation opens, an already open conversation and its photo screen are
            // finished and the file gallery instance is closed. Any gallery browser or
            // shared-media screen is also finished, so these screens are not left in the stack.
            if (ConversationActivity.getInstance() != null) {
                ConversationActivity.getInstance().finish();
                if (TakePhotoActivity.getInstance() != null) {
                    TakePhotoActivity.getInstance().finish();
                }
                ZangiFileGalleryActivity.finishInstance();
            }
            if (ApplicationGalleryBrowser.sInstance != null) {
                ApplicationGalleryBrowser.sInstance.finish();
            }
            if (SharedMediaFragmentActivity.sInstance != null) {
                SharedMediaFragmentActivity.sInstance.finish();
            }
            hostIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            hostIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(CallingFragmentActivity.getInstance() != null) {
                hostIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            }
        } else if(fragmentClass.equals(SingleScreenFragment.class) || fragmentClass.equals(SharedScreenFragment.class)) {
            // Single and shared screens use one host class, so an existing instance is finished
            // and the new one replaces it.
            if(BaseFragmentActivitySingle.sInstance != null) {
                BaseFragmentActivitySingle.sInstance.finish();
            }
            hostIntent = new Intent(context, BaseFragmentActivitySingle.class);
        } else {
            hostIntent = new Intent(context, BaseFragmentActivity.class);
        }

        // Extras and flags are copied only when the carrier has extras, so flags on an extra-less
        // carrier are dropped. EXTRA_ACTION is put again as an int, so a missing action becomes 0.
        if (intent.getExtras() != null) {
            hostIntent.putExtras(intent.getExtras());
            hostIntent.addFlags(intent.getFlags());
            hostIntent.putExtra(AppConfig.EXTRA_ACTION, intent.getExtras().getInt(AppConfig.EXTRA_ACTION));
        }

        // A Class is Serializable, so the fragment class itself travels as the extra under this
        // key.
        hostIntent.putExtra("com.zalrebex.runo.FragmentName", fragmentClass);
        Logger.debug(TAG, "Show fragment!!!!!" + fragmentClass.getCanonicalName());
        // NEW_TASK is added on every branch because the start goes through the application
        // context; NO_ANIMATION suppresses the transition.
        hostIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        hostIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ZangiApplication.getContext().startActivity(hostIntent);
        // The screen is recorded right after the start request; pushScreen skips it if it already
        // equals the current top.
        pushScreen(fragmentClass.getCanonicalName());
        return true;
    }

    /**
     * Lighter variant of showFragmentWithIntent: HomeActivity gets no launch flag beyond NEW_TASK,
     * single and shared screens go to BaseFragmentActivity, EXTRA_ACTION is not rewritten and
     * NO_ANIMATION is not added.
     */
    @Override
    public boolean startFragmentWithIntent(Class<?> fragmentClass, Intent intent, Activity activity) {
        Intent hostIntent = null;
        Context context = ZangiApplication.getContext();
        if (fragmentClass.equals(HomeActivity.class)) {
            hostIntent = new Intent(context, HomeActivity.class);

        } else if (fragmentClass.equals(ConversationFragment.class)) {
            hostIntent = new Intent(context, ConversationActivity.class);
            if (ConversationActivity.getInstance() != null) {
                ConversationActivity.getInstance().finish();
                if (TakePhotoActivity.getInstance() != null) {
                    TakePhotoActivity.getInstance().finish();
                }
                ZangiFileGalleryActivity.finishInstance();
            }
            if (ApplicationGalleryBrowser.sInstance != null) {
                ApplicationGalleryBrowser.sInstance.finish();
            }
            if (SharedMediaFragmentActivity.sInstance != null) {
                SharedMediaFragmentActivity.sInstance.finish();
            }
            hostIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            hostIntent = new Intent(context, BaseFragmentActivity.class);
        }
        if (intent.getExtras() != null) {
            hostIntent.putExtras(intent.getExtras());
            hostIntent.addFlags(intent.getFlags());
        }
        hostIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        hostIntent.putExtra("com.zalrebex.runo.FragmentName", fragmentClass);
        Logger.debug(TAG, "Show fragment!!!!!" + fragmentClass.getCanonicalName());
        ZangiApplication.getContext().startActivity(hostIntent);
        pushScreen(fragmentClass.getCanonicalName());
        return true;
    }

    @Override
    public void popScreen() {
        // Clears the top slot and steps back one, and does nothing on an empty history. After the
        // ring has wrapped, popping from slot 0 drops currentIndex to -1, and getScreen then
        // reports no screens even though other slots still hold names.
        if (currentIndex >= 0) {
            screenStack[currentIndex] = null;
            currentIndex--;
        }
    }

    @Override
    public void pushScreen(String fragmentName) {
        // getScreen(0) returns "" on an empty history, so equals needs no null check, and a name
        // equal to the current top is not pushed twice in a row. Example: with currentIndex 3, the
        // next push writes slot 4 % 4 = 0 and leaves currentIndex at 0, overwriting the oldest
        // entry.
        if (!getScreen(0).equals(fragmentName)) {
            screenStack[++currentIndex % screenStack.length] = fragmentName;
            currentIndex %= screenStack.length;
        }
    }

    @Override
    public String getScreen(int screenNumber) {
        // 0 is the latest screen, 1 the one before, and so on. Example: with currentIndex 0,
        // screenNumber 1 gives (0 - 1 + 4) % 4 = 3, the slot written before the wrap. 4 or more
        // wraps around, so 4 reads the same slot as 0.
        if (screenNumber > 0) {
            // Earlier screens are counted back around the ring; a slot not yet filled reads as "".
            String screen = currentIndex >= 0 ? screenStack[(currentIndex - screenNumber % screenStack.length + screenStack.length) % screenStack.length] : null;
            if (screen != null)
                return screen;
            else
                return "";
        } else {
            if (currentIndex < 0) {
                return "";
            }
            // For 0 this is the latest slot; a negative number reads forward from currentIndex
            // without wrapping.
            return screenStack[currentIndex - screenNumber];
        }
    }

    @Override
    public void startFileGallery(Activity activity, GalleryDestination destination, Bundle bundle) {
        // Nothing starts when the storage permission check fails; createFileGalleryIntent repeats
        // the same check.
        if (ZangiApplication.haveStoragePermission(activity, true)) {
            activity.startActivity(createFileGalleryIntent(activity, destination, bundle));
        }
    }

    @Override
    public void startImageEdit(Activity activity, Bundle bundle) {
        if (ZangiApplication.haveStoragePermission(activity, true)) {
            Intent intent = new Intent(activity, ZangiImageEditActivity.class);
            // SINGLE_TOP reuses an edit screen already on top of the task instead of stacking a
            // second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivity(intent);
        }
    }

    @Override
    public void startImageEditForResult(Activity activity, int requestCode, Bundle bundle) {
        if (ZangiApplication.haveStoragePermission(activity, true)) {
            Intent intent = new Intent(activity, ZangiImageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            // The result comes back to this activity's onActivityResult, tagged with requestCode.
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void startFileGalleryForResult(Activity activity, GalleryDestination destination, int requestCode, Bundle bundle) {
        Intent intent = createFileGalleryIntent(activity, destination, bundle);
        // A null intent means the permission check failed, so nothing is started.
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void startFileGalleryForResult(Fragment fragment, GalleryDestination destination, int requestCode, Bundle bundle) {
        Intent intent = createFileGalleryIntent(fragment.getActivity(), destination, bundle);
        if (intent != null) {
            // Starting through the fragment routes the result to the fragment's own
            // onActivityResult rather than the host activity's.
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    // Returns null when storage permission is not granted
    private Intent createFileGalleryIntent(Activity activity, GalleryDestination destination, Bundle bundle) {
        Intent intent = null;
        if (ZangiApplication.haveStoragePermission(activity, true)) {
            intent = new Intent(activity, ZangiFileGalleryActivity.class);
            intent.putExtra("DESTINATION_ENUM_KEY", destination);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The bundle is merged after the destination, so a bundle entry with the key
            // DESTINATION_ENUM_KEY would replace it.
            if (bundle != null) {
                intent.putExtras(bundle);
            }
        }
        return intent;
    }
}
