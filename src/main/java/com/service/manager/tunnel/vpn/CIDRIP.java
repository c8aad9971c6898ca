/*
 * Pairs a dotted address string with a prefix length; NetworkSpace parses mIp and clears its host
 * bits.
 */
package com.service.manager.tunnel.vpn;

/**
 * An IPv4 network as address and prefix length, such as 10.0.0.0/8.
 */
public class CIDRIP {
    public final String mIp;
    public final int len;

    public CIDRIP(String ip, int len) {
        this.mIp = ip;
        this.len = len;
    }
}
