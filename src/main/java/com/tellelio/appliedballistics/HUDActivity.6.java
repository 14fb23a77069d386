package com.tellelio.appliedballistics;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.tellelio.appliedballistics.recyclers.GraphsProfileRecyclerView;
import com.tellelio.appliedballistics.speedtracker.models.STShot;
import com.tellelio.appliedballistics.speedtracker.models.STStage;
import com.telradex.common.CTLicenseManager;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Preferences;
import com.telradex.common.Reticle.ABReticle;
import com.telradex.common.Reticle.ReticleView;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HUDActivity extends ABMobileNavigationBaseActivity {
    /**
     * Shared by every instance of the activity. An empty string means no row is highlighted, and
     * the ENV, TARGET and WEZ titles switch to their per-target form only when this is non-empty.
     */
    public static String highlightRow = "";

    /**
     * Holds the guid matched against the active sector's targets to number the target in the
     * control title.
     */
    public static String lastHighlighted = "";

    private GunProfile gp;

    /**
     * toString returns the display name because ArrayAdapter renders each item with toString;
     * without the override the spinner would show the constant names.
     */
    enum CUSTOM_GRAPH {
        DROP("- Drop"),
        DRIFT("- Drift"),
        VELOCITY("- Velocity"),
        ELEVATION("- Elevation"),
        WINDAGE("- Windage"),
        LEAD("- Target Lead"),
        TOF("- Time of Flight"),
        ENERGY("- Energy"),
        MACH("- Mach"),
        SPINDRIFT("- Spin Drift"),
        HCOR("- Hor. Cor"),
        VCOR("- Ver. Cor");

        private final String displayName;

        CUSTOM_GRAPH(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    private enum CTRL {
        ENV(0),
        TARGET(1),
        WEZ(2),
        GRAPH(3),
        CALIBRATION(4),
        RETICLE(5),
        SPEEDTRACKER(6);

        private final int value;

        CTRL(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over the constants. Any value with no matching constant throws
         * IllegalArgumentException rather than returning null, so stored ints must stay within 0
         * to 6.
         */
        public static CTRL fromInt(int i) {
            for (CTRL ctrl : values()) {
                if (ctrl.getValue() == i) {
                    return ctrl;
                }
            }
            throw new IllegalArgumentException("No enum constant for CTRL value: " + i);
        }
    }

    private void setupSpinner(Spinner spinner, CUSTOM_GRAPH[] customGraphs) {
        ArrayAdapter<CUSTOM_GRAPH> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, customGraphs);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private void setControllerText() {
        final TextView title = findViewById(R.id.tv_solution_control_title);

        // The title number is 1-based. It stays 0 when lastHighlighted matches no target in the
        // active sector. With duplicate guids the last match wins, because the loop does not
        // break.
        int targetIndex = 0;
        final List<GPSTarget> targets = abSectorSelectorManager.getActiveSector().targets;
        for(int i = 0; i < targets.size(); i++ ){
            final GPSTarget t = targets.get(i);
            if(t.guid.equals(lastHighlighted)){
                targetIndex = i + 1;
            }
        }

        // Read on every call, so a change to the alpha-target preference shows on the next title
        // refresh.
        final boolean isAlphaTargetName = prefs.preferences().getBoolean("KEY_ALPHA_TARGETS", false);
        switch(current_solution_control) {
            case ENV:
                if(!highlightRow.isEmpty()) {

                    title.setText(String.format(getString(R.string.control_target_title_env),  isAlphaTargetName
                            ? Utilities.intToAlpha(targetIndex)
                            : targetIndex));
                }
                else {
                    title.setText(R.string.environment);
                }

                break;
            case TARGET:

                if(!highlightRow.isEmpty()) {
                    title.setText(String.format(getString(R.string.control_target_title_target), isAlphaTargetName
                            ? Utilities.intToAlpha(targetIndex)
                            : targetIndex));
                }
                else {
                    title.setText(R.string.target);
                }
                break;
            case WEZ:
                if(!highlightRow.isEmpty()) {
                    title.setText(String.format(getString(R.string.control_target_title_wez), isAlphaTargetName
                            ? Utilities.intToAlpha(targetIndex)
                            : targetIndex));
                }
                else {
                    title.setText(R.string.wez);
                }
                break;
            case GRAPH:
                title.setText(R.string.graphs);
                break;
            case CALIBRATION:
                title.setText(R.string.ballistic_calibration);
                break;
            case RETICLE:
                title.setText(R.string.title_reticle);
                break;
            case SPEEDTRACKER:
                title.setText(R.string.speedtracker);
                break;
            default:
        }
    }
    /**
     * Every panel is hidden first and then only the one for current_solution_control is shown.
     * Keep the hiding before the switch, or panels from the previously selected control stay
     * visible.
     */
    private void refreshBottomControlDisplay(Solution direction, double spin_drift, Environment env) {

        setControllerText();

        final LinearLayout shotDetailsControlTitleBreaker = findViewById(R.id.ll_solution_control_title_breaker);
        final TextView shotDetailsControlTitleExtra = findViewById(R.id.tv_solution_control_title_extra);
        findViewById(R.id.hud_control_env).setVisibility(View.GONE);

        findViewById(R.id.hud_control_reticle_settings).setVisibility(View.GONE);
        findViewById(R.id.hud_control_rc_settings).setVisibility(View.GONE);

        findViewById(R.id.hud_control_moving_target).setVisibility(View.GONE);
        findViewById(R.id.hud_control_speedtracker).setVisibility(View.GONE);

        findViewById(R.id.hud_control_mv_calibration).setVisibility(View.GONE);
        findViewById(R.id.hud_control_dsf_calibration).setVisibility(View.GONE);
        findViewById(R.id.hud_control_cdf_calibration).setVisibility(View.GONE);

        findViewById(R.id.hud_control_graphs_settings).setVisibility(View.GONE);
        findViewById(R.id.hud_control_wez_options).setVisibility(View.GONE);

        findViewById(R.id.ll_title_control_extra).setVisibility(View.GONE);
        shotDetailsControlTitleBreaker.setVisibility(View.GONE);

        //remote view header images
        setDeviceImage((ImageView) findViewById(R.id.iv_press_lrf));
        setDeviceImage((ImageView) findViewById(R.id.iv_hum_lrf));
        setDeviceImage((ImageView) findViewById(R.id.iv_tmp_lrf));
        setDeviceImage((ImageView) findViewById(R.id.iv_az_lrf));
        setDeviceImage((ImageView) findViewById(R.id.iv_inc_lrf));


        switch(current_solution_control) {
            case ENV:
                refreshEnvControl(env);
                break;
            case RETICLE:
                findViewById(R.id.hud_control_reticle_settings).setVisibility(View.VISIBLE);
                // Scope unit values 4, 5 and 6 all use the clicks label. Any other value is
                // formatted from the gun profile's scopeUnits.
                if (prefs.getScopeUnits() == 4 || prefs.getScopeUnits() == 5 || prefs.getScopeUnits() == 6 ) {
                    TextView rc_sw = findViewById(R.id.reticle_setting_scope_unit);
                    rc_sw.setText(String.format(Locale.US,getString(R.string.ct_clicks)));
                } else {
                    TextView view = findViewById(R.id.reticle_setting_scope_unit);
                    FieldFormatter.UpdateUnits(view, 33, gp.scopeUnits);
                }

                // get reticle details
                ABReticle ar = app().rm.getReticleByID(gp.reticleID);
                // With no reticle found for gp.reticleID, the zoom row keeps whatever visibility
                // it had before.
                if (ar != null) {
                    if (ar.isSecondFocalPlane() == 1) {
                        findViewById(R.id.ll_hud_reticle_zoom).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.ll_hud_reticle_zoom).setVisibility(View.GONE);
                    }
                }

                displayActiveReticleMode();

                // Listeners are reassigned on every refresh, replacing the earlier ones. Each one
                // stores the mode, updates the mode display and then redraws.
                findViewById(R.id.tv_reticle_settings_solution).setOnClickListener(new HapticOnClickListener(v -> {
                    prefs.putInt("KEY_RETICLE_MODE", 0);
                    displayActiveReticleMode();
                    refresh();
                }));
                findViewById(R.id.tv_reticle_settings_subtension).setOnClickListener(new HapticOnClickListener(v -> {
                    prefs.putInt("KEY_RETICLE_MODE", 1);
                    displayActiveReticleMode();
                    refresh();
                }));

                // The reticle draws from range-card rows on the table screen, from per-target
                // solutions on the target screen, and from the single direction solution
                // otherwise.
                if(currentSubMenuScreen == SCREENS.TABLE) {
                    // reticle uses range card
                    generateRangeCard(env, false);
                    drawReticleDisplay(gp.reticleID, (ReticleView) findViewById(R.id.rv_reticle), gp, rangeCardRows, false, env);
                }
                else if(currentSubMenuScreen == SCREENS.TARGET) {
                    generateTargetCard(false);
                    // A null or empty target list skips the reticle draw entirely, so the view
                    // keeps its previous drawing.
                    if(targetList != null && targetList.size() > 0){
                        List<Solution> solutions = new ArrayList<>();
                        for(GPSTarget gpsTarget : targetList){
                            solutions.add(gpsTarget.solution);
                        }
                        drawReticleDisplay(gp.reticleID, (ReticleView) findViewById(R.id.rv_reticle), gp, solutions, true, env);
                    }
                }
                else{
                    drawReticleDisplay(gp.reticleID, (ReticleView) findViewById(R.id.rv_reticle), gp, direction.range, direction, env);
                }



                break;
            case CALIBRATION:
                // Without Elite or higher, calibration types 1 and 2 show the subscription modal
                // and fall back to type 0. The reset happens before drawCalibrationController, so
                // the controller draws type 0.
                if(!CTLicenseManager.isABEliteOrGreater() && Preferences.calibration_type == 2) {
                    displaySubscriptionModal();
                    Preferences.calibration_type = 0;
                }
                else if(!CTLicenseManager.isABEliteOrGreater() && Preferences.calibration_type == 1)
                {
                    displaySubscriptionModal();
                    Preferences.calibration_type = 0;
                }

                drawCalibrationController();
                break;
            case WEZ:
                findViewById(R.id.hud_control_wez_options).setVisibility(View.VISIBLE);

                // target type
                ((TextView) findViewById(R.id.tv_target_type)).setText(getTargetTypeText());

                // graph type
                ((TextView) findViewById(R.id.tv_wez_graph_type)).setText(getWezGraphTypeText());

                //wez range
                FieldFormatter.Update((TextView)findViewById(R.id.et_wez_range), Preferences.range, 7);
                FieldFormatter.UpdateUnits((TextView) findViewById(R.id.et_wez_range_unit), 7);

                // Start from the global target type and confidence. These are overridden only by a
                // selected target that is both manual and has manual WEZ set.
                int targetType = Preferences.target_type;
                int confLevel = wez_pHit_confidence;

                //get the selected target and set it's targetType (if manual)
                if(currentSubMenuScreen == SCREENS.TARGET && !highlightRow.isEmpty()) {
                    GPSTarget gpsTarget = getSelectedTarget();
                    if(gpsTarget != null && gpsTarget.isManual && gpsTarget.isManualWez) {
                        targetType = gpsTarget.wez_target;
                        confLevel = gpsTarget.wez_confidence;
                    }
                }

                setWezShapeVisibility(targetType);
                setWezUnits();
                setWezConfidenceLevelText(confLevel);

                break;
            case TARGET:
                refreshTargetControl(env);
                break;
            case SPEEDTRACKER:
                STStage stage = speedtrackerManager.getActiveStage(gp);
                if(stage != null) {
                    findViewById(R.id.hud_control_speedtracker).setVisibility(View.VISIBLE);
                    // An empty shot list leaves the speed and detection fields with their previous
                    // text. The stage name, units and mode buttons are still updated.
                    if (!stage.shots.isEmpty()) {
                        final List<STShot> shots = stage.shots;
                        // reduce((a, b) -> b) keeps the last element, so this is the final
                        // non-excluded shot in list order. If every shot is excluded it is null
                        // and the fields are not updated.
                        final STShot newestShot = stage.shots.stream().filter(s -> !s.excluded).reduce((a, b) -> b).orElse(null);
                        if (newestShot != null) {
                            // set the last shot speed
                            FieldFormatter.Update((TextView) findViewById(R.id.control_st_last_shot_speed), newestShot.average, 9);

                            // now set the shot average
                            FieldFormatter.Update((TextView) findViewById(R.id.control_st_average_speed), stage.averageSpeed, 9);

                            // display the number of detections of the last shot
                            ((TextView) findViewById(R.id.control_st_detections)).setText(String.format(Locale.US, "Detections: %d", newestShot.detections.size()));
                        }
                    }

                    ((TextView)findViewById(R.id.control_st_string_name)).setText(stage.name);

                    FieldFormatter.UpdateUnits((TextView) findViewById(R.id.control_st_last_shot_speed_unit), 9);
                    FieldFormatter.UpdateUnits((TextView) findViewById(R.id.control_st_average_speed_unit), 9);

                    // Mode 0 highlights the average button. Every other mode value highlights the
                    // last-shot button, and the listeners below only ever write 0 or 1.
                    if(stage.mode == 0) {
                        final boolean isnightmode = Utilities.isNightMode(this);
                        setButtonActive((Button)findViewById(R.id.ll_control_st_use_average), isnightmode);
                        setButtonInActive((Button)findViewById(R.id.ll_control_st_use_last_shot), isnightmode);
                    }
                    else {
                        final boolean isnightmode = Utilities.isNightMode(this);
                        setButtonActive((Button)findViewById(R.id.ll_control_st_use_last_shot), isnightmode);
                        setButtonInActive((Button)findViewById(R.id.ll_control_st_use_average), isnightmode);
                    }

                    // The lambdas capture this refresh's stage object. Saving before refresh lets
                    // the redraw read the new mode back from speedtrackerManager.
                    findViewById(R.id.ll_control_st_use_average).setOnClickListener(new HapticOnClickListener(v -> {
                        stage.mode = 0;
                        speedtrackerManager.saveStage(gp, stage);
                        refresh();
                    }));

                    findViewById(R.id.ll_control_st_use_last_shot).setOnClickListener(new HapticOnClickListener(v -> {
                        stage.mode = 1;
                        speedtrackerManager.saveStage(gp, stage);
                        refresh();
                    }));
                }
                break;
            case GRAPH:
                findViewById(R.id.hud_control_graphs_settings).setVisibility(View.VISIBLE);
                List<GunProfile> profiles = new ArrayList<>();
                // Each stored profile is cast to GunProfile, so any other Profile subtype here
                // throws ClassCastException.
                for(Profile profile : LocalProfileManager.getProfiles()) {
                    profiles.add((GunProfile)profile);
                }

                graphsProfileRecyclerView.setActiveProfileGuid(gp.guid);
                // Comparing profiles is allowed only for Elite subscriptions that are not
                // grandfathered.
                graphsProfileRecyclerView.setCanCompare(subscriptionManager.isEliteSubAndNotGrandfathered());
                graphsProfileRecyclerView.setProfiles(profiles);
                graphsProfileRecyclerView.notifyDataSetChanged();

                break;

        }
    }
    private boolean isEditingField = false;
    private GraphsProfileRecyclerView graphsProfileRecyclerView;
    private boolean didShowExternal = false;
    private HUDActivity.CTRL current_solution_control = HUDActivity.CTRL.ENV;
    private List<Solution> rangeCardRows = new ArrayList<>();
    private boolean preciseHolds = true;
    private boolean hasShownappLevelChangeDialog = false;
    List<GPSTarget> targetList = null;

    private void refreshRemoteViewFields(){
        // Every remote refresh clears the editing flag, whatever field was being edited.
        isEditingField = false;
        // The external-device warning shows at most once per activity instance, tracked by
        // didShowExternal.
        if(!didShowExternal && deviceManager.isExternal()){
            didShowExternal = true;
            displayABExternalWarning();
        }

        // When device details are not saved, the remote screen cannot be used. The HUD tab is
        // persisted and shown instead, and the rest of this method still runs afterwards.
        if(!deviceDetailsSaved() && currentSubMenuScreen == SCREENS.HUD_REMOTE) {
            prefs.editPreferences().putString("SUBMENU_STRING", "SHOOT_MENU_TAB_HUD").apply();
            currentSubMenuScreen = SCREENS.HUD;
            setSubMenu(this);
            refresh();
        }

        handleRemoteViewButtons();

        ImageView remote_elevation_arrow = findViewById(R.id.remote_elevation_arrow);
        ImageView remote_windage_1_arrow = findViewById(R.id.remote_windage1_arrow);
        ImageView remote_windage_2_arrow = findViewById(R.id.remote_windage2_arrow);

        TextView remote_range_value = findViewById(R.id.remote_range_value);
        FieldFormatter.Update(remote_range_value, DeviceData.rng, 7);
        FieldFormatter.UpdateUnits((TextView)findViewById(R.id.remote_range_unit), 31);
        // The formatted text is uppercased after FieldFormatter writes it, so this line must stay
        // after the Update call.
        remote_range_value.setText(remote_range_value.getText().toString().toUpperCase());

        EditText remote_range_value_adjustable = findViewById(R.id.et_remote_range_adjustable);
        FieldFormatter.Update(remote_range_value_adjustable, DeviceData.rng, 7);
        FieldFormatter.UpdateUnits((TextView)findViewById(R.id.et_remote_range_adjustable_unit), 7);
        remote_range_value_adjustable.setText(remote_range_value_adjustable.getText().toString().toUpperCase());

        // Hold types 1 and 2 share the hold formatting for elevation and windage. Type 2 also sets
        // combine_vc, and any other type uses the plain format.
        boolean combine_vc = Preferences.hold_type == 2;
        // elevation / windage
        TextView remote_elevation_value = findViewById(R.id.remote_elevation_value);
        FieldFormatter.UpdateUnits((TextView)findViewById(R.id.remote_elevation_unit), 33, gp.scopeUnits);
        if (Preferences.hold_type == 1 || Preferences.hold_type == 2) {
            FieldFormatter.Update(remote_elevation_value, DeviceData.el, 14, combine_vc, preciseHolds, DeviceData.rng);
        } else {
            FieldFormatter.Update(remote_elevation_value, DeviceData.el, 5, combine_vc, preciseHolds, DeviceData.rng);
        }

        // first hide the arrows
        remote_elevation_arrow.setVisibility(View.GONE);

        // Direction arrows appear only for hold type 0. An elevation of exactly 0 shows the up
        // arrow, the same as negative values.
        if (Preferences.hold_type == 0) {
            remote_elevation_arrow.setVisibility(View.VISIBLE);
            if (DeviceData.el <= 0) {
                remote_elevation_arrow.setImageDrawable(getDrawable(R.drawable.sol_arrow_up));
            } else {
                remote_elevation_arrow.setImageDrawable(getDrawable(R.drawable.sol_arrow_down));
            }
        }

        TextView remote_windage_1_value = findViewById(R.id.remote_windage1_value);
        FieldFormatter.UpdateUnits((TextView)findViewById(R.id.remote_windage1_unit), 33, gp.scopeUnits);

        if (Preferences.hold_type == 1 || Preferences.hold_type == 2) {
            FieldFormatter.Update(remote_windage_1_value, DeviceData.wd1, 15, combine_vc, preciseHolds, DeviceData.rng);
        } else {
            FieldFormatter.Update(remote_windage_1_value, DeviceData.wd1, 5, combine_vc, preciseHolds, DeviceData.rng);
        }

        TextView remote_windage_2_value = findViewById(R.id.remote_windage2_value);
        FieldFormatter.UpdateUnits((TextView)findViewById(R.id.remote_windage2_unit), 33, gp.scopeUnits);

        if (Preferences.hold_type == 1 || Preferences.hold_type == 2) {
            FieldFormatter.Update(remote_windage_2_value, DeviceData.wd2, 15, combine_vc, preciseHolds, DeviceData.rng);
        } else {
            FieldFormatter.Update(remote_windage_2_value, DeviceData.wd2, 5, combine_vc, preciseHolds, DeviceData.rng);
        }

        // first hide the arrows
        remote_windage_1_arrow.setVisibility(View.GONE);
        remote_windage_2_arrow.setVisibility(View.GONE);




        // show the arrows based on the windage values
        if (Preferences.hold_type == 0) {
            remote_windage_1_arrow.setVisibility(View.VISIBLE);
            remote_windage_2_arrow.setVisibility(View.VISIBLE);
            // A negative windage shows the right arrow. Zero and positive values show the left
            // arrow.
            if (DeviceData.wd1 < 0) {
                remote_windage_1_arrow.setImageDrawable(getDrawable(R.drawable.sol_arrow_right));
            } else {
                remote_windage_1_arrow.setImageDrawable(getDrawable(R.drawable.sol_arrow_left));
            }
            if (DeviceData.wd2 < 0) {
                remote_windage_2_arrow.setImageDrawable(getDrawable(R.drawable.sol_arrow_right));
            } else {
                remote_windage_2_arrow.setImageDrawable(getDrawable(R.drawable.sol_arrow_left));
            }
        }


        // Temp
        FieldFormatter.Update((TextView)findViewById(R.id.remote_hud_temp), DeviceData.temp, 3);
        TextView temp_u_tv = findViewById(R.id.remote_hud_temp_unit);
        FieldFormatter.UpdateUnits(temp_u_tv, 3);
        temp_u_tv.setText(temp_u_tv.getText().toString().toUpperCase());

        // Pressure
        FieldFormatter.Update((TextView)findViewById(R.id.remote_hud_pres), DeviceData.pressure, 10);
        TextView press_u_tv = findViewById(R.id.remote_hud_pres_unit);
        FieldFormatter.UpdateUnits(press_u_tv, 10);
        press_u_tv.setText(press_u_tv.getText().toString().toUpperCase());

        // Humidity
        FieldFormatter.Update((TextView)findViewById(R.id.remote_hud_hum), DeviceData.humidity, 11);
        TextView hum_u_tv = findViewById(R.id.remote_hud_hum_unit);
        FieldFormatter.UpdateUnits(hum_u_tv, 11);
        hum_u_tv.setText(hum_u_tv.getText().toString().toUpperCase());

        // ws 1
        FieldFormatter.Update((TextView)findViewById(R.id.remote_hud_ws1), DeviceData.ws1, 6);
        TextView ws1_u_tv = findViewById(R.id.remote_hud_ws1_unit);
        FieldFormatter.UpdateUnits(ws1_u_tv, 6);
        ws1_u_tv.setText(ws1_u_tv.getText().toString().toUpperCase());

        // ws 2
        if (DeviceData.ws2 < DeviceData.ws1) {
            DeviceData.ws2 = DeviceData.ws1;
        }
        FieldFormatter.Update((TextView)findViewById(R.id.remote_hud_ws2), DeviceData.ws2, 6);
        TextView ws2_u_tv = findViewById(R.id.remote_hud_ws2_unit);
        FieldFormatter.UpdateUnits(ws2_u_tv, 6);
        ws2_u_tv.setText(ws2_u_tv.getText().toString().toUpperCase());

        ImageView remote_wd_img = findViewById(R.id.remote_wd);
        setWindDirectionImage(DeviceData.wd, remote_wd_img);

        TextView remote_wd_angle = findViewById(R.id.remote_wd_angle);
        FieldFormatter.Update(remote_wd_angle, DeviceData.wd, 25);

        // The solver downgrade dialog shows at most once per activity instance. Pressing button 1
        // stores the flag that stops it being shown again.
        if(!hasShownappLevelChangeDialog && shouldShowDifferenceInLevelsDialog()) {
            hasShownappLevelChangeDialog = true;
            Dialogs.create_never_show_again_dialog(this, getString(R.string.solver_downgraded_title), getString(R.string.solver_downgraded_desc), new OnPopupFinished() {
                @Override
                public void ValueChanged(int buttonNumberPressed) {
                    if(buttonNumberPressed == 1) {
                        prefs.putBoolean("KEY_STOP_SHOWING_SOLVER_DEVICE_DOWNGRADE_CHANGE", true);
                    }
                }
            });
        }
    }
}
