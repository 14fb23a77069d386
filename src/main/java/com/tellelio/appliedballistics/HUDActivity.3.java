package com.tellelio.appliedballistics;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.telradex.common.CTLicenseManager;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.WeatherSource;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;
import java.util.Locale;

/**
 * Screen of editable inputs for range, weather and aiming values, each sent to the connected
 * device through app(). This part wires the remote HUD inputs.
 */
public class HUDActivity extends ABMobileNavigationBaseActivity {
    /**
     * Base delay for press-and-hold repeats. Every new press resets increment_delay to it. These
     * statics are shared by all instances of the activity and by every hold button on it.
     */
    private static int default_increment_delay = 250;
    private static int increment_delay = default_increment_delay;
    /**
     * Whichever hold button was pressed last sets is_held_down and touchdown_id. Each press bumps
     * touchdown_id and passes the new value to the repeat call.
     */
    private static boolean is_held_down = false;
    private static int touchdown_id = 0;

    /**
     * Working value for whichever hold button is down. All buttons share this one slot, so only
     * one hold can be tracked at a time.
     */
    Double temp_current_value = 0.0;
    private boolean isEditingField = false;
    /**
     * Upper limit for the range hold buttons: 8500 for Elite or higher, 875 otherwise. It is fixed
     * when the activity is created, so a licence change while the screen is open is not picked up.
     * Typed ranges use their own cap (12000 or 875), so for Elite the buttons and the text box
     * stop at different maxima.
     */
    double maxRange = (CTLicenseManager.isABEliteOrGreater()) ? 8500 : 875;

