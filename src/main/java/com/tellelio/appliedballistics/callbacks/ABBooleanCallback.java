/*
 * Declares one callback that reports whether a check passed, along with the long id it concerns.
 */
package com.tellelio.appliedballistics.callbacks;

public interface ABBooleanCallback {
    void onCheckComplete(boolean isValid, long id);
}
