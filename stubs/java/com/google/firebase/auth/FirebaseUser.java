/* Stand-in for Firebase Authentication (not served here); only the members the project calls. */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A user kept in memory by the stand-in FirebaseAuth. Provider data lists "firebase" first and
 * then the provider the user signed in with, as the library does.
 */
public class FirebaseUser implements UserInfo {
    private final String uid;
    private final String email;
    private final String displayName;
    private final FirebaseUserMetadata metadata;
    private final List<UserInfo> providerData = new ArrayList<>();
    private String idToken;

    FirebaseUser(String uid, String email, String displayName, String providerId, long creationTimestamp) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.metadata = new FirebaseUserMetadata(creationTimestamp);
        providerData.add(this);
        providerData.add(() -> providerId);
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    public FirebaseUserMetadata getMetadata() {
        return metadata;
    }

    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }

    /**
     * A local token (no server issues one here); forceRefresh gives a new one.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (forceRefresh || idToken == null) {
            idToken = UUID.randomUUID().toString();
        }
        return Tasks.forResult(new GetTokenResult(idToken));
    }

    /**
     * Deletes the account: it is no longer the current user.
     */
    public Task<Void> delete() {
        FirebaseAuth.getInstance().removeUser(this);
        return Tasks.forResult(null);
    }
}
