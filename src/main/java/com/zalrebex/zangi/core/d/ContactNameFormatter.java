package com.zalrebex.zangi.core.d;

import android.os.Environment;

import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

/**
 * Phone number and user name helpers. The signed-in user's name is its number in international
 * form without "+", stored as IDENTITY_USERNAME; the calling code is IDENTITY_ZIP_CODE and the
 * display name (IDENTITY_DISPLAY_NAME) is the calling code followed by the national number.
 * Jids are "username@host/resource".
 */
public final class ContactNameFormatter {

    private static final String USERNAME_KEY = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private static final String DISPLAY_NAME_KEY = "IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b";
    private static final String ZIP_CODE_KEY = "IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b";

    private ContactNameFormatter() {
    }

    private static String config(String key, String defaultValue) {
        return CoreEngine.getInstance().getConfigurationService().getString(key, defaultValue);
    }

    /** The signed-in user name with the given prefix in front. */
    public static String formatName(String prefix) {
        return prefix + config(USERNAME_KEY, "");
    }

    public static String getLocalNumber() {
        return config(USERNAME_KEY, "");
    }



    public static String getUserDisplayName() {
        return config(DISPLAY_NAME_KEY, "");
    }

    /** The country calling code of the signed-in user, digits only (e.g. "1"). */
    public static String getCountryCode() {
        return config(ZIP_CODE_KEY, "");
    }


    public static String defaultName() {
        return "Unknown";
    }

    /** The user part of a jid: what comes before '@' (and before '/' when there is no '@'). */
    public static String getUsername(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        if (at >= 0) {
            return jid.substring(0, at);
        }
        int slash = jid.indexOf('/');
        return slash >= 0 ? jid.substring(0, slash) : jid;
    }


    /** The number of a jid in E.164 digits without "+", the form of Conversation.getE164Number. */
    public static String getNumberFromJid(String jid) {
        String user = getUsername(jid);
        String e164 = formatToE164(user, getCountryCode(), false);
        return e164 != null ? e164 : user;
    }

    /** The digits of a number, without '+', spaces, dashes or brackets. */
    public static String toPlainNumber(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    public static String normalizeNumber(String number) {
        return toPlainNumber(number);
    }

    public static String normalizeNumber(String number, String countryCode, boolean withPlus) {
        return formatToE164(number, countryCode, withPlus);
    }

    /**
     * The number in E.164: "+" (when withPlus) then country code and national number. A number
     * written with "+" or "00" is already international; a leading trunk "0" is replaced by the
     * country code; a national number of up to 10 digits gets the country code in front. Null
     * when the number has fewer than 5 or more than 15 digits.
     */
    public static String formatToE164(String number, String countryCode, boolean withPlus) {
        if (number == null) {
            return null;
        }
        String trimmed = number.trim();
        String digits = toPlainNumber(trimmed);
        String cc = countryCode == null ? "" : toPlainNumber(countryCode);
        if (!trimmed.startsWith("+")) {
            if (digits.startsWith("00")) {
                digits = digits.substring(2);
            } else if (digits.startsWith("0")) {
                digits = cc + digits.substring(1);
            } else if (digits.length() <= 10 && !digits.startsWith(cc)) {
                digits = cc + digits;
            }
        }
        if (digits.length() < 5 || digits.length() > 15) {
            return null;
        }
        return withPlus ? "+" + digits : digits;
    }

    public static String formatNumber(String number) {
        return formatNumber(number, getLocalNumber(), false);
    }

    /** The E.164 digits of a number or jid, or the number as given when it can't be converted. */
    public static String formatNumber(String number, String localNumber, boolean withPlus) {
        String e164 = formatToE164(getUsername(number), getCountryCode(), withPlus);
        return e164 != null ? e164 : number;
    }

    /** The name to show for a number with no contact: its E.164 form, else fallbackName. */
    public static String format(String number, String fallbackName, boolean withPlus) {
        String e164 = formatToE164(number, getCountryCode(), withPlus);
        return e164 != null ? e164 : fallbackName;
    }

    /** True when the number belongs to a contact who uses the app. */
    public static boolean isZangiNumber(String number) {
        ZangiContact contact = CoreEngine.getInstance().getContactService().getContactByNumber(number);
        return contact != null && contact.isZangi();
    }

    /** Free bytes on the storage that holds the app folder. */
    public static long getAvailableMemory() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    /** Percent done, 0..100. */
    public static long calculateProgress(long current, long total) {
        return total <= 0 ? 0 : current * 100 / total;
    }
}
