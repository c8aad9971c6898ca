/*
 * Opens the outbound socket that carries the VPN traffic, in one of three ways chosen by
 * configMode. Mode 5 makes a plain TCP connection, sends an HTTP request and logs the first line
 * of the reply. Mode 6 makes a bare TLS connection. Any other mode makes a TLS connection and
 * sends that same request inside it. Every socket is bound locally and passed to
 * OpenVPNService.protect before it connects. The TLS paths wrap it with TLSSocketFactory, set the
 * SNI name from the sni field and start the handshake, and openConnection returns whatever socket
 * the chosen path left in socketChannel.
 */
package de.blinkt.openvpn.core.tunnel;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import com.pridevik.VpnStatus;
import com.service.manager.tunnel.TLSSocketFactory;
import com.service.manager.tunnel.TunnelUtils;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ConnectionTunnel {
    private final OpenVPNService openVPNService;

    private final String hostname;
    private final int port;
    /**
     * Template for the request; when null, getRequestPayload builds a plain HTTP/1.0 CONNECT to
     * hostname:port instead.
     */
    private String payload;
    /**
     * Socket of the current attempt; the handshake methods assign it, and openConnection either
     * returns it or closes it on failure.
     */
    private Socket socketChannel;
    private String sni;
    /**
     * 5 selects the plain proxy path, 6 bare TLS, and anything else TLS plus the proxy request;
     * the constructor always overwrites this default.
     */
    private int configMode = 5;

    public ConnectionTunnel(OpenVPNService vpnService, String hostname, int port, String payload, String sni, int configMode) {
        this.openVPNService = vpnService;
        this.hostname = hostname;
        this.port = port;
        this.payload = payload;
        this.sni = sni;
        this.configMode = configMode;
    }

    /**
     * A failed step closes the socket it left and throws, so no broken or unencrypted link is
     * handed on.
     */
    public Socket openConnection() throws IOException {
        try {
            if (this.configMode == 5) {
                handshakeProxy();
            } else if (configMode == 6) {
                handshakeSSL();
            } else {
                handshakeProxySSL();
            }
        } catch (Exception exception) {
            if (this.socketChannel != null)
                this.socketChannel.close();
            // The wrapper keeps the cause's message, which TunnelHandler appends to its logged
            // error.
            throw new IOException(exception.getMessage(), exception);
        }

        return this.socketChannel;
    }

    private void handshakeProxy() throws IOException {
        this.socketChannel = new Socket();
        // Binding to port 0 takes any free local port, so the socket exists before connect and
        // protect can exempt it from the VPN, keeping the tunnel's own traffic out of the tunnel.
        this.socketChannel.bind(new InetSocketAddress(0));
        this.openVPNService.protect(this.socketChannel);
        this.socketChannel.connect(new InetSocketAddress(this.hostname, this.port));
        OutputStream out = this.socketChannel.getOutputStream();
        InputStream in = this.socketChannel.getInputStream();

        String request = getRequestPayload(this.hostname, this.port);

        // The whole request is written here only when injectSplitPayload returns true.
        if (TunnelUtils.injectSplitPayload(request, out)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // ISO-8859-1 turns each char below 256 into exactly one byte, so the request
                    // goes out byte for byte.
                    out.write(request.getBytes(StandardCharsets.ISO_8859_1));
                }
            } catch (UnsupportedEncodingException un) {
                out.write(request.getBytes());
            }
            out.flush();
        }

        byte[] data = new byte[8192];
        int n = in.read(data);
        // Only the first line of the first read is logged; a reply starting "HTTP/1.1 200 OK\r\n"
        // logs "HTTP/1.1 200 OK\r", since the split on \n keeps the \r.
        String status = new String(data, 0, n).split("\n")[0];
        VpnStatus.logInfo("<b>" + status + "</b>");
    }

    private void handshakeProxySSL() throws IOException {
        // Here the request travels inside the TLS session, so it is sent only after the handshake
        // has completed.
        this.socketChannel = doSSLHandshake(this.hostname, sni, this.port);

        String request = getRequestPayload(this.hostname, this.port);
        OutputStream out = this.socketChannel.getOutputStream();
        InputStream in = this.socketChannel.getInputStream();

        if (TunnelUtils.injectSplitPayload(request, out)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    out.write(request.getBytes(StandardCharsets.ISO_8859_1));
                }
            } catch (UnsupportedEncodingException un) {
                out.write(request.getBytes());
            }
            out.flush();
        }

        // Same single-read logging of the reply's first line as handshakeProxy, but with a
        // 1024-byte buffer.
        byte[] data = new byte[1024];
        int n = in.read(data);
        String status = new String(data, 0, n).split("\n")[0];
        VpnStatus.logInfo("<b>" + status + "</b>");
    }

    private void handshakeSSL() throws IOException {
        this.socketChannel = doSSLHandshake(this.hostname, sni, this.port);
    }

    /**
     * Sets the TLS server name sent in the ClientHello, choosing the route by platform level:
     * SSLParameters on API 24 and up, SSLCertificateSocketFactory.setHostname from API 17, and
     * otherwise reflection.
     */
    public void setSNIHost(SSLSocketFactory factory, SSLSocket socket, String hostname) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SNIHostName serverName = new SNIHostName(hostname);
            SSLParameters sslParameters = socket.getSSLParameters();
            List<SNIServerName> serverNames = new ArrayList<>(1);
            serverNames.add(serverName);
            sslParameters.setServerNames(serverNames);
            socket.setSSLParameters(sslParameters);
        } else if (factory instanceof SSLCertificateSocketFactory &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((SSLCertificateSocketFactory) factory).setHostname(socket, hostname);
        } else {
            // Fall back to the implementation's hidden setHostname, if present
            try {
                Method setHostname = socket.getClass().getMethod("setHostname", String.class);
                // Any failure is swallowed, so the handshake still goes ahead without the name
                // being set here.
                setHostname.invoke(socket, hostname);
            } catch (Throwable ignored) { }
        }
    }

    private SSLSocket doSSLHandshake(String hostname, String sni, int port) throws IOException {
        try {
            this.socketChannel = new Socket();
            this.socketChannel.bind(new InetSocketAddress(0));
            this.openVPNService.protect(this.socketChannel);
            // Connects to the fields, not the hostname and port parameters.
            this.socketChannel.connect(new InetSocketAddress(this.hostname, this.port));

            TLSSocketFactory factory = new TLSSocketFactory();
            // With autoClose true, closing the SSL socket also closes the plain socket beneath it;
            // the SNI name is applied separately on the next line.
            SSLSocket sslTunnelClient = (SSLSocket) factory.createSocket(socketChannel, hostname, port, true);
            // SNI has to be set before startHandshake because it goes out in the first handshake
            // message.
            this.setSNIHost(factory, sslTunnelClient, sni);

            // The listener only logs the negotiated cipher suite once the handshake finishes.
            sslTunnelClient.addHandshakeCompletedListener(new HandshakeTunnelCompletedListener(hostname, port, sslTunnelClient));

            sslTunnelClient.startHandshake();

            return sslTunnelClient;
        } catch (Exception e) {
            // On this path socketChannel still holds the plain socket from the first step, so
            // openConnection's catch closes that one.
            throw new IOException("Could not do SSL handshake: " + e);
        }
    }

    /**
     * Example: with payload null, host "host" and port 443, this returns "CONNECT host:443
     * HTTP/1.0\r\n\r\n", where the empty line ends the header block.
     */
    private String getRequestPayload(String domainServer, int portServer) {
        String request;
        if (payload != null) {
            request = TunnelUtils.formatCustomPayload(domainServer, portServer, payload);
        } else {
            request = new StringBuffer()
                    .append("CONNECT ")
                    .append(domainServer)
                    .append(':')
                    .append(portServer)
                    .append(" HTTP/1.0\r\n")
                    .append("\r\n")
                    .toString();
        }

        return request;
    }


    /**
     * Stores host, port and socket, but handshakeCompleted reads only the event's session.
     */
    static class HandshakeTunnelCompletedListener implements javax.net.ssl.HandshakeCompletedListener {
        private final String host;
        private final int port;
        private final SSLSocket sslSocket;

        HandshakeTunnelCompletedListener(String host, int port, SSLSocket sslSocket) {
            this.host = host;
            this.port = port;
            this.sslSocket = sslSocket;
        }

        @Override
        public void handshakeCompleted(final HandshakeCompletedEvent evt) {
            VpnStatus.logInfo("<b>SSL Handshake: " + evt.getSession().getCipherSuite() + "</b>");
        }
    }
}
