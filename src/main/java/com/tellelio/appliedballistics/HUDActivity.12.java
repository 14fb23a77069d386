package com.tellelio.appliedballistics;

import android.view.View;

import com.tellelio.appliedballistics.models.AxisLabelFormatter;
import com.tellelio.appliedballistics.speedtracker.models.STShot;
import com.tellelio.appliedballistics.speedtracker.models.STStage;
import com.tellelio.appliedballistics.wez.UncertaintyGraphView;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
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
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.telradex.common.Convert;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Preferences;
import com.telradex.common.Utilities;
import com.telradex.common.core.SolverService;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HUDActivity extends ABMobileNavigationBaseActivity {

    /**
     * toString returns the display label, so anything that shows these constants as text shows the
     * "- " label rather than the constant name.
     */
    enum CUSTOM_GRAPH {
        DROP ("- Drop"),
        DRIFT ("- Drift"),
        VELOCITY ("- Velocity"),
        ELEVATION ("- Elevation"),
        WINDAGE ("- Windage"),
        LEAD ("- Target Lead"),
        TOF ("- Time of Flight"),
        ENERGY ("- Energy"),
        MACH ("- Mach"),
        SPINDRIFT ("- Spin Drift"),
        HCOR ("- Hor. Cor"),
        VCOR ("- Ver. Cor");

        private final String displayName;

        CUSTOM_GRAPH(String str) {
            displayName = str;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }
    private LineChart profileChart;
    private LineChart mChart;
    private LineChart customChart;
    private GunProfile gp;
    private List<Solution> rangeCardRows = new ArrayList<>();
    private LineChart phitChart;
    private CombinedChart vertUncertChart;

    /**
     * This fills the combined chart with uncertainty as bars on the left axis and percent as a
     * line on the right axis, fixed to 0 to 100. An empty model leaves the data untouched.
     */
    private void displayVerticalUncertChart(ArrayList<UncertaintyGraphView.UncertaintyDataPoints> uncertModel) {
        vertUncertChart = findViewById(R.id.combined_chart);
        vertUncertChart.setTouchEnabled(true);
        vertUncertChart.setPinchZoom(false);

        if (!uncertModel.isEmpty()) {
            /// dataSets
            List<BarEntry> barEntries = new ArrayList<>();
            List<Entry> percentEntries = new ArrayList<>();
            // Entries use x = index + 1, so slot 0 holds a blank label and label i + 1 lines up
            // with bar i + 1 under IndexAxisValueFormatter. For three points the labels are ["",
            // a, b, c], the bars sit at x 1 to 3, and the axis maximum is 3.
            String[] percentLabels = new String[uncertModel.size() + 1];
            percentLabels[0] = ""; //hidden so bars look centered

            double unit;
            for (int i = 0; i < uncertModel.size(); i++) {
                UncertaintyGraphView.UncertaintyDataPoints point = uncertModel.get(i);
                unit = FieldFormatter.Convert(point.value_inches, 45);
                float bar = (float) unit;
                float xpoint = (float) point.percent;
                String label = point.label;

                barEntries.add(new BarEntry(i + 1, bar));
                percentEntries.add(new Entry(i + 1, xpoint));
                percentLabels[i + 1] = label;
            }

            BarDataSet barDataSet = new BarDataSet(barEntries, getString(com.telradex.common.R.string.wezsettings_graphtype_label_data_bar_in));
            barDataSet.setDrawValues(false);
            BarData barData = new BarData(barDataSet); //setup chart data
            float barWdith = 0.8f;
            barData.setBarWidth(barWdith);

            LineDataSet percentDataSet = new LineDataSet(percentEntries, getString(com.telradex.common.R.string.wezsettings_graphtype_label_data_line));
            percentDataSet.setColor(getColor(R.color.ab_red_60));
            percentDataSet.setDrawValues(false);
            percentDataSet.setDrawCircleHole(false);
            percentDataSet.setCircleColor(getColor(R.color.ab_red_60));
            percentDataSet.setAxisDependency((YAxis.AxisDependency.RIGHT));
            LineData percentData = new LineData(percentDataSet); //setup chart data for percent

            CombinedData combinedData = new CombinedData();
            combinedData.setData(barData);
            combinedData.setData(percentData);
            vertUncertChart.clear();
            vertUncertChart.setData(combinedData);


            XAxis xAxis = vertUncertChart.getXAxis();
            xAxis.setLabelCount(barEntries.size(), true);
            xAxis.setTextSize(10f);
            xAxis.setTextColor(getColor(R.color.c_70_40));
            xAxis.setValueFormatter(new IndexAxisValueFormatter(percentLabels));
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setGranularity(1f);
            xAxis.setCenterAxisLabels(false);
            xAxis.setGranularityEnabled(true);
            xAxis.setDrawGridLines(false);
            xAxis.setAxisMaximum(barEntries.size());
            xAxis.setLabelRotationAngle(30f);

            YAxis yAxisLeft = vertUncertChart.getAxisLeft();
            yAxisLeft.setAxisMinimum(0f);
            // Collections.max throws on an empty list; the isEmpty check above guarantees at least
            // one bar here.
            BarEntry maxValueEntry = Collections.max(barEntries, Comparator.comparing(barEntry -> barEntry.getY()));
            // This leaves 10% headroom above the tallest bar: a 20 bar gives an axis top of 22. If
            // every bar is 0, both the minimum and maximum of the left axis end up at 0.
            float barContingencyRange = maxValueEntry.getY() * 1.1f;
            yAxisLeft.setAxisMaximum(barContingencyRange);
            yAxisLeft.setDrawGridLines(false);
            yAxisLeft.setTextColor(getColor(R.color.c_70_40));

            YAxis yAxisRight = vertUncertChart.getAxisRight();
            yAxisRight.setAxisMinimum(0f);
            // Percent is pinned to 0 to 100 regardless of the data, so the line's scale does not
            // change between models.
            yAxisRight.setAxisMaximum(100f);
            yAxisRight.setDrawGridLines(true);
            yAxisRight.setDrawZeroLine(true);
            yAxisRight.setGranularity(25f);
            yAxisRight.setTextColor(getColor(R.color.c_70_40));

            Description desc = vertUncertChart.getDescription();
            desc.setEnabled(false);

            // When data is present, these settings replace the touch and zoom settings made at the
            // top of the method. With an empty model the chart keeps touch enabled.
            vertUncertChart.setTouchEnabled(false);
            vertUncertChart.setDragEnabled(false);
            vertUncertChart.setScaleEnabled(false);
            vertUncertChart.setPinchZoom(false);
            vertUncertChart.setDoubleTapToZoomEnabled(false);
            vertUncertChart.setHighlightPerDragEnabled(false);
            vertUncertChart.setHighlightPerTapEnabled(false);

            Legend legends = vertUncertChart.getLegend(); //legend colors and text
            legends.setEnabled(false);
        }
        // This runs on the empty path too. Nothing is cleared there, so the chart redraws whatever
        // data it already held.
        vertUncertChart.invalidate();
    }

    private void displayPhitChart() {
        Environment environment;

        phitChart = findViewById(R.id.chart_phit);
        phitChart.setTouchEnabled(true);
        phitChart.setPinchZoom(false);

        environment = getEnvironment();
        List<ILineDataSet> dataSets = new ArrayList<>();
        List<Entry> phitValues = new ArrayList<>();

        List<Solution> phitSolutions = generateRangeCardPhit(environment, gp);
        for (Solution sol: phitSolutions) {
            float xRange = (float) FieldFormatter.Convert(sol.range, 7);
            float yPhit = (float) sol.pHit;
            phitValues.add(new Entry(xRange, yPhit));
        }

        LineDataSet phitSet = new LineDataSet(phitValues, "PHIT");

        phitSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        phitSet.setColor(getColor(R.color.ab_red_60));
        phitSet.setDrawFilled(true);
        phitSet.setDrawCircles(false);
        phitSet.setDrawCircleHole(false);
        phitSet.setDrawValues(false);
        phitSet.setCircleColor(getColor(R.color.ab_red_60));
        phitSet.setFillDrawable(getDrawable(R.drawable.bg_phit));
        phitSet.setLineWidth(2);
        dataSets.add(phitSet);

        LineData data = new LineData(dataSets);
        phitChart.clear();
        phitChart.setData(data);
        // The axis and interaction settings below are applied after this invalidate, so they show
        // on the next draw.
        phitChart.invalidate();

        Description desc = phitChart.getDescription(); //don't need description on charts
        desc.setEnabled(false);

        Legend l = phitChart.getLegend(); //legend colors and text
        l.setEnabled(false);

        phitChart.setDragEnabled(true);
        phitChart.setScaleEnabled(true);
        phitChart.setPinchZoom(true);
        phitChart.setBackgroundColor(getColor(android.R.color.transparent)); //set transparent background

        XAxis xAxis = phitChart.getXAxis(); // x axis properties
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM); //x axis at the bottom
        xAxis.setDrawLabels(true); //show labels
        xAxis.setDrawGridLines(false); //don't show grid lines
        xAxis.setGranularity(200f); //labels 200 units apart.
        xAxis.setTextColor((getColor(R.color.c_70_40)));

        YAxis rightAxis = phitChart.getAxisRight(); //hide right axis
        rightAxis.setEnabled(false);

        YAxis leftAxis = phitChart.getAxisLeft(); //hit probability (y) axis properties
        leftAxis.setValueFormatter(new AxisLabelFormatter(11));
        leftAxis.setAxisMinimum(0f);
        // The maximum sits above the last 25-step tick at 100, leaving room over the top label.
        leftAxis.setAxisMaximum(110); // max
        leftAxis.setGranularity(25f);
        leftAxis.setDrawLabels(true);
        leftAxis.setEnabled(true);
        leftAxis.setDrawGridLines(false);
        leftAxis.setTextColor((getColor(R.color.c_70_40)));
    }

    private void displayPathChart() {
        Environment environment;
        LineDataSet dataSet;
        GunProfile tProfile;
        // These bounds start at the opposite infinities so the first row sets both. They are not
        // reset per profile, so each profile's scaling uses the bounds of itself and every earlier
        // graphed profile. If no profile is graphed, they reach the left axis still infinite.
        double top = Double.NEGATIVE_INFINITY;
        double bottom = Double.POSITIVE_INFINITY;

        findViewById(R.id.control_profile_chart).setVisibility(View.VISIBLE);
        findViewById(R.id.control_custom_chart).setVisibility(View.GONE);

        environment = getEnvironment();
        List<ILineDataSet> dataSets = new ArrayList<>();

        List<Profile> profiles = LocalProfileManager.getProfiles();
        for (int i = 0; i < profiles.size(); i++) {
            tProfile = (GunProfile) profiles.get(i);
            // This forces the current gun profile into the graph, coloured by its list position.
            // It sets isInGraph on the profile object, and nothing in this method clears it again.
            if (gp.guid.equals(tProfile.guid)) {
                tProfile.isInGraph = true;
                tProfile.graphColor = Utilities.getColorByIndex(i);
            }
            if (tProfile.isInGraph) {
                // The loops below read rangeCardRows, so this call must leave the rows for
                // tProfile there before they run.
                generateRangeCard(environment, tProfile, false);
                List<Entry> dropValues = new ArrayList<>();
                List<Entry> velValues = new ArrayList<>();

                for (Solution sol: rangeCardRows) {
                    if (FieldFormatter.Convert(sol.drop, 8) > top) {
                            top = sol.drop;
                    }
                    if (FieldFormatter.Convert(sol.drop, 8) < bottom) {
                        bottom = sol.drop;
                    }
                }

                for (Solution sol: rangeCardRows) {
                    float xRange = (float) FieldFormatter.Convert(sol.range, 7);
                    float yVel = (float) FieldFormatter.Convert(sol.velocity, 9);
                    velValues.add(new Entry(xRange, yVel));

                    // Drop is scaled into the 0 to muzzle-velocity range so it can share the right
                    // (velocity) axis with the velocity curve. The left axis only labels that
                    // range through bottom and top.
                    double yZero = scaleElevationForChart(FieldFormatter.Convert(sol.drop, 8), 0, FieldFormatter.Convert(gp.mv, 9), bottom, top);
                    float yDrop = (float) yZero;
                    dropValues.add(new Entry(xRange, yDrop));
                }

                dataSet = new LineDataSet(velValues, "Velocity");
                dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
                LineDataSet dropSet = new LineDataSet(dropValues, "Drop");
                // Both sets go on the right axis; drop was scaled into velocity's range above.
                dropSet.setAxisDependency(YAxis.AxisDependency.RIGHT);

                dropSet.setColor(tProfile.graphColor);
                dropSet.setDrawFilled(false);
                dropSet.setDrawCircles(false);
                dropSet.setDrawCircleHole(false);
                dropSet.setDrawValues(false);
                dropSet.setCircleColor(tProfile.graphColor);

                dataSet.setColor(tProfile.graphColor);
                dataSet.setDrawFilled(false);
                dataSet.setDrawCircles(false);
                dataSet.setDrawCircleHole(false);
                dataSet.setDrawValues(false);
                dataSet.setCircleColor(tProfile.graphColor);
                // Velocity is dashed so it can be told apart from the solid drop line, which uses
                // the same profile colour.
                dataSet.enableDashedLine(10, 5, 0);

                dataSets.add(dataSet);
                dataSets.add(dropSet);
            }
        }

        LineData data = new LineData(dataSets);
        profileChart.clear();
        profileChart.setData(data);
        profileChart.invalidate();
        profileChart.getDescription().setEnabled(false); //don't need description on charts

        Legend l = profileChart.getLegend(); //legend colors and text
        l.setEnabled(false);

        profileChart.setDragEnabled(true);
        profileChart.setScaleEnabled(true);
        profileChart.setPinchZoom(true);
        profileChart.setBackgroundColor(getColor(android.R.color.transparent)); //set transparent background

        XAxis xAxis = profileChart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM); //x axis at the bottom
        xAxis.setDrawLabels(true); //show labels
        xAxis.setDrawGridLines(false); //don't show vertical grid lines
        xAxis.setGranularity(200f); // 200 units apart.
        xAxis.setTextColor(getColor(R.color.c_70_40));

        YAxis rightAxis = profileChart.getAxisRight(); //velocity (y) axis properties
        rightAxis.setValueFormatter(new AxisLabelFormatter(27));
        rightAxis.setAxisMinimum(0f);
        // The velocity axis tops out at the muzzle velocity plus 400 converted into the same
        // display unit, so the curve never touches the upper edge.
        rightAxis.setAxisMaximum((float) FieldFormatter.Convert(gp.mv, 9)+
                (float) FieldFormatter.Convert(400, 9));
        rightAxis.setGranularity(25f);
        rightAxis.setDrawLabels(true); // show mv ticks
        rightAxis.setEnabled(true);
        rightAxis.setTextColor(getColor(R.color.c_70_40));

        YAxis leftAxis = profileChart.getAxisLeft();
        leftAxis.setValueFormatter(new AxisLabelFormatter(8));
        leftAxis.setAxisMinimum((float)bottom);
        leftAxis.setAxisMaximum((float)top);
        leftAxis.setGranularity(25f);
        leftAxis.setDrawLabels(true);
        leftAxis.setEnabled(true);
        leftAxis.setDrawGridLines(false);
        leftAxis.setTextColor(getColor(R.color.c_70_40));
    }

    private void displayCustomChart(CUSTOM_GRAPH graphType) {
        Environment environment;
        GunProfile tProfile;
        LineDataSet dataSet;
        // fromUnits is the unit code handed to the axis label formatter. It is separate from the
        // code used to convert the plotted value, so keep each pair together when adding a case.
        // The last assignment wins, and it stays -1 if no profile is graphed or no rows exist.
        int fromUnits = -1;

        findViewById(R.id.control_profile_chart).setVisibility(View.GONE);
        findViewById(R.id.control_custom_chart).setVisibility(View.VISIBLE);

        environment = getEnvironment();
        generateRangeCard(environment, false);

        List<ILineDataSet> dataSets = new ArrayList<>();

        List<Profile> profiles = LocalProfileManager.getProfiles();
        for (int i = 0; i < profiles.size(); i++) {
            tProfile = (GunProfile) profiles.get(i);
            // Here the active profile comes from profileManager, not from gp as in
            // displayPathChart.
            if (profileManager.getActive().guid.equals(tProfile.guid)) {
                tProfile.isInGraph = true;
                tProfile.graphColor = Utilities.getColorByIndex(i);
            }
            if (tProfile.isInGraph) {
                // This call replaces rangeCardRows with the rows for tProfile, which the loop
                // below plots.
                generateRangeCard(environment, tProfile, false);
                List<Entry> values = new ArrayList<>();

                for (Solution sol: rangeCardRows) {
                    float xRange = (float) FieldFormatter.Convert(sol.range, 7);
                    switch (graphType) {
                        case DROP:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.drop, 8)));
                            fromUnits = 8;
                            break;
                        case DRIFT:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.drift, 8)));
                            fromUnits = 8;
                            break;
                        case VELOCITY:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.velocity, 9)));
                            fromUnits = 27;
                            break;
                        case ELEVATION:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.elevation, 27)));
                            fromUnits = 33;
                            break;
                        case WINDAGE:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.windage, 27)));
                            fromUnits = 33;
                            break;
                        case LEAD:
                            // When targetDirection is 0, the lead is negated so the direction of
                            // lead shows as the sign of the curve.
                            if (Preferences.targetDirection == 0) {
                                values.add(new Entry(xRange, (float) FieldFormatter.Convert(Convert.inches2mils(sol.lead, sol.range), 27) * -1));
                            } else {
                                values.add(new Entry(xRange, (float) FieldFormatter.Convert(Convert.inches2mils(sol.lead, sol.range), 27)));
                            }
                            fromUnits = 33;
                            break;
                        case TOF:
                            // Time of flight is plotted as stored, without unit conversion; the
                            // same applies to mach below.
                            values.add(new Entry(xRange, (float) sol.tof));
                            fromUnits = 43;
                            break;
                        case ENERGY:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.energy, 16)));
                            fromUnits = 16;
                            break;
                        case MACH:
                            values.add(new Entry(xRange, (float) sol.mach));
                            fromUnits = 44;
                            break;
                        case HCOR:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.coriolisDrift, 27)));
                            fromUnits = 15;
                            break;
                        case VCOR:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.coriolisDrop, 27)));
                            fromUnits = 33;
                            break;
                        case SPINDRIFT:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.spinDrift, 27)));
                            fromUnits = 33;
                            break;
                    }
                }

                dataSet = new LineDataSet(values, "value");

                dataSet.setColor(tProfile.graphColor);
                dataSet.setDrawFilled(false);
                dataSet.setDrawCircles(false);
                dataSet.setDrawCircleHole(false);
                dataSet.setDrawValues(false);
                dataSet.setCircleColor(tProfile.graphColor);
                dataSets.add(dataSet);
            }
        }

        LineData data = new LineData(dataSets);
        customChart.clear();
        customChart.setData(data);
        customChart.invalidate();
        customChart.getDescription().setEnabled(false);

        Legend l = customChart.getLegend();
        l.setEnabled(false);

        customChart.setDragEnabled(true);
        customChart.setScaleEnabled(true);
        customChart.setPinchZoom(false);
        customChart.setBackgroundColor(getColor(android.R.color.transparent));

        XAxis xAxis = customChart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawLabels(true);
        xAxis.setDrawGridLines(false);
        // A fine granularity lets the axes label small ranges, such as mach or time of flight,
        // without rounding ticks together.
        xAxis.setGranularity(0.01f);
        xAxis.setTextColor((getColor(R.color.c_70_40)));

        YAxis leftAxis = customChart.getAxisLeft();
        leftAxis.setValueFormatter(new AxisLabelFormatter(fromUnits));
        leftAxis.setGranularity(0.01f);
        leftAxis.setDrawLabels(true);
        leftAxis.setEnabled(true);
        leftAxis.setTextColor((getColor(R.color.c_70_40)));

        YAxis rightAxis = customChart.getAxisRight();
        rightAxis.setEnabled(false);

        // This recalculates the chart's extents after the axis settings above, so the following
        // redraw uses them.
        customChart.notifyDataSetChanged();
        customChart.invalidate();
    }

    private void displayChartData() {
        STStage stage = speedtrackerManager.getActiveStage(gp);

        List<Entry> valuesMV = new ArrayList<Entry>();
        List<Entry> hvEntries = new ArrayList<Entry>();
        List<Entry> averageMV = new ArrayList<Entry>();

             /* To keep the chart centered, find the max/min for MV and elevation */
        double maxElevation = Double.NEGATIVE_INFINITY;
        double minElevation = Double.POSITIVE_INFINITY;
        // The MV range is seeded from the stage extremes and then widened by each shot's own min
        // and max.
        double maxMV = stage.maxSpeed;
        double minMV = stage.minSpeed;

        Solution tSolution = null;
        for (STShot shot: stage.shots) {
            // This overwrites the profile's muzzle velocity for each solve. Afterwards gp.mv holds
            // the last shot's average whenever the stage has shots.
            gp.mv = shot.average;
            tSolution = SolverService.CalculateBallistics(gp, Preferences.range);
            if (tSolution.elevation < minElevation) {
                minElevation = tSolution.elevation;
            }
            if (tSolution.elevation > maxElevation) {
                maxElevation = tSolution.elevation;
            }
            if (shot.min < minMV) {
                minMV = shot.min;
            }
            if (shot.max > maxMV) {
                maxMV = shot.max;
            }
        }

        // With no shots, only a single average point is drawn at x = 0 using the current muzzle
        // velocity. The elevation bounds stay infinite but are not used.
        if (stage.shots.isEmpty()) {
            averageMV.add(new Entry(0,(float) gp.mv));
        } else {
            int loop = 1;
            for (STShot shot: stage.shots) {
                // Shots are numbered from 1 on the x axis. MV, stage average and hold share that
                // index.
                valuesMV.add(new Entry(loop, (float) shot.average));
                averageMV.add(new Entry(loop, (float) stage.averageSpeed));
                gp.mv = shot.average;
                tSolution = SolverService.CalculateBallistics(gp, Preferences.range);
                // Elevation is mapped into the MV range so the hold curve overlays the velocity
                // points on the same scale. Each shot is solved again here, matching the first
                // loop.
                hvEntries.add(new Entry(loop, scaleElevationForChart(tSolution.elevation, minMV, maxMV, minElevation, maxElevation)));
                loop++;
            }
        }
        LineDataSet dataSetOne = new LineDataSet(valuesMV, "MV Data");
        LineDataSet dataSetTwo = new LineDataSet(hvEntries, "Hold Data");
        LineDataSet dataSetThree = new LineDataSet(averageMV, "Stage Average MV Data");

        dataSetOne.setColor(getColor(R.color.c_70_40));
        dataSetOne.setDrawFilled(false);
        dataSetOne.setDrawCircles(true); //use dot for data point
        dataSetOne.setDrawCircleHole(false);
        dataSetOne.setDrawValues(false);
        dataSetOne.setCircleColor(getColor(R.color.c_70_40));

        dataSetTwo.setColor(getColor(R.color.ab_green_60));
        dataSetTwo.setDrawFilled(false);
        dataSetTwo.setDrawCircles(true);
        dataSetTwo.setDrawCircleHole(false);
        dataSetTwo.setDrawValues(false);
        dataSetTwo.setCircleColor(getColor(R.color.ab_green_60));

        dataSetThree.setColor(getColor(R.color.ab_red_60));
        dataSetThree.setDrawFilled(false);
        dataSetThree.setDrawCircles(true);
        dataSetThree.setDrawCircleHole(false);
        dataSetThree.setDrawValues(false);
        dataSetThree.setCircleColor(getColor(R.color.ab_red_60));

        LineData lineData = new LineData(dataSetOne, dataSetTwo, dataSetThree);

        mChart.setData(lineData);

        Description desc = mChart.getDescription(); //don't need description on charts
        desc.setEnabled(false);

        Legend l = mChart.getLegend(); //legend colors and text
        l.setEnabled(false);

        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(true);
        mChart.setPinchZoom(false);
        mChart.setBackgroundColor(getColor(android.R.color.transparent)); //set transparent background

        XAxis xAxis = mChart.getXAxis(); // x axis properties
        xAxis.setEnabled(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM); //x axis at the bottom
        xAxis.setGranularity(1.0f); //labels x units apart.
        xAxis.setDrawLabels(false); //don't show range ticks

        YAxis leftAxis = mChart.getAxisLeft(); //velocity (y) axis properties
        leftAxis.setGranularity(25f);
        leftAxis.setDrawLabels(true); // show mv ticks
        leftAxis.setEnabled(true);
        leftAxis.setTextColor(getColor(R.color.c_70_40));

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setGranularity(25f);
        rightAxis.setDrawLabels(true);
        rightAxis.setEnabled(true);
        rightAxis.setTextColor(getColor(R.color.c_70_40));
    }
}
