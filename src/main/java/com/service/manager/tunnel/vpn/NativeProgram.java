/*
 * Starts a process from the given command and blocks the calling thread until the process exits.
 * onStart runs after launch, and onStop runs on every exit path.
 */
package com.service.manager.tunnel.vpn;

import com.pridevik.VpnStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Runs one of the app's native programs until it ends or the calling thread is interrupted,
 * copying its output into the log at debug level.
 */
class NativeProgram {

    static void run(List<String> command, String name, Runnable onStart, Runnable onStop) {
        Process process = null;
        try {
            // Merging stderr into stdout lets one reader thread log both.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            VpnStatus.logDebug(name + " started");
            if (onStart != null)
                onStart.run();
            Process running = process;
            // Reading on its own thread drains the output pipe while waitFor blocks, so the
            // process does not stall when its output fills the pipe.
            Thread output = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(running.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null)
                        VpnStatus.logDebug(name + ": " + line);
                } catch (IOException ignored) {
                }
            }, name + "-output");
            // The thread is a daemon, so an unfinished reader does not keep the VM alive.
            output.setDaemon(true);
            output.start();
            // An interrupt ends the wait quietly, and the finally block then destroys the process.
            process.waitFor();
        } catch (InterruptedException ignored) {
        } catch (IOException e) {
            VpnStatus.logError(name + ": " + e.getMessage());
        } finally {
            // onStop runs even when the process failed to start, after the stopped line has been
            // logged.
            if (process != null)
                process.destroy();
            VpnStatus.logDebug(name + " stopped");
            if (onStop != null)
                onStop.run();
        }
    }
}
