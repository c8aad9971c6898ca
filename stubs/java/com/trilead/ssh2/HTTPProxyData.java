package com.trilead.ssh2;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in for the modified trilead SSH library: reaches the SSH server through an
 * HTTP proxy with a CONNECT request.
 */
public class HTTPProxyData implements ProxyData {
    private final String proxyHost;
    private final int proxyPort;
    private Socket socket;

    public HTTPProxyData(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    @Override
    public Socket openConnection(String host, int port, int connectTimeout, int readTimeout) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectTimeout);
        socket.setSoTimeout(readTimeout);
        socket.getOutputStream().write(("CONNECT " + host + ":" + port + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        String status = readLine(socket.getInputStream());
        while (!readLine(socket.getInputStream()).isEmpty()) {
            // headers of the proxy's answer
        }
        String[] parts = status.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/"))
            throw new IOException("The proxy did not send back a valid HTTP response.");
        int code = Integer.parseInt(parts[1]);
        if (code != 200)
            throw new HTTPProxyException(parts.length > 2 ? parts[2] : "", code);
        socket.setSoTimeout(0);
        return socket;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                line.append((char) c);
        if (c == -1 && line.length() == 0)
            throw new IOException("The proxy closed the connection.");
        return line.toString();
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
