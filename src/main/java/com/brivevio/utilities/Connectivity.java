/*
 * Reads network and telephony state from Android system services through static helpers that each
 * take a Context. The Wi-Fi and mobile checks share getNetworkInfo and differ only in the network
 * type they compare. Carrier names come either from the telephony manager, for the registered
 * network, or from the subscription list, with one entry per active SIM.
 */
package com.brivevio.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The active network's type and the mobile carriers' names, which choose the socket login entry.
 */
public class Connectivity {

    private static NetworkInfo getNetworkInfo(Context context) {
        // getActiveNetworkInfo returns null when no network is active, so both checks below test
        // for null first.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static String getCarrierName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }

    /**
     * The carrier of every active SIM; empty without the phone-state permission.
     */
    public static List<String> getCarrierNames(Context context) {
        List<String> names = new ArrayList<>();
        try {
            // The list can be null when no SIM is active. Reading it needs the phone-state
            // permission; without it the SecurityException is caught below and the list returned
            // stays empty.
            List<SubscriptionInfo> subscriptions = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
            if (subscriptions != null) {
                // String.valueOf turns a null carrier name into the text "null", so that entry is
                // added, not skipped.
                for (SubscriptionInfo info : subscriptions)
                    names.add(String.valueOf(info.getCarrierName()));
            }
        } catch (SecurityException ignored) {
        }
        return names;
    }
}
