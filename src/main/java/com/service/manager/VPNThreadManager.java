/*
 * Runs the SSH tunnel's lifecycle on a worker thread. run waits for the network, resolves the
 * server and proxy addresses, reports the address in use through OnEstablishConnection, then makes
 * up to ten connection attempts through startManager. After a success, run blocks on a latch until
 * stopManager counts it down, then notifies OnStopListener. As ConnectionMonitor, connectionLost
 * either stops the tunnel or starts processReconnect on a daemon thread, and the shared SSHState
 * keeps these threads from running overlapping reconnects. setOnEstablishConnection must be called
 * before run, because run calls it without a null check.
 */
package com.service.manager;

import com.config.ConfigNetwork;
import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.pridevik.R;
import com.pridevik.VpnStatus;
import com.pridevik.receiver.AppActions;
import com.pridevik.receiver.MessageUtils;
import com.service.VPNService;
import com.service.manager.tunnel.TunnelUtils;
import com.trilead.ssh2.ConnectionMonitor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;

public class VPNThreadManager implements Runnable, ConnectionMonitor, SSHManager.OnFingerPrint {

    private final VPNService vpnService;
    public Config config;
    private SSHManager sshManager;
    private String proxy_hostname, server_hostname;

    private final ConfigNetwork configNetwork;
    private final CountDownLatch countDownLatch;
    private OnEstablishConnection onEstablishConnection;
    private OnStopListener onStopListener;

    public VPNThreadManager(VPNService vpnService) {
        this.vpnService = vpnService;
        this.config = ConfigHelper.getConfigDefault();

        // A count of one means the latch releases only once, so a second run on the same object
        // would not wait after the first stop.
        this.countDownLatch = new CountDownLatch(1);
        this.configNetwork = new ConfigNetwork();
    }

    /**
     * Returns true when the network is offline, after logging a wait and sleeping five seconds, so
     * callers can loop on it as a paced wait. An interrupt during the sleep also returns true.
     */
    private boolean isNetworkOnline() {
        if (!TunnelUtils.isNetworkOnline(vpnService)) {
            VpnStatus.updateStateString("WAIT", vpnService.getString(R.string.state_wait));
            VpnStatus.logInfo(R.string.state_nonetwork);
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException interruptedException) {
                return true;
            }
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        // Set before the wait for the network, so a stop during the wait takes effect.
        SSHState.setState(SSHState.State.STARTING);
        // Loops while offline, about every five seconds, and moves on once the network is up or
        // the state becomes STOPPING.
        while (!SSHState.getState().equals(SSHState.State.STOPPING)) {
            if (!isNetworkOnline())
                break;
        }

        VpnStatus.updateStateString("CONNECTING", vpnService.getString(com.service.R.string.state_connecting));
        VpnStatus.logInfo(vpnService.getString(com.service.R.string.state_connecting));

        try {
            // Addresses are resolved to literal IPs once here. If the lookup fails, the configured
            // name is kept.
            proxy_hostname = InetAddress.getByName(config.getProxy_hostname()).getHostAddress();
        } catch (UnknownHostException e) {
            proxy_hostname = config.getProxy_hostname();
        }

        try {
            server_hostname = InetAddress.getByName(config.getServer_hostname()).getHostAddress();
        } catch (UnknownHostException e) {
            server_hostname = config.getServer_hostname();
        }

        String mode = config.getConfig_mode();
        // Direct modes connect straight to the server and the other modes to the proxy, so that
        // address is the one passed to onEstablish.
        String ipAddress = !mode.equals(Config.SSH_DIRECT) && !mode.equals(Config.SSL_DIRECT) ? proxy_hostname : server_hostname;

        onEstablishConnection.onEstablish(ipAddress);

        // A manager left from an earlier run is closed before it is replaced.
        if (sshManager != null) {
            sshManager.close();
            sshManager = null;
        }

        sshManager = new SSHManager(server_hostname, config.getServer_port(), proxy_hostname, config.getProxy_port(), config.getUsername(), config.getPassword());
        // The new SSHManager has no connection yet, so this registration is dropped; startManager
        // adds the monitor again after each createConnection.
        sshManager.addConnectionMonitor(this);
        sshManager.setOnFingerPrint(this);

        // Attempts are only counted while the network is available
        int i = 0;
        while (i < 10 && !SSHState.getState().equals(SSHState.State.STOPPING)) {
            // The reconnect message is logged from the second attempt on.
            if (i > 0)
                VpnStatus.logInfo(vpnService.getString(R.string.state_reconnecting));

            if (isNetworkOnline()) continue;

            // Each failure waits five seconds, so ten failures take about fifty seconds of online
            // time. An interrupt ends the loop.
            if (startManager()) break;

            try {
                Thread.sleep(5000L);
                i++;
            } catch (InterruptedException interruptedException) {
                break;
            }
        }

        // Every attempt failed: stop, as processReconnect does after its attempts.
        if (i == 10)
            stopManager();

        // After a successful start this thread blocks until stopManager counts down the latch. If
        // startup ended in STOPPING, it goes straight to shutdown.
        if (!SSHState.getState().equals(SSHState.State.STOPPING)) {
            try {
                countDownLatch.await();
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
            }
        }


        VpnStatus.updateStateString("STOPPING", vpnService.getString(R.string.state_stopping));
        VpnStatus.logInfo(vpnService.getString(R.string.state_stopping));

        if (onStopListener != null)
            onStopListener.onStop();
    }

