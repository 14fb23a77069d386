package com.tellelio.appliedballistics.models;

import android.view.MotionEvent;
import android.view.View;

/**
 * Runs the wrapped listener once per gesture, when the finger first goes down, with haptic
 * feedback when the user's haptics setting is on. The whole gesture is consumed.
 */
public class HapticOnTouchListener implements View.OnTouchListener {
    private final View.OnClickListener listener;

    public HapticOnTouchListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            HapticOnClickListener.performHaptic(v);
            listener.onClick(v);
        }
        return true;
    }
}
