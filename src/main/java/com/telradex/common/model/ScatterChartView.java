/*
 * Plots points as X markers on an MPAndroidChart scatter chart with no grid, labels, legend or
 * zoom, optionally over a centered rectangle or circle drawn by ShapeScatterChartRenderer. Callers
 * pass addNewPoints an array of value pairs and a center offset, then call refreshGraph. Each pair
 * is rounded, scaled and offset, then kept in scatterEntries unless it lands within 5 units of the
 * chart edge. Axis ranges come from the view size, which is held in static fields shared by every
 * instance, so points are converted only after a nonzero width and height are captured. Until then
 * the last array and center are kept and replayed by onChartInitializationCompleted, which runs
 * after layout, on first visibility or on the first real size change.
 */
package com.telradex.common.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.telradex.common.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScatterChartView extends ScatterChart {
    /**
     * Center offsets for addNewPoints or the corner tests. convertToCoordinates adds index 0 after
     * scaling its first argument and index 1 after scaling its second.
     */
    public final static float[] IPSC_VITALS_CENTER = {0f, 0f};
    public final static float[] ELK_VITALS_CENTER = {-47.5f, -27f};
    public final static float[] DEER_VITALS_CENTER = {-8f, -10f};
    public final static float[] COYOTE_VITALS_CENTER = {2f, 2f};
    public final static float[] PRAIRIE_DOG_VITALS_CENTER = {6f, 2.6f};
    /**
     * Both input values are multiplied by this before the center offset is added, so an input of 2
     * becomes 6.1666666 chart units.
     */
    public final static float COORDINATES_CONVERSION_FACTOR = 3.0833333f;
    /**
     * Last captured view size in pixels. The field is static, so it is shared by every
     * ScatterChartView and stays zero until some layout reports a nonzero size, which is what
     * isChartInitialized checks.
     */
    public static int chart_height = 0;
    public static int chart_width = 0;
    /**
     * Converted points in chart units. refreshGraph hands the chart copies of these, so changes
     * here reach the drawn data set only at the next refresh.
     */
    private final List<Entry> scatterEntries = new ArrayList<>();
    /**
     * Half-ranges of the y and x axes set by initScaling. Both start at 0, which makes
     * createNewPoint reject every point until scaling has run.
     */
    private int vertical_axis_line_count;
    private int horizontal_axis_line_count;
    // Rectangle properties
    private float rectangle_target_height = 100f;
    /**
     * Sent to the renderer as the rectangle width or, when only the circle is enabled, as the
     * circle radius. The renderer converts it with its own pixels-per-inch factor.
     */
    private float rectangle_target_width = 100f;
    private boolean isEnableRectangle = false;
    private boolean isEnableCircle = false;
    private boolean isEnableShapeFill = false;
    /**
     * Last array and center given to addNewPoints, kept so onChartInitializationCompleted can
     * rebuild the points once the view has a size.
     */
    private double[][] pointsHeightWidthInches;
    private float[] center;
    /**
     * Marker color for the data set, taken from the view's tint attribute with colorDebug as the
     * fallback. shapeFillColor comes from the fillColor attribute and is used only when shape fill
     * is enabled.
     */
    private int outlineColor;
    private int shapeFillColor;
    private int colorDebug;

    public ScatterChartView(Context context) {
        super(context);
        removeBorder();
        initialize(context, null);
    }

    public ScatterChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        removeBorder();
        initialize(context, attrs);
    }

    public ScatterChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        removeBorder();
        initialize(context, attrs);
    }

    private void removeBorder() {
        // Zero offsets make the chart's content rectangle equal to the view bounds. The equal unit
        // size worked out in initScaling relies on this.
        setViewPortOffsets(0f, 0f, 0f, 0f);

        setExtraOffsets(0f, 0f, 0f, 0f);
        setMinOffset(0f);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // Both colors start from the app's orange. colorDebug keeps it for the corner tests, while
        // outlineColor is replaced by the tint attribute when one is present.
        outlineColor = colorDebug = context.getColor(R.color.aborange);
        TypedArray array = null;
        TypedArray arrayColor = null;
        try {
            // Each attribute is read in its own guarded block, so a failure on tint still lets
            // fillColor be read. Any failure leaves the earlier value, which for shapeFillColor is
            // 0.
            array = context.getTheme().obtainStyledAttributes(attrs, new int[]{android.R.attr.tint}, 0, 0);
            try {
                outlineColor = array.getColor(0, colorDebug);
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }

        try {
            arrayColor = context.getTheme().obtainStyledAttributes(attrs, new int[]{android.R.attr.fillColor}, 0, 0);
            shapeFillColor = arrayColor.getColor(0, Color.rgb(200, 200, 200));
        } catch (Exception ignored) {
        }
        if (array != null) array.recycle();
        if (arrayColor != null) arrayColor.recycle();

        // Posting defers the size capture until the view's message queue runs, after layout has
        // had a chance to give getWidth and getHeight real values.
        post(this::onChartInitializationCompleted);
    }

    @Override
    public void init() {
        // Hides every chart decoration and turns off zoom and highlighting, so only the markers
        // and the renderer's shape are drawn.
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
    public void invalidate() {
        // Axis ranges are recomputed from the stored size on every invalidate. Example: a 1000 by
        // 500 pixel view gives x from -400 to 400 and y from -200 to 200, which is 1.25 pixels per
        // unit on both axes.
        initScaling();

        // Interaction flags are applied again at each redraw, so zoom and highlighting are off
        // whenever the chart is drawn.
        setScaleEnabled(false);
        setPinchZoom(false);
        setDoubleTapToZoomEnabled(false);
        setHighlightPerTapEnabled(false);
        setHighlightPerDragEnabled(false);

        // Symmetric ranges put chart point 0,0 at the middle of the view, which is where
        // ShapeScatterChartRenderer centers its rectangle or circle.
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

        xAxis.setLabelCount(32, true);
        rightAxis.setLabelCount(32, true);
        leftAxis.setLabelCount(32, true);

        super.invalidate();
    }

    /**
     * The shorter side is kept at 200 units from center and the longer side is stretched by the
     * aspect ratio, so one unit has the same pixel size in both directions. A 500 by 1000 view
     * gives a ratio of 0.5, an x range of 200 and a y range of 400. A square view takes the else
     * branch with both set to 200. Without a captured size the previous counts are kept.
     */
    private void initScaling() {
        if (isChartInitialized()) {
            float get_aspect_ratio = getViewWidth() / getViewHeight();
            if (get_aspect_ratio > 1) {
                // The cast truncates, so a 1920 by 1080 view, ratio 1.7777778, gives 355 rather
                // than 355.56.
                horizontal_axis_line_count = (int) (200 * get_aspect_ratio);
                vertical_axis_line_count = 200;
            } else {
                horizontal_axis_line_count = 200;
                vertical_axis_line_count = (int) (200 / get_aspect_ratio);
            }
        }
    }

    private void onChartInitializationCompleted() {
        // Only a nonzero size overwrites the shared fields, so a callback that runs before layout
        // leaves the earlier values in place.
        if (getWidth() != 0 && getHeight() != 0) { // WidthMeasureSpec && HeightMeasureSpec
            chart_width = getWidth();
            chart_height = getHeight();
        }

        initScaling();
        invalidate();
        // Replays the stored input from scratch, so entries added any other way since then, such
        // as by the corner tests, are discarded. Nothing is replayed if addNewPoints has not been
        // called with a non-null array.
        if (pointsHeightWidthInches != null && center != null) {
            // If this object has been preloaded
            clearAllPoints();
            addNewPoints(pointsHeightWidthInches, center);
            refreshGraph();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // A view that was hidden during layout may have had no size. Becoming visible retries the
        // capture, and this does nothing once a size is known.
        if (!isChartInitialized() && visibility == View.VISIBLE) {
            onChartInitializationCompleted();
        }
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int newOldwidth, int newOldheight) {
        super.onSizeChanged(newWidth, newHeight, newOldwidth, newOldheight);
        // Runs only while no size is captured, and only when both new dimensions are nonzero and
        // both differ from the stored ones. After the first capture, later resizes do not update
        // the stored size.
        if (newWidth != 0 && chart_width != newWidth && newHeight != 0 && chart_height != newHeight
                && !isChartInitialized()) {
            chart_height = newHeight;
            chart_width = newWidth;
            post(this::onChartInitializationCompleted);
        }
    }

    /**
     * Empties only the converted points. The stored input array is kept, so a later initialization
     * callback still replays it.
     */
    public void clearAllPoints() {
        scatterEntries.clear();
    }

    /**
     * Records the input on every call but converts it only once a size is known, adding nothing
     * before that. After createNewPoint, row index 0 becomes the chart x value and index 1 the
     * chart y value. Points are appended, so call clearAllPoints first to replace rather than add.
     * A null array is stored and skipped.
     */
    public synchronized void addNewPoints(double[][] pointsHeightWidthInches, float[] center) {
        this.pointsHeightWidthInches = pointsHeightWidthInches;
        this.center = center;

        if (isChartInitialized()) {
            initScaling();

            if (pointsHeightWidthInches != null) {
                for (double[] point : pointsHeightWidthInches) {
                    // Rounds to three decimals: 1.23456 becomes 1234.56, rounds to 1235 and
                    // divides back to 1.235. yAxis holds row index 0 but is passed as
                    // createNewPoint's second argument.
                    float yAxis = (float) (Math.round(point[0] * 1000d) / 1000d); // max 3 decimal cordinates based on inches limitation
                    float xAxis = (float) (Math.round(point[1] * 1000d) / 1000d); // max 3 decimal cordinates based on inches limitation
                    Entry newEntry = createNewPoint(xAxis, yAxis, center);
                    if (newEntry != null)
                        scatterEntries.add(newEntry);
                }
            }
        }
    }

    public void sortEntries() {
        // An empty list returns early. Otherwise entries are ordered by ascending x, the order
        // MPAndroidChart data sets expect.
        if (scatterEntries.isEmpty())
            return;

        Collections.sort(scatterEntries, new Comparator<Entry>() {
            @Override
            public int compare(Entry e1, Entry e2) {
                return Float.compare(e1.getX(), e2.getX());
            }
        });
    }

    /**
     * Scales and offsets the two arguments, then builds the Entry with them swapped. The second
     * argument times the factor plus center[1] becomes the chart x, and the first times the factor
     * plus center[0] the chart y. With center {-8, -10}, createNewPoint(2, 1, center) gives x =
     * -1.8333 and y = -6.9167, then Entry(-6.9167, -1.8333). Returns null when the point is within
     * 5 units of an edge or beyond it.
     */
    public Entry createNewPoint(float yAxis, float xAxis, float[] center) {
        float[] coordinates = convertToCoordinates(yAxis, xAxis, center);
        float x = coordinates[0];
        float y = coordinates[1];

        int max_canvas_height = horizontal_axis_line_count;
        int max_canvas_width = vertical_axis_line_count;
        // The local y becomes the chart x, so it is tested against the x-axis half-range: with a
        // range of 400, chart x must stay within -395 to 395. While the counts are still 0, the
        // limits are 5 and -5 and the test is true for every value.
        boolean is_x = y < -(max_canvas_height - 5) || y > max_canvas_height - 5;
        boolean is_y = x < -(max_canvas_width - 5) || x > max_canvas_width - 5;

        // Points too close to the chart edge are dropped
        return is_x || is_y ? null : new Entry(y, x);
    }

    /**
     * Index 0 of the result is xIn times the factor plus center[0], and index 1 is yIn times the
     * factor plus center[1]. center needs at least two elements.
     */
    private float[] convertToCoordinates(float xIn, float yIn, float[] center) {
        float x = xIn * COORDINATES_CONVERSION_FACTOR;
        float y = yIn * COORDINATES_CONVERSION_FACTOR;
        x += center[0];
        y += center[1];
        return new float[]{x, y};
    }

    /**
     * Rebuilds the data set from sorted copies and installs a new renderer configured from the
     * current flags, so the shape, dimension and fill setters take effect only at the next call.
     * outlineColor colors the markers, while the shape outline uses the renderer's own black
     * paint.
     */
    public void refreshGraph() {
        sortEntries();
        ScatterDataSet dataSet = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
        dataSet.setScatterShape(ScatterShape.X);
        dataSet.setColor(outlineColor);
        dataSet.setDrawValues(false);
        dataSet.setScatterShapeSize(8f);
        setData(new ScatterData(dataSet));
        ShapeScatterChartRenderer renderer = new ShapeScatterChartRenderer(this, getAnimator(), getViewPortHandler());
        // The rectangle wins when both flags are set. Otherwise the circle uses
        // rectangle_target_width as its radius, so setRectangleDimensions(100, 60) draws a circle
        // of radius 60.
        if (isEnableRectangle) {
            renderer.setDrawRectangle(true, rectangle_target_height, rectangle_target_width);
        } else {
            if (isEnableCircle) {
                renderer.setDrawCircle(true, rectangle_target_width);
            } else renderer.disableAllShapes();
        }
        // With fill off nothing is called, because the renderer starts with fill disabled.
        if (isEnableShapeFill) {
            renderer.enableColorFill(shapeFillColor);
        }
        setRenderer(renderer);
        // This redraw also recomputes the axis ranges from the current stored size.
        invalidate();
    }

    private void showDebugDataPoints() {
    }

    private float getViewHeight() {
        return chart_height;
    }

    private float getViewWidth() {
        return chart_width;
    }

    private boolean isChartInitialized() {
        // True only when both shared size fields are nonzero. Because they are static, a size
        // captured by another instance counts too.
        if (getViewWidth() == 0f) return false;
        return getViewHeight() != 0f;
    }

    /**
     * Picks a corner test by code: 7, 6, 5 and 4 choose the elk, deer, coyote and prairie dog
     * centers, and any other value picks IPSC.
     */
    private void draw4CornerTest(int vitalType) {
        switch (vitalType) {
            case 7:
                draw4CornerTestELK();
                break;
            case 6:
                draw4CornerTestDeer();
                break;
            case 5:
                draw4CornerTestCoyote();
                break;
            case 4:
                draw4CornerTestPrairieDog();
                break;
            default:
                draw4CornerTestIPSC();
                break;
        }
    }

    /**
     * Appends four points at plus and minus 15.06 along each argument of createNewPoint around the
     * IPSC center, colored fully transparent. It then sets them as the chart data directly,
     * without changing the renderer or calling invalidate. Rejected points are skipped and
     * existing entries are kept.
     */
    private void draw4CornerTestIPSC() {
        float[] center = IPSC_VITALS_CENTER;
        float yAxisTop = -15.0604515f;
        float xAxisRight = 15.0604515f;
        float yAxisBottom = 15.0604515f;
        float xAxisLeft = -15.0604515f;

        Entry pointTop = createNewPoint(0, yAxisTop, center);
        Entry pointRight = createNewPoint(xAxisRight, 0, center);
        Entry pointBottom = createNewPoint(0, yAxisBottom, center);
        Entry pointLeft = createNewPoint(xAxisLeft, 0, center);
        addScatterEntries(pointTop);
        addScatterEntries(pointRight);
        addScatterEntries(pointBottom);
        addScatterEntries(pointLeft);
        ScatterDataSet dataSet = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
        dataSet.setScatterShape(ScatterShape.X);
        dataSet.setColor(Color.argb(0, 255, 255, 255));
        dataSet.setDrawValues(false);
        dataSet.setScatterShapeSize(8f);
        setData(new ScatterData(dataSet));
    }

    /**
     * Same steps as the IPSC test, but it adds a center point, uses offsets of 36 and draws in
     * colorDebug. After the factor, 36 moves a point 111 chart units from the center.
     */
    private void draw4CornerTestELK() {
        float[] center = ELK_VITALS_CENTER;
        float yAxisTop = -36;
        float xAxisRight = 36;
        float yAxisBottom = 36;
        float xAxisLeft = -36;

        Entry pointCenter = createNewPoint(0, 0, center);
        Entry pointTop = createNewPoint(0, yAxisTop, center);
        Entry pointRight = createNewPoint(xAxisRight, 0, center);
        Entry pointBottom = createNewPoint(0, yAxisBottom, center);
        Entry pointLeft = createNewPoint(xAxisLeft, 0, center);
        addScatterEntries(pointCenter);
        addScatterEntries(pointTop);
        addScatterEntries(pointRight);
        addScatterEntries(pointBottom);
        addScatterEntries(pointLeft);
        ScatterDataSet dataSet = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
        dataSet.setScatterShape(ScatterShape.X);
        dataSet.setColor(colorDebug);
        dataSet.setDrawValues(false);
        dataSet.setScatterShapeSize(8f);
        setData(new ScatterData(dataSet));
    }

    /**
     * Same pattern as the elk test around DEER_VITALS_CENTER.
     */
    private void draw4CornerTestDeer() {
        float[] center = DEER_VITALS_CENTER;
        float yAxisTop = -36;
        float xAxisRight = 36;
        float yAxisBottom = 36;
        float xAxisLeft = -36;

        Entry pointCenter = createNewPoint(0, 0, center);
        Entry pointTop = createNewPoint(0, yAxisTop, center);
        Entry pointRight = createNewPoint(xAxisRight, 0, center);
        Entry pointBottom = createNewPoint(0, yAxisBottom, center);
        Entry pointLeft = createNewPoint(xAxisLeft, 0, center);
        addScatterEntries(pointCenter);
        addScatterEntries(pointTop);
        addScatterEntries(pointRight);
        addScatterEntries(pointBottom);
        addScatterEntries(pointLeft);
        ScatterDataSet dataSet = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
        dataSet.setScatterShape(ScatterShape.X);
        dataSet.setColor(colorDebug);
        dataSet.setDrawValues(false);
        dataSet.setScatterShapeSize(8f);
        setData(new ScatterData(dataSet));
    }

    /**
     * Same pattern as the elk test around COYOTE_VITALS_CENTER.
     */
    private void draw4CornerTestCoyote() {
        float[] center = COYOTE_VITALS_CENTER;
        float yAxisTop = -36;
        float xAxisRight = 36;
        float yAxisBottom = 36;
        float xAxisLeft = -36;

        Entry pointCenter = createNewPoint(0, 0, center);
        Entry pointTop = createNewPoint(0, yAxisTop, center);
        Entry pointRight = createNewPoint(xAxisRight, 0, center);
        Entry pointBottom = createNewPoint(0, yAxisBottom, center);
        Entry pointLeft = createNewPoint(xAxisLeft, 0, center);
        addScatterEntries(pointCenter);
        addScatterEntries(pointTop);
        addScatterEntries(pointRight);
        addScatterEntries(pointBottom);
        addScatterEntries(pointLeft);
        ScatterDataSet dataSet = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
        dataSet.setScatterShape(ScatterShape.X);
        dataSet.setColor(colorDebug);
        dataSet.setDrawValues(false);
        dataSet.setScatterShapeSize(8f);
        setData(new ScatterData(dataSet));
    }

    /**
     * Same pattern as the elk test around PRAIRIE_DOG_VITALS_CENTER.
     */
    private void draw4CornerTestPrairieDog() {
        float[] center = PRAIRIE_DOG_VITALS_CENTER;
        float yAxisTop = -36;
        float xAxisRight = 36;
        float yAxisBottom = 36;
        float xAxisLeft = -36;

        Entry pointCenter = createNewPoint(0, 0, center);
        Entry pointTop = createNewPoint(0, yAxisTop, center);
        Entry pointRight = createNewPoint(xAxisRight, 0, center);
        Entry pointBottom = createNewPoint(0, yAxisBottom, center);
        Entry pointLeft = createNewPoint(xAxisLeft, 0, center);
        addScatterEntries(pointCenter);
        addScatterEntries(pointTop);
        addScatterEntries(pointRight);
        addScatterEntries(pointBottom);
        addScatterEntries(pointLeft);
        ScatterDataSet dataSet = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
        dataSet.setScatterShape(ScatterShape.X);
        dataSet.setColor(colorDebug);
        dataSet.setDrawValues(false);
        dataSet.setScatterShapeSize(8f);
        setData(new ScatterData(dataSet));
    }

    private void addScatterEntries(Entry point) {
        // Skips the null that createNewPoint returns for rejected points.
        if (point == null) return;
        scatterEntries.add(point);
    }

    /**
     * Each Entry is copied, so the data set does not share Entry objects with scatterEntries.
     */
    public List<Entry> deepCopyListOfEntries(List<Entry> entries) {
        List<Entry> copiedList = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            copiedList.add(entry.copy());
        }
        return copiedList;
    }

    /**
     * Only stores the values, which take effect at the next refreshGraph. width also serves as the
     * circle radius.
     */
    public void setRectangleDimensions(float height, float width) {
        rectangle_target_height = height;
        rectangle_target_width = width;
    }

    /**
     * In refreshGraph the rectangle takes precedence, whatever setEnableCircle was given.
     */
    public void setEnableRectangle(boolean isEnableRectangle) {
        this.isEnableRectangle = isEnableRectangle;
    }

    public void setEnableShapeFill(boolean isEnableShapeFill) {
        this.isEnableShapeFill = isEnableShapeFill;
    }

    public void setEnableCircle(boolean isEnableCircle) {
        this.isEnableCircle = isEnableCircle;
    }

}