    /**
     * Builds a fresh connection and runs the steps in order: monitor, proxy, connect, password
     * login, then a SOCKS forwarder on local port 8888. Returns true only after all of them
     * succeed and the state is set to RUNNING.
     */
    private boolean startManager() {
        sshManager.createConnection();
        sshManager.addConnectionMonitor(this);
        sshManager.addProxy(new SSHProxyManager(sshManager, config.getPayload(), config.getSni(), config.getConfig_mode()));

        if (!sshManager.connect()) {
            VpnStatus.logError(vpnService.getString(com.service.R.string.not_establish_ssh));
            return false;
        }

        VpnStatus.updateStateString("AUTH", vpnService.getString(com.service.R.string.state_auth));
        VpnStatus.logInfo(vpnService.getString(com.service.R.string.state_auth));

        try {
            if (!sshManager.authenticate()) {
                VpnStatus.updateStateString("AUTH_FAILED", vpnService.getString(com.service.R.string.auth_failed));
                VpnStatus.logInfo("<strong>" + vpnService.getString(com.service.R.string.username_password_invalid) + "</strong>");
                // Rejected credentials stop the tunnel instead of retrying, and the STOPPING state
                // also ends the caller's attempt loop.
                stopManager();
                return false;
            }
        } catch (Exception e) {
            // An exception during login returns false without stopping, so the caller retries.
            VpnStatus.logInfo("<strong>" + vpnService.getString(com.service.R.string.auth_failed) + "</strong>");
            return false;
        }

        VpnStatus.logInfo("<strong>" + vpnService.getString(com.service.R.string.state_auth_success) + "</strong>");

        // A forwarder failure is treated like a connect failure and retried by the caller.
        if (!sshManager.createDynamicPortForwarder(8888, 32))
            return false;

        SSHState.setState(SSHState.State.RUNNING);
        MessageUtils.sendMessageUI(vpnService, AppActions.MSG_STATE_START_SUCCESS, "");

        VpnStatus.updateStateString("CONNECTED", vpnService.getString(com.service.R.string.vpn_establish));
        VpnStatus.logInfo(vpnService.getString(com.service.R.string.vpn_establish));

        return true;
    }

