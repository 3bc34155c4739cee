package com.zalrebex.zangi.core.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one settings store. Every value is kept as a string and parsed on read, so a flag
 * written as "true" by putString reads back through getBoolean.
 */
public class ConfigurationService {

    private final SharedPreferences preferences;

    public ConfigurationService(Context context) {
        preferences = context.getSharedPreferences("zangi_settings", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = preferences.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(preferences.getString(key, null));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void putString(String key, String value) {
        putString(key, value, false);
    }

    public void putString(String key, String value, boolean commit) {
        SharedPreferences.Editor editor = preferences.edit().putString(key, value);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value), false);
    }

    public void putBoolean(String key, boolean value, boolean commit) {
        putString(key, String.valueOf(value), commit);
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value), false);
    }

    public void putInt(String key, int value, boolean commit) {
        putString(key, String.valueOf(value), commit);
    }

    /**
     * Clears every setting but the server setting (RTMP_HOST): it names the backend this
     * installation talks to, not the signed-in user, and sign-out and the next sign-in need it.
     */
    public void clearAll() {
        String server = preferences.getString(SignalingService.RTMP_HOST, null);
        SharedPreferences.Editor editor = preferences.edit().clear();
        if (server != null) {
            editor.putString(SignalingService.RTMP_HOST, server);
        }
        editor.commit();
    }

    /**
     * Whether links in text messages get a preview (title and image of the page).
     */
    public boolean isLinkPreviewEnabled() {
        return getBoolean("com.zalrebex.runo.LINK_PREVIEW", true);
    }

    /**
     * Whether the preview may load the content a link points at.
     */
    public boolean isLoadContentUrlEnabled() {
        return getBoolean("com.zalrebex.runo.LOAD_CONTENT_URL", true);
    }

    /**
     * 0 keeps large videos from downloading by themselves; 1 downloads every file.
     */
    public int getAutoDownloadMode() {
        return getInt("com.zalrebex.runo.AUTO_DOWNLOAD_MODE", 1);
    }
}
