package com.tellelio.appliedballistics.models;

/**
 * Hands back a number once a popup is done; confirmed is false when the user backed out.
 */
public interface OnDoubleResultFinished {
    void ValueChanged(boolean confirmed, double result);
}
