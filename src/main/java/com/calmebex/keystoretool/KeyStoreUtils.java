package com.calmebex.keystoretool;

import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Utility wrapping functions.
 */
public final class KeyStoreUtils {

    /**
     * Provider passed to KeyStore.getInstance when loading. The two generate methods take their
     * provider as an argument instead.
     */
    public static final String keyStoreProvider = "AndroidKeyStore";
    private static final String logTag = "Utilities";
    /**
     * getKey and getCertificate hold the read side and the two generate methods hold the write
     * side, so these lookups never overlap key creation. No other method here takes it.
     */
    private static final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Is keystore supported (Android version >= 4.3).
     *
     * @return is keystore supported
     */
    public static boolean supportsKeyStore() {
        // JELLY_BEAN_MR2 is API 18, the Android 4.3 level named above. loadKeyStore and
        // clearKeyStore throw UnsupportedOperationException below it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Is marshmallow or later.
     *
     * @return is marshmallow or later
     */
    public static boolean isMarshmallowOrLater() {
        // API 23. Gates AES key generation in containsKeyAsync.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Deletes all entries (keys) from the keystore.
     *
     * @throws IOException          throws when device can't read from keystore file
     * @throws CertificateException throws when keystore provider couldn't found the certificate
     */
    public static void clearKeyStore() throws IOException, CertificateException {
        if (!supportsKeyStore()) {
            throw new UnsupportedOperationException();
        }
        KeyStore ks = loadKeyStore();
        try {
            // Every alias is deleted, whichever manager created it. There is no prefix filter.
            final Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                ks.deleteEntry(aliases.nextElement());
            }
        } catch (final KeyStoreException e) {
            // Rethrown unchecked, so callers only declare the load exceptions.
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks on a background thread whether the keystore contains the key.
     *
     * @param alias key alias
     * @return task resolving to whether the keystore contains the key
     */
    public static FutureTask<Boolean> containsKeyAsync(final String alias) {
        // The task may create keys. If none of the three aliases exists, an RSA pair is generated,
        // and on API 23+ also an AES key. get() on the returned task blocks until call finishes.
        final FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An existing plain, AES or RSA alias counts as present, and nothing is generated.
                if (containsKey(alias)) return true;
                // Below API 23 the AES step is skipped and counts as success.
                boolean aesKeyCreated =
                        !isMarshmallowOrLater() ||
                        AesKeyManager.generateKeystoreKey(AesKeyManager.aliasFor(alias)) != null;
                // aesKeyCreated is computed first, so AES generation runs before RSA. The result
                // is true only when every generation that ran returned non-null.
                return RsaKeyManager.generateKeyPair(RsaKeyManager.aliasFor(alias)) != null && aesKeyCreated;
            }
        });
        // Each call starts a new thread. There is no pool or reuse.
        new Thread(task).start();
        return task;
    }

