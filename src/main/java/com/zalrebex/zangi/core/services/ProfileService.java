package com.zalrebex.zangi.core.services;

import android.content.Intent;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.http.HttpServiceClient;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.services.transfer.callback.TransferCallback;
import com.zalrebex.zangi.core.transfer.ProfileTransferProvider;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Profiles of app users, by number. A profile is asked from the backend (profileGet) and kept
 * in memory; a number the backend knows a profile for is an app user's. Profile images are
 * downloaded into FilePaths.PROFILE_DIR/&lt;number&gt;/. A newly known profile and each downloaded
 * image are announced with PROFILE_PICTURE_INTENT (extra PROFILE_PICTURE_USER_NUMBER: the number
 * as asked for).
 */
public class ProfileService {

    private final Map<String, Profile> profiles = new ConcurrentHashMap<String, Profile>();
    private final ProfileTransferProvider imageTransfers = new ProfileTransferProvider();

    public ProfileService() {
    }

    public Profile getCachedProfile(String number) {
        return profiles.get(number);
    }

    public void cacheProfile(String number, Profile profile) {
        if (profile != null) {
            profiles.put(number, profile);
        }
    }

    /** The known profile of the number, or null (no network use). */
    public Profile getProfile(String number) {
        return number == null ? null : profiles.get(ContactNameFormatter.getUsername(number));
    }

    /** The signed-in user's profile. */
    public Profile getMyProfile() {
        String number = ContactNameFormatter.getLocalNumber();
        Profile profile = profiles.get(number);
        if (profile == null) {
            profile = new Profile();
            profile.setNumber(number);
            profiles.put(number, profile);
        }
        return profile;
    }

    /** Asks the backend for the number's profile (blocking) and keeps it; null when there is none. */
    public Profile loadProfile(final String number) {
        ServiceResult<UserProfileObject> result = HttpServiceClient.getInstance().getUserProfile(number, false);
        if (result == null || !result.isOk()) {
            return null;
        }
        Profile known = profiles.get(number);
        Profile profile = new Profile();
        profile.setNumber(number);
        UserProfileObject item = result.getBody();
        if (item != null) {
            profile.setFirstName(item.getFirstName());
            profile.setLastName(item.getLastName());
            profile.setSmallImageAwsRemotePath(item.getSmallImageAwsRemotePath());
            profile.setOriginalImageAwsRemotePath(item.getOriginalImageAwsRemotePath());
        }
        profiles.put(number, profile);
        // The pictures are fetched once (their files are made when the download starts).
        if (profile.getSmallImageAwsRemotePath() != null
                && !new File(FilePaths.PROFILE_IMAGE_DIR + profile.getSmallImageAwsRemotePath() + ".png").exists()) {
            imageTransfers.download(profile, new TransferCallback() {
                @Override
                public void onTransferComplete(int id, String path) {
                    announce(number);
                }

                @Override
                public void onTransferCreated(int id) {
                }

                @Override
                public void onTransferProgress(int id, long progress) {
                }

                @Override
                public void onTransferFailed(int id) {
                }

                @Override
                public void onTransferAborted() {
                }

                @Override
                public void onTransferError(int id, Object error) {
                }

                @Override
                public void onLowMemory(int id) {
                }
            });
        }
        if (known == null) {
            announce(number);
        }
        return profile;
    }

    private static void announce(String number) {
        ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.runo.PROFILE_PICTURE_INTENT")
                .putExtra("com.zalrebex.runo.PROFILE_PICTURE_USER_NUMBER", number));
    }

    /** loadProfile in the background. */
    public void requestProfile(final String number) {
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                loadProfile(number);
            }
        });
    }

    /** True when the avatar (small) or the full image of the number is on storage. */
    public boolean hasAvatar(String number, boolean small) {
        return new File(FilePaths.PROFILE_DIR + number + (small ? "/avatar.png" : "/image.png")).exists();
    }

    /** Downloads the profile's images (kind "avatar" = the small one is what the list needs). */
    public void requestProfileImage(Profile profile, String number, String kind) {
        imageTransfers.download(profile, null);
    }
}
