/* Stand-in for MPAndroidChart (not served here); only the members the project calls. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.charts.ScatterChart;

import java.util.List;

public class ScatterDataSet extends DataSet<Entry> {
    private ScatterChart.ScatterShape mShape = ScatterChart.ScatterShape.SQUARE;
    private float mShapeSize = 15f;

    public ScatterDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setScatterShape(ScatterChart.ScatterShape shape) {
        // Only stores the shape, whereas the library picks a shape renderer from it.
        mShape = shape;
    }

    public ScatterChart.ScatterShape getScatterShape() {
        return mShape;
    }

    /**
     * Size in dp.
     */
    public void setScatterShapeSize(float size) {
        mShapeSize = size;
    }

    public float getScatterShapeSize() {
        return mShapeSize;
    }
}
