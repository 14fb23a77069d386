package com.tellelio.appliedballistics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.telradex.common.Preferences;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.ConfidenceLevel;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;
import java.util.ArrayList;
import java.util.List;

/**
 * HUD screen that fills the environment and target panels and handles press-and-hold stepping of
 * numeric fields. Repeats run on a main-looper handler, so all field updates happen on the UI
 * thread.
 */
public class HUDActivity extends ABMobileNavigationBaseActivity {
    private Runnable delayedRunnable;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static int touchdown_id;
    private static int increment_delay = 250;

    private static boolean is_held_down = false;
    Double temp_current_value = 0d;

    /**
     * A non-empty value means a target row is selected. refreshTargetControl uses it only on the
     * target screen.
     */
    public static String highlightRow = "";
    List<GPSTarget> targetList = null;

    /**
     * Level 3 reads custom uncertainties from the on-screen fields. Other levels use the preset
     * array from ConfidenceLevel.
     */
    private double[] buildConfidenceLevelArray(int confidence_level) {
        if(confidence_level == 3){
            List<Double> uncertainties = new ArrayList<>();

            uncertainties.add(FieldGrabber.GetValue((TextView) findViewById(R.id.et_ws_uncert), 6));
            uncertainties.add(FieldGrabber.GetValue((TextView) findViewById(R.id.et_wez_mv_uncert), 9));
            uncertainties.add(FieldGrabber.GetValue((TextView) findViewById(R.id.et_wez_range_uncert), 7));
            uncertainties.add(FieldGrabber.GetValue((TextView) findViewById(R.id.et_wez_rifle_precision), 14));
            // The drag field is divided by 100, so an entry of 5 becomes 0.05.
            uncertainties.add(FieldGrabber.GetValue((TextView) findViewById(R.id.et_wez_drag), 27) / 100.0);
            uncertainties.add(FieldGrabber.GetValue((TextView) findViewById(R.id.et_wez_temp_uncert), 32));
            uncertainties.add(FieldGrabber.GetValue((TextView) findViewById(R.id.et_wez_pressure_uncert), 10));
            uncertainties.add(FieldGrabber.GetValue((TextView) findViewById(R.id.et_wez_hum_uncert), 11));
            uncertainties.add(FieldGrabber.GetValue((TextView) findViewById(R.id.et_wez_az_uncert), 25));
            uncertainties.add(FieldGrabber.GetValue((TextView) findViewById(R.id.et_wez_incl_uncert), 25));
            uncertainties.add(FieldGrabber.GetValue((TextView) findViewById(R.id.et_wez_lat_uncert), 25));

            // The result is positional, so entry order must be kept. Adding, removing or
            // reordering a line above shifts every later value.
            return uncertainties.stream().mapToDouble(d -> d).toArray();
        }
        else
            return ConfidenceLevel.getConfidenceLevelArray(confidence_level);
    }

    private double[] getShapeDimensions(){
        // Element 0 is the radius when target_type is 3 and the width otherwise. Element 1 is
        // always the height.
        return new double[]{Preferences.target_type == 3 ? Preferences.wez_radius : Preferences.wez_width, Preferences.wez_height};
    }

    /**
     * Garmin devices get their image from garminManager by rangefinder name. An unrecognised brand
     * gets the generic weather-device icon.
     */
    private void setDeviceImage(ImageView iv) {
        switch (deviceManager.getBrand()) {
            case KESTREL:
                iv.setImageDrawable(this.getDrawable(R.drawable.ic_kestrel));
                break;
            case GARMIN:
                iv.setImageDrawable(garminManager.getDeviceImage(BluetoothLeService.rangefinderName));
                break;
            case CALYPSO:
                iv.setImageDrawable(this.getDrawable(R.drawable.ic_calypso));
                break;
            default: {
                iv.setImageDrawable(this.getDrawable(R.drawable.ic_weather_device));
                break;
            }
        }
    }

