/*
 * Gathers static helpers for the tunnel: building a payload from a template, writing it in parts,
 * finding a local IPv4 address and checking that a network is connected. formatCustomPayload and
 * injectSplitPayload work as a pair. The first fills in the placeholders and leaves the [split]
 * markers in place, and the second uses those markers to decide how the text is written.
 */
package com.service.manager.tunnel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class TunnelUtils {
    private static final String SPLIT = "[split]";

    /**
     * Fills the payload's placeholders: [host_port], [host], [port], [raw] (a CONNECT request
     * line for host and port), [protocol], and the line breaks [crlf], [lfcr], [cr] and [lf].
     * Placeholders are matched in any letter case; [split] is left for injectSplitPayload.
     */
    public static String formatCustomPayload(String hostname, int port, String payload) {
        String hostPort = hostname + ":" + port;
        return payload
                .replaceAll("(?i)\\[raw]", "CONNECT " + hostPort + " HTTP/1.0")
                .replaceAll("(?i)\\[host_port]", hostPort)
                .replaceAll("(?i)\\[host]", hostname)
                .replaceAll("(?i)\\[port]", String.valueOf(port))
                .replaceAll("(?i)\\[protocol]", "HTTP/1.0")
                .replaceAll("(?i)\\[crlf]", "\r\n")
                .replaceAll("(?i)\\[lfcr]", "\n\r")
                .replaceAll("(?i)\\[cr]", "\r")
                .replaceAll("(?i)\\[lf]", "\n");
    }

    /**
     * A payload with [split] markers is written here part by part, each flushed on its own with a
     * short pause, and false is returned. Without a marker nothing is written and true tells the
     * caller to write the whole payload itself.
     */
    public static boolean injectSplitPayload(String payload, OutputStream out) throws IOException {
        // Lowercasing finds the marker in any letter case, which matches the case-insensitive
        // split below.
        if (!payload.toLowerCase().contains(SPLIT))
            return true;
        for (String part : payload.split("(?i)\\[split]")) {
            // Empty parts, such as the one before a leading marker or between two adjacent
            // markers, are skipped, so no empty write or extra pause happens.
            if (part.isEmpty())
                continue;
            // ISO_8859_1 maps each char to a single byte, so a \r or \n placed by
            // formatCustomPayload goes out as one byte.
            out.write(part.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            try {
                // The pause is 200 ms between parts, and it also follows the last part.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before the IOException is thrown, so the
                // caller's thread still sees the interrupt.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while splitting the payload");
            }
        }
        return false;
    }

    /**
     * The first IPv4 address of a network interface that is up and not loopback, or null.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback())
                    continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                    if (address instanceof Inet4Address)
                        return address.getHostAddress();
            }
        } catch (SocketException ignored) {
        }
        return null;
    }

    public static boolean isNetworkOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Returns true for any connected network type, unlike Connectivity's checks, which also
        // require Wi-Fi or mobile.
        return info != null && info.isConnected();
    }
}
