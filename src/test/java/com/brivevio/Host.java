package com.brivevio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.mmkv.MMKV;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import standin.ApiServer;

/**
 * The host's part for tests: the stand-in API server on loopback with the sample data, the app's
 * api.base.url setting pointed at it, and Retrofit answering on the main looper as on Android.
 */
public final class Host {
    private static ApiServer apiServer;

    private Host() {
    }

    public static synchronized ApiServer api() throws Exception {
        if (apiServer == null) {
            apiServer = new ApiServer(Path.of("stubs/server/sample-data.json"), 18080);
            apiServer.start();
            System.setProperty("api.base.url", apiServer.baseUrl());
            // Retrofit picks the Android platform, which answers on the main looper, by this name.
            String vmName = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            Class.forName("retrofit2.Platform", true, Host.class.getClassLoader());
            System.setProperty("java.vm.name", vmName);
        }
        MMKV.initialize(RuntimeEnvironment.getApplication());
        return apiServer;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
