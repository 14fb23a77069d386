/* Stand-in for Firebase Authentication (not served here); only the members the project calls. */
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
