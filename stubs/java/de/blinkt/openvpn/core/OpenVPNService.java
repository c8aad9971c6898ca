package de.blinkt.openvpn.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;

import androidx.core.content.ContextCompat;

import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.pridevik.VPNMode;
import com.pridevik.VpnStatus;
import com.pridevik.receiver.AppActions;
import com.pridevik.receiver.MessageUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.tunnel.TunnelHandler;

/**
 * Part of the stand-in for the OpenVPN library, whose engine is a native program that is not
 * rebuilt here. The service listens on a loopback port for the engine's connection and hands
 * each client to a TunnelHandler with the default config's host, port, payload, SNI and mode.
 * The engine's part: it connects to that port, sends its first packet and waits for the remote's
 * answer; only then is the service CONNECTED. A failed exchange is logged and stops the service,
 * as the message AppActions.MSG_STATE_STOP does.
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE = "de.blinkt.openvpn.PROFILE";

    private ServerSocket serverSocket;
    private volatile Socket engine;
    private BroadcastReceiver stopReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !START_SERVICE.equals(intent.getAction()))
            return START_NOT_STICKY;
        VpnProfile profile = (VpnProfile) intent.getSerializableExtra(EXTRA_PROFILE);
        VpnStatus.setVpnMode(VPNMode.OPENVPN);
        VpnStatus.updateStateString("CONNECTING", "");
        VpnStatus.logInfo("OpenVPN: " + profile.mServerName + ":" + profile.mServerPort + (profile.mUseUdp ? " udp" : " tcp"));
        if (stopReceiver == null) {
            stopReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent message) {
                    if (message.getIntExtra("key", 0) == AppActions.MSG_STATE_STOP)
                        stopTunnel();
                }
            };
            ContextCompat.registerReceiver(this, stopReceiver, new IntentFilter(AppActions.BROADCAST_ACTION_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        try {
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        } catch (IOException e) {
            VpnStatus.logException(e);
            stopTunnel();
            return START_NOT_STICKY;
        }
        Config config = ConfigHelper.getConfigDefault();
        int mode = config.getConfigMode();
        // The TLS-only mode reaches the server itself; the proxy modes reach their proxy.
        String host = mode == 6 ? config.getServer_hostname() : config.getProxy_hostname();
        int port = mode == 6 ? config.getServer_port() : config.getProxy_port();
        ServerSocket listening = serverSocket;
        Thread acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket client = listening.accept();
                    new TunnelHandler(this, client, host, port, config.getPayload().isEmpty() ? null : config.getPayload(), config.getSni(), mode).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "OpenVPNServiceAcceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        Thread engineThread = new Thread(() -> runEngine(listening), "OpenVPNEngine");
        engineThread.setDaemon(true);
        engineThread.start();
        return START_NOT_STICKY;
    }

    /**
     * The engine's first exchange: over TCP, OpenVPN frames each packet with a two-byte length; the
     * first is the client's hard reset (opcode 7, key id 0) with a new session id. Any framed
     * packet that comes back through the tunnel within five seconds is the remote's answer.
     */
    private void runEngine(ServerSocket listening) {
        try {
            engine = new Socket();
            engine.connect(listening.getLocalSocketAddress(), 5000);
            engine.setSoTimeout(5000);
            byte[] packet = new byte[9];
            new SecureRandom().nextBytes(packet);
            packet[0] = 7 << 3;
            DataOutputStream out = new DataOutputStream(engine.getOutputStream());
            out.writeShort(packet.length);
            out.write(packet);
            out.flush();
            DataInputStream in = new DataInputStream(engine.getInputStream());
            in.readFully(new byte[in.readUnsignedShort()]);
        } catch (IOException e) {
            if (listening.isClosed())
                return;
            VpnStatus.logError("OpenVPN: no answer from the remote (" + e + ")");
            stopTunnel();
            return;
        }
        VpnStatus.updateStateString("CONNECTED", "");
        MessageUtils.sendMessageUI(this, AppActions.MSG_STATE_START_SUCCESS, "");
    }

    private void stopTunnel() {
        try {
            if (serverSocket != null)
                serverSocket.close();
            if (engine != null)
                engine.close();
        } catch (IOException ignored) {
        }
        stopSelf();
        VpnStatus.updateStateString("DISCONNECTED", "");
        MessageUtils.sendMessageUI(this, AppActions.MSG_STATE_STOP_SUCCESS, "");
    }

    @Override
    public void onDestroy() {
        if (stopReceiver != null)
            unregisterReceiver(stopReceiver);
        super.onDestroy();
    }
}
