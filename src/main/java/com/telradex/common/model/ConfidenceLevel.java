/*
 * Holds fixed tolerance values for eleven shooting inputs at three confidence levels, and packs
 * one level's values into an array with a fixed index order. getConfidenceLevelArray alone defines
 * that order, and the tags after each add describe the layout of the returned array.
 * getConfidenceLevel turns a source code of 0, 1 or 2 into the matching level constant. The int
 * level constants and the CONFIDENCE_LEVEL enum share the order low, medium, high, custom, so each
 * constant equals the ordinal of its enum value.
 */
package com.telradex.common.model;

import java.util.ArrayList;
import java.util.List;

public class ConfidenceLevel {
    /**
     * For every input the value shrinks as the level rises, for example range 50, 10, 1 and
     * azimuth 30, 15, 5, so a higher level always carries a smaller number.
     */
    public static final double AZIMUTH_CONFIDENCE_LEVEL_LOW = 30;
    public static final double INCLINATION_CONFIDENCE_LEVEL_LOW = 5;
    public static final double MUZZLE_VELOCITY_CONFIDENCE_LEVEL_LOW = 20;
    public static final double RANGE_CONFIDENCE_LEVEL_LOW = 50;
    public static final double TEMP_CONFIDENCE_LEVEL_LOW = 5;
    public static final double PRESSURE_CONFIDENCE_LEVEL_LOW = 0.3;
    public static final double HUMIDITY_CONFIDENCE_LEVEL_LOW = 10;
    public static final double CROSSWIND_CONFIDENCE_LEVEL_LOW = 4;
    /**
     * The three rifle precision values keep a 3:2:1 ratio: the high value times 3 is the low
     * value, and times 2 it is the medium value.
     */
    public static final double RIFLE_PRECISION_CONFIDENCE_LEVEL_LOW = 0.43633190313;
    public static final double LATITUDE_CONFIDENCE_LEVEL_LOW = 5;
    public static final double DRAG_FACTOR_CONFIDENCE_LEVEL_LOW = 0.05;
    public static final double INCLINATION_CONFIDENCE_LEVEL_MEDIUM = 3;
    public static final double AZIMUTH_CONFIDENCE_LEVEL_MEDIUM = 15;
    public static final double CROSSWIND_CONFIDENCE_LEVEL_MEDIUM = 2.5;
    public static final double RANGE_CONFIDENCE_LEVEL_MEDIUM = 10;
    public static final double HUMIDITY_CONFIDENCE_LEVEL_MEDIUM = 5;
    public static final double MUZZLE_VELOCITY_CONFIDENCE_LEVEL_MEDIUM = 15;
    public static final double LATITUDE_CONFIDENCE_LEVEL_MEDIUM = 1;
    public static final double RIFLE_PRECISION_CONFIDENCE_LEVEL_MEDIUM = 0.29088793542;
    public static final double PRESSURE_CONFIDENCE_LEVEL_MEDIUM = 0.15;
    public static final double TEMP_CONFIDENCE_LEVEL_MEDIUM = 3;
    public static final double DRAG_FACTOR_CONFIDENCE_LEVEL_MEDIUM = 0.02;
    public static final double AZIMUTH_CONFIDENCE_LEVEL_HIGH = 5;
    public static final double LATITUDE_CONFIDENCE_LEVEL_HIGH = 0.1;
    public static final double TEMP_CONFIDENCE_LEVEL_HIGH = 1.00;
    public static final double RIFLE_PRECISION_CONFIDENCE_LEVEL_HIGH = 0.14544396771;
    public static final double INCLINATION_CONFIDENCE_LEVEL_HIGH = 1;
    public static final double CROSSWIND_CONFIDENCE_LEVEL_HIGH = 1;
    public static final double RANGE_CONFIDENCE_LEVEL_HIGH = 1;
    public static final double PRESSURE_CONFIDENCE_LEVEL_HIGH = 0.05;
    public static final double MUZZLE_VELOCITY_CONFIDENCE_LEVEL_HIGH = 10;
    public static final double HUMIDITY_CONFIDENCE_LEVEL_HIGH = 2;
    public static final double DRAG_FACTOR_CONFIDENCE_LEVEL_HIGH = 0.01;

    public static final int CONFIDENCE_LEVEL_LOW = 0;
    public static final int CONFIDENCE_LEVEL_MEDIUM = 1;
    public static final int CONFIDENCE_LEVEL_HIGH = 2;
    /**
     * Has no case in getConfidenceLevelArray, so asking for it yields an empty array.
     */
    public static final int CONFIDENCE_LEVEL_CUSTOM = 3;