    private void refreshEnvControl(Environment env) {
        LinearLayout title_breaker = (LinearLayout) findViewById(R.id.ll_solution_control_title_breaker);

        // Show the environment control panel
        View envView = findViewById(R.id.hud_control_env);
        envView.setVisibility(View.VISIBLE);

        ImageView solution_more_action_ico = (ImageView) findViewById(R.id.iv_solution_more);
        solution_more_action_ico.setColorFilter(this.getColor(R.color.c_80_white));

        ImageView solution_hide_action_ico = (ImageView) findViewById(R.id.iv_solution_hide_more);
        solution_hide_action_ico.setColorFilter(this.getColor(R.color.c_80_white));

        ((ImageView) findViewById(R.id.iv_tmp_wifi)).setColorFilter(this.getColor(R.color.menu_disabled));
        ((ImageView) findViewById(R.id.iv_tmp_lrf)).setColorFilter(this.getColor(R.color.menu_disabled));
        ((ImageView) findViewById(R.id.iv_tmp_phone)).setColorFilter(this.getColor(R.color.menu_disabled));


        ((ImageView) findViewById(R.id.iv_hum_wifi)).setColorFilter(this.getColor(R.color.menu_disabled));
        ((ImageView) findViewById(R.id.iv_hum_lrf)).setColorFilter(this.getColor(R.color.menu_disabled));
        ((ImageView) findViewById(R.id.iv_hum_phone)).setColorFilter(this.getColor(R.color.menu_disabled));


        ((ImageView) findViewById(R.id.iv_press_wifi)).setColorFilter(this.getColor(R.color.menu_disabled));
        ((ImageView) findViewById(R.id.iv_press_lrf)).setColorFilter(this.getColor(R.color.menu_disabled));
        ((ImageView) findViewById(R.id.iv_press_phone)).setColorFilter(this.getColor(R.color.menu_disabled));
        // Every device sensor row is hidden first, and only rows for sensors the current device
        // reports are shown again. This keeps rows from an earlier device from lingering.
        View lrf_press = findViewById(R.id.ll_press_lrf);
        lrf_press.setVisibility(View.GONE);

        View lrf_hum = findViewById(R.id.ll_hum_lrf);
        lrf_hum.setVisibility(View.GONE);

        View lrf_tmp = findViewById(R.id.ll_tmp_lrf);
        lrf_tmp.setVisibility(View.GONE);

        View lrf_az = findViewById(R.id.ll_az_lrf);
        lrf_az.setVisibility(View.GONE);

        View lrf_inc = findViewById(R.id.ll_inc_lrf);
        lrf_inc.setVisibility(View.GONE);

        if (deviceManager.hasPressureSensor()) {
            lrf_press.setVisibility(View.VISIBLE);
            setDeviceImage((ImageView) findViewById(R.id.iv_press_lrf));
        }

        if (deviceManager.hasHumiditySensor()) {
            lrf_hum.setVisibility(View.VISIBLE);
            setDeviceImage((ImageView) findViewById(R.id.iv_hum_lrf));
        }

        if (deviceManager.hasTemperatureSensor()) {
            lrf_tmp.setVisibility(View.VISIBLE);
            setDeviceImage((ImageView) findViewById(R.id.iv_tmp_lrf));
        }

        if (deviceManager.hasAzimuthSensor()) {
            lrf_az.setVisibility(View.VISIBLE);
            setDeviceImage((ImageView) findViewById(R.id.iv_az_lrf));
        }

        if (deviceManager.hasInclinationSensor()) {
            lrf_inc.setVisibility(View.VISIBLE);
            setDeviceImage((ImageView) findViewById(R.id.iv_inc_lrf));
        }

        View press_phone = findViewById(R.id.ll_press_phone);
        // This row depends on the phone's own pressure sensor, not on the connected device.
        if (this.hasPressureSensor())
            press_phone.setVisibility(View.VISIBLE);
        else
            press_phone.setVisibility(View.GONE);


        FieldFormatter.Update((TextView) findViewById(R.id.et_hud_temp), env.temperature, 3);
        FieldFormatter.Update((TextView) findViewById(R.id.et_hud_pres), env.pressure, 10);
        FieldFormatter.Update((TextView) findViewById(R.id.et_hud_hum), env.humidity, 28);

        TextView et_hud_temp_unit = (TextView) findViewById(R.id.et_hud_temp_unit);
        FieldFormatter.UpdateUnits(et_hud_temp_unit, 3);
        // Upper-casing has to follow UpdateUnits, because UpdateUnits rewrites the label text.
        et_hud_temp_unit.setText(et_hud_temp_unit.getText().toString().toUpperCase());

        TextView et_hud_pres_unit = (TextView) findViewById(R.id.et_hud_pres_unit);
        FieldFormatter.UpdateUnits(et_hud_pres_unit, 10);
        et_hud_pres_unit.setText(et_hud_pres_unit.getText().toString().toUpperCase());

        // Density altitude is derived from env and shown read-only, so it changes only through the
        // fields it is computed from.
        FieldFormatter.Update((TextView) findViewById(R.id.et_hud_da), env.calculateDA(), 4);
        FieldFormatter.UpdateUnits((TextView) findViewById(R.id.et_hud_da_unit), 4);

        disableEditText(R.id.ll_hud_da, R.id.et_hud_da, R.id.et_hud_da_unit); // make DA element disabled

        ((ImageView) findViewById(R.id.iv_lat_phone)).setColorFilter(this.getColor(R.color.menu_disabled));
        FieldFormatter.Update((TextView) findViewById(R.id.et_hud_lat), env.latitude, 29);
    }

