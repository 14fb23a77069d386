package com.tellelio.appliedballistics.models;

import android.view.HapticFeedbackConstants;
import android.view.View;

import com.telradex.common.Preferences;

/**
 * Gives haptic feedback, when the user's haptics setting is on, before the wrapped click.
 */
public class HapticOnClickListener implements View.OnClickListener {
    private final View.OnClickListener listener;

    public HapticOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shared by the haptic listeners: the setting is read at each touch, so a change in
     * Settings applies at once.
     */
    static void performHaptic(View v) {
        if (Preferences.allowHapticFeedback) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    @Override
    public void onClick(View v) {
        performHaptic(v);
        listener.onClick(v);
    }
}
