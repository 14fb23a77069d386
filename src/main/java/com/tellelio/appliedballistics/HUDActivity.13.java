package com.tellelio.appliedballistics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.telradex.common.ABCore;
import com.telradex.common.Convert;
import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.core.SolverService;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;

/**
 * Shooting screen: trues muzzle velocity, DSF and CDF through the solver, formats holds, edits the
 * GPS targets of the active sector and builds the shoot submenu tabs.
 */
public class HUDActivity extends ABMobileNavigationBaseActivity  {
    /**
     * Static, so it is shared by every instance. An empty string means no target row is selected,
     * and updateTargetSpeed then writes the global speed instead of a target's speed.
     */
    public static String highlightRow ="";
    private GunProfile gp;

    List<GPSTarget> targetList = null;


    private boolean preciseHolds = true;

    double mv_trued_mach = 0.0;

    /**
     * The solver runs at Preferences.range before trueing, so the core works from the current
     * profile and environment. A trued value outside the open range (200, 8000) shows "----".
     */
    private void calcMV(){
        double mvdrop = FieldGrabber.GetValue((TextView) findViewById(R.id.et_mv_drop), 14);

        ABCore.corem.abm_calc_ballistics();
        SolverService.CalculateBallistics(gp, Preferences.range, getEnvironment());

        ABCore.corem.abm_get_trued_mv(Preferences.range, mvdrop);
        double trued_mv = ABCore.corem.abm_get_trued_mv(Preferences.range, mvdrop);
        // velocitym is read right after the trueing call, because the value that call leaves
        // behind is the one kept.
        mv_trued_mach = ABCore.corem.velocitym;
        // Both bounds are exclusive, so exactly 200.0 or 8000.0 also shows dashes. NaN fails both
        // comparisons and shows dashes too.
        if (trued_mv > 200.0 && trued_mv < 8000.0) {
            FieldFormatter.Update((TextView) findViewById(R.id.tv_calced_mv), trued_mv, 9);
        }else{
            ((TextView) findViewById(R.id.tv_calced_mv)).setText("----");
        }
    }

    /**
     * The solver runs before abm_get_trued_dsf so trueing sees the current profile and
     * environment.
     */
    private void calcDSF(){
        double drop = FieldGrabber.GetValue((TextView) findViewById(R.id.et_dsf_drop), 14);
        double range = FieldGrabber.GetValue((TextView) findViewById(R.id.et_dsf_range), 7);

        SolverService.CalculateBallistics(gp, Preferences.range, getEnvironment());

        ABCore.corem.abm_get_trued_dsf(range, drop);

        // A NaN DSF is shown as 1.0. true_vel below gets no such fallback.
        FieldFormatter.Update((TextView) findViewById(R.id.tv_calced_dsf), Double.isNaN(ABCore.corem.true_dsf)? 1.0: ABCore.corem.true_dsf, 27, "%.3f");
        FieldFormatter.Update((TextView) findViewById(R.id.tv_calced_mach), ABCore.corem.true_vel, 27, "%.3f");
    }

    private void calcCDF(){
        Environment env = getEnvironment();
        SolverService.CalculateBallistics(gp, Preferences.range, env);


        double drop = FieldGrabber.GetValue((TextView) findViewById(R.id.et_cdf_drop), 14);
        double range = FieldGrabber.GetValue((TextView) findViewById(R.id.et_cdf_range), 7);

        if(drop > 0) drop = -1 * drop;

        ABCore.corem.ou = 1;
        // Range aside, the profile cdf and the result are all taken as magnitudes, so the sign of
        // the entered drop or of gp.cdf does not change the result.
        double cdf = Math.abs(ABCore.corem.abm_get_trued_cdf(range, Math.abs(drop), Math.abs(gp.cdf)));

        // On NaN the profile's current cdf is shown, so the field keeps its old value.
        FieldFormatter.Update((TextView) findViewById(R.id.tv_calced_cdf), Double.isNaN(cdf) ? gp.cdf : cdf, 27, "%.3f");
    }

    /**
     * Suffix rule: a non-negative res gives L (wind) or D, and a negative res gives R or U. Zero
     * counts as L or D. The number keeps its own sign.
     */
    private void customFormatHold(TextView tView, double res, boolean teeth_to_wind, double range1)
    {
        String formatting_string = preciseHolds ? "%2.2f" : "%2.1f";
        String s = teeth_to_wind ? " R" : " U";

        if (res >= 0)
            s = teeth_to_wind ? " L" : " D";

        // MIL profiles always use formatting_string, so a non-precise MIL hold gets one decimal
        // and no quarter rounding.
        if ((gp.isMIL()) || (preciseHolds) ) {
            FieldFormatter.Update(tView, res, 14, formatting_string.concat(s), range1);
        } else {
            // non-precise non-MIL holds are rounded to quarter units
            tView.setText(String.format(Locale.US, "%2.2f".concat(s), Convert.quarterRound(FieldFormatter.Convert(res, 14, true, -1, range1))));
        }
    }


