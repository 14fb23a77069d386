package com.tellelio.appliedballistics.models;

/**
 * Hands back the chosen option, button or value once a popup is done.
 */
public interface OnPopupFinished {
    void ValueChanged(int value);
}
