package com.tellelio.appliedballistics;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import com.tellelio.appliedballistics.callbacks.TargetCardCallback;
import com.tellelio.appliedballistics.models.ABTargetSector;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.tellelio.appliedballistics.models.ThrottledResponse;
import com.tellelio.appliedballistics.recyclers.GraphsProfileRecyclerView;
import com.tellelio.appliedballistics.recyclers.RangeCardRecyclerView;
import com.tellelio.appliedballistics.recyclers.TableCardStickyRecyclerView;
import com.tellelio.appliedballistics.recyclers.TargetsRecyclerView;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.telradex.common.CTLicenseManager;
import com.telradex.common.Preferences;
import com.telradex.common.Reticle.ReticleView;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelRX;
import com.telradex.common.bluetooth.devices.mil.ABMilDevice;
import com.telradex.common.bluetooth.devices.vectronix.ABVectronixRx;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;
import java.util.ArrayList;
import java.util.List;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.tellelio.appliedballistics.callbacks.ABMobileCallback;
import com.tellelio.appliedballistics.callbacks.GraphsCallback;
import com.tellelio.appliedballistics.callbacks.OnPopupFinishedString;
import com.tellelio.appliedballistics.callbacks.ZoomWindCallback;
import com.tellelio.appliedballistics.devices.DeviceListActivity;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.OnDoubleResultFinished;
import com.tellelio.appliedballistics.profiles.ProfileEditorActivity;
import com.tellelio.appliedballistics.profiles.ProfileListActivity;
import com.telradex.common.ABCore;
import com.telradex.common.model.WeatherSource;
import com.telradex.common.units.FieldGrabber;
import java.util.Arrays;
import java.util.Locale;
import android.content.IntentFilter;
import android.widget.AdapterView;
import android.widget.Spinner;
import com.tellelio.appliedballistics.speedtracker.models.STShot;
import com.telradex.common.Convert;
import com.telradex.common.core.SolverService;
import android.widget.ArrayAdapter;
import android.widget.Button;
import com.tellelio.appliedballistics.speedtracker.models.STStage;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Reticle.ABReticle;
import com.telradex.common.model.Profile;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelDevice;
import com.telradex.common.bluetooth.devices.leica.ABLeicaDevice;
import com.telradex.common.bluetooth.devices.sigsauer.ABSigSauerDevice;
import com.telradex.common.bluetooth.devices.sord.ABSordDevice;
import com.telradex.common.bluetooth.devices.vectronix.ABVectronixDevice;
import com.tellelio.appliedballistics.models.RangeColumnsConfig;
import com.tellelio.appliedballistics.models.TargetColumnsConfig;
import com.tellelio.appliedballistics.wez.ScatterChartView;
import com.telradex.common.Log;
import com.telradex.common.model.ConfidenceLevel;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.tellelio.appliedballistics.wez.UncertaintyGraphView.UncertaintyDataPoints;
import com.telradex.common.bluetooth.BTServiceCommands;
import com.telradex.common.model.BTEvent;
import com.tellelio.appliedballistics.models.AxisLabelFormatter;
import com.tellelio.appliedballistics.wez.UncertaintyGraphView;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.Collections;
import java.util.Comparator;
import java.time.LocalDateTime;
import com.tellelio.appliedballistics.supportdevices.garmin.Tactix8Device;

/**
 * Main heads-up screen. All steppers share the static press state below and the instance field
 * temp_current_value. A second stepper pressed while one is held overwrites the same value, flag
 * and press counter.
 */
/**
 * Screen of editable inputs for range, weather and aiming values, each sent to the connected
 * device through app(). This part wires the remote HUD inputs.
 */
/**
 * HUD Display
 *
 */
/**
 * HUD screen that fills the environment and target panels and handles press-and-hold stepping of
 * numeric fields. Repeats run on a main-looper handler, so all field updates happen on the UI
 * thread.
 */
/**
 * Shooting screen: trues muzzle velocity, DSF and CDF through the solver, formats holds, edits the
 * GPS targets of the active sector and builds the shoot submenu tabs.
 */
@SuppressWarnings("SpellCheckingInspection")
public class HUDActivity extends ABMobileNavigationBaseActivity {

    private static int default_increment_delay = 250;

    //region Private Fields
    View solution_active, wez_active, a1_active, range_card_active, path_active, custom_active, reticle_active,
            reticle_rc_active, chrono_active;

    private String[] rc_start_options;
    private String[] rc_step_options;
    private String[] rc_stop_options;
    LinearLayout ll_controls_solution, ll_controls_wez, ll_controls_a1, ll_controls_range_Card,
            ll_controls_path, ll_controls_custom, ll_controls_reticle, ll_controls_reticle_rc,
            ll_controls_chrono;
    TextView tv_controls_solution, tv_controls_range_card,
            tv_controls_wez, tv_controls_a1, tv_controls_reticle, tv_controls_reticle_rc, tv_controls_chrono;
    FrameLayout ll_hud_main;

    ImageView iv_elevation, iv_lead, streamWindButton, iv_range_decrease, iv_range_increase, iv_wind1, iv_wind2,
            iv_warning_press, iv_warning_inclination, iv_warning_temp;
    TextView tv_elevation_value, tv_elevation_unit, tv_lead_value, tv_lead_unit, tv_windage1_value,
            tv_windage2_value, tv_range_unit, tv_wind1_unit, tv_wind2_unit, tv_probability;
    NestedScrollView sv_right;
    EditText et_range_value;
    private LineChart mChart;
    private LineChart customChart;
    private LineChart profileChart;

    private LineChart phitChart;
    private CombinedChart vertUncertChart;
    private GraphsProfileRecyclerView graphsProfileRecyclerView;
    private RecyclerView graphProfileInsertionPoint;