    /**
     * On the TARGET screen with a selected row, the speed goes to that target. Otherwise it goes
     * to Preferences unrounded. If the selected target cannot be found, nothing is saved anywhere.
     */
    private void updateTargetSpeed(Double value) {
        FieldFormatter.Update(((TextView) findViewById(R.id.et_moving_target_speed)), value, 6, "%.1f");
        FieldFormatter.UpdateUnits(((TextView) findViewById(R.id.target_speed_unit)), 6);

        if(currentSubMenuScreen == SCREENS.TARGET && !highlightRow.isEmpty()) {
            GPSTarget tgt = getSelectedTarget();

            if (tgt == null) return;

            // The value is read back from the field after formatting, so the target stores the
            // one-decimal figure that is shown, e.g. 12.34 is stored as 12.3 in unit 6.
            tgt.sourceSpeed = FieldGrabber.GetValue(((TextView) findViewById(R.id.et_moving_target_speed)), 6);
            tgt.isManual = true;
            tgt.isManualTarget=true;

            abSectorSelectorManager.save(tgt);

        }
        else
        {
            Preferences.targetSpeed = value;
            Preferences.instance.saveSettings();

        }
    }


    /**
     * Direction 0 lights the left arrow. Any other value lights the right one. The preference is
     * saved after the icons change.
     */
    private void setTargetDirection(int direction) {
        Preferences.targetDirection = direction;

        if(direction == 0)
        {
            ((ImageView)findViewById(R.id.iv_target_direction_right)).setColorFilter(getColor(R.color.ab_button_disabled));
            ((ImageView)findViewById(R.id.iv_target_direction_left)).setColorFilter(getColor(R.color.ab_blue_enabled));
        }else{
            ((ImageView)findViewById(R.id.iv_target_direction_right)).setColorFilter(getColor(R.color.ab_blue_enabled));
            ((ImageView)findViewById(R.id.iv_target_direction_left)).setColorFilter(getColor(R.color.ab_button_disabled));
        }

        Preferences.instance.saveSettings();
    }



    /**
     * With no selected target, this creates a new one instead. Solution, profile, date and
     * position are overwritten from DeviceData. The existing environment object is kept, and only
     * azimuth, inclination and latitude change in it. isManualTarget is not set here, unlike on
     * add.
     */
    private void editTargetFromDevice() {
        GPSTarget tgt = getSelectedTarget();

        if(tgt == null) {
            addNewTargetFromDevice();
            return;
        }

        tgt.solution = getDeviceSolution();

        tgt.profile = gp;
        tgt.setDate(LocalDateTime.now());

        tgt.targetLatitude = DeviceData.latitude;
        tgt.targetLongitude = 0.0;

        tgt.environment.azimuth = DeviceData.az;
        tgt.sourceDistance = DeviceData.rng;

        tgt.environment.inclination = DeviceData.inc;
        tgt.environment.latitude = DeviceData.latitude;
        tgt.sourceLongitude = 0.0;

        tgt.isManual = true;

        abSectorSelectorManager.save(tgt);

        refresh();

    }

    /**
     * targetList must be loaded before this runs. The new id is size + 1, so a list of 3 targets
     * gives id 4.
     */
    private void addNewTargetFromDevice() {

        // The cap is checked with ==, so the list is expected never to exceed 26. At exactly 26
        // nothing is added and the screen is not refreshed.
        if(targetList.size() == 26)
            return;

        Environment env = new Environment();
        env.loadDeviceData();

        Solution sln = getDeviceSolution();

        GPSTarget tgt = new GPSTarget(env);
        tgt.solution = sln;

        tgt.sectorGuid = abSectorSelectorManager.getActiveSector().id;
        tgt.id = targetList.size()+1;
        tgt.profile = gp;
        tgt.setDate(LocalDateTime.now());

        tgt.targetLatitude = DeviceData.latitude;
        tgt.targetLongitude = 0.0;

        tgt.environment.azimuth = DeviceData.az;
        tgt.sourceDistance = DeviceData.rng;

        tgt.environment.inclination = DeviceData.inc;
        tgt.environment.latitude = DeviceData.latitude;
        tgt.sourceLongitude = 0.0;

        tgt.isManual = true;
        tgt.isManualTarget = true;
        abSectorSelectorManager.save(tgt);

        refresh();

    }

