/*
 * Opens a tunnel by making a plain TCP connection to a fixed server, layering TLS over it with a
 * chosen SNI name, optionally sending a request payload, and accepting the socket only if the
 * first reply line is an HTTP status of 200, 101 or 301. openConnection drives the whole sequence
 * and keeps the current socket in the sslSocket field, which doSSLHandshake reads and close later
 * shuts. setSNIHost picks one of three ways to set the SNI name, depending on the Android version
 * and the factory type. The nested listener logs the negotiated cipher suite once the handshake
 * finishes.
 */
package com.service.manager.tunnel.proxy;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.text.TextUtils;

import com.pridevik.VpnStatus;
import com.service.manager.tunnel.TLSSocketFactory;
import com.service.manager.tunnel.TunnelUtils;
import com.trilead.ssh2.HTTPProxyException;
import com.trilead.ssh2.ProxyData;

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

public class SSLProxy implements ProxyData {
    private final String stunnelServer;
    private final String stunnelHostSNI;
    private final int stunnelPort;
    private final String requestPayload;

    /**
     * Holds the plain socket until the handshake, then the TLS socket that wraps it; close acts on
     * whichever is stored.
     */
    private Socket sslSocket;

    public SSLProxy(String stunnelServer, int stunnelPort, String stunnelHostSNI, String requestPayload) {
        this.stunnelServer = stunnelServer;
        this.stunnelPort = stunnelPort;
        this.stunnelHostSNI = stunnelHostSNI;
        this.requestPayload = requestPayload;
    }

    @Override
    public Socket openConnection(String host, int port, int connectTimeout, int readTimeout) throws IOException {
        sslSocket = new Socket();
        // Port 0 binds to any free local port; the host, port and timeout arguments are not used
        // for this connection.
        sslSocket.bind(new InetSocketAddress(0));
        sslSocket.connect(new InetSocketAddress(stunnelServer, stunnelPort));

        // The field must already hold the connected plain socket here, because doSSLHandshake
        // layers TLS over it.
        sslSocket = doSSLHandshake(stunnelServer, stunnelHostSNI, stunnelPort);

        OutputStream sslOutputStream = sslSocket.getOutputStream();
        InputStream sslInputStream = sslSocket.getInputStream();

        // The full payload is written as ISO-8859-1 bytes only when this helper returns true;
        // otherwise nothing more is sent before reading.
        boolean hasInjectedModel = TunnelUtils.injectSplitPayload(requestPayload, sslOutputStream);
        if (hasInjectedModel) {
            try {
                sslOutputStream.write(requestPayload.getBytes(StandardCharsets.ISO_8859_1));
            } catch (UnsupportedEncodingException e) {
                sslOutputStream.write(requestPayload.getBytes());
            }
            sslOutputStream.flush();
        }

        byte[] buffer = new byte[8192];
        // One read of at most 8192 bytes; only the first line of whatever arrives is examined, and
        // end of stream (-1) is rejected.
        int read = sslInputStream.read(buffer, 0, 8192);
        if (read < 0)
            throw new IOException("The proxy did not send back a valid HTTP response.");
        // Splitting on "\n" alone leaves any trailing "\r" in firstLine and therefore in the
        // reason text.
        String firstLine = new String(buffer, 0, read).split("\n")[0];

        VpnStatus.logInfo("<strong>"+TextUtils.htmlEncode(firstLine)+"</strong>");
        if (firstLine.startsWith("HTTP/")) {
            // A valid response looks like "HTTP/1.0 200 OK"

            // We need to be conservative and only accept valid statuscodes.
            if (firstLine.length() < 14 || firstLine.charAt(8) != ' '
                    || firstLine.charAt(12) != ' ')
                throw new IOException("The proxy did not send back a valid HTTP response.");

            try {
                // For "HTTP/1.1 200 OK" the checks above find spaces at indexes 8 and 12, and this
                // split yields "200".
                int statuscode = Integer.parseInt(firstLine.split(" ")[1]);
                if (statuscode < 0 || statuscode > 999)
                    throw new IOException(
                            "The proxy did not send back a valid HTTP response.");

                // Any status other than 200, 101 or 301 fails the connection, even other 2xx or
                // 3xx codes.
                if (statuscode != 200 && statuscode != 101 && statuscode != 301) // e.g. "HTTP/1.1 501
                    // Unknown Host /
                    // You are not allowed
                    // to connect to
                    // the port"
                {
                    // Index 13 is the first character after the status code, so "HTTP/1.1 501
                    // Unknown Host" gives "Unknown Host".
                    String errormessage = firstLine.substring(13);
                    throw new HTTPProxyException(errormessage, statuscode);
                }
                return sslSocket;
            } catch (NumberFormatException e) {
                throw new IOException(
                        "The proxy did not send back a valid HTTP response.");
            }
        } else {
            throw new IOException(
                    "The proxy did not send back a valid HTTP response.");
        }
    }

    @Override
    public void close() {
        // Closing the TLS socket also closes the plain socket beneath it, because it was created
        // with autoClose set to true; close errors are only printed.
        try {
            if (sslSocket != null) {
                sslSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Any failure, including an invalid SNI name rejected by SNIHostName, comes out as an
     * IOException that carries only the original exception's text.
     */
    private SSLSocket doSSLHandshake(String address, String hostname, int port) throws IOException {
        try {
            SSLSocketFactory sslSocketFactory = new TLSSocketFactory();
            SSLSocket s = (SSLSocket) sslSocketFactory.createSocket(sslSocket, address, port, true);
            setSNIHost(sslSocketFactory, s, hostname);
            s.addHandshakeCompletedListener(new HandshakeTunnelCompletedListener(address, port, s));
            s.startHandshake();
            return s;
        } catch (Exception iie) {
            throw new IOException("Could not do SSL handshake: " + iie);
        }
    }

    /**
     * On API 24 and later the SNI list is replaced by the single given name; when the reflective
     * call fails, the error is swallowed and the handshake goes ahead without SNI being set.
     */
    public void setSNIHost(SSLSocketFactory factory, SSLSocket socket, String hostname) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // for Android 7.0 and above
            final SNIHostName serverName = new SNIHostName(hostname);
            final SSLParameters params = socket.getSSLParameters();
            final List<SNIServerName> serverNames = new ArrayList<SNIServerName>(1);
            serverNames.add(serverName);
            params.setServerNames(serverNames);
            socket.setSSLParameters(params);
        } else if (factory instanceof SSLCertificateSocketFactory) {
            // for Android 6.x and below
            ((SSLCertificateSocketFactory) factory).setHostname(socket, hostname);
        } else {
            // Brute force - try reflection
            try {
                Method setHostname = socket.getClass().getMethod("setHostname", String.class);
                setHostname.invoke(socket, hostname);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Keeps the host, port and socket it is given, but only the event's session is read, to log
     * the cipher suite.
     */
    static class HandshakeTunnelCompletedListener implements HandshakeCompletedListener {
        private final String host;
        private final int port;
        private final SSLSocket sslSocket;

        HandshakeTunnelCompletedListener(String host, int port, SSLSocket sslSocket) {
            this.host = host;
            this.port = port;
            this.sslSocket = sslSocket;
        }

        @Override
        public void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {
            VpnStatus.logInfo("<b>SSL Handshake: " + handshakeCompletedEvent.getSession().getCipherSuite() + "</b>");
        }
    }
}
