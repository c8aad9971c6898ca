/*
 * Robolectric tests of the checks around a connection: the user check dialog, the connection
 * limit, customer validation, server messages, the quick settings tile, socket login and
 * CheckUser's reply handling. Most tests start from AppSteps.mainWithDefault and change the API
 * server's data in place between steps, so later replies reflect each change. tearDown stops any
 * tunnel left running and finishes the activities, so each test starts disconnected. Where a test
 * must show that something did not happen, a short sleep followed by an always-true wait gives
 * pending work time before the assertion.
 */
package com.brivevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.service.quicksettings.Tile;
import android.widget.TextView;

import com.brivevio.activities.MainActivity;
import com.brivevio.services.CustomerValidate;
import com.brivevio.services.MessageAppService;
import com.brivevio.services.QSTileService;
import com.brivevio.utilities.SocketLogin;
import com.brivevio.utilities.checker.CheckUser;
import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.config.services.ConfigAppService;
import com.config.utilities.JsonParser;
import com.google.gson.JsonObject;
import com.pridevik.VpnStatus;
import com.service.VPNService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChecksTest {

    @After
    public void tearDown() throws Exception {
        // The setup button toggles the tunnel, so one tap while active stops it; waiting for
        // DISCONNECTED keeps the next test from starting mid-disconnect.
        if (VpnStatus.isVPNActive()) {
            Host.current().findViewById(R.id.btnVpnSetup).performClick();
            Host.waitFor(() -> VpnStatus.getLastState().equals("DISCONNECTED"));
        }
        Host.finishAll();
    }



    @Test
    public void validateShowsTheExpiryMessageOrTheMissingDataError() throws Exception {
        MainActivity main = AppSteps.mainWithDefault(11, "demo", "demo-pass");
        shadowOf(main).clickMenuItem(R.id.validateItem);
        // The check answers after the tap, so the test waits for the dialog whose message holds
        // "Usuario: demo".
        Host.waitFor(() -> Host.shown(R.id.messageSuccess, "Usuario: demo") != null);
        String message = ((TextView) Host.shown(R.id.messageSuccess, "Usuario: demo").findViewById(R.id.messageSuccess)).getText().toString();
        // Connections print as two-digit count and limit, here 01|02.
        assertTrue(message, message.contains("Expira em: 2027-01-31") && message.contains("Dias: 47") && message.contains("Conexoes: 01|02"));

        Config noUrl = ConfigHelper.getConfigDefault();
        // With an empty check URL, validate only reports the missing data in a toast.
        noUrl.setUrl_check_user("");
        ConfigHelper.setConfigDefault(noUrl);
        shadowOf(main).clickMenuItem(R.id.validateItem);
        assertEquals("No check URL or username for this config", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterConnectingTooManyConnectionsKillTheUserAndStopTheTunnel() throws Exception {
        ApiServer api = Host.api();
        AppSteps.mainWithDefault(11, "crowded", "crowded-pass").findViewById(R.id.btnVpnSetup).performClick();
        // The wait ends only once the server has recorded a kill for the account and the tunnel is
        // down.
        Host.waitFor(() -> api.account("crowded").has("kills") && VpnStatus.getLastState().equals("DISCONNECTED"));
        api.account("crowded").remove("kills");
        // With the kill record gone and three connections on the account, the error dialog titled
        // Connection limit must appear.
        api.account("crowded").addProperty("count_connection", 3);
        Host.waitFor(() -> Host.shown(R.id.titleError, "Connection limit") != null);
    }

    @Test
    public void afterConnectingAnInactiveCustomerStopsTheTunnelAsAnInvalidDevice() throws Exception {
        // The customer object is edited in place, so the server's next replies carry the new
        // status; finally puts ACTIVE back for later tests.
        JsonObject customer = Host.api().data().getAsJsonArray("customers").get(0).getAsJsonObject();
        AppSteps.mainWithDefault(12, "demo", "demo-pass").findViewById(R.id.btnVpnSetup).performClick();
        Host.waitFor(() -> VpnStatus.getLastState().equals("CONNECTED"));
        customer.addProperty("status", "INACTIVE");
        try {
            // The next start runs the checks again, now against the inactive customer.
            Host.current().findViewById(R.id.btnVpnSetup).performClick();
            Host.waitFor(() -> VpnStatus.getLastState().equals("DISCONNECTED"));
            Host.current().findViewById(R.id.btnVpnSetup).performClick();
            Host.waitFor(() -> Host.shown(R.id.titleError, "Invalid device") != null);
            Host.waitFor(() -> VpnStatus.getLastState().equals("DISCONNECTED"));
        } finally {
            customer.addProperty("status", "ACTIVE");
        }

        // An answer without data, as an error reply, says nothing against the customer.
        String base = System.getProperty("api.base.url");
        // Pointing the base URL at user/check/ gives the validation request a reply without data;
        // finally restores the base URL.
        System.setProperty("api.base.url", base + "user/check/");
        try {
            AtomicReference<Boolean> valid = new AtomicReference<>();
            new CustomerValidate(RuntimeEnvironment.getApplication()).start(valid::set);
            Host.waitFor(() -> valid.get() != null);
            // Without data, the customer counts as valid.
            assertTrue(valid.get());
        } finally {
            System.setProperty("api.base.url", base);
        }
    }

    @Test
    public void serverMessagesShowByTypeOnceAndAsANotificationInTheBackground() throws Exception {
        ApiServer api = Host.api();
        MainActivity main = AppSteps.mainWithDefault(12, "demo", "demo-pass");
        // Messages are handled by MessageAppService, so the test waits until it runs before any
        // download.
        Host.waitFor(() -> Host.service(MessageAppService.class) != null);
        // A layout download, as the refresh button or a connection makes, brings the message.
        ConfigAppService.start(main);
        Host.waitFor(() -> Host.shown(R.id.messageSuccess, "Welcome to Brivevio") != null);
        // A second download with the same message must not open another dialog; the count taken
        // here is compared after it.
        int shown = ShadowDialog.getShownDialogs().size();
        ConfigAppService.start(main);
        Thread.sleep(300);
        Host.waitFor(() -> true);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        setting(api, "app_message_type", "3");
        setting(api, "app_message_text", "Tunnel message");
        ConfigAppService.start(main);
        Thread.sleep(300);
        Host.waitFor(() -> true);
        // Type 3 is not shown after a layout download; it appears only once the tunnel is started.
        assertNull(Host.shown(R.id.messageSuccess, "Tunnel message"));
        main.findViewById(R.id.btnVpnSetup).performClick();
        Host.waitFor(() -> Host.shown(R.id.messageSuccess, "Tunnel message") != null);

        setting(api, "app_message_type", "2");
        setting(api, "app_message_text", "Background alert");
        // Pausing the last activity puts the app in the background, where a type 2 message arrives
        // as notification 15 instead of a dialog.
        Host.activities.get(Host.activities.size() - 1).pause();
        ConfigAppService.start(main);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> shadowOf(notifications).getNotification(15) != null);
        Host.activities.get(Host.activities.size() - 1).resume();
        // The first message's type and text are put back for the tests that follow.
        setting(api, "app_message_type", "1");
        setting(api, "app_message_text", "Welcome to <b>Brivevio</b>");
    }

    private static void setting(ApiServer api, String name, String value) {
        // Every app_config entry with that name gets the value, edited in the server's data in
        // place.
        for (var setting : api.data().getAsJsonArray("app_config"))
            if (setting.getAsJsonObject().get("name").getAsString().equals(name))
                setting.getAsJsonObject().addProperty("value", value);
    }

    @Test
    public void theTileShowsTheAppOrConfigAndStartsOrStopsTheTunnel() throws Exception {
        AppSteps.mainWithDefault(13, "demo", "demo-pass");
        QSTileService tile = Robolectric.buildService(QSTileService.class).create().get();
        tile.onStartListening();
        // While idle, the tile is inactive and carries the app's label.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("Brivevio VPN", tile.getQsTile().getLabel().toString());

        // A non-null prepare result means VPN consent is still needed, so a tap only toasts and no
        // VPNService runs; Host.dispatch runs first so that a queued start would show.
        ShadowVpnService.setPrepareResult(new android.content.Intent());
        tile.onClick();
        assertEquals("Open the app once to allow the VPN first", ShadowToast.getTextOfLatestToast());
        Host.dispatch();
        assertNull(Host.service(VPNService.class));

        // A null result means the VPN is prepared: the tap connects, and the label switches to the
        // chosen config's name, SSL Direct for id 13.
        ShadowVpnService.setPrepareResult(null);
        tile.onClick();
        Host.waitFor(() -> VpnStatus.getLastState().equals("CONNECTED") && tile.getQsTile().getState() == Tile.STATE_ACTIVE);
        assertEquals("SSL Direct", tile.getQsTile().getLabel().toString());
        // A tap while active disconnects, and the tile returns to inactive.
        tile.onClick();
        Host.waitFor(() -> VpnStatus.getLastState().equals("DISCONNECTED") && tile.getQsTile().getState() == Tile.STATE_INACTIVE);
        // Robolectric cannot destroy a TileService: its listener is removed as onDestroy would.
        VpnStatus.removeStateListener(tile);
    }

    @Test
    public void socketLoginWorksPlainAndInsideTlsWithPayload() throws Exception {
        Host.ssh();
        String payload = "CONNECT [host_port] HTTP/1.1[crlf]Host: [host][crlf][crlf]";
        // Ports 8890, 8891 and 8892 give a plain socket, one that sends the payload first, and one
        // that also uses the given SNI. Each must log in as user 7 and load ten configs.
        for (SocketLogin socket : new SocketLogin[]{new SocketLogin(null, null, "127.0.0.1", 8890),
                new SocketLogin(payload, null, "127.0.0.1", 8891), new SocketLogin(payload, "sni.example.test", "127.0.0.1", 8892)}) {
            JsonObject login = JsonParser.jsonObject(socket.login("access-token-sample", "device", "{}"));
            assertEquals(7, login.getAsJsonObject("data").get("id").getAsInt());
            JsonObject configs = JsonParser.jsonObject(socket.loadConfig("access-token-sample", "device", "{}", "7"));
            assertEquals(10, configs.getAsJsonObject("data").getAsJsonArray("results").size());
        }
    }

    @Test
    public void checkUserRepliesShowTheErrorRetryWhenUnreadableAndLimitOnlyAboveTheLimit() throws Exception {
        Host.api();
        Config config = new Config();
        config.setConfig_mode("SSH_DIRECT");
        ConfigHelper.setConfigDefault(config);
        List<String> seen = new ArrayList<>();
        CheckUser check = new CheckUser(RuntimeEnvironment.getApplication(), "http://127.0.0.1:18080/api/user", "demo");
        check.setOnExpirationDate(seen::add);
        check.setOnLimitAccess((limit, connected) -> seen.add(limit + "/" + connected));
        // A reply over the limit: 3 connections against a limit of 2, with 5 days left.
        String overLimit = "{\"limit_connection\":2,\"count_connection\":3,\"expiration_days\":5,\"expiration_date\":\"2027-01-01\"}";

        // A stored limiter flag of null reads as off.
        AndroidHelper.storeData("APP_CONFIG", "{\"app_limiter_is_active\":null}");
        com.config.helper.AppConfigHelper.init();
        // With the limiter off, only the expiry message arrives, and days print with two digits as
        // 05.
        check.onResponseListener(overLimit);
        assertEquals(1, seen.size());
        assertTrue(seen.remove(0).contains("Dias: 05"));
        AndroidHelper.storeData("APP_CONFIG", "{\"app_limiter_is_active\":\"1\"}");
        com.config.helper.AppConfigHelper.init();

        // An error reply shows its text after a fixed prefix in a toast; neither callback runs.
        check.onResponseListener("{\"error\":\"User blocked\"}");
        assertEquals("User check failed: User blocked", ShadowToast.getTextOfLatestToast());
        assertTrue(seen.isEmpty());

        check.onResponseListener(overLimit);
        // With the limiter on, the limit callback comes first as limit/connected, then the expiry
        // message with count|limit as 03|02.
        assertEquals("2/3", seen.get(0));
        assertTrue(seen.get(1).contains("Dias: 05") && seen.get(1).contains("Conexoes: 03|02"));

        // An unreadable reply asks again, at most ten times in all.
        seen.clear();
        // Twelve unreadable replies start at most ten new requests. Each of those gets a readable
        // reply that adds one line with Usuario, so counting those lines counts the retries.
        for (int i = 0; i < 12; i++)
            check.onResponseListener("not json");
        Host.waitFor(() -> seen.stream().filter(line -> line.contains("Usuario")).count() == 10);
        // The pause and the always-true wait let any eleventh reply arrive before the final count.
        Thread.sleep(300);
        Host.waitFor(() -> true);
        assertEquals(10, seen.stream().filter(line -> line.contains("Usuario")).count());

        // A kill reply with neither success nor error asks again, ten requests in all, and then
        // reports once.
        List<Boolean> kills = new ArrayList<>();
        // Against this base URL the kill reply lacks both fields, so the listener must end up with
        // exactly one false after the retries.
        CheckUser lost = new CheckUser(RuntimeEnvironment.getApplication(), "http://127.0.0.1:18080/api", "demo");
        lost.setOnKillUser(kills::add);
        lost.killUser();
        Host.waitFor(() -> !kills.isEmpty());
        Thread.sleep(300);
        Host.waitFor(() -> true);
        assertEquals(List.of(false), kills);
    }
}
