package com.trilead.ssh2;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the modified trilead SSH library's connection, handing the SSH work to JSch.
 * connect() opens the transport (directly or through the ProxyData); the SSH handshake, in which
 * the server key reaches the verifier, and the password login run in authenticateWithPassword,
 * since JSch does both in one step. A refused password returns false; other failures throw.
 */
public class Connection {
    private final String hostname;
    private final int port;
    private final List<ConnectionMonitor> monitors = new CopyOnWriteArrayList<>();
    private ProxyData proxyData;
    private ServerHostKeyVerifier verifier;
    private int connectTimeout;
    private Socket socket;
    private Session session;
    private volatile boolean closed;

    public Connection(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public void setProxyData(ProxyData proxyData) {
        this.proxyData = proxyData;
    }

    public void addConnectionMonitor(ConnectionMonitor monitor) {
        monitors.add(monitor);
    }

    /**
     * kexTimeout only reaches the ProxyData and limits nothing on a direct socket, since no key
     * exchange happens here; in trilead it limits the key exchange that connect runs.
     */
    public void connect(ServerHostKeyVerifier verifier, int connectTimeout, int kexTimeout) throws IOException {
        this.verifier = verifier;
        this.connectTimeout = connectTimeout;
        if (proxyData != null) {
            socket = proxyData.openConnection(hostname, port, connectTimeout, kexTimeout);
        } else {
            socket = new Socket();
            socket.connect(new InetSocketAddress(hostname, port), connectTimeout);
        }
    }

    /**
     * JSch offers no query of the server's methods before logging in, so password is taken as
     * offered and a refusal shows in authenticateWithPassword.
     */
    public boolean isAuthMethodAvailable(String user, String method) {
        return "password".equals(method);
    }

    public boolean authenticateWithPassword(String user, String password) throws IOException {
        if (socket == null)
            throw new IllegalStateException("Connection is not established!");
        try {
            session = new JSch().getSession(user, hostname, port);
            session.setPassword(password);
            session.setProxy(new SocketProxy(socket));
            session.setHostKeyRepository(new VerifierRepository());
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setConfig("PreferredAuthentications", "password");
            session.connect(connectTimeout);
        } catch (JSchException e) {
            if (e.getMessage() != null && (e.getMessage().startsWith("Auth fail") || e.getMessage().startsWith("Auth cancel")))
                return false;
            throw new IOException("There was a problem during connect: " + e.getMessage(), e);
        }
        watch(session);
        return true;
    }

    /**
     * A lost session is noticed here by polling every 300 ms, so connectionLost comes up to that
     * late and on this watcher thread, where trilead reports the loss as soon as its receiving
     * thread fails.
     */
    private void watch(Session watched) {
        Thread watcher = new Thread(() -> {
            while (!closed && watched.isConnected()) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (!closed)
                for (ConnectionMonitor monitor : monitors)
                    monitor.connectionLost(new IOException("The connection to the SSH server was lost"));
        }, "SSHConnectionWatcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    public DynamicPortForwarder createDynamicPortForwarder(int localPort, int maxThreads) throws IOException {
        if (session == null || !session.isConnected())
            throw new IllegalStateException("Connection is not authenticated.");
        return new DynamicPortForwarder(session, localPort, maxThreads);
    }

    public void close() {
        closed = true;
        if (session != null)
            session.disconnect();
        if (proxyData != null)
            proxyData.close();
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Hands JSch the socket that connect() opened. */
    private static class SocketProxy implements Proxy {
        private final Socket socket;

        SocketProxy(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void connect(SocketFactory socketFactory, String host, int port, int timeout) {
        }

        @Override
        public InputStream getInputStream() {
            try {
                return socket.getInputStream();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public OutputStream getOutputStream() {
            try {
                return socket.getOutputStream();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Socket getSocket() {
            return socket;
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Accepts exactly the server keys that the verifier accepts. */
    private class VerifierRepository implements HostKeyRepository {
        @Override
        public int check(String host, byte[] key) {
            try {
                ByteBuffer blob = ByteBuffer.wrap(key);
                byte[] type = new byte[blob.getInt()];
                blob.get(type);
                return verifier.verifyServerHostKey(hostname, port, new String(type, StandardCharsets.US_ASCII), key) ? OK : NOT_INCLUDED;
            } catch (Exception e) {
                return NOT_INCLUDED;
            }
        }

        @Override
        public void add(HostKey hostkey, UserInfo ui) {
        }

        @Override
        public void remove(String host, String type) {
        }

        @Override
        public void remove(String host, String type, byte[] key) {
        }

        @Override
        public String getKnownHostsRepositoryID() {
            return "verifier";
        }

        @Override
        public HostKey[] getHostKey() {
            return new HostKey[0];
        }

        @Override
        public HostKey[] getHostKey(String host, String type) {
            return new HostKey[0];
        }
    }
}
