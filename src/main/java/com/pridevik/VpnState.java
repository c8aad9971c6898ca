package com.pridevik;

/**
 * VPN Connection states.
 */
public interface VpnState {

    /**
     * VPN is disconnected
     */
    String DISCONNECTED = "DISCONNECTED";

    /**
     * TCP connect to remote
     */
    String TCP_CONNECT = "TCP_CONNECT";

    /**
     * Authentication
     */
    String AUTH = "AUTH";

    /**
     * Assign IP
     */
    String ASSIGN_IP = "ASSIGN_IP";

    /**
     * Add route
     */
    String ADD_ROUTES = "ADD_ROUTES";

    /**
     * Connected
     */
    String CONNECTED = "CONNECTED";

    /**
     * Reconnect
     */
    String RECONNECTING = "RECONNECTING";

    /**
     * Exiting
     */
    String EXITING = "EXITING";

    /**
     * No network
     */
    String NO_NETWORK = "NO_NETWORK";

    /**
     * Wait
     */
    String WAIT = "WAIT";
    /**
     * States are plain Strings rather than an enum, so any string compiles where a state is
     * expected. Each value equals its constant's name, so compare states with equals().
     */
    String CONNECTING = "CONNECTING";
    String STOPPING = "STOPPING";
    String AUTH_PENDING = "AUTH_PENDING";
    String AUTH_FAILED = "AUTH_FAILED";
    String GET_CONFIG = "GET_CONFIG";
    String RESOLVE = "RESOLVE";
    String VPN_GENERATE_CONFIG = "VPN_GENERATE_CONFIG";


}
