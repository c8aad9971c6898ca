/*
 * Service that shows the app's message dialog after the VPN starts and after a config response. It
 * registers two listeners in onCreate: a broadcast receiver for the app's activity broadcast and a
 * ConfigAppService response listener. It removes both in onDestroy. Dialogs are posted to the
 * handler and use the current activity when there is one, or else the application context.
 */
package com.brivevio.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.config.services.ConfigAppService;
import com.pridevik.receiver.AppActions;
import com.brivevio.AppGLTunnel;
import com.brivevio.R;
import com.brivevio.dialogs.DialogMessageManager;

import es.dmoral.toasty.Toasty;

public class MessageAppService extends Service implements ConfigAppService.OnResponseListener {
    private Handler handler;
    private ReceiveMessageHandler messageHandler;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (handler == null)
            handler = new Handler();
        if (messageHandler == null)
            messageHandler = new ReceiveMessageHandler();
        IntentFilter filter = new IntentFilter(AppActions.BROADCAST_ACTION_ACTIVITY);
        ContextCompat.registerReceiver(this, messageHandler, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Registering with ConfigAppService makes onResponse run for each config fetch while this
        // service is alive.
        ConfigAppService.addOnResponseListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (messageHandler != null) {
            unregisterReceiver(messageHandler);
            messageHandler = null;
        }
        // Removing the listener keeps ConfigAppService from calling back into a destroyed service.
        ConfigAppService.removeOnResponseListener(this);
    }

    /**
     * Prefers the foreground activity so the dialog can attach to its window, and falls back to
     * the application context when none is set.
     */
    private Context getContext() {
        Context context = AppGLTunnel.getActivity();
        if (context == null)
            context = AppGLTunnel.getAppInstance().getApplicationContext();
        return context;
    }

    private void showMessage() {
        handler.post(() -> DialogMessageManager.show(getContext()));
    }

    @Override
    public void onResponse(boolean success) {
        // The message is shown on every response; only the toast depends on success.
        if (success)
            Toasty.success(getApplicationContext(), R.string.settings_updated, Toast.LENGTH_SHORT).show();
        showMessage();
    }

    public class ReceiveMessageHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            int state = intent.getIntExtra("key", 0);
            // Any state other than start-success clears the VPN message flag, so the VPN message
            // can be shown again on the next successful start.
            if (state == AppActions.MSG_STATE_START_SUCCESS)
                showMessage();
            else
                DialogMessageManager.vpnMessage.set(false);
        }
    }

    public static void startMessageAppService(Context context) {
        context.startService(new Intent(context, MessageAppService.class));
    }

    public static void stopMessageAppService(Context context) {
        context.stopService(new Intent(context, MessageAppService.class));
    }
}
