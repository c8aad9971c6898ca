/*
 * Runs the device VPN for the app: a start intent makes it listen for state changes, post a
 * foreground notification and launch a VPNThreadManager worker thread. When the worker reports a
 * server IP, establish builds the tun interface with routes and DNS and hands it to a
 * VPNTunnelManager that starts pdnsd and tun2socks. The worker thread and its Connection live in
 * atomic slots, and replacing either slot interrupts the previous occupant, which is how stop,
 * restart and failures end a run. Reconnect and stop requests arrive as broadcasts with an int
 * extra "key" at ReceiveMessageHandler.
 */
package com.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.pridevik.ConnectionStatus;
import com.pridevik.VPNMode;
import com.pridevik.VpnStatus;
import com.pridevik.receiver.AppActions;
import com.service.manager.VPNThreadManager;
import com.service.manager.VPNTunnelManager;
import com.service.manager.tunnel.TunnelUtils;
import com.service.manager.tunnel.vpn.CIDRIP;
import com.service.manager.tunnel.vpn.NetworkSpace;
import com.service.manager.tunnel.vpn.VpnUtils;

import java.lang.reflect.InvocationTargetException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class VPNService extends VpnService implements VpnStatus.StateListener {
    private ConnectivityManager connMgr;
    private VPNTunnelManager vpnTunnelManager;
    private NotificationManager mNotificationManager;
    private ReceiveMessageHandler messageHandler;
    /**
     * Route sets filled during establish, IPv4 in routes and IPv6 in routes6; both are emptied
     * after a successful build.
     */
    private final NetworkSpace routes    = new NetworkSpace ();
    private final NetworkSpace routes6   = new NetworkSpace ();
    /**
     * Ties a worker thread to the VPNThreadManager it runs, so setConnection can interrupt the
     * thread and stop the manager together.
     */
    private static class Connection extends Pair<Thread, VPNThreadManager> {
        public Connection(Thread thread, VPNThreadManager manager) {
            super(thread, manager);
        }
    }
    // region Variables
    private Notification.Builder mNotifyBuilder = null;

    public static final String NOTIFICATION_CHANNEL_BG_ID = "openvpn_bg";
    public static final String NOTIFICATION_CHANNEL_NEW_STATUS_ID = "openvpn_new_stat";
    public static final String NOTIFICATION_CHANNEL_USER_REQ_ID = "openvpn_user_req";
    /**
     * Channel ID of the last posted notification; null until the first showNotification, and
     * updateState does nothing while it is null.
     */
    private String lastChannel;
    // endregion
    public static String VPN_SERVICE_START = "com.service.VPN_SERVICE_START";
    /**
     * Set once establish() has built the interface and started the tunnel, so the interface is
     * built at most once per service instance; an early return or a failure leaves it clear for a
     * later call.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Worker thread still in its connecting phase; the establish callback clears it, and
     * setConnectingThread interrupts whatever it replaces.
     */
    private final AtomicReference<Thread> vpnThreadManagerThread = new AtomicReference<>();
    /**
     * Current worker and manager pair; the receiver reads it to route reconnect requests, and
     * setConnection replaces or clears it.
     */
    private final AtomicReference<Connection> vpnThreadManager = new AtomicReference<>();
    @Override
    public void onCreate() {
        super.onCreate();

        connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (messageHandler == null)
            messageHandler = new ReceiveMessageHandler();

        IntentFilter intentFilter = new IntentFilter(AppActions.BROADCAST_ACTION_SERVICE);
        // Registered not exported, so only broadcasts from within the app reach it; onDestroy
        // unregisters it.
        ContextCompat.registerReceiver(this, messageHandler, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        createNotificationChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the start action does anything, so a sticky restart with a null intent starts no
        // tunnel. The notification is posted before the worker starts, which meets the foreground
        // requirement of startForegroundService on Android O and later.
        if (intent != null && intent.getAction() != null &&  intent.getAction().equals(VPN_SERVICE_START)){
            VpnStatus.setVpnMode(VPNMode.SSH);
            VpnStatus.addStateListener(this);
            showNotification(getString(VpnStatus.getLocalizedState(VpnStatus.getLastState())), NOTIFICATION_CHANNEL_NEW_STATUS_ID ,0, ConnectionStatus.LEVEL_START, null);
            this.startTunnel();
        }
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(messageHandler);
        // The system may end the service while a tunnel runs, e.g. when the VPN permission is
        // revoked.
        VpnStatus.removeStateListener(this);
        // Interrupts the worker and stops its manager by clearing both atomic slots.
        stopTunnel();
    }

    /**
     * vpnTunnelManager stays null until establish succeeds, so before that this does nothing.
     */
    public void closeTunnelManager() {
        if (this.vpnTunnelManager != null) {
            this.vpnTunnelManager.stop();
        }
    }
    private void setConnectingThread(final Thread connectThread) {
        // getAndSet swaps atomically, so even when two callers race each replaced thread is
        // interrupted by exactly one of them.
        Thread oldThread = vpnThreadManagerThread.getAndSet(connectThread);

        if (oldThread != null)
            oldThread.interrupt();
    }
    private void setConnection(final Connection connection) {
        // Replacing the pair interrupts the old thread and calls stopManager on its manager;
        // passing null is how a run is torn down.
        Connection oldConnection = vpnThreadManager.getAndSet(connection);
        if (oldConnection != null) {
            oldConnection.first.interrupt();
            oldConnection.second.stopManager();
        }
    }
    /**
     * Synchronized so two starts cannot interleave; the new worker replaces and stops any previous
     * one before it starts.
     */
    public synchronized void startTunnel (){
        VpnStatus.clearLog();
        VpnStatus.logInformation();
        VpnStatus.logInfo(String.format("IP Local: %s", getIpLocal()));
        final VPNThreadManager vpnThreadManager = new VPNThreadManager(this) ;
        final Thread vpnThread = new Thread(vpnThreadManager, "vpnThreadManagerThread");
        setConnectingThread(vpnThread);
        setConnection(new Connection(vpnThread, vpnThreadManager));
        vpnThreadManager.setOnEstablishConnection(ip -> {
            // Clears the connecting slot only if it still holds this run's thread, so a newer
            // start's thread is left in place.
            vpnThreadManagerThread.compareAndSet(vpnThread, null);
            establish(ip);
        });
        // Runs when the worker ends: stops listening, stops the tunnel manager, leaves foreground,
        // stops the service, then publishes the disconnected state.
        vpnThreadManager.setOnStopListener(() -> {
            VpnStatus.removeStateListener(this);
            closeTunnelManager();
            stopForeground(true);
            stopSelf();
            VpnStatus.updateStateString("DISCONNECTED", getString(R.string.state_disconnected));
            VpnStatus.logInfo("<strong>" + getString(R.string.state_disconnected) + "</strong>");
        });
        // Started only after both callbacks are set, so the worker cannot report before they are
        // wired.
        vpnThread.start();
    }

    private void stopTunnel(){
        setConnection(null);
        setConnectingThread(null);
    }
    protected String getIpLocal() {
        // Returns the literal placeholder string when there is no active network or it is neither
        // connected nor connecting; otherwise the address from TunnelUtils.
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return "Indisponivel";
        } else if (activeNetwork.isConnectedOrConnecting()) {
            return TunnelUtils.getLocalIpAddress();
        }
        return "Indisponivel";
    }
    private void showNotification(String msg, String category, long when, ConnectionStatus level, Intent intent) {
        int icon = getIconByConnectionStatus(level);
        // The builder is made once per service, so title, actions and category are fixed at first
        // use; later calls only change icon, text, content intent, time, channel and ticker.
        if (mNotifyBuilder == null) {
            mNotifyBuilder = new Notification.Builder(this)
                    .setContentTitle(ConfigHelper.getConfigDefault().getName())
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);
            addVpnActionsToNotification(mNotifyBuilder);
            lpNotificationExtras(mNotifyBuilder, "service");
        }
        mNotifyBuilder.setSmallIcon(icon);
        mNotifyBuilder.setContentText(msg);
        mNotifyBuilder.setContentIntent(getGraphPendingIntent(this));
        // A when of 0 keeps the builder's previous timestamp.
        if (when != 0)
            mNotifyBuilder.setWhen(when);
        jbNotificationExtras(1, mNotifyBuilder);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mNotifyBuilder.setChannelId(category);
        if (msg != null && !msg.equals(""))
            mNotifyBuilder.setTicker(msg);
        Notification notification = mNotifyBuilder.build();
        // Every call posts under the same ID 255, so the foreground notification is updated in
        // place rather than stacked.
        startForeground(255, notification);
        mNotificationManager.notify(255, notification);
        if (lastChannel != null && !category.equals(lastChannel)) {
            // Cancel old notification
            mNotificationManager.cancel(lastChannel.hashCode());
        }
        lastChannel = category;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void lpNotificationExtras(Notification.Builder builder, String category) {
        builder.setCategory(category);
        builder.setLocalOnly(true);
    }

    private void jbNotificationExtras(int priority, Notification.Builder builder) {
        // Sets priority and a running chronometer by reflection; a missing method or failed call
        // is logged, not thrown. A priority of 0 skips both calls.
        if (priority != 0)
            try {
                builder.getClass().getMethod("setPriority", int.class).invoke(builder, priority);
                builder.getClass().getMethod("setUsesChronometer", boolean.class).invoke(builder, true);
            } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException
                     | IllegalAccessException e) {
                VpnStatus.logException(e);
            }
    }
    private void addVpnActionsToNotification(Notification.Builder builder) {
        // The two actions use request codes 0 and 1 because their intents differ only in the
        // extra, which PendingIntent matching ignores; with a shared code FLAG_CANCEL_CURRENT
        // would cancel the first action's intent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT;
        Intent reconnectIntent = new Intent(AppActions.BROADCAST_ACTION_SERVICE);
        reconnectIntent.putExtra("key", AppActions.MSG_STATE_RESTART);
        PendingIntent reconnectPendingIntent = PendingIntent.getBroadcast(this, 0, reconnectIntent, flags);
        builder.addAction(R.drawable.ic_autorenew, getString(R.string.reconnect),
                reconnectPendingIntent);


        Intent pauseVPN = new Intent(AppActions.BROADCAST_ACTION_SERVICE);
        pauseVPN.putExtra("key", AppActions.MSG_STATE_STOP);
        PendingIntent pauseVPNIntent = PendingIntent.getBroadcast(this, 1, pauseVPN,flags);
        builder.addAction(R.drawable.ic_stop, getString(R.string.stop),
                pauseVPNIntent);

    }

    private int getIconByConnectionStatus(ConnectionStatus level) {
        // Only LEVEL_CONNECTED gets the cloud-on icon; every other level falls through to
        // cloud-off.
        switch (level) {
            case LEVEL_CONNECTED:
                return R.drawable.ic_cloud_on;
        }
        return R.drawable.ic_cloud_off;
    }

    public static PendingIntent getGraphPendingIntent(Context context) {
        Intent intent = new Intent();
        // The activity is named by package name plus a fixed suffix; REORDER_TO_FRONT brings an
        // existing instance forward instead of stacking a new one.
        String activityName = context.getPackageName() + ".activities.MainActivity";
        intent.setComponent(new ComponentName(context, activityName));
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
        return PendingIntent.getActivity(context, 0, intent, flags);
    }
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        // Ignores state changes until onStartCommand has posted the first notification; after that
        // each change redraws it on the same channel with the icon for the new level.
        if (lastChannel == null) return;
        showNotification(getString(VpnStatus.getLocalizedState(VpnStatus.getLastState())), lastChannel, 0, level, null);
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }

    public class ReceiveMessageHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            // A missing key reads as 0 and triggers neither action.
            int method = intent.getIntExtra("key", 0);
            if (method == AppActions.MSG_STATE_STOP) {
                stopTunnel();
            }

            Connection connection = vpnThreadManager.get();
            if (method == AppActions.MSG_STATE_RESTART && connection != null) {
                // processReconnect runs on its own thread because onReceive runs on the main
                // thread.
                new Thread(() -> connection.second.processReconnect()).start();
            }
        }

    }

    private void createNotificationChannels() {
        // Channels exist only from Android O; the three differ in importance: minimal for
        // background, low for status, high for user requests.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Background message
        CharSequence name = getString(R.string.channel_name_background);
        NotificationChannel mChan = new NotificationChannel(NOTIFICATION_CHANNEL_BG_ID, name, NotificationManager.IMPORTANCE_MIN);
        mChan.setDescription(getString(R.string.channel_description_background));
        mChan.enableLights(false);
        mChan.setLightColor(Color.DKGRAY);
        mNotificationManager.createNotificationChannel(mChan);

        // Foreground new status
        name = getString(R.string.channel_name_status);
        mChan = new NotificationChannel(NOTIFICATION_CHANNEL_NEW_STATUS_ID, name, NotificationManager.IMPORTANCE_LOW);
        mChan.setDescription(getString(R.string.channel_description_status));
        mChan.enableLights(true);
        mChan.setLightColor(Color.BLUE);
        mNotificationManager.createNotificationChannel(mChan);

        //user request actions
        name = getString(R.string.channel_name_userreq);
        mChan = new NotificationChannel(NOTIFICATION_CHANNEL_USER_REQ_ID, name, NotificationManager.IMPORTANCE_HIGH);
        mChan.setDescription(getString(R.string.channel_description_userreq));
        mChan.enableVibration(true);
        mChan.setLightColor(Color.CYAN);
        mNotificationManager.createNotificationChannel(mChan);
    }

    public void establish(String ip) {
        // Returns at once when a tunnel is already up or VpnStatus reports the VPN inactive;
        // isRunning is set only at the end of a successful build.
        if (isRunning.get())
            return;
        if (!VpnStatus.isVPNActive())
            return;
        VpnService.Builder builder = new VpnService.Builder();
        try {
            InetAddress address = InetAddress.getByName(ip);
            if (address instanceof Inet6Address)
                routes6.addIPv6((Inet6Address) address, 128, false);
            else
                routes.addIP(new CIDRIP(address.getHostAddress(), 32), false);

        }catch (UnknownHostException e) {
            VpnStatus.logError("IP Invalido: " + e);
            return ;
        }
        try {
            VpnUtils.PrivateAddress privateAddress = VpnUtils.selectPrivateAddress();
            builder.addAddress(privateAddress.mIpAddress, privateAddress.mPrefixLength);
            routes.addIP(new CIDRIP("0.0.0.0", 0), true);
            routes.addIP(new CIDRIP("10.0.0.0", 8),false);
            routes.addIP(new CIDRIP(privateAddress.mSubnet, privateAddress.mPrefixLength),false);

            Config config = ConfigHelper.getConfigDefault();

            String primaryDnsServer = config.getPrimary_dns_server();
            String secondaryDnsServer = config.getSecondary_dns_server();

            List<String>  networkDnsServers = VpnUtils.getNetworkDnsServer(this);

            if(primaryDnsServer == null || primaryDnsServer.equals("0.0.0.0")){
                primaryDnsServer = networkDnsServers.get(0);
            }

            if(secondaryDnsServer == null || secondaryDnsServer.equals("0.0.0.0")){
                secondaryDnsServer = networkDnsServers.get(1);
            }

            routes.addIP(new CIDRIP(primaryDnsServer, 32),true);
            routes.addIP(new CIDRIP(secondaryDnsServer, 32),true);

            Collection<NetworkSpace.IpAddress> positiveRoutes = routes.getPositiveIPList();
            Collection<NetworkSpace.IpAddress> positiveRoutes6 = routes6.getPositiveIPList();
            NetworkSpace.IpAddress multicastRange = new NetworkSpace.IpAddress(new CIDRIP("224.0.0.0", 3), true);
            for (NetworkSpace.IpAddress route : positiveRoutes) {
                try {
                    if (multicastRange.containsNet(route))
                        VpnStatus.logDebug("VPN: Ignoring multicast route: " + route);
                    else
                        builder.addRoute(route.getIPv4Address(), route.networkMask);
                } catch (IllegalArgumentException ia) {
                    VpnStatus.logError("Route rejeitada: " + route + " " + ia.getLocalizedMessage());
                }
            }
            for (NetworkSpace.IpAddress route : positiveRoutes6) {
                try {
                    builder.addRoute(route.getIPv6Address(), route.networkMask);
                } catch (IllegalArgumentException ia) {
                    VpnStatus.logError("Route rejeitada: " + route + " " + ia.getLocalizedMessage());
                }
            }
            builder.setMtu(1500);
            builder.setSession(ConfigHelper.getConfigDefault().getName());
            // establish returns null when the app lacks VPN consent; the run is then dropped
            // through both slots.
            ParcelFileDescriptor tun = builder.establish();
            if (tun == null) {
                VpnStatus.logError("Não foi possivel abrir interface tun.");
                setConnection(null);
                setConnectingThread(null);
                return;
            }

            // Stops any tunnel manager left from an earlier attempt before the new one takes the
            // descriptor.
            closeTunnelManager();
            //start The tunnel
            String[] dnsServers = {
                    primaryDnsServer,
                    secondaryDnsServer
            };
            String udpResolver = "127.0.0.1:" + config.getUdp_port();
            vpnTunnelManager = new VPNTunnelManager(this, tun,
                    privateAddress.mIpAddress, "127.0.0.1:8888", privateAddress.mRouter,
                    udpResolver, dnsServers, null,
                    true, true);

            vpnTunnelManager.startPdnsd();
            vpnTunnelManager.startTun2Socks();
            // Set only after both helpers start, so an exception from either leaves it clear and
            // the catch below tears the run down.
            isRunning.set(true);

            // Emptied so the route sets hold nothing from this build.
            routes.clear();
            routes6.clear();
        } catch (Exception e) {
            e.printStackTrace();
            VpnStatus.logException(e);
            // As with a null tun, dropping the connection and thread stops the worker.
            setConnection(null);
            setConnectingThread(null);
        }
    }

}
