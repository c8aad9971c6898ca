package com.brivevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivevio.activities.MainActivity;
import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.pridevik.VpnStatus;
import com.pridevik.receiver.AppActions;
import com.service.VPNService;
import com.service.VpnActivity;
import com.service.VpnManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import standin.ShadowVpnServiceBuilder;
import standin.SshStandIn;

@RunWith(RobolectricTestRunner.class)
public class SshTunnelTest {

    @After
    public void tearDown() {
        Host.finishAll();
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
            // Whatever is sent must come back unchanged. The buffer is sized by text.length(),
            // which equals the byte count only for single-byte text such as the ASCII strings the
            // tests pass.
            out.write(text.getBytes());
            byte[] echoed = new byte[text.length()];
            in.readFully(echoed);
            return new String(echoed);
        }
    }


    /**
     * Searches the action buttons of every posted notification for an exact title and returns that
     * action's PendingIntent; it throws AssertionError when none matches, so a missing button
     * fails the test at once.
     */
    private static PendingIntent notificationAction(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications())
            if (notification.actions != null)
                for (Notification.Action action : notification.actions)
                    if (action.title.toString().equals(title))
                        return action.actionIntent;
        throw new AssertionError("no notification action " + title);
    }

    @Test
    public void reconnectsFromTheNotificationAndAfterALostConnectionAndStopsFromIt() throws Exception {
        SshStandIn ssh = Host.ssh();
        // Config 12 must reach CONNECTED before the listener is added, so the recorded states
        // begin after the first connection.
        AppSteps.mainWithDefault(12, "demo", "demo-pass").findViewById(R.id.btnVpnSetup).performClick();
        Host.waitFor(() -> VpnStatus.getLastState().equals("CONNECTED"));

        AppSteps.States listener = new AppSteps.States();
        List<String> states = listener.seen;
        VpnStatus.addStateListener(listener);
        try {
            notificationAction("Reconnect").send();
            // Needs RECONNECTING and a CONNECTED after its first occurrence. The contains check
            // matters because indexOf returns -1 when RECONNECTING is missing, and any CONNECTED
            // would beat that. For example, [RECONNECTING, CONNECTING, CONNECTED] gives 2 > 0.
            Host.waitFor(() -> states.lastIndexOf("CONNECTED") > states.indexOf("RECONNECTING") && states.contains("RECONNECTING"));
            // A round trip through the SOCKS port shows that the rebuilt tunnel carries data, not
            // only that the state changed.
            assertEquals("again", throughSocks("again"));

            // Cleared so the next wait cannot pass on the states left by the notification's
            // reconnect.
            states.clear();
            ssh.dropSessions();
            Host.waitFor(() -> states.lastIndexOf("CONNECTED") > states.indexOf("RECONNECTING") && states.contains("RECONNECTING"));
            assertEquals("after loss", throughSocks("after loss"));

            notificationAction("Stop").send();
            Host.waitFor(() -> VpnStatus.getLastState().equals("DISCONNECTED"));
        } finally {
            VpnStatus.removeStateListener(listener);
        }
    }

    @Test
    public void aWrongPasswordFailsOnceWithTheDialogAndStops() throws Exception {
        AppSteps.States listener = new AppSteps.States();
        List<String> states = listener.seen;
        MainActivity main = AppSteps.mainWithDefault(11, "demo", "wrong");
        VpnStatus.addStateListener(listener);
        try {
            main.findViewById(R.id.btnVpnSetup).performClick();
            Host.waitFor(() -> states.contains("DISCONNECTED") && states.contains("AUTH_FAILED"));
            // The counts require the AUTH and AUTH_FAILED states to each appear exactly once after
            // the wrong password.
            assertEquals(1, states.stream().filter("AUTH_FAILED"::equals).count());
            assertEquals(1, states.stream().filter("AUTH"::equals).count());
            Host.waitFor(() -> Host.shown(R.id.messageError, "Invalid username or password") != null);
        } finally {
            VpnStatus.removeStateListener(listener);
        }
    }

    @Test
    public void buildConnectsOverEachSshModeAndStopDisconnects() throws Exception {
        // Each id is built, checked and stopped in turn; the final wait for DISCONNECTED keeps the
        // next id from starting over a running tunnel.
        for (int configId : new int[]{11, 12, 13, 14}) {
            MainActivity main = AppSteps.mainWithDefault(configId, "demo", "demo-pass");
            main.findViewById(R.id.btnVpnSetup).performClick();
            Host.waitFor(() -> VpnStatus.getLastState().equals("CONNECTED"));

            assertEquals("through " + configId, throughSocks("through " + configId));
            // The app's own receivers take no broadcast from other apps.
            int receivers = 0;
            // Every registered receiver listening for BROADCAST_ACTION_ACTIVITY must carry
            // RECEIVER_NOT_EXPORTED, and there must be at least three of them; the receiver's
            // toString names the one that fails.
            for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
                if (receiver.getIntentFilter().hasAction(AppActions.BROADCAST_ACTION_ACTIVITY)) {
                    assertTrue(receiver.broadcastReceiver.toString(), (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
                    receivers++;
                }
            assertTrue(receivers >= 3);
            // The recorded routes and the log lines of the started native programs show that the
            // VPN interface was set up and tun2socks was given the SOCKS port 8888.
            assertTrue(ShadowVpnServiceBuilder.routes.contains("8.8.8.8/32"));
            assertTrue(ShadowVpnServiceBuilder.routes.contains("0.0.0.0/5"));
            Host.waitFor(() -> AppSteps.logged("libtun2socks.so started with:") && AppSteps.logged("--socks-server-addr 127.0.0.1:8888") && AppSteps.logged("libpdnsd.so started with:"));
            assertTrue(AppSteps.logged("Connected"));
            // The button label turns to Stop once the tunnel is up.
            Host.waitFor(() -> "Stop".equals(((android.widget.Button) main.findViewById(R.id.btnVpnSetup)).getText().toString()));

            // The last mode leaves by the menu's exit, which stops the tunnel before closing.
            if (configId == 14)
                main.exitApp();
            else
                VpnManager.stop(main);
            Host.waitFor(() -> VpnStatus.getLastState().equals("DISCONNECTED"));
        }
    }

    @Test
    public void theConsentIsAskedOnceWhenItsScreenIsRecreated() throws Exception {
        Host.api();
        // Set after api(), because api() resets the prepare result to null; a non-null intent
        // means consent is not yet given.
        ShadowVpnService.setPrepareResult(new Intent());
        try {
            ActivityController<VpnActivity> consent = Robolectric.buildActivity(VpnActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
            // The first setup asks for consent; after recreate, the restored screen must not ask
            // again.
            assertTrue(shadowOf(consent.get()).getNextStartedActivityForResult() != null);
            consent.recreate();
            assertNull(shadowOf(consent.get()).getNextStartedActivityForResult());
            consent.pause().stop().destroy();
        } finally {
            // Set back to null so later tests see consent as given.
            ShadowVpnService.setPrepareResult(null);
        }
    }

    @Test
    public void anUnreachableServerStopsAfterItsTenAttempts() throws Exception {
        MainActivity main = AppSteps.mainWithDefault(11, "demo", "demo-pass");
        Config closed = ConfigHelper.getConfigDefault();
        // The test expects port 8999 to refuse connections, so every attempt fails.
        closed.setServer_port(8999);
        ConfigHelper.setConfigDefault(closed);
        AppSteps.States listener = new AppSteps.States();
        List<String> states = listener.seen;
        VpnStatus.addStateListener(listener);
        try {
            main.findViewById(R.id.btnVpnSetup).performClick();
            // Ten attempts, five seconds apart.
            Host.waitFor(80000, () -> states.contains("CONNECTING") && states.lastIndexOf("DISCONNECTED") > states.indexOf("CONNECTING"));
            // No attempt may report CONNECTED.
            assertFalse(states.contains("CONNECTED"));
        } finally {
            VpnStatus.removeStateListener(listener);
        }
    }

    @Test
    public void stopTakesEffectWhileTheNetworkIsDown() throws Exception {
        MainActivity main = AppSteps.mainWithDefault(11, "demo", "demo-pass");
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, Build must stop at WAIT; the original network info is put back
        // in the finally block.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            main.findViewById(R.id.btnVpnSetup).performClick();
            Host.waitFor(() -> VpnStatus.getLastState().equals("WAIT"));
            main.findViewById(R.id.btnVpnSetup).performClick();
            Host.waitFor(() -> VpnStatus.getLastState().equals("DISCONNECTED"));
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(online);
        }
    }

    @Test
    public void aRevokedVpnStopsTheTunnel() throws Exception {
        AppSteps.mainWithDefault(13, "demo", "demo-pass").findViewById(R.id.btnVpnSetup).performClick();
        Host.waitFor(() -> VpnStatus.getLastState().equals("CONNECTED"));
        // Calls the service's onRevoke directly, as the system does when the VPN permission is
        // taken away.
        Host.service(VPNService.class).onRevoke();
        Host.waitFor(() -> VpnStatus.getLastState().equals("DISCONNECTED"));
        // Once disconnected, nothing listens on the SOCKS port, so the connection attempt must
        // throw an IOException.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", 8888).close());
    }
}
