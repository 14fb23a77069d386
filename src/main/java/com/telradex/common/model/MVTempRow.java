package com.telradex.common.model;

/**
 * One row of the muzzle velocity / powder temperature table. Either value is null while the row
 * is being edited and its field is empty.
 */
public class MVTempRow {
    public Double TempF;
    public Double MVFps;

    public MVTempRow(Double tempF, Double mvFps) {
        this.TempF = tempF;
        this.MVFps = mvFps;
    }
}
