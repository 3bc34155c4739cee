package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.http.HttpServiceClient;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.transfer.ProfileTransferProvider;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Profiles of app users, by number. A profile is asked from the backend (profileGet) and kept
 * in memory; a number the backend knows a profile for is an app user's. Profile images are
 * downloaded into FilePaths.PROFILE_DIR/&lt;number&gt;/.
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
    public Profile loadProfile(String number) {
        ServiceResult<UserProfileObject> result = HttpServiceClient.getInstance().getUserProfile(number, false);
        if (result == null || !result.isOk()) {
            return null;
        }
        Profile profile = new Profile();
        profile.setNumber(number);
        profiles.put(number, profile);
        return profile;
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
