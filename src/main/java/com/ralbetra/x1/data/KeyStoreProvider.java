/*
 * Encrypts strings with AES-GCM under a key held in the Android keystore, stores the result in the
 * "SecureStrings" preferences and decrypts it again on request. getSecretKey creates the key under
 * its alias on first use and returns that same key later, so saving and reading share it. Failures
 * in either direction are logged and come back as false or null, not thrown.
 */
package com.ralbetra.x1.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps strings encrypted in the app's preferences. The AES key stays in the "AndroidKeyStore".
 */
public class KeyStoreProvider {
    private static final String LOG_TAG = "KeyStoreProvider";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "SecureStrings";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private final SharedPreferences preferences;

    public KeyStoreProvider(Context context) {
        preferences = context.getSharedPreferences("SecureStrings", Context.MODE_PRIVATE);
    }

    private SecretKey getSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The keystore must be loaded before it can be queried; the Android keystore takes no
        // input stream, hence null.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        // The key is limited to GCM without padding for both encryption and decryption, which
        // matches TRANSFORMATION; the cipher would refuse other modes with this key.
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return keyGenerator.generateKey();
    }

    /**
     * Stores the initialisation vector and the cipher text, both in Base64, as "iv:text".
     */
    public boolean saveDataInKeyStore(String key, String value) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the cipher makes a fresh one on each save; it must be stored
            // with the text because decryption needs it.
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The result of commit is returned, so false also covers a failed write.
            return preferences.edit()
                    .putString(key, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                            + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .commit();
        } catch (Exception e) {
            Log.e(LOG_TAG, "saveDataInKeyStore", e);
            return false;
        }
    }

    /**
     * Returns null for a key never saved, or one that can no longer be decrypted.
     */
    public String getDataFromKeyStore(String key) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            // Base64 never contains ':', so parts[0] is the IV and parts[1] the cipher text. A
            // value without ':' fails on parts[1] and returns null through the catch.
            String[] parts = stored.split(":");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // 128 is the GCM tag length in bits. The tag is checked in doFinal, so altered text or
            // a different key throws, and null is returned.
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getDataFromKeyStore", e);
            return null;
        }
    }
}
