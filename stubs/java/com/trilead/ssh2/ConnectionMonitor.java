package com.trilead.ssh2;

/**
 * Part of the stand-in for the modified trilead SSH library: told when an established session
 * ends without close().
 */
public interface ConnectionMonitor {
    void connectionLost(Throwable reason);

    void onReceiveInfo(int id, String info);
}