    private void refreshTargetControl(Environment env) {
        TextView solution_control_title = (TextView) findViewById(R.id.tv_solution_control_title);

        // Show the moving target control panel
        View targetView = findViewById(R.id.hud_control_moving_target);
        targetView.setVisibility(View.VISIBLE);

        FieldFormatter.UpdateUnits((TextView) findViewById(R.id.target_speed_unit), 6);

        ((ImageView) findViewById(R.id.iv_az_lrf)).setColorFilter(this.getColor(R.color.menu_disabled));
        ((ImageView) findViewById(R.id.iv_az_phone)).setColorFilter(this.getColor(R.color.menu_disabled));

        ((ImageView) findViewById(R.id.iv_inc_lrf)).setColorFilter(this.getColor(R.color.menu_disabled));
        ((ImageView) findViewById(R.id.iv_inc_phone)).setColorFilter(this.getColor(R.color.menu_disabled));

        TextView et_hud_ws1_unit = (TextView) findViewById(R.id.et_hud_ws1_unit);
        FieldFormatter.UpdateUnits(et_hud_ws1_unit, 6);
        et_hud_ws1_unit.setText(et_hud_ws1_unit.getText().toString().toUpperCase());

        TextView et_hud_ws2_unit = (TextView) findViewById(R.id.et_hud_ws2_unit);
        FieldFormatter.UpdateUnits(et_hud_ws2_unit, 6);
        et_hud_ws2_unit.setText(et_hud_ws2_unit.getText().toString().toUpperCase());

        // A manual target picked on the target screen shows its own stored azimuth, inclination
        // and speed. Every other case shows the live environment and Preferences.targetSpeed.
        if (this.currentSubMenuScreen == SCREENS.TARGET  && !highlightRow.isEmpty()) {
            GPSTarget t = getSelectedTarget();

            if (t != null && t.isManual) {
                FieldFormatter.Update((TextView) findViewById(R.id.et_hud_az), t.environment.azimuth, 29);
                FieldFormatter.Update((TextView) findViewById(R.id.et_hud_inclination), t.environment.inclination, 29);
                // Speed is shown with one decimal place.
                FieldFormatter.Update((TextView) findViewById(R.id.et_moving_target_speed), t.sourceSpeed, 6, "%.1f");
            } else {
                FieldFormatter.Update((TextView) findViewById(R.id.et_hud_az), env.azimuth, 29);
                FieldFormatter.Update((TextView) findViewById(R.id.et_hud_inclination), env.inclination, 29);
                FieldFormatter.Update((TextView) findViewById(R.id.et_moving_target_speed), Preferences.targetSpeed, 6, "%.1f");
            }
        } else {
            FieldFormatter.Update((TextView) findViewById(R.id.et_hud_az), env.azimuth, 29);
            FieldFormatter.Update((TextView) findViewById(R.id.et_hud_inclination), env.inclination, 29);
            FieldFormatter.Update((TextView) findViewById(R.id.et_moving_target_speed), Preferences.targetSpeed, 6, "%.1f");
        }

        // With streaming on, wind comes live from DeviceData instead of the stored environment.
        if (Preferences.stream_wind) {
            FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws1), DeviceData.ws1, 6);
            FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws2), DeviceData.ws2, 6);
            setWindDirectionImage(DeviceData.wd, (ImageView) findViewById(R.id.hud_wd));
            FieldFormatter.Update((TextView) findViewById(R.id.hud_wd_angle), DeviceData.wd, 25);
        } else {
            FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws1), env.windspeed, 6);
            FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws2), env.windspeed2, 6);
            setWindDirectionImage(env.winddirection, (ImageView) findViewById(R.id.hud_wd));
            FieldFormatter.Update((TextView) findViewById(R.id.hud_wd_angle), env.winddirection, 25);
        }

        // This runs after the wind block so a manual target's stored wind direction replaces the
        // angle text written there. The wind image keeps the value chosen above.
        if (this.currentSubMenuScreen == SCREENS.TARGET && !highlightRow.isEmpty()) {
            GPSTarget t = getSelectedTarget();

            if (t != null && t.isManual) {
                FieldFormatter.Update((TextView) findViewById(R.id.hud_wd_angle), t.environment.winddirection, 25);
            }
        }
    }

    /**
     * Greys out a field and blocks editing. Unlike enableEditText, the unit id here is always
     * required.
     */
    private void disableEditText(int ll_container, int target, int unit) {
        View textEditLL = findViewById(ll_container);
        textEditLL.setBackground(this.getDrawable(R.drawable.et_background_profile_disabled));

        View textEdit = findViewById(target);
        textEdit.setEnabled(false);

        EditText editText = (EditText) findViewById(target);
        editText.setTextColor(this.getColor(R.color.c_70_60));

        TextView textViewUnit = (TextView) findViewById(unit);
        textViewUnit.setTextColor(this.getColor(R.color.c_70_60));
    }

    private void enableEditText(int ll_container, int target, int unit) {
        View textEditLL = findViewById(ll_container);
        textEditLL.setBackground(this.getDrawable(R.drawable.et_background_profile));

        View textEdit = findViewById(target);
        textEdit.setEnabled(true);

        EditText editText = (EditText) findViewById(target);
        editText.setTextColor(this.getColor(R.color.c_50_20));

        // Pass -1 when the field has no unit label. Any id of 0 or more must exist, since it is
        // looked up and recoloured.
        if (unit > -1) {
            TextView textViewUnit = (TextView) findViewById(unit);
            textViewUnit.setTextColor(this.getColor(R.color.c_70_40));
        }
    }

    /**
     * Clamps the field to [min_value, max_value] and writes back only when it was out of range.
     * For example, with a range of 20 to 40, an entry of 45 becomes 40. temp_current_value ends up
     * holding the accepted value either way.
     */
    private void check_input_edited(Context ctx, Integer unit_type, Double min_value, Double max_value, EditText et_view) {
        Double pressure_val = FieldGrabber.GetValue(et_view, unit_type);
        if (pressure_val > max_value || pressure_val < min_value) {
            if (pressure_val > max_value) temp_current_value = max_value;
            if (pressure_val < min_value) temp_current_value = min_value;

            FieldFormatter.Update(et_view, temp_current_value, unit_type);
        } else {
            temp_current_value = pressure_val;
        }
    }

    private void incrementDelayed(final Double increment, final Integer unit_type, final Double max_value, final int touchid, final EditText et_view) {
        incrementDelayed(increment, unit_type, max_value, touchid, et_view, "");
    }

    /**
     * Press-and-hold repeat for an up button. It does nothing unless is_held_down is set, steps
     * the field once right away, then reposts itself on the main-thread handler.
     */
    private void incrementDelayed(final Double increment, final Integer unit_type, final Double max_value, final int touchid, final EditText et_view, final String format) {
        if (!is_held_down) return;

        incrementValue(increment, unit_type, max_value, et_view, format);
        // Both the increment and decrement chains share delayedRunnable. Removing the pending run
        // here keeps at most one repeat queued, so two chains never step the same field at once.
        if(this.delayedRunnable != null)
            handler.removeCallbacks(this.delayedRunnable);
        // Repeat while the same touch is held, speeding up each step
        this.delayedRunnable = new Runnable()
        {
            @Override
            public void run() {
                // The chain stops as soon as a newer touch has changed touchdown_id, even if
                // is_held_down is still true. Only the touch that started the repeat keeps it
                // going.
                if (touchid == touchdown_id) {
                        // Each repeat cuts the wait by 50 ms down to a floor of 20 ms. Starting
                        // from 250, the waits run 250, 200, 150, 100, 50, then 20 ms.
                        // increment_delay is static, so the speed-up carries over to later holds
                        // for as long as nothing sets it back.
                        increment_delay -= 50;
                        if (increment_delay < 20) increment_delay = 20;

                        incrementDelayed(increment, unit_type, max_value, touchid, et_view, format);
                    }
                }
        };

        handler.postDelayed(this.delayedRunnable, increment_delay);
    }

    private void incrementValue(final Double increment, final Integer unit_type, final Double max_value, EditText et_view, final String format) {
        temp_current_value = FieldGrabber.GetValue(et_view, unit_type);
        // At or above max_value nothing is written and the field stays as it is.
        if (temp_current_value >= max_value) return;
        temp_current_value += increment;

        // An empty format uses FieldFormatter's default formatting for the unit type.
        if(format.isEmpty())
            FieldFormatter.Update(et_view, temp_current_value, unit_type);
        else
            FieldFormatter.Update(et_view, temp_current_value, unit_type, format);
    }

    private void decrementDelayed(final Double decrement, final Integer unit_type, final Double min_value, final int touchid, final EditText et_view) {
        decrementDelayed(decrement, unit_type, min_value, touchid, et_view, "");
    }

    /**
     * Mirror of incrementDelayed for a down button, with the same hold, touch id and speed-up
     * rules.
     */
    private void decrementDelayed(final Double decrement, final Integer unit_type, final Double min_value, final int touchid, final EditText et_view, final String format) {
        if (!is_held_down) return;

        if(this.delayedRunnable != null)
            handler.removeCallbacks(this.delayedRunnable);
        decrementValue(decrement, unit_type, min_value, et_view, format);
        // Repeat while the same touch is held, speeding up each step
        this.delayedRunnable = new Runnable()
        {
            @Override
            public void run() {
                if (touchid == touchdown_id) {
                        increment_delay -= 50;
                        if (increment_delay < 20) increment_delay = 20;

                        decrementDelayed(decrement, unit_type, min_value, touchid, et_view, format);
                    }
                }
        };

        handler.postDelayed(this.delayedRunnable, increment_delay);
    }

    private void decrementValue(final Double decrement, final Integer unit_type, final Double min_value, EditText et_view) {
        decrementValue(decrement, unit_type, min_value, et_view, "");
    }

    private void decrementValue(final Double decrement, final Integer unit_type, final Double min_value, EditText et_view, final String format) {
        temp_current_value = FieldGrabber.GetValue(et_view, unit_type);
        // At or below min_value nothing is written and the field stays as it is.
        if (temp_current_value <= min_value) return;
        temp_current_value -= decrement;

        if(format.isEmpty())
            FieldFormatter.Update(et_view, temp_current_value, unit_type);
        else
            FieldFormatter.Update(et_view, temp_current_value, unit_type, format);
    }

    private void setWindDirectionImage(double winddirection, ImageView wd) {
        // The global wind view is used only when wind_type is 1 and the remote HUD screen is not
        // showing. Otherwise the clock view is used.
        if(Preferences.wind_type == 1 && this.currentSubMenuScreen != SCREENS.HUD_REMOTE)
            setWindDirectionImage(winddirection, wd, true);
        else
            setWindDirectionImage(winddirection, wd, false);
    }

    /**
     * Exactly one of the two wind pickers is visible after this call.
     */
    private void setWindDirectionImage(double winddirection, ImageView wd, boolean show_global_wind) {
        if(!show_global_wind){
            this.findViewById(R.id.hud_wind_picker).setVisibility(View.VISIBLE);
            this.findViewById(R.id.hud_wind_picker_global).setVisibility(View.GONE);

            // One clock image per 15 degrees
            switch ((int) (Math.round(winddirection / 15))) {
                default:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_1200));
                    break;
                case 1:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_1230));
                    break;
                case 2:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_100));
                    break;
                case 3:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_130));
                    break;
                case 4:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_200));
                    break;
                case 5:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_230));
                    break;
                case 6:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_300));
                    break;
                case 7:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_330));
                    break;
                case 8:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_400));
                    break;
                case 9:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_430));
                    break;
                case 10:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_500));
                    break;
                case 11:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_530));
                    break;
                case 12:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_600));
                    break;
                case 13:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_630));
                    break;
                case 14:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_700));
                    break;
                case 15:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_730));
                    break;
                case 16:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_800));
                    break;
                case 17:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_830));
                    break;
                case 18:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_900));
                    break;
                case 19:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_930));
                    break;
                case 20:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_1000));
                    break;
                case 21:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_1030));
                    break;
                case 22:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_1100));
                    break;
                case 23:
                    wd.setImageDrawable(this.getDrawable(R.drawable.ic_wd_1130));
                    break;
            }
        }
        else{
            this.findViewById(R.id.hud_wind_picker).setVisibility(View.GONE);
            this.findViewById(R.id.hud_wind_picker_global).setVisibility(View.VISIBLE);

            ImageView iv_wd_global = (ImageView) this.findViewById(R.id.hud_wd_global);
            ImageView iv_wd_internal = (ImageView) this.findViewById(R.id.hud_wd_internal);

            Environment env = this.getEnvironment();
            Utilities.calculateWindDirectionFromRelative(winddirection, env.azimuth);
            iv_wd_global.setRotation((float)winddirection);

            // The inner image follows the selected manual target's azimuth when there is one, and
            // the live azimuth otherwise.
            double azimuth = env.azimuth;
            GPSTarget t = this.getSelectedTarget();
            if(t != null && t.isManualTarget){
                azimuth = t.environment.azimuth;
            }
            iv_wd_internal.setRotation((float)azimuth);
        }
    }

    public void reloadTargetList(){
        // Stores the active sector's own targets list rather than a copy.
        targetList = abSectorSelectorManager.getActiveSector().targets;
    }
}
