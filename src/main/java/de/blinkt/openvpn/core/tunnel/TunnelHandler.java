/*
 * Serves one accepted local client on its own thread: it opens the upstream socket through
 * ConnectionTunnel with the stored settings, then relays bytes between the two sockets using two
 * TunnelThread objects. Each object is given one socket's output stream and the other socket's
 * input stream. Any exception logs an error and closes both sockets.
 */
package de.blinkt.openvpn.core.tunnel;

import com.pridevik.VpnStatus;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.OpenVPNService;

import java.io.IOException;
import java.net.Socket;

public class TunnelHandler extends Thread {
    private final OpenVPNService openVPNService;
    private final Socket client;
    private final String hostname;
    private final int port;
    private final String payload;
    private final String sni;
    private final int configMode;
    /**
     * Set only once openConnection succeeds, which is why close checks it for null.
     */
    private Socket server;

    public TunnelHandler(OpenVPNService openVPNService, Socket client, String hostname, int port, String payload, String sni, int configMode) {
        this.openVPNService = openVPNService;
        this.client = client;
        this.hostname = hostname;
        this.port = port;
        this.payload = payload;
        this.sni = sni;
        this.configMode = configMode;
    }

    @Override
    public void run() {
        try {
            ConnectionTunnel connectionTunnel = new ConnectionTunnel(this.openVPNService, this.hostname, this.port, this.payload, this.sni, configMode);
            // A failed connection throws, and the catch logs the error and closes the client.
            this.server = connectionTunnel.openConnection();

            TunnelThread local2Remote = new TunnelThread(this.client.getOutputStream(), this.server.getInputStream());
            // One direction runs on a new thread while the other runs here through run, so this
            // method stays busy until that direction ends.
            local2Remote.start();

            TunnelThread remote2Local = new TunnelThread(this.server.getOutputStream(), this.client.getInputStream());
            remote2Local.run();
        } catch (Exception e) {
            VpnStatus.logError(openVPNService.getString(R.string.error) + e.getMessage());
            // close is reached only from this catch, after a failure while connecting or while
            // relaying on this thread.
            this.close();
        }
    }

    /**
     * Each socket is closed in its own try with IOException ignored, so a failure on the client
     * still lets the server close.
     */
    private void close() {
        try {
            if (this.client != null && !this.client.isClosed()) {
                this.client.close();
            }
        } catch (IOException e) {
        }

        try {
            if (this.server != null && !this.server.isClosed()) {
                this.server.close();
            }
        } catch (IOException e) {
        }
    }
}
