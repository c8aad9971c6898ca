package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the MMKV key-value store, whose Android native code does not load on the JVM host.
 * Each store id keeps its values in SharedPreferences of the same name; only the members the app
 * calls are here. A missing string reads as null and a missing int as 0, as MMKV does.
 */
public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;

    private static Context appContext;
    private final SharedPreferences preferences;

    private MMKV(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static String initialize(Context context) {
        appContext = context.getApplicationContext();
        return context.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    /**
     * The mode is ignored in this stub, so MULTI_PROCESS_MODE gives a private SharedPreferences
     * file, unlike MMKV, which in that mode shares one store across processes.
     */
    public static MMKV mmkvWithID(String mmapID, int mode) {
        if (appContext == null)
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        return new MMKV(appContext.getSharedPreferences(mmapID, Context.MODE_PRIVATE));
    }

    public boolean encode(String key, String value) {
        preferences.edit().putString(key, value).commit();
        return true;
    }

    public boolean encode(String key, int value) {
        preferences.edit().putInt(key, value).commit();
        return true;
    }

    public String decodeString(String key) {
        return preferences.getString(key, null);
    }

    public int decodeInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
