/*
 * Holds app-wide state and posts notifications. In onCreate the app stores its own instance,
 * registers activity lifecycle callbacks, creates the notification channel and initializes MMKV,
 * in that order. The callbacks save the most recently created or resumed activity in a shared
 * reference and set a static flag that marks the app as in the background. The static notify
 * method posts a notification on the channel created at startup.
 */
package com.brivevio;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.config.utilities.HTMLHelper;
import com.brivevio.activities.MainActivity;
import com.brivevio.services.MessageAppService;
import com.tencent.mmkv.MMKV;

import java.util.concurrent.atomic.AtomicReference;

public class AppGLTunnel extends Application {
    /**
     * Starts true, so the app counts as in the background until the first activity is created.
     * Only the lifecycle callbacks write it, with no synchronization.
     */
    private static boolean isAppInBackground = true;
    /**
     * Set on create and on resume, but never cleared on destroy, so it can still refer to a
     * finished activity.
     */
    private static final AtomicReference<Activity> activityAtomicReference = new AtomicReference<>();
    private static final AtomicReference<AppGLTunnel> appAtomicReference = new AtomicReference<>();
    private static final String CHANNEL_ID = "CHANNEL_ID_APP";

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that getAppInstance already returns this instance while the later
        // startup steps run.
        appAtomicReference.set(this);
        setScreenOrientation();
        createNotificationChannel();
        MMKV.initialize(this);
    }

    public static AppGLTunnel getAppInstance() {
        return appAtomicReference.get();
    }

    public static Activity getActivity() {
        return activityAtomicReference.get();
    }

    private void setActivity(final Activity activity) {
        activityAtomicReference.set(activity);
    }

    public static boolean isAppInBackground() {
        return isAppInBackground;
    }

    /**
     * Despite its name, this registers the lifecycle callbacks, and each call adds one more
     * registration.
     */
    public void setScreenOrientation() {

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                setActivity(activity);
                isAppInBackground = false;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Runs on every resume of any activity, so the service is asked to start again
                // each time.
                MessageAppService.startMessageAppService(getApplicationContext());
                setActivity(activity);
                isAppInBackground = false;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Switching between activities sets this briefly, until the next activity's resume
                // clears it.
                isAppInBackground = true;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityStopped (Activity activity) {}
        });
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this step.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            String name = getString(R.string.channel_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Tapping the notification opens MainActivity and auto-cancel removes it. Reusing a
     * notificationId replaces the earlier notification.
     */
    public static void notify(final Context context, final String title, final String message, final int notificationId) {

        Intent notifyIntent = new Intent(context, MainActivity.class);

        // Check for version
        PendingIntent pendingIntent = null;
        // Request code 1 is the same for every call, so all notifications share one pending
        // intent.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            pendingIntent = PendingIntent.getActivity(context, 1, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
        else pendingIntent = PendingIntent.getActivity(context, 1, notifyIntent, PendingIntent.FLAG_ONE_SHOT);

        // If the message is HTML, it is reduced to its displayed text; plain text passes through
        // unchanged.
        String content = HTMLHelper.isHtml(message)? String.valueOf(Html.fromHtml(message)) : message;
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID).
                setContentText(content).
                setContentTitle(title).
                setStyle(new NotificationCompat.BigTextStyle().bigText(content)).
                setContentIntent(pendingIntent).setChannelId(CHANNEL_ID).
                setAutoCancel(true).
                setSmallIcon(R.mipmap.ic_launcher_round).
                build();
        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
    }
}
