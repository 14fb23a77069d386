/*
 * Extends the scatter renderer to draw an optional rectangle or circle, outlined and optionally
 * filled, centered in the chart's content area beneath the plotted points. Sizes are given in
 * inches and converted to pixels on every frame by fitting 119 inches across the shorter content
 * side. The owner picks the shape and fill through the public setters before drawing; with no
 * shape enabled, drawData draws only the points.
 */
package com.tellelio.appliedballistics.wez;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.ScatterDataProvider;
import com.github.mikephil.charting.renderer.ScatterChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class ShapeScatterChartRenderer extends ScatterChartRenderer
{

  /**
   * The shorter content side represents this many inches.
   */
  private final float CANVAS_SIZE_INCHES = 59 + 60; // Total canvas size in inches
  private final Paint outlinePaint;
  private float rectangleWidthInches = 50; // Target rectangle dimensions
  private float rectangleHeightInches = 50;
  private float circleRadiusInches = 25; // Target circle radius
  /**
   * All three factors hold the same pixels-per-inch value, so shapes keep their proportions.
   */
  private float widthScaleFactor;
  private float heightScaleFactor;
  private float radiusScaleFactor;
  private boolean drawRectangle = false;
  private boolean drawCircle = false;
  private Paint fillPaint;

  public ShapeScatterChartRenderer(ScatterDataProvider chart, ChartAnimator animator,
      ViewPortHandler viewPortHandler, int outlineColor)
  {
    super(chart, animator, viewPortHandler);

    // Initialize outline paint
    outlinePaint = new Paint();
    outlinePaint.setColor(outlineColor);
    outlinePaint.setStyle(Paint.Style.STROKE);
    outlinePaint.setStrokeWidth(2f); // Adjust stroke width as needed

    // Starts with no fill and no shape until the setters are called.
    disableColorFill();
    disableAllShapes();

    // drawData recomputes the scaling, so a later change in content size is picked up.
    initScaling();
  }

  /**
   * Pixels per inch taken from the shorter content side. On 1080x1920 it is 1080/119 ≈ 9.08, so a
   * 50-inch rectangle side is about 454 pixels.
   */
  private void initScaling()
  {
    float contentWidth = mViewPortHandler.contentWidth();
    float contentHeight = mViewPortHandler.contentHeight();
    // Calculate a uniform scaling factor based on the same physical dimensions
    float scaleFactor = Math.min(
        contentWidth / CANVAS_SIZE_INCHES,
        contentHeight / CANVAS_SIZE_INCHES
    );

    widthScaleFactor = scaleFactor;
    heightScaleFactor = scaleFactor;
    radiusScaleFactor = scaleFactor;
  }

  @Override
  public void drawData(Canvas c)
  {
    initScaling();
    // Center of the content area; with the symmetric axes of ScatterChartView, this is chart
    // origin (0,0).
    float centerX = mViewPortHandler.contentLeft() + mViewPortHandler.contentWidth() / 2f;
    float centerY = mViewPortHandler.contentTop() + mViewPortHandler.contentHeight() / 2f;

    // Draw shapes first
    if (drawRectangle)
    {
      drawRectangle(c, centerX, centerY);
    }
    if (drawCircle)
    {
      drawCircle(c, centerX, centerY);
    }

    // Then draw points
    super.drawData(c);
  }

  private void drawRectangle(Canvas c, float centerX, float centerY)
  {
    // Calculate rectangle bounds in pixel space
    float left = centerX - (rectangleWidthInches * widthScaleFactor) / 2f;
    float top = centerY - (rectangleHeightInches * heightScaleFactor) / 2f;
    float right = centerX + (rectangleWidthInches * widthScaleFactor) / 2f;
    float bottom = centerY + (rectangleHeightInches * heightScaleFactor) / 2f;

    // Draw color fill (if enabled)
    if (fillPaint != null)
    {
      c.drawRect(left, top, right, bottom, fillPaint);
    }

    // Draw outline
    c.drawRect(left, top, right, bottom, outlinePaint);
  }

  private void drawCircle(Canvas c, float centerX, float centerY)
  {
    // Convert circle radius from inches to pixels
    float pixelRadius = circleRadiusInches * radiusScaleFactor;

    // Draw color fill (if enabled)
    if (fillPaint != null)
    {
      c.drawCircle(centerX, centerY, pixelRadius, fillPaint);
    }

    // Draw outline
    c.drawCircle(centerX, centerY, pixelRadius, outlinePaint);
  }

  // Public methods to control shapes
  public void setDrawRectangle(boolean draw, float height, float width)
  {
    this.drawRectangle = draw;
    this.drawCircle = !draw;
    this.rectangleHeightInches = height;
    this.rectangleWidthInches = width;
  }

  /**
   * The radius is in inches and is scaled in drawCircle.
   */
  public void setDrawCircle(boolean draw, float radius)
  {
    this.drawCircle = draw;
    this.drawRectangle = !draw;
    this.circleRadiusInches = radius;
  }

  public void disableAllShapes()
  {
    this.drawRectangle = false;
    this.drawCircle = false;
  }

  // Color fill control methods
  public void enableColorFill(int fillColor)
  {
    fillPaint = new Paint();
    fillPaint.setColor(fillColor);
    fillPaint.setStyle(Paint.Style.FILL);
  }

  public void disableColorFill()
  {
    fillPaint = null;
  }
}
