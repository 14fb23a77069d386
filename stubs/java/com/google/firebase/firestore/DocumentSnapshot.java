/* Stand-in for Cloud Firestore (not served here); only the members the project calls. */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /**
     * Any stored number reads as a Double; a missing field or document gives null.
     */
    public Double getDouble(String field) {
        if (data == null) {
            return null;
        }
        Object value = data.get(field);
        if (value == null) {
            return null;
        }
        if (!(value instanceof Number)) {
            throw new RuntimeException("Field '" + field + "' is not a java.lang.Number");
        }
        return ((Number) value).doubleValue();
    }
}
