package com.zalrebex.runo.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the user data of invite and gift links: AES with the 16-character key set by setKey
 * (AES/ECB/PKCS5Padding, key = the key's UTF-8 bytes), result as standard Base64 without line
 * breaks. setKey, encrypt, then getEncryptedText.
 */
public final class InviteLinkEncoder {

    private static String key;
    private static String encryptedText;

    private InviteLinkEncoder() {
    }

    public static void setKey(String newKey) {
        key = newKey;
    }

    public static void encrypt(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            encryptedText = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getEncryptedText() {
        return encryptedText;
    }
}
