/*
 * Holds process-wide settings as public static fields: feature switches with their start values,
 * request codes, and the string names used as intent extras, actions and configuration keys.
 * NetworkReachability reads the three low-bandwidth keys through the configuration service and
 * moves the older single switch into the two per-network ones. Only three strings are final. Every
 * other field can be reassigned at runtime by any class, and all later readers in the process see
 * the new value. This class stores nothing itself, so a restart brings back the values written
 * here.
 */
package com.zalrebex.zangi.core.d;

public class AppConfig {
    /**
     * Numbered switches holding their start values. Being static and non-final, a value assigned
     * at runtime replaces the default for the rest of the process, while a fresh process starts
     * again from what is written here.
     */
    public static boolean flag01 = true;
    public static boolean flag02 = false;
    public static boolean flag03 = false;
    public static boolean flag04 = true;
    public static boolean flag05 = true;
    public static boolean flag06 = true;
    public static boolean flag07 = true;
    public static boolean flag08 = true;
    public static boolean flag09 = true;
    public static boolean flag10 = true;
    public static boolean flag11 = false;
    public static boolean flag12 = false;
    public static boolean flag13 = false;
    public static boolean flag14 = true;
    public static boolean flag15 = true;
    public static boolean flag16 = true;
    public static boolean flag17 = false;
    public static boolean flag18 = true;
    public static boolean flag19 = true;
    public static boolean flag20 = false;
    public static boolean flag21 = true;
    public static boolean flag22 = true;
    public static boolean flag23 = true;
    public static boolean flag24 = false;
    public static boolean flag25 = true;
    public static boolean flag26 = false;
    public static boolean flag27 = true;
    public static boolean flag28 = false;
    public static boolean flag29 = false;
    public static boolean flag30 = true;
    public static boolean flag31 = false;
    public static boolean flag32 = true;
    public static boolean flag33 = false;
    public static boolean flag34 = false;
    public static int configVersion = 1001;

    public static boolean callOutEnabled = true;
    public static boolean videoCallEnabled = false;
    public static boolean freeMinutesEnabled = true;
    public static boolean recentStickersEnabled = true;
    public static boolean stickerRetryEnabled = true;
    public static boolean shareEnabled = true;
    public static boolean showJoinNotification = true;
    public static boolean useNewRegistration = true;
    /**
     * Constant-style names such as LANGUAGE_SETTINGS_ENABLED and PROMO_CODE_ENABLED are still
     * non-final, so they can be reassigned exactly like the lower-case switches above them.
     */
    public static boolean LANGUAGE_SETTINGS_ENABLED = true;
    public static boolean PROMO_CODE_ENABLED = true;
    public static boolean NEW_CONTACT_NOTIFICATION_DEFAULT = true;

    /**
     * Extra keys of the notification and navigation intents; NAVIGATION_TARGET is the "action"
     * extra MainZangiActivity routes on.
     */
    public static String NAVIGATION_TARGET = "action";
    /**
     * Android matches intent extras and actions by exact string. The text of each value, not the
     * field name, is therefore what senders and receivers must agree on, and renaming a field is
     * harmless while editing its value is not.
     */
    public static String EXTRA_ACTION = "com.zalrebex.runo.EXTRA_ACTION";
    public static String CALL_NUMBER = "com.zalrebex.runo.CALL_NUMBER";
    public static String CALL_FROM_MISSED_CALL = "com.zalrebex.runo.CALL_FROM_MISSED_CALL";
    public static String CALL_FROM_MESSAGE = "com.zalrebex.runo.CALL_FROM_MESSAGE";
    public static String CHAT_FROM_MISSED_CALL = "com.zalrebex.runo.CHAT_FROM_MISSED_CALL";
    public static String NEW_CONTACT_NOTIFICATION = "com.zalrebex.runo.NEW_CONTACT_NOTIFICATION";
    public static String MISSED_CALL_SOUND = "com.zalrebex.runo.MISSED_CALL_SOUND";
    public static String NOTIFICATION_PRIORITY = "com.zalrebex.runo.NOTIFICATION_PRIORITY";


    public final static String accessKeyPart = "YOUR_ACCESS_KEY_ID";
    public final static String secretKeyPart = "YOUR_SECRET_ACCESS_KEY";

    public final static String publicKey = "YOUR_BILLING_PUBLIC_KEY";

    /**
     * A hard-coded literal rather than a string resource, so its text is the same under every
     * locale.
     */
    public static String missedCallsTitle = "MISSED CALLS";

    public static int requestCodeA = 4004;
    public static int requestCodeB = 4005;
    public static int requestCodeC = 4114;

    public static String unreadMsgAction = "com.zalrebex.runo.unreadMsg";
    public static String callingAction = "com.zalrebex.runo.CALLING_ACTION";
    public static String stickersGroupId = "STICKERS_GROUP_ID";

