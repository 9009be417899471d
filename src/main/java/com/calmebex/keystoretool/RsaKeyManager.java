/*
 * Creates and loads RSA key pairs held in the Android keystore, used for signing and for wrapping
 * AES keys on older Android versions. Generation registers a self-signed certificate for the
 * alias, valid for 200 years from now. Loading takes the private key from the keystore entry and
 * rebuilds the pair with the public key from that certificate. Both paths require keystore support
 * and otherwise throw UnsupportedOperationException.
 */
package com.calmebex.keystoretool;

import android.content.ContextWrapper;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

final class RsaKeyManager {

    private static final String LOG_TAG = "RsaKeyManagement";
    public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String ALIAS_SUFFIX = "Rsa";

    /**
     * Appends "Rsa", so "prefs" becomes "prefsRsa", distinct from the AES alias derived from the
     * same base.
     */
    public static String aliasFor(String baseAlias) {
        return baseAlias + ALIAS_SUFFIX;
    }


    public static KeyPair generateKeyPair(String alias) {
        if (!KeyStoreUtils.supportsKeyStore()) {
            throw new UnsupportedOperationException();
        }

        final Calendar today = Calendar.getInstance();
        final Calendar end = Calendar.getInstance();
        // The end date is 200 years after today and the start date is now, so the certificate
        // stays valid while the key is in use.
        end.add(Calendar.YEAR, 200);
        final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(new ContextWrapper(null))
                .setAlias(alias)
                .setSubject(new X500Principal("CN=CoreSDK, O=CoreSDK, OU=CoreSDK"))
                .setSerialNumber(BigInteger.valueOf(86409882))
                .setStartDate(today.getTime())
                .setEndDate(end.getTime())
                .build();

        try {
            return KeyStoreUtils.generateKeyPair("RSA", KeyStoreUtils.keyStoreProvider, spec);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            Log.e(LOG_TAG, "KeyPairGeneratorSpec error", e);
            throw new RuntimeException(e);
        }
    }

    public static KeyPair loadKeyPair(String alias) {
        Objects.requireNonNull(alias, "alias must not be null");

        if (alias.isEmpty()) {
            throw new IllegalArgumentException("alias must not be empty");
        }
        if (!KeyStoreUtils.supportsKeyStore()) {
            throw new UnsupportedOperationException();
        }

        Key keyFromKeyStore;
        try {
            // A missing alias is rethrown as IllegalArgumentException; KeyStoreEncryptor and
            // SignatureHelper catch it to generate a new pair.
            keyFromKeyStore = KeyStoreUtils.getKey(alias);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "RSA key with alias " + alias + " does not exist");
            throw e;
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException e) {
            Log.e(LOG_TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        // A secret key under the alias also fails here, with the same exception as a missing
        // alias.
        if (!(keyFromKeyStore instanceof PrivateKey)) {
            final String message = "A different type of key exists with same alias " + alias;
            Log.e(LOG_TAG, message);
            throw new IllegalArgumentException(message);
        }

        try {
            // The public half comes from the alias's certificate, which generateKeyPair creates,
            // rather than from the key entry.
            Certificate cert = KeyStoreUtils.getCertificate(alias);
            PublicKey publicKey = cert.getPublicKey();
            return new KeyPair(publicKey, (PrivateKey) keyFromKeyStore);
        } catch (KeyStoreException e) {
            Log.e(LOG_TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }

}
