package com.trilead.ssh2;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.Session;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the modified trilead SSH library's dynamic port forwarder: a SOCKS5 server on
 * 127.0.0.1 whose CONNECT requests are carried by direct-tcpip channels of the SSH session.
 */
public class DynamicPortForwarder {
    private final Session session;
    private final ServerSocket serverSocket;
    private final ExecutorService clients;

    DynamicPortForwarder(Session session, int localPort, int maxThreads) throws IOException {
        this.session = session;
        this.serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort));
        this.clients = Executors.newFixedThreadPool(maxThreads);
        Thread acceptor = new Thread(this::accept, "DynamicPortForwarder-" + localPort);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                clients.execute(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        ChannelDirectTCPIP channel = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // Only SOCKS5 is served in this stub; a SOCKS4 request is dropped without reply, while
            // trilead's forwarder answers SOCKS4 as well.
            if (in.readUnsignedByte() != 5)
                return;
            in.skipBytes(in.readUnsignedByte());
            out.write(new byte[]{5, 0});
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            String host = readAddress(in, in.readUnsignedByte());
            int port = in.readUnsignedShort();
            if (command != 1) {
                out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            channel = (ChannelDirectTCPIP) session.openChannel("direct-tcpip");
            channel.setHost(host);
            channel.setPort(port);
            channel.setOrgIPAddress(client.getInetAddress().getHostAddress());
            channel.setOrgPort(client.getPort());
            InputStream remoteIn = channel.getInputStream();
            OutputStream remoteOut = channel.getOutputStream();
            try {
                channel.connect(10000);
            } catch (Exception e) {
                out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            Thread upstream = new Thread(() -> copy(in, remoteOut), "DynamicPortForwarder-up");
            upstream.setDaemon(true);
            upstream.start();
            copy(remoteIn, out);
        } catch (Exception ignored) {
        } finally {
            if (channel != null)
                channel.disconnect();
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readAddress(DataInputStream in, int type) throws IOException {
        if (type == 3) {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            return new String(name, StandardCharsets.US_ASCII);
        }
        byte[] address = new byte[type == 4 ? 16 : 4];
        in.readFully(address);
        return InetAddress.getByAddress(address).getHostAddress();
    }

    private static void copy(InputStream from, OutputStream to) {
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = from.read(buffer)) != -1) {
                to.write(buffer, 0, n);
                to.flush();
            }
            to.close();
        } catch (IOException ignored) {
        }
    }

    public void close() throws IOException {
        clients.shutdownNow();
        serverSocket.close();
    }
}
