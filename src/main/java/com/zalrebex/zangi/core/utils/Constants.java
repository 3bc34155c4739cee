package com.zalrebex.zangi.core.utils;

import com.zalrebex.zangi.core.d.AppConfig;

/**
 * Settings keys, broadcast actions and intent extras shared by the chat screens.
 */
public final class Constants {

    public static final String CHAT_LIST_LEFT = "com.zalrebex.runo.CHAT_LIST_LEFT";
    public static final String KEYBOARD_HEIGHT = "com.zalrebex.runo.KEYBOARD_HEIGHT";
    public static final String AUTO_REPLY = "com.zalrebex.runo.AUTO_REPLY";
    public static final String CALL_PHONE = "com.zalrebex.runo.CALL_PHONE";
    public static final String CALL_PHONE_ACTION = "com.zalrebex.runo.CALL_PHONE_ACTION";
    public static final String SHOW_CHAT_IN_VIDEO_CALL = AppConfig.showChatInVideoCallAction;
    public static final String DOWNLOAD_PROGRESS_ACTION = "com.zalrebex.runo.DOWNLOAD_PROGRESS_ACTION";
    public static final String RECENT_ITEM = "com.zalrebex.runo.RECENT_ITEM";
    public static final boolean GSM_MESSAGES_ENABLED = true;
    /** Password sent at sign-in when none is stored yet. */
    public static final String DEFAULT_PASSWORD = "";

    private Constants() {
    }
}
