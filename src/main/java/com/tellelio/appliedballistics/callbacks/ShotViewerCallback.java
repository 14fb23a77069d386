/*
 * Declares one callback that opens a shot's details by its id.
 */
package com.tellelio.appliedballistics.callbacks;

public interface ShotViewerCallback {
    void viewShotDetails(String shotID);
}
