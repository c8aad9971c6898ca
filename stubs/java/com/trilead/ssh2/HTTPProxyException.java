package com.trilead.ssh2;

import java.io.IOException;

/**
 * Part of the stand-in for the modified trilead SSH library: an HTTP proxy refused the tunnel.
 */
public class HTTPProxyException extends IOException {
    public final int httpErrorCode;

    public HTTPProxyException(String httpResponse, int httpErrorCode) {
        super("HTTP Proxy Error (" + httpErrorCode + " " + httpResponse + ")");
        this.httpErrorCode = httpErrorCode;
    }
}
