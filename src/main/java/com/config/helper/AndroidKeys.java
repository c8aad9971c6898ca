/*
 * Names the storage keys used with AndroidHelper; each value is the same text as its constant's
 * name, so keys show up readably in storage.
 */
package com.config.helper;

public interface AndroidKeys {

    /*
     * Api Keys
     * */
    String API_ACCESS_TOKEN = "API_ACCESS_TOKEN";
    String API_USER_ID = "API_USER_ID";

    /*
     * Config Keys
     * */
    String DEVICE_ID = "DEVICE_ID";
    String DARK_MODE = "DARK_MODE";
    String FIRST_RUN = "FIRST_RUN";
    String APP_VERSION_NAME = "APP_VERSION_NAME";
    String APP_MESSAGE_TEXT = "APP_MESSAGE_TEXT";

    String APP_CONFIG = "APP_CONFIG";
    String CUSTOMER_KEY = "CUSTOMER_KEY";
    String CONFIG_KEY = "CONFIG_KEY";
    String CATEGORY_KEY = "CATEGORY_KEY";
    String CONFIG_DEFAULT_KEY = "CONFIG_DEFAULT_KEY";
}
