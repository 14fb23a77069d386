/* Stand-in for MPAndroidChart (not served here); only the members the project calls. */
package com.github.mikephil.charting.data;

public class ScatterData extends ChartData<ScatterDataSet> {
    public ScatterData(ScatterDataSet... dataSets) {
        super(dataSets);
    }
}
