package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for a provider's front on loopback: plain or TLS (any SNI), it reads a payload request
 * if the client sends one first (a line starting with an HTTP method), answers it with a status
 * line, then relays the connection to its target. Without a payload it relays at once.
 */
public class Front {
    private final ServerSocket serverSocket;
    private final int targetPort;
    private final String status;

    public Front(int port, boolean tls, int targetPort, String status) throws Exception {
        this.targetPort = targetPort;
        this.status = status;
        if (tls) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new java.io.FileInputStream("stubs/server/front.p12")) {
                keyStore.load(in, "standin".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            serverSocket = context.getServerSocketFactory().createServerSocket();
        } else {
            serverSocket = new ServerSocket();
        }
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "Front-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Thread handler = new Thread(() -> serve(client), "FrontClient");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            c.setSoTimeout(300);
            byte[] first = new byte[0];
            try {
                first = readRequest(in);
            } catch (java.net.SocketTimeoutException ignored) {
                // the client waits for the server to speak first: no payload
            }
            c.setSoTimeout(0);
            String text = new String(first, StandardCharsets.ISO_8859_1);
            if (text.matches("(?s)^[A-Z]+ .*")) {
                out.write((status + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                first = new byte[0];
            }
            try (Socket target = new Socket(InetAddress.getLoopbackAddress(), targetPort)) {
                target.getOutputStream().write(first);
                Thread up = new Thread(() -> copy(in, target), "FrontUp");
                up.setDaemon(true);
                up.start();
                copy(target.getInputStream(), c);
            }
        } catch (IOException ignored) {
        }
    }

    /** Reads up to the end of an HTTP request's head, or what came before the client paused. */
    private static byte[] readRequest(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream read = new java.io.ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            read.write(c);
            String text = read.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("\r\n\r\n") || (read.size() == 4 && !text.matches("[A-Z]{1,4}( .*)?")))
                break;
        }
        return read.toByteArray();
    }

    private static void copy(InputStream from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = from.read(buffer)) != -1) {
                to.getOutputStream().write(buffer, 0, n);
                to.getOutputStream().flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