    private void addNewTarget() {
        addNewTarget(true);
    }

    /**
     * When the active sector has no targets, a seed target with id 1 and a range-0 solution is
     * built in memory only and is never saved. The first saved target then gets id 2.
     */
    private void addNewTarget(boolean refresh) {
        Environment env = new Environment();
        env.loadPreferences();

        GPSTarget newTgt = new GPSTarget(env);
        GPSTarget lastTgt;

        List<GPSTarget> targets = abSectorSelectorManager.getActiveSector().targets;

        if (targets.size() > 0) {
            lastTgt = targets.get(targets.size()-1);
        } else {
            lastTgt = new GPSTarget(env);
            lastTgt.profile = (GunProfile) profileManager.getActive();
            Solution aSolution = null;
            aSolution = SolverService.CalculateBallistics(newTgt.profile, 0, env);
            lastTgt.solution = aSolution;

            lastTgt.setDate(LocalDateTime.now());

            lastTgt.targetLatitude = FieldGrabber.GetValue((TextView) findViewById(R.id.et_hud_lat), 12);
            lastTgt.targetLongitude = 0.0;

            lastTgt.environment.azimuth = FieldGrabber.GetValue((TextView) findViewById(R.id.et_hud_az), 12);
            lastTgt.sourceDistance = 0.0;

            lastTgt.environment.latitude = FieldGrabber.GetValue((TextView) findViewById(R.id.et_hud_lat), 12);
            lastTgt.sourceLongitude = 0.0;

            lastTgt.id=1;
        }

        // the new target is placed 100 units beyond the last one
        newTgt.solution = SolverService.CalculateBallistics( gp, lastTgt.solution.range + 100);

        // Id and distance follow the last target, e.g. last id 4 at range 300 gives id 5 at 400.
        newTgt.id = lastTgt.id + 1;
        newTgt.sectorGuid = abSectorSelectorManager.getActiveSector().id;
        newTgt.profile = gp;
        newTgt.setDate(LocalDateTime.now());
        newTgt.targetLatitude = FieldGrabber.GetValue((TextView) findViewById(R.id.et_hud_lat), 12);
        newTgt.targetLongitude = lastTgt.targetLongitude;

        newTgt.environment.azimuth = FieldGrabber.GetValue((TextView) findViewById(R.id.et_hud_az), 12);
        newTgt.sourceDistance = lastTgt.solution.range + 100;

        newTgt.environment.latitude = FieldGrabber.GetValue((TextView) findViewById(R.id.et_hud_lat), 12);
        newTgt.sourceLongitude = lastTgt.sourceLongitude;

        newTgt.environment.inclination = FieldGrabber.GetValue((TextView) findViewById(R.id.et_hud_inclination), 12);

        abSectorSelectorManager.save(newTgt);
        // The list is reloaded after saving, so targetList and later size-based ids include this
        // target. Passing refresh = false lets a caller add several targets before redrawing.
        reloadTargetList();
        if(refresh) refresh();

    }

