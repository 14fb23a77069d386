/*
 * Plots impact points as X marks on a borderless, non-interactive scatter chart. Its axes run from
 * minus to plus a half-range, so chart (0,0) sits at the view's center. Each input point is
 * rounded, scaled from inches by 3.0833333, shifted by a target center offset and kept only if it
 * falls more than 5 units inside the axis range. The half-ranges depend on the view's measured
 * size, so points given before a size is known are stored and replotted from
 * onChartInitializationCompleted, which construction, size changes and becoming visible all lead
 * to. Callers clear, add, then call refreshGraph, which builds the data set and a
 * ShapeScatterChartRenderer that draws an optional rectangle or circle beneath the points.
 */
package com.tellelio.appliedballistics.wez;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.tellelio.appliedballistics.R;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScatterChartView extends ScatterChart
{
  /**
   * 370/120 is 3.0833333, the same multiplier that convertToCoordinates writes out as a literal.
   */
  public static final float COORDINATES_CONVERSION_FACTOR = (float) 370.0 / 120;
  /**
   * Offsets in chart units, added after the inch scaling. Index 0 shifts the value that ends up on
   * the chart's Y axis and index 1 the value on its X axis, as traced in createNewPoint.
   */
  public static final float[] IPSC_VITALS_CENTER = {0, 0};
  public static final float[] ELK_VITALS_CENTER = {-47.5f, -27f};
  public static final float[] DEER_VITALS_CENTER = {-8f, -10f};
  public static final float[] COYOTE_VITALS_CENTER = {2f, 2f};
  public static final float[] PRAIRIE_DOG_VITALS_CENTER = {6f, 2.6f};

  /**
   * Static, so every instance of this view writes the same last recorded size. Each view reads its
   * own size from view_height and view_width. Zero means no nonzero size has been recorded yet.
   */
  public static int chart_height = 0;
  public static int chart_width = 0;
  private int view_height = 0;
  private int view_width = 0;

  private final List<Entry> scatterEntries = new ArrayList<>();
  /**
   * Half-ranges of the X and Y axes in chart units. Both stay 0 until initScaling sees a nonzero
   * size, and with 0 createNewPoint rejects every point, since any value is either below 5 or
   * above -5.
   */
  private int horizontal_axis_line_count;
  private int vertical_axis_line_count;
  /**
   * colorDebug and outlineColor both start red; outlineColor is replaced by android:tint when that
   * lookup works.
   */
  private int colorDebug;
  private int outlineColor;
  private int shapeFillColor;
  private float[] center;

  /**
   * Last arrays given to addNewPoints, kept with center so a resize can rebuild the entries
   * against the new axis ranges.
   */
  private double[][] pointsHeightWidthInches;

  /**
   * Used as the rectangle's height and width when refreshGraph builds the renderer; the width also
   * serves as the circle radius.
   */
  private float rectangle_target_height = 100;
  private float rectangle_target_width = 100;
  /**
   * When both flags are set, refreshGraph draws the rectangle and ignores the circle.
   */
  private boolean isEnableRectangle = false;
  private boolean isEnableCircle = false;

  private boolean isEnableShapeFill = false;

  private Context context;

  public ScatterChartView(Context context)
  {
    super(context);
    removeBorder();
    initialize(context, null);
    this.context = context;
  }

  public ScatterChartView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    removeBorder();
    initialize(context, attrs);
  }

  public ScatterChartView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    this.context = context;
    removeBorder();
    initialize(context, attrs);
  }

  /**
   * Zero offsets let the plotting area cover the whole view, so the renderer's content size equals
   * the view size.
   */
  private void removeBorder()
  {
    setViewPortOffsets(0, 0, 0, 0);
    setExtraOffsets(0, 0, 0, 0);
    setMinOffset(0);
  }

  /**
   * Reads android:tint as the outline color of the X marks (red if missing) and android:fillColor
   * as the shape fill (grey 200,200,200 if missing). Each lookup swallows its exceptions, so a
   * failed read leaves the defaults.
   */
  private void initialize(Context context, AttributeSet attrs)
  {
    this.context = context;
    colorDebug = android.graphics.Color.RED;
    outlineColor = android.graphics.Color.RED;
    TypedArray fillArray = null;
    TypedArray tintArray = null;

    try
    {
      tintArray = context.getTheme().obtainStyledAttributes(
          attrs,
          new int[]{
              android.R.attr.tint
          },
          0, 0);
    }
    catch (Exception ignore)
    {
    }

    try
    {
      // If the first lookup failed, tintArray is null and this throws; the catch keeps
      // outlineColor red.
      outlineColor = tintArray.getColor(0, colorDebug);
    }
    catch (Exception ignore)
    {
    }

    try
    {
      fillArray = context.getTheme().obtainStyledAttributes(
          attrs,
          new int[]{
              android.R.attr.fillColor
          },
          0, 0);
      shapeFillColor = fillArray.getColor(0, Color.rgb(200, 200, 200));
    }
    catch (Exception ignore)
    {
    }
    // Both arrays are recycled only here, after every read is done.
    if (tintArray != null)
    {
      tintArray.recycle();
    }
    if (fillArray != null)
    {
      fillArray.recycle();
    }

    // Posted so the sizing step runs later on the UI thread, after the constructor returns, when a
    // size may have been assigned.
    post(() -> onChartInitializationCompleted());
  }

  @Override
  public void init() {
    super.init();

    getXAxis().setDrawGridLines(false);
    getAxisLeft().setDrawGridLines(false);
    getAxisRight().setDrawGridLines(false);

    getXAxis().setDrawLabels(false);
    getAxisLeft().setDrawLabels(false);
    getAxisRight().setDrawLabels(false);

    getXAxis().setDrawAxisLine(false);
    getAxisLeft().setDrawAxisLine(false);
    getAxisRight().setDrawAxisLine(false);

    getDescription().setEnabled(false);
    getLegend().setEnabled(false);

    setScaleEnabled(false);
    setPinchZoom(false);
    setDoubleTapToZoomEnabled(false);
    setHighlightPerTapEnabled(false);
    setHighlightPerDragEnabled(false);
  }

  @Override
  public void invalidate()
  {
    initScaling();
    setScaleEnabled(false);
    setPinchZoom(false);
    setDoubleTapToZoomEnabled(false);
    setHighlightPerTapEnabled(false);
    setHighlightPerDragEnabled(false);

    getXAxis().setAxisMinimum(-horizontal_axis_line_count);
    getXAxis().setAxisMaximum(horizontal_axis_line_count);
    getAxisLeft().setAxisMinimum(-vertical_axis_line_count);
    getAxisLeft().setAxisMaximum(vertical_axis_line_count);

    getAxisRight().setAxisMinimum(-vertical_axis_line_count);
    getAxisRight().setAxisMaximum(vertical_axis_line_count);

    XAxis xAxis = getXAxis();
    YAxis rightAxis = getAxisRight();
    YAxis leftAxis = getAxisLeft();

    xAxis.setGranularity(1f);
    rightAxis.setGranularity(1f);
    leftAxis.setGranularity(1f);

    // Labels are disabled in init, so this forced count of 32 does not appear on screen.
    xAxis.setLabelCount(32, true);
    rightAxis.setLabelCount(32, true);
    leftAxis.setLabelCount(32, true);

    super.invalidate();
  }

  /**
   * Keeps chart units square: the shorter side gets 200 units each way and the longer side is
   * scaled by the aspect ratio. For 1080x1920 the ratio is 0.5625, so X runs ±200 and Y
   * ±(int)355.6 = ±355, giving 400/1080 and 710/1920 units per pixel, both about 0.37. Nothing
   * changes until a nonzero size is stored.
   */
  private void initScaling()
  {
    if (isChartInitialized())
    {
      // The getters return float, so this divides in floating point; int division would give 0 for
      // 1080/1920.
      final float ratio = getViewWidth() / getViewHeight();
      if (ratio > 1)
      {
        horizontal_axis_line_count = (int) (200 * ratio);
        vertical_axis_line_count = 200;
      }
      else
      {
        horizontal_axis_line_count = 200;
        vertical_axis_line_count = (int) (200 / ratio);
      }
    }
  }

  private void onChartInitializationCompleted()
  {
    if (getWidth() != 0 && getHeight() != 0)
    {
      chart_width = getWidth();
      chart_height = getHeight();
      view_width = chart_width;
      view_height = chart_height;
    }
    initScaling();
    invalidate();
    if (pointsHeightWidthInches != null && center != null)
    {
      // Clearing first is needed because addNewPoints appends. If no size is stored yet, the list
      // stays empty and refreshGraph draws no marks.
      clearAllPoints();
      addNewPoints(pointsHeightWidthInches, center);
      refreshGraph();
    }
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility)
  {
    super.onVisibilityChanged(changedView, visibility);
    // Retries the sizing step when a view with no stored size becomes visible; once a size is
    // stored, this does nothing.
    if (!isChartInitialized())
    {
      if (visibility == View.VISIBLE)
      {
        onChartInitializationCompleted();
      }
    }
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
  {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    // The size is taken only when both sides are nonzero and either differs from the stored ones.
    if (width != 0 && height != 0)
    {
      if (view_width != width || view_height != height)
      {
        chart_height = height;
        chart_width = width;
        view_height = height;
        view_width = width;
        // Posted rather than called directly, so the rebuild runs after this size change has been
        // handled.
        post(() -> onChartInitializationCompleted());
      }
    }
  }

  public void clearAllPoints()
  {
    scatterEntries.clear();
  }

  /**
   * The arrays are kept so that onChartInitializationCompleted can replot them. Before a size is
   * known, nothing is added. Existing entries are not cleared here; callers call clearAllPoints
   * first.
   */
  public synchronized void addNewPoints(double[][] pointsHeightWidthInches, float[] center)
  {
    this.pointsHeightWidthInches = pointsHeightWidthInches;
    this.center = center;
    if (isChartInitialized())
    {
      // Recomputed here so the bounds checks use the current size even if invalidate has not run
      // since the last resize.
      initScaling();

      if (pointsHeightWidthInches != null)
      {
        for (double[] point : pointsHeightWidthInches)
        {
          // Rounds to three decimals, so 1.23456 becomes 1.235.
          float newX = (float) (Math.round(point[0] * 1000.0) / 1000.0); // height
          float newY = (float) (Math.round(point[1] * 1000.0) / 1000.0); // width
          // Index 1 is passed as the width and index 0 as the height. Traced through
          // createNewPoint, {10, 2} at the IPSC center gives an entry at x 30.833, y 6.167.
          Entry entry = createNewPoint(newY, newX, center);
          if (entry != null)
          {
            scatterEntries.add(entry);
          }
        }
      }
    }
  }

  /**
   * Orders entries by ascending X. The sort is stable, so entries with equal X keep their
   * insertion order, and an empty list returns at once.
   */
  public void sortEntries()
  {
    if (scatterEntries.isEmpty())
    {
      return;
    }
    Collections.sort(scatterEntries, new Comparator<Entry>()
    {
      @Override
      public int compare(Entry entry1, Entry entry2)
      {
        // Compare based on the X values
        return Float.compare(entry1.getX(), entry2.getX());
      }
    });
  }

  /**
   * Converts inch values to chart units and returns null when the point lies within 5 units of an
   * axis edge or beyond it. The height-based coordinate becomes the entry's X and is checked
   * against the horizontal half-range; the width-based one becomes Y and is checked against the
   * vertical half-range. With X at ±200, an X of 195 is kept and 195.1 is rejected.
   */
  public Entry createNewPoint(float valWidthInches, float valHeightInches, float[] center)
  {
    float[] coordinates = convertToCoordinates(valWidthInches, valHeightInches, center);
    float coordinate_x = coordinates[0];
    float coordinate_y = coordinates[1];

    int x = horizontal_axis_line_count;
    int y = vertical_axis_line_count;

    boolean negativeX = coordinate_y < -(x - 5);
    boolean positiveX = coordinate_y > (x - 5);
    boolean negativeY = coordinate_x < -(y - 5);
    boolean positiveY = coordinate_x > (y - 5);
    boolean spaceAvailable = !negativeX && !positiveX && !negativeY && !positiveY;

    if (spaceAvailable)
    {
      return new Entry(coordinate_y, coordinate_x);
    }
    return null;
  }

  /**
   * Scales each inch value by 3.0833333 before adding the center offset, so the offset is in chart
   * units, not inches. A width of 1 inch at the ELK center gives 3.083 - 47.5 = -44.417.
   */
  private float[] convertToCoordinates(float valWidthInches, float valHeightInches, float[] center)
  {
    // inches to xy coordinates
    float x_coordinate = valWidthInches * 3.0833333f;
    float y_coordinate = valHeightInches * 3.0833333f;
    // apply offset
    x_coordinate = x_coordinate + center[0];
    y_coordinate = y_coordinate + center[1];
    return new float[]{x_coordinate, y_coordinate};
  }

  /**
   * Sorts, then gives the chart a copy of the entries, so later clearAllPoints or additions do not
   * alter the data set in place. A new renderer is built on each call, so shape and fill settings
   * take effect only here. This needs context, which every constructor sets through initialize.
   */
  public void refreshGraph()
  {
    sortEntries();
    ScatterDataSet set = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
    set.setScatterShape(ScatterChart.ScatterShape.X);
    set.setColor(outlineColor);
    set.setDrawValues(false);
    set.setScatterShapeSize(8f);
    ScatterData lineData = new ScatterData(set);
    setData(lineData);

    ShapeScatterChartRenderer renderer = new ShapeScatterChartRenderer(this,
        getAnimator(),
        getViewPortHandler(), context.getColor(R.color.c_50_white));

    // The rectangle takes precedence, and the circle's radius reuses rectangle_target_width.
    if (isEnableRectangle)
    {
      renderer.setDrawRectangle(true, rectangle_target_height, rectangle_target_width);
    }
    else if (isEnableCircle)
    {
      renderer.setDrawCircle(true, rectangle_target_width);
    }
    else
    {
      renderer.disableAllShapes();
    }

    if (isEnableShapeFill)
    {
      renderer.enableColorFill(shapeFillColor); // Optional: Color fill
    }

    setRenderer(renderer);

    // Redraws, which also reapplies the axis ranges through the overridden invalidate.
    invalidate();
  }

  private float getViewHeight()
  {
    return view_height;
  }

  private float getViewWidth()
  {
    return view_width;
  }

  /**
   * True only once both stored dimensions are nonzero; initScaling and addNewPoints wait on this.
   */
  private boolean isChartInitialized()
  {
    if (getViewWidth() == 0)
    {
      return false;
    }
    return getViewHeight() != 0;
  }

  /**
   * Appends fixed reference marks for the chosen center to the existing entries without clearing
   * them. It then sets them as chart data without building ShapeScatterChartRenderer.
   */
  private void draw4CornerTest(int vitalType)
  {
    // Types 4 to 7 pick an animal center. Any other value falls back to IPSC.
    switch (vitalType)
    {
      case 4:
      {
        draw4CornerTestPrairieDog();
        break;
      }
      case 5:
      {
        draw4CornerTestCoyote();
        break;
      }
      case 6:
      {
        draw4CornerTestDeer();
        break;
      }
      case 7:
      {
        draw4CornerTestELK();
        break;
      }
      default:
      {
        draw4CornerTestIPSC();
      }
    }
  }

  private void draw4CornerTestIPSC()
  {
    Entry bottom, right, top, left;
    float[] center = IPSC_VITALS_CENTER;
    // ±15.0604515 inches scales to about ±46.44 chart units around the origin. The zero alpha of
    // the data set's color makes these marks invisible.
    float y_pos = -15.0604515f;
    float x_pos = 15.0604515f;
    bottom = createNewPoint(0, y_pos, center);
    right = createNewPoint(x_pos, 0, center);
    top = createNewPoint(0, -y_pos, center);
    left = createNewPoint(-x_pos, 0, center);
    addScatterEntries(bottom);
    addScatterEntries(right);
    addScatterEntries(top);
    addScatterEntries(left);
    // draw chart
    ScatterDataSet set = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
    set.setScatterShape(ScatterChart.ScatterShape.X);
    set.setColor(Color.argb(0, 255, 255, 255));
    set.setDrawValues(false);
    set.setScatterShapeSize(8f);
    ScatterData lineData = new ScatterData(set);
    setData(lineData);
  }

  private void draw4CornerTestELK()
  {
    // Five marks: the center offset itself and points 36 inches, about 111 chart units, away along
    // each input axis, drawn in colorDebug. Any that fall outside the bounds are dropped by
    // addScatterEntries.
    Entry center, top, right, bottom, left;
    float[] elk_vitals_center = ELK_VITALS_CENTER;
    center = createNewPoint(0, 0, elk_vitals_center);
    top = createNewPoint(0, -36, elk_vitals_center);
    right = createNewPoint(36, 0, elk_vitals_center);
    bottom = createNewPoint(0, 36, elk_vitals_center);
    left = createNewPoint(-36, 0, elk_vitals_center);
    addScatterEntries(center);
    addScatterEntries(top);
    addScatterEntries(right);
    addScatterEntries(bottom);
    addScatterEntries(left);
    // draw chart
    ScatterDataSet set = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
    set.setScatterShape(ScatterChart.ScatterShape.X);
    set.setColor(colorDebug);
    set.setDrawValues(false);
    set.setScatterShapeSize(8f);
    ScatterData lineData = new ScatterData(set);
    setData(lineData);
  }

  private void draw4CornerTestDeer()
  {
    Entry center, top, right, bottom, left;
    float[] deer_vitals_center = DEER_VITALS_CENTER;
    center = createNewPoint(0, 0, deer_vitals_center);
    top = createNewPoint(0, -36, deer_vitals_center);
    right = createNewPoint(36, 0, deer_vitals_center);
    bottom = createNewPoint(0, 36, deer_vitals_center);
    left = createNewPoint(-36, 0, deer_vitals_center);
    addScatterEntries(center);
    addScatterEntries(top);
    addScatterEntries(right);
    addScatterEntries(bottom);
    addScatterEntries(left);
    // draw chart
    ScatterDataSet set = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
    set.setScatterShape(ScatterChart.ScatterShape.X);
    set.setColor(colorDebug);
    set.setDrawValues(false);
    set.setScatterShapeSize(8f);
    ScatterData lineData = new ScatterData(set);
    setData(lineData);
  }

  private void draw4CornerTestCoyote()
  {
    Entry center, top, right, bottom, left;
    float[] coyote_vitals_center = COYOTE_VITALS_CENTER;
    center = createNewPoint(0, 0, coyote_vitals_center);
    top = createNewPoint(0, -36, coyote_vitals_center);
    right = createNewPoint(36, 0, coyote_vitals_center);
    bottom = createNewPoint(0, 36, coyote_vitals_center);
    left = createNewPoint(-36, 0, coyote_vitals_center);
    addScatterEntries(center);
    addScatterEntries(top);
    addScatterEntries(right);
    addScatterEntries(bottom);
    addScatterEntries(left);
    // draw chart
    ScatterDataSet set = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
    set.setScatterShape(ScatterChart.ScatterShape.X);
    set.setColor(colorDebug);
    set.setDrawValues(false);
    set.setScatterShapeSize(8f);
    ScatterData lineData = new ScatterData(set);
    setData(lineData);
  }

  private void draw4CornerTestPrairieDog()
  {
    Entry center, top, right, bottom, left;
    float[] prairie_dog_vitals_center = PRAIRIE_DOG_VITALS_CENTER;
    center = createNewPoint(0, 0, prairie_dog_vitals_center);
    top = createNewPoint(0, -36, prairie_dog_vitals_center);
    right = createNewPoint(36, 0, prairie_dog_vitals_center);
    bottom = createNewPoint(0, 36, prairie_dog_vitals_center);
    left = createNewPoint(-36, 0, prairie_dog_vitals_center);
    addScatterEntries(center);
    addScatterEntries(top);
    addScatterEntries(right);
    addScatterEntries(bottom);
    addScatterEntries(left);
    // draw chart
    ScatterDataSet set = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
    set.setScatterShape(ScatterChart.ScatterShape.X);
    set.setColor(colorDebug);
    set.setDrawValues(false);
    set.setScatterShapeSize(8f);
    ScatterData lineData = new ScatterData(set);
    setData(lineData);
  }

  /**
   * Walks each input axis from -1000 to 1000 inches in steps of 2 and keeps only points that pass
   * the bounds check. It uses the center last given to addNewPoints, and the marks appear only
   * after a later call sets the chart data.
   */
  private void showDebugDataPoints()
  {
    Entry newPoint;

    for (int x = -1000; x <= 1000; x += 2)
    {
      newPoint = createNewPoint(x, 0, center);
      if (newPoint != null)
      {
        addScatterEntries(newPoint);
      }
    }
    for (int y = -1000; y <= 1000; y += 2)
    {
      newPoint = createNewPoint(0, y, center);
      if (newPoint != null)
      {
        addScatterEntries(newPoint);
      }
    }
  }

  /**
   * Skips the nulls that createNewPoint returns for out-of-bounds points.
   */
  private void addScatterEntries(Entry newEntry)
  {
    if (newEntry == null)
    {
      return;
    }
    scatterEntries.add(newEntry);
  }

  /**
   * Copies each Entry, so the data set and scatterEntries hold separate objects.
   */
  public List<Entry> deepCopyListOfEntries(List<Entry> originalList)
  {
    List<Entry> copiedList = new ArrayList<>(originalList.size());
    for (Entry entry : originalList)
    {
      copiedList.add(entry.copy()); // Use the copy() method
    }
    return copiedList;
  }

  /**
   * Stored only; read when refreshGraph next builds the renderer, which treats both values as
   * inches.
   */
  public void setRectangleDimensions(float height, float width)
  {
    this.rectangle_target_height = height;
    this.rectangle_target_width = width;
  }

  /**
   * This and the other setters below only store flags, which refreshGraph reads when it builds the
   * renderer.
   */
  public void setEnableRectangle(boolean enable)
  {
    this.isEnableRectangle = enable;
  }

  public void setEnableShapeFill(boolean enable)
  {
    this.isEnableShapeFill = enable;
  }

  public void setEnableCircle(boolean enable)
  {
    this.isEnableCircle = enable;
  }
}
