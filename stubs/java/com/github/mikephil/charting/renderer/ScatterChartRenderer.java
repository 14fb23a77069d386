/* Stand-in for MPAndroidChart (not served here); only the members the project calls. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.ScatterDataProvider;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws each scatter point as its set's shape (X, cross, circle, otherwise a square) in the set's
 * colour, skipping points outside the content area.
 */
public class ScatterChartRenderer extends DataRenderer {
    protected final ScatterDataProvider mChart;
    private final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScatterChartRenderer(ScatterDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mRenderPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
    }

    @Override
    public void drawData(Canvas c) {
        ScatterData data = mChart.getScatterData();
        if (data == null) return;
        for (ScatterDataSet set : data.getDataSets()) {
            float half = Utils.convertDpToPixel(set.getScatterShapeSize()) / 2f;
            mRenderPaint.setColor(set.getColor());
            for (Entry e : set.getValues()) {
                // Only the Y phase is applied; the library draws just the first entryCount ×
                // phaseX entries of each set, so an X animation reveals nothing here.
                MPPointD p = mChart.getPixelForValues(e.getX(), e.getY() * mAnimator.getPhaseY(), set.getAxisDependency());
                float x = (float) p.x;
                float y = (float) p.y;
                if (x < mViewPortHandler.contentLeft() || x > mViewPortHandler.contentRight()
                        || y < mViewPortHandler.contentTop() || y > mViewPortHandler.contentBottom()) {
                    continue;
                }
                drawShape(c, set.getScatterShape(), x, y, half);
            }
        }
    }

    private void drawShape(Canvas c, ScatterChart.ScatterShape shape, float x, float y, float half) {
        switch (shape) {
            case X:
                mRenderPaint.setStyle(Paint.Style.STROKE);
                c.drawLine(x - half, y - half, x + half, y + half, mRenderPaint);
                c.drawLine(x + half, y - half, x - half, y + half, mRenderPaint);
                break;
            case CROSS:
                mRenderPaint.setStyle(Paint.Style.STROKE);
                c.drawLine(x - half, y, x + half, y, mRenderPaint);
                c.drawLine(x, y - half, x, y + half, mRenderPaint);
                break;
            case CIRCLE:
                mRenderPaint.setStyle(Paint.Style.FILL);
                c.drawCircle(x, y, half, mRenderPaint);
                break;
            // Any other shape is drawn as a filled square here; the library gives triangles and
            // chevrons their own outlines.
            default:
                mRenderPaint.setStyle(Paint.Style.FILL);
                c.drawRect(x - half, y - half, x + half, y + half, mRenderPaint);
        }
    }
}
