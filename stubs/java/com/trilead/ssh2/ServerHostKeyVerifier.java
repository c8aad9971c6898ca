package com.trilead.ssh2;

/**
 * Part of the stand-in for the modified trilead SSH library: decides whether a server key is
 * accepted.
 */
public interface ServerHostKeyVerifier {
    boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception;
}
