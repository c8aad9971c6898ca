/*
 * Checks the app's screens from the splash onward. loggedIn() launches SplashScreen through Host
 * and waits until MainActivity shows with the categories loaded. The tests then press views, menu
 * items and dialogs and read back text, colors, toasts and the values stored by ConfigHelper and
 * AndroidHelper. Some tests change the ApiServer's shared sample data and put it back in a finally
 * block, because the server outlives each test. configDialog() and pick() find the server list by
 * its title, and the text helpers search view trees for exact or timestamped text.
 */
package com.brivevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brivevio.activities.MainActivity;
import com.brivevio.activities.SplashScreen;
import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.config.services.ConfigService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pridevik.VpnStatus;
import com.trafi.anchorbottomsheetbehavior.AnchorBottomSheetBehavior;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void tearDown() {
        // VpnStatus keeps its state across tests, and one test here sets it to CONNECTED, so it is
        // reset before the screens are closed.
        VpnStatus.updateStateString("DISCONNECTED", "");
        Host.finishAll();
    }

    private static MainActivity loggedIn() throws Exception {
        // api() runs first, so api.base.url is set and consent is given before the splash starts.
        Host.api();
        Host.launch(SplashScreen.class);
        // Reaching MainActivity is not enough: the two categories must be loaded and the toolbar
        // title set before a test acts.
        Host.waitFor(() -> Host.current() instanceof MainActivity && ConfigHelper.getCategories().size() == 2);
        Host.waitFor(() -> "Brivevio VPN".equals(text(Host.current(), R.id.toolbar_title)));
        return (MainActivity) Host.current();
    }

    private static String text(Activity activity, int id) {
        // Casts the view found by id straight to TextView, so the id must name a TextView in the
        // activity's layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }




    private static Dialog configDialog() {
        // Returns null while the server list is not showing, which the choosing test uses to see
        // the list close.
        return Host.shown(R.id.titleConfig, "Select a server");
    }

    private static void pick(MainActivity main, String name) throws Exception {
        main.findViewById(R.id.configArea).performClick();
        // Waits for the row because the list may fill after the dialog appears; the dialog is
        // looked up again for the click rather than kept.
        Host.waitFor(() -> Host.row(configDialog().getWindow().getDecorView(), name) != null);
        Host.row(configDialog().getWindow().getDecorView(), name).performClick();
        Host.waitFor(() -> name.equals(text(main, R.id.configName)));
    }

    @Test
    public void startLogsInWithTheAssetTokenAndOpensMainWithTheConfigs() throws Exception {
        loggedIn();
        // The token matches the first customer's access_token in the sample data, the value the
        // refused-token test restores.
        assertEquals("access-token-sample", AndroidHelper.getToken());
        assertEquals(7, AndroidHelper.getUserId());
    }

    @Test
    public void aRefusedTokenShowsTheServersErrorAndClosesOnDismiss() throws Exception {
        // data() returns the live sample data, so changing the first customer's token here changes
        // what the server checks until the finally block restores it.
        JsonObject customer = Host.api().data().getAsJsonArray("customers").get(0).getAsJsonObject();
        customer.addProperty("access_token", "rotated");
        try {
            Activity splash = Host.launch(SplashScreen.class);
            Host.waitFor(() -> Host.shown(R.id.titleError, "Login error") != null);
            assertNotNull(Host.shown(R.id.messageError, "Invalid access token"));
            Host.shown(R.id.titleError, "Login error").findViewById(R.id.btnDialogClose).performClick();
            // Closing the error dialog must finish the splash.
            Host.waitFor(splash::isFinishing);
        } finally {
            customer.addProperty("access_token", "access-token-sample");
        }
    }

    @Test
    public void anAnswerWithNoConfigsShowsConfigNotFound() throws Exception {
        ApiServer api = Host.api();
        JsonArray configs = api.data().getAsJsonArray("configs");
        // Replaces the configs array with an empty one and keeps the old array to put back in the
        // finally block.
        api.data().add("configs", new JsonArray());
        try {
            Host.launch(SplashScreen.class);
            Host.waitFor(() -> Host.shown(R.id.titleError, "Config not found") != null);
        } finally {
            api.data().add("configs", configs);
        }
    }

    @Test
    public void aStoredLoginGoesStraightToMain() throws Exception {
        loggedIn();
        // finishAll ends the screens but leaves the stored login, so the next launch must land on
        // MainActivity.
        Host.finishAll();
        assertTrue(Host.launch(SplashScreen.class) instanceof MainActivity);
    }

    @Test
    public void theLookFollowsTheLayoutSettings() throws Exception {
        MainActivity main = loggedIn();
        // Compares fixed colors against the main background, the config name's text and, below,
        // the server dialog's card, and checks that the contact area is visible.
        assertEquals(0xFF0D47A1, ((ColorDrawable) main.findViewById(R.id.mainApp).getBackground()).getColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.areaContact).getVisibility());
        assertEquals(0xFFFFFFFF, ((TextView) main.findViewById(R.id.configName)).getCurrentTextColor());
        main.findViewById(R.id.configArea).performClick();
        assertEquals(0xFF0D47A1, ((CardView) configDialog().findViewById(R.id.cardSelectConfig)).getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void choosingAServerListsActiveConfigsInOrderStoresTheChoiceAndRefreshes() throws Exception {
        MainActivity main = loggedIn();
        main.findViewById(R.id.configArea).performClick();
        // Waits on SSL Direct because the list fills after the dialog opens.
        Host.waitFor(() -> Host.row(configDialog().getWindow().getDecorView(), "SSL Direct") != null);
        View list = configDialog().getWindow().getDecorView();
        // The rows that must not appear are checked by their text.
        assertNull(Host.row(list, "SSH Paused"));
        assertNull(Host.row(list, "Old server"));
        // getLocationOnScreen fills [x, y]; a smaller y is higher on screen, so the SSH category
        // must sit above OpenVPN and V2Ray.
        int[] location = new int[2];
        Host.textView(list, "SSH").getLocationOnScreen(location);
        int sshTop = location[1];
        Host.textView(list, "OpenVPN and V2Ray").getLocationOnScreen(location);
        assertTrue(sshTop < location[1]);

        long before = ConfigService.getLastUpdate();
        // The short sleep lets the clock move, so the update time set by the click can compare
        // strictly greater than the one read before.
        Thread.sleep(5);
        configDialog().findViewById(R.id.btnConfigUpdate).performClick();
        assertEquals("Looking for updates…", ShadowToast.getTextOfLatestToast());
        assertTrue(ConfigService.getLastUpdate() > before);

        // Picking a row must close the dialog, store config 13 as the default, and show its name
        // and mode on the main screen.
        Host.row(list, "SSL Direct").performClick();
        Host.waitFor(() -> configDialog() == null);
        assertEquals(13, ConfigHelper.getConfigDefault().getId());
        assertEquals("SSL Direct", text(main, R.id.configName));
        assertEquals("SSL_DIRECT", text(main, R.id.configMode));
    }

    @Test
    public void credentialsAreStrippedStoredAndCheckedBeforeBuild() throws Exception {
        MainActivity main = loggedIn();
        pick(main, "SSH Direct");
        EditText username = main.findViewById(R.id.configUsername);
        EditText password = main.findViewById(R.id.configPassword);
        // The field strips spaces and line breaks as text is set, so "de mo\n" reads back as
        // "demo" and is stored at once as the default config's username.
        username.setText("de mo\n");
        assertEquals("demo", username.getText().toString());
        assertEquals("demo", ConfigHelper.getConfigDefault().getUsername());

        // With an empty password, Build sets the password error; with the username also empty, it
        // sets the username error. No activity is started in either case.
        password.setText("");
        main.findViewById(R.id.btnVpnSetup).performClick();
        assertEquals("Enter the password", password.getError().toString());
        username.setText("");
        main.findViewById(R.id.btnVpnSetup).performClick();
        assertEquals("Enter the username", username.getError().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The input type is read before the first click, so the second click must restore exactly
        // that value.
        int hidden = password.getInputType();
        main.findViewById(R.id.ic_password_toggle).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        main.findViewById(R.id.ic_password_toggle).performClick();
        assertEquals(hidden, password.getInputType());
    }

    @Test
    public void aV2RayConfigAsksOnlyForTheUuidAndIsNotSupported() throws Exception {
        MainActivity main = loggedIn();
        pick(main, "V2Ray");
        // For this config the username field is hidden and the UUID field is shown.
        assertEquals(View.GONE, main.findViewById(R.id.usernameArea).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.uuidArea).getVisibility());
        main.findViewById(R.id.btnVpnSetup).performClick();
        assertEquals("Enter the UUID", ((EditText) main.findViewById(R.id.configUUID)).getError().toString());
        ((EditText) main.findViewById(R.id.configUUID)).setText("0b7b6d1e-6a43-4b2f-9c55-3f1f2d1b7a10");
        main.findViewById(R.id.btnVpnSetup).performClick();
        assertEquals("Config not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLoggerItemOpensAndClosesTheSheetWithTimedLines() throws Exception {
        MainActivity main = loggedIn();
        AnchorBottomSheetBehavior<View> sheet = AnchorBottomSheetBehavior.from(main.findViewById(R.id.bottomSheet));
        // The line is logged before the sheet opens, so it must appear among the sheet's
        // timestamped rows.
        VpnStatus.logInfo("line for the logger");
        // The first click on the logger item must give one sheet state and the second click
        // another.
        shadowOf(main).clickMenuItem(R.id.loggerItem);
        assertEquals(3, sheet.getState());
        Host.waitFor(() -> rowWithTextContaining(main.findViewById(R.id.appLogger), "] - line for the logger"));
        shadowOf(main).clickMenuItem(R.id.loggerItem);
        assertEquals(5, sheet.getState());
    }

    /**
     * Depth-first search for a TextView whose whole text has the [hh:mm:ss] - prefix and also
     * contains the given text; a line without the timestamp does not count.
     */
    private static boolean rowWithTextContaining(View view, String text) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString().matches("\\[\\d\\d:\\d\\d:\\d\\d] - .*") && ((TextView) view).getText().toString().contains(text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (rowWithTextContaining(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void clearingIsRefusedWhileConnectedAndOtherwiseRestartsAtTheSplash() throws Exception {
        MainActivity main = loggedIn();
        // Sets the shared state straight to CONNECTED without a tunnel; clearConfigApp must then
        // be refused with a toast, and clearApp must leave the token in place.
        VpnStatus.updateStateString("CONNECTED", "");
        shadowOf(main).clickMenuItem(R.id.clearConfigApp);
        assertEquals("Stop the connection first", ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.clearApp);
        assertEquals("access-token-sample", AndroidHelper.getToken());
        VpnStatus.updateStateString("DISCONNECTED", "");

        // With the state back to DISCONNECTED and a server chosen, clearing is allowed: main
        // finishes, the default config loses its name and SplashScreen is queued.
        pick(main, "SSH Proxy");
        shadowOf(main).clickMenuItem(R.id.clearConfigApp);
        assertTrue(main.isFinishing());
        assertNull(ConfigHelper.getConfigDefault().getName());
        assertEquals(SplashScreen.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // finishAll is used instead of dispatch, so the queued SplashScreen is never built; the
        // launch below starts a fresh one.
        Host.finishAll();

        // The token survived clearConfigApp, so the new launch lands on MainActivity; clearApp
        // then empties the token and finishes the screen.
        MainActivity again = (MainActivity) Host.launch(SplashScreen.class);
        shadowOf(again).clickMenuItem(R.id.clearApp);
        assertEquals("", AndroidHelper.getToken());
        assertTrue(again.isFinishing());
    }

    @Test
    public void backOpensTheExitDialogAndExitCloses() throws Exception {
        MainActivity main = loggedIn();
        // The back press must open the exit dialog rather than close Main, and the dialog's exit
        // button must finish it.
        main.onBackPressed();
        Dialog exit = Host.shown(R.id.dialogMessage, "Do you want to exit or minimize the app?");
        assertNotNull(exit);
        exit.findViewById(R.id.dialogBtnExit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void a401FromTheConfigDownloadShowsNotAuthorized() throws Exception {
        MainActivity main = loggedIn();
        // With the changed token, the config download must end in the Not authorized dialog on the
        // open main screen.
        AndroidHelper.setToken("revoked");
        ConfigService.start(main);
        Host.waitFor(() -> Host.shown(R.id.titleError, "Not authorized") != null);

        // A closed screen no longer hears the download's errors.
        Host.finishAll();
        // After the screens are gone, a second download is started from the Application context;
        // the test only needs the listener to be called.
        List<Boolean> updates = new ArrayList<>();
        ConfigService.OnUpdateSuccessListener listener = updates::add;
        ConfigService.addOnResponseListener(listener);
        try {
            ConfigService.start(RuntimeEnvironment.getApplication());
            Host.waitFor(() -> !updates.isEmpty());
        } finally {
            // Removed in the finally block so the listener is not kept into later tests.
            ConfigService.removeOnResponseListener(listener);
        }
    }
}
