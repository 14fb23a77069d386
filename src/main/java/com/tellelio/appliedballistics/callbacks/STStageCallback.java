/*
 * Declares stage actions: activating, editing or deleting a stage, refreshing the caller, and
 * jumping to a capture by id.
 */
package com.tellelio.appliedballistics.callbacks;

import com.tellelio.appliedballistics.speedtracker.models.STStage;

public interface STStageCallback {
    void refreshCaller();

    void setActive(STStage stage);
    void editStage(STStage stage);
    void deleteStage(STStage stage);
    void goToCapture(String captureID);
}
