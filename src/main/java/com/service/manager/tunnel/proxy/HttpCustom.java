/*
 * Implements ProxyData for the SSH library by returning a socket on which the proxy exchange has
 * already been done. openConnection connects to the proxy. sendPayload writes the payload and
 * reads the reply through readResponse, and checkStatusLine rejects any status it does not accept.
 * The socket is kept in a field so that close can shut it later.
 */
package com.service.manager.tunnel.proxy;

import android.text.TextUtils;

import com.pridevik.VpnStatus;
import com.service.manager.tunnel.TunnelUtils;
import com.trilead.ssh2.HTTPProxyException;
import com.trilead.ssh2.ProxyData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Reaches the SSH server through an HTTP proxy: the custom payload is sent (split where it says
 * so) and the proxy's status line must be 200, 101 or 301 before SSH starts on the socket.
 */
public class HttpCustom implements ProxyData {
    private final String proxyHost;
    private final int proxyPort;
    private final String requestPayload;

    private Socket socket;

    public HttpCustom(String proxyHost, int proxyPort, String requestPayload) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.requestPayload = requestPayload;
    }

    @Override
    public Socket openConnection(String host, int port, int connectTimeout, int readTimeout) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectTimeout);
        sendPayload(socket, requestPayload);
        return socket;
    }

    private static void sendPayload(Socket socket, String requestPayload) throws IOException {
        OutputStream out = socket.getOutputStream();
        // injectSplitPayload returns true only when there is no [split] marker, and only then is
        // the whole payload written here, so the payload is never sent twice.
        if (TunnelUtils.injectSplitPayload(requestPayload, out)) {
            out.write(requestPayload.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        checkStatusLine(readResponse(socket.getInputStream()));
    }

    /** Reads the proxy's answer up to its empty line, so that nothing of it reaches SSH. */
    private static String readResponse(InputStream in) throws IOException {
        StringBuilder response = new StringBuilder();
        int c;
        // If the stream ends before the blank line, the loop stops with a partial header, which is
        // still checked below.
        while ((c = in.read()) != -1) {
            response.append((char) c);
            // For example, "HTTP/1.1 200 OK\r\n\r\n" stops at its final \n.
            if (response.length() >= 4 && response.substring(response.length() - 4).equals("\r\n\r\n"))
                break;
        }
        if (response.length() == 0)
            throw new IOException("The proxy did not send back a valid HTTP response.");
        return response.toString();
    }

    private static void checkStatusLine(String response) throws IOException {
        // Splitting on \r?\n also handles a reply whose lines end with \n alone. Example "HTTP/1.1
        // 200 OK": index 8 is the space and indexes 9 to 11 hold "200". A line shorter than 12
        // characters, or one whose version part is not three characters long, fails the check
        // below.
        String firstLine = response.split("\r?\n")[0];
        // htmlEncode escapes the proxy's text before it is wrapped in markup for the log.
        VpnStatus.logInfo("<strong>" + TextUtils.htmlEncode(firstLine) + "</strong>");
        // A valid response looks like "HTTP/1.0 200 OK"
        if (!firstLine.startsWith("HTTP/") || firstLine.length() < 12 || firstLine.charAt(8) != ' ')
            throw new IOException("The proxy did not send back a valid HTTP response.");
        int statuscode;
        try {
            statuscode = Integer.parseInt(firstLine.substring(9, 12));
        } catch (NumberFormatException e) {
            throw new IOException("The proxy did not send back a valid HTTP response.");
        }
        // Only 200, 101 and 301 pass. For example, "HTTP/1.1 403 Forbidden" throws
        // HTTPProxyException with "Forbidden" and 403, where the reason is everything from index
        // 13 on.
        if (statuscode != 200 && statuscode != 101 && statuscode != 301)
            throw new HTTPProxyException(firstLine.length() > 13 ? firstLine.substring(13) : "", statuscode);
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
