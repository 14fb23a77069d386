/*
 * Called after an account deletion attempt finishes, successful or not.
 */
package com.telradex.common.auth;

public interface AccountDeletedCallback {
    void onDelete();
}
