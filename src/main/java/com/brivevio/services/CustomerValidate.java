/*
 * Checks whether the current customer is still valid by fetching data through APIService and
 * reporting the result once to a listener. The first request goes out on the main looper 500 ms
 * after start. Empty or null responses are retried without delay. When the response arrives, its
 * JSON decides the result.
 */
package com.brivevio.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.config.APIService;
import com.config.utilities.JsonParser;
import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomerValidate {
    private final Context context;
    private final Handler handler;

    public interface OnValidateListener {
        void onValidate(boolean valid);
    }

    public CustomerValidate(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    public void start(OnValidateListener listener) {
        Objects.requireNonNull(listener, "OnValidateListener is null");
        AtomicInteger attempt = new AtomicInteger(0);
        APIService apiService = new APIService(context);
        apiService.setOnResponseDataListener(responseData -> {
            if (responseData == null || responseData.isEmpty()) {
                // The counter allows 10 retries after the first request, so at most 11 requests.
                // If every one comes back empty, the listener is never called.
                if (attempt.addAndGet(1) <= 10)
                    apiService.executeGet("raw");
                return;
            }
            JsonObject jsonObject = JsonParser.jsonObject(responseData);
            JsonObject data = jsonObject != null && jsonObject.get("data") instanceof JsonObject ? jsonObject.getAsJsonObject("data") : null;
            // Only a successful response whose data status is not ACTIVE marks the customer as invalid
            boolean invalid = jsonObject != null && data != null && jsonObject.get("status") != null && jsonObject.get("status").getAsInt() == 200
                    && (data.get("status") == null || !data.get("status").getAsString().equals("ACTIVE"));

            listener.onValidate(!invalid);
        });
        handler.postDelayed(() -> apiService.executeGet("raw"), 500);
    }
}
