/*
 * Checks a stream's MD5 against an expected value by reading the stream to its end through a
 * DigestInputStream and comparing lowercase hex.
 */
package com.calmebex.sisyphus;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

final class Md5Verifier {
    public static boolean verifyMd5(InputStream input, String expectedMd5) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
        DigestInputStream digestInputStream = new DigestInputStream(input, messageDigest);

        byte[] buffer = new byte[1024];
        // read bytes via DigestInputStream to update MessageDigest.
        try {
            while (digestInputStream.read(buffer) != -1) ;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        String md5 = toHexString(messageDigest.digest());

        // Exact, case-sensitive match: an expected value in uppercase hex, or null, gives false.
        return md5.equals(expectedMd5);
    }

    private static String toHexString(byte[] digest) {
        Formatter formatter = new Formatter();
        for (byte b : digest) {
            // Each byte becomes two lowercase hex digits, negative bytes included: -1 prints as
            // ff, which gives 32 characters for MD5.
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }
}
