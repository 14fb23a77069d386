/*
 * Passes the context and callback to SpeedTrackerRx and overrides handleRX so that every received
 * byte packet is only logged, never parsed.
 */
package com.tellelio.appliedballistics.speedtracker;

import android.content.Context;

import com.tellelio.appliedballistics.callbacks.SpeedtrackerCallback;
import com.tellelio.appliedballistics.rxhandlers.SpeedTrackerRx;
import com.telradex.common.Log;

public class SpeedtrackerDeviceData extends SpeedTrackerRx {
    SpeedtrackerCallback callback;
    Context content;
    public SpeedtrackerDeviceData(Context context, SpeedtrackerCallback callback) {
        super(context, callback);
        content=context;
        this.callback = callback;
    }

    @Override
    public boolean handleRX(byte[] byteData){
        Log.i("SpeedTracker","Handled RX");
        // Returns false for any input without reading the bytes.
        return false;
    }
}
