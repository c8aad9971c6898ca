/*
 * Sets up the test host once per JVM and drives the app inside Robolectric the way the system
 * would. api() starts the ApiServer and readies the app, and ssh() adds the SshStandIn on top of
 * it. dispatch() turns the start and stop requests queued on the shadow application into real
 * activity and service lifecycles. The static services map and the activities and stopped lists
 * are shared by every method and outlive a single test, so finishAll() must run after each test to
 * empty them. waitFor() repeats dispatch() and the main looper until a condition holds, and
 * current, dialog, shown, textView and row read the resulting screens.
 */
package com.brivevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.ApiServer;
import standin.SshStandIn;

/**
 * The host's part, for the tests and the start: the stand-ins on loopback with the sample data,
 * the app's api.base.url setting pointed at them, Retrofit answering on the main looper as on
 * Android, VPN consent given, the app's native programs installed, and the activities and
 * services that the app starts run as the system would run them.
 */
public final class Host {
    /**
     * Created on the first api() call and kept for the whole JVM, so every test reuses one server
     * on port 18080.
     */
    private static ApiServer apiServer;
    /**
     * Built lazily by ssh(), after api(), from the same ApiServer.
     */
    private static SshStandIn sshStandIn;
    /**
     * Running services keyed by class name, so a second start of the same class reaches the
     * existing instance, as Android keeps one instance per service class.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Back stack of built activities, oldest first; the last entry is the front.
     */
    public static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * The entries of activities that have already been paused and stopped; dispatch and finishAll
     * check it so that no controller is stopped twice or destroyed without being stopped.
     */
    private static final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();

    private Host() {
    }

