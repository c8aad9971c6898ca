package com.brivevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brivevio.activities.MainActivity;
import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.pridevik.VPNMode;
import com.pridevik.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.utils.OVPNManager;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnTest {

    @After
    public void tearDown() {
        // Host keeps activities and services in static lists, so they are ended and emptied after
        // every test.
        Host.finishAll();
    }


    @Test
    public void buildConnectsOnceTheEnginesFirstPacketCameBackThroughEachModeAndStops() throws Exception {
        // The asserts below tell the three ids apart: 21 must log the proxy's 200 answer, 22 the
        // SSL handshake, and 23 both.
        for (int configId : new int[]{21, 22, 23}) {
            MainActivity main = AppSteps.mainWithDefault(configId, "demo", "demo-pass");
            // Clearing the log makes AppSteps.logged see only the lines from this round, not those
            // left by the previous id.
            VpnStatus.clearLog();
            main.findViewById(R.id.btnVpnSetup).performClick();
            Host.waitFor(() -> VpnStatus.getLastState().equals("CONNECTED"));
            assertEquals(VPNMode.OPENVPN, VpnStatus.getVpnMode());
            assertTrue(AppSteps.logged("OpenVPN: 127.0.0.1:1194 tcp"));
            if (configId != 22)
                assertTrue(AppSteps.logged("HTTP/1.1 200 Connection established"));
            if (configId != 21)
                assertTrue(AppSteps.logged("SSL Handshake"));

            // The same button, pressed while connected, stops the tunnel; waiting for DISCONNECTED
            // keeps the next round from starting over a live tunnel.
            main.findViewById(R.id.btnVpnSetup).performClick();
            Host.waitFor(() -> VpnStatus.getLastState().equals("DISCONNECTED"));
        }
    }

    /** Build with the chosen config: the error is logged, nothing connects and Build comes back. */
    private static void buildLogsAndStopsWithoutConnecting(MainActivity main, String error) throws Exception {
        // The listener is added before the click, so any CONNECTED state, however brief, is
        // recorded.
        AppSteps.States states = new AppSteps.States();
        VpnStatus.addStateListener(states);
        VpnStatus.clearLog();
        main.findViewById(R.id.btnVpnSetup).performClick();
        // Waits for the log line and then for the final state, so the failure has run its course
        // before the asserts read the log and the recorded states.
        Host.waitFor(() -> AppSteps.logged("no answer from the remote"));
        Host.waitFor(() -> VpnStatus.getLastState().equals("DISCONNECTED"));
        VpnStatus.removeStateListener(states);
        assertTrue(AppSteps.logged(error));
        assertFalse(states.seen.contains("CONNECTED"));
        Host.waitFor(() -> "Build".equals(((TextView) main.findViewById(R.id.btnVpnSetup)).getText().toString()));
    }

    @Test
    public void anUnreachableProxyLogsTheErrorAndStopsWithoutConnecting() throws Exception {
        MainActivity main = AppSteps.mainWithDefault(21, "demo", "demo-pass");
        Config closed = ConfigHelper.getConfigDefault();
        // The default config is changed and stored after mainWithDefault, so the Build inside the
        // helper uses proxy port 8999, where the test expects nothing to answer.
        closed.setProxy_port(8999);
        ConfigHelper.setConfigDefault(closed);
        buildLogsAndStopsWithoutConnecting(main, "Error:");
    }

    @Test
    public void aFailedTlsHandshakeSendsNothingInThePlain() throws Exception {
        MainActivity main = AppSteps.mainWithDefault(22, "demo", "demo-pass");
        // The remote itself speaks no TLS: it echoes the client's hello.
        Config plain = ConfigHelper.getConfigDefault();
        // Stored the same way, so the Build in the helper connects to port 1194.
        plain.setServer_port(1194);
        ConfigHelper.setConfigDefault(plain);
        buildLogsAndStopsWithoutConnecting(main, "Could not do SSL handshake");
    }

    @Test
    public void aConfigThatDoesNotDecodeShowsInvalidConfigAndStartsNothing() throws Exception {
        AppSteps.mainWithDefault(21, "demo", "demo-pass");
        Config broken = ConfigHelper.getConfigDefault();
        // The stored OpenVPN config is replaced by a value the app cannot decode, and OVPNManager
        // is started directly rather than through Build.
        broken.setConfig_openvpn("bm90IGRlZmxhdGVk");
        ConfigHelper.setConfigDefault(broken);
        OVPNManager.start(RuntimeEnvironment.getApplication());
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid config", ShadowToast.getTextOfLatestToast());
        // dispatch() first drains any start the app may have queued, so a null service means none
        // was requested, not just that none has been built yet.
        Host.dispatch();
        assertEquals(null, Host.service(OpenVPNService.class));
        assertEquals("DISCONNECTED", VpnStatus.getLastState());
    }
}
