/*
 * Robolectric tests of the config download: setUp starts the API server through Host.api, and each
 * test then drives ConfigService directly. ConfigService keeps its listeners statically, so each
 * test removes its response listener in finally and puts back the error listener it swaps. Results
 * are read back through ConfigHelper once a listener has reported.
 */
package com.brivevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.config.models.Category;
import com.config.models.Config;
import com.config.services.ConfigService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.api();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void configDownloadStoresActiveCategoriesAndConfigsInSortOrder() throws Exception {
        AndroidHelper.setToken("access-token-sample");
        List<Boolean> updates = new ArrayList<>();
        ConfigService.OnUpdateSuccessListener listener = updates::add;
        ConfigService.addOnResponseListener(listener);
        try {
            ConfigService.start(app);
            // The listener gets one Boolean per finished download; true here means the download
            // changed the stored data.
            Host.waitFor(() -> updates.size() == 1);
            assertTrue(updates.get(0));

            // Reloads what the download stored before the getters are read.
            ConfigHelper.initialize();
            ArrayList<Category> categories = ConfigHelper.getCategories();
            assertEquals(2, categories.size());
            assertEquals("SSH", categories.get(0).getName());
            List<String> names = new ArrayList<>();
            for (Config config : categories.get(0).getConfigs())
                names.add(config.getName());
            // The four configs of the first category are expected in their sort order.
            assertEquals(List.of("SSH Direct", "SSH Proxy", "SSL Direct", "SSL Proxy"), names);
            // Id 15 and category 3 are expected to be missing because only active entries are
            // stored.
            assertNull(ConfigHelper.getConfigById(15));
            assertNull(ConfigHelper.getCategoryById(3));

            // The same answer again is no update.
            ConfigService.start(app);
            Host.waitFor(() -> updates.size() == 2);
            assertFalse(updates.get(1));
        } finally {
            // Removing the static listener keeps it from hearing downloads in later tests.
            ConfigService.removeOnResponseListener(listener);
        }
    }

    @Test
    public void configDownloadKeepsTheDefaultsCredentialsOrDropsAGoneDefault() throws Exception {
        AndroidHelper.setToken("access-token-sample");
        Config chosen = new Config();
        chosen.setId(12);
        chosen.setUsername("demo");
        chosen.setPassword("demo-pass");
        ConfigHelper.setConfigDefault(chosen);
        ConfigService service = new ConfigService(app);
        AtomicReference<Boolean> done = new AtomicReference<>();
        ConfigService.OnUpdateSuccessListener listener = done::set;
        ConfigService.addOnResponseListener(listener);
        try {
            // update(true) downloads and refreshes the stored default from the new data. Id 12
            // takes the downloaded name, while the username and password set here survive.
            service.update(true);
            Host.waitFor(() -> done.get() != null);
            Config stored = ConfigHelper.getConfigDefault();
            assertEquals("SSH Proxy", stored.getName());
            assertEquals("demo", stored.getUsername());
            assertEquals("demo-pass", stored.getPassword());

            chosen.setId(15);
            ConfigHelper.setConfigDefault(chosen);
            // Id 15 is not in the download, so updateDefaultConfig leaves a default that has no
            // name.
            service.updateDefaultConfig();
            assertNull(ConfigHelper.getConfigDefault().getName());

            // An answer without a status reaches the error listener as -1.
            List<Integer> errors = new ArrayList<>();
            // errorListener is static; saving and restoring it keeps the listener other tests rely
            // on.
            ConfigService.OnUpdateErrorListener before = ConfigService.errorListener;
            ConfigService.setOnUpdateErrorListener(errors::add);
            // Cleared so the assertion sees only what onResult reports.
            done.set(null);
            service.onResult("{\"data\":{}}");
            ConfigService.setOnUpdateErrorListener(before);
            assertEquals(List.of(-1), errors);
            // The failed answer also reaches the success listener, as false.
            assertFalse(done.get());
        } finally {
            ConfigService.removeOnResponseListener(listener);
        }
    }
}
