/*
 * Runs the live capture screen for one stage of a gun profile, showing its shots as a newest-first
 * list or as a line chart, plus a summary of the newest shot. onCreate loads the profile and stage
 * from the "pro" and "stage" intent extras and marks that stage current in speedtrackerManager. A
 * broadcast receiver, registered in onResume and removed in onPause, reloads the current stage
 * when a measurement arrives, updates battery and connection text, and sets a one-shot flag so the
 * new speed is read aloud. refresh redraws everything from the stage's shot list, which
 * updateShotList and onCreate keep sorted by descending shot number. Leaving through the back icon
 * or back press recomputes the stage statistics and saves the stage before finishing.
 */
package com.tellelio.appliedballistics.speedtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.SettingsActivity;
import com.tellelio.appliedballistics.callbacks.ShotViewerCallback;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.speedtracker.models.STShot;
import com.tellelio.appliedballistics.speedtracker.models.STStage;
import com.tellelio.appliedballistics.speedtracker.models.SpeedtrackerStatus;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.telradex.common.Log;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.model.GunProfile;
import com.telradex.common.units.FieldFormatter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SpeedtrackerCaptureActivity extends ABMobileNavigationBaseActivity {
    private LineChart mChart;
    /**
     * False shows the shot list; true shows the chart. Only the two view-toggle icons change it.
     */
    private boolean showGraph = false;
    private TextToSpeech textToSpeech;
    /**
     * Set only when a measurement broadcast arrives and cleared after one utterance, so other
     * refreshes stay silent.
     */
    private boolean needsToSpeak = false;
    SpeedtrackerShotInsertionPointViewAdapter shotInsertionPointViewAdapter;
    private GunProfile profile;
    STStage stage;
    STShot lastShot;
    private RecyclerView recyclerViewInsertionPoint;
    private SpeedtrackerStatus speedtrackerStatus;


    public SpeedtrackerCaptureActivity() {
        super(R.layout.activity_speed_tracker_capture);
    }

    /**
     * One receiver handles all four actions that onResume registers; each action is checked on its
     * own.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ST_MEASUREMENT_RECEIVED".equalsIgnoreCase(intent.getAction())) {
                Log.d("speedtracker", "measurement received");
                // The voice preference is read per measurement, so a settings change applies to
                // the next shot; when the key is missing it defaults to true.
                needsToSpeak = prefs.getBoolean("KEY_ST_VOICE", true);
                // Reloads the current stage from the manager and re-sorts it before the list and
                // summary redraw.
                updateShotList(true);
            }

            if ("ST_STATUS_RECEIVED".equalsIgnoreCase(intent.getAction())) {
                setSpeedtrackerStatus();
            }
            if (intent.getAction().equalsIgnoreCase("ACTION_GATT_DISCONNECTED")) {
                ((ImageView) findViewById(R.id.iv_speedtracker_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
                ((TextView) findViewById(R.id.tv_st_conn_strength)).setText(getString(R.string.disconnected));
            }
            if (intent.getAction().equalsIgnoreCase("ACTION_GATT_CONNECTED")) {
                ((ImageView) findViewById(R.id.iv_speedtracker_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
                ((TextView) findViewById(R.id.tv_st_conn_strength)).setText(getString(R.string.connected));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChart = findViewById(R.id.shot_chart);
        mChart.setTouchEnabled(true);
        mChart.setPinchZoom(false);
        // The profile and stage are looked up from intent extras with no fallback, so a caller
        // must pass both "pro" and "stage" guids.
        profile = (GunProfile) profileManager.getProfileByGUID(getIntent().getStringExtra("pro"));
        stage = speedtrackerManager.getStage(profile, getIntent().getStringExtra("stage"));
        // Static field, set for the life of this screen and cleared again in onDestroy.
        SpeedtrackerManager.stageProfile=profile;
        // Taken before the sort below, so this is the last element in stored order; refresh
        // replaces it with the first element of the sorted list.
        if (stage.shots != null && !stage.shots.isEmpty())
            lastShot = stage.shots.get(stage.shots.size() - 1);


        // Makes this stage the manager's current one; updateShotList later reads the stage back
        // through getCurrentStage, so this call must come first.
        speedtrackerManager.setCurrentStage(profile, stage.guid);
        // Same list object as stage.shots, so the sort reorders the stage's own shots in place.
        List<STShot> currentShotList = stage.shots;

        // Newest shot first
        if (currentShotList.size() > 1)
            currentShotList.sort(new Comparator<STShot>() {
                @Override
                public int compare(STShot s1, STShot s2) {
                    // Arguments are swapped to sort descending. For example, numbers 1, 2, 3
                    // become 3, 2, 1, so index 0 holds the highest-numbered shot.
                    return Integer.compare(s2.number, s1.number);
                }
            });
        shotInsertionPointViewAdapter = new SpeedtrackerShotInsertionPointViewAdapter(this, currentShotList ,profile, new ShotViewerCallback() {
            @Override
            public void viewShotDetails(String shotID) {
                Intent intent = new Intent(SpeedtrackerCaptureActivity.this, SpeedtrackerShotViewerActivity.class);
                intent.putExtra("shot", shotID);
                intent.putExtra("pro", profile.guid);
                intent.putExtra("stage", stage.guid);
                // Launched through blResult, so the list is reloaded when the viewer returns.
                blResult.launch(intent);
            }
        });
        recyclerViewInsertionPoint = findViewById(R.id.recyclerViewInsertionPoint);
        recyclerViewInsertionPoint.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewInsertionPoint.setAdapter(shotInsertionPointViewAdapter);
        findViewById(R.id.iv_st_capture_back).setOnClickListener(new HapticOnClickListener(view -> {
            // Statistics are recomputed before saving so that the stored stage reflects the shots
            // captured on this screen.
            stage.updateStatistics();
            speedtrackerManager.saveStage(profile, stage);
            finish();
        }));
        findViewById(R.id.iv_st_options).setOnClickListener(new HapticOnClickListener(view -> {
            Intent myIntent = new Intent(SpeedtrackerCaptureActivity.this, SettingsActivity.class);
            startActivityForResult(myIntent, 0);
        }));
        findViewById(R.id.iv_line_view).setOnClickListener(new HapticOnClickListener(view -> {
            // Refreshes only when the mode actually changes; a repeated tap on the active view
            // does nothing.
            if (showGraph) {
                showGraph = false;
                refresh();
            }
        }));
        findViewById(R.id.iv_chart_view).setOnClickListener(new HapticOnClickListener(view -> {
            if (!showGraph) {
                showGraph = true;
                refresh();
            }
        }));

        findViewById(R.id.view_type).setOnClickListener(new HapticOnClickListener(view -> {
            ((ABMobile) getApplication()).sendTestMeasurement();
        }));

        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Set the language
                    textToSpeech.setLanguage(Locale.US);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Base-class flag, set on every resume but cleared only in onDestroy, not in onPause.
        isOnSpeedtrackerCapture = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("ST_MEASUREMENT_RECEIVED");
        filter.addAction("ST_STATUS_RECEIVED");
        filter.addAction("ACTION_GATT_CONNECTED");
        filter.addAction("ACTION_GATT_DISCONNECTED");
        // Android 13 added these export flags, and apps targeting Android 14 must pass one.
        // RECEIVER_NOT_EXPORTED lets only broadcasts from this app reach this receiver.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // Reconnects only when the link is down and a device is remembered, with a non-empty name
        // and a device object.
        if (!BluetoothLeService.btConnected && BluetoothLeService.rangefinderName != null && !BluetoothLeService.rangefinderName.isEmpty() && BluetoothLeService.activeBTDevice != null) {
            BluetoothLeService.mBluetoothLeService.connect(BluetoothLeService.activeBTDevice);
        }
        // Status and view are redrawn on each resume because broadcasts were not received while
        // paused.
        setSpeedtrackerStatus();
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts reach this screen only while it
        // is in the foreground.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SpeedtrackerManager.stageProfile=null;
        if (textToSpeech != null) {
            // Shutdown the Text-to-Speech engine to free resources
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        isOnSpeedtrackerCapture = false;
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
        findViewById(R.id.shot_chart_holder).setVisibility(View.GONE);
        findViewById(R.id.st_capture_list_view).setVisibility(View.GONE);
        if (showGraph) {
            findViewById(R.id.shot_chart_holder).setVisibility(View.VISIBLE);
            displayChartData();
            findViewById(R.id.iv_chart_view).setBackgroundResource(R.drawable.graph_pill_active);
            findViewById(R.id.iv_line_view).setBackgroundResource(0);
        } else {
            findViewById(R.id.st_capture_list_view).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_chart_view).setBackgroundResource(0);
            findViewById(R.id.iv_line_view).setBackgroundResource(R.drawable.graph_pill_active);
        }
        ((TextView) findViewById(R.id.tv_stage_header)).setText(stage.name);
        // populate last shot data
        if (stage.shots != null && !stage.shots.isEmpty()) {
            // Index 0 is the newest shot because the list is kept sorted by descending number.
            lastShot = stage.shots.get(0);
            FieldFormatter.Update((TextView) findViewById(R.id.tv_last_shot_speed), lastShot.average, 9);
            FieldFormatter.Update((TextView) findViewById(R.id.tv_last_shot_min_speed), lastShot.min, 9);
            FieldFormatter.Update((TextView) findViewById(R.id.tv_last_shot_max_speed), lastShot.max, 9);
            FieldFormatter.Update((TextView) findViewById(R.id.tv_last_shot_spread), lastShot.spread, 27);
            FieldFormatter.Update((TextView) findViewById(R.id.iv_last_shot_deviation), lastShot.deviation, 27);
            TextView detections = findViewById(R.id.tv_detections);
            detections.setText(String.format(Locale.US, "Detections: %d", lastShot.detections.size()));
            // Colors by detection count: below 50 uses the danger color, 50 to 99 the warning
            // color, 100 or more the ok color; for example, 73 detections shows the warning color.
            if (lastShot.detections.size() < 50)
                detections.setTextColor(getColor(R.color.detections_danger));
            else if (lastShot.detections.size() < 100)
                detections.setTextColor(getColor(R.color.detections_warning));
            else
                detections.setTextColor(getColor(R.color.detections_ok));

            FieldFormatter.UpdateUnits((TextView) findViewById(R.id.tv_last_shot_unit), 9);

            // Reads back the formatted text, so the spoken value matches the displayed one, units
            // included as formatted; it speaks only when needsToSpeak is set.
            speakNumber(((TextView) findViewById(R.id.tv_last_shot_speed)).getText().toString());
        }
        FieldFormatter.UpdateUnits((TextView) findViewById(R.id.st_speed_unit), 9);
        FieldFormatter.UpdateUnits((TextView) findViewById(R.id.st_energy_unit), 16);
    }

    private void setSpeedtrackerStatus() {
        // A null status is shown as disconnected; otherwise the battery value is shown with a
        // literal percent sign, for example 80 becomes "Battery: 80%".
        speedtrackerStatus = getSpeedtrackerStatus();
        TextView speedtrackerConnected = findViewById(R.id.tv_st_conn_strength);
        if (speedtrackerStatus != null) {
            speedtrackerConnected.setText(getString(R.string.connected));
            TextView battery = findViewById(R.id.tv_st_battery);
            battery.setText(String.format(Locale.US, "Battery: %d%%", speedtrackerStatus.battery));
        } else
            speedtrackerConnected.setText(getString(R.string.disconnected));
    }

    private void updateShotList(boolean notify) {
        // Replaces the field with the manager's current stage, so later saves and refreshes use
        // the reloaded object.
        stage = speedtrackerManager.getCurrentStage(profile);
        List<STShot> currentShotList = stage.shots;
        if (currentShotList.size() > 1)
            currentShotList.sort(new Comparator<STShot>() {
                @Override
                public int compare(STShot s1, STShot s2) {
                    return Integer.compare(s2.number, s1.number);
                }
            });

        // The adapter gets the new list, then a full data-set change, because shots may be added
        // or reordered anywhere.
        shotInsertionPointViewAdapter.updateShotList(currentShotList);
        shotInsertionPointViewAdapter.notifyDataSetChanged();
        refresh();
    }

    private void displayChartData() {
        List<Entry> entries = new ArrayList<>();
        int i = 1;
        // X values count up from 1 in list order; with the list sorted newest first, x = 1 is the
        // newest shot and points run toward older shots.
        for (STShot shot : stage.shots) {
            entries.add(new Entry(i, (float) shot.average));
            i++;
        }
        // Create a LineDataSet
        LineDataSet dataSet = new LineDataSet(entries, "Sample Data");
        dataSet.setColor(getColor(R.color.c_70_40)); // Set line color
        dataSet.setDrawFilled(false);
        dataSet.setDrawCircles(true);
        dataSet.setDrawCircleHole(false);
        dataSet.setDrawValues(false);
        dataSet.setCircleColor(getColor(R.color.c_70_40));
        // Create a LineData object
        LineData lineData = new LineData(dataSet);
        // Assign the data to the chart
        mChart.setData(lineData);
        // Customize the chart
        mChart.getDescription().setEnabled(false);
        mChart.getLegend().setEnabled(false);
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(true);
        mChart.setPinchZoom(false);
        mChart.setBackgroundColor(getColor(android.R.color.transparent));

        XAxis xAxis = mChart.getXAxis();
        xAxis.setEnabled(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f); // Set the minimum interval between labels
        xAxis.setDrawLabels(false); // Set false to hide labels

// Access the left YAxis and set styling
        YAxis yAxisLeft = mChart.getAxisLeft();
        // Y-axis labels are spaced at least 100 units apart.
        yAxisLeft.setGranularity(100f); // Set the minimum interval between labels
        yAxisLeft.setDrawLabels(true); // Set false to hide labels
        yAxisLeft.setEnabled(true);
        yAxisLeft.setTextColor(getColor(R.color.c_70_40));

        YAxis yAxisRight = mChart.getAxisRight();
        yAxisRight.setEnabled(false); // Hide the right YAxis

    }

    private void speakNumber(String number) {
        // The flag is cleared before speaking, so each measurement broadcast yields at most one
        // utterance even if refresh runs again.
        if (needsToSpeak) {
            needsToSpeak = false;
            // Speak the number
            String textToSpeak = addSpacesBetweenCharacters(number);
            // QUEUE_FLUSH drops any announcement still playing, so rapid shots read only the
            // latest speed.
            textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }

    /**
     * Spaces out the characters so each digit is read alone. For example, "812.5" becomes "8 1 2 .
     * 5 " after the regex, then "8 1 2  point  5 ".
     */
    public String addSpacesBetweenCharacters(String input) {
        // Insert spaces between characters using regex
        input = input.replaceAll("(.)", "$1 ");
        // Replace "." with "point"
        input = input.replace(".", " point ");
        return input;
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, as AndroidX
     * requires; the returned result itself is not inspected.
     */
    ActivityResultLauncher<Intent> blResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Passing false leaves needsToSpeak untouched, so returning from the shot viewer does
            // not announce a speed by itself.
            updateShotList(false);
            refresh();
        }
    });
}
