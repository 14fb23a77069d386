package com.telradex.common.model;

/**
 * One named value of a device's metadata, as sent to and returned by the metadata server.
 */
public class MetaDataField {
    public String key;
    public String value;

    public MetaDataField(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
