/*
 * Background service that reacts when the VPN reports a successful start. Its receiver listens for
 * the app's activity broadcast and, on the start-success state, queues a user check and a quiet
 * config refresh on the handler, then validates the customer. A failed user check or an invalid
 * customer stops the VPN tunnel. An invalid customer is reported by notification while the app is
 * in the background, and otherwise by an error dialog on the current activity. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.brivevio.services;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.pridevik.receiver.AppActions;
import com.brivevio.AppGLTunnel;
import com.brivevio.R;
import com.brivevio.dialogs.DialogError;
import com.brivevio.fragments.utils.ConfigDialog;
import com.brivevio.utilities.Utils;
import com.brivevio.utilities.checker.ManagerCheckUser;

public class CheckerUserService extends Service {
    private ReceiveMessageHandler messageHandler;
    private Handler handler;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (messageHandler != null) {
            // Clearing the field after unregistering keeps a second onDestroy from unregistering
            // the same receiver twice.
            unregisterReceiver(messageHandler);
            messageHandler = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread for onCreate.
        if (handler == null)
            handler = new Handler();
        if (messageHandler == null)
            messageHandler = new ReceiveMessageHandler();
        IntentFilter filter = new IntentFilter(AppActions.BROADCAST_ACTION_ACTIVITY);
        // Registered as not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, messageHandler, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void executeCheckUser() {
        Config configDefault = ConfigHelper.getConfigDefault();
        // The check runs against the current activity with the default config's check URL and
        // username.
        ManagerCheckUser managerCheckUser = new ManagerCheckUser(
                AppGLTunnel.getActivity(),
                configDefault.getUrl_check_user(),
                configDefault.getUsername()
        );
        managerCheckUser.setStopVpn(() -> Utils.stopVpnTunnel(getApplicationContext()));
        managerCheckUser.start();
    }

    private void startValidate() {
        new CustomerValidate(getApplicationContext()).start(valid -> {
            if (valid)
                return;
            Utils.stopVpnTunnel(getApplicationContext());
            if (AppGLTunnel.isAppInBackground()) {
                // While the app is in the background, a notification is used instead of a dialog.
                AppGLTunnel.notify(getApplicationContext(), getString(R.string.invalid_device), getString(R.string.invalid_device_text), 20);
                return;
            }
            try {
                Activity activity = AppGLTunnel.getActivity();
                new DialogError(activity).create(getString(R.string.invalid_device), getString(R.string.invalid_device_text));
            } catch (Exception e) {
                AppGLTunnel.notify(getApplicationContext(), getString(R.string.invalid_device), getString(R.string.invalid_device_text), 20);
            }
        });
    }

    public class ReceiveMessageHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            // A missing "key" extra reads as 0, which matches no handled state, so the broadcast
            // is ignored.
            int state = intent.getIntExtra("key", 0);
            if (state == AppActions.MSG_STATE_START_SUCCESS) {
                handler.post(CheckerUserService.this::executeCheckUser);
                handler.post(() -> ConfigDialog.getUpdates(context, false));
                startValidate();
            }
        }
    }

    public static void startServiceCheckUser(Context context) {
        context.startService(new Intent(context, CheckerUserService.class));
    }

    public static void stopServiceCheckUser(Context context) {
        context.stopService(new Intent(context, CheckerUserService.class));
    }
}
