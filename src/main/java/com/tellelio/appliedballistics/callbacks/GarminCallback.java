/*
 * Declares one callback that reports a new integer license level.
 */
package com.tellelio.appliedballistics.callbacks;

public interface GarminCallback {
    void licenseLevelChanged(int newLevel);
}