    /**
     * Bound to the main looper, so the delayed online-weather reads run on the UI thread and can
     * update views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GunProfile gp;

    /**
     * Wires every remote HUD input: editor actions, commit-on-focus-loss handlers, hold-to-repeat
     * buttons, source toggles and the wind picker. Call it only after the layout is set, because
     * every view is looked up by id and cast without a null check.
     */
    private void setupBindingsRemote() {
        setupField(findViewById(R.id.ll_remote_hud_temp), findViewById(R.id.remote_hud_temp));
        setupField(findViewById(R.id.ll_remote_hud_ws1), findViewById(R.id.remote_hud_ws1));
        setupField(findViewById(R.id.ll_remote_hud_pres), findViewById(R.id.remote_hud_pres));
        setupField(findViewById(R.id.ll_remote_hud_hum), findViewById(R.id.remote_hud_hum));
        setupField(findViewById(R.id.ll_remote_hud_inclination), findViewById(R.id.remote_hud_inclination));
        setupField(findViewById(R.id.ll_remote_hud_az), findViewById(R.id.remote_hud_az));
        setupField(findViewById(R.id.ll_remote_hud_ws2), findViewById(R.id.remote_hud_ws2));
        setupField(findViewById(R.id.ll_remote_hud_lat), findViewById(R.id.remote_hud_lat));

        // One listener shared by all text fields. On Done it hides the keyboard and moves focus to
        // a placeholder view. Losing focus is what runs each field's commit handler below.
        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    findViewById(R.id.v_focus_request).requestFocus();
                    isEditingField = false;
                }
                // Returning false lets the editor's default Done handling run as well.
                return false;
            }
        };

        ((EditText) findViewById(R.id.et_remote_range_adjustable)).setOnEditorActionListener(editorActionListener);
        ((EditText) findViewById(R.id.remote_hud_temp)).setOnEditorActionListener(editorActionListener);
        ((EditText) findViewById(R.id.remote_hud_pres)).setOnEditorActionListener(editorActionListener);
        ((EditText) findViewById(R.id.remote_hud_pres)).setOnEditorActionListener(editorActionListener);
        ((EditText) findViewById(R.id.remote_hud_hum)).setOnEditorActionListener(editorActionListener);
        ((EditText) findViewById(R.id.remote_hud_ws1)).setOnEditorActionListener(editorActionListener);
        ((EditText) findViewById(R.id.remote_hud_ws2)).setOnEditorActionListener(editorActionListener);
        ((EditText) findViewById(R.id.remote_hud_inclination)).setOnEditorActionListener(editorActionListener);
        ((EditText) findViewById(R.id.remote_hud_az)).setOnEditorActionListener(editorActionListener);
        ((EditText) findViewById(R.id.remote_hud_lat)).setOnEditorActionListener(editorActionListener);

        // Range-Adjustable
        findViewById(R.id.et_remote_range_adjustable).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Range commit on focus loss. Negative input becomes 0 and input over the cap becomes
            // the cap.
            public void onFocusChange(final View v, boolean focused) {
                if (focused == false) {
                    try {
                        double rng = FieldGrabber.GetValue((TextView) v, 7);
                        // Cap for typed ranges: 12000 for Elite, 875 otherwise. The hold buttons
                        // use maxRange instead, which is 8500 for Elite.
                        double max = CTLicenseManager.isABEliteOrGreater() ? 12000 : 875;
                        if (rng < 0) {
                            rng = 0;
                            Utilities.showExternalToast(
                                    HUDActivity.this,
                                    String.format(
                                            Locale.US,
                                            getString(R.string.unit_range_error),
                                            FieldFormatter.Convert(0, 7),
                                            FieldFormatter.Convert(max, 7)
                                    )
                            );
                        } else if (rng > max) {
                            // Below Elite, exceeding the cap opens an upgrade dialog instead of a
                            // plain toast. The value is still clamped to 875, whatever the dialog
                            // answer.
                            if (!CTLicenseManager.isABEliteOrGreater()) {
                                Dialogs.create_need_to_upgrade_dialog(HUDActivity.this, "Max Range Exceeded", getString(R.string.upgrade_required_range), new OnPopupFinished() {
                                    @Override
                                    public void ValueChanged(int value) {
                                        // A positive result from the dialog opens the subscription
                                        // screen.
                                        if (value > 0) {
                                            displaySubscriptionModal();
                                        }
                                    }
                                });
                            } else {
                                Utilities.showExternalToast(
                                        HUDActivity.this,
                                        String.format(
                                                Locale.US,
                                                getString(R.string.unit_range_error),
                                                FieldFormatter.Convert(0, 7),
                                                FieldFormatter.Convert(max, 7)
                                        )
                                );
                            }
                            rng = max;
                        }

                        // Skipped when reading the field throws, so the previous range survives
                        // unreadable text.
                        DeviceData.rng = rng;
                    } catch (Exception e) {
                    }

                    // Sits outside the try, so the device is sent the last good range even when
                    // the new text was rejected.
                    app().sendRange(DeviceData.rng);
                } else {
                    // On focus gain, force the keyboard up and mark a field as being edited.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);

                    isEditingField = true;
                }
            }
        });

        // Temp
        findViewById(R.id.remote_hud_temp).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Temperature commit. Out-of-range input gets a toast and is clamped to -40..150, e.g.
            // 200 becomes 150. The bounds apply to the value GetValue returns for type 3;
            // FieldFormatter converts them only for the toast text.
            public void onFocusChange(final View v, boolean focused) {
                if (focused == false) {
                    try {
                        double temp = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_temp), 3);
                        if (!Utilities.checkTemperatureBounds(temp)) {
                            Utilities.showExternalToast(
                                    HUDActivity.this,
                                    String.format(
                                            Locale.US,
                                            getString(R.string.unit_range_error),
                                            FieldFormatter.Convert(-40.0, 3),
                                            FieldFormatter.Convert(150.0, 3)
                                    )
                            );

                            if (temp < -40.0) {
                                temp = -40.0;
                            } else if (temp > 150.0) {
                                temp = 150.0;
                            }
                        }
                        // Not reached on a read error. DeviceData.temp then keeps its last value,
                        // and the Update below writes that value back into the field.
                        DeviceData.temp = temp;
                    } catch (Exception ex) {
                    }

                    // Any commit, even a failed read, switches temperature to manual entry.
                    deviceManager.setTempSensorMode(WeatherSource.Manual);

                    FieldFormatter.Update((TextView) findViewById(R.id.remote_hud_temp), DeviceData.temp, 3);
                    // Push first, then refresh, so the fields show the environment just sent.
                    app().pushEnvironment(gp, getDeviceEnvironment());
                    refreshRemoteViewFields();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);

                    isEditingField = true;
                }
            }
        });

        // Pressure
        findViewById(R.id.remote_hud_pres).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Pressure commit, clamped to 12..32 after a toast, e.g. 40 becomes 32. Unlike
            // temperature, this handler does not rewrite the field itself; it relies on
            // refreshRemoteViewFields below.
            public void onFocusChange(final View v, boolean focused) {
                if (focused == false) {
                    try {
                        double pres = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_pres), 10);

                        if (!Utilities.checkPressureBounds(pres)) {
                            Utilities.showExternalToast(
                                    HUDActivity.this,
                                    String.format(
                                            Locale.US,
                                            getString(R.string.unit_range_error),
                                            FieldFormatter.Convert(12.0, 10),
                                            FieldFormatter.Convert(32.0, 10)
                                    )
                            );

                            if (pres > 32.0) {
                                pres = 32.0;
                            } else if (pres < 12.0) {
                                pres = 12.0;
                            }
                        }

                        DeviceData.pressure = pres;
                    } catch (Exception ex) {
                    }

                    // Pressure switches to manual even when the text could not be read.
                    deviceManager.setPressureSensorMode(WeatherSource.Manual);
                    app().pushEnvironment(gp, getDeviceEnvironment());
                    refreshRemoteViewFields();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);

                    isEditingField = true;
                }
            }
        });

        // Humidity
        findViewById(R.id.remote_hud_hum).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Humidity commit, kept in 0..100. Only negative input raises a toast; values above
            // 100 are clamped silently, e.g. 120 becomes 100.
            public void onFocusChange(final View v, boolean focused) {
                if (focused == false) {
                    try {
                        double humidity = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_hum), 11);
                        if (humidity < 0) {
                            humidity = 0;
                            Utilities.showExternalToast(
                                    HUDActivity.this,
                                    String.format(Locale.US,
                                            getString(R.string.unit_range_error),
                                            FieldFormatter.Convert(0, 11),
                                            FieldFormatter.Convert(100, 11))
                            );
                        } else if (humidity > 100) {
                            humidity = 100;
                        }

                        DeviceData.humidity = humidity;
                    } catch (Exception ex) {
                    }

                    deviceManager.setHumiditySensorMode(WeatherSource.Manual);

                    // Rewrites the field from the stored value, so clamped or unreadable input is
                    // replaced by it.
                    FieldFormatter.Update((TextView) findViewById(R.id.remote_hud_hum), DeviceData.humidity, 11);
                    app().pushEnvironment(gp, getDeviceEnvironment());
                    refreshRemoteViewFields();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);

                    isEditingField = true;
                }
            }
        });

        // Wind Speed Min
        findViewById(R.id.remote_hud_ws1).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Minimum wind speed commit, clamped to 0..50 after a toast.
            public void onFocusChange(final View v, boolean focused) {
                if (focused == false) {
                    try {
                        double speed = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_ws1), 6);
                        if (!Utilities.checkWindSpeedBounds(speed)) {
                            Utilities.showExternalToast(
                                    HUDActivity.this,
                                    String.format(Locale.US,
                                            getString(R.string.unit_range_error),
                                            FieldFormatter.Convert(0.0, 6),
                                            FieldFormatter.Convert(50.0, 6))
                            );

                            if (speed < 0.0) {
                                speed = 0.0;
                            } else if (speed > 50.0) {
                                speed = 50.0;
                            }
                        }
                        DeviceData.ws1 = speed;

                        // Keeps ws1 <= ws2. A minimum above the maximum drags the maximum up with
                        // it, e.g. ws1 12 with ws2 8 sets ws2 to 12.
                        if (DeviceData.ws1 > DeviceData.ws2) {
                            DeviceData.ws2 = DeviceData.ws1;
                            FieldFormatter.Update((TextView) findViewById(R.id.remote_hud_ws2), DeviceData.ws2, 6);
                        }
                    } catch (Exception ex) {
                    }

                    FieldFormatter.Update((TextView) findViewById(R.id.remote_hud_ws1), DeviceData.ws1, 6);
                    app().pushEnvironment(gp, getDeviceEnvironment());
                    refreshRemoteViewFields();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);

                    isEditingField = true;
                }
            }
        });

        // Wind Speed Max
        findViewById(R.id.remote_hud_ws2).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Maximum wind speed commit, clamped to 0..50 after a toast.
            public void onFocusChange(final View v, boolean focused) {
                if (focused == false) {
                    try {
                        double speed = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_ws2), 6);
                        if (!Utilities.checkWindSpeedBounds(speed)) {
                            Utilities.showExternalToast(
                                    HUDActivity.this,
                                    String.format(Locale.US,
                                            getString(R.string.unit_range_error),
                                            FieldFormatter.Convert(0.0, 6),
                                            FieldFormatter.Convert(50.0, 6))
                            );

                            if (speed < 0.0) {
                                speed = 0.0;
                            } else if (speed > 50.0) {
                                speed = 50.0;
                            }
                        }

                        DeviceData.ws2 = speed;

                        // The same ws1 <= ws2 rule from the other side: a maximum below the
                        // minimum pulls the minimum down to it.
                        if (DeviceData.ws1 > DeviceData.ws2) {
                            DeviceData.ws1 = DeviceData.ws2;
                            FieldFormatter.Update((TextView) findViewById(R.id.remote_hud_ws1), DeviceData.ws1, 6);
                        }
                    } catch (Exception ex) {
                    }

                    FieldFormatter.Convert(DeviceData.ws2, 6);
                    FieldFormatter.Update((TextView) findViewById(R.id.remote_hud_ws2), DeviceData.ws2, 6);
                    app().pushEnvironment(gp, getDeviceEnvironment());
                    refreshRemoteViewFields();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);

                    isEditingField = true;
                }
            }
        });

        // Look Angle (Inclination)
        findViewById(R.id.remote_hud_inclination).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Look-angle commit. Input outside -90..90 is not clamped; the previous DeviceData.inc
            // is restored instead, so 95 reverts to the old angle.
            public void onFocusChange(final View v, boolean focused) {
                if (focused == false) {
                    try {
                        double angle = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_inclination), 29);
                        if (angle > 90.0 || angle < -90.0) {
                            angle = DeviceData.inc;
                            Utilities.showExternalToast(
                                    HUDActivity.this,
                                    String.format(Locale.US,
                                            getString(R.string.unit_range_error),
                                            FieldFormatter.Convert(-90.0, 29),
                                            FieldFormatter.Convert(90.0, 29))
                            );
                        }
                        DeviceData.inc = angle;
                    } catch (Exception ex) {
                    }

                    FieldFormatter.Update((TextView) findViewById(R.id.remote_hud_inclination), DeviceData.inc, 29);
                    app().pushEnvironment(gp, getDeviceEnvironment());
                    refreshRemoteViewFields();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);

                    isEditingField = true;
                }
            }
        });

        // Azimuth
        findViewById(R.id.remote_hud_az).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Azimuth commit. Input outside 0..360 reverts to the previous DeviceData.az. Both 0
            // and 360 themselves are accepted.
            public void onFocusChange(final View v, boolean focused) {
                if (focused == false) {
                    try {
                        double az = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_az), 29);
                        if (az < 0.0 || az > 360.0) {
                            az = DeviceData.az;
                            Utilities.showExternalToast(
                                    HUDActivity.this,
                                    String.format(Locale.US,
                                            getString(R.string.unit_range_error),
                                            FieldFormatter.Convert(0.0, 29),
                                            FieldFormatter.Convert(360.0, 29)
                                    )
                            );
                        }
                        DeviceData.az = az;
                    } catch (Exception ex) {
                        // Only the azimuth handler refreshes the screen when the text cannot be
                        // read.
                        refresh();
                    }

                    FieldFormatter.Update((TextView) findViewById(R.id.remote_hud_az), DeviceData.az, 29);
                    app().pushEnvironment(gp, getDeviceEnvironment());
                    refreshRemoteViewFields();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);

                    isEditingField = true;
                }
            }
        });

        // Latitude
        findViewById(R.id.remote_hud_lat).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Latitude commit. Input outside -90..90 reverts to the previous DeviceData.latitude
            // rather than being clamped.
            public void onFocusChange(final View v, boolean focused) {
                if (focused == false) {
                    try {
                        double lat = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_lat), 29);
                        if (lat > 90.0 || lat < -90.0) {
                            lat = DeviceData.latitude;
                            Utilities.showExternalToast(
                                    HUDActivity.this,
                                    String.format(Locale.US,
                                            getString(R.string.unit_range_error),
                                            FieldFormatter.Convert(-90.0, 29),
                                            FieldFormatter.Convert(90.0, 29))
                            );
                        }
                        DeviceData.latitude = lat;
                    } catch (Exception ex) {
                    }

                    FieldFormatter.Update((TextView) findViewById(R.id.remote_hud_lat), DeviceData.latitude, 29);
                    app().pushEnvironment(gp, getDeviceEnvironment());
                    refreshRemoteViewFields();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);

                    isEditingField = true;
                }
            }
        });

        // Dec range adjustable
        findViewById(R.id.iv_remote_range_adjustable_decrease).setOnTouchListener(new View.OnTouchListener() {
            // Range decrease hold button. Press seeds temp_current_value, clamps it to 0..maxRange
            // and starts repeating. Release commits it to DeviceData.rng and sends it. This button
            // steps by a fixed 1.0, while the increase button uses the natural step for type 7.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText et = (EditText) findViewById(R.id.et_remote_range_adjustable);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        performTouchEvent(v);
                        check_input_edited(getApplicationContext(), 7, 0.0, maxRange, et);
                        // Set before the repeat starts, and the freshly bumped touchdown_id goes
                        // along with the step.
                        is_held_down = true;
                        touchdown_id++;
                        if (temp_current_value > maxRange) {
                            temp_current_value = maxRange;
                        }
                        if (temp_current_value <= 0.0) {
                            temp_current_value = 0.0;
                        }
                        FieldFormatter.Update(et, temp_current_value, 7);
                        // Each press restarts from the base delay.
                        increment_delay = default_increment_delay;
                        decrementDelayed(1.0, 7, 0.0, touchdown_id, et);
                        return true;
                    }

                    case MotionEvent.ACTION_UP: {
                        is_held_down = false;
                        DeviceData.rng = temp_current_value;
                        FieldFormatter.Update(et, temp_current_value, 7);
                        // The formatted text is uppercased after the value is written.
                        et.setText(et.getText().toString().toUpperCase());
                        app().sendRange(DeviceData.rng);
                        return true;
                    }
                }
                // All other actions are consumed without effect.
                return true;
            }
        });

        // Inc range adjustable
        findViewById(R.id.iv_remote_range_adjustable_increase).setOnTouchListener(new View.OnTouchListener() {
            // Range increase hold button, capped at maxRange (8500 for Elite, 875 otherwise).
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText et = (EditText) findViewById(R.id.et_remote_range_adjustable);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        performTouchEvent(v);
                        check_input_edited(HUDActivity.this, 7, 0.0, maxRange, et);
                        if (temp_current_value >= maxRange) {
                            temp_current_value = maxRange;
                        }
                        is_held_down = true;
                        touchdown_id++;
                        if (temp_current_value > maxRange) {
                            temp_current_value = maxRange;
                        }
                        if (temp_current_value < 0.0) {
                            temp_current_value = 0.0;
                        }
                        FieldFormatter.Update(et, temp_current_value, 7);
                        increment_delay = default_increment_delay;
                        incrementDelayed(FieldGrabber.GetNaturalStep(7), 7, (double) maxRange, touchdown_id, et);
                        return true;
                    }

                    case MotionEvent.ACTION_UP: {
                        is_held_down = false;
                        DeviceData.rng = temp_current_value;
                        FieldFormatter.Update(et, temp_current_value, 7);
                        et.setText(et.getText().toString().toUpperCase());
                        app().sendRange(DeviceData.rng);
                        return true;
                    }
                }
                return true;
            }
        });

        // Dec wind speed min
        findViewById(R.id.remote_hud_ws1_decrease).setOnTouchListener(new View.OnTouchListener() {
            // Wind minimum decrease. While a Calypso device is active the touch is not consumed
            // and nothing changes, so wind speed cannot be stepped from these buttons.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.CALYPSO) {
                    return false;
                }

                EditText et = (EditText) findViewById(R.id.remote_hud_ws1);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        performTouchEvent(v);
                        check_input_edited(getApplicationContext(), 6, 0.0, 50.0, et);
                        is_held_down = true;
                        touchdown_id++;
                        if (temp_current_value > 50.0) {
                            temp_current_value = 50.0;
                        }
                        if (temp_current_value <= 0.0) {
                            temp_current_value = 0.0;
                        }
                        FieldFormatter.Update(et, temp_current_value, 6);
                        increment_delay = default_increment_delay;
                        decrementDelayed(FieldGrabber.GetNaturalStep(6), 6, 0.0, touchdown_id, et);
                        return true;
                    }

                    // Clamped to 0..50 again before the value is committed.
                    case MotionEvent.ACTION_UP: {
                        if (temp_current_value > 50) {
                            temp_current_value = 50.0;
                        }
                        if (temp_current_value <= 0.0) {
                            temp_current_value = 0.0;
                        }
                        is_held_down = false;
                        DeviceData.ws1 = temp_current_value;
                        FieldFormatter.Update(et, temp_current_value, 6);
                        et.setText(et.getText().toString().toUpperCase());
                        // Applies the same ws1 <= ws2 rule as the typed field.
                        if (DeviceData.ws1 > DeviceData.ws2) {
                            DeviceData.ws2 = DeviceData.ws1;
                            FieldFormatter.Update((TextView) findViewById(R.id.remote_hud_ws2), temp_current_value, 6);
                        }
                        app().pushEnvironment(gp, getDeviceEnvironment());
                        refreshRemoteViewFields();
                        return true;
                    }
                }
                return true;
            }
        });

        // Inc wind speed min
        findViewById(R.id.remote_hud_ws1_increase).setOnTouchListener(new View.OnTouchListener() {
            // Wind minimum increase, up to 50. On release, a minimum above the maximum pushes ws2
            // up with it.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.CALYPSO) {
                    return false;
                }

                EditText et = (EditText) findViewById(R.id.remote_hud_ws1);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        performTouchEvent(v);
                        check_input_edited(HUDActivity.this, 6, 0.0, 50.0, et);
                        if (temp_current_value >= 50.0) {
                            temp_current_value = 50.0;
                        }
                        is_held_down = true;
                        touchdown_id++;
                        if (temp_current_value > 50.0) {
                            temp_current_value = 50.0;
                        }
                        if (temp_current_value < 0.0) {
                            temp_current_value = 0.0;
                        }
                        FieldFormatter.Update(et, temp_current_value, 6);
                        increment_delay = default_increment_delay;
                        incrementDelayed(FieldGrabber.GetNaturalStep(6), 6, 50.0, touchdown_id, et);
                        return true;
                    }

                    case MotionEvent.ACTION_UP: {
                        is_held_down = false;
                        DeviceData.ws1 = temp_current_value;
                        FieldFormatter.Update(et, temp_current_value, 6);
                        et.setText(et.getText().toString().toUpperCase());
                        if (DeviceData.ws1 > DeviceData.ws2) {
                            DeviceData.ws2 = DeviceData.ws1;
                            FieldFormatter.Update((TextView) findViewById(R.id.remote_hud_ws2), temp_current_value, 6);
                        }
                        app().pushEnvironment(gp, getDeviceEnvironment());
                        refreshRemoteViewFields();
                        return true;
                    }
                }
                return true;
            }
        });

        // Dec wind speed max
        findViewById(R.id.remote_hud_ws2_decrease).setOnTouchListener(new View.OnTouchListener() {
            // Wind maximum decrease. On release, a maximum below the minimum pulls ws1 down to it.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.CALYPSO) {
                    return false;
                }

                EditText et = (EditText) findViewById(R.id.remote_hud_ws2);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        performTouchEvent(v);
                        check_input_edited(getApplicationContext(), 6, 0.0, 50.0, et);
                        is_held_down = true;
                        touchdown_id++;
                        if (temp_current_value > 50.0) {
                            temp_current_value = 50.0;
                        }
                        if (temp_current_value <= 0.0) {
                            temp_current_value = 0.0;
                        }
                        FieldFormatter.Update(et, temp_current_value, 6);
                        increment_delay = default_increment_delay;
                        decrementDelayed(FieldGrabber.GetNaturalStep(6), 6, 0.0, touchdown_id, et);
                        return true;
                    }

                    case MotionEvent.ACTION_UP: {
                        if (temp_current_value > 50) {
                            temp_current_value = 50.0;
                        }
                        if (temp_current_value <= 0.0) {
                            temp_current_value = 0.0;
                        }
                        is_held_down = false;
                        DeviceData.ws2 = temp_current_value;
                        FieldFormatter.Update(et, temp_current_value, 6);
                        et.setText(et.getText().toString().toUpperCase());
                        if (DeviceData.ws1 > DeviceData.ws2) {
                            DeviceData.ws1 = DeviceData.ws2;
                            FieldFormatter.Update((TextView) findViewById(R.id.remote_hud_ws1), temp_current_value, 6);
                        }
                        app().pushEnvironment(gp, getDeviceEnvironment());
                        refreshRemoteViewFields();
                        return true;
                    }
                }
                return true;
            }
        });

        // Inc wind speed max
        findViewById(R.id.remote_hud_ws2_increase).setOnTouchListener(new View.OnTouchListener() {
            // Wind maximum increase, up to 50.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.CALYPSO) {
                    return false;
                }

                EditText et = (EditText) findViewById(R.id.remote_hud_ws2);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        performTouchEvent(v);
                        check_input_edited(HUDActivity.this, 6, 0.0, 50.0, et);
                        if (temp_current_value >= 50.0) {
                            temp_current_value = 50.0;
                        }
                        is_held_down = true;
                        touchdown_id++;
                        if (temp_current_value > 50.0) {
                            temp_current_value = 50.0;
                        }
                        if (temp_current_value < 0.0) {
                            temp_current_value = 0.0;
                        }
                        FieldFormatter.Update(et, temp_current_value, 6);
                        increment_delay = default_increment_delay;
                        incrementDelayed(FieldGrabber.GetNaturalStep(6), 6, 50.0, touchdown_id, et);
                        return true;
                    }

                    case MotionEvent.ACTION_UP: {
                        is_held_down = false;
                        DeviceData.ws2 = temp_current_value;
                        FieldFormatter.Update(et, temp_current_value, 6);
                        et.setText(et.getText().toString().toUpperCase());
                        if (DeviceData.ws1 > DeviceData.ws2) {
                            DeviceData.ws1 = DeviceData.ws2;
                            FieldFormatter.Update((TextView) findViewById(R.id.remote_hud_ws1), temp_current_value, 6);
                        }
                        app().pushEnvironment(gp, getDeviceEnvironment());
                        refreshRemoteViewFields();
                        return true;
                    }
                }
                return true;
            }
        });

        // Online temperature. It requests fresh weather, then copies the online reading into
        // DeviceData.temp 500 ms later. The read is timed rather than tied to a completion
        // callback. The sensor mode stays Manual, so the fetched value is kept as a manual entry.
        findViewById(R.id.iv_remote_wifi_temp).setOnClickListener(new HapticOnClickListener((View v) -> {
            deviceManager.setTempSensorMode(WeatherSource.Manual);
            environmentManager.updateWeatherOnline();
            Utilities.showExternalToast(this, "Obtaining environment data...");

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deviceManager.setTempSensorMode(WeatherSource.Manual);

                    DeviceData.temp = weatherManager.getTemperature(WeatherSource.Online);

                    FieldFormatter.Update((TextView) findViewById(R.id.remote_hud_temp), DeviceData.temp, 3);
                    app().pushEnvironment(gp, getDeviceEnvironment());
                    refreshRemoteViewFields();
                }
            }, 500);
        }));

        // Same timed read for pressure. The field is updated only through refreshRemoteViewFields.
        findViewById(R.id.iv_remote_wifi_pres).setOnClickListener(new HapticOnClickListener((View v) -> {
            deviceManager.setPressureSensorMode(WeatherSource.Manual);
            environmentManager.updateWeatherOnline();
            Utilities.showExternalToast(this, "Obtaining environment data...");

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DeviceData.pressure = weatherManager.getPressure(WeatherSource.Online);

                    app().pushEnvironment(gp, getDeviceEnvironment());
                    refreshRemoteViewFields();
                }
            }, 500);
        }));

        // Same timed read for humidity.
        findViewById(R.id.iv_remote_wifi_hum).setOnClickListener(new HapticOnClickListener((View v) -> {
            deviceManager.setHumiditySensorMode(WeatherSource.Manual);
            environmentManager.updateWeatherOnline();
            Utilities.showExternalToast(this, "Obtaining environment data...");

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DeviceData.humidity = weatherManager.getHumidity(WeatherSource.Online);

                    app().pushEnvironment(gp, getDeviceEnvironment());
                    refreshRemoteViewFields();
                }
            }, 500);
        }));

        // Each lrf/pencil pair switches one value between device-sourced and manual entry, then
        // pushes the environment immediately.
        findViewById(R.id.iv_remote_lrf_temp).setOnClickListener(new HapticOnClickListener((View v) -> {
            deviceManager.setTempSensorMode(WeatherSource.Device);

            app().pushEnvironment(gp, getDeviceEnvironment());
            refreshRemoteViewFields();
        }));

        findViewById(R.id.iv_remote_pencil_temp).setOnClickListener(new HapticOnClickListener((View v) -> {
            deviceManager.setTempSensorMode(WeatherSource.Manual);

            app().pushEnvironment(gp, getDeviceEnvironment());
            refreshRemoteViewFields();
        }));

        findViewById(R.id.iv_remote_lrf_pres).setOnClickListener(new HapticOnClickListener((View v) -> {
            deviceManager.setPressureSensorMode(WeatherSource.Device);

            app().pushEnvironment(gp, getDeviceEnvironment());
            refreshRemoteViewFields();
        }));

        findViewById(R.id.iv_remote_pencil_pres).setOnClickListener(new HapticOnClickListener((View v) -> {
            deviceManager.setPressureSensorMode(WeatherSource.Manual);

            app().pushEnvironment(gp, getDeviceEnvironment());
            refreshRemoteViewFields();
        }));

        findViewById(R.id.iv_remote_lrf_hum).setOnClickListener(new HapticOnClickListener((View v) -> {
            deviceManager.setHumiditySensorMode(WeatherSource.Device);

            app().pushEnvironment(gp, getDeviceEnvironment());
            refreshRemoteViewFields();
        }));

        findViewById(R.id.iv_remote_pencil_hum).setOnClickListener(new HapticOnClickListener((View v) -> {
            deviceManager.setHumiditySensorMode(WeatherSource.Manual);

            app().pushEnvironment(gp, getDeviceEnvironment());
            refreshRemoteViewFields();
        }));

        findViewById(R.id.iv_remote_lrf_az).setOnClickListener(new HapticOnClickListener((View v) -> {
            deviceManager.setAzimuthSensorMode(WeatherSource.Device);

            app().pushEnvironment(gp, getDeviceEnvironment());
            refreshRemoteViewFields();
        }));

        findViewById(R.id.iv_remote_pencil_az).setOnClickListener(new HapticOnClickListener((View v) -> {
            deviceManager.setAzimuthSensorMode(WeatherSource.Manual);

            app().pushEnvironment(gp, getDeviceEnvironment());
            refreshRemoteViewFields();
        }));

        findViewById(R.id.iv_remote_lrf_inc).setOnClickListener(new HapticOnClickListener((View v) -> {
            deviceManager.setInclinationSensorMode(WeatherSource.Device);

            app().pushEnvironment(gp, getDeviceEnvironment());
            refreshRemoteViewFields();
        }));

        findViewById(R.id.iv_remote_pencil_inc).setOnClickListener(new HapticOnClickListener((View v) -> {
            deviceManager.setInclinationSensorMode(WeatherSource.Manual);

            app().pushEnvironment(gp, getDeviceEnvironment());
            refreshRemoteViewFields();
        }));

        findViewById(R.id.iv_remote_lrf_lat).setOnClickListener(new HapticOnClickListener((View v) -> {
            deviceManager.setLatitudeSensorMode(WeatherSource.Device);

            app().pushEnvironment(gp, getDeviceEnvironment());
            refreshRemoteViewFields();
        }));

        findViewById(R.id.iv_remote_pencil_lat).setOnClickListener(new HapticOnClickListener((View v) -> {
            deviceManager.setLatitudeSensorMode(WeatherSource.Manual);

            app().pushEnvironment(gp, getDeviceEnvironment());
            refreshRemoteViewFields();
        }));

        // Wind direction picker, disabled for Calypso like the wind speed buttons. Press and drag
        // update the direction and its image live; only release pushes the environment.
        findViewById(R.id.remote_wind_picker).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.CALYPSO)
                    return false;

                // Tap position relative to the centre of the picker
                double midX = findViewById(R.id.remote_wind_picker).getWidth() / 2;
                // Width and height are halved as ints before widening, so an odd size such as 301
                // pixels centres at 150. midX above is computed the same way.
                double midY = findViewById(R.id.remote_wind_picker).getHeight() / 2;
                double tapX = event.getX() - midX;
                // View y grows downward, so a positive tapY means a tap below the centre.
                double tapY = event.getY() - midY;
                double tapDist = Math.sqrt((tapX * tapX) + (tapY * tapY));
                // Reference angle from the horizontal axis, 0..90 degrees, e.g. tapX 30 and tapY
                // -30 give 45. The signs are dropped here, and tapX and tapY are passed alongside.
                // A tap straight above or below gives 90, since dividing by zero yields infinity.
                // A tap exactly on the centre gives NaN from 0/0.
                double tappy = Math.atan(Math.abs(tapY) / Math.abs(tapX));
                double deg = Math.toDegrees(tappy);

                switch (event.getAction()) {
                    case (MotionEvent.ACTION_DOWN):
                    case (MotionEvent.ACTION_MOVE): {
                        performTouchEvent(v);

                        DeviceData.wd = updateWindDirectionBasedOnTapLocation(tapX, tapY, deg);
                        setWindDirectionImage(DeviceData.wd, (ImageView) findViewById(R.id.remote_wd));
                        FieldFormatter.Update((TextView) findViewById(R.id.remote_wd_angle), DeviceData.wd, 25);
                        return true;
                    }

                    // Release pushes the final direction once.
                    case (MotionEvent.ACTION_UP): {
                        app().pushEnvironment(gp, getDeviceEnvironment());
                        refreshRemoteViewFields();
                        return true;
                    }

                    // Cancel keeps the direction set during the drag but does not push it.
                    case (MotionEvent.ACTION_CANCEL): {
                        return true;
                    }

                    case (MotionEvent.ACTION_OUTSIDE): {
                        return true;
                    }

                    default:
                        return true;
                }
            }
        });
    }
}
