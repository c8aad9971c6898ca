/*
 * Quick Settings tile that mirrors VPN state and toggles the tunnel. While the tile is listening,
 * this service receives VPN state changes through VpnStatus. setState picks the tile's label and
 * state and sets its icon, either from a configured image loaded with Glide or from a built-in
 * drawable. Tapping an inactive tile starts the tunnel and tapping an active one stops it. When a
 * connection comes up, it shows messages and starts the user check only if the matching services
 * are not already running.
 */
package com.brivevio.services;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Config;
import com.pridevik.ConnectionStatus;
import com.pridevik.VpnStatus;
import com.brivevio.AppGLTunnel;
import com.brivevio.R;
import com.brivevio.dialogs.DialogMessageManager;
import com.brivevio.utilities.Utils;
import com.brivevio.utilities.checker.ManagerCheckUser;

public class QSTileService extends TileService implements VpnStatus.StateListener {
    private Handler handler;

    /**
     * Converts a loaded drawable into a bitmap, because Icon.createWithBitmap takes a bitmap
     * rather than a drawable.
     */
    private Bitmap getBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // If the drawable is already a BitmapDrawable, simply return its bitmap
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Create a canvas to draw the drawable onto
            Canvas canvas = new Canvas();
            // Create a bitmap with the desired width and height
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            // Associate the canvas with the bitmap
            canvas.setBitmap(bitmap);
            // Set the bounds of the drawable to match the canvas bounds
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Draw the drawable onto the canvas
            drawable.draw(canvas);
            return bitmap;
        }
    }

    /**
     * Reloads the app config on every call so the label and icon follow the latest saved config.
     */
    private void setState(int state) {
        AppConfigHelper.init();
        AppConfig appConfig = AppConfigHelper.getAppConfig();
        if (state == Tile.STATE_INACTIVE) {
            getQsTile().setState(Tile.STATE_INACTIVE);
            // An app name is parsed as HTML; an empty or null name falls back to the app_name
            // string.
            getQsTile().setLabel(appConfig.getAppName() != null && !appConfig.getAppName().isEmpty() ? Html.fromHtml(appConfig.getAppName()) : getString(R.string.app_name));
        }
        if (state == Tile.STATE_ACTIVE) {
            getQsTile().setState(Tile.STATE_ACTIVE);
            getQsTile().setLabel(ConfigHelper.getConfigDefault().getName());
        }

        if (appConfig.getApp_qsTileIcon() != null && !appConfig.getApp_qsTileIcon().isEmpty()) {
            // The path is the text before the first underscore, a slash, and then the whole name.
            // For example, "set_icon.png" becomes "set/set_icon.png"; a name without an underscore
            // becomes "name/name".
            String path = appConfig.getApp_qsTileIcon().split("_")[0] + "/" + appConfig.getApp_qsTileIcon();
            Glide.with(getApplicationContext())
                    .load(path)
                    .into(new CustomTarget<Drawable>() {

                        @Override
                        public void onResourceReady(@NonNull Drawable drawable, Transition<? super Drawable> transition) {
                            Icon icon = Icon.createWithBitmap(getBitmap(drawable));
                            // The icon arrives asynchronously, after updateTile below has already
                            // run with the previous icon.
                            getQsTile().setIcon(icon);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        } else {
            getQsTile().setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ic_vpn));
        }
        getQsTile().updateTile();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onClick() {
        super.onClick();
        // A tile in any other state, such as unavailable, ignores the tap.
        if (getQsTile().getState() == Tile.STATE_INACTIVE) {
            Utils.startVpnTunnelFromToggle(getApplicationContext());
        } else if (getQsTile().getState() == Tile.STATE_ACTIVE) {
            Utils.stopVpnTunnel(getApplicationContext());
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        VpnStatus.addStateListener(this);
        // Only the exact "DISCONNECTED" state shows as inactive; every other last state shows the
        // tile as active.
        if (VpnStatus.getLastState().equals("DISCONNECTED")) {
            setState(Tile.STATE_INACTIVE);
        } else {
            setState(Tile.STATE_ACTIVE);
        }
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VpnStatus.removeStateListener(this);
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        // On a disconnect, the VPN message flag is always reset, while the alert flag is reset
        // only when the app is in the background; the early return skips the active update below.
        if (state.equals("DISCONNECTED")) {
            setState(Tile.STATE_INACTIVE);
            if (AppGLTunnel.isAppInBackground())
                DialogMessageManager.alertMessage.set(false);
            DialogMessageManager.vpnMessage.set(false);
            return;
        } else if (state.equals("CONNECTED")) {
            // When MessageAppService is not running, the message dialog is shown here instead of
            // by that service.
            if (!Utils.isServiceRunning(getApplicationContext(), MessageAppService.class)) {
                handler.post(() -> DialogMessageManager.show(getApplicationContext()));
            }
            // When CheckerUserService is not running, the user check is started here, and a failed
            // check stops the tunnel.
            if (!Utils.isServiceRunning(getApplicationContext(), CheckerUserService.class)) {
                Config configDefault = ConfigHelper.getConfigDefault();
                ManagerCheckUser.start(getApplicationContext(), configDefault.getUrl_check_user(), configDefault.getUsername(), () -> Utils.stopVpnTunnel(getApplicationContext()));
            }
        }
        // Reached for "CONNECTED" and for every other state that is not a disconnect, so
        // intermediate states also show the tile as active.
        setState(Tile.STATE_ACTIVE);
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }
}
