package com.tellelio.appliedballistics.speedtracker.models;

import com.telradex.common.core.SolverService;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class STShot implements Serializable {
    public UUID id = UUID.randomUUID(); // Unique identifier
    public Double date = (double) Instant.now().getEpochSecond(); // Date and time of the shot
    public int number; // Shot number
    public double average; // Average speed
    public double min; // Minimum speed
    public double max; // Maximum speed
    public double spread; // Spread (max - min)
    public double deviation; // Deviation
    public String notes; // User notes or comments
    public List<Double> detections; // Array of detections. These are the actual speed values of the shot.
    public double averageEnergy; // Average energy
    public double minEnergy; // Minimum energy
    public double maxEnergy; // Maximum energy
    public boolean excluded; // Indicates if the shot is excluded from the stage statistics.
    public long startDetectionIndex; // Start point sample in detections
    public long stopDetectionIndex; // End point sample in detections

    public STShot(List<Double> detections) {
        this.detections = detections;
    }

    public STShot() {
        detections = new ArrayList<>();
    }

    public STShot(double average, double min, double max, double spread, double deviation, double averageEnergy, double minEnergy, double maxEnergy) {
        this.average = average;
        this.min = min;
        this.max = max;
        this.spread = spread;
        this.deviation = deviation;
        this.averageEnergy = averageEnergy;
        this.minEnergy = minEnergy;
        this.maxEnergy = maxEnergy;
        this.detections = new ArrayList<>();
    }

    public void update(STShot updateShot) {
        this.number = updateShot.number;
        this.date = updateShot.date;
        this.average = updateShot.average;
        this.min = updateShot.min;
        this.max = updateShot.max;
        this.spread = updateShot.spread;
        this.deviation = updateShot.deviation;
        this.notes = updateShot.notes;
        this.detections = updateShot.detections;
        this.averageEnergy = updateShot.averageEnergy;
        this.minEnergy = updateShot.minEnergy;
        this.maxEnergy = updateShot.maxEnergy;
        this.excluded = updateShot.excluded;
        this.startDetectionIndex = updateShot.startDetectionIndex;
        this.stopDetectionIndex = updateShot.stopDetectionIndex;
    }

    /**
     * Computes the average, min, max, spread (max-min), the average, minimum and maximum energy
     * and the deviation of the shot from the detections between the start and stop detection indexes.
     *
     * This method should be called when creating a shot from detections.
     */
    public void updateStatistics(GunProfile profile) {

        // Create a sublist of detections within the specified range
        // And compute statistics
        List<Double> selectedDetections = new ArrayList<>();
        double sum = 0;
        double minValue = 0;
        double maxValue = 0;
        long index = 0;

        for (double detection : detections) {
            if (index >= startDetectionIndex && index <= stopDetectionIndex) {
                selectedDetections.add(detection);
                sum += detection;
                if (selectedDetections.size() == 1 || detection < minValue) {
                    minValue = detection;
                }
                if (detection > maxValue) {
                    maxValue = detection;
                }
            }
            index++;
        }

        this.average = sum / selectedDetections.size();
        this.min = minValue;
        this.max = maxValue;
        this.spread = max - min;

        // Compute energy
        Environment env = new Environment();
        env.loadDeviceData();
        env.azimuth = 0;
        env.inclination = 0;
        SolverService.CalculateBallistics(profile, profile.zr, env);
        this.averageEnergy = SolverService.getEnergy(this.average, profile.bw);
        this.minEnergy = SolverService.getEnergy(this.min, profile.bw);
        this.maxEnergy = SolverService.getEnergy(this.max, profile.bw);

        double squaredSum = 0;
        for (double detection : selectedDetections) {
            squaredSum += (detection - this.average) * (detection - this.average);
        }
        this.deviation = Math.sqrt(squaredSum / selectedDetections.size());
    }

}