    public static String hideMsgNotificationFromMissedAction = "com.zalrebex.runo.HIDE_MSG_NOTIFICATION_FROM_MISSED";
    public static String hideMsgNotificationAction = "com.zalrebex.runo.HIDE_MSG_NOTIFICATION";
    public static String hideCallNotificationAction = "com.zalrebex.runo.HIDE_CALL_NOTIFICATION";
    public static String rateShareInviteScreenState = "com.zalrebex.runo.RATE_SHARE_INVITE_SCREEN_STATE";
    public static String rateShareInviteLastTime = "com.zalrebex.runo.RATE_SHARE_INVITE_LAST_TIME";
    public static String rateShareInviteLaterIncrement = "com.zalrebex.runo.RATE_SHARE_INVITE_LATER_INCREMENT";
    public static String callScreenAction = "com.zalrebex.runo.callScreen";
    /**
     * Keys from here on mix bare uppercase words with package-qualified names. Two fields holding
     * the same text would be indistinguishable to whatever reads them, so a new key must not reuse
     * the text of an existing one.
     */
    public static String keyboardHeight = "KEYBOARD_HEIGHT";
    public static String quickChatEnable = "QUICK_CHAT_ENABLE";
    public static String switchToLeft = "SWITCH_TO_LEFT";
    public static String joinPushAction = "JOIN_PUSH";
    public static String lastSyncTime = "lastSyncTime";
    public static String syncDone = "SyncDone";
    public static String syncing = "Syncing";
    public static String forSms = "forSMS";
    public static String forSmsAddToChat = "forSMSaddtochat";

    /**
     * Holds a fully qualified class name as plain text. The compiler does not check it, so
     * renaming or moving that class leaves this string pointing at nothing until it is edited by
     * hand.
     */
    public static String recentGroupClassName = "com.zalrebex.zangi.core.model.recent.ZangiRecentGroup";
    public static String showStatusIcon = "showStatusIcon";
    public static String pinCodeFromSmsAction = "com.zalrebex.runo.pin_code_from_sms";
    public static String chatSettingsSound = "CHAT_SETTINGS_SOUND";
    public static String chatNotificationSound = "CHAT_NOTIFICATION_SOUND";
    public static String currentTabAction = "com.zalrebex.runo.CURRENT_TAB";
    public static String turnOnLocalVideoAction = "com.zalrebex.runo.TURN_ON_LOCAL_VIDEO";
    public static String afterCountryItemClickAction = "com.zalrebex.runo.AFTER_COUNTRY_ITEM_CKICK";
    public static String countryItemClickAction = "com.zalrebex.runo.COUNTRY_ITEM_CKICK";
    public static String locationLatitude = "LOCATION_LATITUDE";
    public static String locationLongitude = "LOCATION_LONGTITUDE";
    public static String showChatInVideoCallAction = "com.zalrebex.runo.SHOW_CHAT_IN_VIDEO_CALL";
    public static String tabChangedAction = "com.zalrebex.runo.TAB_CHANGED";
    public static String missedPushNotifyAction = "com.zalrebex.runo.MISSED_PUSH_NOTIFY";
    public static String missedCallDisplayNumberAction = "com.zalrebex.runo.MISSED_CALL_DISPLAY_NUMBER";
    public static String missedCallAliasNumberAction = "com.zalrebex.runo.MISSED_CALL_ALIAS_NUMBER";
    public static String callVideo = "CAll_VIDEO";
    public static String callVideoAction = "CAll_VIDEO_ACTION";
    public static String currentCountry = "CURRENT_COUNTRY";
    public static String zangiAction = "com.zalrebex.runo.zangiAction";
    public static String firstLoginSuccess ="FIRST_LOGIN_SUCCSES";
    public static String sandedGiftCount = "SANDED_GIFT_COUNT";

    public static String phoneNumberFromEditText = "PHONE_NUMBER_FROM_EDIT_TEXT";

    public static String missedCallMap = "MISSED_CALL_MAP";
    public static String hashMapInPreference = "HASH_MAP_IN_PREFERANCE";
    public static String hashMapFromPreference = "HASH_MAP_FROM_PREFERANCE";
    public static String stickerFeaturedBucketComplete = "com.zalrebex.runo.STICKER_FEATURED_BUCKET_COMPLETE";

