/* Stand-in for Cloud Firestore (not served here); only the members the project calls. */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the documents it is given in memory for the life of the process, keyed by path.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    private final Map<String, Map<String, Object>> documents = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized void write(String path, Map<String, Object> data, boolean merge) {
        Map<String, Object> stored = merge ? documents.get(path) : null;
        if (stored == null) {
            stored = new HashMap<>();
            documents.put(path, stored);
        }
        if (!merge) {
            stored.clear();
        }
        stored.putAll(data);
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> stored = documents.get(path);
        return stored == null ? null : new HashMap<>(stored);
    }
}
