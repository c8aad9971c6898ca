/*
 * Implements ProxyData by opening TCP to the configured host and port and layering TLS from
 * TLSSocketFactory on top, with the configured SNI. The finished TLS socket replaces the plain one
 * in the field, so close shuts both.
 */
package com.service.manager.tunnel.proxy;

import com.pridevik.VpnStatus;
import com.service.manager.tunnel.TLSSocketFactory;
import com.trilead.ssh2.ProxyData;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Reaches the SSH server inside TLS, with the config's SNI in the handshake.
 */
public class SSLDirect implements ProxyData {
    private final String host;
    private final int port;
    private final String sni;

    private Socket socket;

    public SSLDirect(String host, int port, String sni) {
        this.host = host;
        this.port = port;
        this.sni = sni;
    }

    @Override
    public Socket openConnection(String hostname, int hostPort, int connectTimeout, int readTimeout) throws IOException {
        socket = new Socket();
        // Connecting the plain socket first lets connectTimeout apply, and the TLS layer then
        // reuses that connection.
        socket.connect(new InetSocketAddress(host, port), connectTimeout);
        try {
            // Passing autoClose as true means closing the TLS socket also closes this plain
            // socket.
            SSLSocket sslSocket = (SSLSocket) new TLSSocketFactory().createSocket(socket, host, port, true);
            // A null or empty sni leaves the parameters as the factory set them.
            if (sni != null && !sni.isEmpty()) {
                SSLParameters params = sslSocket.getSSLParameters();
                params.setServerNames(Collections.singletonList(new SNIHostName(sni)));
                sslSocket.setSSLParameters(params);
            }
            sslSocket.startHandshake();
            // This line is reached only after the handshake completes, so the cipher suite is read
            // from the established session.
            VpnStatus.logInfo("<b>SSL Handshake: " + sslSocket.getSession().getCipherSuite() + "</b>");
            socket = sslSocket;
            return socket;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Other failures, such as the exceptions from setting up the factory's context, become
            // an IOException, so callers handle a single type.
            throw new IOException("Could not do SSL handshake: " + e);
        }
    }

    @Override
    public void close() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignored) {
        }
    }
}
