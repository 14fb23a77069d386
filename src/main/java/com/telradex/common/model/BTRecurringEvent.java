package com.telradex.common.model;

/**
 * An event the BLE thread offers on every pass while it is registered; it runs at most once per
 * interval (milliseconds). The first pass after registering runs it.
 */
public abstract class BTRecurringEvent extends BTEvent {
    public int interval;
    private long lastRun = 0;

    public BTRecurringEvent(String key, int interval) {
        super(key);
        this.interval = interval;
    }

    /**
     * @return true when the interval had passed and run() was called, false otherwise
     */
    @Override
    public boolean process() {
        long now = System.currentTimeMillis();
        if (now - lastRun < interval) {
            return false;
        }
        lastRun = now;
        run();
        return true;
    }
}
