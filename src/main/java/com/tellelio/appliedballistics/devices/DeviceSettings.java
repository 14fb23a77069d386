/*
 * Shows a device settings screen whose header comes from the launching intent's "deviceName"
 * extra, or "DEVICE SETTINGS" when that is missing or empty. While the screen is resumed, it
 * listens for GATT connect and disconnect broadcasts, swaps the connection icon and reruns
 * refresh. refresh fills in the device id, level string and device name from static Bluetooth
 * state shared with other classes. The receiver is registered in onResume and unregistered in
 * onPause, so those two calls must stay paired.
 */
package com.tellelio.appliedballistics.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

public class DeviceSettings extends ABMobileNavigationBaseActivity {
    private SpeedtrackerStatus status;

    public DeviceSettings() {
        super(R.layout.activity_device_settings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View back = findViewById(R.id.iv_back);
        back.setOnClickListener(new HapticOnClickListener(v -> finish()));

        Intent i = getIntent();
        String deviceName = i.getStringExtra("deviceName");
        if(deviceName == null || deviceName.isEmpty()){
            deviceName = "DEVICE SETTINGS";
        }

        TextView header = findViewById(R.id.tv_device_header_title);
        // Upper-cased with the default locale, so "scope one" is shown as "SCOPE ONE".
        header.setText(deviceName.toUpperCase());
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_GATT_CONNECTED");
        filter.addAction("ACTION_GATT_DISCONNECTED");

        // Registered as not exported, so only broadcasts sent from within this app reach it.
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);

        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Balances the registration in onResume; unregistering a receiver that was never
        // registered throws, so the two must stay symmetric.
        unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Action names are matched ignoring case. The icon set here is set again by refresh
            // from btConnected straight afterwards.
            if(intent.getAction().equalsIgnoreCase("ACTION_GATT_DISCONNECTED")){
                ImageView iv = findViewById(R.id.iv_device_connected);
                iv.setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
            }
            if(intent.getAction().equalsIgnoreCase("ACTION_GATT_CONNECTED")){
                ImageView iv = findViewById(R.id.iv_device_connected);
                iv.setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
            }

            refresh();
        }
    };

    @Override
    public void refresh(){
        super.refresh();

        TextView tv = findViewById(R.id.garmin_deviceID);
        tv.setText(DeviceData.deviceID);

        tv = findViewById(R.id.garmin_ll);
        tv.setText(getDeviceLevelString());

        tv = findViewById(R.id.tv_device_name);
        tv.setText(BluetoothLeService.rangefinderName);
        if(BluetoothLeService.btConnected) {
            ImageView iv = findViewById(R.id.iv_device_connected);
            iv.setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
        } else {
            ImageView iv = findViewById(R.id.iv_device_connected);
            iv.setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
        }
    }
}
