/*
 * Signs data and verifies signatures with SHA1withRSA using an RSA key pair from the Android
 * keystore. Each operation runs on its own new thread and is delivered as a FutureTask. signData
 * and verifySignature derive the key alias by appending "Rsa", while signWithAlias and
 * verifyWithAlias use the alias as given, so a signature must be checked through the matching kind
 * of call. Signing creates the key pair on first use; verification never does.
 */
package com.calmebex.keystoretool;

import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class SignatureHelper {

    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    /**
     * Used only as the length of the zero-filled array returned without keystore support; a real
     * signature's length follows the RSA key size.
     */
    private static final int SIGNATURE_LENGTH = 256;


    private static FutureTask<byte[]> signTask(String alias, byte[] data) {
        FutureTask<byte[]> task = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {

                if (alias == null) {
                    throw new IllegalArgumentException("alias should not be null");
                }

                if (data == null) {
                    throw new IllegalArgumentException("data should not be null");
                }

                // Without keystore support a zero-filled placeholder is returned instead of a
                // signature; verifyTask returns false on such devices, so placeholders never
                // verify.
                if (!KeyStoreUtils.supportsKeyStore()) {
                    return new byte[SIGNATURE_LENGTH];
                }

                KeyPair keyPair;
                // A missing alias creates the key pair, so the first call for a new alias both
                // generates and signs.
                try {
                    keyPair = RsaKeyManager.loadKeyPair(alias);
                } catch (IllegalArgumentException e) {
                    keyPair = RsaKeyManager.generateKeyPair(alias);
                }

                Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
                signature.initSign(keyPair.getPrivate());
                signature.update(data);

                return signature.sign();
            }
        });

        new Thread(task).start();
        return task;
    }


    public static FutureTask<byte[]> signData(String storeAlias, byte[] data) {
        final String keyAlias = RsaKeyManager.aliasFor(storeAlias);
        return signTask(keyAlias, data);
    }

    public static FutureTask<byte[]> signWithAlias(String alias, byte[] data) {
        return signTask(alias, data);
    }

    public static FutureTask<Boolean> verifySignature(String alias, byte[] data, byte[] sign) {
        final String keyAlias = RsaKeyManager.aliasFor(alias);
        return verifyTask(keyAlias, data, sign);
    }

    public static FutureTask<Boolean> verifyWithAlias(String alias, byte[] data, byte[] sign) {
        return verifyTask(alias, data, sign);
    }

    private static FutureTask<Boolean> verifyTask(String alias, byte[] data, byte[] sign) {

        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                if (alias == null) {
                    throw new IllegalArgumentException("alias should not be null");
                }

                if (data == null) {
                    throw new IllegalArgumentException("data should not be null");
                }

                if (!KeyStoreUtils.supportsKeyStore()) {
                    return false;
                }

                // A null certificate gives false rather than an exception.
                Certificate cert = KeyStoreUtils.getCertificate(alias);
                if (cert == null) {
                    return false;
                }

                Signature signatureValidator = Signature.getInstance(SIGNATURE_ALGORITHM);
                signatureValidator.initVerify(cert);
                signatureValidator.update(data);
                // A signature from another key or over other data gives false; a malformed
                // signature array may throw SignatureException, which get reports as
                // ExecutionException.
                return signatureValidator.verify(sign);
            }
        });
        new Thread(task).start();
        return task;
    }
}
