/*
 * Checks KeyStoreEncryptor, SignatureHelper and KeyStoreUtils on the keystore provider installed
 * before each test. The helpers return FutureTasks, so results come from get, and a task's own
 * exception arrives as the cause of an ExecutionException.
 */
package com.calmebex.keystoretool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.crypto.SecretKey;

import standin.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreToolTest {
    /**
     * Plaintext whose coins=120 marker must not appear in the ciphertext.
     */
    private static final byte[] SAVE = "coins=120;stage=4".getBytes(StandardCharsets.UTF_8);

    @Before
    public void installKeyStore() {
        AndroidKeyStoreProvider.install();
    }

    /**
     * Expects get to throw ExecutionException and returns what the task itself threw.
     */
    private static Throwable failure(FutureTask<?> task) {
        return assertThrows(ExecutionException.class, task::get).getCause();
    }

    @Test
    public void encryptedBytesDecryptBackUnderTheSameOrDerivedAlias() throws Exception {
        byte[] sealed = KeyStoreEncryptor.encryptWithAlias("save", SAVE).get();
        // ISO-8859-1 maps each byte to one char, so any byte array becomes a string that can be
        // searched for the plaintext.
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("coins=120"));
        assertArrayEquals(SAVE, KeyStoreEncryptor.decryptWithSameAlias("save", sealed).get());

        byte[] derived = KeyStoreEncryptor.encryptWithDerivedAlias("profile", SAVE).get();
        // Derived-alias output is read back with decryptWithDerivedAliases under the same base
        // alias.
        assertArrayEquals(SAVE, KeyStoreEncryptor.decryptWithDerivedAliases("profile", derived).get());
    }

    @Test
    public void encryptAndDecryptErrorPaths() throws Exception {
        // Empty input gives empty output in both directions instead of an error.
        assertEquals(0, KeyStoreEncryptor.encryptWithAlias("save", new byte[0]).get().length);
        assertEquals(0, KeyStoreEncryptor.decryptWithSameAlias("save", new byte[0]).get().length);
        // A null alias, or an empty one, fails with IllegalArgumentException.
        assertTrue(failure(KeyStoreEncryptor.encryptWithAlias(null, SAVE)) instanceof IllegalArgumentException);
        assertTrue(failure(KeyStoreEncryptor.decryptWithSameAlias("", SAVE)) instanceof IllegalArgumentException);

        byte[] sealed = KeyStoreEncryptor.encryptWithAlias("sealed", SAVE).get();
        // Decrypting under an alias that never encrypted, or decrypting bytes that were never
        // encrypted, also fails with IllegalArgumentException.
        assertTrue(failure(KeyStoreEncryptor.decryptWithSameAlias("neverCreated", sealed))
                instanceof IllegalArgumentException);
        assertTrue(failure(KeyStoreEncryptor.decryptWithSameAlias("sealed", SAVE)) instanceof IllegalArgumentException);
    }

    @Test
    public void signaturesVerifyOnlyForTheSignedData() throws Exception {
        byte[] signature = SignatureHelper.signData("score", SAVE).get();
        assertTrue(SignatureHelper.verifySignature("score", SAVE, signature).get());
        assertFalse(SignatureHelper.verifySignature("score", "coins=999;stage=4".getBytes(StandardCharsets.UTF_8),
                signature).get());
        // Flipping one bit of the signature makes verification fail.
        signature[0] ^= 1;
        assertFalse(SignatureHelper.verifySignature("score", SAVE, signature).get());

        byte[] byAlias = SignatureHelper.signWithAlias("replayKey", SAVE).get();
        assertTrue(SignatureHelper.verifyWithAlias("replayKey", SAVE, byAlias).get());
        // An alias with no certificate verifies false rather than throwing.
        assertFalse(SignatureHelper.verifyWithAlias("noCertificate", SAVE, byAlias).get());

        // SDK_INT is a static field, so it is lowered to API 17 for one call and restored in
        // finally before other tests run; the call at that level is expected to return false.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        try {
            assertFalse(SignatureHelper.verifySignature("score", SAVE, new byte[256]).get());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void keysAreCreatedFoundAndCleared() throws Exception {
        // containsKey only looks; containsKeyAsync creates the keys when missing, after which
        // containsKey is true.
        assertFalse(KeyStoreUtils.containsKey("player"));
        assertTrue(KeyStoreUtils.containsKeyAsync("player").get());
        assertTrue(KeyStoreUtils.containsKey("player"));
        // The one alias yields two entries: alias plus Aes holds a secret key, and alias plus Rsa
        // a private key with a certificate.
        assertTrue(KeyStoreUtils.getKey("playerAes") instanceof SecretKey);
        assertTrue(KeyStoreUtils.getKey("playerRsa") instanceof PrivateKey);
        X509Certificate certificate = (X509Certificate) KeyStoreUtils.getCertificate("playerRsa");
        // getName gives the name without spaces after commas, so they are added before comparing.
        assertEquals("CN=CoreSDK, O=CoreSDK, OU=CoreSDK", certificate.getSubjectX500Principal().getName().replace(",", ", "));
        // The bare alias holds no key of its own, so getKey rejects it.
        assertThrows(IllegalArgumentException.class, () -> KeyStoreUtils.getKey("player"));

        KeyStoreUtils.clearKeyStore();
        // Clearing leaves no aliases, and a certificate lookup then returns null.
        assertFalse(KeyStoreUtils.loadKeyStore().aliases().hasMoreElements());
        assertNull(KeyStoreUtils.getCertificate("playerRsa"));
    }
}