    /**
     * Runs at most once per stop, because the STOPPING check makes repeat calls return early.
     */
    public void stopManager() {
        if (SSHState.getState().equals(SSHState.State.STOPPING))
            return;

        // Setting STOPPING first makes the attempt loops in run and processReconnect exit on their
        // next check.
        SSHState.setState(SSHState.State.STOPPING);

        if (sshManager != null)
            sshManager.close();

        // Releases run from its wait so it can log the stop and call OnStopListener.
        countDownLatch.countDown();

        // Interrupting the calling thread makes its next sleep or wait throw, which ends the loop
        // it is in.
        if (!Thread.currentThread().isInterrupted())
            Thread.currentThread().interrupt();
    }

    @Override
    public void onReceiveInfo(int i, String s) {

    }

    @Override
    public void connectionLost(Throwable throwable) {
        if (throwable instanceof InterruptedException) return;

        // A missing message or a connect timeout stops the tunnel. Other losses start a reconnect
        // thread, except connect problems and user-requested closes, which are left alone.
        if (throwable.getMessage() == null || throwable.getMessage().contains("The connect timeout expired")) {
            stopManager();
        } else if (!throwable.getMessage().contains("There was a problem during connect")
                && !throwable.getMessage().contains("Closed due to user request")) {
            // The reconnect runs on its own daemon thread, so this callback returns at once and
            // that thread does not keep the JVM alive.
            Thread thread = new Thread(this::processReconnect, "ReconnectThread");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void processReconnect() {
        // Proceeds only from RUNNING or CONNECTED. A loss during a stop, a reconnect or a start is
        // ignored, so only one reconnect runs at a time.
        if (!SSHState.getState().equals(SSHState.State.STOPPING)
                && !SSHState.getState().equals(SSHState.State.RECONNECTING)
                && !SSHState.getState().equals(SSHState.State.STARTING)) {

            sshManager.close();
            SSHState.setState(SSHState.State.RECONNECTING);

            VpnStatus.updateStateString("RECONNECTING", vpnService.getString(R.string.state_reconnecting));
            VpnStatus.logInfo(vpnService.getString(R.string.state_reconnecting));

            try {
                // Pauses 1.5 seconds before the first attempt; an interrupt abandons the
                // reconnect.
                Thread.sleep(1500L);
            } catch (InterruptedException interruptedException) {
                return;
            }

            // Attempts are only counted while the network is available
            int i = 0;
            while (i < 10 && !SSHState.getState().equals(SSHState.State.STOPPING)) {
                if (isNetworkOnline()) continue;

                // STARTING keeps a further connectionLost from starting a second reconnect thread
                // while this attempt runs.
                SSHState.setState(SSHState.State.STARTING);

                if (startManager()) return;

                // The first retry waits 2 seconds and later ones i times 5 seconds: i = 1 waits 5
                // s, i = 2 waits 10 s, up to 45 s at i = 9. Only the longer waits are logged.
                int delay = 2000;
                if (i > 0)
                    delay = i * 5 * 1000;

                if (delay != 2000)
                    VpnStatus.logInfo(vpnService.getString(R.string.state_reconnecting_attempts, delay / 1000));

                try {
                    Thread.sleep(delay);
                    i++;
                } catch (InterruptedException interruptedException) {
                    return;
                }
            }

            // Reached when ten attempts failed or a stop was requested; in the second case
            // stopManager returns at once.
            stopManager();
        }
    }

    @Override
    public void onFinger(String fingerprint) {
        // Logs the server key fingerprint that SSHManager reports during connect.
        VpnStatus.logInfo(vpnService.getString(com.service.R.string.finger_print, fingerprint));
    }

    public void setOnEstablishConnection(OnEstablishConnection onEstablishConnection) {
        this.onEstablishConnection = onEstablishConnection;
    }

    public void setOnStopListener(OnStopListener onStopListener) {
        this.onStopListener = onStopListener;
    }

    public interface OnEstablishConnection {
        void onEstablish(String ip);
    }

    public interface OnStopListener {
        void onStop();
    }
}