    /**
     * toString returns the display label instead of the constant name.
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

        private final String displayName; // Store the original display name

        CUSTOM_GRAPH(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {  // Override toString() method
            return displayName;
        }
    }

    ThrottledResponse throttle;
    ThrottledResponse remoteViewThrottle;

    private boolean didShowLowBattery = false;
    private boolean isRemoteView = false;

    private boolean didCheckRemoteView = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable delayedRunnable;

    TargetCardCallback targetCardCallback;

    Double temp_current_value = 0d;
    private boolean isEditingField = false;
    private boolean didShowExternal = false;
    CUSTOM_GRAPH selected_graph_type = CUSTOM_GRAPH.DRIFT;
    private static int touchdown_id;
    private static boolean is_held_down = false;
    private static int increment_delay = 250;
    private static double temp_elevation, temp_movement_speed;

    enum CONTROLS {
        SOLUTION,
        RETICLE,
        WEZ,
        A1,
        RANGE_CARD,
        TARGET,
        CHRONO,
        PATH,
        CUSTOM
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
         * Throws for any value outside 0 to 6. onCreate feeds it the stored last controller, so an
         * out-of-range stored value stops onCreate.
         */
        public static CTRL fromInt(int i) {
            for (CTRL ctrl : values()) {
                if (ctrl.getValue() == i) {
                    return ctrl;
                }
            }
            // This should theoretically never be reached if your enum covers all possible int values
            throw new IllegalArgumentException("No enum constant for CTRL value: " + i);
        }
    }

    private CTRL current_solution_control = CTRL.ENV;
    private CONTROLS active_control = CONTROLS.SOLUTION;
    private GunProfile gp;
    private List<Solution> rangeCardRows = new ArrayList<>();
    private RecyclerView recyclerViewInsertionPoint;
    private RangeCardRecyclerView pointViewAdapter;
    private TargetsRecyclerView targetsViewAdapter;
    private TableCardStickyRecyclerView stickyViewAdapter;
    private RecyclerView stickyRecyclerView;
    private int onCreateRefreshes = 0;
    private ReticleView reticleView;
    private int leftScrollY = 0;
    private boolean preciseHolds = true;
    private boolean hasShownappLevelChangeDialog = false;

    List<GPSTarget> targetList = null;

    private boolean showExpandedTable = false;

    /**
     * The range limit depends on the license tier. rc_stop_options below uses the same check.
     */
    double maxRange = CTLicenseManager.isABEliteOrGreater() ?
            8500 : 875;

    /**
     * Empty string and -1 mean nothing is highlighted. The receiver compares these values to
     * decide which rows to redraw.
     */
    public static String lastHighlighted = "";
    public static String highlightRow = "";
    public static double lastHighlightedRange = -1;
    public static double highlightRowRange = -1;
    double mv_trued_mach = 0d;

    private boolean didSetSpinner = false;

    private Dialog syncDialog = null;

    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles selection and editing broadcasts the same way. Only the row that lost the
            // highlight and the row that gained it are redrawn, not the whole table.
            if ("com.ab.broadcast.TABLE_ROW_SELECTED".equalsIgnoreCase(intent.getAction()) || "com.ab.broadcast.TABLE_ROW_EDITING".equalsIgnoreCase(intent.getAction())) {
                if (currentSubMenuScreen == SCREENS.TARGET) {
                    // If the highlight has not moved, no row needs redrawing, so the loop is
                    // skipped.
                    if (!lastHighlighted.equals(highlightRow)) {
                        ABTargetSector activeSector = abSectorSelectorManager.getActiveSector();
                        List<GPSTarget> targets = activeSector.targets;
                        // The same index is passed to all three adapters, so they must list the
                        // active sector's targets in the same order.
                        for (int i = 0; i < targets.size(); i++) {
                            GPSTarget gps = targets.get(i);
                            if (gps.guid.equals(lastHighlighted)) {
                                targetsViewAdapter.notifyItemChanged(i);
                                pointViewAdapter.notifyItemChanged(i);
                                stickyViewAdapter.notifyItemChanged(i);
                            }
                            if (gps.guid.equals(highlightRow)) {
                                targetsViewAdapter.notifyItemChanged(i);
                                pointViewAdapter.notifyItemChanged(i);
                                stickyViewAdapter.notifyItemChanged(i);
                                // Only the newly highlighted target loads its values into the
                                // control fields. The row that lost the highlight is redrawn and
                                // nothing more.
                                FieldFormatter.Update((TextView) findViewById(R.id.et_hud_az), gps.environment.azimuth, 12);
                                FieldFormatter.Update((TextView) findViewById(R.id.et_hud_inclination), gps.environment.inclination, 12);
                                FieldFormatter.Update((TextView) findViewById(R.id.et_moving_target_speed), gps.sourceSpeed, 6, "%.1f");
                                setWezShapeVisibility(gps.wez_target);
                                setWezUnits();
                                setWezConfidenceLevelText(gps.wez_confidence);
                                FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws1), gps.environment.windspeed, 6);
                                FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws2), gps.environment.windspeed2, 6);
                                setWindDirectionImage(gps.environment.winddirection, (ImageView) findViewById(R.id.hud_wd));
                                FieldFormatter.Update((TextView) findViewById(R.id.hud_wd_angle), gps.environment.winddirection, 25);
                                // A wez_target of -1 means the target has no type of its own, so
                                // the type from Preferences is shown instead.
                                if (gps.wez_target != -1) {
                                    ((TextView) findViewById(R.id.tv_target_type)).setText(getTargetTypeText(gps.wez_target));
                                } else {
                                    ((TextView) findViewById(R.id.tv_target_type)).setText(getTargetTypeText(Preferences.target_type));
                                }
                            }
                        }
                    }
                } else {
                    // Rows are matched on their range cast to int, as the range cards store it. -1
                    // means no row is highlighted.
                    if (lastHighlightedRange != highlightRowRange) {
                        for (int i = 0; i < rangeCardRows.size(); i++) {
                            Solution solution = rangeCardRows.get(i);
                            if ((int) solution.range == lastHighlightedRange) {
                                targetsViewAdapter.notifyItemChanged(i);
                                pointViewAdapter.notifyItemChanged(i);
                                stickyViewAdapter.notifyItemChanged(i);
                            }
                            if ((int) solution.range == highlightRowRange) {
                                targetsViewAdapter.notifyItemChanged(i);
                                pointViewAdapter.notifyItemChanged(i);
                                stickyViewAdapter.notifyItemChanged(i);
                            }
                        }
                    }
                }
                // The current highlight is saved in both branches so that the next broadcast
                // compares against it. The fields are static, so this state is shared by every
                // instance.
                lastHighlighted = highlightRow;
                lastHighlightedRange = highlightRowRange;

                // Only the TARGET and ENV controllers are refreshed here. Other controllers keep
                // their current contents.
                if (current_solution_control == CTRL.TARGET) {
                    Environment environment = getEnvironment();
                    refreshTargetControl(environment);
                } else if (current_solution_control == CTRL.ENV) {
                    refreshEnvControl(getEnvironment());
                }
                setControllerText();
            }
            // A device dump only fills the fields; it is not meant to start a new solution
            // calculation.
            if ("ACTION_BALLISTICS_DUMP".equals(intent.getAction())) {
                // We need to only populate the fields, we DO NOT want to calculate a new solution
                if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.MIL) {
                    ABMilDevice device = (ABMilDevice) BluetoothLeService.activeDevice;
                    // A MIL device that streams its own solution leaves the whole receiver here.
                    // No target is saved, Preferences.range is not updated, and nothing refreshes
                    // except the remote view.
                    if (device.type().canStreamSolution()) {
                        // no solution calculation, just fill values
                        if (currentSubMenuScreen == SCREENS.HUD_REMOTE) {
                            refreshRemoteViewFields();
                        }
                        return;
                    }
                }
                // we still need to save target data
                getSelectedTarget();
                // Outside the target screen, the device's azimuth and inclination become the saved
                // environment.
                if (currentSubMenuScreen != SCREENS.TARGET) {
                    Environment environment = getEnvironment();
                    environment.azimuth = DeviceData.az;
                    environment.inclination = DeviceData.inc;
                    environment.savePreferences();
                }
                // Readings under 1 (for example 0 from a missed lasing) never create or edit a
                // target. With no highlighted row a target is added; otherwise the highlighted
                // target is edited.
                if (currentSubMenuScreen == SCREENS.TARGET && DeviceData.rng >= 1d) {
                    if (highlightRow.isEmpty()) {
                        addNewTargetFromDevice();
                    } else if (!highlightRow.isEmpty()) {
                        editTargetFromDevice();
                    }
                }
                // Range is stored on every path that reaches this point, including the target
                // screen.
                Preferences.range = DeviceData.rng;
                if (isRemoteView) {
                    refreshRemoteViewFields();
                } else {
                    refresh();
                }

            }
            if (intent.getAction().equalsIgnoreCase("ACTION_GATT_DISCONNECTED")) {
                ((ImageView) findViewById(R.id.iv_hud_bt_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
                ((ImageView) findViewById(R.id.iv_nav_devices)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
                // A disconnect uses the same throttled refresh as streamed wind.
                throttle.invoke();
            }
            if (intent.getAction().equalsIgnoreCase("ACTION_GATT_CONNECTED")) {
                ((ImageView) findViewById(R.id.iv_hud_bt_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
                ((ImageView) findViewById(R.id.iv_nav_devices)).setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
            }
            if ("ST_MEASUREMENT_RECEIVED".equalsIgnoreCase(intent.getAction()) && active_control == CONTROLS.CHRONO) {
                refresh();
            }

            // Wind updates are ignored while a field is being edited, so typed input is not
            // overwritten.
            if ("KESTREL_WIND_RECEIVED".equals(intent.getAction()) && !isEditingField) {
                if (Preferences.stream_wind) {
                    throttle.invoke();
                } else {
                    if (currentSubMenuScreen == SCREENS.HUD_REMOTE) {
                        // With streaming off, only the remote screen refreshes. The HUD keeps its
                        // manual wind.
                        remoteViewThrottle.invoke(); //   if we're not streaming wind refresh anyway
                    }
                }
            }

            if ("CALYPSO_WIND_RECEIVED".equals(intent.getAction()) && !isEditingField) {
                // For Calypso, the remote view refreshes whatever the stream_wind setting is.
                if (isRemoteView) {
                    remoteViewThrottle.invoke();
                } else {
                    if (Preferences.stream_wind) {
                        throttle.invoke();
                    }
                }
            }

            if (intent.getAction().equalsIgnoreCase("CALYPSO_BATTERY")) {
                // The warning is shown once per activity instance, the first time a reading below
                // 40 arrives.
                if (!didShowLowBattery && ABMobile.calypsoRxHandler.getBattery() < 40) {
                    didShowLowBattery = true;
                    Dialogs.create_error_dialog(HUDActivity.this, getString(R.string.title_low_battery), getString(R.string.desc_low_battery), "");
                }
            }

            if (intent.getAction().equals("ACTION_DEVICE_ENVIRONMENT_UPDATED")) {
                if (currentSubMenuScreen == SCREENS.HUD_REMOTE && !isEditingField)
                    remoteViewThrottle.invoke();
            }

            if (intent.getAction().equals("CREATE_TARGETS_FOR_SECTOR")) {

                String sectorId = intent.getStringExtra("sectorGUID");
                ABTargetSector sector = abSectorSelectorManager.getSectorById(sectorId);
                if (sector != null) {
                    setDefaultTargets(sector);
                }
            }

            if (intent.getAction().equals("TARGET_SYNC_COMPLETE")) {
                // The dialog is hidden through the UI handler and not directly from this callback.
                Utilities.UIHandler.post(HUDActivity.this::hideSyncDialog);
                if (BluetoothLeService.activeDevice != null) {
                    List<GPSTarget> remoteTargets = new ArrayList<>();
                    if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.VECTRONIX) {
                        // An empty remote list leaves remoteTargets empty, so the local targets
                        // are left unchanged.
                        if (!ABVectronixRx.remote_targets.isEmpty()) {
                            remoteTargets = ABVectronixRx.remote_targets;
                        }
                    } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL) {
                        if (!ABKestrelRX.remote_targets.isEmpty()) {
                            remoteTargets = ABKestrelRX.remote_targets;
                        }
                    }

                    if (!remoteTargets.isEmpty()) {

                        // The list is reloaded first because remote targets are matched to local
                        // ones by position, not by guid.
                        reloadTargetList();

                        for (int i = 0; i < remoteTargets.size(); i++) {
                            // Adds one local target per pass while the local list is shorter than
                            // the remote one, so get(i) below has an entry at index i. Example:
                            // with 1 local and 3 remote targets, passes 0 and 1 each add one.
                            if (targetList.size() < remoteTargets.size())
                                addNewTarget(false);
                            GPSTarget target = targetList.get(i);
                            GPSTarget remoteTarget = remoteTargets.get(i);
                            target.sourceInclination = remoteTarget.sourceInclination;
                            target.sourceAzimuth = remoteTarget.sourceAzimuth;
                            target.sourceSpeed = remoteTarget.sourceSpeed;
                            target.solution = remoteTarget.solution;
                            target.solution.range = remoteTarget.solution.range;
                            target.sourceDistance = remoteTarget.sourceDistance;
                            target.isManual = remoteTarget.isManual;
                            target.isManualTarget = remoteTarget.isManualTarget;
                            target.environment = remoteTarget.environment;
                            // The saved environment takes the target's source bearing, so its
                            // azimuth and inclination match the synced source values.
                            target.environment.azimuth = target.sourceAzimuth;
                            target.environment.inclination = target.sourceInclination;
                            abSectorSelectorManager.save(target);
                        }

                        // The card is rebuilt once, after every target has been saved.
                        generateTargetCard(true);
                    }
                }
            }
        }
    };
    //endregion

    public HUDActivity() {
        super(R.layout.activity_hud);
    }

    //region Activity Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // gp can be null. The name field then shows the generic label, and the reticle receives
        // null.
        gp = (GunProfile) profileManager.getActive();

        if (gp == null) {
            ((TextView) findViewById(R.id.tv_hud_profile_name)).setText(R.string.active_profile);
        } else {
            ((TextView) findViewById(R.id.tv_hud_profile_name)).setText(gp.pro);
        }

        setupNavigation(currentMenuScreen, this);

        populateEnvironmentFields();

        // The menu help dialog appears only until the flag has been set once.
        if (!didShowMenuControl()) {
            setDidShowMenuControl();
            Dialogs.create_menu_help_dialog(HUDActivity.this, new OnPopupFinished() {
                @Override
                public void ValueChanged(int value) {
                    showSubMenuOverride();
                }
            });
        }

        reticleView = findViewById(R.id.rv_reticle);

        // prepare views for rapid access
        SeekBar mag = findViewById(R.id.sb_mag);
        TextView magVal = findViewById(R.id.tv_mag_value);
        EditText rangeEditText = findViewById(R.id.et_dialed_elevation);

        // configure reticle view
        reticleView.setProfile(gp);
        reticleView.setMagnificationTextColor(getColor(R.color.c_70_20));
        reticleView.setViews(mag, magVal, rangeEditText);

        // setup objects
        reticleView.setupObjects();

        reticleView.runStartupCleaning();

        mChart = findViewById(R.id.control_shot_chart);
        mChart.setTouchEnabled(true);
        mChart.setPinchZoom(false);

        profileChart = findViewById(R.id.control_profile_chart);
        profileChart.setTouchEnabled(true);
        profileChart.setPinchZoom(false);

        customChart = findViewById(R.id.control_custom_chart);
        customChart.setTouchEnabled(true);
        customChart.setPinchZoom(false);

        setTargetDirection(Preferences.targetDirection);

        setupBindings();
        setupBindingsRemote();
        bindSpotterToTitles();

        // Restores the controller that was active last time; see fromInt for values it rejects.
        current_solution_control = CTRL.fromInt(getLastActiveController());

        Resources res = getResources();

        rc_start_options = res.getStringArray(R.array.range_card_start);
        rc_step_options = res.getStringArray(R.array.range_card_step);

        if (CTLicenseManager.isABEliteOrGreater()) {
            rc_stop_options = res.getStringArray(R.array.range_card_stop_elite);
        } else {
            rc_stop_options = res.getStringArray(R.array.range_card_stop);
        }

        FieldFormatter.Update((TextView) findViewById(R.id.hud_wd_angle), DeviceData.wd, 25);
        setWindDirectionImage(DeviceData.wd, (ImageView) findViewById(R.id.hud_wd));

        // setup the table insertion point for the points and targets table
        recyclerViewInsertionPoint.setAdapter(pointViewAdapter);

        // Only subscription level 1 or higher is asked for a review.
        if (Preferences.subscription_level >= 1)
            app().reviewManager.askForReview(this);

        if (shouldDisplayChanges())
            displayWhatsNew();
        if (shouldDisplayInfoWithImage())
            displayInfoWithImage();

        if (shouldDisplaySubscriptionPromo())
            displaySubscriptionPromo();

        // Initialize the ThrottledResponse handlers
        throttle = new ThrottledResponse(2000L, unused -> {
            refreshAfterWindReader();
        });

        remoteViewThrottle = new ThrottledResponse(3000L, unused -> {
            refreshRemoteViewFields();
        });

        app().sendLatitude();
    }

    //endregion

    /**
     * Initializes View bindings.
     */
    private void setupBindings() {

        // Must run after the layout is inflated, because every view below is looked up by id. It
        // must also run after gp is assigned: the adapters created further down receive the gp
        // reference held at this moment, while click handlers read gp only when tapped.
        iv_warning_inclination = (ImageView) findViewById(R.id.iv_warning_inclination);
        iv_warning_temp = (ImageView) findViewById(R.id.iv_warning_temp);
        iv_warning_press = (ImageView) findViewById(R.id.iv_warning_press);


        //Target & main control #s bindings


        setupField((LinearLayout) findViewById(R.id.ll_hud_temp), (EditText) findViewById(R.id.et_hud_temp));
        setupField((LinearLayout) findViewById(R.id.ll_hud_ws1), (EditText) findViewById(R.id.et_hud_ws1));
        setupField((LinearLayout) findViewById(R.id.ll_hud_pres),(EditText) findViewById(R.id.et_hud_pres));
        setupField((LinearLayout) findViewById(R.id.ll_hud_hum), (EditText) findViewById(R.id.et_hud_hum));
        setupField((LinearLayout) findViewById(R.id.ll_hud_inclination), (EditText) findViewById(R.id.et_hud_inclination));
        setupField((LinearLayout) findViewById(R.id.ll_hud_az), (EditText) findViewById(R.id.et_hud_az));
        setupField((LinearLayout) findViewById(R.id.ll_hud_ws2), (EditText) findViewById(R.id.et_hud_ws2));
        setupField((LinearLayout) findViewById(R.id.ll_hud_lat), (EditText) findViewById(R.id.et_hud_lat));
        setupField((LinearLayout) findViewById(R.id.ll_hud_range), (EditText) findViewById(R.id.et_range_value));
        setupField((LinearLayout) findViewById(R.id.ll_mv_range), (EditText) findViewById(R.id.et_mv_range));
        setupField((LinearLayout) findViewById(R.id.ll_mv_drop_range), (EditText) findViewById(R.id.et_mv_drop));
        setupField((LinearLayout) findViewById(R.id.ll_dsf_range), (EditText) findViewById(R.id.et_dsf_range));
        setupField((LinearLayout) findViewById(R.id.ll_dsf_drop_range), (EditText) findViewById(R.id.et_dsf_drop));
        setupField((LinearLayout) findViewById(R.id.ll_cdf_range),(EditText)  findViewById(R.id.et_cdf_range));
        setupField((LinearLayout) findViewById(R.id.ll_cdf_drop_range),(EditText)  findViewById(R.id.et_cdf_drop));
        setupField((LinearLayout) findViewById(R.id.ll_moving_target),(EditText)  findViewById(R.id.et_moving_target_speed));
        setupField((LinearLayout) findViewById(R.id.ll_et_dialed_elevation),(EditText) findViewById(R.id.et_dialed_elevation));
        setupField((LinearLayout) findViewById(R.id.ll_wez_range), (EditText) findViewById(R.id.et_wez_range));
        // The WEZ radius, width and height fields use the id-based overload of setupField.
        setupField(R.id.ll_wez_radius, R.id.et_wez_radius);
        setupField(R.id.ll_wez_width, R.id.et_wez_width);
        setupField(R.id.ll_wez_height, R.id.et_wez_height);



        findViewById(R.id.ll_hud_profile).setOnClickListener(new HapticOnClickListener(v -> {
			Intent intent = new Intent(HUDActivity.this, ProfileEditorActivity.class);
			// Opens the editor for the active profile. The result returns under CODE_PROFILE_EDITOR.
			// gp must be non-null when this is tapped.
			intent.putExtra("KEY_PROFILE_GUID", gp.guid);
			startActivityForResult(intent, CODE_PROFILE_EDITOR);
		}));


        findViewById(R.id.ll_hud_device).setOnClickListener(new HapticOnClickListener(v -> {
			// Finishing after starting the device list means the HUD is not kept on the back
			// stack. overridePendingTransition(0, 0) suppresses the animation.
			startActivity(new Intent(HUDActivity.this,DeviceListActivity.class));
			overridePendingTransition(0, 0);
			finish();
		}));


        findViewById(R.id.ll_hud_mode).setOnClickListener(new HapticOnClickListener(v -> {
			// Only explains the current view mode, remote or internal; nothing is changed.
			if(currentSubMenuScreen == SCREENS.HUD_REMOTE)
				Dialogs.create_error_dialog(HUDActivity.this, getString(R.string.title_device_description), getString(R.string.desc_remote_view), null);
			else
				Dialogs.create_error_dialog(HUDActivity.this, getString(R.string.title_license_description), getString(R.string.desc_internal_view), null);
		}));

        findViewById(R.id.ll_bottom_control_nav).setOnClickListener(new HapticOnClickListener(v -> {
			Dialogs.create_multi_select_slider_popup(HUDActivity.this, getControlOptions(), new OnPopupFinished() {
				@Override
				public void ValueChanged(int selectedValue) {
					// Without a Pro licence, every index from WEZ upward is shifted up by one, so
					// WEZ itself cannot be chosen there. Example: index 2 becomes 3 (GRAPH), which
					// the next check blocks, and index 3 becomes 4 (CALIBRATION).
					if(!CTLicenseManager.isABProOrGreater() && selectedValue>=CTRL.WEZ.getValue())
						selectedValue++;

					if(!CTLicenseManager.isABProOrGreater() && selectedValue==CTRL.GRAPH.getValue()) {
						//demo restriction on graphing
						current_solution_control = current_solution_control;
						// For non-Pro users GRAPH stays locked. The current controller is kept and
						// the subscription modal is shown instead.
						displaySubscriptionModal();
						return;
					}

					// The index is now a valid CTRL value. It is saved with
					// setLastActiveController before the screen is redrawn.
					current_solution_control = CTRL.fromInt(selectedValue);
					setLastActiveController(current_solution_control.getValue());
					refresh();
				}
			});

		}));

        recyclerViewInsertionPoint = (RecyclerView) findViewById(R.id.range_card_right_side_holder);
        stickyRecyclerView = (RecyclerView) findViewById(R.id.range_card_left_side_holder);


        // Keeps the right-hand table vertically in line with the sticky left column. dy is summed
        // because RecyclerView reports scroll deltas, not an absolute offset.
        stickyRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                leftScrollY += dy;
                // sv_right is assigned only after this listener is registered. That is fine
                // because the callback runs on a later scroll, after setupBindings has finished.
                sv_right.scrollTo(sv_right.getScrollX(),leftScrollY);

            }
        });

        sv_right = (NestedScrollView) findViewById(R.id.sv_right);

        sv_right.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Reverse direction: a scroll of the right side moves the left column by the
                // difference. When the left column caused the scroll, scrollY already equals
                // leftScrollY, so the guard keeps the two listeners from driving each other.
                if (scrollY!=leftScrollY)
                    stickyRecyclerView.scrollBy(0,  scrollY-leftScrollY);
            }
        });

        HorizontalScrollView hsv_results = (HorizontalScrollView) findViewById(R.id.hsv_right_results);
        HorizontalScrollView hsv_right_headers = (HorizontalScrollView) findViewById(R.id.hsv_right_headers);

        // The header row and the results scroll together horizontally. View.scrollTo does nothing
        // when the position is unchanged, so the mirrored call does not bounce back.
        hsv_results.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                hsv_right_headers.scrollTo(scrollX, hsv_right_headers.getScrollY());
            }
        });

        hsv_right_headers.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                hsv_results.scrollTo(scrollX, hsv_results.getScrollY());
            }
        });

        // Callbacks shared by the sticky column and the target adapters. Every change to a target
        // is saved through abSectorSelectorManager before the list or card is rebuilt.
        targetCardCallback = new TargetCardCallback() {
            @Override
            public void deleteTarget(GPSTarget target) {
                Dialogs.create_confirmation_dialog(HUDActivity.this, "Delete Target?", "", "Delete", new OnPopupFinished() {
                    @Override
                    public void ValueChanged(int which) {
                        // Only result 1, the confirm button, deletes. Any other result leaves the
                        // target in place.
                        if(which==1) {
                            abSectorSelectorManager.delete(target);
                            HUDActivity.this.refresh();
                        }
                    }
                });

            }

            @Override
            public void updateTarget(GPSTarget gt) {
				abSectorSelectorManager.save(gt);
				reloadTargetList();
				// The index is looked up after reloadTargetList, so it is taken from the refreshed
				// targetList.
				int indexOfTarget = targetList.indexOf(gt);
				targetsViewAdapter.notifyItemChanged(indexOfTarget);
            }

            @Override
            public void promptManualDeletes(GPSTarget manual) {
                Dialogs.create_target_editor(HUDActivity.this, manual, new OnPopupFinished() {
                    @Override
                    public void ValueChanged(int which) {
                        // Choices: 0 deletes the target; 1, 2 and 3 drop the environment, target
                        // and WEZ overrides; 4 drops all three. isManual stays true while any one
                        // of the three override flags is still set.
                        switch (which) {
                            case 0:
                                abSectorSelectorManager.delete(manual);
                                break;
                            case 1:
                                manual.isManualEnv = false;
                                if(!manual.isManualTarget && !manual.isManualWez)
                                    manual.isManual=false;
                                abSectorSelectorManager.save(manual);
                                reloadTargetList();
                                break;
                            case 2:
                                manual.isManualTarget = false;
                                if(!manual.isManualEnv && !manual.isManualWez)
                                    manual.isManual=false;
                                abSectorSelectorManager.save(manual);
                                reloadTargetList();
                                break;
                            case 3:
                                manual.isManualWez = false;
                                if(!manual.isManualEnv && !manual.isManualTarget)
                                    manual.isManual=false;
                                abSectorSelectorManager.save(manual);
                                reloadTargetList();
                                break;
                            case 4:
                                manual.isManualTarget = false;
                                manual.isManualEnv = false;
                                manual.isManualWez = false;
                                manual.isManual=false;
                                abSectorSelectorManager.save(manual);
                                reloadTargetList();
                                break;
                                default:
                                    break;

                        }
                        refresh();
                    }
                });

            }

            @Override
            public void getManualAzimuth(GPSTarget manual) {
                // Copies the activity's current azimuth into the target and marks the target as a
                // manual target override.
                manual.environment.azimuth = azimuth;
                manual.isManual=true;
                manual.isManualTarget=true;
                abSectorSelectorManager.save(manual);
                reloadTargetList();
                generateTargetCard(true);
            }

            @Override
            public void getManualInclination(GPSTarget manual) {
                // Same as the azimuth case, using the activity's current inclination.
                manual.environment.inclination = inclination;
                manual.isManual=true;
                manual.isManualTarget=true;
                abSectorSelectorManager.save(manual);
                reloadTargetList();
                generateTargetCard(true);
            }

            @Override
            public void promptForTargetName(GPSTarget target) {
                Dialogs.create_single_text_entry_dialog(HUDActivity.this, getString(R.string.rename_target), target.description, new OnPopupFinishedString() {
                    @Override
                    public void onResultChanged(String result) {

                        // Whatever string the dialog returns is stored as the description without
                        // checks.
                        target.description = result;
                        abSectorSelectorManager.save(target);
                        generateTargetCard(true);
                    }
                });

            }

            @Override
            public void forceRefresh() {
                generateTargetCard(true);
            }
        };

        // The licence tier is passed to each adapter once here, so the adapters keep the tier in
        // force at bind time.
        pointViewAdapter = CTLicenseManager.isABProOrGreater() ? new RangeCardRecyclerView(this,gp,true) :
                new RangeCardRecyclerView(this,gp,false);

        stickyViewAdapter = CTLicenseManager.isABProOrGreater() ? new TableCardStickyRecyclerView(this, true,targetCardCallback) :
                new TableCardStickyRecyclerView(this, false,targetCardCallback);

        targetsViewAdapter = CTLicenseManager.isABProOrGreater() ? new TargetsRecyclerView(this, targetCardCallback, gp, true, prefs) :
                new TargetsRecyclerView(this, targetCardCallback,gp,false, prefs);

			// Toggling a profile in the graph list redraws the whole screen. Limited graphing
			// routes to the feature-limited modal.
			graphsProfileRecyclerView = new GraphsProfileRecyclerView(this, new GraphsCallback() {
				@Override
				public void showInGraphChanged() {
					refresh();
				}

				@Override
				public String getBulletText(GunProfile gp) {
					return getBulletTextFromLibrary(gp);
				}

				@Override
				public void displayUpgradeModalFromGraphing() {
					displayFeatureLimited("Graph Limited");
				}
			}, profileManager);

        graphProfileInsertionPoint = (RecyclerView) findViewById(R.id.hud_control_graphs_profile_insert_point);

            graphProfileInsertionPoint.setLayoutManager(new LinearLayoutManager(this));

			graphProfileInsertionPoint.setAdapter(graphsProfileRecyclerView);



        // Each RecyclerView gets its own LinearLayoutManager, because a layout manager cannot be
        // attached to two RecyclerViews at once.
        recyclerViewInsertionPoint.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewInsertionPoint.setAdapter(pointViewAdapter);
        stickyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        stickyRecyclerView.setAdapter(stickyViewAdapter);


        ll_hud_main = (FrameLayout) findViewById(R.id.ll_hud_main);


        tv_elevation_value = (TextView) findViewById(R.id.tv_elevation_value);
        tv_elevation_unit = (TextView) findViewById(R.id.tv_elevation_unit);
        iv_elevation = (ImageView) findViewById(R.id.iv_elevation_arrow);
        tv_lead_value = (TextView) findViewById(R.id.tv_lead_value);
        tv_lead_unit = (TextView) findViewById(R.id.tv_lead_unit);
        iv_lead = (ImageView) findViewById(R.id.iv_lead_arrow);

        tv_windage1_value = (TextView) findViewById(R.id.tv_windage1_value);
        tv_wind1_unit = (TextView) findViewById(R.id.tv_windage1_unit);

        iv_wind1 = (ImageView) findViewById(R.id.iv_windage1_arrow);

        tv_windage2_value =(TextView) findViewById(R.id.tv_windage2_value);
        tv_wind2_unit =(TextView) findViewById(R.id.tv_windage2_unit);
        iv_wind2 = (ImageView) findViewById(R.id.iv_windage2_arrow);

        tv_probability = (TextView) findViewById(R.id.tv_probability);


        iv_range_decrease =(ImageView) findViewById(R.id.iv_range_decrease);
        iv_range_increase =(ImageView) findViewById(R.id.iv_range_increase);
        et_range_value =(EditText) findViewById(R.id.et_range_value);
        tv_range_unit =(TextView) findViewById(R.id.tv_range_unit);

        ll_controls_solution = (LinearLayout) findViewById(R.id.ll_controls_solution);
        ll_controls_reticle =(LinearLayout) findViewById(R.id.ll_controls_reticle);
        ll_controls_wez =(LinearLayout) findViewById(R.id.ll_controls_wez);
        ll_controls_a1 =(LinearLayout) findViewById(R.id.ll_controls_a1);
        ll_controls_range_Card =(LinearLayout) findViewById(R.id.ll_controls_range_card);
        ll_controls_reticle_rc =(LinearLayout) findViewById(R.id.ll_controls_rc_reticle);
        ll_controls_chrono =(LinearLayout) findViewById(R.id.ll_controls_chrono);
        ll_controls_path =(LinearLayout) findViewById(R.id.ll_controls_graphs_path);
        ll_controls_custom =(LinearLayout) findViewById(R.id.ll_controls_graphs_custom);

        tv_controls_solution =(TextView) findViewById(R.id.tv_controls_solution);
        tv_controls_reticle =(TextView) findViewById(R.id.tv_controls_reticle);
        tv_controls_wez =(TextView) findViewById(R.id.tv_controls_wez);
        tv_controls_a1 =(TextView) findViewById(R.id.tv_controls_a1);
        tv_controls_range_card =(TextView) findViewById(R.id.tv_controls_range_card);
        tv_controls_reticle_rc =(TextView) findViewById(R.id.tv_controls_rc_reticle);
        tv_controls_chrono =(TextView) findViewById(R.id.tv_controls_chrono);

        solution_active = findViewById(R.id.v_controls_solution_active);
        reticle_active = findViewById(R.id.v_controls_reticle_active);
        wez_active = findViewById(R.id.v_controls_wez_active);
        a1_active = findViewById(R.id.v_controls_a1_active);
        range_card_active = findViewById(R.id.v_controls_rc_active);
        reticle_rc_active = findViewById(R.id.v_controls_rc_reticle_active);
        chrono_active = findViewById(R.id.v_controls_chrono_active);
        path_active = findViewById(R.id.v_controls_graphs_path_active);
        custom_active = findViewById(R.id.v_controls_graphs_custom_active);

        // Tapping the hit probability opens the WEZ controller, but only with a Pro licence.
        // Otherwise the tap does nothing.
        tv_probability.setOnClickListener(new HapticOnClickListener(v -> {
			if(CTLicenseManager.isABProOrGreater()) {
				current_solution_control = CTRL.WEZ;
				setLastActiveController(current_solution_control.getValue());
				refresh();
			}
		}));

        findViewById(R.id.iv_add_target).setOnClickListener(new HapticOnClickListener(v -> {
			addNewTarget();
		}));

        findViewById(R.id.ll_expand_collapse_table_view).setOnClickListener(new HapticOnClickListener(v -> {
			// Flips between the expanded and collapsed table and relayouts it. No redraw of the
			// solution is needed.
			showExpandedTable=!showExpandedTable;
			modifyUIForExpandedTable();
		}));


        // Range decrease stepper. On press it bounds the typed value and clamps temp_current_value
        // to 0 to maxRange. It then shows the value and starts the repeat with a step of 1.0
        // toward a floor of 0. Returning true on ACTION_DOWN is what makes the view receive the
        // later ACTION_UP.
        findViewById(R.id.iv_range_decrease).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        EditText et_decrement = et_range_value;
                        EditText et_initial = et_decrement;
                        check_input_edited(getApplicationContext(),7,0.0, maxRange, et_decrement);

                        is_held_down = true;
                        // A new id for this press, handed to the repeat started below.
                        touchdown_id++;
                        if(temp_current_value>maxRange)
                            temp_current_value = maxRange;
                        if(temp_current_value<=0 )
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial,temp_current_value,7);
                        increment_delay = default_increment_delay;
                        decrementDelayed(1.0, 7,0.0,touchdown_id,et_decrement);



                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        // On release the value is committed to Preferences.range and the screen is
                        // redrawn at once.
                        Preferences.range = temp_current_value;
                        refresh();
                        break;
                }
                return true;
            }
        });


        // Range increase stepper. It uses the same bounds as the decrease stepper, but steps by
        // the natural step of unit 7 up to maxRange, and on release the redraw is deferred by
        // increment_delay.
        findViewById(R.id.iv_range_increase).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        EditText et_increment = et_range_value;
                        EditText et_initial1 = et_increment;
                        check_input_edited(HUDActivity.this,7,0.0, maxRange,et_increment);
                        if(temp_current_value>=maxRange)
                            temp_current_value = maxRange;
                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>maxRange)
                            temp_current_value = maxRange;
                        if(temp_current_value< 0)
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial1,temp_current_value,7);
                        increment_delay = default_increment_delay;

                        incrementDelayed(FieldGrabber.GetNaturalStep(7),7,maxRange,touchdown_id,et_increment);
                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        Preferences.range = temp_current_value;
                        // Cancels any redraw still pending from an earlier release, so a quick
                        // series of taps produces one redraw.
                        if(delayedRunnable!=null)
                            handler.removeCallbacks(delayedRunnable);
                        delayedRunnable = new Runnable() {
                            public void run() {
                                refresh();
                            }
                        };
                        // Uses the increment_delay current at release, normally 250 ms for range
                        // fields.
                        handler.postDelayed(delayedRunnable, increment_delay);
                        break;
                }
                return true;
            }
        });


        // The MV, DSF and CDF calibration range steppers follow the range steppers step for step.
        // That includes writing the result to the shared Preferences.range on release.
        findViewById(R.id.iv_mv_range_decrease).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        EditText et_decrement = (EditText) findViewById(R.id.et_mv_range);
                        EditText et_initial = et_decrement;
                        check_input_edited(getApplicationContext(),7,0.0, maxRange,et_decrement);

                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>maxRange)
                            temp_current_value = maxRange;
                        if(temp_current_value<=0 )
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial,temp_current_value,7);
                        increment_delay = default_increment_delay;
                        decrementDelayed(1.0,7,0.0,touchdown_id,et_decrement);



                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        // The calibration range is stored in the same Preferences.range as the
                        // main range field, so changing it here also moves the main range.
                        Preferences.range = temp_current_value;
                        if(delayedRunnable!=null)
                            handler.removeCallbacks(delayedRunnable);
                        delayedRunnable = new Runnable() {
                            public void run() {
                                refresh();
                            }
                        };
                        handler.postDelayed(delayedRunnable, increment_delay);

                        break;
                }
                return true;
            }
        });

        findViewById(R.id.iv_mv_range_increase).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        EditText et_increment = (EditText) findViewById(R.id.et_mv_range);
                        EditText et_initial1 = et_increment;
                        check_input_edited(HUDActivity.this,7,0.0, maxRange,et_increment);
                        if(temp_current_value>=maxRange)
                            temp_current_value = maxRange;
                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>maxRange)
                            temp_current_value = maxRange;
                        if(temp_current_value< 0)
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial1,temp_current_value,7);
                        increment_delay = default_increment_delay;

                        incrementDelayed(FieldGrabber.GetNaturalStep(7),7,maxRange,touchdown_id,et_increment);
                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        Preferences.range = temp_current_value;
                        if(delayedRunnable!=null)
                            handler.removeCallbacks(delayedRunnable);
                        delayedRunnable = new Runnable() {
                            public void run() {
                                refresh();
                            }
                        };
                        handler.postDelayed(delayedRunnable, increment_delay);
                        break;
                }
                return true;
            }
        });


        findViewById(R.id.iv_dsf_range_decrease).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        EditText et_decrement = (EditText) findViewById(R.id.et_dsf_range);
                        EditText et_initial = et_decrement;
                        check_input_edited(getApplicationContext(),7,0.0, maxRange,et_decrement);

                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>maxRange)
                            temp_current_value = maxRange;
                        if(temp_current_value<=0 )
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial,temp_current_value,7);
                        increment_delay = default_increment_delay;
                        decrementDelayed(1.0,7,0.0,touchdown_id,et_decrement);



                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        Preferences.range = temp_current_value;
                        if(delayedRunnable!=null)
                            handler.removeCallbacks(delayedRunnable);
                        delayedRunnable = new Runnable() {
                            public void run() {
                                refresh();
                            }
                        };
                        handler.postDelayed(delayedRunnable, increment_delay);

                        break;
                }
                return true;
            }
        });

        findViewById(R.id.iv_dsf_range_increase).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        EditText et_increment = (EditText) findViewById(R.id.et_dsf_range);
                        EditText et_initial1 = et_increment;
                        check_input_edited(HUDActivity.this,7,0.0, maxRange,et_increment);
                        if(temp_current_value>=maxRange)
                            temp_current_value = maxRange;
                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>maxRange)
                            temp_current_value = maxRange;
                        if(temp_current_value< 0)
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial1,temp_current_value,7);
                        increment_delay = default_increment_delay;

                        incrementDelayed(FieldGrabber.GetNaturalStep(7),7,maxRange,touchdown_id,et_increment);
                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        Preferences.range = temp_current_value;
                        if(delayedRunnable!=null)
                            handler.removeCallbacks(delayedRunnable);
                        delayedRunnable = new Runnable() {
                            public void run() {
                                refresh();
                            }
                        };
                        handler.postDelayed(delayedRunnable, increment_delay);
                        break;
                }
                return true;
            }
        });


        findViewById(R.id.iv_cdf_range_decrease).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        EditText et_decrement = (EditText) findViewById(R.id.et_cdf_range);
                        EditText et_initial = et_decrement;
                        check_input_edited(getApplicationContext(),7,0.0, maxRange,et_decrement);

                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>maxRange)
                            temp_current_value = maxRange;
                        if(temp_current_value<=0 )
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial,temp_current_value,7);
                        increment_delay = default_increment_delay;
                        decrementDelayed(1.0,7,0.0,touchdown_id,et_decrement);



                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        Preferences.range = temp_current_value;
                        if(delayedRunnable!=null)
                            handler.removeCallbacks(delayedRunnable);
                        delayedRunnable = new Runnable() {
                            public void run() {
                                refresh();
                            }
                        };
                        handler.postDelayed(delayedRunnable, increment_delay);

                        break;
                }
                return true;
            }
        });

        findViewById(R.id.iv_cdf_range_increase).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        EditText et_increment = (EditText) findViewById(R.id.et_cdf_range);
                        EditText et_initial1 = et_increment;
                        check_input_edited(HUDActivity.this,7,0.0, maxRange,et_increment);
                        if(temp_current_value>=maxRange)
                            temp_current_value = maxRange;
                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>maxRange)
                            temp_current_value = maxRange;
                        if(temp_current_value< 0)
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial1,temp_current_value,7);
                        increment_delay = default_increment_delay;

                        incrementDelayed(FieldGrabber.GetNaturalStep(7),7,maxRange,touchdown_id,et_increment);
                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        Preferences.range = temp_current_value;
                        if(delayedRunnable!=null)
                            handler.removeCallbacks(delayedRunnable);
                        delayedRunnable = new Runnable() {
                            public void run() {
                                refresh();
                            }
                        };
                        handler.postDelayed(delayedRunnable, increment_delay);
                        break;
                }
                return true;
            }
        });


        // Drop steppers for MV, DSF and CDF calibration: unit 14, range 0 to 50, two decimals, and
        // a repeat delay of 300 ms. The current Preferences.range is passed when formatting. On
        // release the value goes to temp_elevation, not to Preferences.
        findViewById(R.id.iv_mv_drop_decrease).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Upper drop limit in the internal units of unit 14. It is used both to bound the
                // typed value and to cap the repeat.
                double max_drop = 50.0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        EditText et_decrement = (EditText) findViewById(R.id.et_mv_drop);
                        EditText et_initial = et_decrement;
                        check_input_edited(getApplicationContext(),14,0.0, max_drop, et_decrement);

                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>max_drop)
                            temp_current_value = max_drop;
                        if(temp_current_value<=0 )
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial,temp_current_value,14,"%.2f",Preferences.range);

                        increment_delay = 300;

                        decrementDelayed(FieldGrabber.GetNaturalStep(14),14,0.0,touchdown_id,et_decrement,"%.2f");
                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        // The drop is only held in temp_elevation. The deferred redraw is what
                        // lets the calibration use it.
                        temp_elevation =temp_current_value;
                        if(delayedRunnable!=null)
                            handler.removeCallbacks(delayedRunnable);
                        delayedRunnable = new Runnable() {
                            public void run() {
                                refresh();
                            }
                        };
                        handler.postDelayed(delayedRunnable, increment_delay);

                        break;
                }
                return true;
            }
        });

        findViewById(R.id.iv_mv_drop_increase).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                double max_drop = 50.0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        EditText et_increment = (EditText) findViewById(R.id.et_mv_drop);
                        EditText et_initial1 = et_increment;
                        check_input_edited(getApplicationContext(),14,0.0, max_drop,et_increment);
                        if(temp_current_value>=max_drop)
                            temp_current_value = max_drop;
                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>max_drop)
                            temp_current_value = max_drop;
                        if(temp_current_value< 0)
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial1,temp_current_value,14,"%.2f",Preferences.range);
                        increment_delay = 300;

                        incrementDelayed(FieldGrabber.GetNaturalStep(14),14,max_drop,touchdown_id,et_increment,"%.2f");
                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        temp_elevation=temp_current_value;
                        if(delayedRunnable!=null)
                            handler.removeCallbacks(delayedRunnable);
                        delayedRunnable = new Runnable() {
                            public void run() {
                                refresh();
                            }
                        };
                        handler.postDelayed(delayedRunnable, increment_delay);
                        break;
                }
                return true;
            }
        });



        findViewById(R.id.iv_dsf_drop_decrease).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                double max_drop = 50.0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        EditText et_decrement = (EditText) findViewById(R.id.et_dsf_drop);
                        EditText et_initial = et_decrement;
                        check_input_edited(getApplicationContext(),14,0.0, max_drop, et_decrement);

                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>max_drop)
                            temp_current_value = max_drop;
                        if(temp_current_value<=0 )
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial,temp_current_value,14,"%.2f",Preferences.range);

                        increment_delay = 300;

                        decrementDelayed(FieldGrabber.GetNaturalStep(14),14,0.0,touchdown_id,et_decrement,"%.2f");
                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        temp_elevation =temp_current_value;
                        if(delayedRunnable!=null)
                            handler.removeCallbacks(delayedRunnable);
                        delayedRunnable = new Runnable() {
                            public void run() {
                                refresh();
                            }
                        };
                        handler.postDelayed(delayedRunnable, increment_delay);

                        break;
                }
                return true;
            }
        });

        findViewById(R.id.iv_dsf_drop_increase).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                double max_drop = 50.0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        EditText et_increment = (EditText) findViewById(R.id.et_dsf_drop);
                        EditText et_initial1 = et_increment;
                        check_input_edited(getApplicationContext(),14,0.0, max_drop,et_increment);
                        if(temp_current_value>=max_drop)
                            temp_current_value = max_drop;
                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>max_drop)
                            temp_current_value = max_drop;
                        if(temp_current_value< 0)
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial1,temp_current_value,14,"%.2f",Preferences.range);
                        increment_delay = 300;

                        incrementDelayed(FieldGrabber.GetNaturalStep(14),14,max_drop,touchdown_id,et_increment,"%.2f");
                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        temp_elevation=temp_current_value;
                        if(delayedRunnable!=null)
                            handler.removeCallbacks(delayedRunnable);
                        delayedRunnable = new Runnable() {
                            public void run() {
                                refresh();
                            }
                        };
                        handler.postDelayed(delayedRunnable, increment_delay);
                        break;
                }
                return true;
            }
        });


        findViewById(R.id.iv_cdf_drop_decrease).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                double max_drop = 50.0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        EditText et_decrement = (EditText) findViewById(R.id.et_cdf_drop);
                        EditText et_initial = et_decrement;
                        check_input_edited(getApplicationContext(),14,0.0, max_drop, et_decrement);

                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>max_drop)
                            temp_current_value = max_drop;
                        if(temp_current_value<=0 )
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial,temp_current_value,14,"%.2f",Preferences.range);

                        increment_delay = 300;

                        decrementDelayed(FieldGrabber.GetNaturalStep(14),14,0.0,touchdown_id,et_decrement,"%.2f");
                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        temp_elevation =temp_current_value;
                        if(delayedRunnable!=null)
                            handler.removeCallbacks(delayedRunnable);
                        delayedRunnable = new Runnable() {
                            public void run() {
                                refresh();
                            }
                        };
                        handler.postDelayed(delayedRunnable, increment_delay);

                        break;
                }
                return true;
            }
        });

        findViewById(R.id.iv_cdf_drop_increase).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                double max_drop = 50.0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        EditText et_increment = (EditText) findViewById(R.id.et_cdf_drop);
                        EditText et_initial1 = et_increment;
                        check_input_edited(getApplicationContext(),14,0.0, max_drop,et_increment);
                        if(temp_current_value>=max_drop)
                            temp_current_value = max_drop;
                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>max_drop)
                            temp_current_value = max_drop;
                        if(temp_current_value< 0)
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial1,temp_current_value,14,"%.2f",Preferences.range);
                        increment_delay = 300;

                        incrementDelayed(FieldGrabber.GetNaturalStep(14),14,max_drop,touchdown_id,et_increment,"%.2f");
                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        temp_elevation=temp_current_value;
                        if(delayedRunnable!=null)
                            handler.removeCallbacks(delayedRunnable);
                        delayedRunnable = new Runnable() {
                            public void run() {
                                refresh();
                            }
                        };
                        handler.postDelayed(delayedRunnable, increment_delay);
                        break;
                }
                return true;
            }
        });



        // Dialed elevation stepper: unit 27, step 0.1, two decimals. check_input_edited is given
        // -50 to 150, and the press then clamps temp_current_value to -5 to 150. Example: a typed
        // -20 is shown as -5.00.
        findViewById(R.id.reticle_dialed_decrease).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				EditText et_increment;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						performTouchEvent(v);
						et_increment = (EditText) findViewById(R.id.et_dialed_elevation);
						check_input_edited(getApplicationContext(),27,-50.0, 150.0,et_increment);
						is_held_down = true;
						touchdown_id++;
						if(temp_current_value>150)
							temp_current_value = 150.0;
						if(temp_current_value<=-5 )
							temp_current_value  = -5.0;

						FieldFormatter.Update(et_increment,temp_current_value,27, "%.2f");
						increment_delay = 300;
						decrementDelayed(.1,27,-5.0,touchdown_id,et_increment, "%.2f");
						break;
					case MotionEvent.ACTION_UP:
						is_held_down = false;
						temp_elevation =temp_current_value;
						if(delayedRunnable!=null)
							handler.removeCallbacks(delayedRunnable);
						delayedRunnable = new Runnable() {
							public void run() {
								// The reticle view is updated with the dialed elevation before the
								// full redraw.
								reticleView.updateDialedElevation();
								refresh();
							}
						};
						handler.postDelayed(delayedRunnable, increment_delay);
						break;
				}
				return true;
			}
		});

        findViewById(R.id.reticle_dialed_increase).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Bounds local to this stepper, in the internal units of unit 27.
				double max_range = 150;
				double min_range = -5.0;
				EditText et_increment;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						performTouchEvent(v);
						et_increment = (EditText) findViewById(R.id.et_dialed_elevation);
						check_input_edited(getApplicationContext(),27,min_range, max_range,et_increment);

						if(temp_current_value>=max_range)
							temp_current_value = max_range;
						is_held_down = true;
						touchdown_id++;
						if(temp_current_value>max_range)
							temp_current_value = max_range;
						if(temp_current_value< min_range)
							temp_current_value = min_range;

						FieldFormatter.Update(et_increment,temp_current_value,27, "%.2f");
						increment_delay = 300;

						incrementDelayed(.1,27,50.0,touchdown_id,et_increment, "%.2f");
						break;
					case MotionEvent.ACTION_UP:
						is_held_down = false;
						temp_elevation=temp_current_value;
						if(delayedRunnable!=null)
							handler.removeCallbacks(delayedRunnable);
						delayedRunnable = new Runnable() {
							public void run() {
								reticleView.updateDialedElevation();
								refresh();
							}
						};
						handler.postDelayed(delayedRunnable, increment_delay);
						break;
				}
				return true;
			}
		});

        findViewById(R.id.iv_target_direction_left).setOnClickListener(new HapticOnClickListener(v -> {
			// 0 selects left for setTargetDirection and 1 selects right.
			setTargetDirection(0);
			refresh();
		}));

        findViewById(R.id.iv_target_direction_right).setOnClickListener(new HapticOnClickListener(v -> {
			setTargetDirection(1);
			refresh();
		}));

        findViewById(R.id.b_apply_mv).setOnClickListener(new HapticOnClickListener(v -> {

			// Calculated MV read back from its result label with unit 9.
			final double calced_mv = FieldGrabber.GetValue((TextView) findViewById(R.id.tv_calced_mv), 9);
			// A profile with an MV-temperature table gets the value inserted at the current
			// temperature instead of having gp.mv overwritten.
			if(gp.hasMVTemp()) {
				Dialogs.create_confirmation_dialog(HUDActivity.this, "Apply MV?", "Insert into MV-Temp table?", "Confirm", new OnPopupFinished() {
					@Override
					public void ValueChanged(int which) {
						gp.insertMVTemp(calced_mv, Preferences.temperature);
						profileManager.updateProfile(gp);
						profileManager.saveProfiles();
						refresh();
					}
				});
			} else if(gp.vl[1]==0.0 || gp.vl[1] < mv_trued_mach - 0.2 ) {
					// Reached only when gp.vl[1] is 0.0 or more than 0.2 below mv_trued_mach.
					// Example: with mv_trued_mach 1.50, a gp.vl[1] of 1.25 is accepted, while 1.35
					// lies within the 0.2 margin and goes to the error dialog below.
					Dialogs.create_confirmation_dialog(HUDActivity.this, "Apply MV?", "", "Confirm", new OnPopupFinished() {
						@Override
						public void ValueChanged(int which) {
							// Applying the MV resets the first DSF entry to 1 at mv_trued_mach
							// together with the new muzzle velocity. The profile is then saved.
							gp.dsf[0] = 1;
							gp.vl[0] = mv_trued_mach;
							gp.mv = calced_mv;
							profileManager.updateProfile(gp);
							profileManager.saveProfiles();
							refresh();
						}
					});
			} else {
				Dialogs.create_error_dialog(HUDActivity.this, "Invalid Calibration", "The calibration range entered is too close to the first DSF value. In order to apply this MV Calibration, the DSF table must be cleared.", null);
			}
		}));

        findViewById(R.id.b_use_dsf).setOnClickListener(new HapticOnClickListener(v -> {
			// The DSF is refused when true_vel is above 1.2. Example: 1.25 only shows the toast
			// and changes nothing.
			if (ABCore.corem.true_vel > 1.2) {
				Utilities.showExternalToast(HUDActivity.this, getString(R.string.dsf_too_high), Toast.LENGTH_LONG);
			} else {
				// A NaN DSF from the core is replaced by 1.0 before it is stored.
				gp.setDSF(ABCore.corem.true_vel, Double.isNaN(ABCore.corem.true_dsf) ? 1.0 : ABCore.corem.true_dsf);
				// temp_elevation is re-read from the DSF drop field, so it matches what was
				// applied.
				temp_elevation = FieldGrabber.GetValue((TextView) findViewById(R.id.et_dsf_drop), 14);
				profileManager.updateProfile(gp);
				profileManager.saveProfiles();
				refresh();
			}

		}));


        findViewById(R.id.v_view_dsf).setOnClickListener(new HapticOnClickListener(view -> {
			Dialogs.create_dsf_dialog(HUDActivity.this, gp, new OnPopupFinished() {
				@Override
				public void ValueChanged(int selection) {
					if (selection == 1)
						refresh();
				}
			});
		}));

        findViewById(R.id.b_apply_cdf).setOnClickListener(new HapticOnClickListener(v -> {
			// New CDF read from its result label with unit 27.
			final double newCdf = FieldGrabber.GetValue((TextView) findViewById(R.id.tv_calced_cdf), 27);
			// A CDF outside 0.9 to 1.1 needs an extra confirmation. Example: 0.85 or 1.12 asks
			// once more, and once more again if the profile has DSF entries.
			if(newCdf < 0.9 || newCdf > 1.1) {
				//WARN!!
					Dialogs.create_confirmation_dialog(HUDActivity.this, getString(R.string.confirm_apply_cdf), getString(R.string.confirm_apply_cdf_desc), getString(R.string.apply_cdf), new OnPopupFinished() {
						@Override
						public void ValueChanged(int which) {
							// Applying a CDF clears the DSF table, so a profile that has one is
							// asked again. Only choice 1 applies it; any other choice just
							// redraws.
							if(gp.hasDSF()) {
								Dialogs.create_confirmation_dialog(HUDActivity.this, getString(R.string.confirm_apply_cdf), getString(R.string.confirm_apply_cdf_clear_dsf_desc), getString(R.string.apply_cdf), new OnPopupFinished() {
									@Override
									public void ValueChanged(int which) {
										if(which==1) {
											gp.cdf = newCdf;
											gp.clearDSF();
											profileManager.updateProfile(gp);
											profileManager.saveProfiles();
										}
										refresh();
									}
								});
							} else {
								gp.cdf = newCdf;
								gp.clearDSF();
								profileManager.updateProfile(gp);
								profileManager.saveProfiles();
								refresh();
							}
						}
					});
			} else {
				// Inside 0.9 to 1.1 there is no range warning. A profile without DSF entries takes
				// the new CDF directly.
				if(gp.hasDSF()) {
					Dialogs.create_confirmation_dialog(HUDActivity.this, getString(R.string.confirm_apply_cdf), getString(R.string.confirm_apply_cdf_clear_dsf_desc), getString(R.string.apply_cdf), new OnPopupFinished() {
						@Override
						public void ValueChanged(int which) {
							if(which==1) {
								gp.cdf = newCdf;
								gp.clearDSF();
								profileManager.updateProfile(gp);
								profileManager.saveProfiles();
							}
							refresh();
						}
					});
				} else {
					gp.cdf = newCdf;
					profileManager.updateProfile(gp);
					profileManager.saveProfiles();
					refresh();
				}
			}
		}));


        findViewById(R.id.hud_ws1_decrease).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While wind is streamed this returns false. The touch is not consumed and no
                // later events arrive, so the manual stepper cannot overwrite the streamed speed.
                if(Preferences.stream_wind)
                    return false;
                EditText et_decrement = (EditText) findViewById(R.id.et_hud_ws1);
                EditText et_initial = et_decrement;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        // Wind speed limits are 0 to 50 in the internal units of unit 6.
                        check_input_edited(getApplicationContext(),6,0.0, 50.0,et_decrement);
                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>50)
                            temp_current_value = 50.0;
                        if(temp_current_value<=0 )
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial,temp_current_value,6);
                        increment_delay = default_increment_delay;

                        decrementDelayed(FieldGrabber.GetNaturalStep(6),6,0.0,touchdown_id,et_decrement);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The value is clamped again on release before it is stored.
                        if(temp_current_value>50)
                            temp_current_value = 50.0;
                        if(temp_current_value<=0 )
                            temp_current_value = 0.0;
                        is_held_down = false;
                        Preferences.ws = temp_current_value;
                        FieldFormatter.Update(et_initial,temp_current_value,6);
                        // The formatted text is forced to upper case.
                        et_initial.setText(et_initial.getText().toString().toUpperCase());
                        // Keeps ws no greater than ws2: raising ws above ws2 lifts ws2 to match.
                        // Example: ws 12 with ws2 10 stores ws2 as 12 and updates its field.
                        if(Preferences.ws>Preferences.ws2)
                        {
                            Preferences.ws2 = Preferences.ws;
                            FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws2),temp_current_value,6);
                        }
                        // Settings are saved and the environment rebuilt before the redraw, so the
                        // solution uses the new speed.
                        Preferences.instance.saveSettings();
                        getEnvironment();
                        refresh();
                        break;
                }
                return true;
            }
        });


        findViewById(R.id.hud_ws1_increase).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(Preferences.stream_wind)
                    return false;

                EditText et_increment = (EditText) findViewById(R.id.et_hud_ws1);
                EditText et_initial1 = et_increment;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        check_input_edited(HUDActivity.this,6, 0.0,50.0,et_increment);
                        if(temp_current_value>=50)
                            temp_current_value = 50.0;
                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>50)
                            temp_current_value = 50.0;
                        if(temp_current_value< 0)
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial1,temp_current_value,6);
                        increment_delay = default_increment_delay;

                        incrementDelayed(FieldGrabber.GetNaturalStep(6),6, 50.0, touchdown_id,et_increment);
                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        Preferences.ws = temp_current_value;
                        FieldFormatter.Update(et_initial1,temp_current_value,6);
                        et_initial1.setText(et_initial1.getText().toString().toUpperCase());
                        // Same ws ≤ ws2 rule as the decrease stepper.
                        if(Preferences.ws>Preferences.ws2)
                        {
                            Preferences.ws2 = Preferences.ws;
                            FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws2),temp_current_value,6);
                        }
                        Preferences.instance.saveSettings();
                        getEnvironment();
                        refresh();
                        break;
                }
                return true;
            }
        });

        findViewById(R.id.hud_ws2_decrease).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(Preferences.stream_wind)
                    return false;
                EditText et_decrement = (EditText) findViewById(R.id.et_hud_ws2);
                EditText et_initial = et_decrement;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        check_input_edited(getApplicationContext(),6,0.0, 50.0,et_decrement);
                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>50)
                            temp_current_value = 50.0;
                        if(temp_current_value<=0 )
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial,temp_current_value,6);
                        increment_delay = default_increment_delay;
                        decrementDelayed(FieldGrabber.GetNaturalStep(6),6,0.0,touchdown_id,et_decrement);
                        break;
                    case MotionEvent.ACTION_UP:
                        if(temp_current_value>50)
                            temp_current_value = 50.0;
                        if(temp_current_value<=0 )
                            temp_current_value = 0.0;
                        is_held_down = false;
                        Preferences.ws2 = temp_current_value;
                        FieldFormatter.Update(et_initial,temp_current_value,6);
                        et_initial.setText(et_initial.getText().toString().toUpperCase());
                        // The same rule from the other side: lowering ws2 below ws pulls ws down.
                        // Example: ws 10 with ws2 lowered to 8 stores ws as 8.
                        if(Preferences.ws>Preferences.ws2)
                        {
                            Preferences.ws = Preferences.ws2;
                            // temp_current_value equals the new ws2 here, so the ws1 field shows
                            // the lowered value.
                            FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws1),temp_current_value,6);
                        }
                        Preferences.instance.saveSettings();

                        getEnvironment();
                        refresh();
                        break;
                }
                return true;
            }
        });

        findViewById(R.id.hud_ws2_increase).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(Preferences.stream_wind)
                    return false;
                EditText et_increment = (EditText) findViewById(R.id.et_hud_ws2);
                EditText et_initial1 = et_increment;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        performTouchEvent(v);
                        check_input_edited(HUDActivity.this,6,0.0, 50.0,et_increment);
                        if(temp_current_value>=50)
                            temp_current_value = 50.0;
                        is_held_down = true;
                        touchdown_id++;
                        if(temp_current_value>50)
                            temp_current_value = 50.0;
                        if(temp_current_value< 0)
                            temp_current_value = 0.0;

                        FieldFormatter.Update(et_initial1,temp_current_value,6);
                        increment_delay = default_increment_delay;

                        incrementDelayed(FieldGrabber.GetNaturalStep(6),6, 50.0, touchdown_id,et_increment);
                        break;
                    case MotionEvent.ACTION_UP:
                        is_held_down = false;
                        Preferences.ws2 = temp_current_value;
                        FieldFormatter.Update(et_initial1,temp_current_value,6);
                        et_initial1.setText(et_initial1.getText().toString().toUpperCase());
                        if(Preferences.ws>Preferences.ws2)
                        {
                            Preferences.ws = Preferences.ws2;
                            FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws1),temp_current_value,6);
                        }
                        Preferences.instance.saveSettings();
                        getEnvironment();
                        refresh();
                        break;
                }
                return true;
            }
        });

        // Shared by both wind pickers. The tap position relative to the view's centre sets the
        // wind direction. Touches pass through while wind is streamed.
        View.OnTouchListener windPickerTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(Preferences.stream_wind)
                    return false;

                // The integer division happens before the conversion to double. Example: an odd
                // width of 201 gives a centre of 100.
                double w = v.getWidth()/2;
                double h = v.getHeight()/2;
                double x0 = w ,y0 = h;
                double x = event.getX()- x0;
                double y = event.getY()-y0;
                double r = Math.sqrt(x*x+y*y);

                // The angle from horizontal is only ever 0 to 90 degrees; x and y, with their
                // signs, are passed along with it. A tap straight above or below the centre
                // divides by zero, giving Infinity and an angle of 90. A tap exactly on the centre
                // gives 0/0, which is NaN.
                double angle = Math.toDegrees(Math.atan(Math.abs(y)/Math.abs(x)));

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    // MOVE is handled like DOWN, so the arrow and angle follow the finger.
                    case MotionEvent.ACTION_MOVE:
                        performTouchEvent(v);
                        Preferences.wd = updateWindDirectionBasedOnTapLocation(x,y,angle);
                        setWindDirectionImage(Preferences.wd,(ImageView) HUDActivity.this.findViewById(R.id.hud_wd));
                        {
                            TextView et_output = (TextView) HUDActivity.this.findViewById(R.id.hud_wd_angle);
                            FieldFormatter.Update(et_output,Preferences.wd,25);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release, only a selected target on the target screen keeps the
                        // direction, as an environment override. Otherwise only the global
                        // Preferences.wd set above applies.
                        if(currentSubMenuScreen == SCREENS.TARGET && !highlightRow.isEmpty()) {
                            GPSTarget gt = getSelectedTarget();
                            if(gt != null) {
                                gt.environment.winddirection = Preferences.wd;
                                gt.isManual=true;
                                gt.isManualEnv=true;
                                abSectorSelectorManager.save(gt);
                                reloadTargetList();
                            }


                        }
                        getEnvironment();
                        refresh();
                        break;

                }
                return true;
            }
        };

        findViewById(R.id.hud_wind_picker).setOnTouchListener(windPickerTouchListener);
        findViewById(R.id.hud_wind_picker_global).setOnTouchListener(windPickerTouchListener);

        // Starts an online weather update and reads the temperature 500 ms later. Whatever the
        // weather manager holds for WeatherSource.Online at that moment is used.
        findViewById(R.id.iv_tmp_wifi).setOnClickListener(new HapticOnClickListener(view -> {
			environmentManager.updateWeatherOnline();
			Utilities.showExternalToast(HUDActivity.this, "Obtaining environment data...");
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					FieldFormatter.Update((TextView) findViewById(R.id.et_hud_temp), weatherManager.getTemperature(WeatherSource.Online), 3);
					Preferences.temperature = weatherManager.getTemperature(WeatherSource.Online);
					Preferences.instance.saveSettings();
					refresh();
				}
			}, 500);
		}));

        findViewById(R.id.iv_tmp_lrf).setOnClickListener(new HapticOnClickListener(view -> {
			// Takes the temperature from the last device reading.
			FieldFormatter.Update((TextView) findViewById(R.id.et_hud_temp), DeviceData.temp, 3);
			Preferences.temperature = DeviceData.temp;
			Preferences.instance.saveSettings();
			refresh();
		}));


        findViewById(R.id.iv_tmp_phone).setOnClickListener(new HapticOnClickListener(view -> {
			// Only redraws; no value is copied.
			refresh();
		}));

        // No online update is requested here. The humidity already held for WeatherSource.Online
        // is read after 500 ms.
        findViewById(R.id.iv_hum_wifi).setOnClickListener(new HapticOnClickListener(view -> {
			Utilities.showExternalToast(HUDActivity.this, "Obtaining environment data...");
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					FieldFormatter.Update((TextView) findViewById(R.id.et_hud_hum), weatherManager.getHumidity(WeatherSource.Online), 11);
					Preferences.humidity = weatherManager.getHumidity(WeatherSource.Online);
					Preferences.instance.saveSettings();
					refresh();
				}
			}, 500);
		}));

        findViewById(R.id.iv_hum_lrf).setOnClickListener(new HapticOnClickListener(view -> {
			FieldFormatter.Update((TextView) findViewById(R.id.et_hud_hum), DeviceData.humidity, 11);
			Preferences.humidity = DeviceData.humidity;
			Preferences.instance.saveSettings();
			refresh();
		}));


        findViewById(R.id.iv_hum_phone).setOnClickListener(new HapticOnClickListener(view -> {
			refresh();
		}));

        findViewById(R.id.iv_press_lrf).setOnClickListener(new HapticOnClickListener(view -> {
			FieldFormatter.Update((TextView) findViewById(R.id.et_hud_pres), DeviceData.pressure, 10);
			Preferences.pressure = DeviceData.pressure;
			Preferences.instance.saveSettings();
			refresh();
		}));

        findViewById(R.id.iv_press_wifi).setOnClickListener(new HapticOnClickListener(view -> {
			environmentManager.updateWeatherOnline();
			Utilities.showExternalToast(HUDActivity.this, "Obtaining environment data...");
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					FieldFormatter.Update((TextView) findViewById(R.id.et_hud_pres), weatherManager.getPressure(WeatherSource.Online), 10);
					Preferences.pressure = weatherManager.getPressure(WeatherSource.Online);
					Preferences.instance.saveSettings();
					refresh();
				}
			}, 500);
		}));


        findViewById(R.id.iv_press_phone).setOnClickListener(new HapticOnClickListener(view -> {
			FieldFormatter.Update((TextView) findViewById(R.id.et_hud_pres), phonePressure, 10);
			Preferences.pressure = phonePressure;
			Preferences.instance.saveSettings();
			refresh();
		}));

        findViewById(R.id.iv_az_phone).setOnClickListener(new HapticOnClickListener(view -> {

			// The field is updated first. On the target screen with a selected row, the azimuth
			// becomes a target override. A target that was not yet manual also takes the global
			// inclination, so its stored pair starts from the current settings.
			FieldFormatter.Update((TextView) findViewById(R.id.et_hud_az), azimuth, 29);

			if(currentSubMenuScreen == SCREENS.TARGET && !highlightRow.isEmpty()) {
                GPSTarget gt = getSelectedTarget();
                // When no target matches the highlighted row, this returns without saving or
                // redrawing, although the field already shows the new value.
                if(gt == null)
                    return;
                gt.environment.azimuth = azimuth;
                if(!gt.isManual)
                    gt.environment.inclination = Preferences.inclination;
                gt.isManual=true;
                gt.isManualTarget=true;
                abSectorSelectorManager.save(gt);
            } else
                Preferences.azimuth = azimuth;

            refresh();
        }));

        findViewById(R.id.iv_az_lrf).setOnClickListener(new HapticOnClickListener(view -> {
			// Same rules as the phone azimuth button, using the device azimuth.
			FieldFormatter.Update((TextView) findViewById(R.id.et_hud_az), DeviceData.az, 29);

			if(currentSubMenuScreen == SCREENS.TARGET && !highlightRow.isEmpty()) {
                GPSTarget gt = getSelectedTarget();
                if(gt == null)
                    return;
                gt.environment.azimuth = DeviceData.az;
                if(!gt.isManual)
                    gt.environment.inclination = Preferences.inclination;
                gt.isManual=true;
                gt.isManualTarget=true;
                abSectorSelectorManager.save(gt);
            } else
                Preferences.azimuth = DeviceData.az;

            refresh();
        }));


        findViewById(R.id.iv_inc_phone).setOnClickListener(new HapticOnClickListener(view -> {
			// Mirror of the azimuth buttons: a target that was not yet manual also takes the
			// global azimuth.
			FieldFormatter.Update((TextView) findViewById(R.id.et_hud_inclination), inclination, 29);


			if(currentSubMenuScreen == SCREENS.TARGET && !highlightRow.isEmpty()) {
                GPSTarget gt = getSelectedTarget();
                if(gt == null)
                    return;
                gt.environment.inclination = inclination;
                if(!gt.isManual)
                    gt.environment.azimuth = Preferences.azimuth;
                gt.isManual=true;
                gt.isManualTarget=true;
                abSectorSelectorManager.save(gt);
            } else
                Preferences.inclination = inclination;
            refresh();
        }));

        findViewById(R.id.iv_inc_lrf).setOnClickListener(new HapticOnClickListener(view -> {

            // Device inclination. Settings are saved on both branches before the redraw.
            if(currentSubMenuScreen == SCREENS.TARGET && !highlightRow.isEmpty()) {
                GPSTarget gt = getSelectedTarget();
                if(gt == null)
                    return;
                gt.environment.inclination = DeviceData.inc;
                if(!gt.isManual)
                    gt.environment.azimuth = Preferences.azimuth;
                gt.isManual=true;
                gt.isManualTarget=true;
                abSectorSelectorManager.save(gt);
            } else
                Preferences.inclination = DeviceData.inc;

            Preferences.instance.saveSettings();
            refresh();
        }));

        findViewById(R.id.iv_lat_phone).setOnClickListener(new HapticOnClickListener(view -> {

            // Latitude from the weather manager's last fix is stored in DeviceData and
            // Preferences. It is then sent out with sendLatitude.
            DeviceData.latitude = weatherManager.getLastLatitude();
            Preferences.latitude = DeviceData.latitude;

            FieldFormatter.Update((TextView) findViewById(R.id.et_hud_lat), DeviceData.latitude, 29);
            app().sendLatitude();

            refresh();
        }));

        ll_controls_solution.setOnClickListener(new HapticOnClickListener(v -> {
			active_control = CONTROLS.SOLUTION;
			refresh();
		}));

        ll_controls_reticle.setOnClickListener(new HapticOnClickListener(v -> {
			active_control = CONTROLS.RETICLE;
			refresh();
		}));

        // The range-card reticle tab selects the same RETICLE control as the main reticle tab.
        ll_controls_reticle_rc.setOnClickListener(new HapticOnClickListener(v -> {
			active_control = CONTROLS.RETICLE;
			refresh();
		}));

        ll_controls_wez.setOnClickListener(new HapticOnClickListener(v -> {
			active_control = CONTROLS.WEZ;
			refresh();
		}));
        ll_controls_a1.setOnClickListener(new HapticOnClickListener(v -> {
			active_control = CONTROLS.A1;
			refresh();
		}));

        ll_controls_chrono.setOnClickListener(new HapticOnClickListener(v -> {
			active_control = CONTROLS.CHRONO;
			refresh();
		}));

        ll_controls_range_Card.setOnClickListener(new HapticOnClickListener(v -> {
			// On the table screen the card tab selects RANGE_CARD; on any other screen it selects
			// TARGET.
			if(currentSubMenuScreen == SCREENS.TABLE){
				active_control = CONTROLS.RANGE_CARD;
			}else{
				active_control = CONTROLS.TARGET;
				refresh();
			}

			refresh();
		}));

        findViewById(R.id.ll_controls_graphs_path).setOnClickListener(new HapticOnClickListener(view -> {
			active_control = CONTROLS.PATH;
			refresh();
		}));
        findViewById(R.id.ll_controls_graphs_custom).setOnClickListener(new HapticOnClickListener(view -> {
			active_control = CONTROLS.CUSTOM;
			refresh();
		}));


        // Shared by all HUD edit fields. DONE hides the keyboard and moves focus to
        // v_focus_request, which fires the field's focus-lost handler below; that handler commits
        // the value. Returning false leaves default IME handling in place.
        TextView.OnEditorActionListener etOnEditorActionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(HUDActivity.this.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    isEditingField = false;
                    HUDActivity.this.findViewById(R.id.v_focus_request).requestFocus();
                    return false;
                }
                // Any other editor action counts as still editing.
                isEditingField = true;
                return false;
            }
        };

        EditText et_range = (EditText) findViewById(R.id.et_range_value);
        et_range.setOnEditorActionListener(etOnEditorActionListener);

        ((EditText) findViewById(R.id.et_hud_temp)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_hud_pres)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_hud_hum)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_hud_ws1)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_hud_ws2)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_hud_inclination)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_hud_az)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_mv_range)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_mv_drop)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_dsf_range)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_dsf_drop)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_cdf_range)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_cdf_drop)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_moving_target_speed)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_hud_lat)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_wez_range)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_wez_radius)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_wez_width)).setOnEditorActionListener(etOnEditorActionListener);
        ((EditText) findViewById(R.id.et_wez_height)).setOnEditorActionListener(etOnEditorActionListener);

        // Range-type fields get the listener from getRangeFocusChangeListener rather than one of
        // the handlers below.
        findViewById(R.id.et_range_value).setOnFocusChangeListener(getRangeFocusChangeListener());
        findViewById(R.id.et_wez_range).setOnFocusChangeListener(getRangeFocusChangeListener());
        findViewById(R.id.et_mv_range).setOnFocusChangeListener(getRangeFocusChangeListener());
        findViewById(R.id.et_dsf_range).setOnFocusChangeListener(getRangeFocusChangeListener());
        findViewById(R.id.et_cdf_range).setOnFocusChangeListener(getRangeFocusChangeListener());


        // The focus handlers below commit a value when focus is lost and force the keyboard open
        // when it is gained. Temperature is limited to -40 to 150 internal units. Out-of-range
        // input shows the limits converted to display units and is clamped. Example: 170 is stored
        // as 150.
        findViewById(R.id.et_hud_temp).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    double value;
                    // If anything in this block throws, Preferences.temperature is left unchanged.
                    // The field is then rewritten with the stored value, discarding the typed
                    // text.
                    try { //This is just in case user enters something invalid
                        value = FieldGrabber.GetValue((TextView) findViewById(R.id.et_hud_temp),3);
                        if(!Utilities.checkTemperatureBounds(value)) {
                            Utilities.showExternalToast(HUDActivity.this,String.format(Locale.US, getString(R.string.unit_range_error), FieldFormatter.Convert(-40.0,3),FieldFormatter.Convert(150.0,3)));
                            value = (value<-40.0) ? -40.0: ((value>150.0) ? 150.0: value);
                        }
                        Preferences.temperature=value;
                    } catch(Exception e) {}

                    FieldFormatter.Update((TextView) findViewById(R.id.et_hud_temp),Preferences.temperature,3);
                    refresh();
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(HUDActivity.this.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(v,InputMethodManager.SHOW_FORCED);
                }
            }
        });

        findViewById(R.id.et_hud_pres).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    double value;
                    try { //This is just in case user enters something invalid
                        value = FieldGrabber.GetValue((TextView) findViewById(R.id.et_hud_pres),10);
                        if(!Utilities.checkPressureBounds(value)) {  // if we have invalid input, replace with max or min
                            Utilities.showExternalToast(HUDActivity.this,String.format(Locale.US, getString(R.string.unit_range_error), FieldFormatter.Convert(12.0,10),FieldFormatter.Convert(32.0,10)));
                            // Pressure is limited to 12 to 32 internal units. Example: 35 is
                            // stored as 32 and 10 as 12.
                            value = (value>32.0) ? 32.0 : ((value<12.0) ? 12.0 : value); //cap the value if it is too big
                        }
                        Preferences.pressure=value;
                    } catch(Exception e) {}
                    FieldFormatter.Update((TextView) findViewById(R.id.et_hud_pres),Preferences.pressure,10);

                    refresh();
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(HUDActivity.this.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(v,InputMethodManager.SHOW_FORCED);
                }
            }
        });
        findViewById(R.id.et_hud_hum).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    double value;
                    try { //This is just in case user enters something invalid
                        value = FieldGrabber.GetValue((TextView) findViewById(R.id.et_hud_hum),11);
                        // Negative humidity shows the limits and becomes 0. Above 100 it becomes
                        // 100 without a message.
                        if(value<0) {
                            Utilities.showExternalToast(HUDActivity.this,String.format(Locale.US, getString(R.string.unit_range_error), FieldFormatter.Convert(0.0,11),FieldFormatter.Convert(100.0,11)));
                            value = 0;
                        } else if(value>100.0)
                            value = 100.0;
                        Preferences.humidity=value;
                    } catch(Exception e) {}
                    FieldFormatter.Update((TextView) findViewById(R.id.et_hud_hum),Preferences.humidity,11);

                    refresh();
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(HUDActivity.this.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(v,InputMethodManager.SHOW_FORCED);
                }
            }
        });
        findViewById(R.id.et_hud_ws1).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    double value;
                    try { //This is just in case user enters something invalid
                        value = FieldGrabber.GetValue((TextView) findViewById(R.id.et_hud_ws1),6);
                        if(!Utilities.checkWindSpeedBounds(value)) {
                            Utilities.showExternalToast(HUDActivity.this,String.format(Locale.US, getString(R.string.unit_range_error), FieldFormatter.Convert(0.0,6),FieldFormatter.Convert(50.0,6)));
                            // Wind speed 1 is clamped to 0 to 50. ws2 is then lifted if needed, so
                            // ws never ends above ws2 here.
                            value = (value<0) ? 0 : ((value>50) ? 50 :  value);
                        }
                        Preferences.ws=value;
                        if(Preferences.ws>Preferences.ws2)
                        {
                        	Preferences.ws2 = Preferences.ws;
                        	FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws2),Preferences.ws2,6);
                        }
                    } catch(Exception e) {}
                    Preferences.instance.saveSettings();
                    FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws1),Preferences.ws,6);
                    refresh();
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(HUDActivity.this.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(v,InputMethodManager.SHOW_FORCED);
                }
            }
        });

        findViewById(R.id.et_hud_ws2).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    double value;
                    try { //This is just in case user enters something invalid
                        value = FieldGrabber.GetValue((TextView) findViewById(R.id.et_hud_ws2),6);
                        if(!Utilities.checkWindSpeedBounds(value)) {
                            Utilities.showExternalToast(HUDActivity.this,String.format(Locale.US, getString(R.string.unit_range_error), FieldFormatter.Convert(0.0,6),FieldFormatter.Convert(50.0,6)));
                            // Wind speed 2 is clamped to 0 to 50. ws is then lowered if needed, so
                            // ws never ends above ws2 here.
                            value = (value<0) ? 0 : ((value>50) ? 50 : value);
                        }
                        Preferences.ws2=value;
                        if(Preferences.ws>Preferences.ws2)
                        {
                            Preferences.ws = Preferences.ws2;
                            FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws1),Preferences.ws,6);
                        }
                    } catch(Exception e) {}
                    value = FieldFormatter.Convert(Preferences.ws2,6);
                    Preferences.instance.saveSettings();
                    FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws2),Preferences.ws2,6);
                    refresh();
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(HUDActivity.this.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(v,InputMethodManager.SHOW_FORCED);
                }
            }
        });

        findViewById(R.id.et_hud_inclination).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
					double value;
					GPSTarget gt=null;
                    try {
						value = FieldGrabber.GetValue((TextView) findViewById(R.id.et_hud_inclination),29);
						gt = getSelectedTarget();

					// Inclination outside -90 to 90 is rejected. The previous value is kept, from
					// the selected target if there is one, otherwise from Preferences. Example: 95
					// leaves the old value.
					if(value > 90 || value < -90) {
						if(gt != null)
							value = gt.environment.inclination;
						else
							value = Preferences.inclination;
						Utilities.showExternalToast(HUDActivity.this, String.format(Locale.US, getString(R.string.unit_range_error), FieldFormatter.Convert(-90.0, 29), FieldFormatter.Convert(90.0, 29)));
					}

					// With a selected target the value is stored as a target override and
					// Preferences.inclination is left alone. The field below is still refreshed
					// from Preferences.inclination.
					if(gt != null) {
                        gt.isManualTarget=true;
						gt.environment.inclination = value;
						abSectorSelectorManager.save(gt);
					}
					else
						Preferences.inclination = value;
				} catch (Exception ignored) {}
					FieldFormatter.Update((TextView) findViewById(R.id.et_hud_inclination), Preferences.inclination, 29);
					refresh();
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(HUDActivity.this.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(v,InputMethodManager.SHOW_FORCED);
                }

                // Settings are saved on both focus gain and focus loss.
                Preferences.instance.saveSettings();
            }
        });

        findViewById(R.id.et_hud_az).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
					double value;
					GPSTarget gt;
                    try {
						value = FieldGrabber.GetValue((TextView) findViewById(R.id.et_hud_az),29);
						gt = getSelectedTarget();

					// Azimuth is valid from 0 to 360 inclusive. Values outside that keep the
					// previous azimuth, from the target or from Preferences.
					if(value < 0 || value > 360.0) {
						if(gt != null)
							value = gt.environment.azimuth;
						else
							value = Preferences.azimuth;
						Utilities.showExternalToast(HUDActivity.this, String.format(Locale.US, getString(R.string.unit_range_error), FieldFormatter.Convert(0.0, 29), FieldFormatter.Convert(360.0, 29)));
					}

					if(gt != null) {
                        gt.isManualTarget=true;
						gt.environment.azimuth = value;
						abSectorSelectorManager.save(gt);
					}
					else
						Preferences.azimuth = value;
				} catch (Exception e) {
					// A failure only triggers a redraw here. The common tail below still runs.
					refresh();
				}
					FieldFormatter.Update((TextView) findViewById(R.id.et_hud_az), Preferences.azimuth, 29);
					Preferences.instance.saveSettings();
					getEnvironment();
					refresh();
					// The target control is refreshed with the rebuilt environment after the
					// general redraw.
					refreshTargetControl(getEnvironment());
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(HUDActivity.this.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(v,InputMethodManager.SHOW_FORCED);
                }
            }
        });



        findViewById(R.id.et_mv_drop).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){

                    // The MV drop goes to temp_elevation, then the MV is recalculated from it.
                    double result = FieldGrabber.GetValue((TextView) findViewById(R.id.et_mv_drop),14);
                    temp_elevation = result;
                    calcMV();

                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(HUDActivity.this.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(v,InputMethodManager.SHOW_FORCED);
                }
            }
        });


        findViewById(R.id.et_dsf_drop).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    // The DSF is recalculated from the calibration fields when focus is lost.
                    temp_elevation = FieldGrabber.GetValue((TextView) findViewById(R.id.et_dsf_drop), 14);
                    calcDSF();
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(HUDActivity.this.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(v,InputMethodManager.SHOW_FORCED);
                }
            }
        });


        findViewById(R.id.et_cdf_drop).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    // The CDF is recalculated from the calibration fields when focus is lost.
                    temp_elevation = FieldGrabber.GetValue((TextView) findViewById(R.id.et_cdf_drop), 14);
                    calcCDF();
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(HUDActivity.this.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(v,InputMethodManager.SHOW_FORCED);
                }
            }
        });

        findViewById(R.id.et_hud_lat).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    double value;
                    try { //This is just in case user enters something invalid
                        value = FieldGrabber.GetValue((TextView) findViewById(R.id.et_hud_lat), 29);

                        // Latitude outside -90 to 90 keeps the previous value. The committed value
                        // is sent with sendLatitude.
                        if(value > 90 || value < -90) {
                            Utilities.showExternalToast(HUDActivity.this, String.format(Locale.US, getString(R.string.unit_range_error), FieldFormatter.Convert(-90.0, 29), FieldFormatter.Convert(90.0, 29)));
                            value = Preferences.latitude;
                        }

                        Preferences.latitude=value;
                    } catch(Exception e) {}

                    Preferences.instance.saveSettings();

                    FieldFormatter.Update((TextView) findViewById(R.id.et_hud_lat), Preferences.latitude, 29);
                    app().sendLatitude();
                    refresh();
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(HUDActivity.this.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(v,InputMethodManager.SHOW_FORCED);
                }
            }
        });

        findViewById(R.id.et_moving_target_speed).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    // Target speed is read with unit 6 and applied through updateTargetSpeed.
                    updateTargetSpeed(FieldGrabber.GetValue((TextView) findViewById(R.id.et_moving_target_speed),6));
                    refresh();
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(HUDActivity.this.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(v,InputMethodManager.SHOW_FORCED);
                }
            }
        });


        findViewById(R.id.et_wez_radius).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){

                    // WEZ sizes use unit 8 and are stored without bounds. Unlike the other fields,
                    // gaining focus does not force the keyboard.
                    Preferences.wez_radius =FieldGrabber.GetValue((TextView) findViewById(R.id.et_wez_radius),8);

                    refresh();
                }
            }
        });


        findViewById(R.id.et_wez_width).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){

                    Preferences.wez_width =FieldGrabber.GetValue((TextView) findViewById(R.id.et_wez_width),8);

                    refresh();
                }
            }
        });

        findViewById(R.id.et_wez_height).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){

                    Preferences.wez_height =FieldGrabber.GetValue((TextView) findViewById(R.id.et_wez_height),8);

                    refresh();
                }
            }
        });


        findViewById(R.id.iv_solution_more).setOnClickListener(new HapticOnClickListener(v -> {
			// The extra and more panels are shown one at a time.
			findViewById(R.id.ll_hud_extra).setVisibility(View.GONE);
			findViewById(R.id.ll_hud_more).setVisibility(View.VISIBLE);
		}));
        findViewById(R.id.iv_solution_hide_more).setOnClickListener(new HapticOnClickListener(v -> {
			findViewById(R.id.ll_hud_extra).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_hud_more).setVisibility(View.GONE);

		}));

        View.OnClickListener startClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.create_multi_option_single_select_popup(HUDActivity.this, "Start", rc_start_options, new OnPopupFinished() {
                    @Override
                    public void ValueChanged(int selected) {
                        // Index to start distance: 0 → 25, 1 → 50, 2 → 100, 3 → 200, 4 → 300,
                        // stored under the "GLOBAL_" prefix. Any other index leaves the setting
                        // unchanged but still redraws.
                        switch (selected) {
                            case 0:
                                prefs.setRangeCardStartUnits(25, "GLOBAL_");
                                break;
                            case 1:
                                prefs.setRangeCardStartUnits(50, "GLOBAL_");
                                break;
                            case 2:
                                prefs.setRangeCardStartUnits(100, "GLOBAL_");
                                break;
                            case 3:
                                prefs.setRangeCardStartUnits(200, "GLOBAL_");
                                break;
                            case 4:
                                prefs.setRangeCardStartUnits(300, "GLOBAL_");
                                break;
                        }
                        refresh();
                    }
                });

            }
        };

        findViewById(R.id.ll_rc_setting_start).setOnClickListener(startClickListener);
        findViewById(R.id.et_rc_setting_start).setOnClickListener(startClickListener);
        findViewById(R.id.et_rc_setting_start_unit).setOnClickListener(startClickListener);

        View.OnClickListener stepClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Dialogs.create_multi_option_single_select_popup(HUDActivity.this, "Step", rc_step_options, new OnPopupFinished() {
                    @Override
                    public void ValueChanged(int selected) {
                        // Index to step: 0 → 5, 1 → 10, 2 → 20, 3 → 25, 4 → 50, 5 → 100, stored
                        // under the "GLOBAL_" prefix.
                        switch (selected) {
                            case 0:
                                prefs.setRangeCardStepUnits(5, "GLOBAL_");
                                break;
                            case 1:
                                prefs.setRangeCardStepUnits(10, "GLOBAL_");
                                break;
                            case 2:
                                prefs.setRangeCardStepUnits(20, "GLOBAL_");
                                break;
                            case 3:
                                prefs.setRangeCardStepUnits(25, "GLOBAL_");
                                break;
                            case 4:
                                prefs.setRangeCardStepUnits(50, "GLOBAL_");
                                break;
                            case 5:
                                prefs.setRangeCardStepUnits(100, "GLOBAL_");
                                break;
                        }
                        refresh();
                    }
                });
            }
        };

        //set click listeners

        findViewById(R.id.ll_rc_setting_step).setOnClickListener(stepClickListener);
        findViewById(R.id.et_rc_setting_step).setOnClickListener(stepClickListener);
        findViewById(R.id.et_rc_setting_step_unit).setOnClickListener(stepClickListener);

        View.OnClickListener stopClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Dialogs.create_multi_option_single_select_popup(HUDActivity.this, "Stop", rc_stop_options, new OnPopupFinished() {
                    @Override
                    public void ValueChanged(int selected) {
                        // Index to stop: 0 → 500, 1 → 875, 2 → 1000, 3 → 1500, 4 → 2000, 5 → 2500,
                        // 6 → 3000, 7 → 5500, stored under the "GLOBAL_" prefix.
                        switch (selected) {
                            case 0:
                                prefs.setRangeCardStopUnits(500, "GLOBAL_");
                                break;
                            case 1:
                                prefs.setRangeCardStopUnits(875, "GLOBAL_");
                                break;
                            case 2:
                                prefs.setRangeCardStopUnits(1000, "GLOBAL_");
                                break;
                            case 3:
                                prefs.setRangeCardStopUnits(1500, "GLOBAL_");
                                break;
                            case 4:
                                prefs.setRangeCardStopUnits(2000, "GLOBAL_");
                                break;
                            case 5:
                                prefs.setRangeCardStopUnits(2500, "GLOBAL_");
                                break;
                            case 6:
                                prefs.setRangeCardStopUnits(3000, "GLOBAL_");
                                break;
                            case 7:
                                prefs.setRangeCardStopUnits(5500, "GLOBAL_");
                                break;
                        }
                        refresh();
                    }
                });
            }
        };
        //set click listeners
        findViewById(R.id.ll_rc_setting_stop).setOnClickListener(stopClickListener);
        findViewById(R.id.et_rc_setting_stop).setOnClickListener(stopClickListener);
        findViewById(R.id.et_rc_setting_stop_unit).setOnClickListener(stopClickListener);

        View.OnClickListener stChangeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialogs.create_card_change_dialog(HUDActivity.this, speedtrackerManager, gp, new OnPopupFinished() {
                    @Override
                    public void ValueChanged(int selected) {
                        // Only a positive result redraws.
                        if (selected > 0)
                            refresh();
                    }
                });
            }
        };
        findViewById(R.id.control_st_change_string).setOnClickListener(stChangeClickListener);
        findViewById(R.id.control_st_string_name).setOnClickListener(stChangeClickListener);


        findViewById(R.id.estimate_speed).setOnClickListener(new HapticOnClickListener(v -> {
			Dialogs.create_speed_estimator_dialog(HUDActivity.this, Preferences.range, new OnDoubleResultFinished() {
				@Override
				public void ValueChanged(boolean confirmed, double result) {
					// The estimated speed is applied only when the dialog was confirmed.
					if(confirmed) {
						updateTargetSpeed(result);
						refresh();
					}
				}
			});
		}));

        findViewById(R.id.iv_rc_settings).setOnClickListener(new HapticOnClickListener(v -> {

			if(currentSubMenuScreen == SCREENS.TARGET) {
				// Fixed options are 0 clear all, 1 clear custom and 2 custom columns. Transfer and
				// download are appended in that order only when the device manager allows them.
				List<String> tempList = new ArrayList<>(Arrays.asList(getString(R.string.clear_all), getString(R.string.clear_custom), getString(R.string.title_custom_columns)));

				if (deviceManager.canTransferTargetsToDevice())
					tempList.add(getString(R.string.transfer_to_device));

				if (deviceManager.canGetTargetsFromDevice()) {
					tempList.add(getString(R.string.download_from_device));
				}
				String[] tempStringArray = tempList.toArray(new String[0]);


				Dialogs.create_multi_option_single_select_popup(HUDActivity.this,
						String.format(Locale.US, getString(R.string.manage_sector_popup), abSectorSelectorManager.getActiveSector().name),
						tempStringArray, new OnPopupFinished() {
							@Override
							public void ValueChanged(int selected_choice) {

								// without the transfer option, index 3 is the download option
								if (selected_choice == 3 && !deviceManager.canTransferTargetsToDevice())
									selected_choice++;

								// Example: with download but no transfer the list has four items,
								// and choosing index 3 is bumped to 4, the download case.
								switch (selected_choice) {
									case 0:
										resetTargetsBySectorId(abSectorSelectorManager.getActiveSector().id);
										break;
									case 1:
										resetTargetsCustomBySectorId(abSectorSelectorManager.getActiveSector().id);
										break;
									case 2:
										if (CTLicenseManager.isABProOrGreater()) {
											Dialogs.create_custom_column_dialog(HUDActivity.this, prefs, columnsManager, true, new OnPopupFinished() {
												@Override
												public void ValueChanged(int which) {
													generateTargetCard(true);
													configureHeaders();
												}
											});
										} else {
											displaySubscriptionModal();
										}
										break;
									case 3:
										sendTargetsToDevice();
										break;
									case 4:
										getTargetsFromDevice();
								}


								// The target card is regenerated after every choice, including the
								// ones handled above.
								generateTargetCard(true);
							}
						});
			} else
				Dialogs.create_range_card_settings_dialog(HUDActivity.this, prefs, new OnPopupFinished() {
					@Override
					public void ValueChanged(int which) {
						// Range card settings: 1 regenerates the card; 2 opens custom columns for
						// Pro users and the subscription modal otherwise.
						if(which==1) {
							Utilities.showExternalToast(HUDActivity.this, getString(R.string.generating_range_card));
							refresh();
						} else if(which==2) {
							if(CTLicenseManager.isABProOrGreater()) {
								Dialogs.create_custom_column_dialog(HUDActivity.this, prefs, columnsManager, false, new OnPopupFinished() {
									@Override
									public void ValueChanged(int which) {
										generateRangeCard(getEnvironment(), true);
										configureHeaders();
									}
								});
							} else {
								displaySubscriptionModal();
							}
						}

					}
				});

		}));

        findViewById(R.id.iv_export_table).setOnClickListener(new HapticOnClickListener(v -> {

			// On the table screen the rows are rangeCardRows. Otherwise they are each target's
			// solution, in targetList order.
			List<Solution> rcStandIn_rows = new ArrayList<>();
			boolean isTargetExport = true;
			boolean tableNotSelectorRC = currentSubMenuScreen == SCREENS.TABLE;
			if(tableNotSelectorRC){
				rcStandIn_rows = rangeCardRows;
				isTargetExport = false;
			}else{

				for(GPSTarget gt_iterator : targetList)
					rcStandIn_rows.add(gt_iterator.solution);

			}
			// Without Pro, the CSV is exported directly unless a saved device can receive targets
			// and this is a target export.
			if(!CTLicenseManager.isABProOrGreater() && (!deviceDetailsSaved() || !canReceiveTargets() || !isTargetExport)) {
				exportCSV(rcStandIn_rows, isTargetExport);
			} else {
				// Option indices: 0 is CSV. With device export, 1 is transfer and 2 is download.
				// Sector export, Pro only, comes last at index 1 or 3. The final copies exist
				// because the callback can capture only effectively final locals.
				List<String> tempList = new ArrayList<>(Arrays.asList(getString(R.string.rangecard_export_csv)));
				boolean deviceExportEnabled =  false;
				if(deviceDetailsSaved() && canReceiveTargets() && isTargetExport) {
					tempList.addAll(Arrays.asList(getString(R.string.transfer_to_device), getString(R.string.download_from_device)));
					deviceExportEnabled = true;
				}
				boolean sectorExportEnabled = false;
				if(CTLicenseManager.isABProOrGreater()) {
					tempList.add(getString(R.string.export_sector));
					sectorExportEnabled = true;
				}


				boolean finalSectorExportEnabled = sectorExportEnabled;
				boolean finalDeviceExportEnabled = deviceExportEnabled;
				Dialogs.create_multi_option_single_select_popup(HUDActivity.this, getString(R.string.export_targets), tempList.toArray(new String[0]), new OnPopupFinished() {
					@Override
					public void ValueChanged(int result) {
						// Environment preferences are saved before any export. The rows are
						// rebuilt here at tap time, chosen by active_control rather than by the
						// screen.
						getEnvironment().savePreferences();
						List<Solution> init_rows = new ArrayList<>();
						boolean targetl = true;
						if(active_control ==CONTROLS.RANGE_CARD){
							init_rows = rangeCardRows;
							targetl = false;
						}
						else{

							for(GPSTarget gt_iterator : targetList){
								init_rows.add(gt_iterator.solution);
							}
						}
						if(result==0)
							exportCSV(init_rows, targetl);
						else if(result==1 && finalDeviceExportEnabled)
							sendTargetsToDevice();
						else if(result==2 && finalDeviceExportEnabled)
							getTargetsFromDevice();
						else if(finalSectorExportEnabled && (result ==1 && !finalDeviceExportEnabled || result==3 && finalDeviceExportEnabled))
							Dialogs.create_target_export_dialog(HUDActivity.this, abSectorSelectorManager);
					}
				});
			}
		}));

        findViewById(R.id.reticle_go_to_pro).setOnClickListener(new HapticOnClickListener(view -> {
			// The menu screen is switched before the profile list starts and this activity
			// finishes.
			currentMenuScreen = SCREENS.PROFILE_LIST;
			startActivity(new Intent(HUDActivity.this, ProfileListActivity.class));
			overridePendingTransition(0, 0);
			finish();
		}));

        findViewById(R.id.ll_calc_da).setOnClickListener(new HapticOnClickListener(view -> {
			Dialogs.create_density_alt_dialog(HUDActivity.this, Preferences.temperature, Preferences.humidity, Preferences.pressure, Preferences.densityAltitude, new OnPopupFinished() {
				@Override
				public void ValueChanged(int which) {
					// Only result 1 from the density altitude dialog redraws.
					if(which==1)
						refresh();
				}
			});

		}));


        findViewById(R.id.ll_target_type_picker).setOnClickListener(new HapticOnClickListener(view -> {
			Dialogs.create_target_type_picker(HUDActivity.this, new OnPopupFinished() {
				@Override
				public void ValueChanged(int which) {
					// The target type becomes a WEZ override on the selected target. Otherwise it
					// is stored globally.
					if (currentSubMenuScreen == SCREENS.TARGET && !highlightRow.isEmpty()) {
						GPSTarget gt = getSelectedTarget();
						if (gt != null) {
							gt.wez_target = which;
							gt.isManual=true;
							gt.isManualWez=true;
							abSectorSelectorManager.save(gt);
							reloadTargetList();
						}
					} else {
						Preferences.target_type = which;
						Preferences.instance.saveSettings();
					}

					refresh();
				}
			});
		}));

        findViewById(R.id.ll_wez_graph_type_picker).setOnClickListener(new HapticOnClickListener(view -> {
			Dialogs.create_multi_option_single_select_popup(HUDActivity.this, getString(com.telradex.common.R.string.wezsettings_graphtype_label), buildWezGraphOptions(), new OnPopupFinished() {
				@Override
				public void ValueChanged(int selected) {
					// Indices 0 to 3 map straight to wez_graph_type. Any other index leaves it
					// unchanged, but the label is still refreshed.
					switch (selected) {
						case 0:
							Preferences.wez_graph_type = 0;
							break;
						case 1:
							Preferences.wez_graph_type = 1;
							break;
						case 2:
							Preferences.wez_graph_type = 2;
							break;
						case 3:
							Preferences.wez_graph_type = 3;
							break;
					}
					Preferences.instance.saveSettings();
					((TextView) findViewById(R.id.tv_wez_graph_type)).setText(getWezGraphTypeText());
					refresh();
				}
			});
		}));

        findViewById(R.id.ll_confidence_level_picker).setOnClickListener(new HapticOnClickListener(view -> {


			String[] tempList = new String[]{
					getString(com.telradex.common.R.string.wezsettings_confidencelevel_low),
					getString(com.telradex.common.R.string.wezsettings_confidencelevel_medium),
					getString(com.telradex.common.R.string.wezsettings_confidencelevel_high),
					getString(com.telradex.common.R.string.wezsettings_confidencelevel_custom)
			};

			Dialogs.create_multi_option_single_select_popup(HUDActivity.this, getString(R.string.wezsettings_confidencelevel_label), tempList, new OnPopupFinished() {
				@Override
				public void ValueChanged(int which) {
					// The level's values go into the fields first: for Custom (3),
					// buildConfidenceLevelArray reads them back from there.
					setWezConfidenceLevelText(which);

					// A selected target gets the level and its confidence array from
					// buildConfidenceLevelArray. Otherwise the level is stored both under
					// KEY_CONFIDENCE_LEVEL and in wez_pHit_confidence.
					if (currentSubMenuScreen == SCREENS.TARGET && !highlightRow.isEmpty()) {
						GPSTarget gt = getSelectedTarget();
						if (gt != null) {
							gt.wez_confidence = which;

							gt.confidence_array = buildConfidenceLevelArray(which);
							gt.isManual=true;
							gt.isManualWez=true;
							abSectorSelectorManager.save(gt);
							reloadTargetList();
						}

					} else {
						switch (which) {
							case 0:
								prefs.putInt("KEY_CONFIDENCE_LEVEL", 0);
								wez_pHit_confidence = 0;
								break;
							case 1:
								prefs.putInt("KEY_CONFIDENCE_LEVEL", 1);
								wez_pHit_confidence = 1;
								break;
							case 2:
								prefs.putInt("KEY_CONFIDENCE_LEVEL", 2);
								wez_pHit_confidence = 2;
								break;
							case 3:
								prefs.putInt("KEY_CONFIDENCE_LEVEL", 3);
								wez_pHit_confidence = 3;
								break;
						}
					}
					refresh();
				}
			});
		}));

        View.OnClickListener mv_calibration_click = new HapticOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // calibration_type 0 is the MV page.
                Preferences.calibration_type = 0;
                Preferences.instance.saveSettings();
                drawCalibrationController();
            }
        });

        View.OnClickListener dsf_calibration_click = new HapticOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // calibration_type 2 is the DSF page.
                Preferences.calibration_type = 2;
                Preferences.instance.saveSettings();
                drawCalibrationController();
            }
        });

        View.OnClickListener mv_calibration_to_adv_click = new HapticOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // calibration_type 1 requires an Elite or higher licence. Lower tiers get the
                // subscription modal and the page is unchanged.
                if(!CTLicenseManager.isABEliteOrGreater())
                    displaySubscriptionModal();
                else {
                    Preferences.calibration_type = 1;
                    Preferences.instance.saveSettings();
                    drawCalibrationController();
                }
            }
        });



        // Each calibration page links to the other two: the cdf links select type 1, the dsf links
        // type 2, and the mv links type 0.
        findViewById(R.id.tv_mv_cdf).setOnClickListener(mv_calibration_to_adv_click);
        findViewById(R.id.tv_mv_dsf).setOnClickListener(dsf_calibration_click);
        findViewById(R.id.tv_cdf_mv).setOnClickListener(mv_calibration_click);
        findViewById(R.id.tv_cdf_dsf).setOnClickListener(dsf_calibration_click);
        findViewById(R.id.tv_dsf_mv).setOnClickListener(mv_calibration_click);
        findViewById(R.id.tv_dsf_cdf).setOnClickListener(mv_calibration_to_adv_click);


		streamWindButton = (ImageView) findViewById(R.id.iv_stream_wind);
        findViewById(R.id.iv_stream_wind).setOnClickListener(new HapticOnClickListener(view -> streamWindPressed()));

        // The zoom dialog reads the azimuth and the online wind direction through callbacks each
        // time it asks, not from a copy taken here.
        findViewById(R.id.iv_wind_zoom).setOnClickListener(new HapticOnClickListener(view -> Dialogs.create_wind_zoom_dialog(HUDActivity.this, new ZoomWindCallback() {
			@Override
			public void forceRefresh() {
				refresh();
			}

			@Override
			public double getAzimuth() {
				return HUDActivity.this.azimuth;
			}

			@Override
			public double getWindDirection() {
				return weatherManager.getWindDirection(WeatherSource.Online);
			}


		})));


        findViewById(R.id.iv_wind_wifi).setOnClickListener(new HapticOnClickListener(view -> {
			Preferences.wd = weatherManager.getWindDirection(WeatherSource.Online);
			Preferences.instance.saveSettings();
			// Wind type 1 draws the arrow with the extra flag set.
			if(Preferences.wind_type == 1)
				setWindDirectionImage(Preferences.wd,(ImageView) findViewById(R.id.hud_wd),true);
			else
				setWindDirectionImage(Preferences.wd,(ImageView) findViewById(R.id.hud_wd));
			FieldFormatter.Update((TextView) findViewById(R.id.hud_wd_angle), Preferences.wd, 25);
		}));

        findViewById(R.id.btn_current_sector).setOnClickListener(new HapticOnClickListener(view -> {
			// Changing sector needs Pro. Non-Pro users get the subscription promo, not the modal
			// used elsewhere.
			if(CTLicenseManager.isABProOrGreater()) {
				Dialogs.create_target_sector_change_dialog(HUDActivity.this, abSectorSelectorManager, new ABMobileCallback() {
					@Override
					public void forceRefresh() {
						generateTargetCard(true);
						((AppCompatButton) findViewById(R.id.btn_current_sector)).setText(abSectorSelectorManager.getActiveSector().name);
					}
				});
			} else
				displaySubscriptionPromo();

		}));
    }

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

	private void bindSpotterToTitles() {
		bindSpotter(findViewById(R.id.tv_hud_temp), ABMobileNavigationBaseActivity.SPOTTER.ENVIRONMENT, getString(R.string.temp));
		bindSpotter(findViewById(R.id.tv_hud_hum), ABMobileNavigationBaseActivity.SPOTTER.ENVIRONMENT, getString(R.string.title_humidity));
		bindSpotter(findViewById(R.id.tv_hud_pres), ABMobileNavigationBaseActivity.SPOTTER.ENVIRONMENT, getString(R.string.title_pressure));
		bindSpotter(findViewById(R.id.tv_hud_lat), ABMobileNavigationBaseActivity.SPOTTER.ENVIRONMENT, getString(R.string.title_lat));
		bindSpotter(findViewById(R.id.tv_hud_da), ABMobileNavigationBaseActivity.SPOTTER.ENVIRONMENT, getString(R.string.da));

		bindSpotter(findViewById(R.id.tv_azimuth), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT, getString(R.string.azimuth));
		bindSpotter(findViewById(R.id.tv_inclination), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT, getString(R.string.inclination));
		bindSpotter(findViewById(R.id.tv_hud_speed), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT, getString(R.string.speed));
		bindSpotter(findViewById(R.id.tv_hud_ws1), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT, getString(R.string.title_wind_speed));
		bindSpotter(findViewById(R.id.tv_hud_ws2), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT, getString(R.string.title_wind_speed));
		bindSpotter(findViewById(R.id.tv_reticle_view_type), ABMobileNavigationBaseActivity.SPOTTER.RETICLE_MODE, "");

		bindSpotter(findViewById(R.id.tv_remote_temp), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT,
				getString(R.string.temp));
		bindSpotter(findViewById(R.id.tv_remote_hum), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT,
				getString(R.string.title_humidity));
		bindSpotter(findViewById(R.id.tv_remote_pres), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT,
				getString(R.string.title_pressure));

		bindSpotter(findViewById(R.id.tv_azimuth), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT,
				getString(R.string.azimuth));
		bindSpotter(findViewById(R.id.tv_inclination), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT,
				getString(R.string.inclination));
		bindSpotter(findViewById(R.id.tv_remote_lat), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT,
				getString(R.string.title_lat));
		bindSpotter(findViewById(R.id.tv_remote_ws1), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT,
				getString(R.string.title_wind_speed));
		bindSpotter(findViewById(R.id.tv_remote_ws2), ABMobileNavigationBaseActivity.SPOTTER.GENERIC_EFFECT,
				getString(R.string.title_wind_speed));

		bindSpotter(findViewById(R.id.tv_mv_cal_type_title), ABMobileNavigationBaseActivity.SPOTTER.CALIBRATION, "");
		bindSpotter(findViewById(R.id.tv_cdf_cal_type_title), ABMobileNavigationBaseActivity.SPOTTER.CALIBRATION, "");
		bindSpotter(findViewById(R.id.tv_dsf_cal_type_title), ABMobileNavigationBaseActivity.SPOTTER.CALIBRATION, "");

		bindSpotter(findViewById(R.id.wezsettings_confidencelevel_label), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.wezsettings_confidencelevel_label));
		bindSpotter(findViewById(R.id.wezsettings_range_uncertainty_label), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.wezsettings_range_uncertainty_label));
		bindSpotter(findViewById(R.id.wezsettings_mv_uncertainty_label), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.wezsettings_mv_uncertainty_label));

		bindSpotter(findViewById(R.id.title_wind_speed), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.title_wind_speed));
		bindSpotter(findViewById(R.id.drag_uncert), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.drag_uncert));
		bindSpotter(findViewById(R.id.wezsettings_rifleprecision_label), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(com.telradex.common.R.string.wezsettings_rifleprecision_label));
		bindSpotter(findViewById(R.id.tv_wez_temp), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.temp));
		bindSpotter(findViewById(R.id.tv_wez_press), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.pressure));
		bindSpotter(findViewById(R.id.tv_wez_hum), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.humidity));
		bindSpotter(findViewById(R.id.tv_wez_az), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.azimuth));
		bindSpotter(findViewById(R.id.tv_wez_inc), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.inclination));
		bindSpotter(findViewById(R.id.tv_wez_lat), ABMobileNavigationBaseActivity.SPOTTER.WEZ,
				getString(R.string.latitude));

	}

	private String[] getControlOptions() {
		// The SpeedTracker entry appears when either a tracker device is connected or the current
		// gun profile already has stages.
		boolean hasSpeedTracker = BluetoothLeService.isSpeedtrackerDevice()
				|| !speedtrackerManager.getStages(gp).isEmpty();
		boolean showWezButton = CTLicenseManager.isABProOrGreater();

		// Entry positions are not fixed. WEZ is present only with a Pro-or-greater license and
		// SpeedTracker only when a tracker is connected or the gun profile has stages, so every
		// entry after Target can shift by one.
		List<String> options = new ArrayList<>(Arrays.asList(getString(R.string.environment), getString(R.string.target)));
		if (showWezButton) {
			options.add(getString(R.string.wez));
		}
		options.add(getString(R.string.graphs));
		options.add(getString(R.string.ballistic_calibration));
		options.add(getString(R.string.reticle));
		if (hasSpeedTracker) {
			options.add(getString(R.string.speedtracker));
		}
		return options.toArray(new String[0]);
	}

	private void streamWindPressed() {
		// The toggle is saved right away. A refresh runs only when streaming is switched off, so
		// the fields show the stored values again.
		Preferences.stream_wind = !Preferences.stream_wind;
		if (Preferences.stream_wind) {
			streamWindButton.setColorFilter(getColor(R.color.ab_blue_enabled));
		} else {
			streamWindButton.setColorFilter(getColor(R.color.menu_disabled));
		}
		Preferences.instance.saveSettings();
		if (!Preferences.stream_wind) {
			refresh();
		}
	}

	private View.OnFocusChangeListener getRangeFocusChangeListener() {
		return new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// An unreadable entry leaves the stored range unchanged
					try {
						double value = FieldGrabber.GetValue((TextView) v, 7);

						// The limit is read from the license on every edit. Without Elite an entry
						// of 900 becomes 875; with Elite the cap is 12000.
						double availMax = CTLicenseManager.isABEliteOrGreater() ? 12000 : 875;
						// Negative ranges become 0 and the toast names the allowed span from 0 to
						// the cap.
						if (value < 0) {
							value = 0;

							Utilities.showExternalToast(HUDActivity.this,
									String.format(Locale.US, getString(R.string.unit_range_error),
											FieldFormatter.Convert(0, 7), FieldFormatter.Convert(availMax, 7)));
						} else if (value > availMax) {
							value = availMax;

							// Below Elite an over-limit entry offers an upgrade instead of the
							// plain range toast. The clamped value is stored either way.
							if (!CTLicenseManager.isABEliteOrGreater()) {
								Dialogs.create_need_to_upgrade_dialog(HUDActivity.this, "Max Range Exceeded",
										getString(R.string.upgrade_required_range), new OnPopupFinished() {
											@Override
											public void ValueChanged(int result) {
												// Only a positive result from the dialog opens the
												// subscription screen.
												if (result > 0) {
													displaySubscriptionModal();
												}
											}
										});
							} else {
								Utilities.showExternalToast(HUDActivity.this,
										String.format(Locale.US, getString(R.string.unit_range_error),
												FieldFormatter.Convert(0, 7), FieldFormatter.Convert(availMax, 7)));
							}
						}
						// The clamped value, not the typed one, is what gets stored.
						Preferences.range = value;
					} catch (Exception ex) {
					}
				}
				// This is set on both focus gain and loss. Refresh runs only when focus leaves, so
				// the field being typed in is not rewritten mid-edit.
				isEditingField = hasFocus;
				if (!hasFocus) {
					refresh();
				} else {
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(v, InputMethodManager.SHOW_FORCED);

				}
			}
		};
	}

	/**
	 * Returns null unless the Target screen is open and a target in the active sector has a guid
	 * equal to lastHighlighted. lastHighlighted is static and shared by all instances.
	 */
	private GPSTarget getSelectedTarget() {
		if (currentSubMenuScreen == SCREENS.TARGET) {
			List<GPSTarget> targets = abSectorSelectorManager.getActiveSector().targets;
			for (int i = 0; i < targets.size(); i++) {
				GPSTarget t = targets.get(i);
				if (t.guid.equals(lastHighlighted)) {
					return t;
				}

			}
		}
		return null;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("com.ab.broadcast.TABLE_ROW_SELECTED");
		filter.addAction("com.ab.broadcast.TABLE_ROW_EDITING");
		filter.addAction("ACTION_BALLISTICS_DUMP");
		filter.addAction("ACTION_GATT_CONNECTED");
		filter.addAction("ACTION_GATT_DISCONNECTED");
		filter.addAction("KESTREL_WIND_RECEIVED");
		filter.addAction("CALYPSO_WIND_RECEIVED");
		filter.addAction("ACTION_DEVICE_ENVIRONMENT_UPDATED");
		filter.addAction("com.ab.broadcast.WEATHER_UPDATED");
		filter.addAction("CALYPSO_BATTERY");
		filter.addAction("CREATE_TARGETS_FOR_SECTOR");
		filter.addAction("TARGET_SYNC_COMPLETE");
		filter.addAction("ST_MEASUREMENT_RECEIVED");

		// Only broadcasts from this app are delivered. The receiver is registered here and
		// unregistered in onPause, so the two calls must stay paired.
		this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		updateOpenPage("PAGE_HUD");

		maxRange = CTLicenseManager.isABEliteOrGreater() ? 8500 : 875;
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
		Preferences.instance.saveSettings();
		// Pulling focus to this view takes it off any field being edited, which fires that field's
		// focus-lost handling.
		View focusRequest = findViewById(R.id.v_focus_request);
		focusRequest.requestFocus();

	}

	@Override
	public void finish() {
		Preferences.instance.saveSettings();

	}

	private Environment getEnvironment() {
		Environment e = new Environment();
		e.loadPreferences();

		return e;
	}

	/**
	 * Values are parsed back from the displayed remote fields, so they carry only the shown
	 * precision. Wind direction comes straight from DeviceData.
	 */
	private Environment getDeviceEnvironment() {
		Environment e = new Environment();
		e.temperature = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_temp), 3);
		e.pressure = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_pres), 10);
		e.humidity = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_hum), 11);
		e.azimuth = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_az), 25);
		e.inclination = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_inclination), 25);
		e.latitude = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_lat), 29);
		e.windspeed = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_ws1), 6);
		e.windspeed2 = FieldGrabber.GetValue((TextView) findViewById(R.id.remote_hud_ws2), 6);
		e.winddirection = DeviceData.wd;

		return e;
	}

	private void populateEnvironmentFields() {
		Environment currentEnvironment = new Environment();
		currentEnvironment.loadPreferences();
		// Second wind speed is raised to at least the first, so the shown span is never inverted.
		// For example, 5 and 3 display as 5 and 5. Only this local copy changes, not the stored
		// preferences.
		if (currentEnvironment.windspeed > currentEnvironment.windspeed2) {
			currentEnvironment.windspeed2 = currentEnvironment.windspeed;
		}

		FieldFormatter.Update((TextView) findViewById(R.id.et_hud_temp), currentEnvironment.temperature, 3);

		FieldFormatter.Update((TextView) findViewById(R.id.et_hud_hum), currentEnvironment.humidity, 11);
		FieldFormatter.Update((TextView) findViewById(R.id.et_hud_pres), currentEnvironment.pressure, 10);

		FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws1), currentEnvironment.windspeed, 6);
		FieldFormatter.Update((TextView) findViewById(R.id.et_hud_ws2), currentEnvironment.windspeed2, 6);
		FieldFormatter.Update((TextView) findViewById(R.id.hud_wd_angle), currentEnvironment.winddirection, 25);

		FieldFormatter.Update((TextView) findViewById(R.id.et_hud_az), currentEnvironment.azimuth, 12);
		FieldFormatter.Update((TextView) findViewById(R.id.et_hud_inclination), currentEnvironment.inclination, 12);
		FieldFormatter.Update((TextView) findViewById(R.id.et_hud_lat), currentEnvironment.latitude, 12);

		setWindDirectionImage(currentEnvironment.winddirection,
				(ImageView) findViewById(R.id.hud_wd));

	}

	@Override
	public void refresh() {
		refresh(true);
	}

	public void refreshAfterWindReader() {

		// Device wind is copied into preferences and saved first, because refresh fills the fields
		// from preferences.
		Preferences.wd = DeviceData.wd;

		Preferences.ws = DeviceData.ws1;
		Preferences.ws2 = DeviceData.ws2;
		Preferences.instance.saveSettings();
		refresh(true);

	}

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
            // Once per HUD instance, the device's default view (device settings) turns the HUD tab into the remote one.
            if (!didCheckRemoteView && canUseExternalView() && !deviceManager.defaultViewModeInternal()
                    && "SHOOT_MENU_TAB_HUD".equals(prefs.preferences().getString("SUBMENU_STRING", "SHOOT_MENU_TAB_HUD")))
                prefs.editPreferences().putString("SUBMENU_STRING", "SHOOT_MENU_TAB_REMOTE").apply();
            didCheckRemoteView = true;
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


    /**
     * Target header. Each configured column i drives the layout views rc_{i+1}, rc_{i+1}_top
     * (label) and rc_{i+1}_bottom (unit), in configuration order. An empty configuration changes
     * only the range header text.
     */
    private void setupHeaderTextTarget() {
        ABMobileNavigationBaseActivity.SCREENS currentScreen = currentSubMenuScreen;
        ABMobileNavigationBaseActivity.SCREENS returningScreen = SCREENS.TARGET;

        // The topRow and bottomRow arrays are sized from this list, so index i always refers to
        // column i of the configuration.
        List<TargetColumnsConfig> cols = columnsManager.loadTargetColumnConfig();

        // Scope units for which the header shows clicks
        boolean showClicks = ((prefs.getScopeUnits() == 4 ||
                prefs.getScopeUnits() == 5 ||
                prefs.getScopeUnits() == 6 ||
                prefs.getScopeUnits() == 11 ||
                prefs.getScopeUnits() == 9 ||
                prefs.getScopeUnits() == 10));

        // Header label and unit text views of each column
        TextView topRow[] = new TextView[cols.size()];
        TextView bottomRow[] = new TextView[cols.size()];
        TextView txt = (TextView) findViewById(R.id.rc_header_range);
        // The unit text must be written before the uppercase step, because that step reads back
        // the text UpdateUnits just set.
        FieldFormatter.UpdateUnits(txt, 7);
        txt.setText(txt.getText().toString().toUpperCase());

        for (int i = 0; i < cols.size(); i++) {
            // Locale.US keeps the digits ASCII on every device locale, so the built names match
            // the resource names. Index 0 gives rc_1_top.
            String top_id = String.format(Locale.US, "rc_%d_top", i + 1);
            String bottom_id = String.format(Locale.US, "rc_%d_bottom", i + 1);

            // getIdentifier returns 0 when no resource has that name. That case is logged and the
            // slot is skipped.
            int top_resId = getResources().getIdentifier(top_id, "id", this.getPackageName());
            int bottom_resId = getResources().getIdentifier(bottom_id, "id", this.getPackageName());

            // Check if the resource IDs were found
            if (top_resId != 0) {
                // When no view with that name exists, the slot stays null. Only the default
                // branches of the switches below check for null. Every other column type needs
                // both rc_N_top and rc_N_bottom in the layout.
                topRow[i] = (TextView) findViewById(top_resId);
            } else {
                Log.w("CustomColumns", "Missing resource ID for: " + top_id);
            }

            if (bottom_resId != 0) {
                bottomRow[i] = (TextView) findViewById(bottom_resId);
            } else {
                Log.w("CustomColumns", "Missing resource ID for: " + bottom_id);
            }
        }

        // Set visibility and header texts of each column
        for (int i = 0; i < cols.size(); i++) {
                if (!cols.get(i).visible) {
                    // Construct the resource ID string
                    String id = String.format(Locale.US, "rc_%d", i + 1);

                    // Retrieve the ID of the LinearLayout
                    int resId = getResources().getIdentifier(id, "id", this.getPackageName());

                    // Hide column if not visible
                    if (resId != 0) {
                        LinearLayout layout = (LinearLayout) findViewById(resId);
                        layout.setVisibility(View.GONE);
                    }
                } else {
                   // The same rc_N name is built in both branches, so showing and hiding always
                   // address the same container.
                   String id = String.format(Locale.US, "rc_%d", i + 1);

                   // Retrieve the ID of the LinearLayout
                   int resId = getResources().getIdentifier(id, "id", this.getPackageName());

                   // Show column if visible
                   if (resId != 0) {
                       LinearLayout layout = (LinearLayout) findViewById(resId);
                       layout.setVisibility(View.VISIBLE);
                   }


                    // Angular correction columns show the clicks text when the scope unit is one
                    // of the click codes. Otherwise they show unit code 33.
                    switch (cols.get(i).column) {
                        case Elevation:
                        case Windage1:
                        case Windage2:
                        case Lead:
                        case Trace:


                            if (showClicks) {
                                bottomRow[i].setText(String.format(Locale.US, getString(R.string.ct_clicks)));
                            } else {
                                FieldFormatter.UpdateUnits(bottomRow[i], 33);
                            }
                            break;

                        case ToF:
                            // Time of flight uses a fixed "S", so its unit text does not depend on
                            // the unit preferences.
                            bottomRow[i].setText("S");
                            break;

                        case Energy:
                            FieldFormatter.UpdateUnits(bottomRow[i], 16);
                            break;

                        case Velocity:
                            FieldFormatter.UpdateUnits(bottomRow[i], 9);
                            break;

                        case Drop:
                        case MaxOrd:
                            FieldFormatter.UpdateUnits(bottomRow[i], 8);
                            break;

                        case MaxOrdRange:
                            FieldFormatter.UpdateUnits(bottomRow[i], 7);
                            break;
                        case Mach:
                        case PHit:
                        case Shape:
                        case Azimuth:
                        case Inclination:
                        // Columns without a unit get an empty unit row. This clears any text left
                        // from a column type this slot showed before.
                        default:
                            if (bottomRow[i] != null) {
                                bottomRow[i].setText("");
                            }
                            break;

                    }

                    // The label row uses the same column type as the unit row, so both rows of a
                    // slot describe the same column.
                    switch (cols.get(i).column) {
                        case Elevation:
                            topRow[i].setText(getString(R.string.rc_elev));
                            break;

                        case Windage1:
                            topRow[i].setText(getString(R.string.rc_wind1));
                            break;

                        case Windage2:
                            topRow[i].setText(getString(R.string.rc_wind2));
                            break;

                        case Lead:
                            topRow[i].setText(getString(R.string.rc_lead));
                            break;

                        case Trace:
                            topRow[i].setText(getString(R.string.rc_trace));
                            break;

                        case ToF:
                            topRow[i].setText(getString(R.string.rc_tof));
                            break;

                        case Energy:
                            topRow[i].setText(getString(R.string.rc_energy));
                            break;

                        case Velocity:
                            topRow[i].setText(getString(R.string.rc_velo));
                            break;

                        case Drop:
                            topRow[i].setText(getString(R.string.rc_drop));
                            break;

                        case MaxOrd:
                            topRow[i].setText(getString(R.string.rc_maxOrd));
                            break;

                        case MaxOrdRange:
                            topRow[i].setText(getString(R.string.rc_maxOrdRange));
                            break;

                        case Mach:
                            topRow[i].setText(getString(R.string.rc_mach));
                            break;

                        case PHit:
                            topRow[i].setText(getString(R.string.rc_phit));
                            break;

                        case Shape:
                            topRow[i].setText(getString(R.string.rc_shape));
                            break;

                        case Azimuth:
                            topRow[i].setText(getString(R.string.rc_az));
                            break;

                        case Inclination:
                            topRow[i].setText(getString(R.string.rc_inc));
                            break;
                        // Unlisted column types leave the label unchanged and clear the unit text.
                        default:
                            if (bottomRow[i] != null) {
                                bottomRow[i].setText("");
                            }
                            break;

                    }
                }
        }
    }
    
    /**
     * Range card header. The column slots are counted from the target column configuration,
     * because both header setups address the same rc_N views. With 10 target and 7 range columns,
     * slots rc_8 to rc_10 are set GONE. With 5 target and 7 range columns, only rc_1 to rc_5 are
     * touched, and range columns 6 and 7 keep whatever visibility they had.
     */
    private void setupHeaderTextRange() {
        List<RangeColumnsConfig> cols = columnsManager.loadRangeColumnConfig();
        int col_size = columnsManager.loadTargetColumnConfig().size();
        int col_size_range = cols.size();

        // Scope units for which the header shows clicks
        boolean showClicks = ((prefs.getScopeUnits() == 4 ||
                prefs.getScopeUnits() == 5 ||
                prefs.getScopeUnits() == 6 ||
                prefs.getScopeUnits() == 11 ||
                prefs.getScopeUnits() == 9 ||
                prefs.getScopeUnits() == 10));

        // Header label and unit text views of each column
        TextView topRow[] = new TextView[cols.size()];
        TextView bottomRow[] = new TextView[cols.size()];
        // The range header label is the same view the target header uses. Both setups write unit
        // code 7 to it and uppercase it.
        TextView txt = (TextView) findViewById(R.id.rc_header_range);
        FieldFormatter.UpdateUnits(txt, 7);
        txt.setText(txt.getText().toString().toUpperCase());

        // Views are looked up only for configured range columns. Slots beyond that are reached
        // only through rc_N in the loop below.
        for (int i = 0; i < col_size_range; i++) {
            String top_id = String.format(Locale.US, "rc_%d_top", i + 1);
            String bottom_id = String.format(Locale.US, "rc_%d_bottom", i + 1);

            int top_resId = getResources().getIdentifier(top_id, "id", this.getPackageName());
            int bottom_resId = getResources().getIdentifier(bottom_id, "id", this.getPackageName());

            // Check if the resource IDs were found
            if (top_resId != 0) {
                topRow[i] = (TextView) findViewById(top_resId);
            } else {
                Log.w("CustomColumns", "Missing resource ID for: " + top_id);
            }

            if (bottom_resId != 0) {
                bottomRow[i] = (TextView) findViewById(bottom_resId);
            } else {
                Log.w("CustomColumns", "Missing resource ID for: " + bottom_id);
            }
        }

        // Set visibility and header texts; columns beyond the range configuration are hidden
        for (int i = 0; i < col_size; i++) {
            // Slots past the end of the range configuration are only hidden. Their label and unit
            // text are left as they were.
            if (i >= col_size_range) {
                String id = String.format(Locale.US, "rc_%d", i + 1);
                int resId = getResources().getIdentifier(id, "id", this.getPackageName());
                if (resId != 0) {
                    LinearLayout layout = (LinearLayout) findViewById(resId);
                    layout.setVisibility(View.GONE);
                }
            } else {
            RangeColumnsConfig currentCol = cols.get(i);
            // A null entry or null column type stops the loop rather than skipping the entry.
            // Every later slot keeps its previous visibility and text.
            if (currentCol == null) {
                com.telradex.common.Log.e("RangeCardColumns", String.format(Locale.US, "Column is null: %d - breaking loop", i));
                break;
            }

            if (currentCol.column == null) {
                com.telradex.common.Log.e("RangeCardColumns", String.format(Locale.US, "Column.c is null: %d - breaking loop", i));
                break;
            }

            if (!currentCol.visible) {
                // Construct the resource ID string
                String id = String.format(Locale.US, "rc_%d", i + 1);

                // Retrieve the ID of the LinearLayout
                int resId = getResources().getIdentifier(id, "id", this.getPackageName());

                // Hide column if not visible
                if (resId != 0) {
                    LinearLayout layout = (LinearLayout) findViewById(resId);
                    layout.setVisibility(View.GONE);
                }
            } else {
                String id = String.format(Locale.US, "rc_%d", i + 1);

                // Retrieve the ID of the LinearLayout
                int resId = getResources().getIdentifier(id, "id", this.getPackageName());

                // Show column if visible
                if (resId != 0) {
                    LinearLayout layout = (LinearLayout) findViewById(resId);
                    layout.setVisibility(View.VISIBLE);
                }


                // The range card handles fewer column types than the target header. Here Trace,
                // Drop, MaxOrd and the other unlisted types fall to the default and get an empty
                // unit row.
                switch (currentCol.column) {
                    case Elevation:
                    case Windage1:
                    case Windage2:
                    case Lead:
                        if (showClicks) {
                            bottomRow[i].setText(String.format(Locale.US, getString(R.string.ct_clicks)));
                        } else {
                            FieldFormatter.UpdateUnits(bottomRow[i], 33);
                        }
                        break;

                    case ToF:
                        bottomRow[i].setText("S");
                        break;

                    case Energy:
                        FieldFormatter.UpdateUnits(bottomRow[i], 16);
                        break;

                    case Velocity:
                        FieldFormatter.UpdateUnits(bottomRow[i], 9);
                        break;

                    case Mach:
                    case PHit:
                    default:
                        if (bottomRow[i] != null) {
                            bottomRow[i].setText("");
                        }
                        break;

                }

                switch (currentCol.column) {
                    case Elevation:
                        topRow[i].setText(getString(R.string.rc_elev));
                        break;

                    case Windage1:
                        topRow[i].setText(getString(R.string.rc_wind1));
                        break;

                    case Windage2:
                        topRow[i].setText(getString(R.string.rc_wind2));
                        break;

                    case Lead:
                        topRow[i].setText(getString(R.string.rc_lead));
                        break;

                    case ToF:
                        topRow[i].setText(getString(R.string.rc_tof));
                        break;

                    case Energy:
                        topRow[i].setText(getString(R.string.rc_energy));
                        break;

                    case Velocity:
                        topRow[i].setText(getString(R.string.rc_velo));
                        break;

                    case Mach:
                        topRow[i].setText(getString(R.string.rc_mach));
                        break;

                    case PHit:
                        topRow[i].setText(getString(R.string.rc_phit));
                        break;

                    // Unlisted types leave the label as it was and only clear the unit text.
                    default:
                        if (bottomRow[i] != null) {
                            bottomRow[i].setText("");
                        }
                        break;

                }
            }
        }
        }
    }

    /**
     * Highlights the active reticle mode pill. Mode 0, which is also the value when the key is
     * absent, marks the solution pill. Any other value marks the subtension pill. Resource 0
     * removes the background from the other pill.
     */
    public void displayActiveReticleMode() {
        int reticle_mode = prefs.getInt("KEY_RETICLE_MODE", 0);

        if (reticle_mode == 0) {
            findViewById(R.id.tv_reticle_settings_solution).setBackgroundResource(R.drawable.settings_pill_active);
            findViewById(R.id.tv_reticle_settings_subtension).setBackgroundResource(0);
        } else {
            findViewById(R.id.tv_reticle_settings_solution).setBackgroundResource(0);
            findViewById(R.id.tv_reticle_settings_subtension).setBackgroundResource(R.drawable.settings_pill_active);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the WEZ dimension fields for the checked shape. Id 3 shows the radius and id 2 shows
     * width and height. Any other id hides the whole dimension group. The values come from the
     * static Preferences fields and are shown with unit code 8.
     */
    private void setWezShapeVisibility(int checkedId) {
        if (checkedId == 3) {
            findViewById(R.id.wez_shape_dimensions).setVisibility(View.VISIBLE);
            findViewById(R.id.wez_dim_radius).setVisibility(View.VISIBLE);
            FieldFormatter.UpdateUnits((TextView) (findViewById(R.id.et_wez_radius_unit)), 8);
            FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_radius)), Preferences.wez_radius, 8);
            findViewById(R.id.wez_dim_width).setVisibility(View.GONE);
            // INVISIBLE keeps the height row's space in the layout while hiding it. GONE removes
            // the width row's space.
            findViewById(R.id.wez_dim_height).setVisibility(View.INVISIBLE);

        } else if (checkedId == 2) {
            findViewById(R.id.wez_shape_dimensions).setVisibility(View.VISIBLE);
            findViewById(R.id.wez_dim_radius).setVisibility(View.GONE);
            findViewById(R.id.wez_dim_width).setVisibility(View.VISIBLE);
            findViewById(R.id.wez_dim_height).setVisibility(View.VISIBLE);
            FieldFormatter.UpdateUnits((TextView) (findViewById(R.id.et_wez_width_unit)), 8);
            FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_width)), Preferences.wez_width, 8);
            FieldFormatter.UpdateUnits((TextView) (findViewById(R.id.et_wez_height_unit)), 8);
            FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_height)), Preferences.wez_height, 8);

        } else {
            findViewById(R.id.wez_shape_dimensions).setVisibility(View.GONE);
        }
    }
    /**
     * The checked id is stored in wezSummary before the fields are filled, even for an id outside
     * 0 to 3. Such an id changes no field and no enabled state.
     */
    private void setWezConfidenceLevelText(int checkedId) {
        wezSummary.confidenceLevel = checkedId;

        switch (checkedId) {
            // Presets 0 to 2 write fixed values and then disable the fields, so preset values
            // cannot be edited.
            case 0:
                // Low
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_range_uncert)), 50.0, 7);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_mv_uncert)), 20.0, 9, "%.1f");
                FieldFormatter.Update((TextView) (findViewById(R.id.et_ws_uncert)), 4.0, 6, "%.1f");
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_drag)), 5.0, 27);
                // The rifle precision presets are in the ratio 3:2:1. 0.14544396771 × 2 =
                // 0.29088793542 and × 3 = 0.43633190313. They are shown with two decimals after
                // conversion.
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_rifle_precision)), 0.43633190313, 5, "%.2f");
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_temp_uncert)), 5.0, 32);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_pressure_uncert)), 0.3, 10);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_hum_uncert)), 10.0, 11);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_az_uncert)), 30.0, 28);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_incl_uncert)), 5.0, 28);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_lat_uncert)), 5.0, 28);
                ((TextView) findViewById(R.id.tv_confidence_level)).setText(getString(com.telradex.common.R.string.wezsettings_confidencelevel_low));

                disableWezFields();
                break;

            case 1:
                // Medium
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_range_uncert)), 10.0, 7);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_mv_uncert)), 15.0, 9, "%.1f");
                FieldFormatter.Update((TextView) (findViewById(R.id.et_ws_uncert)), 2.5, 6, "%.1f");
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_drag)), 2.0, 27);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_rifle_precision)), 0.29088793542, 5, "%.2f");
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_temp_uncert)), 3.0, 32);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_pressure_uncert)), 0.15, 10);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_hum_uncert)), 5.0, 11);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_az_uncert)), 15.0, 28);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_incl_uncert)), 3.0, 28);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_lat_uncert)), 1.0, 28);
                ((TextView) findViewById(R.id.tv_confidence_level)).setText(getString(com.telradex.common.R.string.wezsettings_confidencelevel_medium));

                disableWezFields();
                break;

            case 2:
                // High
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_range_uncert)), 1.0, 7);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_mv_uncert)), 10.0, 9, "%.1f");
                FieldFormatter.Update((TextView) (findViewById(R.id.et_ws_uncert)), 1.0, 6, "%.1f");
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_drag)), 1.0, 27);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_rifle_precision)), 0.14544396771, 5, "%.2f");
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_temp_uncert)), 1.0, 32);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_pressure_uncert)), 0.05, 10);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_hum_uncert)), 2.0, 11);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_az_uncert)), 5.0, 28);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_incl_uncert)), 1.0, 28);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_lat_uncert)), 0.1, 28);
                ((TextView) findViewById(R.id.tv_confidence_level)).setText(getString(com.telradex.common.R.string.wezsettings_confidencelevel_high));

                disableWezFields();

                break;

            case 3:
                // Custom
                enableWezFields();

                // Preferences hold floats, so each value is widened to double with float
                // precision. The rifle precision fallback 0.29088792f differs from the Medium
                // preset 0.29088793542 only after the eighth decimal.
                double range_confidence = prefs.getPreferences().preferences().getFloat("RANGE_CONFIDENCE_LEVEL_CUSTOM", 10);
                // The fallbacks for muzzle velocity, crosswind, temperature, pressure, humidity,
                // azimuth, inclination and latitude equal the Medium preset values.
                double muzzle_velocity_confidence = prefs.getPreferences().preferences().getFloat("MUZZLE_VELOCITY_CONFIDENCE_LEVEL", 15);
                double crosswind_confidence = prefs.getPreferences().preferences().getFloat("CROSSWIND_CONFIDENCE_LEVEL", 2.5f);
                double drag_factor_confidence = prefs.getPreferences().preferences().getFloat("DRAG_FACTOR_CONFIDENCE_LEVEL", 0.02f);
                double rifle_precision_confidence = prefs.getPreferences().preferences().getFloat("RIFLE_PRECISION_CONFIDENCE_LEVEL", 0.29088792f);
                double temperature_confidence = prefs.getPreferences().preferences().getFloat("TEMP_CONFIDENCE_LEVEL", 3.0f);
                double pressure_confidence = prefs.getPreferences().preferences().getFloat("PRESSURE_CONFIDENCE_LEVEL", 0.15f);
                double humidity_confidence = prefs.getPreferences().preferences().getFloat("HUMIDITY_CONFIDENCE_LEVEL", 5.0f);
                double azimuth_confidence = prefs.getPreferences().preferences().getFloat("AZIMUTH_CONFIDENCE_LEVEL", 15.0f);
                double inclination_confidence = prefs.getPreferences().preferences().getFloat("INCLINATION_CONFIDENCE_LEVEL", 3.0f);
                double latitude_confidence = prefs.getPreferences().preferences().getFloat("LATITUDE_CONFIDENCE_LEVEL", 1.0f);

                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_range_uncert)), range_confidence, 7);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_mv_uncert)), muzzle_velocity_confidence, 9, "%.1f");
                FieldFormatter.Update((TextView) (findViewById(R.id.et_ws_uncert)), crosswind_confidence, 6, "%.1f");
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_drag)), drag_factor_confidence, 27);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_rifle_precision)), rifle_precision_confidence, 14, "%.2f");
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_temp_uncert)), temperature_confidence, 32);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_pressure_uncert)), pressure_confidence, 10);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_hum_uncert)), humidity_confidence, 11);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_az_uncert)), azimuth_confidence, 28);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_incl_uncert)), inclination_confidence, 28);
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_lat_uncert)), latitude_confidence, 28);
                ((TextView) findViewById(R.id.tv_confidence_level)).setText(getString(com.telradex.common.R.string.wezsettings_confidencelevel_custom));

                break;
        }
    }

    /**
     * Writes the unit labels next to each WEZ uncertainty field. Each label uses its own unit
     * code, which is passed separately from the code used for the field's value.
     */
    private void setWezUnits() {
        FieldFormatter.UpdateUnits((TextView) (findViewById(R.id.et_wez_range_uncert_unit)), 7);
        FieldFormatter.UpdateUnits((TextView) (findViewById(R.id.et_wez_mv_uncert_unit)), 9);
        FieldFormatter.UpdateUnits((TextView) (findViewById(R.id.et_ws_uncert_unit)), 6);
        FieldFormatter.UpdateUnits((TextView) (findViewById(R.id.et_wez_drag_unit)), 11);
        FieldFormatter.UpdateUnits((TextView) (findViewById(R.id.et_wez_rifle_precision_unit)), 33);
        FieldFormatter.UpdateUnits((TextView) (findViewById(R.id.et_wez_temp_uncert_unit)), 3);
        FieldFormatter.UpdateUnits((TextView) (findViewById(R.id.et_wez_pressure_uncert_unit)), 10);
        FieldFormatter.UpdateUnits((TextView) (findViewById(R.id.et_wez_hum_uncert_unit)), 11);
        FieldFormatter.UpdateUnits((TextView) (findViewById(R.id.et_wez_az_uncert_unit)), 25);
        FieldFormatter.UpdateUnits((TextView) (findViewById(R.id.et_wez_incl_uncert_unit)), 25);
        FieldFormatter.UpdateUnits((TextView) (findViewById(R.id.et_wez_lat_uncert_unit)), 25);
    }

    /**
     * Greys out and disables every WEZ uncertainty row. The layout ids and the edit-text ids do
     * not always share a suffix (for example ll_wez_ws_uncert holds et_ws_uncert, and
     * ll_wez_rifle_uncert holds et_wez_rifle_precision), so keep the pairs in step with
     * enableWezFields.
     */
    private void disableWezFields() {
        // Disable the WEZ fields
        findViewById(R.id.ll_wez_range_uncert).setBackground(getDrawable(R.drawable.et_background_profile_disabled));
        findViewById(R.id.ll_wez_mv_uncert).setBackground(getDrawable(R.drawable.et_background_profile_disabled));
        findViewById(R.id.ll_wez_ws_uncert).setBackground(getDrawable(R.drawable.et_background_profile_disabled));
        findViewById(R.id.ll_wez_temp_uncert).setBackground(getDrawable(R.drawable.et_background_profile_disabled));
        findViewById(R.id.ll_wez_az_uncert).setBackground(getDrawable(R.drawable.et_background_profile_disabled));
        findViewById(R.id.ll_wez_drag_uncert).setBackground(getDrawable(R.drawable.et_background_profile_disabled));
        findViewById(R.id.ll_wez_press_uncert).setBackground(getDrawable(R.drawable.et_background_profile_disabled));
        findViewById(R.id.ll_wez_incl_uncert).setBackground(getDrawable(R.drawable.et_background_profile_disabled));
        findViewById(R.id.ll_wez_rifle_uncert).setBackground(getDrawable(R.drawable.et_background_profile_disabled));
        findViewById(R.id.ll_wez_hum_uncert).setBackground(getDrawable(R.drawable.et_background_profile_disabled));
        findViewById(R.id.ll_wez_lat_uncert).setBackground(getDrawable(R.drawable.et_background_profile_disabled));

        // The enabled flag is set separately from the background, so a row can look disabled while
        // still accepting touches if only one of the two lists is edited.
        findViewById(R.id.ll_wez_range_uncert).setEnabled(false);
        findViewById(R.id.ll_wez_mv_uncert).setEnabled(false);
        findViewById(R.id.ll_wez_ws_uncert).setEnabled(false);
        findViewById(R.id.ll_wez_temp_uncert).setEnabled(false);
        findViewById(R.id.ll_wez_az_uncert).setEnabled(false);
        findViewById(R.id.ll_wez_drag_uncert).setEnabled(false);
        findViewById(R.id.ll_wez_press_uncert).setEnabled(false);
        findViewById(R.id.ll_wez_incl_uncert).setEnabled(false);
        findViewById(R.id.ll_wez_rifle_uncert).setEnabled(false);
        findViewById(R.id.ll_wez_hum_uncert).setEnabled(false);
        findViewById(R.id.ll_wez_lat_uncert).setEnabled(false);

        // Disabling a parent layout does not cascade to its children, so each EditText has to be
        // disabled on its own or it stays editable.
        findViewById(R.id.et_wez_range_uncert).setEnabled(false);
        findViewById(R.id.et_wez_mv_uncert).setEnabled(false);
        findViewById(R.id.et_ws_uncert).setEnabled(false);
        findViewById(R.id.et_wez_temp_uncert).setEnabled(false);
        findViewById(R.id.et_wez_az_uncert).setEnabled(false);
        findViewById(R.id.et_wez_drag).setEnabled(false);
        findViewById(R.id.et_wez_pressure_uncert).setEnabled(false);
        findViewById(R.id.et_wez_incl_uncert).setEnabled(false);
        findViewById(R.id.et_wez_rifle_precision).setEnabled(false);
        findViewById(R.id.et_wez_hum_uncert).setEnabled(false);
        findViewById(R.id.et_wez_lat_uncert).setEnabled(false);
    }

    /**
     * Reverses disableWezFields and rewires the keyboard and focus listeners. Calling it again
     * replaces the listeners rather than stacking them, because each setter keeps only one
     * listener.
     */
    private void enableWezFields() {
        findViewById(R.id.ll_wez_range_uncert).setBackground(getDrawable(R.drawable.et_background_hud));
        findViewById(R.id.ll_wez_mv_uncert).setBackground(getDrawable(R.drawable.et_background_hud));
        findViewById(R.id.ll_wez_ws_uncert).setBackground(getDrawable(R.drawable.et_background_hud));
        findViewById(R.id.ll_wez_temp_uncert).setBackground(getDrawable(R.drawable.et_background_hud));
        findViewById(R.id.ll_wez_az_uncert).setBackground(getDrawable(R.drawable.et_background_hud));
        findViewById(R.id.ll_wez_drag_uncert).setBackground(getDrawable(R.drawable.et_background_hud));
        findViewById(R.id.ll_wez_press_uncert).setBackground(getDrawable(R.drawable.et_background_hud));
        findViewById(R.id.ll_wez_incl_uncert).setBackground(getDrawable(R.drawable.et_background_hud));
        findViewById(R.id.ll_wez_rifle_uncert).setBackground(getDrawable(R.drawable.et_background_hud));
        findViewById(R.id.ll_wez_hum_uncert).setBackground(getDrawable(R.drawable.et_background_hud));
        findViewById(R.id.ll_wez_lat_uncert).setBackground(getDrawable(R.drawable.et_background_hud));

        setupField(findViewById(R.id.ll_wez_range_uncert), findViewById(R.id.et_wez_range_uncert), true);
        setupField(findViewById(R.id.ll_wez_mv_uncert), findViewById(R.id.et_wez_mv_uncert), true);
        setupField(findViewById(R.id.ll_wez_ws_uncert), findViewById(R.id.et_ws_uncert), true);
        setupField(findViewById(R.id.ll_wez_temp_uncert), findViewById(R.id.et_wez_temp_uncert), true);
        setupField(findViewById(R.id.ll_wez_az_uncert), findViewById(R.id.et_wez_az_uncert), true);
        setupField(findViewById(R.id.ll_wez_drag_uncert), findViewById(R.id.et_wez_drag), true);
        setupField(findViewById(R.id.ll_wez_press_uncert), findViewById(R.id.et_wez_pressure_uncert), true);
        setupField(findViewById(R.id.ll_wez_incl_uncert), findViewById(R.id.et_wez_incl_uncert), true);
        setupField(findViewById(R.id.ll_wez_rifle_uncert), findViewById(R.id.et_wez_rifle_precision), true);
        setupField(findViewById(R.id.ll_wez_hum_uncert), findViewById(R.id.et_wez_hum_uncert), true);
        setupField(findViewById(R.id.ll_wez_lat_uncert), findViewById(R.id.et_wez_lat_uncert), true);

        // One shared listener serves all eleven fields. It reacts to the Done action only, and
        // every other action passes through untouched.
        TextView.OnEditorActionListener dn = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before focus moves, using the token of the field that
                    // raised the action.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Moving focus off the field makes it lose focus, which fires the focus
                    // listener below. That listener is what saves the values and refreshes the
                    // screen.
                    findViewById(R.id.v_focus_request).requestFocus();
                    isEditingField = false;
                }

                // Returning false leaves the action unconsumed, so the editor's own default
                // handling still runs after this listener.
                return false;
            }
        };
        ((EditText) findViewById(R.id.et_wez_range_uncert)).setOnEditorActionListener(dn);
        ((EditText) findViewById(R.id.et_wez_mv_uncert)).setOnEditorActionListener(dn);
        ((EditText) findViewById(R.id.et_ws_uncert)).setOnEditorActionListener(dn);
        ((EditText) findViewById(R.id.et_wez_temp_uncert)).setOnEditorActionListener(dn);
        ((EditText) findViewById(R.id.et_wez_az_uncert)).setOnEditorActionListener(dn);
        ((EditText) findViewById(R.id.et_wez_drag)).setOnEditorActionListener(dn);
        ((EditText) findViewById(R.id.et_wez_pressure_uncert)).setOnEditorActionListener(dn);
        ((EditText) findViewById(R.id.et_wez_incl_uncert)).setOnEditorActionListener(dn);
        ((EditText) findViewById(R.id.et_wez_rifle_precision)).setOnEditorActionListener(dn);
        ((EditText) findViewById(R.id.et_wez_hum_uncert)).setOnEditorActionListener(dn);
        ((EditText) findViewById(R.id.et_wez_lat_uncert)).setOnEditorActionListener(dn);

        // Saving happens on focus loss, not on each keystroke. Leaving any one field writes all
        // eleven values back at once.
        View.OnFocusChangeListener fd = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    saveWezCustomFields();
                    // The refresh is queued on the view 50 ms later, so it runs after this
                    // focus-change callback has returned and the saved values are in place.
                    view.postDelayed(()->{refresh();}, 50);
                }
            }
        };
        ((EditText) findViewById(R.id.et_wez_range_uncert)).setOnFocusChangeListener(fd);
        ((EditText) findViewById(R.id.et_wez_mv_uncert)).setOnFocusChangeListener(fd);
        ((EditText) findViewById(R.id.et_ws_uncert)).setOnFocusChangeListener(fd);
        ((EditText) findViewById(R.id.et_wez_temp_uncert)).setOnFocusChangeListener(fd);
        ((EditText) findViewById(R.id.et_wez_az_uncert)).setOnFocusChangeListener(fd);
        ((EditText) findViewById(R.id.et_wez_drag)).setOnFocusChangeListener(fd);
        ((EditText) findViewById(R.id.et_wez_pressure_uncert)).setOnFocusChangeListener(fd);
        ((EditText) findViewById(R.id.et_wez_incl_uncert)).setOnFocusChangeListener(fd);
        ((EditText) findViewById(R.id.et_wez_rifle_precision)).setOnFocusChangeListener(fd);
        ((EditText) findViewById(R.id.et_wez_hum_uncert)).setOnFocusChangeListener(fd);
        ((EditText) findViewById(R.id.et_wez_lat_uncert)).setOnFocusChangeListener(fd);
    }

    /**
     * Shows exactly one WEZ view chosen by Preferences.wez_graph_type: 0 is shot simulation, 1
     * vertical, 2 horizontal, 3 hit probability. Everything is hidden first, so any other value
     * leaves the whole area blank.
     */
    private void setWezImage(Solution solution) {
        findViewById(R.id.iv_uncertainty_graph_display).setVisibility(View.GONE);
        findViewById(R.id.cl_wez_image_holder).setVisibility(View.GONE);
        findViewById(R.id.chart_phit).setVisibility(View.GONE);
        findViewById(R.id.combined_chart).setVisibility(View.GONE);
        findViewById(R.id.iv_wez_animal_image).setVisibility(View.GONE);
        findViewById(R.id.cv_scatter_chart).setVisibility(View.GONE);

        // Types 1 and 2 share the same chart view and the same display call. They differ only in
        // the data series from the solution and the title string.
        if (Preferences.wez_graph_type == 1) { // vertical uncertainty
            findViewById(R.id.combined_chart).setVisibility(View.VISIBLE);
            ArrayList<UncertaintyGraphView.UncertaintyDataPoints> data_point_list = setUncertainty(
                    solution.verticalUncertaintyData,
                    getString(com.telradex.common.R.string.wezsettings_graphtype_vertical_uncertainty));

            displayVerticalUncertChart(data_point_list);
            // The image holder is shown for types 0, 1 and 2 but stays hidden for type 3.
            findViewById(R.id.cl_wez_image_holder).setVisibility(View.VISIBLE);

        } else if (Preferences.wez_graph_type == 2) { // horizontal uncertainty
            findViewById(R.id.combined_chart).setVisibility(View.VISIBLE);
            ArrayList<UncertaintyGraphView.UncertaintyDataPoints> data_point_list = setUncertainty(
                    solution.horizontalUncertaintyData,
                    getString(com.telradex.common.R.string.wezsettings_graphtype_horizontal_uncertainty));
            displayVerticalUncertChart(data_point_list);
            findViewById(R.id.cl_wez_image_holder).setVisibility(View.VISIBLE);
        } else if (Preferences.wez_graph_type == 0) { // shot simulation
            // The scatter chart is hidden and both the circle and rectangle overlays are switched
            // off before the switch. Each case then re-enables only its own overlay, so no overlay
            // from an earlier target type survives.
            findViewById(R.id.cl_wez_image_holder).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.iv_wez_animal_image)).setVisibility(View.GONE);
            ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).setVisibility(View.GONE);
            ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).setEnableCircle(false);
            ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).setEnableRectangle(false);
            ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).setPinchZoom(true);

            Log.d("debug", "hitting WEZ_GRAPH_SHOT_SIMULATION");
            // Target types 1 and 4–7 draw an animal or IPSC picture under the points, while 2 and
            // 3 draw only a shape overlay. Every case clears the old points before adding the new
            // ones.
            switch (Preferences.target_type) {
                case 1: // IPSC
                    ((ImageView) findViewById(R.id.iv_wez_animal_image)).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.iv_wez_animal_image)).setImageResource(com.telradex.common.R.drawable.ipsc_centered_without_outlined);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).setVisibility(View.VISIBLE);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).clearAllPoints();
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).addNewPoints(solution.shotSimulation, ScatterChartView.IPSC_VITALS_CENTER);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).refreshGraph();
                    break;
                // The rectangle size is passed as height, then width. Points are placed with the
                // IPSC vitals center even though no IPSC image is shown.
                case 2: // rectangle
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).setVisibility(View.VISIBLE);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).setRectangleDimensions((float) Preferences.wez_height, (float) Preferences.wez_width);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).setEnableRectangle(true);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).clearAllPoints();
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).addNewPoints(solution.shotSimulation, ScatterChartView.IPSC_VITALS_CENTER);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).refreshGraph();
                    break;
                // A circle is described to the chart through the rectangle setter, with the radius
                // used for both dimensions, for example a radius of 5 gives 5 × 5.
                case 3: // circle
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).setVisibility(View.VISIBLE);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).setRectangleDimensions((float) Preferences.wez_radius, (float) Preferences.wez_radius);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).setEnableCircle(true);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).clearAllPoints();
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).addNewPoints(solution.shotSimulation, ScatterChartView.IPSC_VITALS_CENTER);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).refreshGraph();
                    break;
                case 4: // prairie dog
                    ((ImageView) findViewById(R.id.iv_wez_animal_image)).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.iv_wez_animal_image)).setImageResource(com.telradex.common.R.drawable.prairie_dog_centered_without_outlined);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).setVisibility(View.VISIBLE);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).clearAllPoints();
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).addNewPoints(solution.shotSimulation, ScatterChartView.PRAIRIE_DOG_VITALS_CENTER);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).refreshGraph();
                    break;
                case 5: // coyote
                    ((ImageView) findViewById(R.id.iv_wez_animal_image)).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.iv_wez_animal_image)).setImageResource(com.telradex.common.R.drawable.coyote_centered_without_outlined);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).setVisibility(View.VISIBLE);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).clearAllPoints();
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).addNewPoints(solution.shotSimulation, ScatterChartView.COYOTE_VITALS_CENTER);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).refreshGraph();
                    break;
                case 6: // deer
                    ((ImageView) findViewById(R.id.iv_wez_animal_image)).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.iv_wez_animal_image)).setImageResource(com.telradex.common.R.drawable.deer_centered_without_outlined);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).setVisibility(View.VISIBLE);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).clearAllPoints();
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).addNewPoints(solution.shotSimulation, ScatterChartView.DEER_VITALS_CENTER);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).refreshGraph();
                    break;
                case 7: // elk
                    ((ImageView) findViewById(R.id.iv_wez_animal_image)).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.iv_wez_animal_image)).setImageResource(com.telradex.common.R.drawable.elk_centered_without_outlined);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).setVisibility(View.VISIBLE);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).clearAllPoints();
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).addNewPoints(solution.shotSimulation, ScatterChartView.ELK_VITALS_CENTER);
                    ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).refreshGraph();
                    break;
                // An unknown target type clears the image, and the scatter chart stays hidden from
                // the reset above, so no points are drawn.
                default:
                    ((ImageView) findViewById(R.id.iv_wez_animal_image)).setImageDrawable(null);
                    break;
            }
            ((ScatterChartView) findViewById(R.id.cv_scatter_chart)).setPinchZoom(true);
        } else if (Preferences.wez_graph_type == 3) { // hit probability
            // Hit probability shows only its own chart and leaves the image holder hidden.
            Log.d("debug", "hitting displayPhitChart");
            findViewById(R.id.chart_phit).setVisibility(View.VISIBLE);
            displayPhitChart();
        }
    }

    /**
     * Reads all eleven uncertainty fields and stores them as floats. The second argument to
     * GetValue differs per field and must match that field's kind of value. Every value is read
     * before any is written.
     */
    private void saveWezCustomFields() {
        double up_down = FieldGrabber.GetValue((TextView)findViewById(R.id.et_wez_range_uncert), 7);
        double mv = FieldGrabber.GetValue((TextView)findViewById(R.id.et_wez_mv_uncert), 9);
        double left_right = FieldGrabber.GetValue((TextView)findViewById(R.id.et_ws_uncert), 6);
        double g1 = FieldGrabber.GetValue((TextView)findViewById(R.id.et_wez_drag), 27);
        double rifle_precision = FieldGrabber.GetValue((TextView)findViewById(R.id.et_wez_rifle_precision), 14);
        // The temperature field is read twice. This first value is used only as the third argument
        // of the second read at the bottom.
        double temp_custom = FieldGrabber.GetValue((TextView)findViewById(R.id.et_wez_temp_uncert), 27);
        double pressure = FieldGrabber.GetValue((TextView)findViewById(R.id.et_wez_pressure_uncert), 10);
        double humidity = FieldGrabber.GetValue((TextView)findViewById(R.id.et_wez_hum_uncert), 11);
        double azimuth = FieldGrabber.GetValue((TextView)findViewById(R.id.et_wez_az_uncert), 28);
        double inclination = FieldGrabber.GetValue((TextView)findViewById(R.id.et_wez_incl_uncert), 28);
        double latitude = FieldGrabber.GetValue((TextView)findViewById(R.id.et_wez_lat_uncert), 28);
        // Only this second temperature value is stored; temp_custom is never saved directly.
        double temp_c_f = FieldGrabber.GetValue((TextView)findViewById(R.id.et_wez_temp_uncert), 32, temp_custom);

        // The range field is stored under a key ending in _CUSTOM while the other keys have no
        // suffix, so readers of these preferences must use these exact names. Each apply() updates
        // the in-memory preferences at once and writes to disk in the background.
        prefs.preferences().edit().putFloat("RANGE_CONFIDENCE_LEVEL_CUSTOM", (float) up_down).apply();
        prefs.preferences().edit().putFloat("MUZZLE_VELOCITY_CONFIDENCE_LEVEL", (float) mv).apply();
        prefs.preferences().edit().putFloat("CROSSWIND_CONFIDENCE_LEVEL", (float) left_right).apply();
        prefs.preferences().edit().putFloat("DRAG_FACTOR_CONFIDENCE_LEVEL",(float) g1).apply();
        prefs.preferences().edit().putFloat("RIFLE_PRECISION_CONFIDENCE_LEVEL", (float) rifle_precision).apply();
        prefs.preferences().edit().putFloat("TEMP_CONFIDENCE_LEVEL", (float) temp_c_f).apply();
        prefs.preferences().edit().putFloat("PRESSURE_CONFIDENCE_LEVEL", (float) pressure).apply();
        prefs.preferences().edit().putFloat("HUMIDITY_CONFIDENCE_LEVEL", (float) humidity).apply();
        prefs.preferences().edit().putFloat("AZIMUTH_CONFIDENCE_LEVEL", (float) azimuth).apply();
        prefs.preferences().edit().putFloat("INCLINATION_CONFIDENCE_LEVEL", (float) inclination).apply();
        prefs.preferences().edit().putFloat("LATITUDE_CONFIDENCE_LEVEL", (float) latitude).apply();
    }

    /**
     * Uses the current wez_pHit_confidence value as the confidence level.
     */
    private double[] buildConfidenceLevelArray() {
        return buildConfidenceLevelArray(wez_pHit_confidence);
    }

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
        return new double[]{Preferences.target_type == Preferences.TARGET_CIRCLE ? Preferences.wez_radius : Preferences.wez_width, Preferences.wez_height};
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
        FieldFormatter.Update((TextView) findViewById(R.id.et_hud_hum), env.humidity, 11);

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
    public void generateTargetCard(boolean show) {


        reloadTargetList();
        List<GPSTarget> myTargets = targetList;

        findViewById(R.id.ll_tgt_header).setVisibility(View.VISIBLE);
        // The scroll position resets here only when the target column is hidden. generateRangeCard
        // resets it only when the column is shown.
        if(stickyViewAdapter.hideTargetColumn){
            resetScrollView();
        }
        boolean isWezEnabled =  CTLicenseManager.isABProOrGreater();
        for (GPSTarget et : myTargets) {
            et.profile = gp;

            // The confidence array is built only once per target and kept on it. Later calls reuse
            // it instead of rebuilding from wez_pHit_confidence.
            if(et.confidence_array == null){
                et.confidence_array = buildConfidenceLevelArray(wez_pHit_confidence);
            }

            // Manual targets keep their own azimuth, inclination and source speed on a fresh
            // environment. The other settings come from getEnvironment().
            if (et.isManualEnv || et.isManual || et.isManualTarget) {

                Environment environment = getEnvironment();
                environment.azimuth = et.environment.azimuth;
                environment.inclination = et.environment.inclination;
                environment.sourceSpeed = et.sourceSpeed;
                // The target's wind direction replaces the current one only when wind_type is not
                // 1.
                if(Preferences.wind_type != 1) {
                    environment.winddirection = et.environment.winddirection;
                }

                Solution s;
                s = com.telradex.common.core.SolverService.CalculateBallistics(gp, et.solution.range, environment);
                if(isWezEnabled) {
                    // A wez_target of -1 falls back to the global Preferences.target_type.
                    s = com.telradex.common.core.SolverService.calculateWezBallistics(gp, environment, et.solution.range, et.confidence_array, (et.wez_target == -1) ? Preferences.target_type : et.wez_target, getShapeDimensions(), s);
                }
                et.solution = s;
                // The second wind speed is solved on a copy, so the environment used for the main
                // solution keeps windspeed. Only windage is taken from that second solution.
                Environment wind_environment =environment.copy();
                wind_environment.windspeed = wind_environment.windspeed2;
                Solution s2 = com.telradex.common.core.SolverService.CalculateBallistics(gp, et.solution.range, wind_environment);
                et.solution.windage2 = s2.windage;
            } else {
                Environment environment = getEnvironment();
                Solution s = com.telradex.common.core.SolverService.CalculateBallistics(gp, et.solution.range, environment);
                if(isWezEnabled) {
                    s = com.telradex.common.core.SolverService.calculateWezBallistics(gp, environment, et.solution.range, buildConfidenceLevelArray(), Preferences.target_type, getShapeDimensions(), s);
                }
                et.solution = s;
                Environment wind_environment =environment.copy();
                wind_environment.windspeed = wind_environment.windspeed2;
                Solution s2 = com.telradex.common.core.SolverService.CalculateBallistics(gp, et.solution.range, wind_environment);
                et.solution.windage2 = s2.windage;
            }
            // The solution was just recomputed, so lead is converted from inches to mils only once
            // per pass. The conversion depends on range.
            et.solution.lead = Convert.inches2mils(et.solution.lead, et.solution.range);


            // Non-finite solver outputs are shown as 0. Only elevation is also checked for
            // infinity.
            if (Double.isNaN(et.solution.aerodynamicJump))
                et.solution.aerodynamicJump = 0;
            if (Double.isNaN(et.solution.spinDrift))
                et.solution.spinDrift = 0;
            if (Double.isNaN(et.solution.coriolisDrift))
                et.solution.coriolisDrift = 0;
            if (Double.isNaN(et.solution.coriolisDrop))
                et.solution.coriolisDrop = 0;
            if (Double.isNaN(et.solution.windage))
                et.solution.windage = 0;
            if (Double.isNaN(et.solution.windage2))
                et.solution.windage2 = 0;
            if (Double.isInfinite(et.solution.elevation) || Double.isNaN(et.solution.elevation))
                et.solution.elevation = 0;
        }

        try {
            // After the save, reloadTargetList replaces targetList. myTargets still refers to the
            // list solved above, and that is the list handed to the adapters.
            abSectorSelectorManager.save(myTargets);
            reloadTargetList();
        } catch (Exception ex) {
            com.telradex.common.Log.e("TargetManager", ex);
        }
        if(show) {
            SCREENS old = currentSubMenuScreen;


            stickyViewAdapter.setRangeCardMode(false);
            stickyViewAdapter.setEnvironment(getEnvironment());
            recyclerViewInsertionPoint.setAdapter(targetsViewAdapter);
            targetsViewAdapter.setTargets(myTargets);
            targetsViewAdapter.setColumnOrder(columnsManager.loadTargetColumnConfig());
            targetsViewAdapter.setUseWez(CTLicenseManager.isABProOrGreater());
            targetsViewAdapter.setPrecisionHolds(preciseHolds);

            stickyViewAdapter.setTargetRows(myTargets);
            stickyViewAdapter.setAlphaTargets(prefs.preferences().getBoolean("KEY_ALPHA_TARGETS",false));

            targetsViewAdapter.notifyDataSetChanged();
            stickyViewAdapter.notifyDataSetChanged();
        }
    }
    public void generateRangeCard(final Environment environment, boolean show) {
        generateRangeCard(environment, gp, show);
    }

    /**
     * Replaces rangeCardRows with a new list on every call, even when show is false. Rows run from
     * start to end in steps of step, in preference units. For example, 100 to 1000 by 50 gives at
     * most 19 rows.
     */
    public void generateRangeCard(final Environment environment, final GunProfile prof, boolean show) {
        rangeCardRows = new ArrayList<>();
        int start = prefs.getRangeCardStartUnits();
        int step = prefs.getRangeCardStepUnits();
        int end = prefs.getRangeCardStopUnits();
        int range = start;
        final int CL = 7;
        // Caps the loop at 2000 rows, so a zero or negative step cannot loop forever. A step of 0
        // yields 2000 rows at the same range.
        int maxIterations = 2000;

        ABCore.corem.abm_init_ballistics();

        Environment windRangeCardEnvironment = environment.copy();

        int rowCount = 0;
        while (range <= end && rowCount < maxIterations) {
            // The solver receives the value converted by FieldGrabber, not the raw preference
            // units.
            double CLimit = FieldGrabber.GetValue(range, CL);
            // The copied environment is reused across iterations. windspeed is restored here
            // because the second solve below overwrites it with windspeed2.
            windRangeCardEnvironment.windspeed = environment.windspeed;
            Solution s = com.telradex.common.core.SolverService.CalculateBallistics(prof, CLimit, windRangeCardEnvironment);

            if(CTLicenseManager.isABProOrGreater()) {
                Solution s2 = com.telradex.common.core.SolverService.calculateWezBallistics(gp, windRangeCardEnvironment, CLimit, buildConfidenceLevelArray(), Preferences.target_type, getShapeDimensions(), s);
                s = s2;
            }
            windRangeCardEnvironment.windspeed = environment.windspeed2;
            Solution s3 = com.telradex.common.core.SolverService.CalculateBallistics(prof, CLimit, windRangeCardEnvironment);
            s.windage2 = s3.windage;

            // A time of flight above 15 or exactly 0 stops the card, and that row is not added.
            // Every row after it is dropped as well.
            if (s.tof > 15 || s.tof ==0){
                com.telradex.common.Log.i("rangecard",String.format(Locale.US,"We have exceeded max TOF - %f",s.range));
                break;
            }
            rangeCardRows.add(s);

            range+= step;
            rowCount++;
        }
        if(show){
            findViewById(R.id.ll_tgt_header).setVisibility(View.GONE);
            pointViewAdapter.setRangeCardRows(rangeCardRows);
            pointViewAdapter.setPreciseHolds(preciseHolds);
            pointViewAdapter.setColumnOrder(columnsManager.loadRangeColumnConfig());
            pointViewAdapter.setOverallSize(columnsManager.loadTargetColumnConfig().size());

            stickyViewAdapter.setRangeCardRows(rangeCardRows);
            if(!stickyViewAdapter.hideTargetColumn) {
                resetScrollView();
            }
            stickyViewAdapter.setRangeCardMode(true);
            pointViewAdapter.notifyDataSetChanged();
            stickyViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds its own local list and leaves the rangeCardRows field untouched. Rows run from the
     * zero range in 25-unit steps. For example, zero 100 and range 1000 gives 100, 125, …, 1000,
     * which is 37 rows.
     */
    public List<Solution> generateRangeCardPhit(final Environment environment, final GunProfile prof) {

        List<Solution> rangeCardRows = new ArrayList<>();
        int period = 25;

        double start = prof.zr;
        // Fall back to 800 when the preferred range is not beyond the zero range
        double end = Preferences.range <= prof.zr ? 800.0 : Preferences.range;
        double range = start;
        final int CL = 7;
        int maxIterations = 2000;

        ABCore.corem.abm_init_ballistics();
        // Built once, outside the loop, and shared by every row.
        double[] ca = buildConfidenceLevelArray();

        Environment windRangeCardEnvironment = environment.copy();

        int rowCount = 0;
        while (range <= end && rowCount < maxIterations) {
            double CLimit = FieldGrabber.GetValue(range, CL);
            windRangeCardEnvironment.windspeed = environment.windspeed;
            Solution s = com.telradex.common.core.SolverService.CalculateBallistics(prof, CLimit, windRangeCardEnvironment);


            windRangeCardEnvironment.windspeed = environment.windspeed2;
            Solution s3 = com.telradex.common.core.SolverService.CalculateBallistics(prof, CLimit, windRangeCardEnvironment);
            s.windage2 = s3.windage;

            if (s.tof > 15 || s.tof ==0){
                com.telradex.common.Log.i("rangecard",String.format(Locale.US,"We have exceeded max TOF - %f",s.range));
                break;
            }

            // The WEZ solve runs only after the time-of-flight check, so the row that ends the
            // loop never pays for it. It uses environment, not the copy, so windspeed2 does not
            // leak into it.
            Solution s1 = com.telradex.common.core.SolverService.calculateWezBallistics(gp, environment, CLimit, ca, Preferences.target_type, getShapeDimensions(), s);

            rangeCardRows.add(s1);

            range += period;
            rowCount++;
        }
        return rangeCardRows;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);

        // Reloads the active profile after CODE_PROFILE_EDITOR and, during live sync, pushes it to the
        // connected device. SORD devices sync directly. All others go through startSync.
        if(requestCode == CODE_PROFILE_EDITOR) {

            gp = (GunProfile) profileManager.getActive();

            TextView tv_active_profile_name = (TextView) findViewById(R.id.tv_hud_profile_name);
            tv_active_profile_name.setText(gp.pro);

            if(deviceManager.liveSync() && BluetoothLeService.btConnected) {
                if(BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.SORD) {
                    ABSordDevice sord = (ABSordDevice) BluetoothLeService.activeDevice;
                    Environment environment = new Environment();
                    environment.loadPreferences();
                    sord.syncProfile((GunProfile) profileManager.getActive(),environment);
                    deviceSyncManager.setSyncedProfiles(BluetoothLeService.rangefinderName);
                    refresh();
                }else {
                    startSync();
                }
            }

        }
        // Runs for every request code, including after the SORD branch has already refreshed.
        refresh();
    }

    private void startSync(){
        pauseHeartbeat();
        // The sync body runs as a Bluetooth event, so every dialog change is posted to the UI
        // handler rather than touching views here.
        BluetoothLeService.sendMessage(new BTEvent("deviceSync") {
            @Override
            public void run() {
                try {
                    showProfileSyncDialog();

                    final BTServiceCommands cmds = new BTServiceCommands(BluetoothLeService.mBluetoothLeService);
                    if(garminManager.isCompatableGarminDevice(BluetoothLeService.mBluetoothLeService.getConnectedDeviceName())){
                        cmds.sendNumberOfGunsCommand(1,true);
                    }else{
                        cmds.sendNumberOfGunsCommand(1,false);
                    }
                    // Progress is counted in ninths. The gun count is the first ninth (about 11%),
                    // and each profile command adds another ninth.
                    updateProfileSyncDialog((100. * 1./9.));
                    List<String> profiles = gp.generateDeviceSyncCommands(0);
                    double count = 1;
                    for(String profileMsg : profiles) {
                        cmds.sendProfileCommand(profileMsg);
                        count += 1;
                        updateProfileSyncDialog((100. * count/9.));
                    }
                    // The checksummed custom command is sent only to devices that are not
                    // Garmin-compatible.
                    if(!garminManager.isCompatableGarminDevice()) {
                        BluetoothLeService.mBluetoothLeService.sendCustomCommand(BluetoothLeService.appendCheckSum(":CP,S,0,EC"));
                    }
                    deviceSyncManager.setSyncedProfiles(BluetoothLeService.rangefinderName);

                    if(leicaManager.isLeicaDevice()) {
                        app().sendSettings();
                    }



                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    hideProfileSyncDialog();
                    refreshDisplayExternal();
                }
            }
        });
        resumeHeartbeat();

    }
    private void showProfileSyncDialog() {
        Utilities.UIHandler.post(() -> {

            // The screen stays on while syncing. hideProfileSyncDialog clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            syncDialog = new Dialog(this);
            syncDialog.setContentView(R.layout.dialog_device_syncing);
            syncDialog.setCanceledOnTouchOutside(false);
            syncDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            syncDialog.getWindow().setDimAmount(0.f);

            syncDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            syncDialog.show();
        });
    }
    private void updateProfileSyncDialog(double percentCompleted) {
        Utilities.UIHandler.post(() ->  {
            com.telradex.common.Log.i("Percent", String.format("%.0f",percentCompleted));
            // Update posts can arrive after hideProfileSyncDialog has nulled the dialog. The null
            // check skips them.
            if(syncDialog!=null){

                TextView text = syncDialog.findViewById(R.id.text_scanning);
                text.setText("Syncing " + String.format(Locale.US,"%.0f%%",percentCompleted));
            }
        });
    }
    private void hideProfileSyncDialog() { Utilities.UIHandler.post(() -> {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(syncDialog != null){
            syncDialog.dismiss();
            syncDialog = null;
        }
    }); }
    public void refreshDisplayExternal() {
        Utilities.UIHandler.post(this::refresh);
    }
    private void modifyUIForExpandedTable() {
        ImageView iv_expand_collapse_table = findViewById(R.id.iv_expand_collapse_table);
        TextView tv_expand_collapse_table = findViewById(R.id.tv_expand_collapse_table);

        float scalingDP = getResources().getDisplayMetrics().density;

        if(showExpandedTable) {
            findViewById(R.id.control_row_hud).setVisibility(View.GONE);
            findViewById(R.id.control_row_table).setVisibility(View.GONE);
            findViewById(R.id.ll_bottom_control_nav).setVisibility(View.GONE);
            findViewById(R.id.sv_bottom_control).setVisibility(View.GONE);
            iv_expand_collapse_table.setImageDrawable(getDrawable(R.drawable.ic_collapse_table));
            tv_expand_collapse_table.setText(getString(R.string.collapse));
            // update the ui to take up as much space as needed
            ViewGroup.LayoutParams params = ll_hud_main.getLayoutParams();
            // Heights are in dp and converted to pixels by screen density. For example, density
            // 2.0 gives 1200 px here and 600 px when collapsed.
            params.height = (int)(600.f * scalingDP);
            ll_hud_main.setLayoutParams(params);
            // Waits 500 ms so the scroll reset happens after the new height has been laid out.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    resetScrollView();
                }
            }, 500);
        }else {
            findViewById(R.id.ll_bottom_control_nav).setVisibility(View.VISIBLE);
            findViewById(R.id.sv_bottom_control).setVisibility(View.VISIBLE);
            findViewById(R.id.control_row_table).setVisibility(View.VISIBLE);
            // update the ui to take up just the right amount of space
            iv_expand_collapse_table.setImageDrawable(getDrawable(R.drawable.ic_expand_table));
            tv_expand_collapse_table.setText(getString(R.string.expand));

            ViewGroup.LayoutParams params = ll_hud_main.getLayoutParams();
            params.height = (int)(300.f * scalingDP);
            ll_hud_main.setLayoutParams(params);
        }
    }

    /**
     * Resets only the vertical position. The horizontal scroll of the right pane is kept, and the
     * left list and its tracked offset return to the top together.
     */
    private void resetScrollView() {

        sv_right.scrollTo(sv_right.getScrollX(),0);
        stickyRecyclerView.scrollToPosition(0);
        leftScrollY = 0;
    }

    private void setButtonActive(Button view,boolean dark_mode) {
        if(dark_mode){
            view.setBackgroundResource(R.drawable.btn_primary);
            view.setTextColor(getColor(R.color.ab_grey_black_50));
        }else{
            view.setBackgroundResource(R.drawable.btn_primary_light_mode);
            view.setTextColor(getColor(R.color.white));
        }
    }
    private void setButtonInActive(final Button view, boolean dark_mode) {

        if(dark_mode){
            view.setBackgroundResource(R.drawable.btn_transparent_white_border);
            view.setTextColor(getColor(R.color.white));
        }else{
            view.setBackgroundResource(R.drawable.btn_transparent_dark_border);
            view.setTextColor(getColor(R.color.ab_grey_black_80));
        }
    }
    /**
     * Reads indices 0 to 10, so a non-null array needs at least 11 entries. A null array returns
     * an empty list and skips sorting and percentages. Signs are dropped with Math.abs, so only
     * magnitude affects order and size.
     */
    public ArrayList<UncertaintyDataPoints> setUncertainty(double[] rawUncertaintyArray, String unit) {


        double wd_uncertainty = 0.0, mv_uncertainty = 0.0, range_uncertainty = 0.0, rifle_accuracy_uncertainty = 0.0, temperature_uncertainty = 0.0, pressure_uncertainty = 0.0, humidity_uncertainty = 0.0, incline_uncertainty = 0.0, azimuth_uncertainty = 0.0, latitude_uncertainty = 0.0, density_uncertainty = 0.0;
        ArrayList<UncertaintyDataPoints> d = new ArrayList<>();
        if(rawUncertaintyArray!= null) {
            wd_uncertainty = rawUncertaintyArray[0];
            mv_uncertainty = rawUncertaintyArray[1];
            range_uncertainty = rawUncertaintyArray[2];
            rifle_accuracy_uncertainty = rawUncertaintyArray[3];
            temperature_uncertainty = rawUncertaintyArray[4];
            pressure_uncertainty = rawUncertaintyArray[5];
            humidity_uncertainty = rawUncertaintyArray[6];
            incline_uncertainty = rawUncertaintyArray[7];
            azimuth_uncertainty = rawUncertaintyArray[8];
            latitude_uncertainty = rawUncertaintyArray[9];
            density_uncertainty = rawUncertaintyArray[10];


            d.add(new UncertaintyDataPoints("WD", Math.abs(wd_uncertainty), unit));
            d.add(new UncertaintyDataPoints("MV", Math.abs(mv_uncertainty), unit));
            d.add(new UncertaintyDataPoints("RNG", Math.abs(range_uncertainty), unit));
            d.add(new UncertaintyDataPoints("RIFLE", Math.abs(rifle_accuracy_uncertainty), unit));
            d.add(new UncertaintyDataPoints("TMP", Math.abs(temperature_uncertainty), unit));
            d.add(new UncertaintyDataPoints("PRS", Math.abs(pressure_uncertainty), unit));
            d.add(new UncertaintyDataPoints("HUM", Math.abs(humidity_uncertainty), unit));
            d.add(new UncertaintyDataPoints("INC", Math.abs(incline_uncertainty), unit));
            d.add(new UncertaintyDataPoints("AZ", Math.abs(azimuth_uncertainty), unit));
            d.add(new UncertaintyDataPoints("LAT", Math.abs(latitude_uncertainty), unit));
            d.add(new UncertaintyDataPoints("DF", Math.abs(density_uncertainty), unit));

            // Sorting largest first must happen before residual_sum_of_squares, so the running
            // total starts with the biggest contributor.
            d.sort((o1, o2) -> Double.compare(o2.value_inches, o1.value_inches));
            residual_sum_of_squares(d);
        }
        return d;
    }

    /**
     * Expects d sorted largest first, so each running root-sum-of-squares term is at least the one
     * before it and the last term is the maximum. The last row therefore always gets 100%. For
     * example, values 4 and 3 give running terms 4 and 5, so the rows get 80% and 100%.
     */
    private void residual_sum_of_squares(ArrayList<UncertaintyDataPoints> d) {
        // running root sum of squares, each entry set as a percentage of the largest
        if(d == null || d.isEmpty()) return;
        double[] addedTerms = new double[d.size()];
        for(int i = 0; i< d.size(); i++){

            double holder = d.get(i).value_inches;
            if(i == 0){
                addedTerms[i] = holder;

            }else{
                addedTerms[i] = Math.sqrt( Math.pow(addedTerms[i-1], 2)+
                        Math.pow(holder, 2) );
            }
        }
        double max_data = Arrays.stream(addedTerms).max().orElse(0);
        for(int i = 0; i< d.size(); i++){
            double percent = max_data > 0 ? (addedTerms[i] / max_data) * 100 : 0;
            d.get(i).setPercent( percent);
        }
    }

    /**
     * This fills the combined chart with uncertainty as bars on the left axis and percent as a
     * line on the right axis, fixed to 0 to 100. An empty model leaves the data untouched.
     */
    private void displayVerticalUncertChart(ArrayList<UncertaintyGraphView.UncertaintyDataPoints> uncertModel) {
        vertUncertChart = findViewById(R.id.combined_chart);
        vertUncertChart.setTouchEnabled(true);
        vertUncertChart.setPinchZoom(false);

        if (!uncertModel.isEmpty()) {
            /// dataSets
            List<BarEntry> barEntries = new ArrayList<>();
            List<Entry> percentEntries = new ArrayList<>();
            // Entries use x = index + 1, so slot 0 holds a blank label and label i + 1 lines up
            // with bar i + 1 under IndexAxisValueFormatter. For three points the labels are ["",
            // a, b, c], the bars sit at x 1 to 3, and the axis maximum is 3.
            String[] percentLabels = new String[uncertModel.size() + 1];
            percentLabels[0] = ""; //hidden so bars look centered

            double unit;
            for (int i = 0; i < uncertModel.size(); i++) {
                UncertaintyGraphView.UncertaintyDataPoints point = uncertModel.get(i);
                unit = FieldFormatter.Convert(point.value_inches, 45);
                float bar = (float) unit;
                float xpoint = (float) point.percent;
                String label = point.label;

                barEntries.add(new BarEntry(i + 1, bar));
                percentEntries.add(new Entry(i + 1, xpoint));
                percentLabels[i + 1] = label;
            }

            BarDataSet barDataSet = new BarDataSet(barEntries, getString(com.telradex.common.R.string.wezsettings_graphtype_label_data_bar_in));
            barDataSet.setDrawValues(false);
            BarData barData = new BarData(barDataSet); //setup chart data
            float barWdith = 0.8f;
            barData.setBarWidth(barWdith);

            LineDataSet percentDataSet = new LineDataSet(percentEntries, getString(com.telradex.common.R.string.wezsettings_graphtype_label_data_line));
            percentDataSet.setColor(getColor(R.color.ab_red_60));
            percentDataSet.setDrawValues(false);
            percentDataSet.setDrawCircleHole(false);
            percentDataSet.setCircleColor(getColor(R.color.ab_red_60));
            percentDataSet.setAxisDependency((YAxis.AxisDependency.RIGHT));
            LineData percentData = new LineData(percentDataSet); //setup chart data for percent

            CombinedData combinedData = new CombinedData();
            combinedData.setData(barData);
            combinedData.setData(percentData);
            vertUncertChart.clear();
            vertUncertChart.setData(combinedData);


            XAxis xAxis = vertUncertChart.getXAxis();
            xAxis.setLabelCount(barEntries.size(), true);
            xAxis.setTextSize(10f);
            xAxis.setTextColor(getColor(R.color.c_70_40));
            xAxis.setValueFormatter(new IndexAxisValueFormatter(percentLabels));
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setGranularity(1f);
            xAxis.setCenterAxisLabels(false);
            xAxis.setGranularityEnabled(true);
            xAxis.setDrawGridLines(false);
            xAxis.setAxisMaximum(barEntries.size());
            xAxis.setLabelRotationAngle(30f);

            YAxis yAxisLeft = vertUncertChart.getAxisLeft();
            yAxisLeft.setAxisMinimum(0f);
            // Collections.max throws on an empty list; the isEmpty check above guarantees at least
            // one bar here.
            BarEntry maxValueEntry = Collections.max(barEntries, Comparator.comparing(barEntry -> barEntry.getY()));
            // This leaves 10% headroom above the tallest bar: a 20 bar gives an axis top of 22. If
            // every bar is 0, both the minimum and maximum of the left axis end up at 0.
            float barContingencyRange = maxValueEntry.getY() * 1.1f;
            yAxisLeft.setAxisMaximum(barContingencyRange);
            yAxisLeft.setDrawGridLines(false);
            yAxisLeft.setTextColor(getColor(R.color.c_70_40));

            YAxis yAxisRight = vertUncertChart.getAxisRight();
            yAxisRight.setAxisMinimum(0f);
            // Percent is pinned to 0 to 100 regardless of the data, so the line's scale does not
            // change between models.
            yAxisRight.setAxisMaximum(100f);
            yAxisRight.setDrawGridLines(true);
            yAxisRight.setDrawZeroLine(true);
            yAxisRight.setGranularity(25f);
            yAxisRight.setTextColor(getColor(R.color.c_70_40));

            Description desc = vertUncertChart.getDescription();
            desc.setEnabled(false);

            // When data is present, these settings replace the touch and zoom settings made at the
            // top of the method. With an empty model the chart keeps touch enabled.
            vertUncertChart.setTouchEnabled(false);
            vertUncertChart.setDragEnabled(false);
            vertUncertChart.setScaleEnabled(false);
            vertUncertChart.setPinchZoom(false);
            vertUncertChart.setDoubleTapToZoomEnabled(false);
            vertUncertChart.setHighlightPerDragEnabled(false);
            vertUncertChart.setHighlightPerTapEnabled(false);

            Legend legends = vertUncertChart.getLegend(); //legend colors and text
            legends.setEnabled(false);
        }
        // This runs on the empty path too. Nothing is cleared there, so the chart redraws whatever
        // data it already held.
        vertUncertChart.invalidate();
    }

    private void displayPhitChart() {
        Environment environment;

        phitChart = findViewById(R.id.chart_phit);
        phitChart.setTouchEnabled(true);
        phitChart.setPinchZoom(false);

        environment = getEnvironment();
        List<ILineDataSet> dataSets = new ArrayList<>();
        List<Entry> phitValues = new ArrayList<>();

        List<Solution> phitSolutions = generateRangeCardPhit(environment, gp);
        for (Solution sol: phitSolutions) {
            float xRange = (float) FieldFormatter.Convert(sol.range, 7);
            float yPhit = (float) sol.pHit;
            phitValues.add(new Entry(xRange, yPhit));
        }

        LineDataSet phitSet = new LineDataSet(phitValues, "PHIT");

        phitSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        phitSet.setColor(getColor(R.color.ab_red_60));
        phitSet.setDrawFilled(true);
        phitSet.setDrawCircles(false);
        phitSet.setDrawCircleHole(false);
        phitSet.setDrawValues(false);
        phitSet.setCircleColor(getColor(R.color.ab_red_60));
        phitSet.setFillDrawable(getDrawable(R.drawable.bg_phit));
        phitSet.setLineWidth(2);
        dataSets.add(phitSet);

        LineData data = new LineData(dataSets);
        phitChart.clear();
        phitChart.setData(data);
        // The axis and interaction settings below are applied after this invalidate, so they show
        // on the next draw.
        phitChart.invalidate();

        Description desc = phitChart.getDescription(); //don't need description on charts
        desc.setEnabled(false);

        Legend l = phitChart.getLegend(); //legend colors and text
        l.setEnabled(false);

        phitChart.setDragEnabled(true);
        phitChart.setScaleEnabled(true);
        phitChart.setPinchZoom(true);
        phitChart.setBackgroundColor(getColor(android.R.color.transparent)); //set transparent background

        XAxis xAxis = phitChart.getXAxis(); // x axis properties
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM); //x axis at the bottom
        xAxis.setDrawLabels(true); //show labels
        xAxis.setDrawGridLines(false); //don't show grid lines
        xAxis.setGranularity(200f); //labels 200 units apart.
        xAxis.setTextColor((getColor(R.color.c_70_40)));

        YAxis rightAxis = phitChart.getAxisRight(); //hide right axis
        rightAxis.setEnabled(false);

        YAxis leftAxis = phitChart.getAxisLeft(); //hit probability (y) axis properties
        leftAxis.setValueFormatter(new AxisLabelFormatter(11));
        leftAxis.setAxisMinimum(0f);
        // The maximum sits above the last 25-step tick at 100, leaving room over the top label.
        leftAxis.setAxisMaximum(110); // max
        leftAxis.setGranularity(25f);
        leftAxis.setDrawLabels(true);
        leftAxis.setEnabled(true);
        leftAxis.setDrawGridLines(false);
        leftAxis.setTextColor((getColor(R.color.c_70_40)));
    }

    private void displayPathChart() {
        Environment environment;
        LineDataSet dataSet;
        GunProfile tProfile;
        // These bounds start at the opposite infinities so the first row sets both. They are not
        // reset per profile, so each profile's scaling uses the bounds of itself and every earlier
        // graphed profile. If no profile is graphed, they reach the left axis still infinite.
        double top = Double.NEGATIVE_INFINITY;
        double bottom = Double.POSITIVE_INFINITY;

        findViewById(R.id.control_profile_chart).setVisibility(View.VISIBLE);
        findViewById(R.id.control_custom_chart).setVisibility(View.GONE);

        environment = getEnvironment();
        List<ILineDataSet> dataSets = new ArrayList<>();

        List<Profile> profiles = LocalProfileManager.getProfiles();
        for (int i = 0; i < profiles.size(); i++) {
            tProfile = (GunProfile) profiles.get(i);
            // This forces the current gun profile into the graph, coloured by its list position.
            // It sets isInGraph on the profile object, and nothing in this method clears it again.
            if (gp.guid.equals(tProfile.guid)) {
                tProfile.isInGraph = true;
                tProfile.graphColor = Utilities.getColorByIndex(i);
            }
            if (tProfile.isInGraph) {
                // The loops below read rangeCardRows, so this call must leave the rows for
                // tProfile there before they run.
                generateRangeCard(environment, tProfile, false);
                List<Entry> dropValues = new ArrayList<>();
                List<Entry> velValues = new ArrayList<>();

                for (Solution sol: rangeCardRows) {
                    if (FieldFormatter.Convert(sol.drop, 8) > top) {
                            top = sol.drop;
                    }
                    if (FieldFormatter.Convert(sol.drop, 8) < bottom) {
                        bottom = sol.drop;
                    }
                }

                for (Solution sol: rangeCardRows) {
                    float xRange = (float) FieldFormatter.Convert(sol.range, 7);
                    float yVel = (float) FieldFormatter.Convert(sol.velocity, 9);
                    velValues.add(new Entry(xRange, yVel));

                    // Drop is scaled into the 0 to muzzle-velocity range so it can share the right
                    // (velocity) axis with the velocity curve. The left axis only labels that
                    // range through bottom and top.
                    double yZero = scaleElevationForChart(FieldFormatter.Convert(sol.drop, 8), 0, FieldFormatter.Convert(gp.mv, 9), bottom, top);
                    float yDrop = (float) yZero;
                    dropValues.add(new Entry(xRange, yDrop));
                }

                dataSet = new LineDataSet(velValues, "Velocity");
                dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
                LineDataSet dropSet = new LineDataSet(dropValues, "Drop");
                // Both sets go on the right axis; drop was scaled into velocity's range above.
                dropSet.setAxisDependency(YAxis.AxisDependency.RIGHT);

                dropSet.setColor(tProfile.graphColor);
                dropSet.setDrawFilled(false);
                dropSet.setDrawCircles(false);
                dropSet.setDrawCircleHole(false);
                dropSet.setDrawValues(false);
                dropSet.setCircleColor(tProfile.graphColor);

                dataSet.setColor(tProfile.graphColor);
                dataSet.setDrawFilled(false);
                dataSet.setDrawCircles(false);
                dataSet.setDrawCircleHole(false);
                dataSet.setDrawValues(false);
                dataSet.setCircleColor(tProfile.graphColor);
                // Velocity is dashed so it can be told apart from the solid drop line, which uses
                // the same profile colour.
                dataSet.enableDashedLine(10, 5, 0);

                dataSets.add(dataSet);
                dataSets.add(dropSet);
            }
        }

        LineData data = new LineData(dataSets);
        profileChart.clear();
        profileChart.setData(data);
        profileChart.invalidate();
        profileChart.getDescription().setEnabled(false); //don't need description on charts

        Legend l = profileChart.getLegend(); //legend colors and text
        l.setEnabled(false);

        profileChart.setDragEnabled(true);
        profileChart.setScaleEnabled(true);
        profileChart.setPinchZoom(true);
        profileChart.setBackgroundColor(getColor(android.R.color.transparent)); //set transparent background

        XAxis xAxis = profileChart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM); //x axis at the bottom
        xAxis.setDrawLabels(true); //show labels
        xAxis.setDrawGridLines(false); //don't show vertical grid lines
        xAxis.setGranularity(200f); // 200 units apart.
        xAxis.setTextColor(getColor(R.color.c_70_40));

        YAxis rightAxis = profileChart.getAxisRight(); //velocity (y) axis properties
        rightAxis.setValueFormatter(new AxisLabelFormatter(27));
        rightAxis.setAxisMinimum(0f);
        // The velocity axis tops out at the muzzle velocity plus 400 converted into the same
        // display unit, so the curve never touches the upper edge.
        rightAxis.setAxisMaximum((float) FieldFormatter.Convert(gp.mv, 9)+
                (float) FieldFormatter.Convert(400, 9));
        rightAxis.setGranularity(25f);
        rightAxis.setDrawLabels(true); // show mv ticks
        rightAxis.setEnabled(true);
        rightAxis.setTextColor(getColor(R.color.c_70_40));

        YAxis leftAxis = profileChart.getAxisLeft();
        leftAxis.setValueFormatter(new AxisLabelFormatter(8));
        leftAxis.setAxisMinimum((float)bottom);
        leftAxis.setAxisMaximum((float)top);
        leftAxis.setGranularity(25f);
        leftAxis.setDrawLabels(true);
        leftAxis.setEnabled(true);
        leftAxis.setDrawGridLines(false);
        leftAxis.setTextColor(getColor(R.color.c_70_40));
    }

    private void displayCustomChart(CUSTOM_GRAPH graphType) {
        Environment environment;
        GunProfile tProfile;
        LineDataSet dataSet;
        // fromUnits is the unit code handed to the axis label formatter. It is separate from the
        // code used to convert the plotted value, so keep each pair together when adding a case.
        // The last assignment wins, and it stays -1 if no profile is graphed or no rows exist.
        int fromUnits = -1;

        findViewById(R.id.control_profile_chart).setVisibility(View.GONE);
        findViewById(R.id.control_custom_chart).setVisibility(View.VISIBLE);

        environment = getEnvironment();
        generateRangeCard(environment, false);

        List<ILineDataSet> dataSets = new ArrayList<>();

        List<Profile> profiles = LocalProfileManager.getProfiles();
        for (int i = 0; i < profiles.size(); i++) {
            tProfile = (GunProfile) profiles.get(i);
            // Here the active profile comes from profileManager, not from gp as in
            // displayPathChart.
            if (profileManager.getActive().guid.equals(tProfile.guid)) {
                tProfile.isInGraph = true;
                tProfile.graphColor = Utilities.getColorByIndex(i);
            }
            if (tProfile.isInGraph) {
                // This call replaces rangeCardRows with the rows for tProfile, which the loop
                // below plots.
                generateRangeCard(environment, tProfile, false);
                List<Entry> values = new ArrayList<>();

                for (Solution sol: rangeCardRows) {
                    float xRange = (float) FieldFormatter.Convert(sol.range, 7);
                    switch (graphType) {
                        case DROP:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.drop, 8)));
                            fromUnits = 8;
                            break;
                        case DRIFT:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.drift, 8)));
                            fromUnits = 8;
                            break;
                        case VELOCITY:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.velocity, 9)));
                            fromUnits = 27;
                            break;
                        case ELEVATION:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.elevation, 27)));
                            fromUnits = 33;
                            break;
                        case WINDAGE:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.windage, 27)));
                            fromUnits = 33;
                            break;
                        case LEAD:
                            // When targetDirection is 0, the lead is negated so the direction of
                            // lead shows as the sign of the curve.
                            if (Preferences.targetDirection == 0) {
                                values.add(new Entry(xRange, (float) FieldFormatter.Convert(Convert.inches2mils(sol.lead, sol.range), 27) * -1));
                            } else {
                                values.add(new Entry(xRange, (float) FieldFormatter.Convert(Convert.inches2mils(sol.lead, sol.range), 27)));
                            }
                            fromUnits = 33;
                            break;
                        case TOF:
                            // Time of flight is plotted as stored, without unit conversion; the
                            // same applies to mach below.
                            values.add(new Entry(xRange, (float) sol.tof));
                            fromUnits = 43;
                            break;
                        case ENERGY:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.energy, 16)));
                            fromUnits = 16;
                            break;
                        case MACH:
                            values.add(new Entry(xRange, (float) sol.mach));
                            fromUnits = 44;
                            break;
                        case HCOR:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.coriolisDrift, 27)));
                            fromUnits = 15;
                            break;
                        case VCOR:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.coriolisDrop, 27)));
                            fromUnits = 33;
                            break;
                        case SPINDRIFT:
                            values.add(new Entry(xRange, (float) FieldFormatter.Convert(sol.spinDrift, 27)));
                            fromUnits = 33;
                            break;
                    }
                }

                dataSet = new LineDataSet(values, "value");

                dataSet.setColor(tProfile.graphColor);
                dataSet.setDrawFilled(false);
                dataSet.setDrawCircles(false);
                dataSet.setDrawCircleHole(false);
                dataSet.setDrawValues(false);
                dataSet.setCircleColor(tProfile.graphColor);
                dataSets.add(dataSet);
            }
        }

        LineData data = new LineData(dataSets);
        customChart.clear();
        customChart.setData(data);
        customChart.invalidate();
        customChart.getDescription().setEnabled(false);

        Legend l = customChart.getLegend();
        l.setEnabled(false);

        customChart.setDragEnabled(true);
        customChart.setScaleEnabled(true);
        customChart.setPinchZoom(false);
        customChart.setBackgroundColor(getColor(android.R.color.transparent));

        XAxis xAxis = customChart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawLabels(true);
        xAxis.setDrawGridLines(false);
        // A fine granularity lets the axes label small ranges, such as mach or time of flight,
        // without rounding ticks together.
        xAxis.setGranularity(0.01f);
        xAxis.setTextColor((getColor(R.color.c_70_40)));

        YAxis leftAxis = customChart.getAxisLeft();
        leftAxis.setValueFormatter(new AxisLabelFormatter(fromUnits));
        leftAxis.setGranularity(0.01f);
        leftAxis.setDrawLabels(true);
        leftAxis.setEnabled(true);
        leftAxis.setTextColor((getColor(R.color.c_70_40)));

        YAxis rightAxis = customChart.getAxisRight();
        rightAxis.setEnabled(false);

        // This recalculates the chart's extents after the axis settings above, so the following
        // redraw uses them.
        customChart.notifyDataSetChanged();
        customChart.invalidate();
    }

    private void displayChartData() {
        STStage stage = speedtrackerManager.getActiveStage(gp);

        List<Entry> valuesMV = new ArrayList<Entry>();
        List<Entry> hvEntries = new ArrayList<Entry>();
        List<Entry> averageMV = new ArrayList<Entry>();

             /* To keep the chart centered, find the max/min for MV and elevation */
        double maxElevation = Double.NEGATIVE_INFINITY;
        double minElevation = Double.POSITIVE_INFINITY;
        // The MV range is seeded from the stage extremes and then widened by each shot's own min
        // and max.
        double maxMV = stage.maxSpeed;
        double minMV = stage.minSpeed;

        Solution tSolution = null;
        for (STShot shot: stage.shots) {
            // This overwrites the profile's muzzle velocity for each solve. Afterwards gp.mv holds
            // the last shot's average whenever the stage has shots.
            gp.mv = shot.average;
            tSolution = SolverService.CalculateBallistics(gp, Preferences.range);
            if (tSolution.elevation < minElevation) {
                minElevation = tSolution.elevation;
            }
            if (tSolution.elevation > maxElevation) {
                maxElevation = tSolution.elevation;
            }
            if (shot.min < minMV) {
                minMV = shot.min;
            }
            if (shot.max > maxMV) {
                maxMV = shot.max;
            }
        }

        // With no shots, only a single average point is drawn at x = 0 using the current muzzle
        // velocity. The elevation bounds stay infinite but are not used.
        if (stage.shots.isEmpty()) {
            averageMV.add(new Entry(0,(float) gp.mv));
        } else {
            int loop = 1;
            for (STShot shot: stage.shots) {
                // Shots are numbered from 1 on the x axis. MV, stage average and hold share that
                // index.
                valuesMV.add(new Entry(loop, (float) shot.average));
                averageMV.add(new Entry(loop, (float) stage.averageSpeed));
                gp.mv = shot.average;
                tSolution = SolverService.CalculateBallistics(gp, Preferences.range);
                // Elevation is mapped into the MV range so the hold curve overlays the velocity
                // points on the same scale. Each shot is solved again here, matching the first
                // loop.
                hvEntries.add(new Entry(loop, scaleElevationForChart(tSolution.elevation, minMV, maxMV, minElevation, maxElevation)));
                loop++;
            }
        }
        LineDataSet dataSetOne = new LineDataSet(valuesMV, "MV Data");
        LineDataSet dataSetTwo = new LineDataSet(hvEntries, "Hold Data");
        LineDataSet dataSetThree = new LineDataSet(averageMV, "Stage Average MV Data");

        dataSetOne.setColor(getColor(R.color.c_70_40));
        dataSetOne.setDrawFilled(false);
        dataSetOne.setDrawCircles(true); //use dot for data point
        dataSetOne.setDrawCircleHole(false);
        dataSetOne.setDrawValues(false);
        dataSetOne.setCircleColor(getColor(R.color.c_70_40));

        dataSetTwo.setColor(getColor(R.color.ab_green_60));
        dataSetTwo.setDrawFilled(false);
        dataSetTwo.setDrawCircles(true);
        dataSetTwo.setDrawCircleHole(false);
        dataSetTwo.setDrawValues(false);
        dataSetTwo.setCircleColor(getColor(R.color.ab_green_60));

        dataSetThree.setColor(getColor(R.color.ab_red_60));
        dataSetThree.setDrawFilled(false);
        dataSetThree.setDrawCircles(true);
        dataSetThree.setDrawCircleHole(false);
        dataSetThree.setDrawValues(false);
        dataSetThree.setCircleColor(getColor(R.color.ab_red_60));

        LineData lineData = new LineData(dataSetOne, dataSetTwo, dataSetThree);

        mChart.setData(lineData);

        Description desc = mChart.getDescription(); //don't need description on charts
        desc.setEnabled(false);

        Legend l = mChart.getLegend(); //legend colors and text
        l.setEnabled(false);

        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(true);
        mChart.setPinchZoom(false);
        mChart.setBackgroundColor(getColor(android.R.color.transparent)); //set transparent background

        XAxis xAxis = mChart.getXAxis(); // x axis properties
        xAxis.setEnabled(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM); //x axis at the bottom
        xAxis.setGranularity(1.0f); //labels x units apart.
        xAxis.setDrawLabels(false); //don't show range ticks

        YAxis leftAxis = mChart.getAxisLeft(); //velocity (y) axis properties
        leftAxis.setGranularity(25f);
        leftAxis.setDrawLabels(true); // show mv ticks
        leftAxis.setEnabled(true);
        leftAxis.setTextColor(getColor(R.color.c_70_40));

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setGranularity(25f);
        rightAxis.setDrawLabels(true);
        rightAxis.setEnabled(true);
        rightAxis.setTextColor(getColor(R.color.c_70_40));
    }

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
        v_sub_nav_home_active = findViewById(R.id.v_sub_nav_settings_home);
        v_sub_nav_home_active.setVisibility(View.INVISIBLE);

        sub_nav_hud = (LinearLayout) findViewById(R.id.sub_nav_hud);
        iv_sub_nav_hud = (ImageView) findViewById(R.id.iv_sub_nav_hud);
        iv_sub_nav_hud.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_hud = (TextView) findViewById(R.id.tv_sub_nav_hud);
        tv_sub_nav_hud.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_hud_active = findViewById(R.id.v_sub_nav_hud_active);
        v_sub_nav_hud_active.setVisibility(View.INVISIBLE);

        sub_nav_remote = (LinearLayout) findViewById(R.id.sub_nav_remote);
        iv_sub_nav_remote = (ImageView) findViewById(R.id.iv_sub_nav_remote);
        iv_sub_nav_remote.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_remote = (TextView) findViewById(R.id.tv_sub_nav_remote);
        tv_sub_nav_remote.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_remote_active = findViewById(R.id.v_sub_nav_remote_active);
        v_sub_nav_remote_active.setVisibility(View.INVISIBLE);

        sub_nav_target = (LinearLayout) findViewById(R.id.sub_nav_target);
        iv_sub_nav_target = (ImageView) findViewById(R.id.iv_sub_nav_target);
        iv_sub_nav_target.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_target = (TextView) findViewById(R.id.tv_sub_nav_target);
        tv_sub_nav_target.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_target = findViewById(R.id.v_sub_nav_target);
        v_sub_nav_target.setVisibility(View.INVISIBLE);

        sub_nav_range = (LinearLayout) findViewById(R.id.sub_nav_range);
        iv_sub_nav_range = (ImageView) findViewById(R.id.iv_sub_nav_range);
        iv_sub_nav_range.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_range = (TextView) findViewById(R.id.tv_sub_nav_range);
        tv_sub_nav_range.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_range_active = findViewById(R.id.v_sub_nav_range_active);
        v_sub_nav_range_active.setVisibility(View.INVISIBLE);

        sub_nav_graphs = (LinearLayout) findViewById(R.id.sub_nav_graphs);
        iv_sub_nav_graphs = (ImageView) findViewById(R.id.iv_sub_nav_graphs);
        iv_sub_nav_graphs.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_graphs = (TextView) findViewById(R.id.tv_sub_nav_graphs);
        tv_sub_nav_graphs.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_graphs_active = findViewById(R.id.v_sub_nav_graphs_active);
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
        isRemoteView = currentSubMenuScreen == SCREENS.HUD_REMOTE;

        iv_nav_center.setColorFilter(getColor(R.color.c_white_50));

    }

    /**
     * Handles the event where targets are sent to the connected device.
     * It checks for the type of connected device and sends the target list accordingly.
     */
    private void sendTargetsToDevice() {
        // The environment is read once on the calling thread and shared by every target sent from
        // the worker threads.
        Environment env = getEnvironment();
        List<GPSTarget> targetList=this.targetList;
        // An empty list returns before the dialog is shown, so nothing is left on screen.
        if (targetList.isEmpty()) {
            return;
        }

        showSyncDialog();

        if (BluetoothLeService.activeDevice != null) {
            // The casts below rely on deviceBrand matching the runtime class of activeDevice. A
            // mismatch throws ClassCastException.
            if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL) {
                ABKestrelDevice device = (ABKestrelDevice) BluetoothLeService.activeDevice;
                // Each target is followed by a 1200 ms sleep, so the transfer runs on its own
                // thread to keep the UI thread free. Streaming is stopped before the first target
                // and started again after the last.
                new Thread(() -> {
                    device.sendStopStreaming();
                    // This reads the field again when the thread runs, not the list checked above,
                    // so a list assigned in between is the one sent.
                    List<GPSTarget> localTargetList = this.targetList;
                    int maxTargets = 10; // Limit to 10 targets for Kestrel
                    // Only the first ten are sent. For example, 14 targets go to slots 0 to 9,
                    // which takes about 12 seconds of sleeps.
                    int numberOfTargets = localTargetList.size() > maxTargets ? maxTargets : localTargetList.size();

                    for (int i = 0; i < numberOfTargets; i++) {
                        device.sendTargetToWatch(localTargetList.get(i), i , env);
                        Utilities.sleep(1200);
                    }
                    // The dialog is hidden before streaming restarts, once every target has been
                    // sent.
                    Utilities.UIHandler.post(this::hideSyncDialog);
                    device.sendStartStreaming();
                }).start();
            } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.VECTRONIX) {
                ABVectronixDevice device = (ABVectronixDevice) BluetoothLeService.activeDevice;
                // Lists of more than 26 targets are cut down to the first 25
                List<GPSTarget> batch = targetList.size() > 26 ? targetList.subList(0,25) : targetList;
                device.sendTargetList(batch);
                Utilities.UIHandler.post(this::hideSyncDialog);
            } else if (garminManager.useNewComms(BluetoothLeService.rangefinderName)) {
                final Tactix8Device device = new Tactix8Device(1, "", "", "");
                // This clear runs on the calling thread before the sending thread starts, so the
                // new targets go to a cleared list from index 0.
                device.clearTargetsOnWatch();
                try {
                    com.telradex.common.Log.d("debug","begin sending targets to new comms Garmin");
                    new Thread(() -> {
                        for (int i = 0; i < targetList.size(); i++) {
                            device.sendTargetToWatch(targetList.get(i), i , env);
                            Utilities.sleep(1200);
                        }
                        Utilities.UIHandler.post(this::hideSyncDialog);
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    hideSyncDialog();
                }
            }
        }
    }

    private void getTargetsFromDevice() {
        showSyncDialog();

        if (BluetoothLeService.activeDevice != null) {
            if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL) {
                ABKestrelDevice device = (ABKestrelDevice) BluetoothLeService.activeDevice;
                device.getTargets();
            } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.VECTRONIX) {
                ABVectronixDevice device = (ABVectronixDevice) BluetoothLeService.activeDevice;
                device.startDownloadingTargets();
            }
        }
    }

    /**
     * All dialog work is posted to the UI handler, so this can be called from worker threads. The
     * screen is kept on while syncing so it does not sleep during a transfer that lasts several
     * seconds.
     */
    private void showSyncDialog() {
        Utilities.UIHandler.post(()->{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            syncDialog = new Dialog(this);
            syncDialog.setContentView(R.layout.dialog_device_syncing);
            ((TextView) syncDialog.findViewById(R.id.text)).setText(this.getString(R.string.sync_targets));
            // A tap outside the dialog does not dismiss it; only hideSyncDialog does.
            syncDialog.setCanceledOnTouchOutside(false);
            syncDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            syncDialog.getWindow().setDimAmount(0);
            syncDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            syncDialog.show();
        });
    }


    /**
     * The null check makes repeated calls harmless, since both the finished transfer and other
     * paths may hide the dialog.
     */
    private void hideSyncDialog() {
    	Utilities.UIHandler.post(()->{
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	        if (syncDialog != null) {
	            syncDialog.dismiss();
	            syncDialog = null;
	        }
    	});
    }

    /**
     * The click listener is attached whether the field is enabled or not.
     */
    @Override
    public void setupField(final LinearLayout fieldView, final EditText editText, boolean state) {
        fieldView.setEnabled(state);
        editText.setEnabled(state);
        setupField(fieldView, editText);
    }
    
    @Override
    public void setupField(final LinearLayout fieldView, final EditText editText) {
        fieldView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setSelectAllOnFocus(true);
                isEditingField = true;

                // clear and re-request focus, then show the soft keyboard
                editText.clearFocus();
                // Focus is requested in a later message, after the clearFocus above has been
                // handled. With selectAllOnFocus set first, refocusing selects the existing text.
                editText.post(() -> {
                    editText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                });
            }
        });
    }

    /*This method actually scales the elevation points for the graphs*/
    private float scaleElevationForChart(double value, double toStart, double toEnd, double fromStart, double fromEnd) {
        // This is a linear map from the range fromStart..fromEnd onto toStart..toEnd. For example,
        // 50 in 0..100 maps to 100 in 0..200. Equal fromStart and fromEnd divide by zero and give
        // Infinity or NaN, not an exception.
        return (float)((((value-fromStart)/(fromEnd-fromStart))*(toEnd-toStart))+ toStart);
    }

    /*This method actually scales the velocity points for the graphs*/
    private float scaleVelocityForChart(double value, double toStart, double toEnd, double fromStart, double fromEnd) {
        return (float)((((value-fromStart)/(fromEnd-fromStart))*(toEnd-toStart))+ toStart);
    }

    //Wind direction calculator:
    private double updateWindDirectionBasedOnTapLocation(double x, double y, double windDirectionDegree) {
        double windDirection;

        //0 - 90 cases:
        if(x>=0 && y<=0) {
            if(windDirectionDegree > 0 && windDirectionDegree <=15.0)
                windDirection = 90;
            else if(windDirectionDegree > 15.0 && windDirectionDegree <=30.0)
                windDirection = 75;
            else if(windDirectionDegree > 30.0 && windDirectionDegree <=45.0)
                windDirection = 60;
            else if(windDirectionDegree > 45.0 && windDirectionDegree <=60.0)
                windDirection = 45;
            else if(windDirectionDegree > 60.0 && windDirectionDegree <=75.0)
                windDirection = 30;
            else if(windDirectionDegree > 75.0 && windDirectionDegree <=85.0)
                windDirection = 15;
            else
                windDirection = 0;
        } else if(x>=0 && y>0) {
            if(windDirectionDegree > 0 && windDirectionDegree <=15.0)
                windDirection = 90;
            else if(windDirectionDegree > 15.0 && windDirectionDegree <=30.0)
                windDirection = 105;
            else if(windDirectionDegree > 30.0 && windDirectionDegree <=45.0)
                windDirection = 120;
            else if(windDirectionDegree > 45.0 && windDirectionDegree <=60.0)
                windDirection = 135;
            else if(windDirectionDegree > 60.0 && windDirectionDegree <=75.0)
                windDirection = 150;
            else if(windDirectionDegree > 75.0 && windDirectionDegree <85.0)
                windDirection = 165;
            else
                windDirection = 180;
        } else {
            windDirection = 270;

            if(!(x<0 && y>0)) {
                if(windDirectionDegree > 0 && windDirectionDegree <=15.0)
                    windDirection = 270;
                else if(windDirectionDegree > 15.0 && windDirectionDegree <=30.0)
                    windDirection = 285;
                else if(windDirectionDegree > 30.0 && windDirectionDegree <=45.0)
                    windDirection = 300;
                else if(windDirectionDegree > 45.0 && windDirectionDegree <=60.0)
                    windDirection = 315;
                else if(windDirectionDegree > 60.0 && windDirectionDegree <=75.0)
                    windDirection = 330;
                else if(windDirectionDegree > 75.0 && windDirectionDegree <=85.0)
                    windDirection = 345;
                else
                    windDirection = 0;
            } else {

                if(windDirectionDegree > 0 && windDirectionDegree <=15.0)
                    windDirection = 270;
                else if(windDirectionDegree > 15.0 && windDirectionDegree <=30.0)
                    windDirection = 255;
                else if(windDirectionDegree > 30.0 && windDirectionDegree <=45.0)
                    windDirection = 240;
                else if(windDirectionDegree > 45.0 && windDirectionDegree <=60.0)
                    windDirection = 225;
                else if(windDirectionDegree > 60.0 && windDirectionDegree <=75.0)
                    windDirection = 210;
                else if(windDirectionDegree > 75.0 && windDirectionDegree <85.0)
                    windDirection = 195;
                else
                    windDirection = 180;
            }
        }

        return windDirection;
    }
}
