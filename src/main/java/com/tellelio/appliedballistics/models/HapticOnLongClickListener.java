package com.tellelio.appliedballistics.models;

import android.view.View;

/**
 * Gives haptic feedback, when the user's haptics setting is on, before the wrapped long click,
 * and returns what that listener returns.
 */
public class HapticOnLongClickListener implements View.OnLongClickListener {
    private final View.OnLongClickListener listener;

    public HapticOnLongClickListener(View.OnLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        HapticOnClickListener.performHaptic(v);
        return listener.onLongClick(v);
    }
}
