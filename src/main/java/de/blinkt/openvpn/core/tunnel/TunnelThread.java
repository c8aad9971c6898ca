/*
 * Copies one stream into another on its own thread, in chunks of up to 8192 bytes.
 */
package de.blinkt.openvpn.core.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one direction of a tunnel, from the input to the output, until the input ends or
 * either side fails; the output is then closed so the peer sees the end.
 */
public class TunnelThread extends Thread {
    private final OutputStream out;
    private final InputStream in;

    public TunnelThread(OutputStream out, InputStream in) {
        this.out = out;
        this.in = in;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // Each chunk is flushed at once so the peer gets it without waiting for a buffer
                // to fill.
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            // A read or write failure ends the copy silently; the output is closed either way,
            // while the input is left open.
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
