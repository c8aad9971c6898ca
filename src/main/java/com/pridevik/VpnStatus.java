/*
 * Holds process-wide connection state in static fields: the last state name, its message, the
 * level derived from it, the VPN mode and an in-memory log. updateStateString records a state and
 * pushes it to every state listener. The log methods wrap text or a resource id in a LogItem,
 * append it to the buffer and push it to every log listener. The methods that change this state
 * are synchronized on the class, so listeners run while that lock is held.
 */
package com.pridevik;

import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Keeps the last VPN state and the log buffer, and tells the state and log listeners of every
 * change. Listeners may be called from any thread.
 */
public class VpnStatus {
    /**
     * The buffer grows with every logged item until clearLog empties it.
     */
    private static final LinkedList<LogItem> logbuffer = new LinkedList<>();
    private static final Vector<StateListener> stateListeners = new Vector<>();
    private static final Vector<LogListener> logListeners = new Vector<>();

    /**
     * Before any update the state is DISCONNECTED, with an empty message and LEVEL_NOTCONNECTED;
     * this is what a listener added first receives.
     */
    private static String lastState = VpnState.DISCONNECTED;
    private static String lastStateMessage = "";
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static VPNMode vpnMode = VPNMode.SSH;

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface LogListener {
        void newLog(LogItem logItem);

        void onClear();
    }

    public enum LogLevel {
        ERROR(-2),
        INFO(2),
        DEBUG(4);

        private final int level;

        LogLevel(int level) {
            this.level = level;
        }

        public int getInt() {
            return level;
        }
    }

    /**
     * A new listener is told the last state at once, so a screen shows it as it opens.
     */
    public static synchronized void addStateListener(StateListener listener) {
        // contains keeps a listener from being added twice, so the immediate replay happens only
        // on the first add.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            // The intent passed here is always null.
            listener.updateState(lastState, lastStateMessage, getLocalizedState(lastState), lastLevel, null);
        }
    }

    public static synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static synchronized void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }

    public static synchronized LogItem[] getlogbuffer() {
        // Returns a snapshot array, so items logged later do not appear in an array already handed
        // out.
        return logbuffer.toArray(new LogItem[0]);
    }

    public static synchronized void clearLog() {
        logbuffer.clear();
        for (LogListener listener : logListeners)
            listener.onClear();
    }

    private static synchronized void newLogItem(LogItem logItem) {
        logbuffer.add(logItem);
        // The loop runs over a copy, so a listener can add or remove listeners from inside newLog
        // without breaking the iteration; the class lock is reentrant, which allows that.
        for (LogListener listener : new ArrayList<>(logListeners))
            listener.newLog(logItem);
    }

    public static void logInfo(String message) {
        newLogItem(new LogItem(LogLevel.INFO, message));
    }

    public static void logInfo(int resourceId, Object... args) {
        newLogItem(new LogItem(LogLevel.INFO, resourceId, args));
    }

    public static void logError(String message) {
        newLogItem(new LogItem(LogLevel.ERROR, message));
    }

    public static void logError(int resourceId, Object... args) {
        newLogItem(new LogItem(LogLevel.ERROR, resourceId, args));
    }

    public static void logDebug(String message) {
        newLogItem(new LogItem(LogLevel.DEBUG, message));
    }

    public static void logException(Throwable throwable) {
        // Gives text such as "IOException: timeout"; a null message prints as "null".
        logError(throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
    }

    /**
     * The device lines that open each connection's log.
     */
    public static void logInformation() {
        // Builds one INFO line with the OS release, API level, manufacturer and model.
        logInfo(String.format("Android %s (API %d), %s %s", Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL));
    }

    public static synchronized void updateStateString(String state, String message) {
        lastState = state;
        lastStateMessage = message;
        // The level is derived before any listener runs, so isVPNActive already reflects the new
        // state inside their callbacks.
        lastLevel = getLevel(state);
        // The listeners are called from a copy of the list, for the same reason as in newLogItem.
        for (StateListener listener : new ArrayList<>(stateListeners))
            listener.updateState(state, message, getLocalizedState(state), lastLevel, null);
    }

    /**
     * Maps a state name to a level. For example, WAIT gives LEVEL_NONETWORK, and any state not
     * listed, such as AUTH or RESOLVE, gives LEVEL_CONNECTING.
     */
    private static ConnectionStatus getLevel(String state) {
        switch (state) {
            case VpnState.CONNECTED:
                return ConnectionStatus.LEVEL_CONNECTED;
            case VpnState.DISCONNECTED:
            case VpnState.EXITING:
                return ConnectionStatus.LEVEL_NOTCONNECTED;
            case VpnState.AUTH_FAILED:
                return ConnectionStatus.LEVEL_AUTH_FAILED;
            case VpnState.NO_NETWORK:
            case VpnState.WAIT:
                return ConnectionStatus.LEVEL_NONETWORK;
            default:
                return ConnectionStatus.LEVEL_CONNECTING;
        }
    }

    public static String getLastState() {
        return lastState;
    }

    /**
     * Each known state maps to a string resource, and any other name gives state_unknown.
     * CONNECTED and AUTH_FAILED use vpn_establish and auth_failed instead of a state_ string.
     */
    public static int getLocalizedState(String state) {
        switch (state) {
            case VpnState.DISCONNECTED:
                return R.string.state_disconnected;
            case VpnState.TCP_CONNECT:
                return R.string.state_tcp_connect;
            case VpnState.AUTH:
                return R.string.state_auth;
            case VpnState.ASSIGN_IP:
                return R.string.state_assign_ip;
            case VpnState.ADD_ROUTES:
                return R.string.state_add_routes;
            case VpnState.CONNECTED:
                return R.string.vpn_establish;
            case VpnState.RECONNECTING:
                return R.string.state_reconnecting;
            case VpnState.EXITING:
                return R.string.state_exiting;
            case VpnState.NO_NETWORK:
                return R.string.state_nonetwork;
            case VpnState.WAIT:
                return R.string.state_wait;
            case VpnState.CONNECTING:
                return R.string.state_connecting;
            case VpnState.STOPPING:
                return R.string.state_stopping;
            case VpnState.AUTH_PENDING:
                return R.string.state_auth_pending;
            case VpnState.AUTH_FAILED:
                return R.string.auth_failed;
            case VpnState.GET_CONFIG:
                return R.string.state_get_config;
            case VpnState.RESOLVE:
                return R.string.state_resolve;
            case VpnState.VPN_GENERATE_CONFIG:
                return R.string.state_vpn_generate_config;
            default:
                return R.string.state_unknown;
        }
    }

    /**
     * Active from the first state of a start until it ends disconnected or with failed
     * authentication.
     */
    public static boolean isVPNActive() {
        // LEVEL_NONETWORK and LEVEL_CONNECTING both count as active, so a tunnel that is waiting
        // for a network still reports true.
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && lastLevel != ConnectionStatus.LEVEL_AUTH_FAILED;
    }

    public static VPNMode getVpnMode() {
        return vpnMode;
    }

    public static void setVpnMode(VPNMode mode) {
        vpnMode = mode;
    }
}