    public static String stickerBucketIsReady = "com.zalrebex.runo.STICKER_BUCKET_IS_READY";
    public static String stickerBucketIsFailed = "com.zalrebex.runo.STICKER_BUCKET_IS_FAILED";
    public static String updateViewAfterDownload = "com.zalrebex.runo.UPDATE_VIEW_AFTER_DOWNLOAD";
    public static String downloadedBucketId = "com.zalrebex.runo.DOWNLOADED_BUCKET_ID";
    public static String stickerDownloadBroadcast = "com.zalrebex.runo.sticker_download_broadcast";
    public static String updateRecentStickerList = "com.zalrebex.runo.UPDATE_RECENT_STICKER_LIST";
    public static String addNewRecentSticker = "com.zalrebex.runo.ADD_NEW_RECENT_STICKER";
    public static String bucketRedownloadShown = "BUCKET_REDOWNLOAD_SHOWN";
    public static String stickerBucketPurchased = "com.zalrebex.runo.STICKER_BUCKET_PURCHASED";
    public static String purchasedBucketId = "com.zalrebex.runo.PURCHASED_BUCKET_ID";
    public static String forwardMessageObject = "com.zalrebex.runo.FORWARD_MESSAGE_OBJECT";
    public static String forwardMessageObjectIdsList = "com.zalrebex.runo.FORWARD_MESSAGE_OBJECT_IDS_LIST";
    public static String forwardMessageTitle = "com.zalrebex.runo.FORWARD_MESSAGE_TITLE";
    public static String currentJidFromQuickChat = "com.zalrebex.runo.CURRENTJID_FROM_QUICK_CHAT";
    public static String languageCode = "com.zalrebex.runo.LANGUAGE_CODE";

    public static String stickerCountryCode = "com.zalrebex.runo.STICKER_COUNTRY_CODE";
    public static String isLanguageChange = "com.zalrebex.runo.IS_LANGUAGE_CHANGE";
    public static String loadOnlyNotZangiContacts = "com.zalrebex.runo.LOAD_ONLY_NOT_ZANGI_CONTACTS";
    public static String minInvitationCount = "com.zalrebex.runo.MIN_INVITATION_COUNT";
    public static String invitationGiftCode = "com.zalrebex.runo.INVITATION_GIFT_CODE";
    public static String sharingStickerId = "com.zalrebex.runo.SHARING_STICKER_ID";
    public static String stickerShareAvailable = "com.zalrebex.runo.STICKER_SHARE_AVAILABLE";
    public static String stickerInviteAvailable = "com.zalrebex.runo.STICKER_INVITE_AVAILABLE";


    public static String callBackCallOutReceiver = "com.zalrebex.runo.CALL_BACK_CALL_OUT_RECIVER";
    public static String callBackCallOutEvent = "com.zalrebex.runo.CALL_BACK_CALL_OUT_EVENT";
    public static String getRatesInfoNumber = "com.zalrebex.runo.GET_RATES_INFO_NUMBER";

    public static String currencyCodeValue = "com.zalrebex.runo.CURRENCY_CODE_VALUE";
    public static String referralCode = "com.zalrebex.runo.REFERRAL_CODE";
    public static String thumbnailDownloadComplete = "com.zalrebex.runo.THUMBNAIL_DOWNLOAD_COMLETE";
    public static String backgroundsVersion = "com.zalrebex.runo.BACKGROUNDS_VERSION";
    public static String backgroundsVersionValue = "com.zalrebex.runo.BACKGROUNDS_VERSION_VALUE";
    public static String backgroundsVersionLocaleValue = "com.zalrebex.runo.BACKGROUNDS_VERSION_LOCALE_VALUE";
    public static String userPhoneNumberForMedia = "com.zalrebex.runo.USER_PHONE_NUMBER_FOR_MEDIA";
    public static String zangiFileMessagesArray = "com.zalrebex.runo.ZANGI_FILE_MESSAGES_ARRAY";
    public static String isFromSharedMedia = "com.zalrebex.runo.IS_FROM_SHARED_MEDIA";
    public static String padgerAdapterPosition = "com.zalrebex.runo.PADGER_ADAPTER_POSITION";
    public static String numpad = "com.zalrebex.runo.numpad";
    public static String userIndividualBackground = "com.zalrebex.runo.USER_INDIVIDUAL_BACKGROUND";
    /**
     * Older single low-bandwidth switch. NetworkReachability reads it with getBoolean, and when it
     * is true copies true into both per-network keys and writes false back here, so the move
     * happens once. Although written as an android.resource URI, the value is used there only as a
     * key string and is never resolved as a resource.
     */
    public static String turnOnLowBandwidthMode = "android.resource://com.zalrebex.runo/TURN_ON_LOW_BANDWIDTH_MODE";
    /**
     * Per-network flag read for Wi-Fi and for Ethernet.
     */
    public static String turnOnLowBandwidthModeWifi = "android.resource://com.zalrebex.runo/TURN_ON_LOW_BANDWIDTH_MODE_WI_WI";
    /**
     * Read only when the network type is mobile. When set, getReachability reports
     * TBIReachableVia2G and isPreferredNetworkReachable returns true, whatever radio type the
     * phone actually reports.
     */
    public static String turnOnLowBandwidthModeCellular = "android.resource://com.zalrebex.runo/TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR";
    public static String turnOnVoipBlocking = "android.resource://com.zalrebex.runo/TURN_ON_VOIP_BLOCKING";
    public static String isFacebookShareCompleteForSticker = "com.zalrebex.runo.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER";
}
