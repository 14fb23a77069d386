package com.tellelio.appliedballistics.models;

/**
 * Hands back the chosen text once a popup is done.
 */
public interface OnStringResultFinished {
    void ValueChanged(String value);
}
