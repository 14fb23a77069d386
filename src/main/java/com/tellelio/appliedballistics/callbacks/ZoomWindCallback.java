/*
 * Declares a refresh callback plus getters for the current azimuth and wind direction as doubles.
 */
package com.tellelio.appliedballistics.callbacks;

public interface ZoomWindCallback {
    void forceRefresh();
    double getAzimuth();
    double getWindDirection();
}
