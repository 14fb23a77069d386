/*
 * Integer codes for a stage's mode field, which defaults to AVERAGE.
 */
package com.tellelio.appliedballistics.speedtracker.models;

public class STMode {
    public static final int AVERAGE = 0;
    public static final int LAST_SHOT = 1;
}