    /**
     * Only the first call starts the server and sets api.base.url. The lines after the null check
     * run on every call because each test gets a fresh Application, whose nativeLibraryDir and VPN
     * consent must be set again.
     */
    public static synchronized ApiServer api() throws Exception {
        if (apiServer == null) {
            apiServer = new ApiServer(Path.of("stubs/server/sample-data.json"), 18080);
            apiServer.start();
            System.setProperty("api.base.url", apiServer.baseUrl());
            // Retrofit picks the Android platform, which answers on the main looper, by this name.
            String vmName = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            // Loading the class with initialize set to true runs its static setup now, while the
            // name reads Dalvik; the real name is put back straight after, so the rest of the JVM
            // sees it.
            Class.forName("retrofit2.Platform", true, Host.class.getClassLoader());
            System.setProperty("java.vm.name", vmName);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Points the app's native library directory at target/native, made absolute so it does not
        // depend on the working directory.
        app.getApplicationInfo().nativeLibraryDir = Path.of("target/native").toAbsolutePath().toString();
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent screen is started.
        ShadowVpnService.setPrepareResult(null);
        return apiServer;
    }

    public static synchronized SshStandIn ssh() throws Exception {
        // api() comes first, because the SshStandIn is built from apiServer.
        api();
        if (sshStandIn == null)
            sshStandIn = new SshStandIn(apiServer);
        return sshStandIn;
    }

    /** Starts the activities and services that the app asked for, and ends stopped services. */
    @SuppressWarnings("unchecked")
    public static void dispatch() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Explicit stopService calls are handled first, so a service stopped and started again in
        // one round is destroyed before the start below builds a fresh instance. A stop for a
        // class that was never started here finds nothing in the map and is ignored.
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null)
                service.destroy();
        }
        // Iterates over a copy because matching services are removed from the map inside the loop;
        // isStoppedBySelf catches services that ended themselves with stopSelf.
        for (ServiceController<? extends Service> service : new ArrayList<>(services.values()))
            if (shadowOf(service.get()).isStoppedBySelf()) {
                services.values().remove(service);
                service.destroy();
            }
        // Each queued start reuses the running controller, or builds and creates a new one from
        // the intent's class name. It then delivers onStartCommand with flags 0 and start id 1.
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        // The queue is read again on each pass, so an activity started from another one's create
        // or resume during setup() is built in this same loop.
        while ((intent = app.getNextStartedActivity()) != null) {
            // Intents without a component name no class to build, so they are dropped.
            if (intent.getComponent() == null)
                continue;
            // Everything under the new activity is paused and stopped once; recording it in
            // stopped makes later launches skip it.
            for (ActivityController<? extends Activity> below : activities)
                if (!stopped.contains(below)) {
                    below.pause().stop();
                    stopped.add(below);
                }
            // setup() takes the new activity through create, start and resume before it goes on
            // top of the stack.
            activities.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
        }
        // Finished activities are swept after the launches, over a copy since entries are removed.
        // For example, with [Main, Other] where Other finishes, Other is stopped and destroyed and
        // Main is left on top. Main is in stopped, so it is taken out, restarted and resumed. With
        // [Splash, Main] where Splash finishes, Main was never stopped, so nothing is restarted.
        for (ActivityController<? extends Activity> activity : new ArrayList<>(activities))
            if (activity.get().isFinishing()) {
                activities.remove(activity);
                // Only an activity that is still running is paused and stopped; one already in
                // stopped goes straight to destroy.
                if (!stopped.remove(activity))
                    activity.pause().stop();
                activity.destroy();
                // The activity below comes back to the front.
                if (!activities.isEmpty() && stopped.remove(activities.get(activities.size() - 1)))
                    activities.get(activities.size() - 1).restart().resume();
            }
    }

    /**
     * Returns the running instance of that class, or null when it was never started or dispatch
     * has already destroyed it.
     */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    /** Starts an activity as the launcher does and runs what it starts; returns the front one. */
    public static Activity launch(Class<? extends Activity> type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // NEW_TASK is added because the start comes from the Application rather than from an
        // activity.
        app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // dispatch() builds the activity and every activity it starts at once, so current() sees
        // the resulting front, for example MainActivity when the splash moves straight on.
        dispatch();
        return current();
    }

    /** The activity in front, or null when the app has closed. */
    public static Activity current() {
        // Walks from the top down, skipping entries that are finishing or destroyed but that
        // dispatch has not yet swept.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed())
                return activity;
        }
        return null;
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        // Only the most recent dialog is checked; once it has been dismissed the result is null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A dialog on screen whose view with that id shows the text, or null. */
    public static Dialog shown(int id, String text) {
        // Scans every dialog shown so far, so dialogs can be told apart by their content. The text
        // match is a substring, so a longer message also matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.findViewById(id);
            if (dialog.isShowing() && view instanceof TextView && ((TextView) view).getText().toString().contains(text))
                return dialog;
        }
        return null;
    }

    /** The visible TextView under root that shows exactly the text, or null. */
    public static View textView(View root, String text) {
        // A view that is INVISIBLE or GONE hides its whole subtree from the search.
        if (root.getVisibility() != View.VISIBLE)
            return null;
        // Searches depth-first, parent before children, and the first match wins; unlike shown(),
        // the text must match exactly.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The clickable row (a list item, a button) that shows the text, or null. */
    public static View row(View root, String text) {
        // Climbs from the matching text to the nearest ancestor with a click listener, such as
        // from a label to its list row; the result is null when no text matches.
        View row = textView(root, text);
        while (row != null && !row.hasOnClickListeners())
            row = (View) row.getParent();
        return row;
    }

    /** Ends what the app left running, as the system does when its process goes. */
    public static void finishAll() {
        // Activities already stopped are only destroyed; the rest are paused and stopped first, so
        // each one gets the full lifecycle.
        for (ActivityController<? extends Activity> activity : activities) {
            if (!stopped.contains(activity))
                activity.pause().stop();
            activity.destroy();
        }
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
        // The lists are static and would carry controllers into the next test in the same JVM if
        // they were not cleared.
        activities.clear();
        stopped.clear();
        services.clear();
    }

    /** Runs the main looper and the host until the condition holds, for at most fifteen seconds. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        waitFor(15000, condition);
    }

    public static void waitFor(long millis, BooleanSupplier condition) throws Exception {
        // The deadline is measured in wall-clock time, not on the looper's clock.
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before any work, so a condition that already holds returns at
        // once without dispatching.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Started components are created first, as the system queues them at once; the main
            // looper's clock goes on with the real one, so delayed work comes due.
            dispatch();
            // Each round moves the paused main looper forward by 10 ms and runs the work that is
            // due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The app may interrupt the main thread (a stop runs there); Android's looper goes on.
            Thread.interrupted();
            Thread.sleep(10);
        }
    }
}
