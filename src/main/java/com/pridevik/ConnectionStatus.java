/*
 * Lists the levels a VPN state can map to; VpnStatus.getLevel never returns LEVEL_START.
 */
package com.pridevik;

/**
 * Connection level that a VPN state means. VpnStatus derives it from the state name.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED,
    LEVEL_START
}
