/*
 * Writes a pdnsd configuration into the app's cache directory, then runs the bundled executable on
 * this thread with that file through NativeProgram.run. The config is always written before the
 * process starts, so a changed resolver list takes effect on the next run. The listener must be
 * set before start, because run reads it only once.
 */
package com.service.manager.tunnel.vpn;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the pdnsd program that the app ships as a native executable: a DNS proxy on the tun's
 * address that asks the given resolvers. The listener hears when it starts and ends;
 * interrupting the thread stops it.
 */
public class Pdnsd extends Thread {
    private final Context context;
    private final String[] dnsResolver;
    private final int dnsResolverPort;
    private final String listenAddress;
    private final int listenPort;
    /**
     * Read only by run; null runs the process with no callbacks.
     */
    private OnPdnsdListener listener;

    public interface OnPdnsdListener {
        void onStart();

        void onStop();
    }

    public Pdnsd(Context context, String[] dnsResolver, int dnsResolverPort, String listenAddress, int listenPort) {
        super("Pdnsd");
        this.context = context;
        this.dnsResolver = dnsResolver;
        this.dnsResolverPort = dnsResolverPort;
        this.listenAddress = listenAddress;
        this.listenPort = listenPort;
    }

    public void setOnPdnsdListener(OnPdnsdListener listener) {
        this.listener = listener;
    }

    File writeConfig() throws IOException {
        StringBuilder conf = new StringBuilder();
        // Global block: pdnsd listens on listenAddress and listenPort, keeps its cache in the same
        // cache directory, asks upstream over TCP only, and stays in the foreground with daemon =
        // off.
        conf.append("global {\n perm_cache = 2048;\n cache_dir = \"").append(context.getCacheDir()).append("\";\n")
                .append(" server_ip = ").append(listenAddress).append(";\n server_port = ").append(listenPort).append(";\n")
                .append(" query_method = tcp_only;\n min_ttl = 15m;\n max_ttl = 1w;\n timeout = 10;\n daemon = off;\n}\n");
        // Adds one server block per resolver, each labelled with its own address, all on
        // dnsResolverPort; uptest = none makes pdnsd treat every server as up without probing it.
        // An empty array writes no server block at all.
        for (String resolver : dnsResolver)
            conf.append("server {\n label = \"").append(resolver).append("\";\n ip = ").append(resolver)
                    .append(";\n port = ").append(dnsResolverPort).append(";\n uptest = none;\n}\n");
        // The same file name is used every time, so each run overwrites the previous config.
        File file = new File(context.getCacheDir(), "pdnsd.conf");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(conf.toString());
        }
        return file;
    }

    @Override
    public void run() {
        List<String> command = new ArrayList<>();
        command.add(new File(context.getApplicationInfo().nativeLibraryDir, "libpdnsd.so").getAbsolutePath());
        command.add("-v9");
        command.add("-c");
        try {
            command.add(writeConfig().getAbsolutePath());
        } catch (IOException e) {
            // A failed write reports onStop without any onStart, and pdnsd is never launched.
            if (listener != null)
                listener.onStop();
            return;
        }
        // The callbacks are method references bound to the listener as read here; a listener set
        // after this point is not used.
        NativeProgram.run(command, "pdnsd", listener == null ? null : listener::onStart, listener == null ? null : listener::onStop);
    }
}
