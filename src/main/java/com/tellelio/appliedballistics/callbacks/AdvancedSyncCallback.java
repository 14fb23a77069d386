/*
 * Declares two no-argument callbacks, one that overwrites profiles and one that appends them.
 */
package com.tellelio.appliedballistics.callbacks;

public interface AdvancedSyncCallback {
    void overwriteProfiles();
    void appendProfiles();
}
