/* Stand-in for MPAndroidChart (not served here); only the members the project calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Keeps the data it is given and draws it plainly: axis lines, grid lines and labels, then bars,
 * lines (dashed, filled, with circles as set) and, through the renderer, scatter points. The
 * x range comes from the data (or the axis' custom bounds), each y axis from the sets that depend
 * on it. The gesture switches are kept but no zooming or panning is done; description and legend
 * are not drawn.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet>> extends View {
    protected T mData;
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final ChartAnimator mAnimator = new ChartAnimator();
    protected DataRenderer mRenderer;

    protected boolean mTouchEnabled = true;
    protected boolean mDragEnabled = true;
    protected boolean mScaleXEnabled = true;
    protected boolean mScaleYEnabled = true;
    protected boolean mPinchZoomEnabled = false;
    protected boolean mDoubleTapToZoomEnabled = true;
    protected boolean mHighlightPerDragEnabled = true;
    protected boolean mHighlightPerTapEnabled = true;

    private boolean mCustomViewPortEnabled = false;
    private final RectF mCustomOffsets = new RectF();
    private final RectF mExtraOffsets = new RectF();
    private float mMinOffset = 15f;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        super(context);
        init();
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from the constructors, after this class' fields are set; subclasses set up their
     * renderer and axes here.
     */
    protected void init() {
    }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    /**
     * Works out the axis ranges and content area again from the data and settings.
     */
    public void notifyDataSetChanged() {
        calcMinMax();
        calculateOffsets();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public void setRenderer(DataRenderer renderer) {
        mRenderer = renderer;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
        mScaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    /**
     * Fixed offsets in pixels around the content area, instead of ones worked out from the labels.
     */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mCustomViewPortEnabled = true;
        mCustomOffsets.set(left, top, right, bottom);
        calculateOffsets();
    }

    /**
     * Extra space in dp added to the worked-out offsets.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets.set(Utils.convertDpToPixel(left), Utils.convertDpToPixel(top),
                Utils.convertDpToPixel(right), Utils.convertDpToPixel(bottom));
    }

    /**
     * Smallest worked-out offset on each side, in dp.
     */
    public void setMinOffset(float minOffset) {
        mMinOffset = minOffset;
    }

    /**
     * The data values at a pixel position, on the given y axis.
     */
    public MPPointD getValuesByTouchPoint(float x, float y, YAxis.AxisDependency axis) {
        // The library only converts this point with the current ranges; here the ranges and
        // offsets are first worked out again, so calling this also updates the axes and content
        // area.
        notifyDataSetChanged();
        YAxis yAxis = getAxis(axis);
        float xRange = mXAxis.mAxisMaximum - mXAxis.mAxisMinimum;
        float yRange = yAxis.mAxisMaximum - yAxis.mAxisMinimum;
        double xValue = mXAxis.mAxisMinimum + (x - mViewPortHandler.contentLeft()) / mViewPortHandler.contentWidth() * xRange;
        double yValue = yAxis.mAxisMinimum + (mViewPortHandler.contentBottom() - y) / mViewPortHandler.contentHeight() * yRange;
        return MPPointD.getInstance(xValue, yValue);
    }

    /**
     * The pixel position of a data point, on the given y axis.
     */
    public MPPointD getPixelForValues(float x, float y, YAxis.AxisDependency axis) {
        return MPPointD.getInstance(xToPixel(x), yToPixel(y, getAxis(axis)));
    }

    private float xToPixel(float x) {
        float range = mXAxis.mAxisMaximum - mXAxis.mAxisMinimum;
        return mViewPortHandler.contentLeft() + (x - mXAxis.mAxisMinimum) / range * mViewPortHandler.contentWidth();
    }

    private float yToPixel(float y, YAxis axis) {
        float range = axis.mAxisMaximum - axis.mAxisMinimum;
        return mViewPortHandler.contentBottom() - (y - axis.mAxisMinimum) / range * mViewPortHandler.contentHeight();
    }

    private BarData getBarData() {
        if (mData instanceof BarData) return (BarData) mData;
        if (mData instanceof CombinedData) return ((CombinedData) mData).getBarData();
        return null;
    }

    protected void calcMinMax() {
        if (mData == null || mData.getEntryCount() == 0) {
            mXAxis.calculate(0f, 0f, 0f);
            mAxisLeft.calculate(0f, 0f, 0.1f);
            mAxisRight.calculate(0f, 0f, 0.1f);
            return;
        }
        float xMin = mData.getXMin();
        float xMax = mData.getXMax();
        BarData barData = getBarData();
        if (barData != null && barData.getEntryCount() > 0) {
            xMin = Math.min(xMin, barData.getXMin() - barData.getBarWidth() / 2f);
            xMax = Math.max(xMax, barData.getXMax() + barData.getBarWidth() / 2f);
        }
        mXAxis.calculate(xMin, xMax, 0f);

        float leftMin = mData.getYMin(YAxis.AxisDependency.LEFT);
        float leftMax = mData.getYMax(YAxis.AxisDependency.LEFT);
        float rightMin = mData.getYMin(YAxis.AxisDependency.RIGHT);
        float rightMax = mData.getYMax(YAxis.AxisDependency.RIGHT);
        // An axis with no sets of its own follows the other one.
        if (leftMin == Float.MAX_VALUE) {
            leftMin = rightMin;
            leftMax = rightMax;
        }
        if (rightMin == Float.MAX_VALUE) {
            rightMin = leftMin;
            rightMax = leftMax;
        }
        mAxisLeft.calculate(leftMin, leftMax, 0.1f);
        mAxisRight.calculate(rightMin, rightMax, 0.1f);
    }

    protected void calculateOffsets() {
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        if (mCustomViewPortEnabled) {
            mViewPortHandler.restrainViewPort(mCustomOffsets.left, mCustomOffsets.top, mCustomOffsets.right, mCustomOffsets.bottom);
            return;
        }
        float left = mExtraOffsets.left + yAxisLabelSpace(mAxisLeft);
        float right = mExtraOffsets.right + yAxisLabelSpace(mAxisRight);
        float top = mExtraOffsets.top;
        float bottom = mExtraOffsets.bottom;
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            float height = xAxisLabelHeight() + mXAxis.getYOffset();
            XAxis.XAxisPosition position = mXAxis.getPosition();
            if (position == XAxis.XAxisPosition.BOTTOM || position == XAxis.XAxisPosition.BOTH_SIDED) bottom += height;
            if (position == XAxis.XAxisPosition.TOP || position == XAxis.XAxisPosition.BOTH_SIDED) top += height;
        }
        float min = Utils.convertDpToPixel(mMinOffset);
        mViewPortHandler.restrainViewPort(Math.max(min, left), Math.max(min, top), Math.max(min, right), Math.max(min, bottom));
    }

    private float yAxisLabelSpace(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) return 0f;
        applyText(axis);
        float width = 0f;
        for (float value : axis.mEntries) {
            width = Math.max(width, mTextPaint.measureText(axis.getFormattedLabel(value)));
        }
        return width + axis.getXOffset() * 2f;
    }

    private float xAxisLabelHeight() {
        applyText(mXAxis);
        float textHeight = mTextPaint.getFontSpacing();
        double angle = Math.toRadians(mXAxis.getLabelRotationAngle());
        if (angle == 0) return textHeight;
        float width = 0f;
        for (float value : mXAxis.mEntries) {
            width = Math.max(width, mTextPaint.measureText(mXAxis.getFormattedLabel(value)));
        }
        return (float) (Math.abs(width * Math.sin(angle)) + Math.abs(textHeight * Math.cos(angle)));
    }

    private void applyText(AxisBase axis) {
        mTextPaint.setTextSize(axis.getTextSize());
        mTextPaint.setTypeface(axis.getTypeface());
        mTextPaint.setColor(axis.getTextColor());
        mTextPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            mTextPaint.setTextSize(Utils.convertDpToPixel(12f));
            mTextPaint.setColor(Color.rgb(247, 189, 51));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        // Ranges and offsets are worked out again on every draw, so changes to data or axis
        // settings show up without a call to notifyDataSetChanged, which the library needs after
        // the data is changed.
        notifyDataSetChanged();
        if (mViewPortHandler.contentWidth() <= 0 || mViewPortHandler.contentHeight() <= 0) return;

        drawXAxis(canvas);
        drawYAxis(canvas, mAxisLeft);
        drawYAxis(canvas, mAxisRight);

        BarData barData = getBarData();
        for (IDataSet set : mData.getDataSets()) {
            if (set instanceof BarDataSet) {
                drawBars(canvas, (BarDataSet) set, barData != null ? barData.getBarWidth() : 0.85f);
            }
        }
        for (IDataSet set : mData.getDataSets()) {
            if (set instanceof LineDataSet) {
                drawLine(canvas, (LineDataSet) set);
            }
        }
        if (mRenderer != null) {
            mRenderer.drawData(canvas);
        }
        for (IDataSet set : mData.getDataSets()) {
            if (set.isDrawValuesEnabled()) {
                drawValues(canvas, set);
            }
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!mXAxis.isEnabled()) return;
        RectF content = mViewPortHandler.getContentRect();
        XAxis.XAxisPosition position = mXAxis.getPosition();
        boolean bottom = position == XAxis.XAxisPosition.BOTTOM || position == XAxis.XAxisPosition.BOTTOM_INSIDE
                || position == XAxis.XAxisPosition.BOTH_SIDED;
        boolean top = !bottom || position == XAxis.XAxisPosition.BOTH_SIDED;
        mLinePaint.setPathEffect(null);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mLinePaint.setColor(Color.GRAY);
        for (float value : mXAxis.mEntries) {
            float x = xToPixel(value);
            if (x < content.left - 1 || x > content.right + 1) continue;
            if (mXAxis.isDrawGridLinesEnabled()) canvas.drawLine(x, content.top, x, content.bottom, mLinePaint);
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            if (bottom) canvas.drawLine(content.left, content.bottom, content.right, content.bottom, mLinePaint);
            if (top) canvas.drawLine(content.left, content.top, content.right, content.top, mLinePaint);
        }
        if (!mXAxis.isDrawLabelsEnabled()) return;
        applyText(mXAxis);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float angle = mXAxis.getLabelRotationAngle();
        for (float value : mXAxis.mEntries) {
            float x = xToPixel(value);
            if (x < content.left - 1 || x > content.right + 1) continue;
            String label = mXAxis.getFormattedLabel(value);
            if (bottom) drawLabel(canvas, label, x, content.bottom + mXAxis.getYOffset() - mTextPaint.ascent(), angle);
            if (top) drawLabel(canvas, label, x, content.top - mXAxis.getYOffset() - mTextPaint.descent(), angle);
        }
    }

    private void drawLabel(Canvas canvas, String label, float x, float y, float angle) {
        if (angle == 0f) {
            canvas.drawText(label, x, y, mTextPaint);
            return;
        }
        canvas.save();
        canvas.rotate(angle, x, y);
        canvas.drawText(label, x, y, mTextPaint);
        canvas.restore();
    }

    private void drawYAxis(Canvas canvas, YAxis axis) {
        if (!axis.isEnabled()) return;
        RectF content = mViewPortHandler.getContentRect();
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        mLinePaint.setPathEffect(null);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mLinePaint.setColor(Color.GRAY);
        for (float value : axis.mEntries) {
            float y = yToPixel(value, axis);
            if (y < content.top - 1 || y > content.bottom + 1) continue;
            if (axis.isDrawGridLinesEnabled()) canvas.drawLine(content.left, y, content.right, y, mLinePaint);
        }
        if (axis.isDrawZeroLineEnabled() && axis.mAxisMinimum <= 0 && axis.mAxisMaximum >= 0) {
            float y = yToPixel(0f, axis);
            canvas.drawLine(content.left, y, content.right, y, mLinePaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            float x = left ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, mLinePaint);
        }
        if (!axis.isDrawLabelsEnabled()) return;
        applyText(axis);
        mTextPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = left ? content.left - axis.getXOffset() : content.right + axis.getXOffset();
        float centre = (mTextPaint.ascent() + mTextPaint.descent()) / 2f;
        for (float value : axis.mEntries) {
            float y = yToPixel(value, axis);
            if (y < content.top - 1 || y > content.bottom + 1) continue;
            canvas.drawText(axis.getFormattedLabel(value), x, y - centre, mTextPaint);
        }
    }

    private void drawBars(Canvas canvas, BarDataSet set, float barWidth) {
        YAxis axis = getAxis(set.getAxisDependency());
        mLinePaint.setPathEffect(null);
        mLinePaint.setStyle(Paint.Style.FILL);
        // Every bar of a set takes the set's single colour here, while the library can colour each
        // bar from the set's list of colours.
        mLinePaint.setColor(set.getColor());
        float base = Math.max(axis.mAxisMinimum, Math.min(axis.mAxisMaximum, 0f));
        canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        for (Entry e : set.getValues()) {
            float l = xToPixel(e.getX() - barWidth / 2f);
            float r = xToPixel(e.getX() + barWidth / 2f);
            float y = yToPixel(e.getY() * mAnimator.getPhaseY(), axis);
            float y0 = yToPixel(base, axis);
            canvas.drawRect(l, Math.min(y, y0), r, Math.max(y, y0), mLinePaint);
        }
        canvas.restore();
    }

    private void drawLine(Canvas canvas, LineDataSet set) {
        if (set.getEntryCount() == 0) return;
        YAxis axis = getAxis(set.getAxisDependency());
        RectF content = mViewPortHandler.getContentRect();
        Path path = new Path();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float x = xToPixel(e.getX());
            float y = yToPixel(e.getY() * mAnimator.getPhaseY(), axis);
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        canvas.save();
        canvas.clipRect(content);
        // The fill runs down to the bottom of the content area, and the paint fill uses a fixed
        // alpha of 85; the library closes the fill at the line given by the set's fill formatter
        // and takes the alpha from the set.
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            fill.lineTo(xToPixel(set.getEntryForIndex(set.getEntryCount() - 1).getX()), content.bottom);
            fill.lineTo(xToPixel(set.getEntryForIndex(0).getX()), content.bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                mLinePaint.setPathEffect(null);
                mLinePaint.setStyle(Paint.Style.FILL);
                mLinePaint.setColor(set.getColor());
                mLinePaint.setAlpha(85);
                canvas.drawPath(fill, mLinePaint);
            }
        }
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(set.getColor());
        mLinePaint.setStrokeWidth(set.getLineWidth());
        mLinePaint.setPathEffect(set.getDashPathEffect());
        canvas.drawPath(path, mLinePaint);
        mLinePaint.setPathEffect(null);
        if (set.isDrawCirclesEnabled()) {
            // Circle and hole sizes are fixed at 4 and 2 dp and the hole is always white, while
            // the library takes the circle radius, hole radius and hole colour from the data set.
            float radius = Utils.convertDpToPixel(4f);
            float hole = Utils.convertDpToPixel(2f);
            mLinePaint.setStyle(Paint.Style.FILL);
            for (Entry e : set.getValues()) {
                float x = xToPixel(e.getX());
                float y = yToPixel(e.getY() * mAnimator.getPhaseY(), axis);
                mLinePaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, radius, mLinePaint);
                if (set.isDrawCircleHoleEnabled()) {
                    mLinePaint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, hole, mLinePaint);
                }
            }
        }
        canvas.restore();
    }

    private void drawValues(Canvas canvas, IDataSet set) {
        YAxis axis = getAxis(set.getAxisDependency());
        mTextPaint.setTextSize(Utils.convertDpToPixel(9f));
        mTextPaint.setTypeface(null);
        mTextPaint.setColor(set.getColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            // Values are written with String.valueOf at a fixed 9 dp in the set's colour, while
            // the library formats them with the set's value formatter and uses the set's value
            // text size and colour.
            canvas.drawText(String.valueOf(e.getY()), xToPixel(e.getX()),
                    yToPixel(e.getY(), axis) - Utils.convertDpToPixel(5f), mTextPaint);
        }
    }
}
