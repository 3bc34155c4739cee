package com.zalrebex.zangi.core.http;

import com.zalrebex.zangi.core.model.contact.Profile;

public final class ContactNameUtils {

    private ContactNameUtils() {
    }

    /**
     * "First Last" of the profile, or the part that is set; the number when the profile is null
     * or has no name.
     */
    public static String getDisplayName(Profile profile, String number) {
        if (profile == null) {
            return number;
        }
        String first = profile.getFirstName() == null ? "" : profile.getFirstName().trim();
        String last = profile.getLastName() == null ? "" : profile.getLastName().trim();
        String name = (first + " " + last).trim();
        return name.isEmpty() ? number : name;
    }
}
