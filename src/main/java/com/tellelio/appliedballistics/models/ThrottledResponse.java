/*
 * Runs a callback at most once per interval of milliseconds and drops calls that arrive sooner.
 */
package com.tellelio.appliedballistics.models;

import androidx.core.util.Consumer;

public class ThrottledResponse {
    private final String TAG = "ThrottledResponse";
    private final long interval;
    private final Consumer<String> onExecute;
    private long lastUpdateTime = 0;
    private String latestValue = null;
    private boolean hasNewData = false;

    public ThrottledResponse(long ms, Consumer<String> onExecute) {
        this.interval = ms;
        this.onExecute = onExecute;
    }

    public void invoke() {
        long currentTime = System.currentTimeMillis();
        // The first call always runs because lastUpdateTime starts at 0. The callback is always
        // given null.
        if (currentTime - lastUpdateTime >= interval) {
            lastUpdateTime = currentTime;
            onExecute.accept(null);
        }
    }
}
