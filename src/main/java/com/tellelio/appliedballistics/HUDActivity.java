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
                    // Rows are matched by exact double equality on range. -1 means no row is
                    // highlighted.
                    if (lastHighlightedRange != highlightRowRange) {
                        for (int i = 0; i < rangeCardRows.size(); i++) {
                            Solution solution = rangeCardRows.get(i);
                            if (solution.range == lastHighlightedRange) {
                                targetsViewAdapter.notifyItemChanged(i);
                                pointViewAdapter.notifyItemChanged(i);
                                stickyViewAdapter.notifyItemChanged(i);
                            }
                            if (solution.range == highlightRowRange) {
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
            // The callback is a Kotlin function type, so Java has to return Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        });

        remoteViewThrottle = new ThrottledResponse(3000L, unused -> {
            refreshRemoteViewFields();
            return kotlin.Unit.INSTANCE;
        });

        app().sendLatitude();
    }

    //endregion
}
