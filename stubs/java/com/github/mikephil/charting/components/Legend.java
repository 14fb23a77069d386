/* Stand-in for MPAndroidChart (not served here); only the members the project calls. */
package com.github.mikephil.charting.components;

/**
 * Kept for its enabled flag; the stand-in charts draw no legend.
 */
public class Legend extends ComponentBase {
}
