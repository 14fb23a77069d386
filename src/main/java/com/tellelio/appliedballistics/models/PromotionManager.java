package com.tellelio.appliedballistics.models;

import android.content.Context;

import com.telradex.common.AppStatistics;
import com.telradex.common.ManagerBase;

/**
 * Decides when the subscription promotion is offered: only after some use of the app, and at
 * most once a week.
 */
public class PromotionManager extends ManagerBase {
    private static final String KEY_LASTPROMO = "ABLASTPROMODISPLAY";
    private static final long PROMO_INTERVAL_MS = 7L * 24L * 60L * 60L * 1000L;
    private static final long MIN_RUNNING_TIME_MS = 5L * 60L * 1000L;
    private static final int MIN_EVENTS = 10;

    private final AppStatistics statsManager;

    public PromotionManager(AppStatistics stats, Context context) {
        super(context);
        statsManager = stats;
    }

    /**
     * True means the caller shows the promotion now: the time is stored at once, so the next
     * week asks nothing again.
     */
    public boolean shouldDisplayPromo() {
        long now = System.currentTimeMillis();
        long last = preferences().getLong(KEY_LASTPROMO, 0L);

        if (now - last > PROMO_INTERVAL_MS
                && statsManager.GetRunningTimeMS() > MIN_RUNNING_TIME_MS
                && statsManager.GetEventCount() > MIN_EVENTS) {
            editPreferences().putLong(KEY_LASTPROMO, now).apply();
            return true;
        }
        return false;
    }
}
