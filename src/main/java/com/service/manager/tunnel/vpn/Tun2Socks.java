/*
 * Turns the constructor's values into a tun2socks command line and runs the bundled executable on
 * this thread through NativeProgram.run, with the listener's start and stop callbacks or nulls.
 * command is only built when run begins, so tun must still be open and the listener set by then.
 */
package com.service.manager.tunnel.vpn;

import android.content.Context;
import android.os.ParcelFileDescriptor;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the tun2socks program that the app ships as a native executable: it reads the tun and
 * carries its TCP through the SOCKS server and its UDP through the udpgw server. The listener
 * hears when the program starts and when it ends; interrupting the thread stops the program.
 */
public class Tun2Socks extends Thread {
    private final Context context;
    private final ParcelFileDescriptor tun;
    private final int mtu;
    private final String router, netmask, socksAddress, udpgwAddress, dnsgwRelay;
    private final boolean transparentDns;
    private OnTun2SocksListener listener;

    public interface OnTun2SocksListener {
        void onStart();

        void onStop();
    }

    public Tun2Socks(Context context, ParcelFileDescriptor tun, int mtu, String router, String netmask, String socksAddress, String udpgwAddress, String dnsgwRelay, boolean transparentDns) {
        super("Tun2Socks");
        this.context = context;
        this.tun = tun;
        this.mtu = mtu;
        this.router = router;
        this.netmask = netmask;
        this.socksAddress = socksAddress;
        this.udpgwAddress = udpgwAddress;
        this.dnsgwRelay = dnsgwRelay;
        this.transparentDns = transparentDns;
    }

    public void setOnTun2SocksListener(OnTun2SocksListener listener) {
        this.listener = listener;
    }

    List<String> command() {
        List<String> command = new ArrayList<>();
        command.add(new File(context.getApplicationInfo().nativeLibraryDir, "libtun2socks.so").getAbsolutePath());
        command.add("--tunfd");
        // Passes the tun by its descriptor number; getFd throws if tun has already been closed.
        command.add(String.valueOf(tun.getFd()));
        command.add("--tunmtu");
        command.add(String.valueOf(mtu));
        command.add("--netif-ipaddr");
        command.add(router);
        command.add("--netif-netmask");
        command.add(netmask);
        command.add("--socks-server-addr");
        command.add(socksAddress);
        // The relay options depend on udpgwAddress. With transparentDns true but udpgwAddress
        // null, the command carries neither udpgw flag, so transparentDns is ignored.
        if (udpgwAddress != null) {
            command.add("--udpgw-remote-server-addr");
            command.add(udpgwAddress);
            if (transparentDns)
                command.add("--udpgw-transparent-dns");
        }
        // dnsgwRelay is optional in the same way; when it is null, --dnsgw is left out.
        if (dnsgwRelay != null) {
            command.add("--dnsgw");
            command.add(dnsgwRelay);
        }
        // The log level is the same fixed 3 on every run.
        command.add("--loglevel");
        command.add("3");
        return command;
    }

    @Override
    public void run() {
        // The callbacks are bound to the listener read at this moment; null gives the program no
        // callbacks.
        NativeProgram.run(command(), "tun2socks", listener == null ? null : listener::onStart, listener == null ? null : listener::onStop);
    }
}
