/*
 * Edits one shot string (an STStage) of a gun profile. onCreate loads or creates the stage from
 * the intent extras and wires the buttons. refresh copies the stage and the connected device's
 * status into the views, and mapStage copies the views back into the stage, flagging any
 * difference in valueChanged. saveStage runs mapStage, validates, and either shows the collected
 * errors or stores the stage through speedtrackerManager. A new string must be saved before
 * capture can start, and when the capture activity returns the stage is reloaded from the manager
 * and redrawn.
 */
package com.tellelio.appliedballistics.speedtracker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.SettingsActivity;
import com.tellelio.appliedballistics.managers.KeyboardUtils;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.tellelio.appliedballistics.speedtracker.models.STStage;
import com.tellelio.appliedballistics.speedtracker.models.SpeedtrackerStatus;
import com.telradex.common.EnvironmentManager;
import com.telradex.common.Log;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;
import com.telradex.common.model.ValidationError;
import com.telradex.common.model.ValidationSummary;
import com.telradex.common.model.WeatherSource;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;

import java.util.Hashtable;
import java.util.Locale;

public class SpeedtrackerEditActivity extends ABMobileNavigationBaseActivity {

    /**
     * String being edited: a blank STStage for a new string, otherwise loaded by GUID, and
     * replaced by the manager's current stage whenever a started activity returns.
     */
    private STStage stage;
    private GunProfile profile;
    /**
     * Last status read in refresh while a device is connected; only its battery value is shown.
     */
    private SpeedtrackerStatus deviceStatus;

    /**
     * True from opening a new string until its first successful save; while true, capture is
     * refused because the stage has not been stored yet.
     */
    private boolean isNewString =false;
    /**
     * Sticky flag: mapStage only ever sets it and only a successful saveStage clears it, so one
     * edit keeps the unsaved-changes prompt active even if the field is later restored.
     */
    private boolean valueChanged = false;

