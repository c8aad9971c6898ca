package com.trilead.ssh2;

import java.io.IOException;
import java.net.Socket;

/**
 * Part of the stand-in for the modified trilead SSH library: a way to reach the SSH server. The
 * socket it opens carries the SSH session.
 */
public interface ProxyData {
    Socket openConnection(String host, int port, int connectTimeout, int readTimeout) throws IOException;

    void close();
}
