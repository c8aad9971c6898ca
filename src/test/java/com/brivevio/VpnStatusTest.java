/*
 * Exercises VpnStatus, whose state and listeners are static: a state listener hears the current
 * state when it registers and then each change with a localized text and a ConnectionStatus level,
 * and a log listener gets each logged line. tearDown removes the listener and sets DISCONNECTED
 * again so no test sees state left by another.
 */
package com.brivevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.pridevik.ConnectionStatus;
import com.pridevik.LogItem;
import com.pridevik.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnStatusTest {
    private final List<String> states = new ArrayList<>();
    private final List<ConnectionStatus> levels = new ArrayList<>();
    private final VpnStatus.StateListener stateListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
            // Storing the state with its localized text and the level lets the test check how each
            // state name maps to both.
            states.add(state + ":" + RuntimeEnvironment.getApplication().getString(localizedResId));
            levels.add(level);
        }

        @Override
        public void setConnectedVPN(String uuid) {
        }
    };

    @After
    public void tearDown() {
        VpnStatus.removeStateListener(stateListener);
        VpnStatus.updateStateString("DISCONNECTED", "");
    }

    @Test
    public void stateListenersHearTheLastStateAndEveryChangeWithItsLevel() {
        // Set before registering so the state replayed on addStateListener is known; it is the
        // first entry expected below.
        VpnStatus.updateStateString("DISCONNECTED", "");
        VpnStatus.addStateListener(stateListener);
        assertFalse(VpnStatus.isVPNActive());

        VpnStatus.updateStateString("CONNECTING", "connecting");
        assertTrue(VpnStatus.isVPNActive());
        VpnStatus.updateStateString("CONNECTED", "up");
        VpnStatus.updateStateString("AUTH_FAILED", "refused");
        // CONNECTING counts as active, while AUTH_FAILED, like DISCONNECTED, does not.
        assertFalse(VpnStatus.isVPNActive());
        VpnStatus.removeStateListener(stateListener);
        // The removed listener no longer hears changes, but WAIT still becomes the last state.
        VpnStatus.updateStateString("WAIT", "");

        assertEquals(List.of("DISCONNECTED:Disconnected", "CONNECTING:Connecting…", "CONNECTED:Connected", "AUTH_FAILED:Authentication failed"), states);
        assertEquals(List.of(ConnectionStatus.LEVEL_NOTCONNECTED, ConnectionStatus.LEVEL_CONNECTING, ConnectionStatus.LEVEL_CONNECTED, ConnectionStatus.LEVEL_AUTH_FAILED), levels);
        assertEquals("WAIT", VpnStatus.getLastState());
    }

    @Test
    public void logListenersGetEachLineWithItsLevelAndTextUntilCleared() {
        List<LogItem> lines = new ArrayList<>();
        List<String> clears = new ArrayList<>();
        VpnStatus.addLogListener(new VpnStatus.LogListener() {
            @Override
            public void newLog(LogItem logItem) {
                lines.add(logItem);
            }

            @Override
            public void onClear() {
                clears.add("clear");
            }
        });
        // Clearing calls onClear once and empties the buffer, so only the four lines logged next
        // remain.
        VpnStatus.clearLog();
        VpnStatus.logInfo("plain");
        // A resource id with arguments is formatted when read: this one with 5 reads "Reconnecting
        // in 5 s".
        VpnStatus.logInfo(R.string.state_reconnecting_attempts, 5);
        VpnStatus.logDebug("hidden");
        // An exception becomes an ERROR line of its simple class name and message.
        VpnStatus.logException(new IllegalStateException("broken"));

        Application app = RuntimeEnvironment.getApplication();
        assertEquals(1, clears.size());
        assertEquals(4, VpnStatus.getlogbuffer().length);
        assertEquals("plain", lines.get(0).getString(app));
        assertEquals("Reconnecting in 5 s", lines.get(1).getString(app));
        assertTrue(lines.get(2).getLogLevel().getInt() > VpnStatus.LogLevel.INFO.getInt());
        assertEquals(VpnStatus.LogLevel.ERROR, lines.get(3).getLogLevel());
        assertEquals("IllegalStateException: broken", lines.get(3).getString(app));
    }
}
