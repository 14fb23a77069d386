/*
 * ACTION_DOWN schedules a delayed runnable on a Handler; ACTION_UP or ACTION_CANCEL removes it.
 * ACTION_UP performs a normal click only if the runnable has not already fired and launched the
 * spotter for this control's prompt.
 */
package com.tellelio.appliedballistics;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 *
 * On mouse-up/down/cancel events:
 *  If a long-press happened (of 750ms or more)
 *  then show a spotter profile for the key,
 *  otherwise perform a regular click
 *
 */
class SpotterTouchListener implements View.OnTouchListener {
    final ABMobileNavigationBaseActivity activity;
    final ABMobileNavigationBaseActivity.SPOTTER spotter;
    final String key;
    final View view;

    private Handler handler;
    private Runnable longHoldRunnable;
    private boolean longHoldTriggered;

    SpotterTouchListener(final ABMobileNavigationBaseActivity activity,
                         final ABMobileNavigationBaseActivity.SPOTTER spotter,
                         final String key,
                         final View view
                         ) {
        this.activity = activity;
        this.spotter = spotter;
        this.key = key;
        this.view = view;
        // The no-argument Handler binds to the creating thread's looper, so the listener must be
        // built on a thread that has one, normally the UI thread.
        this.handler = new Handler();
        this.longHoldTriggered = false;

        this.longHoldRunnable = () -> {
            // The flag is set before the spotter launches, so the following ACTION_UP knows to
            // skip the click.
            this.longHoldTriggered = true;
            this.activity.onSpotterClick(activity.getSpotterString(spotter, key)).onLongClick(view);
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Long-press
                this.longHoldTriggered = false;
                handler.postDelayed(this.longHoldRunnable, 750);
                return true;
            case MotionEvent.ACTION_UP:
                // Short-press
                handler.removeCallbacks(this.longHoldRunnable);
                // A hold that already opened the spotter suppresses the click.
                if (!longHoldTriggered) {
                    v.performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(this.longHoldRunnable);
                return true;
            // Other actions, including ACTION_MOVE, leave the pending hold in place, so dragging a
            // finger does not cancel it.
            default:
                return false;
        }
    }
}
