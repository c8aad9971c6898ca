/*
 * Keeps the locally stored configs and their categories in step with a remote endpoint, and
 * re-checks the user's default config against them. update decides whether to fetch,
 * getConfigsFromApi sends a paged GET, and onResult passes the "data.results" array to
 * parseConfigs, then runs updateDefaultConfig, then notifies listeners. lastUpdate, hasUpdate,
 * errorListener and the success listener list are static and shared by every instance. Because
 * lastUpdate starts at class load time, a non-forced update within 30 seconds of that fetches only
 * when no categories are stored.
 */
package com.config.services;

import android.content.Context;

import com.config.APIService;
import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.config.models.Category;
import com.config.models.Config;
import com.config.utilities.JsonParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brivevio.conf.config;

import java.util.HashMap;
import java.util.Vector;

public class ConfigService {
    private final Context context;
    private static long lastUpdate = System.currentTimeMillis();
    /**
     * Changed only when parseConfigs handles a non-empty array; a null or empty array leaves the
     * previous value.
     */
    public static boolean hasUpdate = false;
    public static void setLastUpdate(long last) {
        lastUpdate = last;
    }

    public static long getLastUpdate() {
        return lastUpdate;
    }
    public static void start(Context context) {
        new ConfigService(context).update(true);
    }

    public ConfigService(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when either stored JSON string differs from its previous value; a null or
     * empty array stores nothing and returns false.
     */
    public boolean parseConfigs(JsonArray configArray) {
        boolean hasUpdate = false;
        if (configArray != null && configArray.size() > 0) {
            JsonArray categories = new JsonArray();

            for (JsonElement jsonElement : configArray) {
                JsonObject config = jsonElement.getAsJsonObject();
                // Collects each distinct "category" object once; JsonArray.contains compares
                // elements by equality, so configs sharing an identical category object add it a
                // single time.
                if (config.get("category") != null && !categories.contains(config.get("category").getAsJsonObject()))
                    categories.add(config.get("category").getAsJsonObject());
            }
            String oldCategories = AndroidHelper.retrieveValue("CATEGORY_KEY");
            String oldConfigs = AndroidHelper.retrieveValue("CONFIG_KEY");
            AndroidHelper.storeData("CONFIG_KEY", configArray);
            AndroidHelper.storeData("CATEGORY_KEY", categories);
            // Both new values are read back from storage, so each side of the comparison has been
            // through the same storage serialization.
            String newCategories = AndroidHelper.retrieveValue("CATEGORY_KEY");
            String newConfigs = AndroidHelper.retrieveValue("CONFIG_KEY");
            if(!oldCategories.equals(newCategories) || !oldConfigs.equals(newConfigs)) hasUpdate = true;
            ConfigService.hasUpdate = hasUpdate;
        }
        return hasUpdate;
    }

    /**
     * Replaces the default config with the freshly stored config that has the same id, carrying
     * over the old default's non-empty username, password and v2ray uuid. The default is cleared
     * when that id no longer exists, or when its category is missing or its status is not "ACTIVE"
     * (compared ignoring case).
     */
    public void updateDefaultConfig() {
        // Runs before the lookups below; in onResult it follows parseConfigs, which has already
        // stored the new data.
        ConfigHelper.initialize();
        Config configDefault = ConfigHelper.getConfigDefault();
        Config config = ConfigHelper.getConfigById(configDefault.getId());
        if (config == null) ConfigHelper.setConfigDefault(null);
        else {
            String username = configDefault.getUsername();
            String password = configDefault.getPassword();
            String uuid = configDefault.getV2ray_uuid();
            if (username != null && !username.isEmpty()) config.setUsername(username);
            if (password != null && !password.isEmpty()) config.setPassword(password);
            if (uuid != null && !uuid.isEmpty()) config.setV2ray_uuid(uuid);
            Category category = ConfigHelper.getCategoryById(config.getCategory_id());
            if (category != null && category.getStatus().equalsIgnoreCase("ACTIVE"))
                ConfigHelper.setConfigDefault(config);
            else ConfigHelper.setConfigDefault(null);
        }
    }

    public interface OnUpdateSuccessListener {
        void onUpdateSuccess(boolean hasUpdate);
    }

    public interface OnUpdateErrorListener {
        void onError(int errorCode);
    }

    /**
     * A single slot rather than a list: each call to setOnUpdateErrorListener replaces the
     * previous listener.
     */
    public static OnUpdateErrorListener errorListener;
    /**
     * Unlike errorListener this holds many listeners; addOnResponseListener skips a listener that
     * is already present.
     */
    private static final Vector<OnUpdateSuccessListener> onResponseListeners = new Vector<>();

    private void notifyObservers(boolean hasUpdate) {
        for (OnUpdateSuccessListener onResponseListener : onResponseListeners) {
            onResponseListener.onUpdateSuccess(hasUpdate);
        }
    }

    private void getConfigsFromApi(int page, int limit) {
        // An anonymous HashMap subclass filled in its initializer; page and limit are sent as
        // decimal strings.
        HashMap<String, String> data = new HashMap<String, String>() {{
            put("page", String.valueOf(page));
            put("limit", String.valueOf(limit));
        }};

        APIService apiService = new APIService(this.context, data);
        apiService.setOnResponseDataListener(this::onResult);
        apiService.executeGet(config.config());
    }

    /**
     * Every normal return makes exactly one notifyObservers call: the result of parseConfigs on
     * status 200, and false otherwise. A parsed non-200 reply is also passed to errorListener
     * first.
     */
    public void onResult(String response) {
        boolean hasUpdate = false;
        if (!response.isEmpty()) {
            JsonObject jsonObject = JsonParser.jsonObject(response);
            if (jsonObject != null && JsonParser.getInteger("status", jsonObject) == 200) {
                JsonArray configArray = jsonObject.getAsJsonObject("data").getAsJsonArray("results");
                hasUpdate = parseConfigs(configArray);
                updateDefaultConfig();
                notifyObservers(hasUpdate);
                return;
            } else if (jsonObject != null) {
                if (errorListener != null) {
                    // A missing "status" is reported as -1.
                    int statusCode = (jsonObject.get("status") != null) ? jsonObject.get("status").getAsInt() : -1;
                    errorListener.onError(statusCode);
                }
            }
        }
        notifyObservers(false);
    }

    public void update(boolean forceUpdate) {
        // For example, 45,000 ms since the last fetch gives 45 seconds and a fetch, while 29,999
        // ms gives 29 and is skipped unless the update is forced or no categories are stored.
        long elapsedTimeInSeconds = (System.currentTimeMillis() - getLastUpdate()) / 1000;
        if (forceUpdate || elapsedTimeInSeconds >= 30 || ConfigHelper.getCategories().size() <= 0) {
            // The timestamp is set before the request is sent, so calls made while a request is
            // slow or failing are still held off for 30 seconds.
            setLastUpdate(System.currentTimeMillis());
            // Always asks for page 1 with up to 512 entries; no later pages are requested.
            getConfigsFromApi(1, 512);
        }
    }


    public static void setOnUpdateErrorListener(OnUpdateErrorListener errorListener) {
        ConfigService.errorListener = errorListener;
    }

    public static void addOnResponseListener(OnUpdateSuccessListener listener) {
        if (listener != null) {
            if (!onResponseListeners.contains(listener))
                onResponseListeners.add(listener);
        }
    }

    public static void removeOnResponseListener(OnUpdateSuccessListener listener) {
        if (listener != null) {
            onResponseListeners.remove(listener);
        }
    }
}