    /**
     * Encrypt using AES key.
     *
     * @param key  AES key witch encrypts the data
     * @param data to encrypt
     * @return CipherPayload with encrypted data and iv used for the encryption
     * @throws InvalidKeyException throws on invalid key
     */
    public static synchronized CipherPayload encryptAes(final SecretKey key, final byte[] data)
            throws InvalidKeyException {
        // No IV is passed, so the cipher chooses one for CBC. getIV returns it, and it must travel
        // with the ciphertext for decryptAes.
        final Cipher cipher;
        try {
            cipher = createCipher(Cipher.ENCRYPT_MODE, AesKeyManager.TRANSFORMATION, key, null);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        try {
            // Encrypting with padding is not expected to fail here, so failures are wrapped
            // unchecked.
            return new CipherPayload(cipher.doFinal(data), cipher.getIV());
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets key with specified alias from keystore.
     *
     * @param alias key alias
     * @return key with specified alias
     * @throws IllegalArgumentException key does not exist
     * @throws KeyStoreException        throws for keystore problems
     * @throws NoSuchAlgorithmException throws for problems with decrypting the key
     */
    public static Key getKey(final String alias)
            throws IllegalArgumentException, KeyStoreException, NoSuchAlgorithmException,
                   UnrecoverableEntryException {
        lock.readLock().lock();
        try {
            KeyStore ks;
            try {
                ks = loadKeyStore();
            } catch (IOException | CertificateException e) {
                Log.w(logTag, "Cannot load KeyStore", e);
                throw new RuntimeException(e);
            }
            // Only the exact alias is checked, unlike containsKey. A missing key is reported as
            // IllegalArgumentException instead of a null return.
            if (!containsAlias(ks, alias)) {
                throw new IllegalArgumentException(
                        String.format("Key with alias %s does not exist", alias));
            }
            // A null password is passed because AndroidKeyStore entries are not password
            // protected.
            return ks.getKey(alias, null);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Does keystore contain key under the alias itself or its AES or RSA alias.
     *
     * @param alias key alias
     * @return does keystore contain key
     */
    public static boolean containsKey(final String alias) {
        KeyStore ks;
        try {
            ks = loadKeyStore();
        } catch (IOException | CertificateException e) {
            Log.w(logTag, "Cannot load KeyStore", e);
            throw new RuntimeException(e);
        }
        // True if any of the three aliases exists. A true result does not mean getKey(alias) will
        // find the exact alias.
        return containsAlias(ks, alias) || containsAlias(ks, AesKeyManager.aliasFor(alias)) ||
               containsAlias(ks, RsaKeyManager.aliasFor(alias));
    }

    /**
     * Decrypt using AES key provided from keystore.
     *
     * @param key  AES key witch decrypts the data
     * @param data to decrypt
     * @param iv   initialization vector used for the decryption
     * @return decrypted data
     * @throws InvalidKeyException       throws on bad key
     * @throws BadPaddingException       throws on bad encrypted data
     * @throws IllegalBlockSizeException throws on bad encrypted data
     */
    public static synchronized byte[] decryptAes(final SecretKey key, final byte[] data, byte[] iv)
            throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // iv must be the one stored in the CipherPayload from encryptAes. IvParameterSpec throws
        // NullPointerException on a null iv.
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        final Cipher cipher;
        try {
            cipher = createCipher(Cipher.DECRYPT_MODE, AesKeyManager.TRANSFORMATION, key, ivParameterSpec);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        try {
            return cipher.doFinal(data);
        } catch (final RuntimeException e) {
            Log.e(logTag, "different alias from the one used in encryption", e);
            throw new IllegalArgumentException(
                    "different alias from the one used in encryption " + e);
        }
    }

    /**
     * Loading keystore instance for device specific provider - used across this class.
     *
     * @return KeyStore instance
     * @throws IOException          throws on problem with reading file
     * @throws CertificateException throws on problem with reading file
     */
    public static KeyStore loadKeyStore() throws IOException, CertificateException {
        if (!supportsKeyStore()) {
            throw new UnsupportedOperationException();
        }
        KeyStore ks;
        try {
            // A fresh instance is created and loaded on every call. Nothing is cached.
            ks = KeyStore.getInstance(keyStoreProvider);
        } catch (final KeyStoreException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        try {
            // AndroidKeyStore is opened with load(null). It has no stream or password.
            ks.load(null);
        } catch (final NoSuchAlgorithmException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        return ks;
    }

    /**
     * Encrypt using RSA key (data length should not be bigger than 117 bytes for 1024 bit key).
     *
     * @param key  RSA key witch encrypts the data
     * @param data to encrypt
     * @return encrypted data
     * @throws InvalidKeyException throws on bad key
     */
    public static synchronized byte[] encryptRsa(final PublicKey key, final byte[] data)
            throws InvalidKeyException {
        // PKCS#1 padding takes 11 bytes. A 1024-bit key is 128 bytes, so at most 128 - 11 = 117
        // bytes of data fit.
        final Cipher cipher;
        try {
            cipher = createCipher(Cipher.ENCRYPT_MODE, RsaKeyManager.TRANSFORMATION, key, null);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        try {
            return cipher.doFinal(data);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypt using RSA key.
     *
     * @param key  RSA key witch decrypts the data
     * @param data to decrypt
     * @return decrypted data
     * @throws InvalidKeyException       throws on bad key
     * @throws BadPaddingException       throws on bad encrypted data
     * @throws IllegalBlockSizeException throws on bad encrypted data
     */
    public static synchronized byte[] decryptRsa(final PrivateKey key, final byte[] data)
            throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // An empty input returns an empty array without creating a cipher or checking the key.
        if (data.length == 0) return new byte[0];
        final Cipher cipher;
        try {
            cipher = createCipher(Cipher.DECRYPT_MODE, RsaKeyManager.TRANSFORMATION, key, null);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        // Padding and block-size failures reach the caller as checked exceptions here.
        return cipher.doFinal(data);
    }

    /**
     * Gets certificate.
     *
     * @param alias certificate alias
     * @return certificate
     * @throws KeyStoreException throws for keystore problems
     */
    public static Certificate getCertificate(final String alias) throws KeyStoreException {
        lock.readLock().lock();
        try {
            KeyStore ks;
            try {
                ks = loadKeyStore();
            } catch (IOException | CertificateException e) {
                Log.w(logTag, "Cannot load KeyStore", e);
                throw new RuntimeException(e);
            }
            // KeyStore.getCertificate returns null for an unknown alias. No existence check is
            // made.
            return ks.getCertificate(alias);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Generates a new secret key from the provided spec, falling back to the default provider
     * when the requested one does not exist.
     *
     * @param spec secret key spec
     * @return generated secret key
     * @throws NoSuchAlgorithmException           throws for problem with generating key
     * @throws InvalidAlgorithmParameterException throws for problem with generating key
     */
    public static SecretKey generateSecretKey(final String algorithm, final String provider, final AlgorithmParameterSpec spec)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // The write lock keeps getKey and getCertificate out while the key is generated.
        lock.writeLock().lock();
        try {
            KeyGenerator keyGen;
            try {
                keyGen = KeyGenerator.getInstance(algorithm, provider);
            } catch (final NoSuchProviderException e) {
                Log.w(logTag, "AndroidKeyStore provider does not exist, try default one", e);
                try {
                    keyGen = KeyGenerator.getInstance(algorithm);
                } catch (final NoSuchAlgorithmException e2) {
                    Log.e(logTag, "Exception should not happen", e2);
                    throw new RuntimeException(e2);
                }
            }
            // The same spec is used whichever provider was chosen.
            keyGen.init(spec);
            return keyGen.generateKey();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Generates a new pair of keys with desired parameters, falling back to the default provider
     * when the requested one does not exist.
     *
     * @param parameterSpec key pair generator spec
     * @return generated keys
     * @throws NoSuchAlgorithmException           throws for problem with generating key
     * @throws InvalidAlgorithmParameterException throws for problem with generating key
     */
    public static KeyPair generateKeyPair(final String algorithm, final String provider, final KeyPairGeneratorSpec parameterSpec)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        lock.writeLock().lock();
        try {
            KeyPairGenerator kpg;
            try {
                kpg = KeyPairGenerator.getInstance(algorithm, provider);
            } catch (final NoSuchProviderException e) {
                try {
                    kpg = KeyPairGenerator.getInstance(algorithm);
                } catch (final NoSuchAlgorithmException e2) {
                    Log.e(logTag, "Exception should not happen", e2);
                    throw new RuntimeException(e2);
                }
            }
            kpg.initialize(parameterSpec);
            return kpg.generateKeyPair();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Creates and initializes a cipher.
     *
     * @param opmode Cipher.ENCRYPT_MODE / Cipher.DECRYPT_MODE
     * @param transformation cipher transformation
     * @param key            to use
     * @param iv             parameters for the cipher, or null to initialize without them
     * @return initialized cipher
     * @throws InvalidAlgorithmParameterException throws on invalid parameters
     * @throws InvalidKeyException                throws on invalid key
     */
    private static Cipher createCipher(final int opmode, final String transformation, final Key key,
                                       final AlgorithmParameterSpec iv)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(transformation);
        } catch (final NoSuchAlgorithmException | NoSuchPaddingException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        // A null iv selects init without parameters. RSA needs none, and AES/CBC encryption then
        // generates its own IV.
        if (iv == null) {
            cipher.init(opmode, key);
        } else {
            cipher.init(opmode, key, iv);
        }
        return cipher;
    }

    /**
     * Checks if keystore contains given alias.
     *
     * @param alias Key alias
     * @return if keystore contains given alias
     */
    private static boolean containsAlias(KeyStore ks, final String alias) {
        try {
            return ks.containsAlias(alias);
        } catch (final KeyStoreException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }
}
