package com.telradex.common.model;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telradex.common.Log;
import com.telradex.common.Preferences;
import com.telradex.common.R;
import com.telradex.common.ReticleManager;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BTService;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.DeviceService;
import com.telradex.common.bluetooth.devices.ABDeviceHandler;
import com.telradex.common.environment.Weather;
import com.telradex.common.ui.DialogService;

import java.util.HashMap;
import java.util.Map;

public abstract class BluetoothBaseActivity extends DialogBaseActivity {
    protected LanguageHandler language;

    protected BluetoothManager bluetoothManager;
    protected BluetoothAdapter mBluetoothAdapter;
    public static boolean btIsRequired = true;
    protected BTService btService;
    static BluetoothLeScanner bluetoothLeScanner;


    private boolean btRestartDialog = false;


    protected boolean continueScanningOnConnect = false;
    protected boolean scanStarted = false;
    protected boolean requestStartScanning = false;
    private Boolean didAskForBluetooth = false;
    private static boolean didPromptUser = false;
    private int permissionRequestBluetooth = 87;

    protected boolean autoConnectEnabled = true;


    private HashMap<String, ABBroadcastReceiver> receivers = new HashMap<>();


    @Override
    protected void onStart() {
        super.onStart();


        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions();
        }


    }


    protected void autoConnect() {
        if (autoConnectEnabled) {
            try {
                BluetoothLeService.mBluetoothLeService.runConnectThread();
            } catch (Exception e) {
            }
        }
    }

    protected void disableAutoConnect() {
        autoConnectEnabled = false;
        if (BluetoothLeService.mBluetoothLeService != null) {
            BluetoothLeService.mBluetoothLeService.bleThreadEnabled = false;
        }
    }

    protected void onReceive(String action, BroadcastReceiver mReceiver) {


        if (receivers.containsKey(action)) {
            try {
                ABBroadcastReceiver oldreceiver = receivers.get(action);
                if (oldreceiver != null) {
                    if (oldreceiver.registered && oldreceiver.receiver != null) {
                        unregisterReceiver(oldreceiver.receiver);
                    }
                }
            } catch (Exception localException) {
            }

        }


        ABBroadcastReceiver newreceiver = new ABBroadcastReceiver(mReceiver);
        receivers.put(action, newreceiver);
        newreceiver.registered = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        registerReceiver(mReceiver, filter, RECEIVER_EXPORTED);

    }

    protected void unReceive(String action) {

        if (receivers.containsKey(action)) {
            try {
                ABBroadcastReceiver oldreceiver = receivers.get(action);
                if (oldreceiver != null) {
                    if (oldreceiver.registered && oldreceiver.receiver != null) {
                        unregisterReceiver(oldreceiver.receiver);
                    }
                }
            } catch (Exception localException) {
            }
            receivers.remove(action);
        }
    }

    public BluetoothBaseActivity() {
        super();
    }


    public BluetoothBaseActivity(int contentView) {
        super(contentView);
    }

    // Asks to enable Bluetooth if it is off and binds to the Bluetooth LE service
    protected void initBluetooth() {
        try {
            if (btRestartDialog) return;

            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();


            if (mBluetoothAdapter != null && (mBluetoothAdapter.isEnabled() || !didAskForBluetooth)) {
                if (!mBluetoothAdapter.isEnabled() && !didPromptUser) { // pop-up for bluetooth
                    didAskForBluetooth = true;
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    btResult.launch(enableBtIntent);
                }

                Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            } else if (!btRestartDialog) {
                btRestartDialog = true;
                if (!didPromptUser) {
                    showBTError();
                }
            }
        } catch (Exception localException) {
        }
    }

    // Runs initBluetooth again once the enable-Bluetooth request has returned
    ActivityResultLauncher<Intent> btResult
            = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    initBluetooth();
                }
            });

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            BluetoothLeService.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!BluetoothLeService.mBluetoothLeService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                BluetoothBaseActivity.this.finish(); // close the activity if Bluetooth cannot be initialized
            } else {
                autoConnect();

                try {
                    if (BluetoothLeService.mBluetoothLeService.getConnectionState() != BluetoothGatt.STATE_CONNECTED) {
                        startBluetoothScanning();
                    }
                } catch (Exception e) {


                }

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            BluetoothLeService.mBluetoothLeService = null;
        }
    };


    public BluetoothDevice getPairedDevice() {
        BluetoothDevice result = null;

        if (mBluetoothAdapter != null && BluetoothLeService.rangefinderAddress != null) {
            result = mBluetoothAdapter.getRemoteDevice(BluetoothLeService.rangefinderAddress);
        }


        return result;
    }

    public boolean isBTConnected() {
        if (BluetoothLeService.mBluetoothLeService != null) {
            return BluetoothLeService.mBluetoothLeService.isReady();

        } else
            return false;

    }

    public void startBluetoothScanning() {
        if (btRestartDialog) return;
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                    bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

                    scanLeDevice(true);
                }
            }
        } catch (SecurityException securityException) {
            requestPermissions();
        }


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        if (didPromptUser) return;
        if (requestCode == permissionRequestBluetooth) {

            boolean didDenyPermission = false;
            boolean didDenyPermissionLocation = false;
            int index = 0;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    if (permissions[index].equals(Manifest.permission.ACCESS_COARSE_LOCATION) || (permissions[index].equals(Manifest.permission.ACCESS_FINE_LOCATION))) {
                        didDenyPermissionLocation = true;
                    } else {
                        didDenyPermission = true;
                    }
                }
                index++;
            }

            if (!didDenyPermission && !didDenyPermissionLocation) {
                LocationManager mgr = (LocationManager) getSystemService(LOCATION_SERVICE);


                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    boolean isLocationEnabled = mgr.isLocationEnabled();

                    if (isLocationEnabled) {
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
                            Location location = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                Preferences.latitude = location.getLatitude();
                                DeviceData.latitude = Preferences.latitude;
                            }
                        }
                    } else {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                        Location location = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            Preferences.latitude = location.getLatitude();
                            DeviceData.latitude = Preferences.latitude;
                        }
                    }


                }

                if (requestStartScanning) {
                    scanStarted = true;
                    BluetoothScanningResult.scanning = true;
                    bluetoothLeScanner.startScan(mLeScanCallback);
                    Log.i("BluetoothBaseActivity", "Scanning started.");
                }
            } else if (didDenyPermission && !didPromptUser) {
                didPromptUser = true;
                showBTError();
            } else if (didDenyPermissionLocation) {
                didPromptUser = true;
                showLocationError();
            }
        }

    }

    ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();
            BTDevice btDevice = new BTDevice(device, result.getRssi(), System.currentTimeMillis(), DeviceService.getDeviceType(device.getName(), null));


            String name = device.getName();


            // fall back to the name from the scan record
            if (name == null) {
                try {
                    name = result.getScanRecord().getDeviceName();
                    btDevice.name = name;
                } catch (Exception e) {
                }
            }


            if (name == null) return;
            name = name.replaceAll("\\u0000", "");// names may contain hidden null characters
            if (name.contains("ELITE")) {
                Log.d("LE-Scan", "Device: " + name);
            }
            deviceDiscovered(device);


            ABDeviceHandler dh = BluetoothLeService.registry.getHandler(btDevice, result);

            if (dh != null) {
                btDevice.handler = dh;
            }


            if (DeviceService.isValidDevice(btDevice)) {

                boolean contains = false;
                for (int i = 0; i < BluetoothScanningResult.devices.size(); i++) {
                    if (BluetoothScanningResult.devices.get(i).getAddress().equals(device.getAddress())) {
                        BluetoothScanningResult.devices.set(i, btDevice);
                        contains = true;
                    }
                }

                if (!contains) {
                    BluetoothScanningResult.devices.add(btDevice);

                    if (btDevice.address.equals(BluetoothLeService.rangefinderAddress)) {
                        if (autoConnectEnabled && !BluetoothLeService.rangefinder_connect_thread_running)
                            autoConnect();
                    }

                    Log.d("LE-Scan", "Rangefinder count: " + BluetoothScanningResult.devices.size());
                }

                if (!contains) {
                    Log.i("LE-Scan", "Found NEW Rangefinder: " + name);

                    for (int i = 0; i < BluetoothScanningResult.devices.size(); i++) {
                        Log.d("LE-Scan", "Devices (" + i + "):  " + BluetoothScanningResult.devices.get(i).getName());
                    }
                }

                if (!contains) {
                    refreshExternal();
                }
            }
        }

    };

    private void showBTError() {
        didPromptUser = true;

        try {
            if (btRestartDialog) return;
            btRestartDialog = true;


            if (btIsRequired) {
                showAlertDialog(getResources().getString(R.string.hud_bt_required_dialog_title), getResources().getString(R.string.hud_bt_required_restart), () -> {
                            finishAndRemoveTask();
                            finish();
                            return null;
                        }
                );
            }
        } catch (Exception e) {

        }


    }

    private void showLocationError() {
        try {
            if (btRestartDialog) return;
            btRestartDialog = true;

            DialogService.showConfirmDialog(this,
                    getString(R.string.hud_location_required_dialog_title),
                    getString(R.string.hud_location_required_restart),
                    new DialogService.DialogResultInterface() {
                        @Override
                        public void onResult(int result) {
                            finish();
                            btRestartDialog = false;
                        }
                    },
                    new DialogService.DialogResultInterface() {
                        @Override
                        public void onResult(int result) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            finish();
                            btRestartDialog = false;
                        }
                    },
                    getString(R.string.ct_dialog_cancel), getString(R.string.ct_opensettings));

        } catch (Exception e) {

        }
    }


    public void scanLeDevice(final boolean enable) {

        if (enable) {
            requestStartScanning = true;
            requestPermissions();

            Log.i("BluetoothActivity", "Request Start scanning.");

        } else {
            if (scanStarted) {
                BluetoothScanningResult.scanning = false;
                if (mLeScanCallback != null && bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                }

                scanStarted = false;
                Log.i("BluetoothBaseActivity", "Scanning stopped.");
            }
        }


    }

    protected void requestPermissions() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, permissionRequestBluetooth);
                } else {
                    if (requestStartScanning) {
                        scanStarted = true;
                        BluetoothScanningResult.scanning = true;
                        bluetoothLeScanner.startScan(mLeScanCallback);
                        Log.i("BluetoothBaseActivity", "Scanning started.");
                    }

                }
            } else {

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH}, permissionRequestBluetooth);
                } else {
                    if (requestStartScanning) {
                        scanStarted = true;
                        BluetoothScanningResult.scanning = true;
                        bluetoothLeScanner.startScan(mLeScanCallback);
                        Log.i("BluetoothBaseActivity", "Scanning started.");
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    protected void showPinEntry(BTDevice device) {
        try {
            if (device != null) {
                btService.showPinEntry(this, device, () -> {
                    validPinEntered();
                    return null;
                }, () -> {
                    invalidPinEntered();
                    return null;
                }, () -> {
                    pinDismissed();
                    return null;
                });
            } else {
                Log.i("BluetoothBaseActivity", "Device null in showPinEntry");
            }
        } catch (Exception e) {
            Log.e("showPinEntry", e);
        }


    }


    protected void deviceDiscovered(BluetoothDevice device) {

    }

    protected void invalidPinEntered() {

    }

    protected void pinDismissed() {

    }

    protected void validPinEntered() {

    }

    protected void bluetoothConnected() {
    }

    protected void bluetoothDisconnected() {
    }

    protected void bluetoothSolverChanged() {
    }

    protected void onPinSent() {
    }

    protected void sensorsUpdated() {

    }

    protected void rangefinderSettingsUpdated() {

    }

    protected void onReticleUpdateAvailable() {

    }

    protected void onReticleUpdated() {
    }

    protected void weatherUpdated(Weather weather) {
    }

    protected void weatherPreferencesChanged() {

    }


    protected void registerForBluetoothNotifications() {

        this.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), RECEIVER_NOT_EXPORTED);


    }

    public void rxReceived(Intent intent) {

    }


    protected void refreshExternal() {
        UIHandler.post(() -> {
            refresh();
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        for (Map.Entry<String, ABBroadcastReceiver> entry : receivers.entrySet()) {

            ABBroadcastReceiver abreceiver = entry.getValue();

            if (abreceiver != null) {
                if (!abreceiver.registered) {
                    if (abreceiver.receiver != null) {
                        abreceiver.registered = true;
                        onReceive(entry.getKey(), abreceiver.receiver);
                    }
                }
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(mLeScanCallback);
            }
        } catch (Exception localException) {

        }
        this.unregisterReceiver(mGattUpdateReceiver);

        for (Map.Entry<String, ABBroadcastReceiver> entry : receivers.entrySet()) {

            ABBroadcastReceiver abreceiver = entry.getValue();

            if (abreceiver != null) {
                if (abreceiver.registered) {
                    if (abreceiver.receiver != null) {
                        unregisterReceiver(abreceiver.receiver);
                        abreceiver.registered = false;
                    }
                }
            }
        }

    }


    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_BT_CONNECTED");
        intentFilter.addAction("ACTION_BT_ERROR");
        intentFilter.addAction("ACTION_PIN_SENT");

        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");

        intentFilter.addAction("ACTION_GATT_INVALID");
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);


        intentFilter.addAction("com.ab.broadcast.RX");
        intentFilter.addAction("com.ab.broadcast.SOLVER_CHANGED");
        intentFilter.addAction("com.ab.broadcast.SENSOR_UPDATED");

        intentFilter.addAction("com.ab.broadcast.ACTION_GET_RFSETTINGS");

        intentFilter.addAction("com.ab.broadcast.WEATHER_UPDATED");
        intentFilter.addAction("ACTION_WEATHERSETTINGS_CHANGED");

        intentFilter.addAction(ReticleManager.ACTION_RETICLEUPDATEAVAILABLE);
        intentFilter.addAction(ReticleManager.ACTION_RETICLESUPDATED);


        return intentFilter;
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            try {

                if ("ACTION_BT_CONNECTED".equals(action)) {
                    Log.i("LA", "Bluetooth connected");

                    if (!continueScanningOnConnect) {
                        scanLeDevice(false);
                    }
                    bluetoothConnected();
                } else if ("ACTION_PIN_SENT".equals(action)) {
                    onPinSent();
                } else if ("ACTION_BT_ERROR".equals(action)) {
                    Log.i("LA", "BT Error, try restarting bluetooth");
                } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                    bluetoothDisconnected();
                } else if ("com.ab.broadcast.SOLVER_CHANGED".equals(action)) {
                    bluetoothSolverChanged();
                } else if ("com.ab.broadcast.RX".equals(action)) {
                    rxReceived(intent);
                } else if ("com.ab.broadcast.SENSOR_UPDATED".equals(action)) {
                    sensorsUpdated();
                } else if ("com.ab.broadcast.ACTION_GET_RFSETTINGS".equals(action)) {
                    rangefinderSettingsUpdated();
                } else if ("com.ab.broadcast.WEATHER_UPDATED".equals(action)) {
                    try {
                        Weather obj = (Weather) intent.getSerializableExtra("weather");
                        weatherUpdated(obj);

                    } catch (Exception e) {
                        weatherUpdated(null);
                    }

                } else if ("ACTION_WEATHERSETTINGS_CHANGED".equals(action)) {
                    weatherPreferencesChanged();

                } else if (ReticleManager.ACTION_RETICLEUPDATEAVAILABLE.equals(action)) {
                    onReticleUpdateAvailable();
                } else if (ReticleManager.ACTION_RETICLESUPDATED.equals(action)) {
                    onReticleUpdated();
                }


            } catch (Exception e) {
                Log.e("Gatt Receiver", e.getLocalizedMessage());
            }

            refresh();

        }
    };

    public abstract void refresh();


}
