package com.fenvovio.treasurehunt.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String values in a private SharedPreferences file, encrypted with AES-128/GCM under a key
 * derived from a secret (the first 16 bytes of SHA-256 of its UTF-8 bytes). A stored value is
 * Base64 of a random 12-byte IV followed by the ciphertext. A value that does not decrypt with
 * this instance's secret reads as null. With encryptKeys the key names are stored as Base64 of
 * their SHA-256 hash. The app's callers pass {@link #installSecret(Context)}. The public methods
 * are also called by reflection from TreasureHuntContentProvider.
 */
public class SecurePreferences {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final String SECRET_FILE = "securepref_secret";
    private static final String SECRET_KEY = "secret";

    private final SharedPreferences preferences;
    private final SecretKeySpec key;
    private final boolean encryptKeys;

    /**
     * @param context            any context
     * @param preferenceFileName name of the private SharedPreferences file
     * @param secret             secret the AES key is derived from
     * @param encryptKeys        true to store hashed key names instead of the plain ones
     */
    public SecurePreferences(Context context, String preferenceFileName, String secret, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
        this.key = new SecretKeySpec(Arrays.copyOf(sha256(secret), 16), "AES");
        this.encryptKeys = encryptKeys;
    }

    /**
     * This install's secret: 32 random bytes from SecureRandom, made on the first call and kept
     * as Base64 in a private SharedPreferences file of their own.
     */
    public static synchronized String installSecret(Context context) {
        SharedPreferences secretFile = context.getSharedPreferences(SECRET_FILE, Context.MODE_PRIVATE);
        String secret = secretFile.getString(SECRET_KEY, null);
        if (secret == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            secret = Base64.encodeToString(bytes, Base64.NO_WRAP);
            secretFile.edit().putString(SECRET_KEY, secret).commit();
        }
        return secret;
    }

    /**
     * Stores value encrypted under key; a null value removes the key.
     */
    public void put(String key, String value) {
        if (value == null) {
            removeValue(key);
        } else {
            preferences.edit().putString(toKey(key), encrypt(value)).commit();
        }
    }

    /**
     * The decrypted value of key, or null when it is absent or does not decrypt with this
     * instance's secret.
     */
    public String getString(String key) {
        String stored = preferences.getString(toKey(key), null);
        return stored == null ? null : decrypt(stored);
    }

    /**
     * Removes key.
     */
    public void removeValue(String key) {
        preferences.edit().remove(toKey(key)).commit();
    }

    private String toKey(String key) {
        return encryptKeys ? Base64.encodeToString(sha256(key), Base64.NO_WRAP) : key;
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF_8));
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Wrong secret, tampered or non-encrypted value.
            return null;
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
