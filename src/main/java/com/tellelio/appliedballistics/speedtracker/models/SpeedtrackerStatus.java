/*
 * Holds battery level, firmware version numbers and a state code from SpeedtrackerState.
 */
package com.tellelio.appliedballistics.speedtracker.models;

public class SpeedtrackerStatus {
    public int battery;
    public int FWMajor;
    public int FWMinor;

    // Off state code, see SpeedtrackerState
    public String status = "F";
    public boolean lowBattery;
}
