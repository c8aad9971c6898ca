/*
 * Holds one category as Gson reads it: the four annotated fields come from the JSON keys named in
 * SerializedName, and the configs list is kept apart. The JSON fields have only getters; configs
 * is the only field that can be replaced.
 */
package com.config.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One server category read from JSON. Its configs are not part of the JSON: ConfigHelper fills
 * them with the category's active configs in sort order.
 */
public class Category {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("status")
    private String status;

    @SerializedName("sort_order")
    private int sort_order;

    /**
     * transient keeps Gson from reading or writing this list, and the initializer gives an empty
     * list until setConfigs replaces it.
     */
    private transient ArrayList<Config> configs = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public int getSort_order() {
        return sort_order;
    }

    public ArrayList<Config> getConfigs() {
        return configs;
    }

    public void setConfigs(ArrayList<Config> configs) {
        this.configs = configs;
    }
}
