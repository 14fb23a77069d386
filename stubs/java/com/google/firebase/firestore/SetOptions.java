/* Stand-in for Cloud Firestore (not served here); only the members the project calls. */
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions(true);

    private final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    public static SetOptions merge() {
        return MERGE;
    }

    boolean isMerge() {
        return merge;
    }
}
