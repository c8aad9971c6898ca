/*
 * Static helpers that prepare a VPN start: picking a private /24 for the tun, gathering DNS
 * servers and finding a free local port. selectPrivateAddress reads every local IPv4 address and
 * gives the first unused prefix to PrivateAddress, which derives the interface, router and subnet
 * addresses from it. No state is kept between calls.
 */
package com.service.manager.tunnel.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import com.config.helper.ConfigHelper;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VpnUtils {
    /**
     * Each prefix ends in a dot so PrivateAddress can append the last octet; the array's order is
     * the order of preference.
     */
    private static final String[] PRIVATE_SUBNETS = {"10.0.0.", "172.16.0.", "192.168.0.", "169.254.1."};

    /**
     * The tun's own /24: the address for the interface (.1), the router that tun2socks takes
     * (.2) and the subnet (.0).
     */
    public static class PrivateAddress {
        public final String mIpAddress;
        public final String mSubnet;
        public final int mPrefixLength;
        public final String mRouter;

        PrivateAddress(String prefix) {
            this.mIpAddress = prefix + "1";
            this.mRouter = prefix + "2";
            this.mSubnet = prefix + "0";
            this.mPrefixLength = 24;
        }
    }

    /**
     * The first private /24 that no local interface is using.
     */
    public static PrivateAddress selectPrivateAddress() {
        List<String> used = new ArrayList<>();
        try {
            // A SocketException stops the scan early, and the prefixes are then checked only
            // against the addresses read so far.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses())
                    if (address.getAddress() instanceof Inet4Address)
                        used.add(address.getAddress().getHostAddress());
        } catch (SocketException ignored) {
        }
        for (String prefix : PRIVATE_SUBNETS) {
            boolean free = true;
            for (String address : used)
                if (address.startsWith(prefix))
                    free = false;
            if (free)
                return new PrivateAddress(prefix);
        }
        // When all four prefixes are in use, the first is returned anyway.
        return new PrivateAddress(PRIVATE_SUBNETS[0]);
    }

    /**
     * The active network's IPv4 DNS servers, filled up to two with the app's default resolvers.
     */
    public static List<String> getNetworkDnsServer(Context context) {
        List<String> servers = new ArrayList<>();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        // With no active network, or no link properties for it, the list stays empty and only
        // configured resolvers are added.
        LinkProperties properties = network != null ? manager.getLinkProperties(network) : null;
        if (properties != null)
            for (InetAddress address : properties.getDnsServers())
                if (address instanceof Inet4Address)
                    servers.add(address.getHostAddress());
        // Resolvers are added only while fewer than two servers are listed. One network server
        // gets one resolver and none gets two, while three network servers are all kept and none
        // is added.
        for (String resolver : ConfigHelper.getConfigNetwork().getDns_resolver())
            if (servers.size() < 2)
                servers.add(resolver);
        return servers;
    }

    /**
     * The first port from start on, at most tries of them, that a server socket can bind; start
     * when none can.
     */
    public static int findAvailablePort(int start, int tries) {
        // Each port is probed by binding a ServerSocket and closing it at once. start 8080 with
        // tries 10 checks 8080 to 8089; tries 0 checks nothing and returns start.
        for (int port = start; port < start + tries; port++) {
            try (ServerSocket ignored = new ServerSocket(port)) {
                return port;
            } catch (IOException ignored) {
            }
        }
        return start;
    }
}
