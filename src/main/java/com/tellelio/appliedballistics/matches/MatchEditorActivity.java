/*
 * Screen for creating or editing a match's name and location. A guid extra loads an existing match
 * from matchManager; without one, a fresh ABMatch is edited and added on its first save. The back
 * icon compares the typed fields with the stored match and offers to save or discard, while the
 * save button writes directly. A weather button starts an online request and fills the weather and
 * location fields two seconds later. refresh, called on resume and after a child activity returns,
 * fills the text fields from the match only once.
 */
package com.tellelio.appliedballistics.matches;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.SettingsActivity;
import com.tellelio.appliedballistics.managers.KeyboardUtils;
import com.tellelio.appliedballistics.models.ABMatch;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.telradex.common.EnvironmentManager;
import com.telradex.common.Log;
import com.telradex.common.Utilities;
import com.telradex.common.model.WeatherSource;
import com.telradex.common.units.FieldFormatter;

public class MatchEditorActivity extends ABMobileNavigationBaseActivity {
    private ABMatch match;
    /**
     * isNewMatch chooses between adding and updating and blocks shooting; fieldsLoaded stops
     * refresh from overwriting typed text; valueChanged is set by the back icon check.
     */
    private boolean isNewMatch = false, valueChanged = false, fieldsLoaded = false;

