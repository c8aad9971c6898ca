package com.pridevik;

/**
 * Supported VPN modes
 */
public enum VPNMode {

    /**
     * OpenVPN mode
     */
    OPENVPN,

    /**
     * SSH mode
     */
    SSH,

    /**
     * V2Ray mode
     */
    V2RAY

}
