package com.brivevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.brivevio.activities.MainActivity;
import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.config.services.ConfigService;
import com.pridevik.LogItem;
import com.pridevik.VPNMode;
import com.pridevik.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.net.Socket;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.utils.OVPNManager;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnTest {

    @After
    public void tearDown() {
        Host.finishAll();
    }

    private MainActivity mainWithDefault(int configId) throws Exception {
        Host.ssh();
        AndroidHelper.setToken("access-token-sample");
        ConfigService.start(RuntimeEnvironment.getApplication());
        Host.waitFor(() -> {
            ConfigHelper.initialize();
            return ConfigHelper.getConfigById(configId) != null;
        });
        ConfigHelper.setConfigDefault(ConfigHelper.getConfigById(configId));
        MainActivity main = (MainActivity) Host.launch(MainActivity.class);
        ((EditText) main.findViewById(R.id.configUsername)).setText("demo");
        ((EditText) main.findViewById(R.id.configPassword)).setText("demo-pass");
        return main;
    }

    private static boolean logged(String text) {
        for (LogItem item : VpnStatus.getlogbuffer())
            if (item.getString(RuntimeEnvironment.getApplication()).contains(text))
                return true;
        return false;
    }

    @Test
    public void buildCarriesTheEnginesClientsThroughEachModeAndStops() throws Exception {
        for (int configId : new int[]{21, 22, 23}) {
            MainActivity main = mainWithDefault(configId);
            VpnStatus.clearLog();
            main.findViewById(R.id.btnVpnSetup).performClick();
            Host.waitFor(() -> VpnStatus.getLastState().equals("CONNECTED") && OpenVPNService.getLocalPort() != 0);
            assertEquals(VPNMode.OPENVPN, VpnStatus.getVpnMode());
            assertTrue(logged("OpenVPN: 127.0.0.1:1194 tcp"));

            try (Socket engine = new Socket("127.0.0.1", OpenVPNService.getLocalPort())) {
                engine.getOutputStream().write(("packet " + configId).getBytes());
                byte[] echoed = new byte[("packet " + configId).length()];
                new DataInputStream(engine.getInputStream()).readFully(echoed);
                assertEquals("packet " + configId, new String(echoed));
            }
            if (configId != 22)
                assertTrue(logged("HTTP/1.1 200 Connection established"));
            if (configId != 21)
                assertTrue(logged("SSL Handshake"));

            main.findViewById(R.id.btnVpnSetup).performClick();
            Host.waitFor(() -> VpnStatus.getLastState().equals("DISCONNECTED"));
        }
    }

    @Test
    public void aConfigThatDoesNotDecodeShowsInvalidConfigAndStartsNothing() throws Exception {
        mainWithDefault(21);
        Config broken = ConfigHelper.getConfigDefault();
        broken.setConfig_openvpn("bm90IGRlZmxhdGVk");
        ConfigHelper.setConfigDefault(broken);
        OVPNManager.start(RuntimeEnvironment.getApplication());
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid config", ShadowToast.getTextOfLatestToast());
        Host.dispatch();
        assertEquals(null, Host.service(OpenVPNService.class));
        assertEquals("DISCONNECTED", VpnStatus.getLastState());
    }
}
