package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A loopback service that sends back what it gets: the far end that tunnelled traffic reaches,
 * standing for the OpenVPN server's remote and for any site reached through SOCKS.
 */
public class Echo {
    private final ServerSocket serverSocket;

    public Echo(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    Thread echo = new Thread(() -> {
                        try (Socket c = client; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) != -1)
                                out.write(buffer, 0, n);
                        } catch (IOException ignored) {
                        }
                    }, "EchoClient");
                    echo.setDaemon(true);
                    echo.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "Echo-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }
}
