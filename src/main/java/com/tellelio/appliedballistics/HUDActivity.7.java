package com.tellelio.appliedballistics;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.telradex.common.ABCore;
import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelDevice;
import com.telradex.common.bluetooth.devices.leica.ABLeicaDevice;
import com.telradex.common.bluetooth.devices.sigsauer.ABSigSauerDevice;
import com.telradex.common.bluetooth.devices.sord.ABSordDevice;
import com.telradex.common.bluetooth.devices.vectronix.ABVectronixDevice;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.WeatherSource;
import com.telradex.common.units.FieldFormatter;
import java.util.Locale;

public class HUDActivity extends ABMobileNavigationBaseActivity {

    /**
     * Static, so the captured drop outlives this activity instance and is shared by every
     * instance. It is only filled while it still reads 0, so a captured drop of exactly 0 is taken
     * again on the next draw.
     */
    private static double temp_elevation = 0;

    private GunProfile gp;
    private boolean preciseHolds = true;

    /**
     * Shows or hides the sensor override rows for the connected device and colours the sensor icons.
     */
    private void handleRemoteViewButtons()
    {
        boolean tempEn = false;
        boolean humEn = false;
        boolean presEn = false;
        boolean azEn = false;
        boolean incEn = false;
        boolean latEn = false;
        boolean ws2En = false;

        ImageView tempDeviceLrf, tempDevicePencil, presDeviceLrf, presDevicePencil, humDeviceLrf, humDevicePencil, azimuthDeviceLrf, azimuthDevicePencil, incDeviceLrf, incDevicePencil, latDeviceLrf, latDevicePencil;

        tempDeviceLrf = findViewById(R.id.iv_remote_lrf_temp);
        tempDevicePencil = findViewById(R.id.iv_remote_pencil_temp);
        presDeviceLrf = findViewById(R.id.iv_remote_lrf_pres);
        presDevicePencil = findViewById(R.id.iv_remote_pencil_pres);
        humDeviceLrf = findViewById(R.id.iv_remote_lrf_hum);
        humDevicePencil = findViewById(R.id.iv_remote_pencil_hum);
        azimuthDeviceLrf = findViewById(R.id.iv_remote_lrf_az);
        azimuthDevicePencil = findViewById(R.id.iv_remote_pencil_az);
        incDeviceLrf = findViewById(R.id.iv_remote_lrf_inc);
        incDevicePencil = findViewById(R.id.iv_remote_pencil_inc);
        latDeviceLrf = findViewById(R.id.iv_remote_lrf_lat);
        latDevicePencil = findViewById(R.id.iv_remote_pencil_lat);

        // Every icon and edit field is reset to disabled first. The branches below then only
        // enable what applies, so a repeated call after a device change leaves no stale highlight.
        tempDeviceLrf.setColorFilter(getColor(R.color.menu_disabled));
        tempDevicePencil.setColorFilter(getColor(R.color.menu_disabled));
        presDeviceLrf.setColorFilter(getColor(R.color.menu_disabled));
        presDevicePencil.setColorFilter(getColor(R.color.menu_disabled));
        humDeviceLrf.setColorFilter(getColor(R.color.menu_disabled));
        humDevicePencil.setColorFilter(getColor(R.color.menu_disabled));
        azimuthDeviceLrf.setColorFilter(getColor(R.color.menu_disabled));
        azimuthDevicePencil.setColorFilter(getColor(R.color.menu_disabled));
        incDeviceLrf.setColorFilter(getColor(R.color.menu_disabled));
        incDevicePencil.setColorFilter(getColor(R.color.menu_disabled));
        latDeviceLrf.setColorFilter(getColor(R.color.menu_disabled));
        latDevicePencil.setColorFilter(getColor(R.color.menu_disabled));

        disableEditText(R.id.ll_remote_hud_temp, R.id.remote_hud_temp, R.id.remote_hud_temp_unit);
        disableEditText(R.id.ll_remote_hud_pres, R.id.remote_hud_pres, R.id.remote_hud_pres_unit);
        disableEditText(R.id.ll_remote_hud_hum, R.id.remote_hud_hum, R.id.remote_hud_hum_unit);
        disableEditText(R.id.ll_remote_hud_az, R.id.remote_hud_az, R.id.remote_hud_az_unit);
        disableEditText(R.id.ll_remote_hud_inclination, R.id.remote_hud_inclination, R.id.remote_hud_inclination_unit);
        disableEditText(R.id.ll_remote_hud_lat, R.id.remote_hud_lat, R.id.remote_hud_lat_unit);
        disableEditText(R.id.ll_remote_hud_ws2, R.id.remote_hud_ws2, R.id.remote_hud_ws2_unit);

        // Defaults to the static range view. Only a Kestrel device switches to the adjustable one.
        findViewById(R.id.remote_range_adjustable).setVisibility(View.GONE);
        findViewById(R.id.remote_range_static).setVisibility(View.VISIBLE);

        // With no active device every flag stays false. Every sensor mode is then forced back to
        // Device and the override rows collapse.
        if(BluetoothLeService.activeDevice != null)
        {
            // Each cast relies on deviceBrand matching the concrete device class. A mismatch would
            // throw ClassCastException here.
            if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL)
            {
                tempEn = ((ABKestrelDevice) BluetoothLeService.activeDevice).type().canOverrideTemp();
                presEn = ((ABKestrelDevice) BluetoothLeService.activeDevice).type().canOverridePressure();
                humEn = ((ABKestrelDevice) BluetoothLeService.activeDevice).type().canOverrideHumidity();
                azEn = ((ABKestrelDevice) BluetoothLeService.activeDevice).type().canSendAzimuth();
                incEn = ((ABKestrelDevice) BluetoothLeService.activeDevice).type().canSendInclination();
                latEn = ((ABKestrelDevice) BluetoothLeService.activeDevice).type().canSendLatitude();
                ws2En = ((ABKestrelDevice) BluetoothLeService.activeDevice).type().hasWindspeed2();

                // Only the Kestrel branch swaps in the adjustable range control. Every other brand
                // keeps the static one set just above.
                findViewById(R.id.remote_range_adjustable).setVisibility(View.VISIBLE);
                findViewById(R.id.remote_range_static).setVisibility(View.GONE);
            }
            else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.SIG)
            {
                tempEn = ((ABSigSauerDevice) BluetoothLeService.activeDevice).type().canOverrideTemp();
                presEn = ((ABSigSauerDevice) BluetoothLeService.activeDevice).type().canOverridePressure();
                humEn = ((ABSigSauerDevice) BluetoothLeService.activeDevice).type().canOverrideHumidity();
                azEn = ((ABSigSauerDevice) BluetoothLeService.activeDevice).type().canSendAzimuth();
                incEn = ((ABSigSauerDevice) BluetoothLeService.activeDevice).type().canSendInclination();
                latEn = ((ABSigSauerDevice) BluetoothLeService.activeDevice).type().canSendLatitude();
                ws2En = ((ABSigSauerDevice) BluetoothLeService.activeDevice).type().hasWindspeed2();
            }
            else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.SORD)
            {
                tempEn = ((ABSordDevice) BluetoothLeService.activeDevice).type().canOverrideTemp();
                presEn = ((ABSordDevice) BluetoothLeService.activeDevice).type().canOverridePressure();
                humEn = ((ABSordDevice) BluetoothLeService.activeDevice).type().canOverrideHumidity();
                azEn = ((ABSordDevice) BluetoothLeService.activeDevice).type().canSendAzimuth();
                incEn = ((ABSordDevice) BluetoothLeService.activeDevice).type().canSendInclination();
                latEn = ((ABSordDevice) BluetoothLeService.activeDevice).type().canSendLatitude();
                ws2En = ((ABSordDevice) BluetoothLeService.activeDevice).type().hasWindspeed2();
            }
            else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.LEICA)
            {
                tempEn = ((ABLeicaDevice) BluetoothLeService.activeDevice).type().canOverrideTemp();
                presEn = ((ABLeicaDevice) BluetoothLeService.activeDevice).type().canOverridePressure();
                humEn = ((ABLeicaDevice) BluetoothLeService.activeDevice).type().canOverrideHumidity();
                azEn = ((ABLeicaDevice) BluetoothLeService.activeDevice).type().canSendAzimuth();
                incEn = ((ABLeicaDevice) BluetoothLeService.activeDevice).type().canSendInclination();
                latEn = ((ABLeicaDevice) BluetoothLeService.activeDevice).type().canSendLatitude();
                ws2En = ((ABLeicaDevice) BluetoothLeService.activeDevice).type().hasWindspeed2();
            }
            else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.VECTRONIX)
            {
                tempEn = ((ABVectronixDevice) BluetoothLeService.activeDevice).type().canOverrideTemp();
                presEn = ((ABVectronixDevice) BluetoothLeService.activeDevice).type().canOverridePressure();
                humEn = ((ABVectronixDevice) BluetoothLeService.activeDevice).type().canOverrideHumidity();
                azEn = ((ABVectronixDevice) BluetoothLeService.activeDevice).type().canSendAzimuth();
                incEn = ((ABVectronixDevice) BluetoothLeService.activeDevice).type().canSendInclination();
                latEn = ((ABVectronixDevice) BluetoothLeService.activeDevice).type().canSendLatitude();
                ws2En = ((ABVectronixDevice) BluetoothLeService.activeDevice).type().hasWindspeed2();
            }
            else if(garminManager.useNewComms(BluetoothLeService.rangefinderName))
            {
                tempEn = true;
                presEn = true;
                humEn = true;
                azEn = true;
                incEn = true;
                latEn = true;
                ws2En = (DeviceData.device_solver_level == 4);
            }
        }

        // GONE collapses a group when no row in it is supported. INVISIBLE keeps the space of the
        // unsupported rows when at least one sibling row is shown, so the rows stay aligned.
        int otherVisibility = View.GONE;
        int sensorVisibility = View.GONE;

        if(tempEn || presEn || humEn)
            sensorVisibility = View.INVISIBLE;
        if(azEn || incEn || latEn)
            otherVisibility = View.INVISIBLE;

        if(tempEn)
        {
            findViewById(R.id.ll_temp_override).setVisibility(View.VISIBLE);
            // The device icon is highlighted when the reading comes from the device. Otherwise the
            // pencil is highlighted and the manual field is re-enabled. The same pattern repeats
            // for each sensor below.
            if(deviceManager.getTempSensorMode() == WeatherSource.Device)
                tempDeviceLrf.setColorFilter(getColor(R.color.ab_blue_enabled));
            else
            {
                tempDevicePencil.setColorFilter(getColor(R.color.ab_blue_enabled));
                enableEditText(R.id.ll_remote_hud_temp, R.id.remote_hud_temp, R.id.remote_hud_temp_unit);
            }
        }
        else
        {
            // An unsupported override is forced back to Device. This stops a manual value chosen
            // for an earlier device from staying active.
            deviceManager.setTempSensorMode(WeatherSource.Device);
            findViewById(R.id.ll_temp_override).setVisibility(sensorVisibility);
            tempDeviceLrf.setColorFilter(getColor(R.color.ab_blue_enabled));
        }

        if(presEn)
        {
            findViewById(R.id.ll_pres_override).setVisibility(View.VISIBLE);
            if(deviceManager.getPressureSensorMode() == WeatherSource.Device)
                presDeviceLrf.setColorFilter(getColor(R.color.ab_blue_enabled));
            else
            {
                presDevicePencil.setColorFilter(getColor(R.color.ab_blue_enabled));
                enableEditText(R.id.ll_remote_hud_pres, R.id.remote_hud_pres, R.id.remote_hud_pres_unit);
            }
        }
        else
        {
            deviceManager.setPressureSensorMode(WeatherSource.Device);
            findViewById(R.id.ll_pres_override).setVisibility(sensorVisibility);
            presDeviceLrf.setColorFilter(getColor(R.color.ab_blue_enabled));
        }

        if(humEn)
        {
            findViewById(R.id.ll_hum_override).setVisibility(View.VISIBLE);
            if(deviceManager.getHumiditySensorMode() == WeatherSource.Device)
                humDeviceLrf.setColorFilter(getColor(R.color.ab_blue_enabled));
            else
            {
                humDevicePencil.setColorFilter(getColor(R.color.ab_blue_enabled));
                enableEditText(R.id.ll_remote_hud_hum, R.id.remote_hud_hum, R.id.remote_hud_hum_unit);
            }
        }
        else
        {
            deviceManager.setHumiditySensorMode(WeatherSource.Device);
            findViewById(R.id.ll_hum_override).setVisibility(sensorVisibility);
            humDeviceLrf.setColorFilter(getColor(R.color.ab_blue_enabled));
        }

        if(azEn)
        {
            findViewById(R.id.ll_az_override).setVisibility(View.VISIBLE);
            if(deviceManager.getAzimuthSensorMode() == WeatherSource.Device)
                azimuthDeviceLrf.setColorFilter(getColor(R.color.ab_blue_enabled));
            else
            {
                azimuthDevicePencil.setColorFilter(getColor(R.color.ab_blue_enabled));
                enableEditText(R.id.ll_remote_hud_az, R.id.remote_hud_az, R.id.remote_hud_az_unit);
            }
        }
        else
        {
            deviceManager.setAzimuthSensorMode(WeatherSource.Device);
            // Azimuth, inclination and latitude share otherVisibility, apart from the weather
            // group's sensorVisibility.
            findViewById(R.id.ll_az_override).setVisibility(otherVisibility);
            azimuthDeviceLrf.setColorFilter(getColor(R.color.ab_blue_enabled));
        }

        if(incEn)
        {
            findViewById(R.id.ll_inc_override).setVisibility(View.VISIBLE);
            if(deviceManager.getInclinationSensorMode() == WeatherSource.Device)
                incDeviceLrf.setColorFilter(getColor(R.color.ab_blue_enabled));
            else
            {
                incDevicePencil.setColorFilter(getColor(R.color.ab_blue_enabled));
                enableEditText(R.id.ll_remote_hud_inclination, R.id.remote_hud_inclination, R.id.remote_hud_inclination_unit);
            }
        }
        else
        {
            deviceManager.setInclinationSensorMode(WeatherSource.Device);
            findViewById(R.id.ll_inc_override).setVisibility(otherVisibility);
            incDeviceLrf.setColorFilter(getColor(R.color.ab_blue_enabled));
        }

        if(latEn)
        {
            findViewById(R.id.ll_lat_override).setVisibility(View.VISIBLE);
            if(deviceManager.getLatitudeSensorMode() == WeatherSource.Device)
                latDeviceLrf.setColorFilter(getColor(R.color.ab_blue_enabled));
            else
            {
                latDevicePencil.setColorFilter(getColor(R.color.ab_blue_enabled));
                enableEditText(R.id.ll_remote_hud_lat, R.id.remote_hud_lat, R.id.remote_hud_lat_unit);
            }
        }
        else
        {
            deviceManager.setLatitudeSensorMode(WeatherSource.Device);
            findViewById(R.id.ll_lat_override).setVisibility(otherVisibility);
            latDeviceLrf.setColorFilter(getColor(R.color.ab_blue_enabled));
        }

        // No else re-disable is needed, because the field was already disabled at the top of the
        // method.
        if(ws2En)
        {
            enableEditText(R.id.ll_remote_hud_ws2, R.id.remote_hud_ws2, R.id.remote_hud_ws2_unit);
            findViewById(R.id.ll_remote_ws2_buttons).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.ll_remote_ws2_buttons).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Draws the Calibration Controller screen.
     */
    private void drawCalibrationController()
    {
        // Re-read on every draw, so a changed preference applies without recreating the screen.
        // Defaults to precise holds when the key is absent.
        preciseHolds = prefs.getPreferences().preferences().getBoolean("KEY_HOLD_PRECISE", true);
        // All three panels are hidden first, then at most one is shown. A calibration_type other
        // than 0, 1 or 2 leaves all three hidden.
        findViewById(R.id.hud_control_mv_calibration).setVisibility(View.GONE);
        findViewById(R.id.hud_control_cdf_calibration).setVisibility(View.GONE);
        findViewById(R.id.hud_control_dsf_calibration).setVisibility(View.GONE);
        if(Preferences.calibration_type == 0)//MV
        {
            findViewById(R.id.hud_control_mv_calibration).setVisibility(View.VISIBLE);
            // The hint is shown only when both bounds are positive. Otherwise it is made
            // INVISIBLE, keeping its space.
            if(ABCore.corem.slbtr > 0 && ABCore.corem.subtr > 0)
            {
                // Locale.US keeps a '.' decimal separator whatever the device locale is.
                findViewById(R.id.mv_range_text).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.mv_range_text)).setText(String.format(Locale.US, "Enter a range between %.0f - %.0f and the drop.", FieldFormatter.Convert(ABCore.corem.slbtr, 7), FieldFormatter.Convert(ABCore.corem.subtr, 7)));
            }
            else
                findViewById(R.id.mv_range_text).setVisibility(View.INVISIBLE);

            FieldFormatter.Update((TextView)findViewById(R.id.et_mv_range), Preferences.range, 7);
            FieldFormatter.UpdateUnits((TextView)findViewById(R.id.et_mv_range_unit), 7);

            // The device elevation is captured only once a range exists and no drop is held yet.
            // Later redraws keep showing the first captured drop instead of tracking
            // DeviceData.el.
            if(Preferences.range > 0 && temp_elevation == 0 )
                temp_elevation = DeviceData.el;

            // Scope units 4, 5 and 6 show the clicks label instead of a unit from FieldFormatter.
            if(prefs.getScopeUnits() == 4 || prefs.getScopeUnits() == 5 || prefs.getScopeUnits() == 6)
                ((TextView)findViewById(R.id.et_mv_drop_unit)).setText(String.format(Locale.US, getString(R.string.ct_clicks)));
            else
                FieldFormatter.UpdateUnits((TextView)findViewById(R.id.et_mv_drop_unit), 33, gp.scopeUnits);
            FieldFormatter.Update((TextView)findViewById(R.id.et_mv_drop), temp_elevation, 5, false, preciseHolds, Preferences.range);

            // Current MV is taken at Preferences.temperature, while the calculated MV below is the
            // profile's stored gp.mv.
            FieldFormatter.Update((TextView)findViewById(R.id.et_current_mv), gp.getMV(Preferences.temperature), 9);
            FieldFormatter.UpdateUnits((TextView)findViewById(R.id.current_mv_unit), 9);

            FieldFormatter.Update((TextView)findViewById(R.id.tv_calced_mv), gp.mv, 9);
            FieldFormatter.UpdateUnits((TextView)findViewById(R.id.tv_calced_mv_unit), 9);

            // Called last, after every field for this mode has been written.
            calcMV();
        }
        else if(Preferences.calibration_type == 2)//DSF
        {
            findViewById(R.id.hud_control_dsf_calibration).setVisibility(View.VISIBLE);
            FieldFormatter.Update((TextView)findViewById(R.id.et_dsf_range), Preferences.range, 7);
            FieldFormatter.UpdateUnits((TextView)findViewById(R.id.et_dsf_range_unit), 7);

            // Same one-time capture of the device elevation as in the MV branch, sharing the one
            // static value.
            if(Preferences.range > 0 && temp_elevation == 0)
                temp_elevation = DeviceData.el;
            FieldFormatter.Update((TextView)findViewById(R.id.et_dsf_drop), temp_elevation, 14, "%.2f", Preferences.range);

            if(prefs.getScopeUnits() == 4 || prefs.getScopeUnits() == 5 || prefs.getScopeUnits() == 6)
                ((TextView)findViewById(R.id.et_dsf_drop_unit)).setText(String.format(Locale.US, getString(R.string.ct_clicks)));
            else
                FieldFormatter.UpdateUnits((TextView)findViewById(R.id.et_dsf_drop_unit), 33, gp.scopeUnits);

            // The hint is shown only when a positive lower bound exists. Otherwise the text view
            // is removed from the layout.
            if(ABCore.corem.slbbr > 0)
                ((TextView)findViewById(R.id.dsf_range_text)).setText(String.format(Locale.US, "Enter range greater than %.0f and the drop.", FieldFormatter.Convert(ABCore.corem.slbbr, 7)));
            else
                findViewById(R.id.dsf_range_text).setVisibility(View.GONE);
            calcDSF();
        }
        else if(Preferences.calibration_type == 1)//CDF
        {
            findViewById(R.id.hud_control_cdf_calibration).setVisibility(View.VISIBLE);

            FieldFormatter.Update((TextView)findViewById(R.id.et_cdf_range), Preferences.range, 7);
            FieldFormatter.UpdateUnits((TextView)findViewById(R.id.et_cdf_range_unit), 7);

            // Same one-time capture as the other modes. Switching modes reuses whatever drop was
            // captured first.
            if(Preferences.range > 0 && temp_elevation == 0)
                temp_elevation = DeviceData.el;
            FieldFormatter.Update((TextView)findViewById(R.id.et_cdf_drop), temp_elevation, 14, "%.2f", Preferences.range);

            if(prefs.getScopeUnits() == 4 || prefs.getScopeUnits() == 5 || prefs.getScopeUnits() == 6)
                ((TextView)findViewById(R.id.et_cdf_drop_unit)).setText(String.format(Locale.US, getString(R.string.ct_clicks)));
            else
                FieldFormatter.UpdateUnits((TextView)findViewById(R.id.et_cdf_drop_unit), 33, gp.scopeUnits);

            // The current CDF is shown with three decimals.
            FieldFormatter.Update((TextView)findViewById(R.id.et_current_cdf), gp.cdf, 27, "%.3f");
            calcCDF();
        }
    }

    /**
     * Picks the header set for the current sub-screen. Any screen other than TARGET gets the range
     * header.
     */
    private void configureHeaders()
    {
        if(currentSubMenuScreen == SCREENS.TARGET)
            setupHeaderTextTarget();
        else
            setupHeaderTextRange();
    }
}
