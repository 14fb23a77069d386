/* Stand-in for Firebase Authentication (not served here); only the members the project calls. */
package com.google.firebase.auth;

public final class FirebaseUserMetadata {
    private final long creationTimestamp;

    FirebaseUserMetadata(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }
}
