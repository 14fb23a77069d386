/*
 * Draws an optional rectangle or circle centered on the chart's content area, underneath the
 * normal scatter markers. Sizes are given in inches and converted to pixels by one factor, the
 * shorter content side divided by 119. The factor is recomputed on every draw, so it follows
 * viewport changes. A fill paint, when set, is painted before the black 2-pixel outline so the
 * outline stays visible. At most one shape is on at a time, because each setter sets the other
 * flag to the opposite.
 */
package com.telradex.common.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.ScatterDataProvider;
import com.github.mikephil.charting.renderer.ScatterChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class ShapeScatterChartRenderer extends ScatterChartRenderer {

    private final Paint outlinePaint;
    /**
     * 4 times 29.75 is 119 inches across the shorter content side.
     */
    private final float CANVAS_SIZE_INCHES = 4 * 29.75f;
    private Paint fillPaint;
    private float widthScaleFactor;
    private float heightScaleFactor;
    private float radiusScaleFactor;

    // Rectangle properties
    private float rectangleWidthInches = 50f;
    private float rectangleHeightInches = 50f;

    // Circle properties
    private float circleRadiusInches = 25f;

    // Shape selection
    private boolean drawRectangle = false;
    private boolean drawCircle = false;

    public ShapeScatterChartRenderer(ScatterDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2f); // Set the outline thickness
        // Starts with no fill and no shape, so the renderer draws only markers until configured.
        disableColorFill();
        disableAllShapes();
        initScaling();
    }

    private void initScaling() {
        // One factor serves width, height and radius, so a square stays square and a circle stays
        // round. Example: content of 1000 by 500 gives 500 / 119 = 4.2017, so a 50 inch square is
        // about 210 pixels wide.
        float get_aspect_ratio = Math.min(mViewPortHandler.contentWidth(), mViewPortHandler.contentHeight()) / CANVAS_SIZE_INCHES;
        widthScaleFactor = get_aspect_ratio;
        heightScaleFactor = widthScaleFactor;
        radiusScaleFactor = widthScaleFactor;
    }

    @Override
    public void drawData(Canvas c) {
        initScaling();

        // Shapes are drawn before super.drawData, so the markers appear on top of them.
        float centerX = mViewPortHandler.contentLeft() + mViewPortHandler.contentWidth() / 2;
        float centerY = mViewPortHandler.contentTop() + mViewPortHandler.contentHeight() / 2;

        if (drawRectangle) {
            drawRectangle(c, centerX, centerY);
        }
        if (drawCircle) {
            drawCircle(c, centerX, centerY);
        }
        super.drawData(c);
    }

    private void drawRectangle(Canvas canvas, float centerX, float centerY) {
        float left = centerX - (rectangleWidthInches * widthScaleFactor) / 2;
        float top = centerY - (rectangleHeightInches * heightScaleFactor) / 2;
        float right = centerX + (rectangleWidthInches * widthScaleFactor) / 2;
        float bottom = centerY + (rectangleHeightInches * heightScaleFactor) / 2;
        if (fillPaint != null)
            canvas.drawRect(left, top, right, bottom, fillPaint);
        canvas.drawRect(left, top, right, bottom, outlinePaint);
    }

    private void drawCircle(Canvas canvas, float centerX, float centerY) {
        float radius = circleRadiusInches * radiusScaleFactor;
        if (fillPaint != null)
            canvas.drawCircle(centerX, centerY, radius, fillPaint);
        canvas.drawCircle(centerX, centerY, radius, outlinePaint);
    }

    /**
     * @param rectangleHeightInches in Inches
     * @param rectangleWidthInches  in Inches
     */
    public void setDrawRectangle(boolean drawRectangle, float rectangleHeightInches, float rectangleWidthInches) {
        this.drawRectangle = drawRectangle;
        // Sets the circle flag to the opposite, so passing false turns the circle on rather than
        // turning shapes off. disableAllShapes turns both off.
        this.drawCircle = !drawRectangle;
        this.rectangleHeightInches = rectangleHeightInches;
        this.rectangleWidthInches = rectangleWidthInches;
    }

    /**
     * @param circleRadiusInches in Inches
     */
    public void setDrawCircle(boolean drawCircle, float circleRadiusInches) {
        this.drawCircle = drawCircle;
        // Sets the rectangle flag to the opposite, so passing false turns the rectangle on.
        this.drawRectangle = !drawCircle;
        this.circleRadiusInches = circleRadiusInches;
    }

    public void disableAllShapes() {
        this.drawCircle = false;
        this.drawRectangle = false;
    }

    public void enableColorFill(int color) {
        // Creates a new paint on each call. disableColorFill nulls it, and the draw methods skip
        // the fill when it is null.
        fillPaint = new Paint();
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public void disableColorFill() {
        fillPaint = null;
    }
}
