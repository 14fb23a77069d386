/*
 * Declares a single no-argument callback that asks the implementer to refresh.
 */
package com.tellelio.appliedballistics.callbacks;

public interface ABMobileCallback {
    void forceRefresh();
}