    public MatchEditorActivity() { super(R.layout.activity_match_editor); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView type = findViewById(R.id.tv_match_label);
        // A new match starts with fieldsLoaded true because there are no stored values to load.
        if(!getIntent().hasExtra("guid")) {
            match = new ABMatch();

            type.setText("New Match");

            isNewMatch = true;
            fieldsLoaded = true;
        } else {
            match = matchManager.getMatchByGuid(getIntent().getStringExtra("guid"));
            type.setText("Edit Match");
        }

        findViewById(R.id.iv_match_edit_back).setOnClickListener(new HapticOnClickListener(v -> {
            // requests focus on empty view to prevent editText focus
            findViewById(R.id.v_focus_request).requestFocus();

            String name = ((TextView) findViewById(R.id.et_match_name)).getText().toString();
            String location = ((TextView) findViewById(R.id.et_st_location_name)).getText().toString();
            // Null stored fields count as empty, so untouched blank fields on a new match do not
            // count as a change.
            valueChanged = !name.equals(match.name == null ? "" : match.name)
                    || !location.equals(match.location == null ? "" : match.location);

            if(!valueChanged) {
                // go back to the previous screen
                finish();
            } else {
                // Give save options
                Dialogs.create_multi_option_single_select_popup(this,
                        "Unsaved Changes",
                        getResources().getStringArray(R.array.saveProfileOptions),
                        new OnPopupFinished() {
                            @Override
                            public void ValueChanged(int selected) {
                                // The indices follow the order of the saveProfileOptions array;
                                // any other selection only closes the popup.
                                switch (selected) {
                                    case 0 -> { // Save
                                        saveMatch();
                                        finish();
                                    }
                                    case 1 -> // Don't Save
                                            finish();
                                }
                            }
                        });
            }
        }));

        findViewById(R.id.st_save).setOnClickListener(new HapticOnClickListener(v -> {
            // The keyboard is hidden only when it is open, before saving.
            if(KeyboardUtils.isKeyboardOpen(getWindow().getDecorView().findViewById(android.R.id.content))) {
                KeyboardUtils.hideKeyboard(this, v);
            }

            saveMatch();
            // requests focus on empty view to prevent editText focus
            findViewById(R.id.v_focus_request).requestFocus();
        }));

        findViewById(R.id.st_start_shooting).setOnClickListener(new HapticOnClickListener(v -> {
            // if this is a new match, disable ability to shoot for clarity with how the process works
            if(!isNewMatch) {
                Intent intent = new Intent(this, MatchEditorActivity.class);
                startActivityForResult(intent, 3002);
            } else Utilities.showExternalToast(this, "Please save shot string before shooting...");
        }));

        findViewById(R.id.st_get_weather_data).setOnClickListener(new HapticOnClickListener(v -> {
            Utilities.showExternalToast(this, getString(com.telradex.common.R.string.environment_obtaining_phone));
            EnvironmentManager em = new EnvironmentManager(this);
            Log.d("WEATHER", "ONLINE WEATHER REQUEST");

            em.updateWeatherOnline();

            // The fields are read after a fixed two-second delay, not when the request completes,
            // so they show whatever values weatherManager and the location hold at that moment.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TextView temperature_unit = (TextView) findViewById(R.id.et_st_weather_temp_unit);
                    FieldFormatter.Update(((TextView) findViewById(R.id.et_st_weather_temp)), weatherManager.getTemperature(WeatherSource.Online), 3);
                    FieldFormatter.UpdateUnits(temperature_unit, 3);
                    // The unit label is set by FieldFormatter and then forced to upper case; the
                    // pressure and humidity labels below get the same treatment.
                    temperature_unit.setText(temperature_unit.getText().toString().toUpperCase());

                    TextView pressure_unit = (TextView) findViewById(R.id.et_st_weather_pressure_unit);
                    FieldFormatter.Update(((TextView) findViewById(R.id.et_st_weather_pressure)), weatherManager.getPressure(WeatherSource.Online), 10);
                    FieldFormatter.UpdateUnits(pressure_unit, 10);
                    pressure_unit.setText(pressure_unit.getText().toString().toUpperCase());

                    TextView humidity_unit = (TextView) findViewById(R.id.et_st_weather_humidity_unit);
                    FieldFormatter.Update(((TextView) findViewById(R.id.et_st_weather_humidity)), weatherManager.getHumidity(WeatherSource.Online), 11);
                    FieldFormatter.UpdateUnits(humidity_unit, 11);
                    humidity_unit.setText(humidity_unit.getText().toString().toUpperCase());

                    FieldFormatter.Update(((TextView) findViewById(R.id.et_st_location_lat)), em.getLocation(false).latitude, 27, "%2.4f");
                    FieldFormatter.Update(((TextView) findViewById(R.id.et_st_location_long)), em.getLocation(false).longitude, 27, "%2.4f");

                    TextView et_location_name = (TextView) findViewById(R.id.et_st_location_name);
                    et_location_name.setText(weatherManager.getCity().toUpperCase());
                }
            }, 2000L);
        }));

        findViewById(R.id.iv_st_options).setOnClickListener(new HapticOnClickListener(v -> {
            // requests focus on empty view to prevent editText focus
            findViewById(R.id.v_focus_request).requestFocus();

            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();

        refresh();
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly, without the unsaved-changes prompt that the back icon shows.
        finish();
    }

    /** Stores the typed name and location, adding the match if it is new. */
    private void saveMatch() {
        match.name = ((TextView) findViewById(R.id.et_match_name)).getText().toString();
        match.location = ((TextView) findViewById(R.id.et_st_location_name)).getText().toString();
        if (isNewMatch) matchManager.addHistory(match); else matchManager.updateMatch(match);
        // Cleared after the first save, so later saves update the match instead of adding it
        // again, and shooting becomes allowed.
        isNewMatch = false;
    }

    @Override
    public void refresh() {
        super.refresh();

        // Don't refresh if it's a new match
        if(!isNewMatch && !fieldsLoaded) {
            ((TextView)findViewById(R.id.et_match_name)).setText(match.name);
            ((TextView)findViewById(R.id.et_st_location_name)).setText(match.location);
            fieldsLoaded = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        refresh();
    }

    /**
     * The last flag picks between two style pairs: btn_primary with dark text, or the light-mode
     * background with white text.
     */
    private void setButtonActive(Button button, boolean last) {
        if(last) {
            button.setBackgroundResource(R.drawable.btn_primary);
            button.setTextColor(getColor(R.color.ab_grey_black_50));
        } else {
            button.setBackgroundResource(R.drawable.btn_primary_light_mode);
            button.setTextColor(getColor(R.color.white));
        }
    }

    /**
     * The last flag picks the white-bordered transparent style with white text, or the
     * dark-bordered one with dark grey text.
     */
    private void setButtonInActive(Button button, boolean last) {
        if(last) {
            button.setBackgroundResource(R.drawable.btn_transparent_white_border);
            button.setTextColor(getColor(R.color.white));
        } else {
            button.setBackgroundResource(R.drawable.btn_transparent_dark_border);
            button.setTextColor(getColor(R.color.ab_grey_black_80));
        }
    }
}
