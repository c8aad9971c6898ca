package com.trilead.ssh2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Part of the stand-in for the modified trilead SSH library: the server key's fingerprint.
 */
public class KnownHosts {

    /**
     * The MD5 digest of the key as colon-separated hex pairs, such as "3f:a2:…".
     */
    public static String createHexFingerprint(String keyType, byte[] hostkey) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(hostkey);
            StringBuilder fingerprint = new StringBuilder();
            for (byte b : digest) {
                if (fingerprint.length() > 0)
                    fingerprint.append(':');
                fingerprint.append(String.format("%02x", b & 0xff));
            }
            return fingerprint.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
