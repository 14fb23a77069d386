/*
 * Holds one measurement's magnitude values, velocity and sample position, with no behaviour.
 */
package com.tellelio.appliedballistics.speedtracker.models;

public class SpeedtrackerMeasurement {
    public double meanMagnitude;
    public double targetMagnitude;
    public double velocity;
    public int sample;

}
