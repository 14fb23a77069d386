package com.telradex.common.model;

import com.google.gson.Gson;

/**
 * A number kept in a profile's meta map as JSON, with a tag naming where it came from
 * (e.g. "SpeedTracker").
 */
public class ABMetaDouble {
    private double value;
    private String tag;

    public ABMetaDouble(double value, String tag) {
        this.value = value;
        this.tag = tag;
    }

    public double getValue() {
        return value;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static ABMetaDouble fromJson(String json) {
        return new Gson().fromJson(json, ABMetaDouble.class);
    }
}
