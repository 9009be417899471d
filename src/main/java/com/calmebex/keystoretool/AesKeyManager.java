/*
 * Creates and loads the AES keys used for data encryption. On Android 6.0 (Marshmallow) and later,
 * keys are generated inside the Android keystore under an alias and found again by that alias.
 * These keys are 256-bit with CBC mode and PKCS7 padding, matching TRANSFORMATION. Earlier
 * versions instead get a fresh random in-memory key from generateRawKey, which has to be kept some
 * other way.
 */
package com.calmebex.keystoretool;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.util.Objects;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class AesKeyManager {

    private static final String LOG_TAG = "AesKeyManagement";
    public static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";
    private static final String ALIAS_SUFFIX = "Aes";
    private static final int KEY_SIZE = 256;
    private static final int SMALL_KEY_SIZE = 128;

    /**
     * Appends "Aes", so "prefs" becomes "prefsAes" and AES and RSA keys derived from one base name
     * get distinct aliases.
     */
    public static String aliasFor(String baseAlias) {
        return baseAlias + ALIAS_SUFFIX;
    }

    public static SecretKey generateKeystoreKey(String alias) {

        if (!KeyStoreUtils.isMarshmallowOrLater()) {
            throw new UnsupportedOperationException();
        }

        // The key may only encrypt and decrypt, and the keystore restricts it to the block mode
        // and padding set here.
        final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
        builder.setKeySize(KEY_SIZE)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

        try {
            return KeyStoreUtils.generateSecretKey("AES", KeyStoreUtils.keyStoreProvider, builder.build());
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            // Checked errors from key generation are wrapped in RuntimeException, so callers see
            // an unchecked failure.
            Log.e(LOG_TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }

    public static SecretKey loadKeystoreKey(String alias) {

        Objects.requireNonNull(alias, "alias must not be null");
        if (alias.isEmpty()) {
            throw new IllegalArgumentException("alias must not be empty");
        }
        if (!KeyStoreUtils.isMarshmallowOrLater()) {
            throw new UnsupportedOperationException();
        }

        Key keyFromKeyStore;
        try {
            keyFromKeyStore = KeyStoreUtils.getKey(alias);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "AES key with alias " + alias + " does not exist");
            throw e;
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException e) {
            Log.e(LOG_TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        // An alias that holds another kind of key, such as an RSA entry, fails with the same
        // IllegalArgumentException as a missing one.
        if (!(keyFromKeyStore instanceof SecretKey)) {
            final String message = "A different type of key exists with same alias " + alias;
            Log.e(LOG_TAG, message);
            throw new IllegalArgumentException(message);
        }
        return (SecretKey) keyFromKeyStore;
    }

    public static SecretKey generateRawKey() {
        // 128 / 8 gives a 16-byte array, so raw keys are AES-128 rather than the 256 bits used in
        // the keystore.
        final byte[] key = new byte[SMALL_KEY_SIZE / Byte.SIZE];
        final SecureRandom randomGenerator = new SecureRandom();
        randomGenerator.nextBytes(key);

        return new SecretKeySpec(key, "AES");
    }
}
