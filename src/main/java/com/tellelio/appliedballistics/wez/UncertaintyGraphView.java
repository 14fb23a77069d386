/*
 * Breaks a hit uncertainty into four sources (wind, muzzle velocity, range, rifle) and draws them
 * as a combined bar-and-line chart. A caller first passes a four-element array to
 * setUncertaintyData, directly or through the horizontal and vertical wrappers. That call stores
 * the magnitudes sorted largest first and gives each one a cumulative root-sum-of-squares
 * percentage. showGraph then turns the stored list into bars on the left axis and a cumulative
 * line on a fixed 0–100 right axis. The list is the only state the two steps share, so showGraph
 * draws whatever the last set call left behind.
 */
package com.tellelio.appliedballistics.wez;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.telradex.common.R;
import com.telradex.common.units.FieldFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UncertaintyGraphView extends CombinedChart {

    /**
     * Cleared at the start of every setUncertaintyData call, so a null array leaves it empty, and
     * a later showGraph then keeps whatever chart data was already set.
     */
    private final ArrayList<UncertaintyDataPoints> uncertaintyDataPoints = new ArrayList<>();

    private int bar_graph_color;
    private int line_graph_color;
    private int label_graph_color;

    private String bar_graph_label_type_v;
    private String bar_graph_label_type_h;

    private String bar_graph_label_bar_in;
    private String bar_graph_label_bar_cm;
    private String bar_graph_label_line;

    /**
     * Source labels, applied in the fixed order of the input array: wind, muzzle velocity, range,
     * rifle.
     */
    private String bar_graph_label_wind;
    private String bar_graph_label_mv;
    private String bar_graph_label_range;
    private String bar_graph_label_rifle;

    private Context cxt;

    /**
     * Every constructor calls initChart after super, so colours and labels are resolved before any
     * data can be set.
     */
    public UncertaintyGraphView(Context context) {
        super(context);
        initChart(context);
    }

    public UncertaintyGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart(context);
    }

    public UncertaintyGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChart(context);
    }

    /**
     * Resolves colours and strings from resources once; setUncertaintyData copies these labels
     * into each data point, so this must run first.
     */
    private void initChart(Context cxt)
    {
        bar_graph_color = cxt.getColor(R.color.aborange);
        line_graph_color = cxt.getColor(R.color.abblue);
        label_graph_color = cxt.getColor(R.color.abbluetoothforeground);

        bar_graph_label_type_v = cxt.getString(R.string.wezsettings_graphtype_vertical_uncertainty);
        bar_graph_label_type_h = cxt.getString(R.string.wezsettings_graphtype_horizontal_uncertainty);

        bar_graph_label_bar_in = cxt.getString(R.string.wezsettings_graphtype_label_data_bar_in);
        bar_graph_label_bar_cm = cxt.getString(R.string.wezsettings_graphtype_label_data_bar_cm);
        bar_graph_label_line = cxt.getString(R.string.wezsettings_graphtype_label_data_line);

        bar_graph_label_wind = cxt.getString(R.string.wezsettings_graphtype_label_wind);
        bar_graph_label_mv = cxt.getString(R.string.wezsettings_graphtype_label_mv);
        bar_graph_label_range = cxt.getString(R.string.wezsettings_graphtype_label_range);
        bar_graph_label_rifle = cxt.getString(R.string.wezsettings_graphtype_label_rifle);

        this.cxt = cxt;
    }

    public void setHorizontalUncertaintyData(double[] hit_uncertainty )
    {
        setUncertaintyData(hit_uncertainty, bar_graph_label_type_h);
    }

    public void setVerticalUncertaintyData(double[] hit_uncertainty )
    {
        setUncertaintyData(hit_uncertainty, bar_graph_label_type_v);
    }

    /**
     * Expects at least four entries (0 wind, 1 muzzle velocity, 2 range, 3 rifle); a shorter array
     * throws ArrayIndexOutOfBoundsException and extra entries are ignored.
     */
    public void setUncertaintyData(double[] hit_uncertainty, String type )
    {
        uncertaintyDataPoints.clear();
        if (hit_uncertainty != null) {
            final double hu_wind = hit_uncertainty[0];
            final double hu_muzzle_velocity = hit_uncertainty[1];
            final double hu_range = hit_uncertainty[2];
            final double hu_rifle = hit_uncertainty[3];

            // Signs are dropped because only magnitude matters for the ordering and for the
            // quadrature sum.
            final double wind = Math.abs(hu_wind);
            final double muzzle_velocity = Math.abs(hu_muzzle_velocity);
            final double range = Math.abs(hu_range);
            final double rifle = Math.abs(hu_rifle);

            uncertaintyDataPoints.add(new UncertaintyDataPoints(bar_graph_label_wind, wind, type));
            uncertaintyDataPoints.add(new UncertaintyDataPoints(bar_graph_label_mv, muzzle_velocity, type));
            uncertaintyDataPoints.add(new UncertaintyDataPoints(bar_graph_label_range, range, type));
            uncertaintyDataPoints.add(new UncertaintyDataPoints(bar_graph_label_rifle, rifle, type));

            //  sort greatest to smallest
            uncertaintyDataPoints.sort((uncertaintyDataPoints, t1) -> Double.compare(t1.value_inches, uncertaintyDataPoints.value_inches));
            // The sort has to come first: the running RSS accumulates in list order, so each
            // percentage shows how much of the total the largest contributors explain.
            residual_sum_of_squares(uncertaintyDataPoints);
        }
    }

    /**
     * Writes each point's percent as the running RSS up to that point, divided by the final RSS.
     * For example, sorted values 4, 3, 0, 0 give running RSS values 4, 5, 5, 5 and percentages 80,
     * 100, 100, 100.
     */
    private void residual_sum_of_squares(ArrayList<UncertaintyDataPoints> uncertaintyDataPoints)
    {
        if(uncertaintyDataPoints != null && !uncertaintyDataPoints.isEmpty()) {

            double[] rss_array = new double[uncertaintyDataPoints.size()];

            //  create running RSS values
            for (int idx = 0; idx < uncertaintyDataPoints.size(); idx++) {
                double value_curr = uncertaintyDataPoints.get(idx).value_inches;

                //  accumulate the RSS values
                if (idx != 0) {
                    // The previous running total is combined in quadrature with the current value,
                    // so the series never decreases.
                    double rssaccum = rss_array[idx - 1];
                    value_curr = Math.sqrt(Math.pow(rssaccum, 2) + Math.pow(value_curr, 2));
                }

                rss_array[idx] = value_curr;
            }

            // When every input is zero, rssmax is 0 and every percent is set to 0 instead of
            // dividing by zero.
            double rssmax = Arrays.stream(rss_array).max().orElse(0.0);
            for (int idx = 0; idx < uncertaintyDataPoints.size(); idx++) {
                double value_percent = rssmax > 0.0 ? (rss_array[idx] / rssmax) * 100.0 : 0.0;       //  running RSS as a percentage of the total
                uncertaintyDataPoints.get(idx).setPercent(value_percent);
            }
        }
    }

    /**
     * Draws the list built by the last setUncertaintyData call; the bar heights go through
     * FieldFormatter.Convert and the line plots the stored percentages.
     */
    public void showGraph()
    {
        if(!uncertaintyDataPoints.isEmpty()) {

            List<BarEntry> barEnteries = new ArrayList<>();
            List<Entry> lineEntries = new ArrayList<>();

            String[] xlabels = new String[uncertaintyDataPoints.size() + 1]; //add 1 to allow for a left offset between axis and first bar graph
            xlabels[0] = "";

            int idx = 0;
            for (UncertaintyDataPoints uncertaintyDataPoint : uncertaintyDataPoints) {
                float value = (float) FieldFormatter.Convert(uncertaintyDataPoint.value_inches, 45);
                float value_rss = (float) uncertaintyDataPoint.percent;
                String label = uncertaintyDataPoint.label;

                // X positions start at 1 so that slot 0 keeps the blank label, leaving a gap
                // between the axis and the first bar.
                barEnteries.add(new BarEntry(idx + 1, value));
                lineEntries.add(new Entry(idx + 1, value_rss));
                xlabels[idx + 1] = label;

                idx++;
            }

            // The data set takes the inch label even though the values have passed through
            // FieldFormatter.Convert.
            BarDataSet barDataSet = new BarDataSet(barEnteries, bar_graph_label_bar_in);
            barDataSet.setColor(bar_graph_color);
            barDataSet.setDrawValues(false);
            BarData barData = new BarData(barDataSet);

            LineDataSet lineDataSet = new LineDataSet(lineEntries, bar_graph_label_line);
            lineDataSet.setColor(line_graph_color);
            lineDataSet.setDrawValues(false);
            lineDataSet.setDrawCircleHole(false);
            lineDataSet.setCircleColor(line_graph_color);
            // The line is tied to the right axis, so its 0–100 scale stays independent of the bar
            // heights.
            lineDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
            LineData lineData = new LineData(lineDataSet);


            CombinedData combinedData = new CombinedData();
            combinedData.setData(barData);
            combinedData.setData(lineData);

            //  clear the previous data before setting the new data
            clear();

            // The clear() call just before this drops the earlier data and state, so repeated
            // calls replace the chart rather than adding to it.
            setData(combinedData);


            //  X axis (bar) formatting
            XAxis xAxis = getXAxis();
            xAxis.setValueFormatter(new IndexAxisValueFormatter(xlabels));
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setGranularity(1f); // allow 1 datapoint
            xAxis.setCenterAxisLabels(false);
            xAxis.setGranularityEnabled(true);
            xAxis.setDrawGridLines(false);
            // With four bars the axis spans 0.5 to 4.5, so bars at 1 to 4 sit centred in their
            // slots and take labels xlabels[1] to xlabels[4].
            xAxis.setAxisMinimum(0.5f);
            xAxis.setAxisMaximum((float) barEnteries.size() + 0.5f);

            //  Y axis formatting
            YAxis leftAxis = getAxisLeft();
            // Largest bar height, which is the first bar since the list is sorted descending;
            // multiplying by 1.1 leaves headroom, e.g. 2.0 gives an axis top of 2.2.
            float ymax = Collections.max(barEnteries, Comparator.comparing(o -> o.getY())).getY();
            leftAxis.setAxisMinimum(0f);
            leftAxis.setAxisMaximum(ymax * 1.1f);    //  fudge factor
            leftAxis.setDrawGridLines(false);

            //  Y1 axis formatting
            YAxis rightAxis = getAxisRight();
            rightAxis.setAxisMinimum(0f);
            // Fixed range that matches the percentages, whose largest value is always 100 unless
            // every input was zero.
            rightAxis.setAxisMaximum(100f);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawZeroLine(true);

            //  turn off description
            getDescription().setEnabled(false);

            //  turn off gestures
            setTouchEnabled(false);
            // All interaction is turned off, so the chart is a static display.
            setDragEnabled(false);
            setScaleEnabled(false);
            setPinchZoom(false);
            setDoubleTapToZoomEnabled(false);
            setHighlightPerDragEnabled(false);
            setHighlightPerTapEnabled(false);

            //  turn off the legend
            getLegend().setEnabled(false);

            //  set text color
            xAxis.setTextColor(label_graph_color);
            leftAxis.setTextColor(label_graph_color);
            rightAxis.setTextColor(label_graph_color);
            }
        // A redraw is requested even when the list is empty.
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * Holds one source's label, magnitude and type; percent stays mutable because
     * residual_sum_of_squares fills it in only after sorting.
     */
    public static class UncertaintyDataPoints{
        /**
         * Stays 0 until residual_sum_of_squares runs.
         */
        public double percent;
        public final double value_inches;
        public final String label;
        public final String type;

        public void setPercent(double percent) {
            this.percent = percent;
        }

        public UncertaintyDataPoints(String label, double value_inches, String type) {
            this.label = label;
            this.value_inches = value_inches;
            this.type = type;
        }
    }
}
