package com.telradex.common.model;

/**
 * Called with the fields the metadata server returned.
 */
public interface MetaDataCallback {
    void onComplete(MetaDataField[] fields);
}
