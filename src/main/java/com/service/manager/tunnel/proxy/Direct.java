/*
 * Passes the server's host and port to HttpCustom as the proxy endpoint. This constructor takes
 * the payload first, while HttpCustom's takes it last.
 */
package com.service.manager.tunnel.proxy;

/**
 * Reaches the SSH server's own address, where a front answers the payload with a status line
 * before SSH starts: the same exchange as HttpCustom, with the server as the peer.
 */
public class Direct extends HttpCustom {

    public Direct(String requestPayload, String host, int port) {
        super(host, port, requestPayload);
    }
}
