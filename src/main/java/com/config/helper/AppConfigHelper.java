/*
 * Caches one AppConfig in a static field, loaded on the first get from the JSON stored under
 * APP_CONFIG. Saving new JSON does not refresh the cache until init is called again.
 */
package com.config.helper;

import static com.config.helper.AndroidKeys.APP_CONFIG;

import com.config.models.AppConfig;
import com.config.utilities.JsonParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class AppConfigHelper {

    private static AppConfig appConfig;

    public static void setAppConfig(AppConfig config) {
        // Replacing null with a default AppConfig means getAppConfig never returns null once
        // loaded.
        if (config == null) {
            config = new AppConfig();
        }
        appConfig = config;
    }

    public static AppConfig getAppConfig() {
        if (appConfig == null)
            init();
        return appConfig;
    }

    public static void init() {
        JsonObject jsonObject = JsonParser.jsonObject(AndroidHelper.retrieveValue(APP_CONFIG));
        Gson gson = new Gson();
        // Gson returns null for a null element, which setAppConfig turns into a default object.
        AppConfig config = gson.fromJson(jsonObject, AppConfig.class);
        setAppConfig(config);
    }
}
