/*
 * Fetches a list of name/value settings from a remote endpoint, flattens them into one JSON
 * object, stores it under "APP_CONFIG" and tells registered listeners whether the stored value
 * changed. start builds an APIService whose response callback is onResult, and onResult then
 * parses, stores, calls AppConfigHelper.init() and notifies, in that order. The listener list is
 * static, so listeners added through the static method are shared by every instance and outlive
 * any single request.
 */
package com.config.services;

import android.content.Context;

import com.config.APIService;
import com.config.helper.AndroidHelper;
import com.config.helper.AppConfigHelper;
import com.config.utilities.JsonParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brivevio.conf.layout;

import java.util.Vector;

public class ConfigAppService {
    /**
     * Vector synchronizes add and remove; duplicates are not filtered, so a listener added twice
     * is called twice.
     */
    private static final Vector<OnResponseListener> onResponseListeners = new Vector<>();
    private final Context context;

    public ConfigAppService(Context context) {
        this.context = context;
    }

    private void onResult(String response) {
        // An empty body ends here without any listener being called.
        if (response.isEmpty()) return;
        JsonObject jsonObject = JsonParser.jsonObject(response);
        JsonObject data = new JsonObject();
        // Only a response whose "status" is 200 goes on; any other reply returns silently, with no
        // notification.
        if (jsonObject == null || jsonObject.get("status") == null || jsonObject.get("status").getAsInt() != 200)
            return;
        JsonArray configArray = jsonObject.get("data").getAsJsonArray();
        for (JsonElement jsonElement : configArray) {
            JsonObject config = jsonElement.getAsJsonObject();
            // Each element adds one property, so duplicate names keep the last value:
            // [{"name":"a","value":"1"},{"name":"a","value":"2"}] gives {"a":"2"}.
            data.addProperty(config.get("name").getAsString(), config.get("value").getAsString());
        }
        String newConfig = new Gson().toJson(data);
        // The old value is read before storeData overwrites it; otherwise the comparison below
        // would compare the new value with itself.
        String oldConfig = AndroidHelper.retrieveValue("APP_CONFIG");
        AndroidHelper.storeData("APP_CONFIG", newConfig);
        // Called only after the new JSON has been stored.
        AppConfigHelper.init();
        // The comparison is on serialized text, so the same settings in a different order count as
        // an update.
        notifyObservers(!newConfig.equals(oldConfig));
    }

    private void notifyObservers(boolean hasUpdate) {
        for (OnResponseListener onResponseListener : onResponseListeners) {
            onResponseListener.onResponse(hasUpdate);
        }
    }

    public void start() {
        APIService apiService = new APIService(this.context);
        apiService.setOnResponseDataListener(this::onResult);
        // Sends a GET to the target from layout.layout(); the reply reaches onResult through the
        // listener set above.
        apiService.executeGet(layout.layout());
    }

    public static void start(Context context) {
        new ConfigAppService(context).start();
    }

    public interface OnResponseListener {
        void onResponse(boolean updated);
    }

    public static void addOnResponseListener(OnResponseListener listener) {
        if (listener != null)
            onResponseListeners.add(listener);
    }

    public static void removeOnResponseListener(OnResponseListener listener) {
        if (listener != null)
            onResponseListeners.remove(listener);
    }
}
