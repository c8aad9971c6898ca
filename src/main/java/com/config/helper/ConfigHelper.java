/*
 * Builds in-memory indexes of configs and categories from the JSON arrays stored under CONFIG_KEY
 * and CATEGORY_KEY, keeping only entries whose status is ACTIVE, ignoring case. Configs are
 * indexed first because each category collects its configs from that map, and a category with no
 * active configs is dropped. initialize has to run before the lookups; until it runs again they do
 * not reflect changed storage. The default config is kept apart as JSON under CONFIG_DEFAULT_KEY.
 */
package com.config.helper;

import static com.config.helper.AndroidKeys.CATEGORY_KEY;
import static com.config.helper.AndroidKeys.CONFIG_DEFAULT_KEY;
import static com.config.helper.AndroidKeys.CONFIG_KEY;
import static com.config.helper.AndroidKeys.CUSTOMER_KEY;

import android.content.Context;
import android.os.Build;

import com.config.ConfigNetwork;
import com.config.models.Category;
import com.config.models.Config;
import com.config.utilities.JsonParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ConfigHelper {

    /**
     * Keyed by each entry's JSON id.
     */
    private static final HashMap<Integer, Config> configHashMap = new HashMap<>();
    private static final HashMap<Integer, Category> categoryHashMap = new HashMap<>();
    /**
     * Maps a category id to its sorted configs; it holds the same list object that is set on the
     * category.
     */
    private static final HashMap<Integer, ArrayList<Config>> categoryArrayListHashMap = new HashMap<>();

    public static void initialize() {
        configHashMap.clear();
        categoryHashMap.clear();
        categoryArrayListHashMap.clear();

        String configString = AndroidHelper.retrieveValue(CONFIG_KEY);
        String categoryString = AndroidHelper.retrieveValue(CATEGORY_KEY);

        if (!configString.isEmpty()) {
            JsonArray jsonArray = JsonParser.jsonArray(configString);
            if (jsonArray != null) {
                // Each element has to be a JSON object with a numeric id, since getAsJsonObject
                // and getAsInt throw otherwise.
                for (JsonElement jsonElement : jsonArray) {
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    int config_id = jsonObject.get("id").getAsInt();
                    Gson gson = new Gson();
                    Config config = gson.fromJson(JsonParser.toJson(jsonObject), Config.class);
                    if (config.getStatus().equalsIgnoreCase("ACTIVE")) {
                        // If two configs share an id, the later one replaces the earlier.
                        configHashMap.put(config_id, config);
                    }
                }
            }
        }

        if (!categoryString.isEmpty()) {
            JsonArray jsonArray = JsonParser.jsonArray(categoryString);
            if (jsonArray != null) {
                for (JsonElement jsonElement : jsonArray) {
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    int category_id = jsonObject.get("id").getAsInt();
                    Gson gson = new Gson();
                    Category category = gson.fromJson(JsonParser.toJson(jsonObject), Category.class);
                    if (category.getStatus().equalsIgnoreCase("ACTIVE")) {
                        ArrayList<Config> configs = new ArrayList<>();
                        for (Map.Entry<Integer, Config> entry : configHashMap.entrySet()) {
                            // Matching is by each config's category_id; the HashMap yields configs
                            // in no set order, which is why the list is sorted afterwards.
                            if (entry.getValue().getCategory_id() == category.getId()) {
                                configs.add(entry.getValue());
                            }
                        }
                        // For example, category 3 with active configs of sort orders 2 and 1 gets
                        // the list [1, 2]; a category with no matches appears in no map.
                        if (configs.size() > 0) {
                            categoryHashMap.put(category_id, category);
                            sortConfig(configs);
                            category.setConfigs(configs);
                            categoryArrayListHashMap.put(category.getId(), configs);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sorts ascending by sort_order. Comparator.comparingInt needs API 24, so older devices use an
     * equivalent lambda.
     */
    public static void sortConfig(ArrayList<Config> configs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Collections.sort(configs, Comparator.comparingInt(Config::getSort_order));
        } else {
            Collections.sort(configs, (o1, o2) -> Integer.compare(o1.getSort_order(), o2.getSort_order()));
        }
    }

    public static void sortCategory(ArrayList<Category> categories) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Collections.sort(categories, Comparator.comparingInt(Category::getSort_order));
        } else {
            Collections.sort(categories, (o1, o2) -> Integer.compare(o1.getSort_order(), o2.getSort_order()));
        }
    }

    public static void setConfigDefault(Config config) {
        if (config == null) {
            AndroidHelper.removeValue(CONFIG_DEFAULT_KEY);
        } else {
            AndroidHelper.storeData(CONFIG_DEFAULT_KEY, new Gson().toJson(config));
        }
    }

    public static Config getConfigDefault() {
        String json = AndroidHelper.retrieveValue(CONFIG_DEFAULT_KEY);
        Gson gson = new Gson();
        // Gson returns null for the "" that retrieveValue gives when nothing is stored, so callers
        // then get an empty Config instead of null.
        Config configDefault = gson.fromJson(json, Config.class);
        if (configDefault == null) {
            configDefault = new Config();
        }
        return configDefault;
    }

    public static Config getConfigById(int id) {
        // Null when the id is unknown or the config was not active.
        return configHashMap.get(id);
    }

    public static ArrayList<Config> getConfigsByCategoryId(int category_id) {
        // Null for categories without active configs. The returned list is the cached one, so
        // changing it changes the cache.
        return categoryArrayListHashMap.get(category_id);
    }

    public static Category getCategoryById(int id) {
        return categoryHashMap.get(id);
    }

    /**
     * A new list in HashMap order, not sorted.
     */
    public static ArrayList<Config> getConfigs() {
        Collection<Config> list = configHashMap.values();
        return new ArrayList<>(list);
    }

    public static ArrayList<Category> getCategories() {
        ArrayList<Category> categories = new ArrayList<>(categoryHashMap.values());
        sortCategory(categories);
        return categories;
    }

    public static ConfigNetwork getConfigNetwork() {
        return new ConfigNetwork();
    }

    /**
     * Removes four keys and leaves the token, user id and APP_CONFIG. The in-memory maps keep
     * their contents until initialize runs again.
     */
    public static void clean(Context context) {
        try {
            AndroidHelper.removeValue(CATEGORY_KEY);
            AndroidHelper.removeValue(CONFIG_KEY);
            AndroidHelper.removeValue(CONFIG_DEFAULT_KEY);
            AndroidHelper.removeValue(CUSTOMER_KEY);
        } catch (Exception ignored) {
        }
    }

    public static void cleanDefaultConfig() {
        AndroidHelper.removeValue(CONFIG_DEFAULT_KEY);
    }
}