    /**
     * Every tab is first dimmed and given a switching handler. The active tab is then highlighted,
     * and its handler is replaced so it only closes the submenu. This order matters because the
     * later setOnClickListener call overrides the earlier one.
     */
    @Override
    public void setSubMenu(ABMobileNavigationBaseActivity activity) {
        super.setSubMenu(activity);

        // Must run before the active-tab block below, since it sets currentSubMenuScreen from the
        // saved tab key.
        getCurrentSubMenuScreen();
        findViewById(R.id.ll_shoot_menu).setVisibility(View.VISIBLE);


        sub_nav_home = (LinearLayout) findViewById(R.id.ll_sub_nav_home);
        iv_sub_nav_home = (ImageView) findViewById(R.id.iv_sub_nav_home);
        iv_sub_nav_home.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_home = (TextView) findViewById(R.id.tv_sub_nav_home);
        tv_sub_nav_home.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_home_active = (View) findViewById(R.id.v_sub_nav_settings_home);
        v_sub_nav_home_active.setVisibility(View.INVISIBLE);

        sub_nav_hud = (LinearLayout) findViewById(R.id.sub_nav_hud);
        iv_sub_nav_hud = (ImageView) findViewById(R.id.iv_sub_nav_hud);
        iv_sub_nav_hud.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_hud = (TextView) findViewById(R.id.tv_sub_nav_hud);
        tv_sub_nav_hud.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_hud_active = (View) findViewById(R.id.v_sub_nav_hud_active);
        v_sub_nav_hud_active.setVisibility(View.INVISIBLE);

        sub_nav_remote = (LinearLayout) findViewById(R.id.sub_nav_remote);
        iv_sub_nav_remote = (ImageView) findViewById(R.id.iv_sub_nav_remote);
        iv_sub_nav_remote.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_remote = (TextView) findViewById(R.id.tv_sub_nav_remote);
        tv_sub_nav_remote.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_remote_active = (View) findViewById(R.id.v_sub_nav_remote_active);
        v_sub_nav_remote_active.setVisibility(View.INVISIBLE);

        sub_nav_target = (LinearLayout) findViewById(R.id.sub_nav_target);
        iv_sub_nav_target = (ImageView) findViewById(R.id.iv_sub_nav_target);
        iv_sub_nav_target.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_target = (TextView) findViewById(R.id.tv_sub_nav_target);
        tv_sub_nav_target.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_target = (View) findViewById(R.id.v_sub_nav_target);
        v_sub_nav_target.setVisibility(View.INVISIBLE);

        sub_nav_range = (LinearLayout) findViewById(R.id.sub_nav_range);
        iv_sub_nav_range = (ImageView) findViewById(R.id.iv_sub_nav_range);
        iv_sub_nav_range.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_range = (TextView) findViewById(R.id.tv_sub_nav_range);
        tv_sub_nav_range.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_range_active = (View) findViewById(R.id.v_sub_nav_range_active);
        v_sub_nav_range_active.setVisibility(View.INVISIBLE);

        sub_nav_graphs = (LinearLayout) findViewById(R.id.sub_nav_graphs);
        iv_sub_nav_graphs = (ImageView) findViewById(R.id.iv_sub_nav_graphs);
        iv_sub_nav_graphs.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_graphs = (TextView) findViewById(R.id.tv_sub_nav_graphs);
        tv_sub_nav_graphs.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_graphs_active = (View) findViewById(R.id.v_sub_nav_graphs_active);
        v_sub_nav_graphs_active.setVisibility(View.INVISIBLE);

        sub_nav_home.setOnClickListener(new HapticOnClickListener(view -> subNavHomeAction(activity)));

        sub_nav_hud.setOnClickListener(new HapticOnClickListener(view -> {
            // The key is saved so getCurrentSubMenuScreen restores this tab the next time the menu
            // is built.
            prefs.editPreferences().putString("SUBMENU_STRING", "SHOOT_MENU_TAB_HUD").apply();
            currentSubMenuScreen = SCREENS.HUD;
            isShowingSubMenu = false;
            showSubMenu();
            refresh();
        }));

        sub_nav_remote.setOnClickListener(new HapticOnClickListener(view -> {
            prefs.editPreferences().putString("SUBMENU_STRING", "SHOOT_MENU_TAB_REMOTE").apply();
            currentSubMenuScreen = SCREENS.HUD_REMOTE;
            isShowingSubMenu = false;
            showSubMenu();
            refresh();
        }));

        sub_nav_target.setOnClickListener(new HapticOnClickListener(view -> {
            prefs.editPreferences().putString("SUBMENU_STRING", "SHOOT_MENU_TAB_TARGET").apply();
            currentSubMenuScreen = SCREENS.TARGET;
            isShowingSubMenu = false;
            showSubMenu();
            refresh();
        }));

        sub_nav_range.setOnClickListener(new HapticOnClickListener(view -> {
            prefs.editPreferences().putString("SUBMENU_STRING", "SHOOT_MENU_TAB_TABLE").apply();
            currentSubMenuScreen = SCREENS.TABLE;
            isShowingSubMenu = false;
            showSubMenu();
            refresh();
        }));
        sub_nav_graphs.setOnClickListener(new HapticOnClickListener(view -> {
            prefs.editPreferences().putString("SUBMENU_STRING", "SHOOT_MENU_TAB_GRAPHS").apply();
            currentSubMenuScreen = SCREENS.GRAPHS;
            isShowingSubMenu = false;
            showSubMenu();
            refresh();
        }));
        sub_nav_support.setOnClickListener(new HapticOnClickListener(view -> {
            isShowingSubMenu = false;
            showSubMenu();
            Dialogs.create_confirmation_dialog(activity,
                    getString(R.string.support_dialog_title),
                    getString(R.string.support_dialog_text),
                    getString(R.string.support_email_button),
                    new OnPopupFinished() {
                        @Override
                        public void ValueChanged(int sender) {
                            // Only a positive sender sends the email. Zero or negative dismisses
                            // without action.
                            if (sender > 0) {
                                sendSupportEmail();
                            }
                        }
                    });
        }));

        // the active tab only closes the submenu
        if(currentSubMenuScreen == SCREENS.HUD){
            iv_sub_nav_hud.setColorFilter(getColor(R.color.c_white_50));
            tv_sub_nav_hud.setTextColor(getColor(R.color.c_white_50));
            v_sub_nav_hud_active.setVisibility(View.VISIBLE);
            sub_nav_hud.setOnClickListener(new HapticOnClickListener(view -> {
                isShowingSubMenu = false;
                showSubMenu();
            }));
        } else if(currentSubMenuScreen == SCREENS.HUD_REMOTE){
            iv_sub_nav_remote.setColorFilter(getColor(R.color.c_white_50));
            tv_sub_nav_remote.setTextColor(getColor(R.color.c_white_50));
            v_sub_nav_remote_active.setVisibility(View.VISIBLE);
            sub_nav_remote.setOnClickListener(new HapticOnClickListener(view -> {
                isShowingSubMenu = false;
                showSubMenu();
            }));
        } else if(currentSubMenuScreen == SCREENS.TARGET){
            iv_sub_nav_target.setColorFilter(getColor(R.color.c_white_50));
            tv_sub_nav_target.setTextColor(getColor(R.color.c_white_50));
            v_sub_nav_target.setVisibility(View.VISIBLE);
            sub_nav_target.setOnClickListener(new HapticOnClickListener(view -> {
                isShowingSubMenu = false;
                showSubMenu();
            }));
        } else if(currentSubMenuScreen == SCREENS.TABLE){
            iv_sub_nav_range.setColorFilter(getColor(R.color.c_white_50));
            tv_sub_nav_range.setTextColor(getColor(R.color.c_white_50));
            v_sub_nav_range_active.setVisibility(View.VISIBLE);
            sub_nav_range.setOnClickListener(new HapticOnClickListener(view -> {
                isShowingSubMenu = false;
                showSubMenu();
            }));
        } else if(currentSubMenuScreen == SCREENS.GRAPHS){
            iv_sub_nav_graphs.setColorFilter(getColor(R.color.c_white_50));
            tv_sub_nav_graphs.setTextColor(getColor(R.color.c_white_50));
            v_sub_nav_graphs_active.setVisibility(View.VISIBLE);
            sub_nav_graphs.setOnClickListener(new HapticOnClickListener(view -> {
                isShowingSubMenu = false;
                showSubMenu();
            }));
        }

        // Both branches set visibility explicitly because setSubMenu can run again after the
        // external view becomes usable or stops being usable.
        if(!canUseExternalView()){
            findViewById(R.id.v_device_spacer).setVisibility(View.GONE);
            findViewById(R.id.sub_nav_remote).setVisibility(View.GONE);
        } else {
            findViewById(R.id.v_device_spacer).setVisibility(View.VISIBLE);
            findViewById(R.id.sub_nav_remote).setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing key defaults to the HUD tab. An unknown string shows the hamburger icon and leaves
     * currentSubMenuScreen unchanged.
     */
    private void getCurrentSubMenuScreen() {
        String submenu =  prefs.preferences().getString("SUBMENU_STRING", "SHOOT_MENU_TAB_HUD");

        switch (submenu){
            case "SHOOT_MENU_TAB_HUD":
                iv_nav_center.setImageDrawable(getDrawable(R.drawable.ic_shoot));
                currentSubMenuScreen = SCREENS.HUD;
                break;
            case "SHOOT_MENU_TAB_REMOTE":
                iv_nav_center.setImageDrawable(getDrawable(R.drawable.ic_device_remote));
                currentSubMenuScreen = SCREENS.HUD_REMOTE;
                break;
            case "SHOOT_MENU_TAB_TARGET":
                iv_nav_center.setImageDrawable(getDrawable(R.drawable.nav_target));
                currentSubMenuScreen = SCREENS.TARGET;
                break;
            case "SHOOT_MENU_TAB_TABLE":
                iv_nav_center.setImageDrawable(getDrawable(R.drawable.nav_table));
                currentSubMenuScreen = SCREENS.TABLE;
                break;
            case "SHOOT_MENU_TAB_GRAPHS":
                iv_nav_center.setImageDrawable(getDrawable(R.drawable.ic_graphs));
                currentSubMenuScreen = SCREENS.GRAPHS;
                break;
            default:
                iv_nav_center.setImageDrawable(getDrawable(R.drawable.ic_hamburger));
                break;
        }

        iv_nav_center.setColorFilter(getColor(R.color.c_white_50));

    }
}
