package com.brivevio;

import android.widget.EditText;

import com.brivevio.activities.MainActivity;
import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.config.services.ConfigService;
import com.pridevik.LogItem;
import com.pridevik.VpnStatus;

import org.robolectric.RuntimeEnvironment;

/** Steps that the job tests share, taken as a user takes them. */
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
            ConfigHelper.initialize();
            return ConfigHelper.getConfigById(configId) != null;
        });
        ConfigHelper.setConfigDefault(ConfigHelper.getConfigById(configId));
        MainActivity main = (MainActivity) Host.launch(MainActivity.class);
        ((EditText) main.findViewById(R.id.configUsername)).setText(username);
        ((EditText) main.findViewById(R.id.configPassword)).setText(password);
        return main;
    }

    static boolean logged(String text) {
        for (LogItem item : VpnStatus.getlogbuffer())
            if (item.getString(RuntimeEnvironment.getApplication()).contains(text))
                return true;
        return false;
    }
}
