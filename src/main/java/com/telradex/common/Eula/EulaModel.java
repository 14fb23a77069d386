/*
 * Builds the acceptance payload: fixed os "Android" and version "1", plus user_id and source. It
 * is serialized by Gson pretty-printed with nulls kept, so a null id still appears as a key.
 */
package com.telradex.common.Eula;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class EulaModel {
    private final String os = "Android";
    private final String version = "1";
    @SerializedName(value = "user_id")
    private final String userId;
    private final String source;

    public EulaModel(String userId, String source) {
        this.userId = userId;
        this.source = source;
    }

    public String toJson() {
        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .serializeNulls()
                .serializeSpecialFloatingPointValues()
                .create();

        return gson.toJson(this);
    }
}
