package com.telradex.common;

import android.content.Context;
import android.os.SystemClock;

/**
 * Counts logged app events and the time the app spends in the foreground, kept across launches
 * in preferences. GoogleReviewManager and PromotionManager read both as usage thresholds.
 */
public class AppStatistics extends ManagerBase {
    private static final String KEY_EVENTCOUNT = "ABSTATS_EVENTCOUNT";
    private static final String KEY_RUNNINGTIME = "ABSTATS_RUNNINGTIMEMS";

    /**
     * elapsedRealtime at the last Start, or 0 while the app is not in the foreground.
     */
    private long sessionStart = 0;

    public AppStatistics(Context context) {
        super(context);
    }

    /**
     * Every event counts once toward the total, whatever its name.
     */
    public synchronized void LogAppEvent(String event) {
        int count = preferences().getInt(KEY_EVENTCOUNT, 0) + 1;
        editPreferences().putInt(KEY_EVENTCOUNT, count).apply();
        Log.d("AppStatistics", event + " (" + count + " events)");
    }

    public synchronized int GetEventCount() {
        return preferences().getInt(KEY_EVENTCOUNT, 0);
    }

    /**
     * Starts timing a foreground session. A second Start without a Stop keeps the first start.
     */
    public synchronized void Start() {
        if (sessionStart == 0) {
            sessionStart = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Adds the session since Start to the stored total. Without a Start nothing is added.
     */
    public synchronized void Stop() {
        if (sessionStart != 0) {
            long total = preferences().getLong(KEY_RUNNINGTIME, 0L) + (SystemClock.elapsedRealtime() - sessionStart);
            editPreferences().putLong(KEY_RUNNINGTIME, total).apply();
            sessionStart = 0;
        }
    }

    /**
     * The stored total plus the session still running, in milliseconds.
     */
    public synchronized long GetRunningTimeMS() {
        long total = preferences().getLong(KEY_RUNNINGTIME, 0L);
        if (sessionStart != 0) {
            total += SystemClock.elapsedRealtime() - sessionStart;
        }
        return total;
    }
}
