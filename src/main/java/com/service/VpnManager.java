/*
 * Static entry points for the VPN: start the service with its start action, request a stop by
 * broadcast, or open the consent screen.
 */
package com.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pridevik.receiver.AppActions;
import com.pridevik.receiver.MessageUtils;

public class VpnManager {


    public static void start(Context context){
        Intent intent = new Intent(context, VPNService.class);
        intent.setAction(VPNService.VPN_SERVICE_START);
        // From Android O the service must go foreground soon after starting; VPNService does so by
        // posting its notification in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }else{
            context.startService(intent);
        }
    }

    public static void stop(Context context){
        MessageUtils.sendMessageService(context, AppActions.MSG_STATE_STOP,  "");
    }

    public static void startActivityVpn(Context context) {
        Intent intent = new Intent(context, VpnActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        context.startActivity(intent);
    }

}
