/*
 * Shared steps for the app tests. mainWithDefault follows the usual path from server start to a
 * filled-in MainActivity, States collects VPN states once registered, and logged searches the VPN
 * log.
 */
package com.brivevio;

import android.content.Intent;
import android.widget.EditText;

import com.brivevio.activities.MainActivity;
import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.config.services.ConfigService;
import com.pridevik.ConnectionStatus;
import com.pridevik.LogItem;
import com.pridevik.VpnStatus;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Steps that the tests share, taken as a user takes them. */
final class AppSteps {
    private AppSteps() {
    }

    /** Logged in with the sample data, the config chosen and the credentials typed in MainActivity. */
    static MainActivity mainWithDefault(int configId, String username, String password) throws Exception {
        Host.ssh();
        AndroidHelper.setToken("access-token-sample");
        AndroidHelper.setUserId(7);
        ConfigService.start(RuntimeEnvironment.getApplication());
        Host.waitFor(() -> {
            // ConfigHelper is reloaded on every poll, because the downloaded configs are only
            // visible after a reload.
            ConfigHelper.initialize();
            return ConfigHelper.getConfigById(configId) != null;
        });
        ConfigHelper.setConfigDefault(ConfigHelper.getConfigById(configId));
        MainActivity main = (MainActivity) Host.launch(MainActivity.class);
        ((EditText) main.findViewById(R.id.configUsername)).setText(username);
        ((EditText) main.findViewById(R.id.configPassword)).setText(password);
        return main;
    }

    /** Records every VPN state while registered. */
    static class States implements VpnStatus.StateListener {
        /**
         * A copy-on-write list lets a test read the states while another thread appends to it.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
            seen.add(state);
        }

        @Override
        public void setConnectedVPN(String uuid) {
        }
    }

    static boolean logged(String text) {
        // Each log item is rendered with the application context and matched by substring; the
        // first match ends the scan, and an empty buffer gives false.
        for (LogItem item : VpnStatus.getlogbuffer())
            if (item.getString(RuntimeEnvironment.getApplication()).contains(text))
                return true;
        return false;
    }
}
