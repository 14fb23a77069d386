package com.tellelio.appliedballistics.models;

import android.view.View;

import com.tellelio.appliedballistics.ABMobile;

/**
 * For the unit choices in Settings: haptic feedback when the user's haptics setting is on, then,
 * with a Leica rangefinder, its region is switched to custom so it takes units one by one, then
 * the wrapped click.
 */
public class HapticSettingsOnClickListener implements View.OnClickListener {
    private final View.OnClickListener listener;
    private final boolean isLeica;

    public HapticSettingsOnClickListener(View.OnClickListener listener, boolean isLeica) {
        this.listener = listener;
        this.isLeica = isLeica;
    }

    @Override
    public void onClick(View v) {
        HapticOnClickListener.performHaptic(v);
        if (isLeica) {
            ABMobile.setLeicaRegionCustom();
        }
        listener.onClick(v);
    }
}
