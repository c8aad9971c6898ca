/*
 * Wraps one Trilead SSH connection to hostname:port. createConnection builds it, addProxy routes
 * it through the ProxyData from SSHProxyManager, connect opens it with this object as host key
 * verifier, authenticate logs in by password, and createDynamicPortForwarder opens the local
 * forwarder. These must run in that order, since each later step needs the connection built by
 * createConnection, and close releases both the connection and the forwarder.
 */
package com.service.manager;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.io.IOException;
import java.util.Objects;

public class SSHManager implements ServerHostKeyVerifier {
    private static final String AUTH_PASSWORD = "password";

    /**
     * Public so SSHProxyManager can read these addresses when it builds the ProxyData for this
     * connection.
     */
    public String hostname, username, password, proxy_hostname;
    public int proxy_port, port;

    private DynamicPortForwarder dynamicPortForwarder;

    private Connection connection;

    private OnFingerPrint onFingerPrint;

    public SSHManager(String hostname, int port, String proxy_hostname, int proxy_port, String username, String password) {
        this.hostname = hostname;
        this.port = port;
        this.proxy_hostname = proxy_hostname;
        this.proxy_port = proxy_port;
        this.username = username;
        this.password = password;
    }

    public void createConnection() {
        // Closing first means an earlier connection and forwarder are released before the
        // reference is replaced.
        if (connection != null) close();
        this.connection = new Connection(hostname, port);
    }

    public boolean connect() {
        if (connection == null)
            createConnection();
        try {
            // Host key checking calls back into verifyServerHostKey, and 10000 and 20000 are the
            // connect and key-exchange timeouts in milliseconds. Any failure is printed and turned
            // into false, so callers retry instead of handling exceptions.
            connection.connect(this, 10000, 20000);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean authenticate() throws IOException {
        Objects.requireNonNull(connection, "connection");
        // Only password login is tried. If the server does not offer it for this username, the
        // result is false without an attempt, and IOExceptions from the server reach the caller.
        if (connection.isAuthMethodAvailable(username, AUTH_PASSWORD))
            return connection.authenticateWithPassword(username, password);
        return false;
    }

    public void addProxy(SSHProxyManager sshProxyManager) {
        Objects.requireNonNull(connection, "connection");
        connection.setProxyData(sshProxyManager.getProxy());
    }

    public boolean createDynamicPortForwarder(int port, int addresses) {
        Objects.requireNonNull(connection, "connection");
        try {
            // A failure to open the forwarder is reported as false rather than thrown.
            dynamicPortForwarder = connection.createDynamicPortForwarder(port, addresses);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void closeFromThread() {
        new Thread(() -> {
            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void close() {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
            // If closing throws, the close is retried on a new thread, and connection stays set
            // until that thread clears it.
            closeFromThread();
        }
        // The forwarder is closed even when closing the connection failed.
        try {
            if (dynamicPortForwarder != null)
                dynamicPortForwarder.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addConnectionMonitor(ConnectionMonitor connectionMonitor) {
        // Does nothing when no connection exists yet.
        if (connection != null)
            connection.addConnectionMonitor(connectionMonitor);
    }

    public void setOnFingerPrint(OnFingerPrint onFingerPrint) {
        this.onFingerPrint = onFingerPrint;
    }

    @Override
    public boolean verifyServerHostKey(String s, int i, String s2, byte[] bytes) {
        // The fingerprint is built from the key type and key bytes and handed to the listener. The
        // method returns true for every key, so the handshake continues.
        final String fingerPrint = KnownHosts.createHexFingerprint(s2, bytes);
        if (onFingerPrint != null)
            onFingerPrint.onFinger(fingerPrint);
        return true;
    }

    public interface OnFingerPrint {
        void onFinger(String fingerPrint);
    }
}
