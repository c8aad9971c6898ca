/*
 * Starts and stops the two helpers that carry VPN traffic. Tun2Socks takes the VPN interface's
 * file descriptor and the SOCKS address, and Pdnsd serves DNS for the tunnel. Each start method
 * replaces any helper already running, and stop closes the descriptor and interrupts both. The
 * onStop listener callback runs stop, so a stop reported by a helper tears down the rest.
 */
package com.service.manager;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.service.manager.tunnel.vpn.Pdnsd;
import com.service.manager.tunnel.vpn.Tun2Socks;
import com.service.manager.tunnel.vpn.VpnUtils;

import java.io.IOException;

public class VPNTunnelManager implements Tun2Socks.OnTun2SocksListener, Pdnsd.OnPdnsdListener {
    private static final int MTU = 1500;
    private static final String VPN_INTERFACE_NETMASK = "255.255.255.0";
    private static final int DNS_RESOLVER_PORT = 53;

    private final Context context;
    private final ParcelFileDescriptor parcelFileDescriptor;
    private final String ipAddress, socksAddress, router, udpResolver, dnsgwRelay;

    private final String[] dnsResolver;
    private final boolean transparentDns, forwardDns;

    private Pdnsd pdnsd;
    private Tun2Socks tun2Socks;

    public VPNTunnelManager(Context context, ParcelFileDescriptor parcelFileDescriptor, String ipAddress, String socksAddress, String routerAddress, String udpResolver, String[] dnsResolver, String dnsgwRelay, boolean forwardDns, boolean transparentDns) {
        this.context = context;
        this.parcelFileDescriptor = parcelFileDescriptor;
        this.ipAddress = ipAddress;
        this.socksAddress = socksAddress;
        this.router = routerAddress;
        this.udpResolver = udpResolver;
        this.dnsResolver = dnsResolver;
        this.dnsgwRelay = dnsgwRelay;
        this.transparentDns = transparentDns;
        this.forwardDns = forwardDns;
    }

    public void startTun2Socks() {
        // An older Tun2Socks is interrupted before a new one is given the same descriptor.
        if (this.tun2Socks != null)
            tun2Socks.interrupt();

        this.tun2Socks = new Tun2Socks(context, parcelFileDescriptor, MTU, router, VPN_INTERFACE_NETMASK, socksAddress, udpResolver, dnsgwRelay, transparentDns);
        tun2Socks.setOnTun2SocksListener(this);
        tun2Socks.start();
    }

    public void startPdnsd() {
        if (this.pdnsd != null)
            pdnsd.interrupt();

        // The local port comes from VpnUtils.findAvailablePort starting at 8091, and the resolvers
        // are given DNS port 53.
        int availablePort = VpnUtils.findAvailablePort(8091, 10);
        this.pdnsd = new Pdnsd(context, dnsResolver, DNS_RESOLVER_PORT, ipAddress, availablePort);
        pdnsd.setOnPdnsdListener(this);
        pdnsd.start();
    }

    @Override
    public void onStart() {

    }

    public void stop() {
        // Teardown runs on a new thread so the caller does not block. The descriptor is closed
        // first, and a close failure is printed without skipping the interrupts.
        new Thread(() -> {
            try {
                parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (pdnsd != null) pdnsd.interrupt();

            if (tun2Socks != null) tun2Socks.interrupt();
        }).start();
    }

    @Override
    public void onStop() {
        // Whichever helper reports a stop tears down the whole tunnel.
        stop();
    }
}
