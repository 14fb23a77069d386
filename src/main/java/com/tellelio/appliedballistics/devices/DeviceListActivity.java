/*
 * Lists Bluetooth devices the user can pair with, drives the pairing flow and shows the active
 * device's card. onCreate wires the adapter, whose pairDevice callback picks a connect path by
 * device kind. Broadcasts registered in onResume and the base-class hooks bluetoothConnected and
 * validPinEntered then finish pairing. validPinEntered records the device in BLE history, stores
 * it in preferences and clears selectedDevice. refresh rebuilds the list from bonded and scanned
 * devices and redraws the card from BluetoothLeService's static state. A timer restarted in
 * onResume and cancelled in onPause re-runs the list rebuild every few seconds while the screen is
 * visible.
 */
package com.tellelio.appliedballistics.devices;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.DevicePairingCallback;
import com.tellelio.appliedballistics.managers.DeviceManager;
import com.tellelio.appliedballistics.managers.GarminManager;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.tellelio.appliedballistics.profiles.ProfileListActivity;
import com.tellelio.appliedballistics.speedtracker.SpeedtrackerGattAttributes;
import com.tellelio.appliedballistics.speedtracker.SpeedtrackerSettings;
import com.tellelio.appliedballistics.speedtracker.models.SpeedtrackerStatus;
import com.tellelio.appliedballistics.supportdevices.SpeedTrackerDevice;
import com.telradex.common.BLEHistoryManager;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Log;
import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.devices.calypso.ABCalypsoDevice;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.BluetoothScanningResult;
import com.telradex.common.model.DialogBaseActivity;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;
import com.telradex.common.ui.DialogService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceListActivity extends ABMobileNavigationBaseActivity {

    /**
     * History of devices paired before, taken from the application in onCreate; checkIfPinRequired
     * reads the same history through the static BLEHistoryManager.getDevices().
     */
    private BLEHistoryManager bleHistoryManager;
    DeviceInsertionPointViewAdapter deviceInsertionPointViewAdapter;
    private List<BTDevice> oldList = new ArrayList<>();
    /**
     * Periodic list-rebuild timer. A cancelled java.util.Timer can't schedule again, so onResume
     * swaps in a new instance after each cancel.
     */
    private Timer refreshList = new Timer();
    /**
     * Expanded or collapsed state of the active device's "see more" section, flipped by the
     * ll_see_more_active click handler.
     */
    private boolean showMoreActive = false;

    // Pairing attempt timeout;
    private Timer pairingTimeout = new Timer();

    /**
     * Last status read by setSpeedtrackerDeviceInfo; it is only written there, and the card text
     * is set only when it is non-null.
     */
    private SpeedtrackerStatus speedtrackerStatus;

    /**
     * Device whose pairing is in progress. It is set in pairDevice and cleared by validPinEntered,
     * PIN cancel, "remove" and CANCELED_UPGRADE. bluetoothConnected and validPinEntered do nothing
     * further while it is null.
     */
    private BTDevice selectedDevice;
    private RecyclerView recyclerViewInsertionPoint;
    /**
     * Replaced with a new list by every refreshDeviceList call, and also handed to
     * GenericDeviceSettings through a static field before that screen opens.
     */
    private List<BTDevice> deviceList = new ArrayList<>();

    LinearLayout sub_nav_home;
    ImageView iv_sub_nav_home;
    TextView tv_sub_nav_home;
    View v_sub_nav_home_active;

    LinearLayout sub_nav_support;
    ImageView iv_sub_nav_support;
    TextView tv_sub_nav_support;
    View v_sub_nav_support_active;

    public DeviceListActivity() {
        super(R.layout.activity_device_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Navigation and sub-menu setup run before any listeners are attached, because setSubMenu
        // looks up the sub-nav views and binds their clicks.
        setupNavigation(ABMobileNavigationBaseActivity.SCREENS.DEVICES, this);
        setSubMenu(this);

        findViewById(R.id.iv_compat_devices).setOnClickListener(new HapticOnClickListener(v -> showDeviceFAQ()));
        // The settings button opens the speedtracker settings screen when speedtrackerManager says
        // the current device is one, and otherwise the generic settings screen.
        findViewById(R.id.iv_device_setting).setOnClickListener(new HapticOnClickListener(v -> {
            if (speedtrackerManager.isSpeedtrackerDevice()) {
                Intent intent = new Intent(this, SpeedtrackerSettings.class);
                startActivity(intent);

            } else {
                Intent intent = new Intent(this, GenericDeviceSettings.class);
                // The list is passed through a static field, not the Intent, so
                // GenericDeviceSettings sees the list as it is at the moment of the click.
                GenericDeviceSettings.deviceList = deviceList;
                startActivity(intent);

            }
        }));

        // The bonded-device map is built before the adapter exists, because refreshDeviceList
        // reads garminManager.bondedDeviceMap on every refresh.
        garminManager.buildBondedDeviceMap();
        bleHistoryManager = ((ABMobile) getApplication()).bleHistoryManager;
        // The adapter gets this callback for pairing, type lookup, forgetting and the
        // missing-device help link. The branches in pairDevice are tried in order and the first
        // match wins.
        deviceInsertionPointViewAdapter = new DeviceInsertionPointViewAdapter(this, garminManager, deviceManager, new DevicePairingCallback() {
            @Override
            public void pairDevice(BTDevice btDevice) {
                // Any existing pairing is dropped first, and the connect target is written into
                // BluetoothLeService's static fields before any connect call reads them.
                unpairDevice();
                showLoadingActivity("Connecting... Please wait.");
                BluetoothLeService.rangefinderAddress = btDevice.address;
                BluetoothLeService.rangefinderName = btDevice.name;
                BluetoothLeService.activeBTDevice = btDevice;
                selectedDevice = btDevice;

                // Speedtracker path: connects and completes pairing at once with no PIN. If the
                // active gun profile has no stages, a dialog sends the user to the profile list
                // and closes this screen.
                if (speedtrackerManager.isSpeedtrackerDevice(btDevice.name)) {
                    // When connecting to Speedtracker - use this method...
                    BluetoothLeService.mBluetoothLeService.connect(btDevice);
                    BluetoothLeService.isSpeedtrackerConnected = true;
                    validPinEntered();

                    // The cast assumes the active profile is a GunProfile.
                    GunProfile gunProfile = (GunProfile) profileManager.getActive();
                    if (speedtrackerManager.getStages(gunProfile).isEmpty()) {
                        Dialogs.create_speedtracker_paired_dialog(DeviceListActivity.this, new OnPopupFinished() {
                            @Override
                            public void ValueChanged(int newValue) {
                                Intent intent = new Intent(DeviceListActivity.this, ProfileListActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }

                } else if (garminManager.isCompatableGarminDevice(btDevice.name)) {
                    // Watch and calypso devices count as paired only if the connect call returns
                    // true; on false, selectedDevice stays set and no history entry is written.
                    if (BluetoothLeService.mBluetoothLeService.connectGarminDevice(btDevice)) {
                        validPinEntered();
                    }
                } else if (deviceManager.isCalypso(selectedDevice.name)) {
                    if (BluetoothLeService.mBluetoothLeService.connect(btDevice)) {
                        validPinEntered();
                    }
                } else if (selectedDevice.handler != null && selectedDevice.handler.useCustomPairing()) {
                    // A handler with custom pairing runs its own flow, and no connect or
                    // validPinEntered call happens here.
                    selectedDevice.handler.pairDevice();
                } else if (selectedDevice.handler != null && !selectedDevice.handler.requiresPinCode()) {
                    // A handler that needs no PIN connects directly and completes pairing on
                    // success.
                    if (BluetoothLeService.mBluetoothLeService.connect(btDevice)) {
                        validPinEntered();
                    }

                } else {
                    // Fallback path. A device already in BLE history is completed at once. A new
                    // one sets isPairing, and pairing then finishes through ACTION_PIN_SENT and
                    // the PIN dialog, or through ACTION_PAIRED.
                    if (checkIfPinRequired(BluetoothLeService.activeBTDevice)) {
                        BluetoothLeService.isPairing = true;

                    } else {
                        validPinEntered();
                    }

                    // activeDevice is cleared so the card is not drawn from the previous device's
                    // type while this connection is being set up.
                    BluetoothLeService.activeDevice = null;

                    if (BluetoothLeService.mBluetoothLeService.connect(btDevice)) {
                        // Set again because validPinEntered, which may have just run in the else
                        // branch, clears selectedDevice.
                        selectedDevice = btDevice;

                        // Any earlier timeout is cancelled and replaced, so only the latest
                        // attempt can expire.
                        pairingTimeout.cancel();
                        pairingTimeout = new Timer();
                        // Fires after 30,000 ms (30 s). It acts only if isPairing is still true,
                        // and validPinEntered and onPause both clear that flag.
                        pairingTimeout.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runExternal(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The flag is cleared before teardown, so the check passes
                                        // at most once per attempt.
                                        if (BluetoothLeService.isPairing) {
                                            BluetoothLeService.isPairing = false;
                                            hideLoadingActivity();
                                            unpairDevice();
                                            BluetoothLeService.mBluetoothLeService.disconnect();
                                            DialogService.showOKDialog(DeviceListActivity.this, "Unable to Connect", "Please make sure the device is powered on and try again.", new DialogService.DialogResultInterface() {
                                                @Override
                                                public void onResult(int result) {

                                                }
                                            });
                                            // Redraws the card and list after teardown so they
                                            // show no active device.
                                            refresh();
                                        }
                                    }
                                });
                            }
                        }, 30000);
                    }
                }

                // Runs on every path right after the connect request, so the card shows the new
                // target before any connection event arrives.
                refresh();
            }

            @Override
            public ABSupportedDevice getDeviceType(BTDevice btDevice) {
                // Device types are tried in this order: speedtracker by speedtrackerManager, then
                // deviceManager.isMILDevice (an empty ABSupportedDevice), then a case-insensitive
                // "wdot" name prefix (ABCalypsoDevice). Any other name gets an empty
                // ABSupportedDevice.
                boolean isSpeedtracker = speedtrackerManager.isSpeedtrackerDevice(btDevice.name);

                if (isSpeedtracker) {
                    Integer type = 1;
                    SpeedTrackerDevice stDevice = new SpeedTrackerDevice(type, "B-SEEKER", "Speedtracker", null, 4, ABSupportedDevice.deviceBrandList.Speedtracker, new SpeedtrackerGattAttributes());
                    return stDevice;
                } else if (deviceManager.isMILDevice(btDevice.name)) {
                    return new ABSupportedDevice(1, "", "", "");
                } else {
                    if (btDevice.name.toLowerCase().startsWith("wdot")) {
                        return new ABCalypsoDevice(1, "WDOT", "WDOT", null, 8, ABSupportedDevice.deviceBrandList.CALYPSO);
                    } else {
                        return new ABSupportedDevice(1, "", "", "");
                    }
                }
            }

            @Override
            public void forgetDevice(BTDevice btDevice) {
                // Removing the device and saving at once makes checkIfPinRequired treat it as new
                // again, so the next pairing asks for a PIN.
                bleHistoryManager.removeDevice(btDevice);
                bleHistoryManager.saveDevices();
            }

            @Override
            public void launchMissingDevice() {
                showDeviceFAQ();
            }
        });

        recyclerViewInsertionPoint = findViewById(R.id.recyclerViewInsertionPoint);
        recyclerViewInsertionPoint.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewInsertionPoint.setAdapter(deviceInsertionPointViewAdapter);

        findViewById(R.id.ll_see_more_data_group).setVisibility(View.GONE);

        // Each tap flips showMoreActive and sets the visibility, label and arrow icon to match.
        findViewById(R.id.ll_see_more_active).setOnClickListener(new HapticOnClickListener(v -> {
            showMoreActive = !showMoreActive;
            if (showMoreActive) {
                findViewById(R.id.ll_see_more_data_group).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.tv_see_more)).setText(getString(R.string.subtitle_see_less));
                ((ImageView)findViewById(R.id.iv_see_more)).setImageDrawable(getDrawable(R.drawable.ic_arrow_up_dark));

            } else {
                findViewById(R.id.ll_see_more_data_group).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.tv_see_more)).setText(getString(R.string.subtitle_see_more));
                ((ImageView)findViewById(R.id.iv_see_more)).setImageDrawable(getDrawable(R.drawable.ic_arrow_down_dark));

            }
        }));


        // The options popup is rebuilt on each tap and matched by item title text, not by item id.
        findViewById(R.id.iv_options_active).setOnClickListener(new HapticOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(this, v);
            popupMenu.getMenuInflater().inflate(R.menu.device_options, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // The titles are compared ignoring case, so "Remove" and "remove" both match.
                    String title = item.getTitle().toString();

                    if (title.equalsIgnoreCase(getString(R.string.menu_view_profile))) {
                        if (speedtrackerManager.isSpeedtrackerDevice()) {
                            Intent intent = new Intent(DeviceListActivity.this, SpeedtrackerSettings.class);
                            startActivity(intent);

                        } else {

                            Intent intent = new Intent(DeviceListActivity.this, GenericDeviceSettings.class);
                            GenericDeviceSettings.deviceList = deviceList;
                            startActivity(intent);

                        }

                    } else if (title.equalsIgnoreCase("remove")) {
                        // Remove drops the pairing, clears the in-progress device, turns off
                        // Preferences.stream_wind and saves settings, then redraws.
                        unpairDevice();
                        selectedDevice = null;
                        Preferences.stream_wind = false;
                        Preferences.instance.saveSettings();
                        refresh();
                    }
                    // Returns false whatever item was picked.
                    return false;
                }
            });
            popupMenu.show();
        }));

        // A review request is made only when Preferences.subscription_level is 1 or higher.
        if (Preferences.subscription_level >= 1) {
            app().reviewManager.askForReview(this);
        }

        if (shouldDisplayChanges()) {
            displayWhatsNew();
        }

        if (shouldDisplaySubscriptionPromo()) {
            displaySubscriptionPromo();
        }
    }

    /**
     * Does a linear scan of the saved history by exact address. It returns false on the first
     * match and true when there is no match, including when the history is empty.
     */
    private boolean checkIfPinRequired(final BTDevice btDevice) {
        // iterate through our created device list and look for match....
        for (BTDevice checkDevice : BLEHistoryManager.getDevices()) {
            // If we have a match, we don't need pin....
            if (checkDevice.address.equals(btDevice.address)) {
                return false;
            }
        }
        // No match: it's a new device, so a pin is required
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this page as the open one under the key "PAGE_DEVICES".
        updateOpenPage("PAGE_DEVICES");

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ST_STATUS_RECEIVED");
        intentFilter.addAction("ACTION_PIN_SENT");
        intentFilter.addAction("ACTION_PAIRED");
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("GARMIN_CONNECTED");
        intentFilter.addAction("CANCELED_UPGRADE");

        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // screen is in front. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from inside the
        // app.
        registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED);
        // A scan is started only if one is not already running, so returning to the screen doesn't
        // restart it.
        if (!scanStarted) {
            startBluetoothScanning();
        }
        // Cancels any earlier timer and makes a new one, because a cancelled Timer rejects new
        // tasks.
        refreshList.cancel();
        refreshList = new Timer();
        // The first rebuild comes 5,000 ms after resume, then one every 3,000 ms. For example,
        // resuming at t=0 gives rebuilds at 5 s, 8 s, 11 s and so on.
        refreshList.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the rebuild is posted to the UI
                // handler because it touches the adapter.
                DialogBaseActivity.UIHandler.post(() -> refreshDeviceList());
            }
        }, 5000, 3000);

        // Draws the screen straight away instead of waiting for the first timer tick.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing isPairing makes a pending 30 s timeout do nothing when it fires.
        BluetoothLeService.isPairing = false;
        refreshList.cancel();
        // Pairs with the registration in onResume.
        unregisterReceiver(receiver);
    }

    @Override
    public void refresh() {
        super.refresh();
        // The card starts visible if device details were saved, and it is forced visible whenever
        // BluetoothLeService.rangefinderName is non-empty.
        boolean showActiveDevice = deviceDetailsSaved();

        if (BluetoothLeService.rangefinderName != null && !BluetoothLeService.rangefinderName.isEmpty()) {
            findViewById(R.id.ll_active_device).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_active_device_divider).setVisibility(View.VISIBLE);
            showActiveDevice = true;

        } else {
            findViewById(R.id.ll_active_device).setVisibility(View.GONE);
            findViewById(R.id.ll_active_device_divider).setVisibility(View.GONE);
        }

        // The list is rebuilt before the card, and the rebuild leaves out the device whose name
        // matches rangefinderName.
        refreshDeviceList();

        // Three cases follow: the live device matches the stored name (live card), saved details
        // exist (card rebuilt from stored state), or neither ("no device").
        if (BluetoothLeService.activeBTDevice != null
                && BluetoothLeService.activeBTDevice.name.equalsIgnoreCase(BluetoothLeService.rangefinderName)) {
            if (speedtrackerManager.isSpeedtrackerDevice(BluetoothLeService.activeBTDevice.name)) {
                setSpeedtrackerDeviceInfo();

                if (BluetoothLeService.btConnected) {
                    ((TextView) findViewById(R.id.tv_device_connection_strength)).setText(getString(R.string.connected));
                    ((ImageView) findViewById(R.id.iv_speedtracker_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_connected));

                } else {
                    ((TextView) findViewById(R.id.tv_device_connection_strength)).setText(getString(R.string.disconnected));
                    ((ImageView) findViewById(R.id.iv_speedtracker_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));

                }

            } else {
                // For Non-Speedtracker Devices...
                if (BluetoothLeService.activeBTDevice != null
                    && BluetoothLeService.activeBTDevice.name != null
                    && BluetoothLeService.activeBTDevice.type != null) {
                    setActiveDeviceInfo(BluetoothLeService.activeBTDevice);
                }

            }

        } else if (showActiveDevice) {
            // A card device is built from the stored name. Its type comes from activeDevice if one
            // exists, otherwise from the brand saved in the btDeviceLogoType preference.
            BTDevice btDevice = new BTDevice();
            btDevice.name = BluetoothLeService.rangefinderName;
            ((TextView) findViewById(R.id.tv_st_conn_strength)).setText(btDevice.name);

            // Each listed brand keeps its own value. btDevice.type is the same object as
            // BluetoothLeService.activeDevice, so any other brand is changed to unknown on that
            // shared object too.
            if (BluetoothLeService.activeDevice != null) {
                if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL) {
                    btDevice.type = BluetoothLeService.activeDevice;
                    btDevice.type.deviceBrand = ABSupportedDevice.deviceBrandList.KESTREL;

                } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.SORD) {
                    btDevice.type = BluetoothLeService.activeDevice;
                    btDevice.type.deviceBrand = ABSupportedDevice.deviceBrandList.SORD;

                } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.SIG) {
                    btDevice.type = BluetoothLeService.activeDevice;
                    btDevice.type.deviceBrand = ABSupportedDevice.deviceBrandList.SIG;

                } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.CALYPSO) {
                    btDevice.type = BluetoothLeService.activeDevice;
                    btDevice.type.deviceBrand = ABSupportedDevice.deviceBrandList.CALYPSO;

                } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.DAAS) {
                    btDevice.type = BluetoothLeService.activeDevice;
                    btDevice.type.deviceBrand = ABSupportedDevice.deviceBrandList.DAAS;

                } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.MIL) {
                    btDevice.type = BluetoothLeService.activeDevice;
                    btDevice.type.deviceBrand = ABSupportedDevice.deviceBrandList.MIL;

                } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.VECTRONIX) {
                    btDevice.type = BluetoothLeService.activeDevice;
                    btDevice.type.deviceBrand = ABSupportedDevice.deviceBrandList.VECTRONIX;

                } else {
                    // For example, an activeDevice of brand LEICA becomes unknown here, so
                    // setImage later shows the generic device image.
                    btDevice.type = BluetoothLeService.activeDevice;
                    btDevice.type.deviceBrand = ABSupportedDevice.deviceBrandList.unknown;
                }

            } else {
                // Reads back the enum name that validPinEntered stored with String.valueOf,
                // defaulting to "unknown". Enum valueOf throws on a name that isn't a constant.
                switch (ABSupportedDevice.deviceBrandList.valueOf(prefs.preferences().getString("btDeviceLogoType", "unknown"))) {
                    case Speedtracker:
                        btDevice.type = new SpeedTrackerDevice(1, "B-SEEKER", "Speedtracker", null, 4, ABSupportedDevice.deviceBrandList.Speedtracker, new SpeedtrackerGattAttributes());
                        break;
                    case GARMIN:
                        // This case and the default replace btDevice with a manager lookup by
                        // stored name and address. A null result makes setActiveDeviceInfo return
                        // without drawing.
                        btDevice = garminManager.getDevice(BluetoothLeService.rangefinderName, BluetoothLeService.rangefinderAddress);
                        break;
                    case CALYPSO:
                        ABCalypsoDevice calypsoDevice = new ABCalypsoDevice(1, "WDOT", "WDOT", null, 8, ABSupportedDevice.deviceBrandList.CALYPSO);
                        btDevice.type = calypsoDevice;
                        break;
                    case unknown:
                    default:
                        btDevice = deviceManager.getDevice(BluetoothLeService.rangefinderName, BluetoothLeService.rangefinderAddress);
                        break;
                }
            }

            // Only fills type, name, connection and image; the header text was set earlier in this
            // branch.
            setActiveDeviceInfo(btDevice);

        } else {
            ((TextView)findViewById(R.id.tv_st_conn_strength)).setText(getString(R.string.no_device));
            ((ImageView)findViewById(R.id.iv_speedtracker_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
        }
    }

    private void refreshDeviceList() {
        // A new list is built on every call, so earlier entries don't carry over.
        deviceList = new ArrayList<>();

        // Bonded devices come first. One is skipped if its address is already in the list, if its
        // name equals rangefinderName (case-sensitive), or if its address is the in-progress
        // device's (ignoring case).
        if (garminManager.bondedDeviceMap != null && !garminManager.bondedDeviceMap.isEmpty()) {
            for (BTDevice device : garminManager.bondedDeviceMap) {
                if (deviceList != null
                        && deviceList.stream().filter(d -> d.address.equals(device.address)).findFirst().orElse(null) == null
                        && (BluetoothLeService.rangefinderName == null || !BluetoothLeService.rangefinderName.equals(device.name))
                        && !deviceList.contains(device)) {
                    // Leaving out the in-progress device keeps it from showing as a pairing choice
                    // while it connects.
                    if (selectedDevice != null && selectedDevice.address.equalsIgnoreCase(device.address)) {
                        continue;
                    }

                    deviceList.add(device);
                }
            }
        }

        // Scan results are added next. Unnamed entries and the device whose name equals
        // rangefinderName, ignoring case, are skipped.
        for (int i=0; i< BluetoothScanningResult.devices.size(); i++) {
            if (BluetoothScanningResult.devices.get(i).name != null && !BluetoothScanningResult.devices.get(i).name.equalsIgnoreCase(BluetoothLeService.rangefinderName)) {
                BTDevice btdevice = BluetoothScanningResult.devices.get(i);

                if (btdevice.handler != null) {
                    // The type is written onto the shared scan-result object, so it stays set for
                    // later rebuilds. A handler's type wins over name-based detection.
                    btdevice.type = btdevice.handler.getType();

                } else {
                    boolean isSpeedtracker = speedtrackerManager.isSpeedtrackerDevice(BluetoothScanningResult.devices.get(i).name);

                    if (isSpeedtracker) {
                        btdevice.type = new SpeedTrackerDevice(1, "B-SEEKER", "Speedtracker", null, 4, ABSupportedDevice.deviceBrandList.Speedtracker, new SpeedtrackerGattAttributes());

                    } else if (garminManager.isCompatableGarminDevice(BluetoothScanningResult.devices.get(i).name)) {
                        btdevice.type = garminManager.getDevice(BluetoothScanningResult.devices.get(i).name, BluetoothScanningResult.devices.get(i).address).type;

                    } else {
                        if (BluetoothScanningResult.devices.get(i).name.toLowerCase().startsWith("wdot")) {
                            btdevice.type = new ABCalypsoDevice(1, "WDOT", "WDOT", null, 8, ABSupportedDevice.deviceBrandList.CALYPSO);

                        } else {
                            // Names matched by no earlier rule are typed by
                            // deviceManager.buildDeviceType.
                            btdevice.type = deviceManager.buildDeviceType(BluetoothScanningResult.devices.get(i));
                        }
                    }
                }

                // contains uses BTDevice.equals, so whether a duplicate scan entry is dropped
                // depends on how that class defines equality.
                if (!deviceList.contains(btdevice)) {
                    deviceList.add(btdevice);
                }
            }
        }

        // The adapter gets the new list and a full redraw, since rows may have been added, removed
        // or reordered.
        deviceInsertionPointViewAdapter.setDeviceList(deviceList);
        deviceInsertionPointViewAdapter.notifyDataSetChanged();
    }

    private void setSpeedtrackerDeviceInfo() {
        // The card text changes only when a status is available. For example, FWMajor 2, FWMinor 5
        // and battery 80 show as "2.5" and "80%"; Locale.US keeps the digits ASCII.
        speedtrackerStatus = getSpeedtrackerStatus();
        if (speedtrackerStatus != null) {
            ((TextView) findViewById(R.id.tv_device_status_value)).setText(speedtrackerStatus.status);
            ((TextView) findViewById(R.id.tv_device_fw_value)).setText(String.format(Locale.US, "%d.%d", speedtrackerStatus.FWMajor, speedtrackerStatus.FWMinor));
            ((TextView) findViewById(R.id.tv_device_battery_value)).setText(String.format(Locale.US, "%d%%", speedtrackerStatus.battery));
        }

        // Shows the "see more" group and toggle, unlike setActiveDeviceInfo, which hides them.
        // Whichever ran last decides what is visible.
        findViewById(R.id.ll_see_more_data_group).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_see_more_active).setVisibility(View.VISIBLE);

        ((ImageView) findViewById(R.id.iv_device_image)).setImageDrawable(getDrawable(R.mipmap.ic_speedtracker_logo));
    }

    private void setActiveDeviceInfo(BTDevice btDevice) {
        // A device or type that is null leaves the card as it was.
        if (btDevice == null || btDevice.type == null) {
            return;
        }

        // Set Device Type
        TextView tvType = ((TextView)findViewById(R.id.tv_device_type));
        // The KESTREL brand always shows the weather-meter label, whatever its deviceType.
        if (btDevice.type.deviceBrand != null && btDevice.type.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL) {
            tvType.setText(getString(R.string.kestrel_weathermeter));

        } else {
            // deviceType 0 or 1 shows rangefinder, 6 watch, 7 weather meter and 8 wind meter. Any
            // other value shows accessory.
            switch (btDevice.type.deviceType) {
                case 0:
                case 1:
                    tvType.setText(getString(R.string.device_type_rangefinder));
                    break;
                case 6:
                    tvType.setText(getString(R.string.device_type_watch));
                    break;
                case 7:
                    tvType.setText(getString(R.string.kestrel_weathermeter));
                    break;
                case 8:
                    tvType.setText(getString(R.string.device_type_wind_meter));
                    break;
                default:
                    tvType.setText(getString(R.string.device_type_accessory));
                    break;
            }
        }

        // Connection Strength
        TextView tvConnectionStrength = ((TextView)findViewById(R.id.tv_device_connection_strength));
        // Connection text comes from the global btConnected flag, not from this device, and is a
        // fixed English string.
        if (BluetoothLeService.btConnected) {
            tvConnectionStrength.setText("Connected");
            ((ImageView)findViewById(R.id.iv_speedtracker_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
        } else {
            tvConnectionStrength.setText("Disconnected");
            ((ImageView)findViewById(R.id.iv_speedtracker_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
        }

        // Device Name
        TextView tvName = ((TextView)findViewById(R.id.tv_device_name));
        tvName.setText(btDevice.name);

        // Device Image
        ImageView ivImage = (ImageView) findViewById(R.id.iv_device_image);
        // setImage reads btDevice.type.deviceBrand, which the null check above ensures is there.
        setImage(garminManager, deviceManager, this, btDevice, ivImage);

        // Keep hidden
        findViewById(R.id.ll_see_more_data_group).setVisibility(View.GONE);
        // INVISIBLE, not GONE, keeps the toggle's space in the layout while hiding it.
        findViewById(R.id.ll_see_more_active).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void bluetoothConnected() {
        super.bluetoothConnected();

        hideLoadingActivity();
        ((TextView) findViewById(R.id.tv_st_conn_strength)).setText(BluetoothLeService.rangefinderName);
        ((ImageView) findViewById(R.id.iv_speedtracker_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_connected));

        // The header updates on every connect, but the pairing steps below run only for a
        // connection started from this screen that is not yet finished.
        if (selectedDevice == null) {
            return;
        }

        try {
            // Both the live device and its type must exist; otherwise it skips straight to the
            // card update.
            if (BluetoothLeService.activeBTDevice != null && BluetoothLeService.activeDevice != null) {
                if (speedtrackerManager.isSpeedtrackerDevice()) {
                    findViewById(R.id.tv_st_battery).setVisibility(View.VISIBLE);
                    BluetoothLeService.activeDevice.handleConnected();

                    setSpeedtrackerDeviceInfo();

                } else if (garminManager.isCompatableGarminDevice(BluetoothLeService.activeBTDevice.name)) {
                    BluetoothLeService.activeDevice.handleConnected();

                } else if (BluetoothLeService.activeBTDevice.handler != null && selectedDevice.handler.useCustomPairing()) {
                    // Custom-pairing handlers finish on their own, so this returns before the card
                    // update.
                    return;

                } else {
                    findViewById(R.id.tv_st_battery).setVisibility(View.GONE);

                    BTDevice btDevice = new BTDevice();
                    btDevice.name = BluetoothLeService.rangefinderName;
                    btDevice.address = BluetoothLeService.rangefinderAddress;
                    btDevice.type = BluetoothLeService.activeDevice;

                    // Same history check as pairDevice: a new device starts PIN pairing by name,
                    // and a known one is completed at once.
                    if (checkIfPinRequired(selectedDevice)) {
                        BluetoothLeService.mBluetoothLeService.startPairing(selectedDevice.getName());
                    } else {
                        validPinEntered();
                    }
                }
            }

            // Any exception from these steps is caught and logged, so a failed step leaves the
            // screen running with the card possibly out of date.
            setActiveDeviceInfo(BluetoothLeService.activeBTDevice);

        } catch (Exception e) {
            Log.e("DeviceListActivity", e);
        }
    }

    @Override
    protected void bluetoothDisconnected() {
        super.bluetoothDisconnected();

        // The shared scan results are cleared, so the rebuild in refresh lists only devices seen
        // again after the disconnect.
        BluetoothScanningResult.devices.clear();
        ((TextView) findViewById(R.id.tv_st_conn_strength)).setText("Disconnected");
        ((ImageView) findViewById(R.id.iv_speedtracker_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));

        refresh();
    }

    @Override
    protected void validPinEntered() {
        super.validPinEntered();
        // The base-class work always runs, but without a device in progress nothing is recorded.
        // Because selectedDevice is cleared at the end, repeat calls do nothing.
        if (selectedDevice == null) {
            return;
        }

        // Marks the connection live before the history and preference writes that follow.
        BluetoothLeService.btConnected = true;

        // The saved history entry is what lets checkIfPinRequired skip the PIN next time.
        bleHistoryManager.addDevice(selectedDevice);
        bleHistoryManager.saveDevices();

        // Requires selectedDevice.type to be set.
        selectedDevice.type.handleConnected();

        // Name, address and brand are stored so refresh can rebuild the card when no live device
        // matches. The brand must be an enum constant name for refresh's valueOf to read it.
        prefs.editPreferences().putString("ballisticsRangefinderName", String.format(Locale.US, "%s", BluetoothLeService.rangefinderName)).commit();
        prefs.editPreferences().putString("ballisticsRangefinderAddress", String.format(Locale.US, "%s", BluetoothLeService.rangefinderAddress)).commit();
        prefs.editPreferences().putString("btDeviceLogoType", String.valueOf(selectedDevice.type.deviceBrand)).commit();

        // Clearing isPairing also stops a pending 30 s timeout from tearing the connection down.
        BluetoothLeService.rx_lrf_data_dump = false;
        BluetoothLeService.isPairing = false;

        // Clear last sync for the device on all profiles
        List<Profile> profiles = LocalProfileManager.getProfiles();
        // Every profile's last-sync record for this device name is cleared, and each profile is
        // cast to GunProfile.
        for (Profile profile : profiles) {
            GunProfile gunProfile = (GunProfile) profile;

            deviceSyncManager.clearLastSync(gunProfile.guid, selectedDevice.name);
        }

        // Clearing selectedDevice ends the pairing, so later connect events and broadcasts don't
        // repeat the work.
        selectedDevice = null;

        hideLoadingActivity();
    }

    //
// ### SECTION: Display Pin Entry Form to User ####################################################
//
    private void displayPinEntryForm() {
        // A new dialog is made each time ACTION_PIN_SENT arrives, and tapping outside it closes
        // it.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_pin_code);
        dialog.setCanceledOnTouchOutside(true);

        ((Button) dialog.findViewById(R.id.cancel_pin_code)).setOnClickListener(new HapticOnClickListener(v -> {
            // Cancel undoes the pairing and clears both the in-progress device and isPairing, so
            // the pending timeout won't fire.
            unpairDevice();
            selectedDevice = null;

            BluetoothLeService.isPairing = false;
            dialog.dismiss();
            refresh();
        }));

        ((EditText) dialog.findViewById(R.id.pin_code_entry)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The PIN is checked after every edit. For example, typing 1234 tests 1, 12, 123
                // and then 1234, and "0123" parses to 123, so it matches a pin_code of 123.
                String code = s.toString().trim();
                try {
                    // Matching compares against the static BluetoothLeService.pin_code; on a match
                    // pairing completes and the dialog closes.
                    int entered_pin = Integer.parseInt(code);
                    // If the entered pin matches the device pin, then pairing is accepted....
                    if (entered_pin == BluetoothLeService.pin_code) {
                        validPinEntered();
                        dialog.dismiss();
                    }

                } catch (NumberFormatException e) {
                    // Empty or non-numeric input, such as clearing the field, is only logged and
                    // the dialog stays open.
                    Log.e("PinEntry", e);

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        // The window is made transparent with no dim and full width after the content is set, so
        // the layout's own background shows.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    public static void setImage(GarminManager garminManager, DeviceManager deviceManager, Context context, BTDevice btDevice, ImageView ivImage) {
        // Static and given its managers as arguments, so it uses no activity state. btDevice.type
        // must be non-null; unlisted brands get the generic device icon.
        switch (btDevice.type.deviceBrand) {
            case Speedtracker:
                ivImage.setImageDrawable(context.getDrawable(R.mipmap.ic_speedtracker_logo));
                break;

            case GARMIN:
                ivImage.setImageDrawable(garminManager.getDeviceImage(btDevice.name));
                break;

            case SIG:
                ivImage.setImageDrawable(context.getDrawable(R.drawable.ic_sig));
                break;

            case LEICA:
                ivImage.setImageDrawable(context.getDrawable(R.mipmap.ic_leica));
                break;

            case MARS:
            case PAL:
            case FN:
                ivImage.setImageDrawable(deviceManager.getDeviceImage(btDevice.name));
                break;

            case KESTREL:
                // Uses AppCompatResources rather than context.getDrawable to load this one image.
                ivImage.setImageDrawable(AppCompatResources.getDrawable(context, R.mipmap.id_white_kestrel));
                break;

            default:
                ivImage.setImageDrawable(context.getDrawable(R.drawable.ic_abdevice));
                break;
        }
    }

    /**
     * Started for a result under CODE_ENVIRONMENT_SYNC_SELECT.
     */
    public void launchEnvironmentSelection() {
        Intent intent = new Intent(this, EnvironmentSelectionActivity.class);
        startActivityForResult(intent, CODE_ENVIRONMENT_SYNC_SELECT);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only forwards to the base class, so any result handling happens there.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setSubMenu(ABMobileNavigationBaseActivity activity) {
        // Home and support items are greyed with c_40_60 and their active markers hidden, since
        // neither is the current page.
        sub_nav_home = (LinearLayout) findViewById(R.id.ll_sub_nav_home);
        iv_sub_nav_home = (ImageView) findViewById(R.id.iv_sub_nav_home);
        iv_sub_nav_home.setColorFilter(getColor(R.color.c_40_60));

        tv_sub_nav_home = (TextView) findViewById(R.id.tv_sub_nav_home);
        tv_sub_nav_home.setTextColor(getColor(R.color.c_40_60));

        v_sub_nav_home_active = findViewById(R.id.v_sub_nav_settings_home);
        v_sub_nav_home_active.setVisibility(View.INVISIBLE);

        // setupSpotter runs between the home and support setup; its effect isn't shown in this
        // class.
        setupSpotter();

        sub_nav_support = (LinearLayout) findViewById(R.id.sub_nav_support);
        iv_sub_nav_support = (ImageView) findViewById(R.id.iv_sub_nav_support);
        iv_sub_nav_support.setColorFilter(getColor(R.color.c_40_60));

        tv_sub_nav_support = (TextView) findViewById(R.id.tv_sub_nav_support);
        tv_sub_nav_support.setTextColor(getColor(R.color.c_40_60));

        v_sub_nav_support_active = findViewById(R.id.v_sub_nav_support_active);
        v_sub_nav_support_active.setVisibility(View.INVISIBLE);

        // The shoot menu is hidden on this screen.
        findViewById(R.id.ll_shoot_menu).setVisibility(View.GONE);

        sub_nav_home.setOnClickListener(new HapticOnClickListener(v -> subNavHomeAction(activity)));
        sub_nav_support.setOnClickListener(new HapticOnClickListener(v -> {
            // isShowingSubMenu is set to false before showSubMenu is called, then the support
            // confirmation opens.
            isShowingSubMenu = false;
            showSubMenu();

            Dialogs.create_confirmation_dialog(activity, getString(R.string.support_dialog_title), getString(R.string.support_dialog_text), getString(R.string.support_email_button), new OnPopupFinished() {
                @Override
                public void ValueChanged(int newValue) {
                    // Only a positive result from the dialog sends the support email.
                    if (newValue > 0) {
                        sendSupportEmail();
                    }
                }
            });
        }));
    }

    public void showDeviceFAQ() {
        // Opens the device-connectivity help page in whatever app handles ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/device-connectivity/"));
        startActivity(intent);
    }

    /**
     * Each action has its own if, so one broadcast can match at most one branch, and every
     * broadcast ends with a refresh.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // ST_STATUS_RECEIVED matches ignoring case, while ACTION_PIN_SENT below needs an exact
            // match.
            if ("ST_STATUS_RECEIVED".equalsIgnoreCase(intent.getAction())) {
                setSpeedtrackerDeviceInfo();
            }

            if ("ACTION_PIN_SENT".equals(intent.getAction())) {
                displayPinEntryForm();
            }

            // GARMIN_CONNECTED and ACTION_PAIRED complete pairing the same way; validPinEntered
            // does nothing if selectedDevice is already null.
            if (intent.getAction().equalsIgnoreCase("GARMIN_CONNECTED")) {
                validPinEntered();
                refresh();
            }

            if (intent.getAction().equalsIgnoreCase("ACTION_PAIRED")) {
                validPinEntered();
                refresh();
            }

            if (intent.getAction().equalsIgnoreCase("ACTION_GATT_DISCONNECTED")) {
                ((ImageView) findViewById(R.id.iv_speedtracker_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
            }

            if (intent.getAction().equalsIgnoreCase("ACTION_GATT_CONNECTED")) {
                ((ImageView) findViewById(R.id.iv_speedtracker_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
            }

            // CANCELED_UPGRADE drops the in-progress device without calling unpairDevice.
            if (intent.getAction().equals("CANCELED_UPGRADE")) {
                selectedDevice = null;
            }

            // Every registered action ends with a full refresh of the card and list.
            refresh();
        }
    };
}
