/*
 * Screen for a single shot. onCreate finds the profile, stage and shot from the "pro", "stage" and
 * "shot" extras. The shot's detections are plotted as a line chart, with point x running from 1 to
 * n. Two draggable vertical bars mark a range. When a bar is released, the points between the bars
 * set the shot's start and stop detection indexes and its statistics are recomputed. A coloured
 * view is stretched between the bars. Changes live on the in-memory shot until a back or save path
 * recomputes and saves the stage; delete removes the shot instead.
 */
package com.tellelio.appliedballistics.speedtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.speedtracker.models.STShot;
import com.tellelio.appliedballistics.speedtracker.models.STStage;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.MPPointF;
import com.telradex.common.model.GunProfile;
import com.telradex.common.units.FieldFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpeedtrackerShotViewerActivity extends ABMobileNavigationBaseActivity {

    STStage stage;
    STShot shot;
    private Switch exclude;
    private LineChart mChart;
    private View verticalBar1, verticalBar2, colorView;
    private RelativeLayout.LayoutParams colorViewParams;
    private GunProfile profile;

    public SpeedtrackerShotViewerActivity() {
        super(R.layout.activity_speed_tracker_shot_viewer);
    }

    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.profile = (GunProfile) profileManager.getProfileByGUID(getIntent().getStringExtra("pro"));
        this.stage = speedtrackerManager.getStage(profile, getIntent().getStringExtra("stage"));
        // The first shot whose id string equals the "shot" extra is kept. A match must exist,
        // because the next line and refresh use shot without a null check.
        for(STShot shot : stage.shots) {
            if (shot.id.toString().equals(getIntent().getStringExtra("shot"))) {
                this.shot = shot;
                break;
            }
        }
        ((TextView)findViewById(R.id.tv_current_shot_number)).setText(String.format(Locale.US, "Shot %d", shot.number));
        // Stage statistics are recomputed before saving, so the exclusion and the detection range
        // edited on this screen reach the saved stage.
        findViewById(R.id.iv_speedtracker_back).setOnClickListener(new HapticOnClickListener(view -> {
            stage.updateStatistics();
            speedtrackerManager.saveStage(profile, stage);
            finish();
        }));
        findViewById(R.id.iv_current_shot_delete).setOnClickListener(new HapticOnClickListener(view -> {
            speedtrackerManager.deleteSingleShot(stage,shot, profile.guid);
            finish();
        }));
        findViewById(R.id.ll_save_shot).setOnClickListener(new HapticOnClickListener(view -> {
            // Unlike the back paths, save also writes the single shot through updateSingleShot
            // before it recomputes and saves the stage.
            speedtrackerManager.updateSingleShot(profile, stage.guid, shot.id.toString(), shot);
            stage.updateStatistics();
            speedtrackerManager.saveStage(profile, stage);
            finish();
        }));
        exclude = findViewById(R.id.switch_exclude);
        exclude.setOnClickListener(new HapticOnClickListener(view -> {
            // Changes only the in-memory flag; it is saved when one of the save paths runs.
            shot.excluded = exclude.isChecked();
        }));
        // Initialize the chart
        mChart = findViewById(R.id.shot_chart);
        mChart.setTouchEnabled(true);
        mChart.setPinchZoom(false);

        verticalBar1 = findViewById(R.id.verticalBar1);
        verticalBar2 = findViewById(R.id.verticalBar2);
        setUpDragListeners(verticalBar1, true);
        setUpDragListeners(verticalBar2, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        stage.updateStatistics();
        speedtrackerManager.saveStage(profile, stage);
        finish();
    }

    @Override
    public void refresh() {
        super.refresh();
        setDetectionText();
        displayChartData();
        // Posted so that it runs after the chart is laid out. The left bar is then placed just
        // past the y-axis labels, and the coloured view is stretched to the bars' new positions.
        mChart.post(new Runnable() {
            @Override
            public void run() {
                float offset = calculateYAxisLabelOffset();
                positionLeftBarStart(offset);
                updateColorViewPosition((RelativeLayout) findViewById(R.id.parent_layout), findViewById(R.id.verticalBar1), findViewById(R.id.verticalBar2), findViewById(R.id.colorView));
            }
        });
        if(shot.excluded){
            exclude.setChecked(true);
        }else {
            exclude.setChecked(false);
        }
        ((TextView)findViewById(R.id.shot_dt)).setText(shot.date.toString());
        FieldFormatter.UpdateWithUnits(((TextView)findViewById(R.id.shot_speed)), shot.average, 9);
        FieldFormatter.UpdateWithUnits(((TextView)findViewById(R.id.shot_energy)), shot.averageEnergy, 16);
    }

    private void setDetectionText(){
        TextView tv = findViewById(R.id.tv_detections);
        tv.setText(String.format(Locale.US, "Detections: %d", shot.detections.size()));
        // Below 50 detections is danger, 50 to 99 is warning, and 100 or more is OK; for example,
        // 75 shows the warning colour.
        if (shot.detections.size() < 50) {
            tv.setTextColor(getColor(R.color.detections_danger));
        } else if (shot.detections.size() < 100) {
            tv.setTextColor(getColor(R.color.detections_warning));
        } else {
            tv.setTextColor(getColor(R.color.detections_ok));
        }
    }

    private void displayChartData() {
        // Detection data points
        ArrayList<Entry> entries = new ArrayList<>();
        // x starts at 1, so each point's x is its detection index plus one; updateSubset subtracts
        // that 1 again.
        int i = 1;
        for(double detection : shot.detections){
            entries.add(new Entry(i, (float) detection));
            i++;
        }

        // Create dataset
        LineDataSet dataSet = new LineDataSet(entries, "Sample Data");
        dataSet.setColor(getColor(R.color.c_70_40));        // Line color
        dataSet.setDrawFilled(false);
        dataSet.setDrawCircles(true);
        dataSet.setDrawCircleHole(false);
        dataSet.setDrawValues(false);
        dataSet.setCircleColor(getColor(R.color.c_70_40));

        // Populate chart
        LineData lineData = new LineData(dataSet);
        mChart.setData(lineData);

        // Disable chart description & legend
        mChart.getDescription().setEnabled(false);
        mChart.getLegend().setEnabled(false);
        // Chart dragging is turned off so that touches move the bars instead of panning the plot.
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(true);
        mChart.setPinchZoom(false);
        mChart.setBackgroundColor(getColor(android.R.color.transparent));
        // Customize/Disable X-Axis details
        XAxis xAxis = mChart.getXAxis();
        xAxis.setEnabled(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setDrawLabels(false);  // Hide labels on X-Axis

        // Customize/Disable Y-Axis details
        YAxis yAxisLeft = mChart.getAxisLeft();
        yAxisLeft.setGranularity(1f);
        yAxisLeft.setDrawLabels(true);  // Show labels on Y-Axis
        yAxisLeft.setEnabled(true);
        yAxisLeft.setTextColor(getColor(R.color.c_70_40));
        YAxis yAxisRight = mChart.getAxisRight();
        yAxisRight.setEnabled(false);  // Disable right Y-Axis
    }

    private void setUpDragListeners(View view, boolean isLeftBar) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private float dX;
            private float initialX; // Store the initial position of the bar when drag starts
            private float vb1x, vb2x;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // dX stores the gap between the bar's left edge and the finger, so the bar
                        // keeps the point where it was grabbed while moving.
                        dX = v.getX() - event.getRawX();
                        initialX = v.getX();
                        vb1x = verticalBar1.getX();
                        vb2x = verticalBar2.getX();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float newX = event.getRawX() + dX;
                        // Boundary checks to ensure bars stay within the parent layout.
                        newX = Math.min(newX, ((RelativeLayout) v.getParent()).getWidth() - v.getWidth());
                        newX = Math.max(0f, newX);

                        // A zero duration moves the bar at once, following the finger.
                        v.animate()
                                .x(newX)
                                .y(v.getY())
                                .setDuration(0)
                                .start();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Retrieve the plot points between the two bars after dragging stops.
                        List<Entry> pointsBetweenBars = getPlotPointsBetweenBars();
                        // Now, pointsBetweenBars contains all the LineChart plot points between vb1 and vb2.
                        updateSubset(pointsBetweenBars);
                        break;
                    default:
                        // Other actions are not consumed and skip the colour-view update below.
                        return false;
                }
                // Runs after down, move and up, so the coloured band follows the bars while they
                // are dragged.
                updateColorViewPosition((RelativeLayout) findViewById(R.id.parent_layout), findViewById(R.id.verticalBar1), findViewById(R.id.verticalBar2), findViewById(R.id.colorView));
                return true;
            }
        });
    }

    private void updateSubset(List<Entry> pointsBetweenBars) {
        // An empty selection leaves both indexes unchanged. A single point sets the stop index to
        // that same point.
        if(pointsBetweenBars != null && !pointsBetweenBars.isEmpty()) {
            // Chart x values are turned back into 0-based indexes. Selected points with x 3 to 7
            // give start 2 and stop 6.
            shot.startDetectionIndex = (int) pointsBetweenBars.get(0).getX() - 1;
            if(pointsBetweenBars.size() > 1) {
                shot.stopDetectionIndex = (int) pointsBetweenBars.get(pointsBetweenBars.size() - 1).getX() - 1;
            }else{
                shot.stopDetectionIndex = shot.startDetectionIndex;
            }
            shot.updateStatistics(profile);
        }
    }

    public List<Entry> getPlotPointsBetweenBars() {
        // Getting the positions of the two vertical bars
        MPPointF bar1Point = new MPPointF(verticalBar1.getX(), 0);
        MPPointF bar2Point = new MPPointF(verticalBar2.getX(), 0);

        // Converting these positions to values on the x-axis via the chart
        MPPointD dataPoint1 = mChart.getValuesByTouchPoint(bar1Point.x, bar1Point.y, YAxis.AxisDependency.LEFT);
        MPPointD dataPoint2 = mChart.getValuesByTouchPoint(bar2Point.x, bar2Point.y, YAxis.AxisDependency.LEFT);

        double startXValue = dataPoint1.x;
        double stopXValue = dataPoint2.x;

        List<Entry> entries = ((LineDataSet) mChart.getData().getDataSetByIndex(0)).getValues();

        List<Entry> pointsBetweenBars = new ArrayList<>();

        // The range is inclusive at both ends. If bar1 lies to the right of bar2, the start value
        // exceeds the stop value, no point matches, and updateSubset leaves the indexes unchanged.
        for (Entry e : entries) {
            if (e.getX() >= startXValue && e.getX() <= stopXValue) {
                pointsBetweenBars.add(e);
            }
        }

        return pointsBetweenBars;
    }

    public void updateColorViewPosition(RelativeLayout parentLayout, View verticalBar1, View verticalBar2, View colorView) {
        int[] vb1Location = new int[2];
        int[] vb2Location = new int[2];
        verticalBar1.getLocationOnScreen(vb1Location);
        verticalBar2.getLocationOnScreen(vb2Location);

        // Screen x positions made relative to the parent's left edge.
        int vb1xPos = vb1Location[0] - parentLayout.getLeft();
        int vb2xPos = vb2Location[0] - parentLayout.getLeft();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) colorView.getLayoutParams();

        // The leftMargin should be the right edge of vb1
        int newLeftMargin = vb1xPos + verticalBar1.getWidth() - 80;

        // The rightMargin should be based on the left edge of vb2 and the parentLayout's width
        int newRightMargin = parentLayout.getWidth() - vb2xPos - verticalBar2.getWidth() + 40;

        params.leftMargin = newLeftMargin;
        params.rightMargin = newRightMargin;

        colorView.setLayoutParams(params);
        // Required so the new margins take effect in the next layout pass.
        colorView.requestLayout();
    }

    private void positionLeftBarStart(float xOffset) {
        verticalBar1.setX(xOffset);  // This will position the left bar just after the y-axis text
    }

    public float calculateYAxisLabelOffset() {
        if (mChart == null) {
            throw new IllegalArgumentException("Chart cannot be null");
        }

        YAxis yAxisLeft = mChart.getAxisLeft();

        float yAxisWidth = getYAxisLabelWidth(yAxisLeft);
        // The label width plus the axis's own x offset gives the position where the left bar
        // starts.
        float requiredOffset = yAxisWidth + yAxisLeft.getXOffset();

        return requiredOffset;
    }
    private float getYAxisLabelWidth(YAxis yAxis) {
        Paint paint = new Paint();
        paint.setTextSize(yAxis.getTextSize());
        paint.setTypeface(yAxis.getTypeface());

        // The width is measured from a fixed sample label, not the chart's actual labels, using
        // the axis's text size and typeface.
        String thousands = "1,500";

        return paint.measureText(thousands);
    }

    /**
     * Created as a field so the registration happens before the activity starts, as
     * registerForActivityResult requires. Any result, whatever its code, triggers refresh.
     */
    ActivityResultLauncher<Intent> blResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    refresh();
                }
            });
}
