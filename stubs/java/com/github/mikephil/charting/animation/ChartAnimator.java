/* Stand-in for MPAndroidChart (not served here); only the members the project calls. */
package com.github.mikephil.charting.animation;

/**
 * No animation: both phases stay at 1 (fully drawn).
 */
public class ChartAnimator {
    public float getPhaseX() {
        return 1f;
    }

    public float getPhaseY() {
        return 1f;
    }
}
