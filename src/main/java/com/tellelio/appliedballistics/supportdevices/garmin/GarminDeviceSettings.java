/*
 * Shows the settings screen for a connected device: a title taken from the "deviceName" extra, the
 * device ID and level, the rangefinder name, a Bluetooth state icon, and two store buttons whose
 * visibility depends on garminManager checks against BluetoothLeService.rangefinderName. A
 * broadcast receiver is registered in onResume and removed in onPause. While registered, it reacts
 * to GATT connect and disconnect actions and to "GARMIN_CONNECTED" by calling refresh. refresh
 * re-reads shared static state from BluetoothLeService and DeviceData, so the screen shows
 * whatever those fields hold at that moment.
 */
package com.tellelio.appliedballistics.supportdevices.garmin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.speedtracker.models.SpeedtrackerStatus;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;

public class GarminDeviceSettings extends ABMobileNavigationBaseActivity {
    private SpeedtrackerStatus status;

    /**
     * Receives only the three actions added in onResume, and only while the activity is between
     * onResume and onPause.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            // Track Bluetooth connections
            if ("ACTION_GATT_DISCONNECTED".equalsIgnoreCase(intent.getAction()))
                ((ImageView) findViewById(R.id.iv_device_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));

            // The icon set here is redrawn by refresh from BluetoothLeService.btConnected, so that
            // flag decides which icon stays on screen.
            if ("ACTION_GATT_CONNECTED".equalsIgnoreCase(intent.getAction()))
                ((ImageView) findViewById(R.id.iv_device_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_connected));

            // Runs for every received action, including "GARMIN_CONNECTED", which has no branch of
            // its own.
            refresh();

        }
    };

    public GarminDeviceSettings() {
        super(R.layout.activity_garmin_device_settings);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the Back button
        findViewById(R.id.iv_back).setOnClickListener(new HapticOnClickListener((view) -> finish()));

        // Get Bundle extra and set title
        String deviceType;
        deviceType = getIntent().getStringExtra("deviceName");
        // A missing or empty extra falls back to the default title; for example, a null extra
        // shows "DEVICE SETTINGS". A name such as "Watch 5" is shown as "WATCH 5" after
        // toUpperCase below.
        deviceType = (deviceType == null || deviceType.isEmpty()) ? "DEVICE SETTINGS" : deviceType;
        ((TextView) findViewById(R.id.tv_device_header_title)).setText(deviceType.toUpperCase());

        // Set up upgrade shop button
        findViewById(R.id.upgrade_garmin_store).setOnClickListener(new HapticOnClickListener((view) -> {
            displayGarminUpgradeShop();
        }));

        findViewById(R.id.visit_garmin_store).setOnClickListener(new HapticOnClickListener((view) -> {
            // Opens the store address with ACTION_VIEW, so the system chooses an app that can
            // handle the URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(garminManager.getGenericStoreURL())));
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("GARMIN_CONNECTED");

        // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the receiver.
        registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        // Broadcasts sent while paused were not received, so the view is rebuilt from current
        // state on every resume.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void refresh() {
        super.refresh();

        ((TextView) findViewById(R.id.garmin_deviceID)).setText(DeviceData.deviceID);
        ((TextView) findViewById(R.id.garmin_ll)).setText(getDeviceLevelString());

        ((TextView) findViewById(R.id.tv_device_name)).setText(BluetoothLeService.rangefinderName);

        if (BluetoothLeService.btConnected)
            ((ImageView) findViewById(R.id.iv_device_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
        else
            ((ImageView) findViewById(R.id.iv_device_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));

        // The branch below sets visit_garmin_store again, so the final visibility of that button
        // follows isUpgradeableGarminDevice.
        if (garminManager.isCompatableGarminDevice(BluetoothLeService.rangefinderName))
            findViewById(R.id.visit_garmin_store).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.visit_garmin_store).setVisibility(View.GONE);

        // Upgradeable devices show both store buttons and the fixed type "Watch"; all others hide
        // both and use getDeviceTypeText.
        if (garminManager.isUpgradeableGarminDevice(BluetoothLeService.rangefinderName)) {
            findViewById(R.id.upgrade_garmin_store).setVisibility(View.VISIBLE);
            findViewById(R.id.visit_garmin_store).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.device_type)).setText("Watch");
        } else {
            findViewById(R.id.upgrade_garmin_store).setVisibility(View.GONE);
            findViewById(R.id.visit_garmin_store).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.device_type)).setText(getDeviceTypeText());
        }


    }
}
