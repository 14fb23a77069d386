/* Stand-in for MPAndroidChart (not served here); only the members the project calls. */
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.utils.MPPointD;

public interface ScatterDataProvider {
    ScatterData getScatterData();

    /**
     * Pixel position of a data point in the chart.
     */
    MPPointD getPixelForValues(float x, float y, YAxis.AxisDependency axis);
}
