/*
 * Settings screen for the chronograph. onCreate wires the two numeric inputs and the voice toggle.
 * The back arrow saves the switch-off and magnitude values through speedtrackerManager, sends them
 * to the device and closes the screen. While the screen is resumed, each "ST_STATUS_RECEIVED"
 * broadcast calls refresh, which redraws the device status, the voice pill, the connection state
 * and, on its first run only, the two inputs.
 */
package com.tellelio.appliedballistics.speedtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.speedtracker.models.SpeedtrackerStatus;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.units.FieldGrabber;

import java.util.Locale;

public class SpeedtrackerSettings extends ABMobileNavigationBaseActivity {

    public SpeedtrackerSettings() {
        super(R.layout.activity_speed_tracker_settings);
    }

    /**
     * Registered in onResume and unregistered in onPause, so status broadcasts redraw the screen
     * only while it is in the foreground.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };
    private SpeedtrackerStatus status;
    /**
     * Lets refresh copy the stored values into the inputs only once, so later refreshes triggered
     * by status broadcasts do not overwrite what the user is typing.
     */
    private boolean fieldsFilled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout magLabelContainer = findViewById(R.id.ll_mag);
        EditText magInput = findViewById(R.id.et_mag);
        setupField(magLabelContainer, magInput);
        LinearLayout switchoffLabelContainer = findViewById(R.id.ll_switchoff);
        EditText switchoffInput = findViewById(R.id.et_switchoff);
        setupField(switchoffLabelContainer, switchoffInput);
        findViewById(R.id.iv_back).setOnClickListener(new HapticOnClickListener(view -> {
            // The typed values are cast to int, saved through the manager, then sent to the
            // device. Only this button commits edits, because onBackPressed closes the screen
            // without reading the inputs.
            int ms = (int) FieldGrabber.GetValue((TextView) findViewById(R.id.et_switchoff), 27);
            int mag = (int) FieldGrabber.GetValue((TextView) findViewById(R.id.et_mag), 27);
            speedtrackerManager.setSpeedtrackerSwitchoff(ms);
            speedtrackerManager.setSpeedtrackerMag(mag);
            sendSpeedtrackerMagnitude(mag);
            sendSpeedtrackerPowerCommand(ms);
            finish();
        }));
        findViewById(R.id.st_voice_on).setOnClickListener(new HapticOnClickListener(view -> {
            prefs.putBoolean("KEY_ST_VOICE", true);
            refresh();
        }));
        findViewById(R.id.st_voice_off).setOnClickListener(new HapticOnClickListener(view -> {
            prefs.putBoolean("KEY_ST_VOICE", false);
            refresh();
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ST_STATUS_RECEIVED");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. The registration must be
        // paired with the unregister in onPause, or the next onResume registers the same receiver
        // again.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        // Leaves without saving or sending the values in the inputs.
        finish();
    }

    @Override
    public void refresh() {
        super.refresh();
        // A null saved status means no status has been stored yet, so the device fields show
        // placeholders instead of numbers.
        this.status = speedtrackerManager.getSavedStatus();
        if(status == null) {
            ((TextView) findViewById(R.id.tv_device_type_value)).setText("Chronograph");
            ((TextView) findViewById(R.id.tv_battery_value)).setText("--");
            ((TextView) findViewById(R.id.tv_firmware_value)).setText("--");
            ((TextView) findViewById(R.id.tv_status_value)).setText("N/A");
        }else{
            ((TextView) findViewById(R.id.tv_device_type_value)).setText("Chronograph");
            ((TextView) findViewById(R.id.tv_battery_value)).setText(String.format(Locale.US, "%d%%", status.battery));
            ((TextView) findViewById(R.id.tv_firmware_value)).setText(String.format(Locale.US,"%d.%d", status.FWMajor, status.FWMinor));
            ((TextView) findViewById(R.id.tv_status_value)).setText(status.status);
        }
        // The preference defaults to true, so voice counts as on until the user turns it off.
        // Exactly one pill is highlighted, and background resource 0 clears the other.
        if (prefs.getBoolean("KEY_ST_VOICE", true)) {
            findViewById(R.id.st_voice_on).setBackgroundResource(R.drawable.settings_pill_active);
            findViewById(R.id.st_voice_off).setBackgroundResource(0);
        } else {
            findViewById(R.id.st_voice_on).setBackgroundResource(0);
            findViewById(R.id.st_voice_off).setBackgroundResource(R.drawable.settings_pill_active);
        }
        // No saved status yet: show a placeholder instead of the battery level
        String batteryText = status != null ? String.format(Locale.US,"Battery: %d%%", status.battery) : "Battery: --";
        // "Connected" needs both the device-type check and the connected flag; if either is false
        // the screen shows the disconnected state. The battery text is the same in both branches.
        if(BluetoothLeService.isSpeedtrackerDevice() && BluetoothLeService.isSpeedtrackerConnected){
            ((ImageView)findViewById(R.id.iv_speedtracker_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
            ((TextView)findViewById(R.id.tv_st_conn_strength)).setText("Connected");
            ((TextView)findViewById(R.id.tv_st_battery)).setText(batteryText);
        }else{
            ((ImageView)findViewById(R.id.iv_speedtracker_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
            ((TextView)findViewById(R.id.tv_st_conn_strength)).setText("Disconnected");
            ((TextView)findViewById(R.id.tv_st_battery)).setText(batteryText);
        }

        // After the first fill the inputs belong to the user for the rest of the activity's life.
        if (!fieldsFilled) {
            ((EditText)findViewById(R.id.et_switchoff)).setText(String.format(Locale.US,"%d",speedtrackerManager.getSpeedtrackerSwitchoff()));
            ((EditText)findViewById(R.id.et_mag)).setText(String.format(Locale.US,"%d",speedtrackerManager.getSpeedtrackerMag()));
            fieldsFilled = true;
        }
    }
}
