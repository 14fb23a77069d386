/* Stand-in for Firebase Authentication (not served here); only the members the project calls. */
package com.google.firebase.auth;

import java.util.UUID;

/**
 * Keeps the signed-in user in memory; no one is signed in at first. Only the stand-in sign-in
 * activity of com.firebase.ui.auth signs a user in.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Stand-in only: signs in a new local user through the given provider (e.g. "google.com").
     */
    public synchronized FirebaseUser signInWithProviderForStandIn(String providerId, String email, String displayName) {
        currentUser = new FirebaseUser(UUID.randomUUID().toString(), email, displayName, providerId, System.currentTimeMillis());
        return currentUser;
    }

    synchronized void removeUser(FirebaseUser user) {
        if (currentUser == user) {
            currentUser = null;
        }
    }
}
