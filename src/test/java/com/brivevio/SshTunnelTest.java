package com.brivevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.brivevio.activities.MainActivity;
import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.config.services.ConfigService;
import com.pridevik.VpnStatus;
import com.service.VpnManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import standin.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class SshTunnelTest {

    private MainActivity mainWithDefault(int configId, String password) throws Exception {
        Host.ssh();
        AndroidHelper.setToken("access-token-sample");
        AndroidHelper.setUserId(7);
        ConfigService.start(org.robolectric.RuntimeEnvironment.getApplication());
        Host.waitFor(() -> ConfigHelper.getCategories().size() == 2 || reinit());
        ConfigHelper.setConfigDefault(ConfigHelper.getConfigById(configId));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.configUsername)).setText("demo");
        ((EditText) main.findViewById(R.id.configPassword)).setText(password);
        return main;
    }

    private static boolean reinit() {
        ConfigHelper.initialize();
        return false;
    }

    private static String throughSocks(String text) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 8888)) {
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write(new byte[]{5, 1, 0});
            in.readFully(new byte[2]);
            out.write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, (byte) (1194 >> 8), (byte) (1194 & 0xff)});
            byte[] reply = new byte[10];
            in.readFully(reply);
            assertEquals(0, reply[1]);
            out.write(text.getBytes());
            byte[] echoed = new byte[text.length()];
            in.readFully(echoed);
            return new String(echoed);
        }
    }

    @Test
    public void buildConnectsOverEachSshModeAndStopDisconnects() throws Exception {
        for (int configId : new int[]{11, 12, 13, 14}) {
            MainActivity main = mainWithDefault(configId, "demo-pass");
            main.findViewById(R.id.btnVpnSetup).performClick();
            Host.waitFor(() -> VpnStatus.getLastState().equals("CONNECTED"));

            assertEquals("through " + configId, throughSocks("through " + configId));
            assertTrue(ShadowVpnServiceBuilder.routes.contains("8.8.8.8/32"));
            assertEquals("Stop", ((android.widget.Button) main.findViewById(R.id.btnVpnSetup)).getText().toString());

            VpnManager.stop(main);
            Host.waitFor(() -> VpnStatus.getLastState().equals("DISCONNECTED"));
        }
    }
}
