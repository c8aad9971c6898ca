/*
 * Returns a string produced by the native library "config", which the static block loads the first
 * time the class is used.
 */
package com.brivevio.conf;

/**
 * The layout endpoint's name is kept in the app's native library "config".
 */
public class layout {
    static {
        System.loadLibrary("config");
    }

    public static native String layout();
}
