/*
 * Shows and edits the settings of the rangefinder that BluetoothLeService currently holds, reading
 * all device state from static fields on BluetoothLeService, DeviceData and the manager objects.
 * refresh() rebuilds the screen from that state each time. It shows either the DAAS control panel
 * or the general settings panel, depending on the active device's brand. A broadcast receiver is
 * registered in onResume and removed in onPause. It updates the connection icon, the Calypso
 * status, the battery level and the firmware button, then calls refresh(). A Handler loop polls
 * Calypso status every 10 seconds until onDestroy. startFirmwareUpdate() sets up FirmwareUpdater
 * and hands control to it.
 */
package com.tellelio.appliedballistics.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.tellelio.appliedballistics.models.OnStringResultFinished;
import com.tellelio.appliedballistics.models.ThrottledResponse;
import com.tellelio.appliedballistics.speedtracker.SpeedtrackerGattAttributes;
import com.tellelio.appliedballistics.speedtracker.models.SpeedtrackerStatus;
import com.tellelio.appliedballistics.supportdevices.SpeedTrackerDevice;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.devices.calypso.ABCalypsoDevice;
import com.telradex.common.bluetooth.devices.daas.ABDaasDevice;
import com.telradex.common.firmware.FirmwareNotificationActivity;
import com.telradex.common.firmware.FirmwareUpdater;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.BluetoothScanningResult;
import com.telradex.common.model.DialogBaseActivity;
import com.telradex.common.units.FieldGrabber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GenericDeviceSettings extends ABMobileNavigationBaseActivity {
    /**
     * Last status value taken from a CALYPSO_STATUS broadcast. Starting at 0 means the Calypso
     * icon shows disconnected until a status of 1 arrives. The comparison in the receiver skips
     * redrawing when the value has not changed.
     */
    private int lastStatus = 0;
    /**
     * Public static list that is passed to the LRF picker's filter. Nothing in this class assigns
     * it.
     */
    public static List<BTDevice> deviceList;
    /**
     * Set once in onCreate from the current rangefinder name. refresh() and the receiver read this
     * cached flag instead of asking deviceManager again, so a rangefinder change after onCreate is
     * not reflected here.
     */
    private boolean isCalypso = false;
    private boolean forceFinish = false;
    private SpeedtrackerStatus status;
    /**
     * Wraps checkDeviceStatus() with a 10000 argument. throttleHandler calls its invoke() on the
     * same 10-second period.
     */
    ThrottledResponse throttle;
    /**
     * Counts taps on the firmware title. It returns to 0 only when a Calypso reaches 10 taps.
     */
    private int forceUpdateClicks = 0;
    /**
     * Drives the repeating 10-second poll. It is kept as a field so onDestroy can remove the
     * self-reposting runnable.
     */
    private Handler throttleHandler;
    /**
     * Passes the layout id to the base activity, which owns content inflation.
     */
    public GenericDeviceSettings() {
        super(R.layout.activity_garmin_device_settings);
    }

    /**
     * Every action registered in onResume reaches this method, including GARMIN_CONNECTED, which
     * has no branch of its own. The action checks are independent ifs, and every broadcast ends
     * with refresh().
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The two GATT actions only swap the connection icon here. refresh() at the end
            // redraws it again from BluetoothLeService.btConnected.
            if (intent.getAction().equalsIgnoreCase("ACTION_GATT_DISCONNECTED")) {
                ((ImageView) findViewById(R.id.iv_device_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
            }
            if (intent.getAction().equalsIgnoreCase("ACTION_GATT_CONNECTED")) {
                ((ImageView) findViewById(R.id.iv_device_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
            }
            // Repeated identical status broadcasts are ignored, so the icon is redrawn only on a
            // change, for example from 0 to 1.
            if (intent.getAction().equals("CALYPSO_STATUS")) {
                int status = intent.getIntExtra("status", 0);
                if (lastStatus != status) {
                    lastStatus = status;
                    updateCalypsoUpdateImage();
                }
            }
            if (intent.getAction().equals("CALYPSO_BATTERY")) {
                // A missing extra reads as 0. The format turns 85 into "85%", and the battery
                // label is made visible the first time a reading arrives.
                int battery = intent.getIntExtra("battery", 0);
                findViewById(R.id.tv_st_battery).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_st_battery)).setText(String.format(Locale.US, "%d%%", battery));
            }
            // This branch is the only code that hides the firmware button: if the shared version
            // no longer needs an upgrade, ll_fw_update is set to GONE. Otherwise the button is
            // shown with the target version.
            if (intent.getAction().equals("com.ab.broadcast.ACTION_GET_FIRMWAREVERSION")) {

                if (deviceManager.deviceNeedsUpgraded(BluetoothLeService.rangefinderName, DeviceData.device_fw_version))
                    showFWUpgradeButton();
                else
                findViewById(R.id.ll_fw_update).setVisibility(View.GONE);
            }
            // Runs for every received action, so each broadcast rebuilds the whole screen from the
            // static state.
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Listeners are wired once here. The first refresh() is left to onResume, which always
        // runs after onCreate.
        super.onCreate(savedInstanceState);

        findViewById(R.id.iv_back).setOnClickListener(new HapticOnClickListener(v -> finish()));

        String deviceName = getIntent().getStringExtra("deviceName");

        // A missing or empty "deviceName" extra falls back to the fixed title, which is then
        // upper-cased like any other name.
        if (deviceName == null || deviceName.isEmpty())
            deviceName = "DEVICE SETTINGS";

        ((TextView)findViewById(R.id.tv_device_header_title)).setText(deviceName.toUpperCase());

        findViewById(R.id.upgrade_garmin_store).setOnClickListener(new HapticOnClickListener(v -> displayGarminUpgradeShop()));
        findViewById(R.id.visit_garmin_store).setOnClickListener(new HapticOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(garminManager.getGenericStoreURL())))));
        // View mode 0 and 1 are stored in deviceManager. refresh() reads defaultViewModeInternal()
        // to move the active pill highlight.
        findViewById(R.id.tv_settings_viewer_internal).setOnClickListener(new HapticOnClickListener(c -> {
            deviceManager.setViewMode(0);
            refresh();
        }));
        findViewById(R.id.tv_settings_viewer_remote).setOnClickListener(new HapticOnClickListener(c -> {
            deviceManager.setViewMode(1);

            refresh();
        }));

        // The picker offers the filtered scan results. A choice is stored under the current
        // rangefinder name first, so it persists even when no Calypso is connected.
        findViewById(R.id.ll_calpyso_lrf_picker).setOnClickListener(new HapticOnClickListener(c -> {
            Dialogs.create_lrf_selector_popup_dialog(this, filterDeviceListForCalpyso(deviceList), new OnStringResultFinished() {
                @Override
                public void ValueChanged(String value) {
                    deviceManager.setPairedLRFName(value, BluetoothLeService.rangefinderName);
                    // This runs only when a Calypso is connected. The old pairing is cleared
                    // before the new name is sent, so the device ends up with just the chosen LRF.
                    if (BluetoothLeService.activeDevice != null && BluetoothLeService.btConnected
                            && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.CALYPSO) {
                        ((ABCalypsoDevice) BluetoothLeService.activeDevice).clearPairedLRF();
                        ((ABCalypsoDevice) BluetoothLeService.activeDevice).sendPairedLRF(value);
                    }
                    refresh();
                }
            });
        }));

        findViewById(R.id.btn_clear_paired_device).setOnClickListener(new HapticOnClickListener(c -> {
            // Stores an empty name. resetPairedLRF() then clears the device's pairing and, because
            // the name is empty, sends nothing back.
            deviceManager.setPairedLRFName("", BluetoothLeService.rangefinderName);
            resetPairedLRF();
            refresh();
        }));

        findViewById(R.id.ll_fw_update).setOnClickListener(new HapticOnClickListener(v -> startFirmwareUpdate()));

        // For a Calypso, the stored pairing is pushed again and a version check is requested each
        // time the screen opens, as long as the device is connected at that moment.
        isCalypso = deviceManager.isCalypso(BluetoothLeService.rangefinderName);
        if (isCalypso) {
            resetPairedLRF();
            checkVersion();
        }

        // The callback ignores its argument. Each pass asks a connected Calypso for status and
        // battery, and the replies come back as CALYPSO_STATUS and CALYPSO_BATTERY broadcasts.
        throttle = new ThrottledResponse(10000, s -> {
            checkDeviceStatus();
        });

        // The no-argument Handler binds to the current thread's looper, which is the main thread
        // here. The first run comes after 10 s and then re-posts itself every 10 s. It keeps
        // running while the activity is paused, until onDestroy removes it.
        throttleHandler = new Handler();
        throttleHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                throttle.invoke();
                throttleHandler.postDelayed(this, 10000);
            }
        }, 10000);

        // Live sync on and off both go through deviceManager. refresh() reflects the choice in the
        // pill backgrounds only when canLiveSync() is true.
        findViewById(R.id.tv_profile_live_sync_on).setOnClickListener(new HapticOnClickListener(c-> {
            deviceManager.setLiveSync(true);
            refresh();
        }));

        findViewById(R.id.tv_profile_live_sync_off).setOnClickListener(new HapticOnClickListener(c-> {
            deviceManager.setLiveSync(false);
            refresh();
        }));

        // Ten taps on the firmware title force a firmware update on Calypso devices
        findViewById(R.id.tv_fw_title).setOnClickListener(v -> {
            // Taps are counted on any device, but only a Calypso is checked against the limit. The
            // tenth tap on a Calypso resets the count and starts the update.
            forceUpdateClicks++;
            if (deviceManager.isCalypso(BluetoothLeService.rangefinderName)) {
                if (forceUpdateClicks >= 10) {
                    forceUpdateClicks = 0;
                    startFirmwareUpdate();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These actions must match the strings compared in the receiver. Each one added here leads
        // to a refresh() when it arrives.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("GARMIN_CONNECTED");
        intentFilter.addAction("CALYPSO_STATUS");
        intentFilter.addAction("CALYPSO_BATTERY");
        intentFilter.addAction("com.ab.broadcast.ACTION_GET_FIRMWAREVERSION");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Registering here and
        // unregistering in onPause keeps the two calls paired across pause and resume.
        registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        // autoStartDFU is consumed once. When it is set, the screen goes straight to the firmware
        // updater and skips the refresh.
        if (autoStartDFU) {
            autoStartDFU = false;
            startFirmwareUpdate();
        }
        else
            refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Broadcasts sent while paused are not received. The refresh() in onResume catches up on
        // the current state.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        // Stops the 10-second loop. Without this, the runnable would keep re-posting itself and
        // keep polling the device after the activity is gone.
        if (throttleHandler != null)
            throttleHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly with finish().
        finish();
    }

    @Override
    public void refresh() {
        // This method is called after almost every change, so it must redraw everything from
        // state. In the DAAS branch it also re-attaches that panel's listeners and pickers on
        // every call.
        super.refresh();

        // Hidden first on every refresh. The general-settings branch shows it again only for an
        // upgradeable device.
        findViewById(R.id.upgrade_garmin_store).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.tv_device_name)).setText(BluetoothLeService.rangefinderName);

        if (BluetoothLeService.btConnected)
            ((ImageView) findViewById(R.id.iv_device_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
        else
            ((ImageView) findViewById(R.id.iv_device_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));

        // A DAAS device gets its own control panel in place of the general settings. Every control
        // below writes straight to the cast daasDevice.
        if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.DAAS) {
            ABDaasDevice daasDevice = (ABDaasDevice) BluetoothLeService.activeDevice;
            findViewById(R.id.sv_general_settings).setVisibility(View.GONE);
            findViewById(R.id.ll_daas_controls).setVisibility(View.VISIBLE);

            // On Done, this hides the keyboard and moves focus to v_focus_request. The edit field
            // then loses focus, which runs its focus listener and saves the value. Returning false
            // lets the default editor action run as well.
            TextView.OnEditorActionListener updateUIOnEnter = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ((InputMethodManager) GenericDeviceSettings.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                        findViewById(R.id.v_focus_request).requestFocus();
                        refresh();

                    }
                    return false;
                }
            };

            // getElement() indexes this array directly, so the element value must stay within 0 to
            // 8.
            String[] option_strings = new String[]{
                    "Elevation Value",
                    "Windage Value",
                    "Range Value",
                    "Calculation Source",
                    "Keypad Controller",
                    "BT Icon",
                    "BLE Keypad Indicator",
                    "Hold Units",
                    "Heading Value",
            };


            findViewById(R.id.ll_daas_element_picker).setOnClickListener(new HapticOnClickListener(v -> {
                // The index of the chosen row is stored as the element. For example, picking
                // "Range Value" stores 2.
                Dialogs.create_multi_option_single_select_popup(this, "ELEMENT", option_strings, new OnPopupFinished() {
                    @Override
                    public void ValueChanged(int value) {
                        daasDevice.setElement(value);
                        refresh();
                    }
                });
            }));


            // setupField comes from the base activity and is applied to the X and Y position rows.
            setupField(R.id.ll_daas_x_pos, R.id.et_daas_x_pos);
            setupField(R.id.ll_daas_y_pos, R.id.et_daas_y_pos);

            ((EditText) findViewById(R.id.et_daas_x_pos)).setOnEditorActionListener(updateUIOnEnter);
            ((EditText) findViewById(R.id.et_daas_y_pos)).setOnEditorActionListener(updateUIOnEnter);

            ((EditText) findViewById(R.id.et_daas_x_pos)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // The value is saved only when focus is lost, either through the Done handler
                    // or by moving to another field. The edited value is read back through
                    // FieldGrabber.
                    if (!hasFocus) {
                        daasDevice.setXPos(FieldGrabber.GetValue((TextView) findViewById(R.id.et_daas_x_pos), 27));
                        refresh();
                    }
                }
            });
            ((EditText) findViewById(R.id.et_daas_y_pos)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Same save-on-blur rule as the X field, but written through setyPos.
                    if (!hasFocus) {
                        daasDevice.setyPos(FieldGrabber.GetValue((TextView) findViewById(R.id.et_daas_y_pos), 27));
                        refresh();
                    }
                }
            });

            // The yes and no pills set the show flag. The highlight block further down paints the
            // active pill from getShow().
            findViewById(R.id.tv_daas_show_yes).setOnClickListener(new HapticOnClickListener(v -> {
                daasDevice.setShow(true);
                refresh();
            }));

            findViewById(R.id.tv_daas_show_no).setOnClickListener(new HapticOnClickListener(v -> {
                daasDevice.setShow(false);
                refresh();
            }));

            // getFont() indexes this array, so font values run from 0 to 10. For example, 0 shows
            // "12 Pt Font" and 10 shows "72 Pt Font".
            String[] font_size_options = new String[] {
                    "12 Pt Font",
                    "14 Pt Font",
                    "16 Pt Font",
                    "18 Pt Font",
                    "20 Pt Font",
                    "22 Pt Font",
                    "24 Pt Font",
                    "26 Pt Font",
                    "36 Pt Font",
                    "48 Pt Font",
                    "72 Pt Font",
            };

            findViewById(R.id.ll_daas_font_picker).setOnClickListener(new HapticOnClickListener(v -> {
                Dialogs.create_multi_option_single_select_popup(this, "FONT", font_size_options, new OnPopupFinished() {
                    @Override
                    public void ValueChanged(int value) {
                        daasDevice.setFont(value);
                        refresh();
                    }
                });
            }));

            findViewById(R.id.btn_send_to_daas).setOnClickListener(new HapticOnClickListener(v -> {
                // Sends the device's current settings through sync(). Nothing else on this panel
                // calls it.
                daasDevice.sync();
            }));

            findViewById(R.id.btn_reset_nrf).setOnClickListener(new HapticOnClickListener(v -> {
                Dialogs.create_confirmation_dialog(this, "RESET", "Are you sure you'd like to reset NRF data?", "Reset", new OnPopupFinished() {
                    @Override
                    public void ValueChanged(int value) {
                        // Only a result of 1 from the confirmation dialog counts as confirmed.
                        // After sending the reset, hackRedraw() is posted to
                        // DialogBaseActivity.UIHandler 3000 ms later, while the screen refreshes
                        // immediately.
                        if (value == 1) {
                            daasDevice.sendResetNRF();
                            DialogBaseActivity.UIHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    daasDevice.hackRedraw();
                                }
                            }, 3000);
                            refresh();
                        }
                    }
                });
            }));

            // Exactly one pill carries the active background. Passing 0 to setBackgroundResource
            // removes the other pill's background.
            if (daasDevice.getShow()) {
                findViewById(R.id.tv_daas_show_yes).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_daas_show_no).setBackgroundResource(0);
            } else {
                findViewById(R.id.tv_daas_show_yes).setBackgroundResource(0);
                findViewById(R.id.tv_daas_show_no).setBackgroundResource(R.drawable.settings_pill_active);
            }

            ((TextView)findViewById(R.id.tv_daas_element)).setText(option_strings[daasDevice.getElement()]);
            ((EditText)findViewById(R.id.et_daas_x_pos)).setText(String.format(Locale.US, "%.0f", daasDevice.getXPos()));
            ((EditText)findViewById(R.id.et_daas_y_pos)).setText(String.format(Locale.US, "%.0f", daasDevice.getYPos()));
            ((TextView)findViewById(R.id.tv_daas_font_size)).setText(font_size_options[daasDevice.getFont()]);

        } else {
            // Not a DAAS device, or no active device at all: show the general settings and hide
            // the DAAS panel.
            findViewById(R.id.sv_general_settings).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_daas_controls).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.garmin_deviceID)).setText(DeviceData.deviceID);
            ((TextView) findViewById(R.id.garmin_ll)).setText(getDeviceLevelString());

            // The upgradeable check below sets visit_garmin_store again in both of its branches.
            // So its final visibility follows isUpgradeableGarminDevice, and the device type text
            // switches between the watch label and getDeviceTypeText().
            if (garminManager.isCompatableGarminDevice(BluetoothLeService.rangefinderName))
                findViewById(R.id.visit_garmin_store).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.visit_garmin_store).setVisibility(View.GONE);

            if (garminManager.isUpgradeableGarminDevice(BluetoothLeService.rangefinderName)) {
                findViewById(R.id.upgrade_garmin_store).setVisibility(View.VISIBLE);
                findViewById(R.id.visit_garmin_store).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.device_type)).setText(getString(R.string.device_type_watch));
            } else {
                findViewById(R.id.upgrade_garmin_store).setVisibility(View.GONE);
                findViewById(R.id.visit_garmin_store).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.device_type)).setText(getDeviceTypeText());
            }

        /*
            DISPLAY MODE OPTIONS
         */
            if (canUseExternalView()) {
                // This section is shown only when canUseExternalView() is true. The internal and
                // remote pills are then highlighted from defaultViewModeInternal().
                findViewById(R.id.ll_settings_sync_sections).setVisibility(View.VISIBLE);
                if (canUseExternalView())
                    findViewById(R.id.ll_viewer_section).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.ll_viewer_section).setVisibility(View.GONE);

                if (deviceManager.defaultViewModeInternal()) {
                    findViewById(R.id.tv_settings_viewer_internal).setBackgroundResource(R.drawable.settings_pill_active);
                    findViewById(R.id.tv_settings_viewer_remote).setBackgroundResource(0);
                } else {
                    findViewById(R.id.tv_settings_viewer_internal).setBackgroundResource(0);
                    findViewById(R.id.tv_settings_viewer_remote).setBackgroundResource(R.drawable.settings_pill_active);
                }
            } else
                findViewById(R.id.ll_settings_sync_sections).setVisibility(View.GONE);


            // A Calypso hides the license, device id and their dividers, and shows its paired LRF
            // name instead. Any other device gets the reverse.
            if (isCalypso) {
                findViewById(R.id.ll_license).setVisibility(View.GONE);
                findViewById(R.id.ll_device_id).setVisibility(View.GONE);
                findViewById(R.id.ll_id_license_divide).setVisibility(View.GONE);
                findViewById(R.id.ll_type_id_divide).setVisibility(View.GONE);

                findViewById(R.id.ll_calypso_sync_section).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_paired_lrf_name)).setText(deviceManager.getPairedLRFName(BluetoothLeService.rangefinderName));
            } else {
                findViewById(R.id.ll_license).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_device_id).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_id_license_divide).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_type_id_divide).setVisibility(View.VISIBLE);

                findViewById(R.id.ll_calypso_sync_section).setVisibility(View.GONE);
            }

            // An empty version leaves the label's previous text in place rather than blanking it.
            if (!DeviceData.device_fw_version.isEmpty())
                ((TextView)findViewById(R.id.tv_firmware)).setText(DeviceData.device_fw_version);

            // When live sync is unavailable, the whole section and its divider are hidden, so the
            // stored liveSync value has no visible effect.
            if (deviceManager.canLiveSync()) {
                findViewById(R.id.ll_profile_sync_sections).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_live_sync_divide).setVisibility(View.VISIBLE);

                if (deviceManager.liveSync()) {
                    findViewById(R.id.tv_profile_live_sync_on).setBackgroundResource(R.drawable.settings_pill_active);
                    findViewById(R.id.tv_profile_live_sync_off).setBackgroundResource(0);
                } else {
                    findViewById(R.id.tv_profile_live_sync_on).setBackgroundResource(0);
                    findViewById(R.id.tv_profile_live_sync_off).setBackgroundResource(R.drawable.settings_pill_active);
                }
            } else {
                findViewById(R.id.ll_profile_sync_sections).setVisibility(View.GONE);
                findViewById(R.id.ll_live_sync_divide).setVisibility(View.GONE);
            }



        }

        // Applies to both branches. This check can only show the upgrade button, never hide it, so
        // once shown the button stays visible until a firmware-version broadcast hides it.
        if (!DeviceData.device_fw_version.isEmpty())
            if (deviceManager.deviceNeedsUpgraded(BluetoothLeService.rangefinderName, DeviceData.device_fw_version))
                showFWUpgradeButton();
    }

    /**
     * Does nothing unless a Calypso is connected. The device's pairing is always cleared first,
     * and the stored name is sent back only if it is neither "--------" nor empty.
     */
    public void resetPairedLRF() {
        if (BluetoothLeService.activeDevice != null && BluetoothLeService.btConnected
                && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.CALYPSO) {
            ((ABCalypsoDevice) BluetoothLeService.activeDevice).clearPairedLRF();
            String pairedLRFName = deviceManager.getPairedLRFName(BluetoothLeService.rangefinderName);
            if (!pairedLRFName.equals("--------") && !pairedLRFName.isEmpty())
                ((ABCalypsoDevice) BluetoothLeService.activeDevice).sendPairedLRF(pairedLRFName);
        }
    }

    /**
     * Sends a version request only to a connected Calypso. Otherwise it does nothing.
     */
    public void checkVersion() {
        if (BluetoothLeService.activeDevice != null && BluetoothLeService.btConnected
                && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.CALYPSO) {
            ABCalypsoDevice device = (ABCalypsoDevice) BluetoothLeService.activeDevice;
            device.checkVersion();
        }
    }

    /**
     * Runs from the throttle every 10 s. It asks a connected Calypso for status and then battery,
     * and the replies arrive in the receiver.
     */
    public void checkDeviceStatus() {
        if (BluetoothLeService.activeDevice != null && BluetoothLeService.btConnected
                && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.CALYPSO) {
            ABCalypsoDevice device = (ABCalypsoDevice) BluetoothLeService.activeDevice;
            device.checkStatus();
            device.checkBattery();
        }
    }

    /**
     * Only a status of exactly 1 shows the connected icon. Any other value, including the starting
     * 0, shows disconnected.
     */
    public void updateCalypsoUpdateImage() {
        ImageView iv = ((ImageView) findViewById(R.id.iv_calypso_device_connected));

        if (lastStatus == 1) { //on
            iv.setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
        } else {
            iv.setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
        }
    }

    /**
     * Builds the LRF candidates from BluetoothScanningResult.devices. Unnamed entries and the
     * current rangefinder (matched ignoring case) are skipped. A type is assigned to each
     * remaining device, and KESTREL, upgradeable and Calypso devices are then dropped. The type is
     * written onto the shared BTDevice objects themselves, so other users of the scan list see it
     * too.
     */
    public List<BTDevice> filterDeviceListForCalpyso(List<BTDevice> deviceList) {
        List<BTDevice> compatableBTDevices = new ArrayList<BTDevice>();

        for (int i = 0; i < BluetoothScanningResult.devices.size(); i++) {
            if (BluetoothScanningResult.devices.get(i).name != null && !BluetoothScanningResult.devices.get(i).name.equalsIgnoreCase(BluetoothLeService.rangefinderName)) {
                BTDevice sBTD = BluetoothScanningResult.devices.get(i);
                // Type sources are tried in order: the device's own handler, then Speedtracker
                // names, then compatible watches, then names starting with "wdot" in any case, and
                // finally deviceManager.buildDeviceType.
                if (sBTD.handler != null)
                    sBTD.type = sBTD.handler.getType();
                else if (speedtrackerManager.isSpeedtrackerDevice(BluetoothScanningResult.devices.get(i).name))
                    sBTD.type = new SpeedTrackerDevice(1, "B-SEEKER", "Speedtracker", null, 4, ABSupportedDevice.deviceBrandList.Speedtracker, new SpeedtrackerGattAttributes());
                else if (garminManager.isCompatableGarminDevice(BluetoothScanningResult.devices.get(i).name))
                    sBTD.type = garminManager.getDevice(BluetoothScanningResult.devices.get(i).name, BluetoothScanningResult.devices.get(i).address).type;
                else if (BluetoothScanningResult.devices.get(i).name.toLowerCase().startsWith("wdot"))
                    sBTD.type = new ABCalypsoDevice(1, "WDOT", "WDOT", null, 8, ABSupportedDevice.deviceBrandList.CALYPSO);
                else
                    sBTD.type = deviceManager.buildDeviceType(BluetoothScanningResult.devices.get(i));


                // contains() relies on BTDevice equality, so a device that appears more than once
                // in the scan list is added only once. The three nested checks must all pass.
                if(!compatableBTDevices.contains(sBTD))
                    if (sBTD.type.deviceBrand != ABSupportedDevice.deviceBrandList.KESTREL)
                        if (!garminManager.isUpgradeableGarminDevice(sBTD.name))
                            if (!deviceManager.isCalypso(sBTD.name))
                                compatableBTDevices.add(sBTD);
            }
        }
        return compatableBTDevices;
    }

    /**
     * Makes the update row visible and fills the label's format string with the version
     * deviceManager offers for this rangefinder.
     */
    private void showFWUpgradeButton() {
        findViewById(R.id.ll_fw_update).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_upgrade_button)).setText(String.format(Locale.US, getString(R.string.btn_upgrade_fw), deviceManager.getUpgradeableVersion(BluetoothLeService.rangefinderName)));
    }

    private void startFirmwareUpdate() {

        // The firmware file and the DFU advertising names are stored in static fields before the
        // updater starts, because FirmwareUpdater is launched by class and reads them from there.
        FirmwareUpdater.firmwareSource = deviceManager.getFwFileName(BluetoothLeService.rangefinderName);
        FirmwareUpdater.dfuNameSearch= new String[]
                {"TELRADEX", "NV-HUD-DFU", "MINI_DFU"};
        // Tells the firmware notification which activity to reopen after the update.
        FirmwareNotificationActivity.launchClass = GenericDeviceSettings.class;
        try {
            // The order matters: the device is told to enter its bootloader, then the connection
            // is dropped, then the updater starts. If either Bluetooth call throws, the trace is
            // printed and the updater is not launched.
            BluetoothLeService.mBluetoothLeService.sendGotoBootloader();
            BluetoothLeService.mBluetoothLeService.disconnect();
            startActivity(new Intent(this, FirmwareUpdater.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
