/*
 * Encrypts and decrypts byte arrays, each on its own background thread, and returns a FutureTask
 * that the caller waits on with get. On Marshmallow and later the AES key stays in the Android
 * keystore under an alias. Before that, a fresh random AES key is encrypted with an RSA keystore
 * key pair and stored inside the output. Output is a serialized CompoundedData; decryption
 * deserializes it, recovers the key the same way for the running version, and decrypts. Aliases
 * are used as given or derived from a storage alias, and the encrypt and decrypt calls must agree.
 */
package com.calmebex.keystoretool;

import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreEncryptor {

    private static final String TAG = "KeyStoreEncryption";

    private static FutureTask<byte[]> encryptTask(String aesAlias, byte[] plainData) {
        FutureTask<byte[]> task = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException {
                if (aesAlias == null || aesAlias.isEmpty()) {
                    throw new IllegalArgumentException("alias must not be null");
                }

                // Empty input returns an empty array without touching keys; a null plainData
                // throws NullPointerException, which get reports as ExecutionException.
                if (plainData.length == 0) {
                    return new byte[0];
                }

                // Without keystore support the data is returned unencrypted, and decryptTask takes
                // the same early return, so the round trip still gives back the input.
                if (!KeyStoreUtils.supportsKeyStore()) {
                    return plainData;
                }

                SecretKey aesKey;
                if (KeyStoreUtils.isMarshmallowOrLater()) {
                    try {
                        aesKey = AesKeyManager.loadKeystoreKey(aesAlias);
                    } catch (IllegalArgumentException e) {
                        aesKey = AesKeyManager.generateKeystoreKey(aesAlias);
                    }

                } else {
                    // Before Marshmallow every call makes a new random key, so each output carries
                    // its own wrapped key.
                    aesKey = AesKeyManager.generateRawKey();
                }


                CipherPayload cipherPayload = KeyStoreUtils.encryptAes(aesKey, plainData);
                byte[] encryptedAesKey = null;
                if (!KeyStoreUtils.isMarshmallowOrLater()) {
                    encryptedAesKey = wrapKey(aesKey);
                }
                return buildPayload(cipherPayload.getCipherText(), cipherPayload.getIv(), encryptedAesKey);
            }


            // The RSA pair is loaded or created under aesAlias. With encryptWithDerivedAlias that
            // alias already ends in "Rsa" on these versions, matching what
            // decryptWithDerivedAliases loads.
            private byte[] wrapKey(Key aesKey) throws InvalidKeyException {

                KeyPair rsaKeyPair;
                try {
                    rsaKeyPair = RsaKeyManager.loadKeyPair(aesAlias);
                } catch (IllegalArgumentException e) {
                    rsaKeyPair = RsaKeyManager.generateKeyPair(aesAlias);
                }
                return KeyStoreUtils.encryptRsa(rsaKeyPair.getPublic(), aesKey.getEncoded());
            }

            private byte[] buildPayload(byte[] encryptedData, byte[] iv, byte[] encryptedAesKey) throws IOException {

                CompoundedData payload = new CompoundedData();
                payload.setCipherText(encryptedData);
                payload.setIv(iv);
                payload.setAesKey(encryptedAesKey);

                return CompoundedData.serialize(payload);
            }
        });

        // Each call starts a new unpooled thread, so the work begins at once and get on the
        // returned task waits for it.
        new Thread(task).start();
        return task;
    }

    public static FutureTask<byte[]> decryptWithDerivedAliases(String storageAlias, byte[] encryptedData) {
        String aesAlias = AesKeyManager.aliasFor(storageAlias);
        String rsaAlias = RsaKeyManager.aliasFor(storageAlias);
        return decryptTask(aesAlias, rsaAlias, encryptedData);
    }

    /**
     * One alias serves as both AES and RSA alias, mirroring encryptWithAlias, which also uses a
     * single alias for either key.
     */
    public static FutureTask<byte[]> decryptWithSameAlias(String aesAlias, byte[] encryptedData) {
        return decryptTask(aesAlias, aesAlias, encryptedData);
    }

    public static FutureTask<byte[]> encryptWithDerivedAlias(String storageAlias, byte[] plainData) {
        // The suffix depends on the API level. For example, "prefs" becomes "prefsAes" on
        // Marshmallow and later, where it names the AES key, and "prefsRsa" before, where it names
        // the RSA wrapping pair.
        String alias = KeyStoreUtils.isMarshmallowOrLater()? AesKeyManager.aliasFor(storageAlias): RsaKeyManager.aliasFor(storageAlias);
        return encryptTask(alias, plainData);
    }

    public static FutureTask<byte[]> encryptWithAlias(String aesAlias, byte[] plainData) {
        return encryptTask(aesAlias, plainData);
    }

    private static FutureTask<byte[]> decryptTask(String aesAlias, String rsaAlias, byte[] encryptedData) {
        FutureTask<byte[]> task = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
                if (aesAlias == null || aesAlias.isEmpty()) {
                    throw new IllegalArgumentException("AES alias must not be null");
                }

                if (rsaAlias == null || rsaAlias.isEmpty()) {
                    throw new IllegalArgumentException("RSA alias must not be null");
                }

                if (encryptedData.length == 0) {
                    return new byte[0];
                }

                if (!KeyStoreUtils.supportsKeyStore()) {
                    return encryptedData;
                }

                CompoundedData compoundedData;
                try {
                    // Any deserialization failure, including input that encryptTask did not
                    // produce, is reported as IllegalArgumentException with the original message.
                    compoundedData = CompoundedData.deserialize(encryptedData);
                } catch (IOException | ClassNotFoundException e) {
                    Log.e(TAG, "Invalid input", e);
                    throw new IllegalArgumentException(e.getMessage());
                }

                SecretKey aesKey = unwrapKey(compoundedData);
                return KeyStoreUtils.decryptAes(aesKey, compoundedData.getCipherText(), compoundedData.getIv());
            }


            private SecretKey unwrapKey(CompoundedData compoundedData) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
                SecretKey aesKey;

                // The key source is chosen by the running API level, not by whether the payload
                // holds a wrapped key. Data must therefore be decrypted on the same side of
                // Marshmallow where it was encrypted.
                if (KeyStoreUtils.isMarshmallowOrLater()) {
                    aesKey = AesKeyManager.loadKeystoreKey(aesAlias);

                } else {
                    // Unlike encryption, decryption never generates keys; a missing RSA alias ends
                    // in IllegalArgumentException.
                    KeyPair rsaKeyPair = RsaKeyManager.loadKeyPair(rsaAlias);
                    byte[] decryptedKeyBytes = KeyStoreUtils.decryptRsa(rsaKeyPair.getPrivate(), compoundedData.getAesKey());
                    aesKey = new SecretKeySpec(decryptedKeyBytes, "AES");
                }
                return aesKey;
            }
        });

        new Thread(task).start();

        return task;
    }
}
