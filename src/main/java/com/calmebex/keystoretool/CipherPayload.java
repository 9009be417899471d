/*
 * Holds the result of one AES encryption: the cipher text and the initialization vector needed to
 * decrypt it, both of which must be non-null. The arrays are stored and returned as given, without
 * copies.
 */
package com.calmebex.keystoretool;

import java.util.Objects;

final class CipherPayload {

    private byte[] cipherText;
    private byte[] iv;


    public CipherPayload(byte[] cipherText, byte[] iv) {
        Objects.requireNonNull(cipherText, "cipherText must not be null");
        Objects.requireNonNull(iv, "iv must not be null");

        this.cipherText = cipherText;
        this.iv = iv;
    }

    public byte[] getCipherText() {
        return cipherText;
    }

    public byte[] getIv() {
        return iv;
    }
}
