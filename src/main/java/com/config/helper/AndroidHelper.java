/*
 * Static key-value storage over one MMKV instance opened by ID in multi-process mode, so other
 * processes of the app opening the same ID see the same values. The token and user id use fixed
 * keys; other data goes under the AndroidKeys strings. String reads turn a missing key into "".
 * MMKV has to be initialized by the app before any of these methods run.
 */
package com.config.helper;

import static com.config.helper.AndroidKeys.API_ACCESS_TOKEN;
import static com.config.helper.AndroidKeys.API_USER_ID;
import static com.config.helper.AndroidKeys.APP_CONFIG;
import static com.config.helper.AndroidKeys.CONFIG_DEFAULT_KEY;
import static com.config.helper.AndroidKeys.CONFIG_KEY;

import com.config.utilities.JsonParser;
import com.google.gson.JsonArray;
import com.tencent.mmkv.MMKV;

public class AndroidHelper {

    private static MMKV getMmkv() {
        return MMKV.mmkvWithID("DEVICE_ID", MMKV.MULTI_PROCESS_MODE);
    }

    // token
    public static void setToken(String token) {
        getMmkv().encode(API_ACCESS_TOKEN, token);
    }

    public static String getToken() {
        String token = getMmkv().decodeString(API_ACCESS_TOKEN);
        return token == null ? "" : token;
    }

    // user id
    public static void setUserId(int user_id) {
        getMmkv().encode(API_USER_ID, user_id);
    }

    /**
     * Returns 0 when no user id was stored.
     */
    public static int getUserId() {
        return getMmkv().decodeInt(API_USER_ID);
    }

    //  store key
    public static void storeData(String key, String data) {
        getMmkv().encode(key, data);
    }

    /**
     * Stores the array as JSON text; read it back with retrieveValue and parse it again.
     */
    public static void storeData(String key, JsonArray data) {
        getMmkv().encode(key, JsonParser.toJson(data));
    }

    // retrieve key
    public static String retrieveValue(String key) {
        String data = getMmkv().decodeString(key);
        return data == null ? "" : data;
    }

    // remove key
    public static void removeValue(String key) {
        getMmkv().remove(key);
    }

    /**
     * Removes five keys; CUSTOMER_KEY and CATEGORY_KEY stay, and ConfigHelper.clean removes those.
     */
    public static void cleanApp() {
        getMmkv().remove(API_ACCESS_TOKEN);
        getMmkv().remove(API_USER_ID);
        getMmkv().remove(APP_CONFIG);
        getMmkv().remove(CONFIG_KEY);
        getMmkv().remove(CONFIG_DEFAULT_KEY);
    }
}
