/*
 * Device and asset helpers: they read a text file from the app's assets, build a device identifier
 * with fallbacks, and serialize a few Build fields as JSON. Loading the class also loads the
 * native library "config", so first use of any method here fails if that library cannot be loaded.
 */
package com.config.utilities;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

public class Utils {
    static {
        System.loadLibrary("config");
    }

    public static String loadFileFromAssets(Context context, String filename) {
        String res = "";
        try {
            InputStream is = context.getAssets().open(filename);
            // The buffer is sized from available() and filled by a single read, then decoded with
            // the platform default charset; any IOException leaves the result "".
            int size = is.available();
            byte[] buffer = new byte[size];
            int len = is.read(buffer);
            is.close();
            res = new String(buffer, 0, len);
        } catch (IOException ignored) {
        }
        return res;
    }

    public static String getMacAddress(Context context) {
        WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        String macAddress = wifiInfo.getMacAddress();
        // Falls back to a fixed address when the Wi-Fi info reports none.
        if (macAddress == null) {
            macAddress = "02:00:00:00:00:00";
        }
        return macAddress;
    }

    /**
     * Tries the telephony device id first, then Settings.Secure.ANDROID_ID if that is null or
     * empty, then getMacAddress. A SecurityException from the first step is swallowed so the
     * fallbacks still run.
     */
    public static String getDeviceIMEI(Context context) {
        String deviceUniqueIden = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            deviceUniqueIden = tm.getDeviceId();
        } catch (SecurityException ignore) {
        }
        if (null == deviceUniqueIden || 0 == deviceUniqueIden.length()) {
            deviceUniqueIden = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Only null reaches this step; an empty ANDROID_ID is returned as it is.
        if (deviceUniqueIden == null) deviceUniqueIden = getMacAddress(context);
        return deviceUniqueIden;
    }


    public static String getDeviceData() {
        JsonObject jsonObject = new JsonObject() ;
        // Build.VERSION.SDK holds the SDK level as a string.
        jsonObject.addProperty("SDK_VERSION", Build.VERSION.SDK);
        jsonObject.addProperty("DEVICE", Build.DEVICE);
        jsonObject.addProperty("MODEL", Build.MODEL);
        jsonObject.addProperty("PRODUCT", Build.PRODUCT);

        return new Gson().toJson(jsonObject);
    }

}
