/*
 * Declares the bridge between a speed-tracking device and its host. Getters supply the current gun
 * profile, device status, stages looked up by stage or match id, the next shot number per stage
 * and the velocity bounds. Setters persist a stage or a shot against a profile. Commands cover
 * power, measurement broadcast and magnitude, plus a status notification.
 */
package com.tellelio.appliedballistics.callbacks;

import com.tellelio.appliedballistics.speedtracker.models.STShot;
import com.tellelio.appliedballistics.speedtracker.models.STStage;
import com.tellelio.appliedballistics.speedtracker.models.SpeedtrackerStatus;
import com.telradex.common.model.GunProfile;

public interface SpeedtrackerCallback {
    //gets
    GunProfile getProfile();
    SpeedtrackerStatus getState();
    STStage getCurrentStage(String stageID);
    int getNextShotNumber(String stageID);
    int getMinVelo();
    int getMaxVelo();

    STStage getActiveStage(String matchID);

    //sets
    void saveAfterConnection(SpeedtrackerStatus state);

    void saveSTStage(GunProfile profile, STStage st);
    void addShot(STShot shot, STStage st, GunProfile profile);

    //commands
    void sendPowerCommand(int setting);
    /**
     * Overload with no setting; which power level it sends is up to the implementer.
     */
    void sendPowerCommand();
    void sendPowerOff();
    void broadcastMeasurement();
    void sendMagnitudeCommand(int val);

    void notifySpeedtrackerStatus();
}
