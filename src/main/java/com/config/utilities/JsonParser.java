/*
 * Static Gson helpers that turn JSON text into a JsonObject, a JsonArray or a string map, and read
 * single fields. Failures give fallback values instead of exceptions: null for parsing and
 * getString, "" for toJson, -1 for getInteger, and an empty or partly filled map for
 * jsonToHashMap.
 */
package com.config.utilities;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class JsonParser {
    public static JsonObject jsonObject(String json) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(json, JsonObject.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static JsonArray jsonArray(String json) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(json, JsonArray.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String toJson(Object object) {
        try {
            Gson gson = new Gson();
            return gson.toJson(object);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Nested objects and arrays become their JSON text, and other values their string form:
     * {"a":1,"b":{"c":2}} gives a→"1" and b→"{\"c\":2}". An exception, such as a null input or a
     * JSON null value, ends the loop and keeps the entries added so far.
     */
    public static HashMap<String, String> jsonToHashMap(JsonObject jsonObject) {
        HashMap<String, String> hashMap = new HashMap<>();
        try {
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet())
                if (entry.getValue().isJsonObject())
                    hashMap.put(entry.getKey(), toJson(entry.getValue().getAsJsonObject()));
                else if (entry.getValue().isJsonArray())
                    hashMap.put(entry.getKey(), toJson(entry.getValue().getAsJsonArray()));
                else hashMap.put(entry.getKey(), entry.getValue().getAsString());
        } catch (Exception ignore) {
        }
        return hashMap;
    }

    public static HashMap<String, String> jsonToHashMap(String json) {
        return jsonToHashMap(jsonObject(json));
    }

    public static String getString(String key, JsonObject jsonObject) {
        try {
            return jsonObject.get(key).getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    public static int getInteger(String key, JsonObject jsonObject) {
        try {
            return jsonObject.get(key).getAsInt();
        } catch (Exception e) {
            // A missing or non-numeric key gives -1, which cannot be told apart from a stored -1.
            return -1;
        }
    }
}
