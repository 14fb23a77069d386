package com.tellelio.appliedballistics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.recyclers.RangeCardRecyclerView;
import com.tellelio.appliedballistics.recyclers.TableCardStickyRecyclerView;
import com.tellelio.appliedballistics.recyclers.TargetsRecyclerView;
import com.tellelio.appliedballistics.speedtracker.models.STShot;
import com.github.mikephil.charting.charts.LineChart;
import com.telradex.common.ABCore;
import com.telradex.common.CTLicenseManager;
import com.telradex.common.Convert;
import com.telradex.common.Preferences;
import com.telradex.common.Reticle.ReticleView;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.core.SolverService;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HUDActivity extends ABMobileNavigationBaseActivity {

    EditText et_range_value;
    TextView tv_probability;
    TextView tv_elevation_unit;
    TextView tv_elevation_value;
    TextView tv_range_unit;
    TextView tv_wind1_unit;
    TextView tv_wind2_unit;
    TextView tv_windage1_value;
    TextView tv_windage2_value;
    TextView tv_lead_unit;
    TextView tv_lead_value;

    TextView tv_controls_solution, tv_controls_reticle, tv_controls_wez, tv_controls_a1, tv_controls_chrono, tv_controls_range_card, tv_controls_reticle_rc;
    LinearLayout ll_controls_solution, ll_controls_reticle, ll_controls_wez, ll_controls_a1, ll_controls_chrono, ll_controls_range_Card, ll_controls_reticle_rc, ll_controls_path, ll_controls_custom;
    FrameLayout ll_hud_main;

    View solution_active, reticle_active, wez_active, a1_active, chrono_active, range_card_active, reticle_rc_active, path_active, custom_active;
    ImageView iv_warning_inclination, iv_warning_temp, iv_warning_press, streamWindButton;

    ImageView iv_wind1, iv_wind2, iv_elevation, iv_lead;


    /**
     * While true, refresh returns without touching any view.
     */
    private boolean isEditingField = false;

    private GunProfile gp;

    /**
     * Each graph type carries its spinner label. toString returns that label, so anything that
     * shows the constant as text shows the label rather than the constant name.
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
        CUSTOM_GRAPH(String displayName) { this.displayName = displayName; }

        public String toString() {
            return displayName;
        }
    }
    CUSTOM_GRAPH selected_graph_type = CUSTOM_GRAPH.DRIFT;

    private CONTROLS active_control = CONTROLS.SOLUTION;


    private RecyclerView recyclerViewInsertionPoint;
    private TargetsRecyclerView targetsViewAdapter;
    private RangeCardRecyclerView pointViewAdapter;
    private TableCardStickyRecyclerView stickyViewAdapter;

    private List<Solution> rangeCardRows = new ArrayList<>();

    private int onCreateRefreshes = 0;
    private boolean preciseHolds = true;

    List<GPSTarget> targetList = null;

    private boolean showExpandedTable = false;

    private LineChart profileChart;

    /**
     * These are static and shared by every instance and adapter. An empty string and -1 mean no
     * highlighted row.
     */
    public static String lastHighlighted = "";
    public static String highlightRow = "";
    public static double lastHighlightedRange = -1;
    public static double highlightRowRange = -1;

    /**
     * Which controls are valid depends on the screen. The HUD uses SOLUTION, RETICLE, WEZ and A1.
     * The table and target screens use RETICLE or RANGE_CARD. The graphs screen uses PATH, CUSTOM
     * or CHRONO.
     */
    enum CONTROLS {
        SOLUTION,
        RETICLE,
        WEZ,
        A1,
        RANGE_CARD, TARGET, CHRONO, PATH, CUSTOM
    }

    /**
     * Set once the custom chart spinner has been configured. It is never cleared in this class.
     */
    private boolean didSetSpinner = false;

    /**
     * Rebuilds the visible screen from the active profile, the environment and the current
     * submenu. Pass true for refreshTargetTable to rebuild the target card from scratch on the
     * target screen.
     */
    public void refresh(boolean refreshTargetTable) {
        // A refresh rewrites most fields, including the range text. While a field is being edited
        // the whole refresh is skipped so it doesn't overwrite the edit in progress.
        if (isEditingField)
            return;

        if (gp == null) {
            // The profile is fetched only while gp is null. Later refreshes keep using the same
            // profile object until gp is cleared.
            this.gp = (GunProfile) profileManager.getActive();
        }

        // Read on every refresh so a changed preference applies on the next redraw. Defaults to
        // true when the key has never been stored.
        preciseHolds = prefs.getPreferences().preferences().getBoolean("KEY_HOLD_PRECISE", true);

            onCreateRefreshes++;
            Environment env = getEnvironment();

            // Both supported brands count here, and only while Bluetooth reports connected. An
            // active but disconnected device gives false.
            boolean isKestrel = BluetoothLeService.activeDevice != null && ((BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL ||
                BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.CALYPSO
            ) && BluetoothLeService.btConnected);

            if (BluetoothLeService.activeDevice != null) {
                // The icon is chosen whenever a device is set, even while disconnected. Type 7
                // gets the Kestrel icon and every other type the Calypso one. Whether the icon is
                // visible is decided further down by isKestrel.
                if (BluetoothLeService.activeDevice.deviceType == 7) {
                    ((ImageView) findViewById(R.id.iv_stream_wind)).setImageResource(R.drawable.ic_kestrel);
                } else {
                    ((ImageView) findViewById(R.id.iv_stream_wind)).setImageResource(R.drawable.ic_calypso);
                }
            }

            // When streaming from a connected device, the device readings replace the wind speeds
            // and direction in env before any solution is computed. The wind inputs are disabled
            // so hand-entered values cannot compete with the stream. When streaming is off or no
            // device is connected, the inputs are re-enabled on every refresh.
            if (Preferences.stream_wind && isKestrel) {
                env.windspeed = DeviceData.ws1;
                env.windspeed2 = DeviceData.ws2;
                env.winddirection = DeviceData.wd;
                disableEditText(R.id.ll_hud_ws1, R.id.et_hud_ws1, R.id.et_hud_ws1_unit);
                disableEditText(R.id.ll_hud_ws2, R.id.et_hud_ws2, R.id.et_hud_ws2_unit);
            } else {
                enableEditText(R.id.ll_hud_ws1, R.id.et_hud_ws1, R.id.et_hud_ws1_unit);
                enableEditText(R.id.ll_hud_ws2, R.id.et_hud_ws2, R.id.et_hud_ws2_unit);
            }

            if (BluetoothLeService.btConnected) {
                ((ImageView) findViewById(R.id.iv_hud_bt_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
            } else {
                ((ImageView) findViewById(R.id.iv_hud_bt_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
            }

            if (isKestrel) {
                findViewById(R.id.iv_stream_wind).setVisibility(View.VISIBLE);
                findViewById(R.id.v_stream_wind_gap).setVisibility(View.VISIBLE);
                if (Preferences.stream_wind)
                    streamWindButton.setColorFilter(getColor(R.color.ab_blue_enabled));
                else
                    streamWindButton.setColorFilter(getColor(R.color.menu_disabled));
            } else {
                findViewById(R.id.iv_stream_wind).setVisibility(View.GONE);
                findViewById(R.id.v_stream_wind_gap).setVisibility(View.GONE);
            }
            //Make sure device is available, or move back to HUD regular
            if (!deviceDetailsSaved() && currentSubMenuScreen == SCREENS.HUD_REMOTE) {
                // With no saved device details the remote screen cannot be shown. The stored
                // submenu is switched back to the HUD so later launches also open there. This must
                // run before setupNavigation and the screen branches below, which read
                // currentSubMenuScreen.
                prefs.editPreferences().putString("SUBMENU_STRING", "SHOOT_MENU_TAB_HUD").apply();
                currentSubMenuScreen = ABMobileNavigationBaseActivity.SCREENS.HUD;
            }

            // Runs after the remote fallback so the navigation reflects the corrected screen.
            setupNavigation(currentMenuScreen, this);
            setSubMenu(this);

            ABCore.corem.abm_init_ballistics();
            Solution sol = SolverService.CalculateBallistics(gp, Preferences.range, env);

            // The second wind solution reuses every input except speed, replacing windspeed with
            // windspeed2 on a copy so env keeps both values. For example, with ws1 10 and ws2 12,
            // sol solves with 10 and sol2 with 12. Only sol2.windage is read, for the second
            // windage fields.
            Environment env2 = env.copy();
            env2.windspeed =env2.windspeed2;
            Solution sol2 = SolverService.CalculateBallistics(gp, Preferences.range, env2);

            // The WEZ solution is computed from sol before the next line changes sol.lead, so it
            // receives the lead as the solver returned it. Moving the conversion above this call
            // would hand it the value in mils instead.
            Solution wezSolution = SolverService.calculateWezBallistics(gp, env, Preferences.range, buildConfidenceLevelArray(), Preferences.target_type, getShapeDimensions(), sol);
            // From here on sol.lead holds mils at sol.range. The solution panel may negate it
            // again further down, and the same object is finally passed to
            // refreshBottomControlDisplay.
            sol.lead = Convert.inches2mils(sol.lead, sol.range);

            if (currentSubMenuScreen == SCREENS.HUD_REMOTE) {
                ((TextView) findViewById(R.id.tv_hud_mode_name)).setText(getDeviceLevelString(true));
            } else {
                ((TextView) findViewById(R.id.tv_hud_mode_name)).setText(getLicenseLevel(true));
            }

            // Every panel, highlight, text colour and active marker is reset first. The branch for
            // the current screen and control then turns exactly one back on, so nothing from the
            // previous control stays visible.
            findViewById(R.id.hud_extra_data).setVisibility(View.GONE);
            findViewById(R.id.hud_control_solution).setVisibility(View.GONE);
            findViewById(R.id.hud_control_reticle).setVisibility(View.GONE);
            findViewById(R.id.hud_control_wez).setVisibility(View.GONE);
            findViewById(R.id.hud_control_a1).setVisibility(View.GONE);
            findViewById(R.id.table_control_range_card).setVisibility(View.GONE);
            findViewById(R.id.hud_control_graphs).setVisibility(View.GONE);

            ll_controls_solution.setBackground(getDrawable(com.telradex.common.R.color.colorTransparent));
            ll_controls_reticle.setBackgroundColor(getColor(com.telradex.common.R.color.colorTransparent));
            ll_controls_wez.setBackgroundColor(getColor(com.telradex.common.R.color.colorTransparent));
            ll_controls_a1.setBackgroundColor(getColor(com.telradex.common.R.color.colorTransparent));
            ll_controls_range_Card.setBackgroundColor(getColor(com.telradex.common.R.color.colorTransparent));
            ll_controls_reticle_rc.setBackgroundColor(getColor(com.telradex.common.R.color.colorTransparent));
            ll_controls_chrono.setBackgroundColor(getColor(android.R.color.transparent));
            ll_controls_path.setBackgroundColor(getColor(android.R.color.transparent));
            ll_controls_custom.setBackgroundColor(getColor(android.R.color.transparent));

            //show the chrono button when speedtracker is active or there's previous st data
            boolean showChrono = BluetoothLeService.isSpeedtrackerDevice() || !speedtrackerManager.getStages(gp).isEmpty();
            findViewById(R.id.ll_controls_chrono).setVisibility(showChrono ? View.VISIBLE : View.GONE);

            tv_controls_solution.setTextColor(getColor(R.color.c_70_40));
            tv_controls_reticle.setTextColor(getColor(R.color.c_70_40));
            tv_controls_wez.setTextColor(getColor(R.color.c_70_40));
            tv_controls_a1.setTextColor(getColor(R.color.c_70_40));
            tv_controls_range_card.setTextColor(getColor(R.color.c_70_40));
            tv_controls_reticle_rc.setTextColor(getColor(R.color.c_70_40));
            tv_controls_chrono.setTextColor(getColor(R.color.c_70_40));


            solution_active.setVisibility(View.INVISIBLE);
            reticle_active.setVisibility(View.INVISIBLE);
            wez_active.setVisibility(View.INVISIBLE);
            a1_active.setVisibility(View.INVISIBLE);
            reticle_rc_active.setVisibility(View.INVISIBLE);
            range_card_active.setVisibility(View.INVISIBLE);
            chrono_active.setVisibility(View.INVISIBLE);
            path_active.setVisibility(View.INVISIBLE);
            custom_active.setVisibility(View.INVISIBLE);

            findViewById(R.id.control_row_hud).setVisibility(View.GONE);
            findViewById(R.id.control_row_table).setVisibility(View.GONE);
            findViewById(R.id.control_row_graphs).setVisibility(View.GONE);
            findViewById(R.id.iv_add_target).setVisibility(View.GONE);
            findViewById(R.id.iv_rc_settings).setVisibility(View.INVISIBLE);
            findViewById(R.id.hud_remote_view).setVisibility(View.GONE);
            findViewById(R.id.ll_hud_main).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_bottom_control_nav).setVisibility(View.VISIBLE);
            findViewById(R.id.sv_bottom_control).setVisibility(View.VISIBLE);

            // The highlight fields are static, so a highlight would survive leaving the screen.
            // The target highlight is cleared whenever the target screen is not showing, and the
            // adapters are notified so rows redraw unhighlighted.
            if (currentSubMenuScreen != SCREENS.TARGET) {
                lastHighlighted = "";
                highlightRow = "";
                targetsViewAdapter.notifyDataSetChanged();
                pointViewAdapter.notifyDataSetChanged();
                stickyViewAdapter.notifyDataSetChanged();
            }
            // Same rule for range highlights: -1 means none, and it is cleared whenever the table
            // screen is not showing.
            if (currentSubMenuScreen != SCREENS.TABLE) {
                lastHighlightedRange = -1;
                highlightRowRange = -1;
                targetsViewAdapter.notifyDataSetChanged();
                pointViewAdapter.notifyDataSetChanged();
                stickyViewAdapter.notifyDataSetChanged();
            }

            if (currentSubMenuScreen == SCREENS.HUD) {
                showExpandedTable = false;
                modifyUIForExpandedTable();

                // Table and graph controls have no panel on the HUD screen, so they fall back to
                // the solution panel.
                if (active_control == CONTROLS.RANGE_CARD || active_control == CONTROLS.TARGET || active_control == CONTROLS.PATH || active_control == CONTROLS.CUSTOM)
                    active_control = CONTROLS.SOLUTION;

                findViewById(R.id.control_row_hud).setVisibility(View.VISIBLE);
                findViewById(R.id.control_row_table).setVisibility(View.GONE);
                // A reticle id of zero or less means the profile has none, and the placeholder is
                // shown in place of the reticle view.
                if (gp.reticleID <= 0) {
                    findViewById(R.id.rv_reticle).setVisibility(View.GONE);
                    findViewById(R.id.ret_no_ret).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.rv_reticle).setVisibility(View.VISIBLE);
                    findViewById(R.id.ret_no_ret).setVisibility(View.GONE);
                }

                findViewById(R.id.hud_control_solution).setVisibility(View.GONE);
                findViewById(R.id.hud_control_reticle).setVisibility(View.GONE);
                findViewById(R.id.hud_control_wez).setVisibility(View.GONE);
                findViewById(R.id.hud_control_a1).setVisibility(View.GONE);
                findViewById(R.id.table_control_range_card).setVisibility(View.GONE);
                findViewById(R.id.hud_control_speedtracker_graph).setVisibility(View.GONE);
                findViewById(R.id.hud_control_mv_calibration).setVisibility(View.GONE);
                findViewById(R.id.hud_control_dsf_calibration).setVisibility(View.GONE);
                findViewById(R.id.hud_control_cdf_calibration).setVisibility(View.GONE);

                ll_controls_solution.setBackgroundColor(getColor(com.telradex.common.R.color.colorTransparent));
                ll_controls_reticle.setBackgroundColor(getColor(com.telradex.common.R.color.colorTransparent));
                ll_controls_wez.setBackgroundColor(getColor(com.telradex.common.R.color.colorTransparent));
                ll_controls_a1.setBackgroundColor(getColor(com.telradex.common.R.color.colorTransparent));
                ll_controls_chrono.setBackgroundColor(getColor(com.telradex.common.R.color.colorTransparent));

                tv_controls_solution.setTextColor(getColor(R.color.c_70_40));
                tv_controls_reticle.setTextColor(getColor(R.color.c_70_40));
                tv_controls_wez.setTextColor(getColor(R.color.c_70_40));
                tv_controls_a1.setTextColor(getColor(R.color.c_70_40));
                tv_controls_chrono.setTextColor(getColor(R.color.c_70_40));

                solution_active.setVisibility(View.INVISIBLE);
                reticle_active.setVisibility(View.INVISIBLE);
                wez_active.setVisibility(View.INVISIBLE);
                a1_active.setVisibility(View.INVISIBLE);
                chrono_active.setVisibility(View.INVISIBLE);

                // The warning icons are hidden first so they disappear once values return to
                // normal. A colour is set only when an icon becomes visible.
                if (active_control == CONTROLS.SOLUTION) {
                    iv_warning_inclination.setVisibility(View.INVISIBLE);
                    iv_warning_temp.setVisibility(View.INVISIBLE);
                    iv_warning_press.setVisibility(View.INVISIBLE);
                    // Inclination beyond ±10 shows the warning, and beyond ±25 it turns red. For
                    // example, 18 gives the marginal colour and -30 gives red.
                    if (env.inclination > 10 || env.inclination < -10) {
                        iv_warning_inclination.setVisibility(View.VISIBLE);
                        if (env.inclination > 25 || env.inclination < -25)
                            iv_warning_inclination.setColorFilter(getColor(R.color.ab_red_60));
                        else
                            iv_warning_inclination.setColorFilter(getColor(R.color.sg_marginal_stability));
                    }
                    // Temperature above 100 or below 32 shows the warning. Above 110 it is red
                    // with the plus icon, between 100 and 110 it is marginal. Below 15 it uses the
                    // frozen colour, and from 15 to 32 the cold colour, both with the minus icon.
                    // For example, 105 gives plus and marginal, and 10 gives minus and frozen.
                    if (env.temperature > 100 || env.temperature < 32) {
                        iv_warning_temp.setVisibility(View.VISIBLE);
                        if (env.temperature > 100) {
                            if (env.temperature > 110) iv_warning_temp.setColorFilter(getColor(R.color.ab_red_60));
                            else iv_warning_temp.setColorFilter(getColor(R.color.sg_marginal_stability));
                            iv_warning_temp.setImageDrawable(getDrawable(R.drawable.ic_warning_temperature_plus));
                        } else {
                            if (env.temperature < 15) iv_warning_temp.setColorFilter(getColor(R.color.temp_frozen));
                            else iv_warning_temp.setColorFilter(getColor(R.color.temp_cold));
                            iv_warning_temp.setImageDrawable(getDrawable(R.drawable.ic_warning_temperature_minus));
                        }
                    }
                    // Pressure outside 20 to 30 shows the warning, and above 31 or below 15 it is
                    // red. For example, 30.5 is marginal and 14 is red.
                    if (env.pressure > 30 || env.pressure < 20) {
                        iv_warning_press.setVisibility(View.VISIBLE);
                        if (env.pressure > 31 || env.pressure < 15)
                            iv_warning_press.setColorFilter(getColor(R.color.ab_red_60));
                        else
                            iv_warning_press.setColorFilter(getColor(R.color.sg_marginal_stability));
                    }

                    findViewById(R.id.hud_control_solution).setVisibility(View.VISIBLE);
                    ll_hud_main.setBackground(getDrawable(R.drawable.ab_shoot_main_card_1));
                    ll_controls_solution.setBackground(getDrawable(R.drawable.ab_shoot_control_active));
                    tv_controls_solution.setTextColor(getColor(R.color.c_80_white));
                    solution_active.setVisibility(View.VISIBLE);

                    findViewById(R.id.hud_extra_data).setVisibility(View.VISIBLE);


                    // Hold types 1 and 2 use format code 14 for elevation and 15 for windage and
                    // lead, with hash formatting only for type 2. Any other hold type uses code 5.
                    // Arrows are shown only for type 0.
                    boolean asHash = (Preferences.hold_type == 2);

                    FieldFormatter.UpdateUnits(tv_elevation_unit, 33, gp.scopeUnits);
                    if (Preferences.hold_type == 1 || Preferences.hold_type == 2)
                        FieldFormatter.Update(((TextView) findViewById(R.id.tv_elevation_value)), sol.elevation, 14, asHash, preciseHolds, Preferences.range);
                    else
                        FieldFormatter.Update(((TextView) findViewById(R.id.tv_elevation_value)), sol.elevation, 5, asHash, preciseHolds, Preferences.range);


                    iv_elevation.setVisibility(View.GONE);
                    if (Preferences.hold_type == 0) {
                        iv_elevation.setVisibility(View.VISIBLE);
                        // Zero elevation counts as up, so only a positive value shows the down
                        // arrow.
                        if (sol.elevation <= 0)
                            iv_elevation.setImageDrawable(getDrawable(R.drawable.sol_arrow_up));
                        else
                            iv_elevation.setImageDrawable(getDrawable(R.drawable.sol_arrow_down));
                    }


                    FieldFormatter.UpdateUnits(tv_wind1_unit, 33, gp.scopeUnits);
                    if (Preferences.hold_type == 1 || Preferences.hold_type == 2)
                        FieldFormatter.Update(((TextView) findViewById(R.id.tv_windage1_value)), sol.windage, 15, asHash, preciseHolds, Preferences.range);
                    else
                        FieldFormatter.Update(((TextView) findViewById(R.id.tv_windage1_value)), sol.windage, 5, asHash, preciseHolds, Preferences.range);


                    FieldFormatter.UpdateUnits(tv_wind2_unit, 33, gp.scopeUnits);
                    if (Preferences.hold_type == 1 || Preferences.hold_type == 2)
                        FieldFormatter.Update(((TextView) findViewById(R.id.tv_windage2_value)), sol2.windage, 15, asHash, preciseHolds, Preferences.range);
                    else
                        FieldFormatter.Update(((TextView) findViewById(R.id.tv_windage2_value)), sol2.windage, 5, asHash, preciseHolds, Preferences.range);

                    iv_wind1.setVisibility(View.GONE);
                    iv_wind2.setVisibility(View.GONE);

                    if (Preferences.hold_type == 0) {
                        iv_wind1.setVisibility(View.VISIBLE);
                        iv_wind2.setVisibility(View.VISIBLE);
                        // Negative windage shows the right arrow. Zero or positive shows the left
                        // arrow. The same rule applies to the second wind.
                        if (sol.windage < 0)
                            iv_wind1.setImageDrawable(getDrawable(R.drawable.sol_arrow_right));
                        else
                            iv_wind1.setImageDrawable(getDrawable(R.drawable.sol_arrow_left));
                        if (sol2.windage < 0)
                            iv_wind2.setImageDrawable(getDrawable(R.drawable.sol_arrow_right));
                        else
                            iv_wind2.setImageDrawable(getDrawable(R.drawable.sol_arrow_left));
                    }

                    FieldFormatter.UpdateUnits(((TextView) findViewById(R.id.tv_lead_unit)), 33);
                    // This negation runs after the mils conversion and only when the solution
                    // panel is drawn. On every other screen sol.lead keeps the sign of the
                    // conversion when it reaches refreshBottomControlDisplay.
                    if (Preferences.targetDirection == 0)
                        sol.lead = sol.lead * -1;

                    if (Preferences.hold_type == 1 || Preferences.hold_type == 2)
                        FieldFormatter.Update(((TextView) findViewById(R.id.tv_lead_value)), sol.lead, 15, asHash, preciseHolds, Preferences.range);
                    else
                        FieldFormatter.Update(((TextView) findViewById(R.id.tv_lead_value)), sol.lead, 5, asHash, preciseHolds, Preferences.range);


                    iv_lead.setVisibility(View.GONE);
                    if (Preferences.hold_type == 0) {
                        iv_lead.setVisibility(View.VISIBLE);
                        // The lead arrow follows targetDirection alone: 1 shows right and any
                        // other value shows left, whatever sign sol.lead has.
                        if (Preferences.targetDirection == 1)
                            iv_lead.setImageDrawable(getDrawable(R.drawable.sol_arrow_right));
                        else
                            iv_lead.setImageDrawable(getDrawable(R.drawable.sol_arrow_left));
                    }

                    // The large probability text uses the WEZ solution's pHit, while the
                    // extra-data field below uses sol.pHit.
                    if (CTLicenseManager.isABProOrGreater()) {
                        tv_probability.setVisibility(View.VISIBLE);
                        tv_probability.setText(String.format(Locale.US, getString(R.string.phit), wezSolution.pHit));
                        FieldFormatter.pHitTextColor(tv_probability, wezSolution.pHit);
                    } else {
                        tv_probability.setVisibility(View.INVISIBLE);
                    }

                    FieldFormatter.Update(et_range_value, Preferences.range, 7);
                    FieldFormatter.UpdateUnits(tv_range_unit, 7);
                    // The formatter's unit text is upper-cased after it is written, so it must run
                    // after UpdateUnits.
                    tv_range_unit.setText(tv_range_unit.getText().toString().toUpperCase());

                    FieldFormatter.UpdateWithUnits(((TextView) findViewById(R.id.tv_more_range)), Preferences.range, 7);

                    ((TextView) findViewById(R.id.tv_more_phit)).setText(String.format(Locale.US, getString(R.string.phit), sol.pHit));

                    //Pro feature

                    if (CTLicenseManager.isABProOrGreater()) {
                        findViewById(R.id.ll_more_phit).setVisibility(View.VISIBLE);
                        FieldFormatter.UpdateWithUnits(((TextView) findViewById(R.id.tv_more_phit)), sol.pHit, 11);
                        FieldFormatter.pHitTextColor((TextView) findViewById(R.id.tv_more_phit), sol.pHit);
                    } else {
                        findViewById(R.id.ll_more_phit).setVisibility(View.GONE);
                    }


                    // Stability is recomputed from the current temperature and pressure on every
                    // refresh.
                    double sg = gp.getStabilityFactor(env.temperature, env.pressure);
                    ((TextView) findViewById(R.id.tv_more_sg)).setText(String.format(Locale.US, "%1.2f", sg));
                    ((TextView) findViewById(R.id.tv_more_sg)).setTextColor(getSgColor(sg));
                    FieldFormatter.Update(((TextView) findViewById(R.id.tv_tof)), sol.tof, 27, "%1.2f");
                    FieldFormatter.Update(((TextView) findViewById(R.id.tv_tof_more)), sol.tof, 27, "%1.2f");
                    FieldFormatter.UpdateWithUnits(((TextView) findViewById(R.id.tv_energy)), sol.energy, 16);
                    FieldFormatter.UpdateWithUnits(((TextView) findViewById(R.id.tv_energy_more)), sol.energy, 16);
                    FieldFormatter.UpdateWithUnits(((TextView) findViewById(R.id.tv_velocity)), sol.velocity, 9);
                    FieldFormatter.UpdateWithUnits(((TextView) findViewById(R.id.tv_velocity_more)), sol.velocity, 9);
                    FieldFormatter.Update(((TextView) findViewById(R.id.tv_mach)), sol.mach, 27, "%1.2f");
                    FieldFormatter.Update(((TextView) findViewById(R.id.tv_mach_more)), sol.mach, 27, "%1.2f");

                    // A flag value other than 1 shows "OFF" instead of a value. The same applies
                    // to aerodynamic jump and coriolis.
                    if (Preferences.sd_on == 1)
                        customFormatHold((TextView) findViewById(R.id.tv_sd_more), sol.spinDrift, true, sol.range);
                    else
                        ((TextView) findViewById(R.id.tv_sd_more)).setText("OFF");

                    if (Preferences.adj_on == 1)
                        customFormatHold((TextView) findViewById(R.id.tv_aero_j_more), sol.aerodynamicJump, false, sol.range);
                    else
                        ((TextView) findViewById(R.id.tv_aero_j_more)).setText("OFF");

                    if (Preferences.hcor_on == 1) {
                        customFormatHold((TextView) findViewById(R.id.tv_hcor_more), sol.coriolisDrift, true, sol.range);
                        customFormatHold((TextView) findViewById(R.id.tv_vcor_more), sol.coriolisDrop, false, sol.range);
                    } else {
                        ((TextView) findViewById(R.id.tv_hcor_more)).setText("OFF");
                        ((TextView) findViewById(R.id.tv_vcor_more)).setText("OFF");
                    }

                    // Trace is formatted against the maximum-ordinate range, not the target range.
                    customFormatHold((TextView) findViewById(R.id.tv_trace), sol.trace, false, sol.maxOrdRange);
                    FieldFormatter.Update(((TextView) findViewById(R.id.tv_maxord)), sol.maxOrd, 8);
                    FieldFormatter.Update(((TextView) findViewById(R.id.tv_maxord_range)), sol.maxOrdRange, 7);


                } else if (active_control == CONTROLS.RETICLE) {
                    findViewById(R.id.hud_control_reticle).setVisibility(View.VISIBLE);
                    ll_hud_main.setBackground(getDrawable(R.drawable.ab_shoot_main_card));
                    ll_controls_reticle.setBackground(getDrawable(R.drawable.ab_shoot_control_active));
                    tv_controls_reticle.setTextColor(getColor(R.color.c_80_white));
                    reticle_active.setVisibility(View.VISIBLE);
                    drawReticleDisplay(gp.reticleID, ((ReticleView) findViewById(R.id.rv_reticle)), gp, sol.range, sol, env);
                } else if (active_control == CONTROLS.WEZ) {
                    findViewById(R.id.hud_control_solution).setVisibility(View.GONE);
                    findViewById(R.id.hud_control_wez).setVisibility(View.VISIBLE);
                    ll_hud_main.setBackground(getDrawable(R.drawable.ab_shoot_main_card_4));
                    ll_controls_wez.setBackground(getDrawable(R.drawable.ab_shoot_control_active));
                    tv_controls_wez.setTextColor(getColor(R.color.c_80_white));
                    wez_active.setVisibility(View.VISIBLE);


                    // Without the Pro licence the upgrade panel is shown and its button opens the
                    // subscription modal. With it the listener is cleared, so the hidden button
                    // does nothing.
                    if (!CTLicenseManager.isABProOrGreater()) {
                        findViewById(R.id.ll_upgrade_wez).setVisibility(View.VISIBLE);
                        findViewById(R.id.wez_upgrade).setOnClickListener(new HapticOnClickListener(v -> displaySubscriptionModal()));
                        findViewById(R.id.wez_extras).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.ll_upgrade_wez).setVisibility(View.GONE);
                        findViewById(R.id.wez_upgrade).setOnClickListener(null);
                        findViewById(R.id.wez_extras).setVisibility(View.VISIBLE);

                        FieldFormatter.UpdateWithUnits(((TextView) findViewById(R.id.wez_tv_phit)), wezSolution.pHit, 11);
                        FieldFormatter.UpdateWithUnits(((TextView) findViewById(R.id.wez_tv_energy)), sol.energy, 16);
                        FieldFormatter.UpdateWithUnits(((TextView) findViewById(R.id.wez_tv_ele)), sol.elevation, 5);
                        FieldFormatter.UpdateWithUnits(((TextView) findViewById(R.id.wez_tv_wd1)), sol.windage, 5);
                        FieldFormatter.UpdateWithUnits(((TextView) findViewById(R.id.wez_tv_wd2)), sol2.windage, 5);


                        boolean asHash2 = (Preferences.hold_type == 2);
                        if (Preferences.hold_type == 1 || Preferences.hold_type == 2) {
                            FieldFormatter.Update(((TextView) findViewById(R.id.wez_tv_ele)), sol.elevation, 14, asHash2, preciseHolds, Preferences.range);
                            FieldFormatter.Update(((TextView) findViewById(R.id.wez_tv_wd1)), sol.windage, 15, asHash2, preciseHolds, Preferences.range);
                            FieldFormatter.Update(((TextView) findViewById(R.id.wez_tv_wd2)), sol2.windage, 15, asHash2, preciseHolds, Preferences.range);
                        } else {
                            FieldFormatter.Update(((TextView) findViewById(R.id.wez_tv_ele)), sol.elevation, 5, asHash2, preciseHolds, Preferences.range);
                            FieldFormatter.Update(((TextView) findViewById(R.id.wez_tv_wd1)), sol.windage, 5, asHash2, preciseHolds, Preferences.range);
                            FieldFormatter.Update(((TextView) findViewById(R.id.wez_tv_wd2)), sol2.windage, 5, asHash2, preciseHolds, Preferences.range);
                        }

                        ImageView wez_iv_ele = findViewById(R.id.wez_iv_ele);
                        ImageView wez_iv_wd1 = findViewById(R.id.wez_iv_wd1);
                        ImageView wez_iv_wd2 = findViewById(R.id.wez_iv_wd2);

                        wez_iv_ele.setVisibility(View.GONE);
                        wez_iv_wd1.setVisibility(View.GONE);
                        wez_iv_wd2.setVisibility(View.GONE);

                        if (Preferences.hold_type == 0) {
                            wez_iv_ele.setVisibility(View.VISIBLE);
                            wez_iv_wd1.setVisibility(View.VISIBLE);
                            wez_iv_wd2.setVisibility(View.VISIBLE);
                            if (sol.elevation <= 0)
                                wez_iv_ele.setImageDrawable(getDrawable(R.drawable.sol_arrow_up));
                            else
                                wez_iv_ele.setImageDrawable(getDrawable(R.drawable.sol_arrow_down));
                            if (sol.windage < 0)
                                wez_iv_wd1.setImageDrawable(getDrawable(R.drawable.sol_arrow_right));
                            else
                                wez_iv_wd1.setImageDrawable(getDrawable(R.drawable.sol_arrow_left));
                            if (sol2.windage < 0)
                                wez_iv_wd2.setImageDrawable(getDrawable(R.drawable.sol_arrow_right));
                            else
                                wez_iv_wd2.setImageDrawable(getDrawable(R.drawable.sol_arrow_left));
                        }
                    }
                    // The WEZ image is set whether or not the licence allows the extra figures.
                    setWezImage(wezSolution);
                } else if (active_control == CONTROLS.A1) {
                    findViewById(R.id.hud_control_a1).setVisibility(View.VISIBLE);
                    ll_hud_main.setBackground(getDrawable(R.drawable.ab_shoot_main_card_4));
                    ll_controls_a1.setBackground(getDrawable(R.drawable.ab_shoot_control_active));
                    tv_controls_a1.setTextColor(getColor(R.color.c_80_white));
                    a1_active.setVisibility(View.VISIBLE);
                }

            } else if (currentSubMenuScreen == SCREENS.HUD_REMOTE) {
                //update the bluetooth device info
                findViewById(R.id.hud_remote_view).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_hud_main).setVisibility(View.GONE);
                findViewById(R.id.control_row_hud).setVisibility(View.GONE);
                findViewById(R.id.control_row_table).setVisibility(View.GONE);
                // INVISIBLE keeps the nav bar's space in the layout, while the scroll view is
                // removed entirely.
                findViewById(R.id.ll_bottom_control_nav).setVisibility(View.INVISIBLE);
                findViewById(R.id.sv_bottom_control).setVisibility(View.GONE);
                refreshRemoteViewFields();


            } else if (currentSubMenuScreen == SCREENS.TABLE) {

                // The same control label is shared with the target screen, which sets it to
                // "Target Card". It is rewritten on each refresh for the current screen.
                tv_controls_range_card.setText("Range Card");
                modifyUIForExpandedTable();

                findViewById(R.id.control_row_table).setVisibility(View.VISIBLE);
                findViewById(R.id.iv_rc_settings).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_current_sector).setVisibility(View.INVISIBLE);

                configureHeaders();

                if (gp.reticleID <= 0) {
                    findViewById(R.id.rv_reticle).setVisibility(View.GONE);
                    findViewById(R.id.ret_no_ret).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.rv_reticle).setVisibility(View.VISIBLE);
                    findViewById(R.id.ret_no_ret).setVisibility(View.GONE);
                }

                // On the table screen only the reticle and range card controls exist. Any other
                // remembered control becomes RANGE_CARD.
                if (active_control == CONTROLS.RETICLE) {
                    ll_hud_main.setBackground(getDrawable(R.drawable.ab_shoot_main_card_4));
                    findViewById(R.id.hud_control_reticle).setVisibility(View.VISIBLE);
                    ll_controls_reticle_rc.setBackground(getDrawable(R.drawable.ab_shoot_control_active));
                    tv_controls_reticle_rc.setTextColor(getColor(R.color.c_80_white));
                    reticle_rc_active.setVisibility(View.VISIBLE);
                    generateRangeCard(env, false);
                    drawReticleDisplay(gp.reticleID, ((ReticleView) findViewById(R.id.rv_reticle)), gp, rangeCardRows, false, env);
                } else {
                    active_control = CONTROLS.RANGE_CARD;
                    ll_hud_main.setBackground(getDrawable(R.drawable.ab_shoot_main_card_1));
                    findViewById(R.id.table_control_range_card).setVisibility(View.VISIBLE);
                    ll_controls_range_Card.setBackground(getDrawable(R.drawable.ab_shoot_control_active));
                    tv_controls_range_card.setTextColor(getColor(R.color.c_80_white));
                    range_card_active.setVisibility(View.VISIBLE);
                    generateRangeCard(env, true);
                    recyclerViewInsertionPoint.setAdapter(pointViewAdapter);

                }
            } else if (currentSubMenuScreen == SCREENS.TARGET) {
                modifyUIForExpandedTable();
                tv_controls_range_card.setText("Target Card");

                configureHeaders();

                if (gp.reticleID <= 0) {
                    findViewById(R.id.rv_reticle).setVisibility(View.GONE);
                    findViewById(R.id.ret_no_ret).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.rv_reticle).setVisibility(View.VISIBLE);
                    findViewById(R.id.ret_no_ret).setVisibility(View.GONE);
                }

                if (active_control == CONTROLS.RETICLE) {
                    ll_hud_main.setBackground(getDrawable(R.drawable.ab_shoot_main_card_4));
                    findViewById(R.id.hud_control_reticle).setVisibility(View.VISIBLE);
                    ll_controls_reticle_rc.setBackground(getDrawable(R.drawable.ab_shoot_control_active));
                    tv_controls_reticle_rc.setTextColor(getColor(R.color.c_80_white));
                    reticle_rc_active.setVisibility(View.VISIBLE);
                    generateTargetCard(false);
                    // The reticle is drawn only when targets exist, using their solutions in list
                    // order. With no targets it keeps whatever it last showed.
                    if (targetList != null && targetList.size() > 0) {
                        List<Solution> solutions = new ArrayList<>();
                        for (GPSTarget target : targetList) {
                            solutions.add(target.solution);
                        }
                        drawReticleDisplay(gp.reticleID, ((ReticleView) findViewById(R.id.rv_reticle)), gp, solutions, true, env);
                    }
                } else {
                    AppCompatButton currentSector = findViewById(R.id.btn_current_sector);
                    currentSector.setText(abSectorSelectorManager.getActiveSector().name);
                    findViewById(R.id.iv_rc_settings).setVisibility(View.VISIBLE);
                    findViewById(R.id.table_control_range_card).setVisibility(View.VISIBLE);
                    ll_hud_main.setBackground(getDrawable(R.drawable.ab_shoot_main_card_1));
                    findViewById(R.id.control_row_table).setVisibility(View.VISIBLE);
                    findViewById(R.id.iv_add_target).setVisibility(View.VISIBLE);
                    ll_controls_range_Card.setBackground(getDrawable(R.drawable.ab_shoot_control_active));
                    tv_controls_range_card.setTextColor(getColor(R.color.c_80_white));
                    range_card_active.setVisibility(View.VISIBLE);
                    // The target list is dropped only when it holds entries, so an empty list
                    // stays as it is before the card is generated again.
                    if (refreshTargetTable) {
                        if (targetList != null && !targetList.isEmpty()) {
                            targetList = null;
                        }
                        generateTargetCard(true);
                    }
                }
            } else if (currentSubMenuScreen == SCREENS.GRAPHS) {
                findViewById(R.id.control_row_graphs).setVisibility(View.VISIBLE);

                findViewById(R.id.chart_spinner).setVisibility(View.INVISIBLE);
                findViewById(R.id.hud_control_graphs).setVisibility(View.GONE);
                findViewById(R.id.hud_control_speedtracker_graph).setVisibility(View.GONE);
                findViewById(R.id.control_profile_graph_label1).setVisibility(View.INVISIBLE);
                findViewById(R.id.control_profile_graph_label2).setVisibility(View.INVISIBLE);

                // On the graphs screen any control other than path, custom or chrono becomes PATH,
                // so one chart is always selected.
                if (active_control != CONTROLS.PATH && active_control != CONTROLS.CUSTOM && active_control != CONTROLS.CHRONO)
                    active_control = CONTROLS.PATH;

                if (active_control == CONTROLS.PATH) {
                    findViewById(R.id.hud_control_graphs).setVisibility(View.VISIBLE);

                    ll_controls_path.setBackground(getDrawable(R.drawable.ab_shoot_control_active));
                    ll_hud_main.setBackground(getDrawable(R.drawable.ab_shoot_main_card_1));
                    TextView dropUnit = (TextView) findViewById(R.id.hud_graph_drop_unit);
                    FieldFormatter.UpdateUnits(dropUnit, 8);
                    // The formatter writes the bare unit, which is then wrapped, so "x" becomes
                    // "(x)".
                    dropUnit.setText(String.format("(%s)", dropUnit.getText().toString()));
                    FieldFormatter.UpdateUnits(((TextView) findViewById(R.id.hud_control_profile_graphs_label1)), 9);

                    // The chart is cleared before redrawing so old series don't stay on it.
                    if (profileChart != null)
                        profileChart.clear();
                    displayPathChart();
                    path_active.setVisibility(View.VISIBLE);
                    findViewById(R.id.control_profile_graph_label1).setVisibility(View.VISIBLE);
                    findViewById(R.id.control_profile_graph_label2).setVisibility(View.VISIBLE);
                }

                if (active_control == CONTROLS.CHRONO) {
                    findViewById(R.id.hud_control_speedtracker_graph).setVisibility(View.VISIBLE);
                    ll_hud_main.setBackground(getDrawable(R.drawable.ab_shoot_main_card_4));
                    ll_controls_chrono.setBackground(getDrawable(R.drawable.ab_shoot_control_active));
                    tv_controls_chrono.setTextColor(getColor(R.color.c_80_white));
                    chrono_active.setVisibility(View.VISIBLE);
                    displayChartData();

                    findViewById(R.id.hud_extra_data).setVisibility(View.VISIBLE);

                    //speedtracker big fields

                    STShot lastShot = speedtrackerManager.getActiveStage(gp).shots.stream()
                            .filter(s -> !s.excluded)  // last shot that is not excluded
                            .reduce((f, s) -> s).orElse(null);


                    FieldFormatter.UpdateUnits(((TextView) findViewById(R.id.hud_control_speedtracker_graph_mv_label)), 9);
                    FieldFormatter.UpdateUnits(((TextView) findViewById(R.id.control_st_last_shot_speed_unit)), 9);
                    FieldFormatter.UpdateUnits(((TextView) findViewById(R.id.hud_control_speedtracker_graph_sd_unit)), 9);
                    FieldFormatter.UpdateUnits(((TextView) findViewById(R.id.hud_control_speedtracker_graph_es_unit)), 9);
                    if (lastShot != null) {
                        FieldFormatter.Update(((TextView) findViewById(R.id.hud_control_speedtracker_graph_last_shot_label)), lastShot.average, 9);
                        FieldFormatter.Update(((TextView) findViewById(R.id.hud_control_speedtracker_graph_sd_label)), lastShot.deviation, 9);
                        FieldFormatter.Update(((TextView) findViewById(R.id.hud_control_speedtracker_graph_es_label)), lastShot.spread, 9);
                    } else {
                        ((TextView) findViewById(R.id.hud_control_speedtracker_graph_last_shot_label)).setText("----");
                        ((TextView) findViewById(R.id.hud_control_speedtracker_graph_sd_label)).setText("----");
                        ((TextView) findViewById(R.id.hud_control_speedtracker_graph_es_label)).setText("----");
                    }
                }

                if (active_control == CONTROLS.CUSTOM) {
                    findViewById(R.id.hud_control_graphs).setVisibility(View.VISIBLE);
                    findViewById(R.id.chart_spinner).setVisibility(View.VISIBLE);
                    ll_hud_main.setBackground(getDrawable(R.drawable.ab_shoot_main_card_4));
                    // The spinner adapter and listener are attached once per activity, so repeated
                    // refreshes don't stack listeners. Picking an item stores it and redraws the
                    // chart.
                    if (!didSetSpinner) {
                        didSetSpinner = true;
                        final Spinner spinner = findViewById(R.id.chart_spinner);
                        setupSpinner(spinner, CUSTOM_GRAPH.values());
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                if (!subscriptionManager.isEliteSubAndNotGrandfathered()) {
                                    selected_graph_type = (CUSTOM_GRAPH) parent.getItemAtPosition(position);
                                    displayCustomChart(selected_graph_type);
                                } else {
                                    selected_graph_type = (CUSTOM_GRAPH) parent.getItemAtPosition(position);
                                    displayCustomChart(selected_graph_type);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                    // Redraws the stored selection on every refresh. It defaults to DRIFT until
                    // the user picks another.
                    displayCustomChart(selected_graph_type);
                    ll_controls_custom.setBackground(getDrawable(R.drawable.ab_shoot_control_active));
                    ll_hud_main.setBackground(getDrawable(R.drawable.ab_shoot_main_card_4));
                    custom_active.setVisibility(View.VISIBLE);
                }
            }
        // Receives sol after the lead conversion, with its sign flipped only if the HUD solution
        // branch ran with targetDirection 0. The environment is fetched again here rather than
        // reusing env.
        refreshBottomControlDisplay(sol, 0, getEnvironment());
    }

}
