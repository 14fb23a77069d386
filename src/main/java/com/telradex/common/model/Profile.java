/*
 * Abstract base for saved profiles: it gives each one a random guid and a default validate that
 * checks only the pro field. Subclasses must supply JSON conversion, copy, update and equals.
 */
package com.telradex.common.model;

import android.text.TextUtils;

import java.util.UUID;

public abstract class Profile {
    public static String ERROR_INVALID = "ERROR_INVALID";
    public static String ERROR_OUTOFRANGE = "ERROR_OUTOFRANGE";

    public String guid = UUID.randomUUID().toString();
    public String pro;
    public int profileId = -1;
    public String notes;

    public int scopeUnits = 1;

    public abstract String getJsonType();

    public abstract void JSONToProfile(String json);
    public abstract String ProfileToJson();

    public abstract boolean equals(Object o);
    public abstract Profile copy();
    public abstract double GetZR();
    public abstract void update(Profile newData);

    /**
     * TextUtils.isEmpty treats null and "" alike; the error label comes from
     * LanguageHandler.instance, which must be registered first.
     */
    public ValidationSummary validate() {
        ValidationSummary summary = new ValidationSummary();

        if(TextUtils.isEmpty(pro))
        {
            summary.getErrors().put("pro", new ValidationError(ERROR_INVALID, LanguageHandler.instance.getString("field_pro"), 0.0, 0.0, 0));
            summary.setValid(false);
        }

        return summary;
    }
}