    /**
     * Returns 11 values for low, medium or high; custom or any other int falls through the switch
     * and returns a zero-length array, never null. For example, medium gives index 2 = 10.0
     * (range) and index 6 = 0.15 (pressure).
     */
    public static double[] getConfidenceLevelArray(int confidenceLevel)
    {
        List<Double> results = new ArrayList<Double>();
        switch(confidenceLevel)
        {
            case ConfidenceLevel.CONFIDENCE_LEVEL_LOW:
                results.add(CROSSWIND_CONFIDENCE_LEVEL_LOW); //(0) CH
                results.add(MUZZLE_VELOCITY_CONFIDENCE_LEVEL_LOW); //(1) V0
                results.add(RANGE_CONFIDENCE_LEVEL_LOW); //(2) RANGE
                results.add(RIFLE_PRECISION_CONFIDENCE_LEVEL_LOW); //(3) RP
                results.add(DRAG_FACTOR_CONFIDENCE_LEVEL_LOW); //(4) CD
                results.add(TEMP_CONFIDENCE_LEVEL_LOW); //(5) TEMP
                results.add(PRESSURE_CONFIDENCE_LEVEL_LOW); //(6) PRESSURE
                results.add(HUMIDITY_CONFIDENCE_LEVEL_LOW); //(7) HUMIDITY
                results.add(AZIMUTH_CONFIDENCE_LEVEL_LOW); //(8) AZIMUTH
                results.add(INCLINATION_CONFIDENCE_LEVEL_LOW); //(9) INCLINATION
                results.add(LATITUDE_CONFIDENCE_LEVEL_LOW); //(10) LATITUDE

                break;
            case ConfidenceLevel.CONFIDENCE_LEVEL_MEDIUM:
                results.add(CROSSWIND_CONFIDENCE_LEVEL_MEDIUM); //(0)
                results.add(MUZZLE_VELOCITY_CONFIDENCE_LEVEL_MEDIUM); //(1)
                results.add(RANGE_CONFIDENCE_LEVEL_MEDIUM); //(2)
                results.add(RIFLE_PRECISION_CONFIDENCE_LEVEL_MEDIUM); //(3)
                results.add(DRAG_FACTOR_CONFIDENCE_LEVEL_MEDIUM); //(4)
                results.add(TEMP_CONFIDENCE_LEVEL_MEDIUM); //(5) TEMP
                results.add(PRESSURE_CONFIDENCE_LEVEL_MEDIUM); //(6) PRESSURE
                results.add(HUMIDITY_CONFIDENCE_LEVEL_MEDIUM); //(7) HUMIDITY
                results.add(AZIMUTH_CONFIDENCE_LEVEL_MEDIUM); //(8) AZIMUTH
                results.add(INCLINATION_CONFIDENCE_LEVEL_MEDIUM); //(9) INCLINATION
                results.add(LATITUDE_CONFIDENCE_LEVEL_MEDIUM); //(10) LATITUDE

                break;
            case ConfidenceLevel.CONFIDENCE_LEVEL_HIGH:
                results.add(CROSSWIND_CONFIDENCE_LEVEL_HIGH); //(0)
                results.add(MUZZLE_VELOCITY_CONFIDENCE_LEVEL_HIGH); //(1)
                results.add(RANGE_CONFIDENCE_LEVEL_HIGH); //(2)
                results.add(RIFLE_PRECISION_CONFIDENCE_LEVEL_HIGH); //(3)
                results.add(DRAG_FACTOR_CONFIDENCE_LEVEL_HIGH); //(4)
                results.add(TEMP_CONFIDENCE_LEVEL_HIGH); //(5) TEMP
                results.add(PRESSURE_CONFIDENCE_LEVEL_HIGH); //(6) PRESSURE
                results.add(HUMIDITY_CONFIDENCE_LEVEL_HIGH); //(7) HUMIDITY
                results.add(AZIMUTH_CONFIDENCE_LEVEL_HIGH); //(8) AZIMUTH
                results.add(INCLINATION_CONFIDENCE_LEVEL_HIGH); //(9) INCLINATION
                results.add(LATITUDE_CONFIDENCE_LEVEL_HIGH); //(10) LATITUDE

                break;
        }

        // Unboxes the list into a primitive double[] in the same order as the adds.
        return results.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /**
     * Maps 0, 1 and 2 to the low, medium and high constants, which hold the same values, so those
     * inputs come back unchanged. Any other input, including 3 for custom, returns 4, which
     * matches no level constant.
     */
    public static int getConfidenceLevel(int conf_source){
        switch(conf_source) {
            case 0:
               return ConfidenceLevel.CONFIDENCE_LEVEL_LOW;
            case 1:
                return ConfidenceLevel.CONFIDENCE_LEVEL_MEDIUM;
           case 2:
               return ConfidenceLevel.CONFIDENCE_LEVEL_HIGH;
        }

        return 4;
    }

    /**
     * Ordinals 0 to 3 line up with the int constants above.
     */
    public enum CONFIDENCE_LEVEL {
        LOW, MEDIUM, HIGH, CUSTOM
    }

}