    /**
     * The base class receives the layout to inflate.
     */
    public SpeedtrackerEditActivity(){
        super(R.layout.activity_speed_tracker_editor);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView actionbar = (TextView) findViewById(R.id.tv_profile_header_title);

        // The profile GUID is needed in both modes; the profile it finds is cast to GunProfile and
        // used for loading, saving and capture.
        String proGUID = getIntent().getStringExtra("pro");
        profile = (GunProfile) profileManager.getProfileByGUID(proGUID);

        // Only the presence of the newString extra matters, not its value; without it the guid
        // extra selects an existing stage.
        if(getIntent().hasExtra("newString")){
            stage = new STStage();
            actionbar.setText("New String");
            isNewString = true;
        }else{
            String stageGuid = getIntent().getStringExtra("guid");
            stage = speedtrackerManager.getStage(profile, stageGuid);
            actionbar.setText("Edit String");
        }

        findViewById(R.id.iv_shot_string_back).setOnClickListener(new HapticOnClickListener(view -> {
            // Moves focus onto a placeholder view so no edit field holds it before the fields are
            // read.
            findViewById(R.id.v_focus_request).requestFocus();
            // Reading the fields is what sets valueChanged, so the prompt reflects edits made
            // since the last save.
            mapStage();
            if(!valueChanged){
                finish();
            }else{
                //handle ChangedValued
                Dialogs.create_multi_option_single_select_popup(SpeedtrackerEditActivity.this, "Unsaved Changes", getResources().getStringArray(R.array.saveProfileOptions), new OnPopupFinished() {
                    @Override
                    public void ValueChanged(int value) {
                        // Choice indexes follow R.array.saveProfileOptions: 0 saves, 1 discards,
                        // anything else cancels and leaves the editor open.
                        switch (value) {
                            case 0:
                                //save
                                saveStage();
                                // saveStage clears valueChanged only when validation passes; on
                                // failure its error dialog is shown and the editor stays open.
                                if(!valueChanged)
                                    finish();
                                break;
                            case 1:
                                //discard
                                finish();
                                break;
                            default:
                                //cancel
                                break;
                        }
                    }
                });

            }
        }));


        findViewById(R.id.st_save).setOnClickListener(new HapticOnClickListener(view -> {
            View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
            if (KeyboardUtils.isKeyboardOpen(rootView)) {
                KeyboardUtils.hideKeyboard(SpeedtrackerEditActivity.this, view);
            }
            saveStage();
            findViewById(R.id.v_focus_request).requestFocus();
        }));

        findViewById(R.id.st_start_shooting).setOnClickListener(new HapticOnClickListener(view -> {
            // Capture needs a stored stage GUID, so an unsaved new string gets a toast instead;
            // the result comes back through onActivityResult.
            if(!isNewString) {
                Intent st_intent = new Intent(SpeedtrackerEditActivity.this, SpeedtrackerCaptureActivity.class);
                st_intent.putExtra("pro", profile.guid);
                st_intent.putExtra("stage", stage.guid);
                startActivityForResult(st_intent, CODE_CAPTURE_SHOT_STRING);
            }else{
                Utilities.showExternalToast(SpeedtrackerEditActivity.this, "Please save shot string before shooting...");
            }
        }));

        findViewById(R.id.st_get_weather_data).setOnClickListener(new HapticOnClickListener(view -> {
            // The online request is fired without a callback; the Runnable below reads
            // weatherManager's online values 2000 ms later, whatever they hold by then.
            Utilities.showExternalToast(SpeedtrackerEditActivity.this, getString(com.telradex.common.R.string.environment_obtaining_phone));
            // Copies current field edits into the stage first; the fetched values are written only
            // to the views and reach the stage on the next mapStage call.
            mapStage();
            EnvironmentManager em = new EnvironmentManager(SpeedtrackerEditActivity.this);
            Log.d("WEATHER", "ONLINE WEATHER REQUEST");
            em.updateWeatherOnline();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TextView tem_units = findViewById(R.id.et_st_weather_temp_unit);
                    // Each value and its unit label use the same unit code (3 here) so the label
                    // matches the formatted value; labels are upper-cased after UpdateUnits fills
                    // them.
                    FieldFormatter.Update((TextView) findViewById(R.id.et_st_weather_temp), weatherManager.getTemperature(WeatherSource.Online), 3);
                    FieldFormatter.UpdateUnits(tem_units, 3);
                    tem_units.setText(tem_units.getText().toString().toUpperCase());

                    FieldFormatter.Update((TextView) findViewById(R.id.et_st_weather_pressure), weatherManager.getPressure(WeatherSource.Online), 10);
                    TextView pressUnit = findViewById(R.id.et_st_weather_pressure_unit);
                    FieldFormatter.UpdateUnits(pressUnit, 10);
                    pressUnit.setText(pressUnit.getText().toString().toUpperCase());

                    //HUMIDITY
                    FieldFormatter.Update((TextView) findViewById(R.id.et_st_weather_humidity), weatherManager.getHumidity(WeatherSource.Online), 11);
                    TextView humidUnit = findViewById(R.id.et_st_weather_humidity_unit);
                    FieldFormatter.UpdateUnits(humidUnit, 11);
                    humidUnit.setText(humidUnit.getText().toString().toUpperCase());

                    //LOCATION
                    FieldFormatter.Update((TextView) findViewById(R.id.et_st_location_lat), em.getLocation(false).latitude, 27,"%2.4f");
                    FieldFormatter.Update((TextView) findViewById(R.id.et_st_location_long), em.getLocation(false).longitude, 27,"%2.4f");
                    TextView et_weather_temp_unit = findViewById(R.id.et_st_location_name);
                    // The city name goes into the location-name field, upper-cased.
                    et_weather_temp_unit.setText(weatherManager.getCity().toUpperCase());
                }
            }, 2000);
        }));

        findViewById(R.id.iv_st_options).setOnClickListener(new HapticOnClickListener(view ->
        {
            // Settings opens without mapStage; on return onResume calls refresh, which rewrites
            // the fields from the stage.
            findViewById(R.id.v_focus_request).requestFocus();
            Intent si = new Intent(SpeedtrackerEditActivity.this, SettingsActivity.class);
            startActivity(si);
        }));

        findViewById(R.id.ll_st_mode_last_shot).setOnClickListener(new HapticOnClickListener(view -> {
            // Mode 1 selects the last-shot display; the styling swaps at once, but the mode
            // reaches storage only on save, and mapStage does not flag it in valueChanged.
            stage.mode = 1;
            boolean is_night = Utilities.isNightMode(this);
            setButtonActive(findViewById(R.id.ll_st_mode_last_shot), is_night);
            setButtonInActive(findViewById(R.id.ll_st_edit_avg), is_night);
        }));

        findViewById(R.id.ll_st_edit_avg).setOnClickListener(new HapticOnClickListener(view -> {
            // Mode 0 selects the average display.
            stage.mode = 0;
            boolean is_night = Utilities.isNightMode(this);
            setButtonActive(findViewById(R.id.ll_st_edit_avg), is_night);
            setButtonInActive(findViewById(R.id.ll_st_mode_last_shot), is_night);
        }));

        // Initial styling: mode 0 highlights the average button, and any other value highlights
        // the last-shot button.
        if(stage.mode == 0){
            boolean is_night = Utilities.isNightMode(this);
            setButtonActive(findViewById(R.id.ll_st_edit_avg), is_night);
            setButtonInActive(findViewById(R.id.ll_st_mode_last_shot), is_night);
        }
        else{
            boolean is_night = Utilities.isNightMode(this);
            setButtonActive(findViewById(R.id.ll_st_mode_last_shot), is_night);
            setButtonInActive(findViewById(R.id.ll_st_edit_avg), is_night);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from the stage each time the activity returns to the foreground.
        refresh();
    }

    @Override
    public void onBackPressed() {
        // Finishes without mapStage or the unsaved-changes prompt used by the header back icon.
        finish();
    }

    @Override
    public void refresh(){
        super.refresh();

        // Device details show only when a BLE link is up and the manager reports a speedtracker
        // device; otherwise the battery view is hidden but keeps its layout space.
        if(BluetoothLeService.btConnected && speedtrackerManager.isSpeedtrackerDevice()){
            deviceStatus = getSpeedtrackerStatus();

            ImageView iv_conn = findViewById(R.id.iv_speedtracker_connected);
            iv_conn.setImageDrawable(getDrawable(R.drawable.ic_bt_connected));

            TextView tv_conn_strength = findViewById(R.id.tv_st_conn_strength);
            tv_conn_strength.setText(getString(R.string.connected));

            TextView tv_battery = (TextView) findViewById(R.id.tv_st_battery);
            tv_battery.setVisibility(View.VISIBLE);
            // Locale.US keeps the battery number's formatting independent of the device locale.
            tv_battery.setText(String.format(Locale.US, getString(R.string.speedtracker_battery), deviceStatus.battery));
        }else{
            ImageView iv_conn = findViewById(R.id.iv_speedtracker_connected);
            iv_conn.setImageDrawable(getDrawable(R.drawable.ic_bt_connected));

            TextView tv_conn_strength = findViewById(R.id.tv_st_conn_strength);
            tv_conn_strength.setText(getString(R.string.disconnected));

            TextView tv_battery = (TextView) findViewById(R.id.tv_st_battery);
            tv_battery.setVisibility(View.INVISIBLE);
        }


        // Everything below overwrites the edit fields from the stage, so field edits not yet
        // mapped into the stage are replaced.
        TextView tem_units = findViewById(R.id.et_st_weather_temp_unit);
        FieldFormatter.Update((TextView) findViewById(R.id.et_st_weather_temp), stage.tempF, 3);
        FieldFormatter.UpdateUnits(tem_units, 3);
        tem_units.setText(tem_units.getText().toString().toUpperCase());

        FieldFormatter.Update((TextView) findViewById(R.id.et_st_weather_pressure), stage.pressINHG, 10);
        TextView pressUnit = findViewById(R.id.et_st_weather_pressure_unit);
        FieldFormatter.UpdateUnits(pressUnit, 10);
        pressUnit.setText(pressUnit.getText().toString().toUpperCase());

        //HUMIDITY
        FieldFormatter.Update((TextView) findViewById(R.id.et_st_weather_humidity), stage.humidity, 11);
        TextView humidUnit = findViewById(R.id.et_st_weather_humidity_unit);
        FieldFormatter.UpdateUnits(humidUnit, 11);
        humidUnit.setText(humidUnit.getText().toString().toUpperCase());

        //LOCATION
        FieldFormatter.Update((TextView) findViewById(R.id.et_st_location_lat), stage.latitude, 27,"%2.4f");
        FieldFormatter.Update((TextView) findViewById(R.id.et_st_location_long), stage.longitude, 27,"%2.4f");
        TextView et_weather_temp_unit = findViewById(R.id.et_st_location_name);
        et_weather_temp_unit.setText(stage.location);

        //NOTES
        TextView notes = findViewById(R.id.et_profile_notes);
        notes.setText(stage.notes);

        TextView profile_string_attribute = findViewById(R.id.et_profile_name);
        profile_string_attribute.setText(stage.name);

        // Statistics are display-only: speeds use code 9 and energies code 16, and mapStage never
        // reads them back.
        FieldFormatter.Update((TextView) findViewById(R.id.tv_stage_avg_speed), stage.averageSpeed, 9);
        FieldFormatter.Update((TextView) findViewById(R.id.tv_stage_avg_ene), stage.averageEnergy, 16);

        FieldFormatter.Update((TextView) findViewById(R.id.tv_stage_sd_speed), stage.sdSpeed, 9);
        FieldFormatter.Update((TextView) findViewById(R.id.tv_stage_sd_ene), stage.sdEnergy, 16);

        FieldFormatter.Update((TextView) findViewById(R.id.tv_stage_min_speed), stage.minSpeed, 9);
        FieldFormatter.Update((TextView) findViewById(R.id.tv_stage_min_ene), stage.minEnergy, 16);

        FieldFormatter.Update((TextView) findViewById(R.id.tv_stage_max_speed), stage.maxSpeed, 9);
        FieldFormatter.Update((TextView) findViewById(R.id.tv_stage_max_ene), stage.maxEnergy, 16);

    }

    private void mapStage(){
        String enteredName = ((TextView) findViewById(R.id.et_profile_name)).getText().toString();
        // Text fields compare case-insensitively, so a case-only edit is stored but does not set
        // valueChanged; name, location and notes must be non-null on the stage.
        if(!stage.name.equalsIgnoreCase(enteredName))
            valueChanged = true;
        stage.name = enteredName;

        // Numbers are compared exactly with !=, so any parsed difference counts as a change; each
        // field uses the same unit code as refresh so the round trip matches.
        double temp = FieldGrabber.GetValue((TextView) findViewById(R.id.et_st_weather_temp), 3);
        if(temp != stage.tempF)
            valueChanged = true;
        stage.tempF = temp;

        double press = FieldGrabber.GetValue((TextView) findViewById(R.id.et_st_weather_pressure), 10);
        if(press != stage.pressINHG)
            valueChanged = true;
        stage.pressINHG = press;

        double humidity = FieldGrabber.GetValue((TextView) findViewById(R.id.et_st_weather_humidity), 11);
        if(humidity != stage.humidity)
            valueChanged = true;
        stage.humidity = humidity;

        double lat = FieldGrabber.GetValue((TextView) findViewById(R.id.et_st_location_lat), 27);
        if(lat != stage.latitude)
            valueChanged = true;
        stage.latitude = lat;

        double lon= FieldGrabber.GetValue((TextView) findViewById(R.id.et_st_location_long), 27);
        if(lon != stage.longitude)
            valueChanged = true;
        stage.longitude = lon;

        String loc = ((TextView) findViewById(R.id.et_st_location_name)).getText().toString();
        if(loc == null)
            loc = "";
        if(!stage.location.equalsIgnoreCase(loc))
            valueChanged = true;
        stage.location = loc;
        String notes = ((TextView) findViewById(R.id.et_profile_notes)).getText().toString();
        if(!stage.notes.equalsIgnoreCase(notes))
            valueChanged = true;
        stage.notes = notes;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores requestCode and resultCode: any returning activity refetches the current stage
        // from the manager, replacing the in-memory stage along with any unmapped edits.
        stage = speedtrackerManager.getCurrentStage(profile);
        refresh();
    }

    /**
     * Highlights the selected mode button: night mode uses the primary drawable with dark text,
     * light mode the light-mode drawable with white text.
     */
    private void setButtonActive(Button layout, boolean is_night){
        if(is_night){
            layout.setBackgroundResource(R.drawable.btn_primary);
            layout.setTextColor(getColor(R.color.ab_grey_black_50));
        }else{
            layout.setBackgroundResource(R.drawable.btn_primary_light_mode);
            layout.setTextColor(getColor(R.color.white));
        }
    }

    /**
     * Outlined style for the unselected mode button: white border and text at night, dark border
     * and grey text by day.
     */
    private void setButtonInActive(Button layout, boolean is_night){
        if(is_night) {
            layout.setBackgroundResource(R.drawable.btn_transparent_white_border);
            layout.setTextColor(getColor(R.color.white));
        }else{
            layout.setBackgroundResource(R.drawable.btn_transparent_dark_border);
            layout.setTextColor(getColor(R.color.ab_grey_black_80));
        }
    }

    private void saveStage(){
        // Fields are mapped first so validation sees what is on screen.
        mapStage();
        ValidationSummary summary = stage.validate();

        if(!summary.getValid()){
            Hashtable<String, ValidationError> e = summary.getErrors();
            String msg = "";

            // Hashtable key order is unspecified, so errors appear in no fixed order; out-of-range
            // errors give field, min and max and end with a blank line, while other errors are
            // appended with no separator.
            for(String k : e.keySet()){
                ValidationError error = e.get(k);
                if(error.ERROR_KEY.equals(Profile.ERROR_OUTOFRANGE))
                    msg += getString(R.string.error_out_of_range, error.UserFriendlyField, error.minValue, error.maxValue) + "\n\n";
                else
                    msg+= getString(R.string.error_generic_invalid, error.UserFriendlyField);
            }

            // Nothing is saved on failure, and valueChanged stays as mapStage left it.
            Dialogs.create_error_dialog(SpeedtrackerEditActivity.this, "String Errors", "String contains errors and could not be saved.", msg);
        }
        else {
            //save the stage...
            speedtrackerManager.saveStage(profile, stage);
            valueChanged = false;
            if(isNewString)
                isNewString = false;
            // Redraws the views from the stage that was just saved.
            refresh();
        }
    }
}
