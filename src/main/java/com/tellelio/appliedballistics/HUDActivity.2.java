package com.tellelio.appliedballistics;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.callbacks.ABMobileCallback;
import com.tellelio.appliedballistics.callbacks.GraphsCallback;
import com.tellelio.appliedballistics.callbacks.OnPopupFinishedString;
import com.tellelio.appliedballistics.callbacks.TargetCardCallback;
import com.tellelio.appliedballistics.callbacks.ZoomWindCallback;
import com.tellelio.appliedballistics.devices.DeviceListActivity;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.OnDoubleResultFinished;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.tellelio.appliedballistics.profiles.ProfileEditorActivity;
import com.tellelio.appliedballistics.profiles.ProfileListActivity;
import com.tellelio.appliedballistics.recyclers.GraphsProfileRecyclerView;
import com.tellelio.appliedballistics.recyclers.RangeCardRecyclerView;
import com.tellelio.appliedballistics.recyclers.TableCardStickyRecyclerView;
import com.tellelio.appliedballistics.recyclers.TargetsRecyclerView;
import com.telradex.common.ABCore;
import com.telradex.common.CTLicenseManager;
import com.telradex.common.Preferences;
import com.telradex.common.Reticle.ReticleView;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;
import com.telradex.common.model.WeatherSource;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Main heads-up screen. All steppers share the static press state below and the instance field
 * temp_current_value. A second stepper pressed while one is held overwrites the same value, flag
 * and press counter.
 */
public class HUDActivity extends ABMobileNavigationBaseActivity {


    /**
     * Repeat delay in milliseconds, restored on each press of the range and wind-speed steppers.
     * The drop and dialed-elevation steppers set 300 instead.
     */
    private static int default_increment_delay = 250;
    /**
     * Key of the highlighted target row. When it is empty, the target-screen handlers write to the
     * global Preferences instead of to a GPSTarget.
     */
    public static String highlightRow = "";
    /**
     * Current repeat delay. It is also the delay before the deferred redraw posted on release, so
     * its value at release time decides when that redraw runs.
     */
    private static int increment_delay = 250;
    /**
     * Set on press and cleared on release of any stepper. It is static and shared by all of them.
     */
    private static boolean is_held_down;
    /**
     * Drop value last committed by a drop or dialed-elevation stepper, the MV drop field or the
     * use-DSF button. It is held here and is not written to Preferences.
     */
    private static double temp_elevation;
    /**
     * Incremented on every stepper press and passed to the repeat helper, so each press carries
     * its own id. A repeat started by an earlier press carries an older id.
     */
    private static int touchdown_id;
    /**
     * True after the keyboard reports any editor action other than DONE. DONE clears it.
     */
    private boolean isEditingField = false;


    /**
     * Working value shared by every stepper, in the field's internal units. It is clamped on press
     * and copied to Preferences or temp_elevation on release.
     */
    Double temp_current_value = 0.0;



    /**
     * Bound to the main looper, so the delayed redraws and weather reads posted here run on the UI
     * thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last deferred redraw posted on a stepper release. It is kept so the next release can cancel
     * it, giving one redraw after a quick series of taps.
     */
    private Runnable delayedRunnable;



    NestedScrollView sv_right;
    View solution_active,
            reticle_active,
            wez_active,
            a1_active,
            range_card_active,
            reticle_rc_active,
            chrono_active,
            path_active,
            custom_active;



    private RangeCardRecyclerView pointViewAdapter;
    private TableCardStickyRecyclerView stickyViewAdapter;
    private TargetsRecyclerView targetsViewAdapter;
    private GraphsProfileRecyclerView graphsProfileRecyclerView;
    private RecyclerView recyclerViewInsertionPoint;
    private RecyclerView stickyRecyclerView;
    private RecyclerView graphProfileInsertionPoint;
    private GunProfile gp;
    FrameLayout ll_hud_main;
    ImageView iv_warning_inclination, iv_warning_temp, iv_warning_press, iv_range_decrease,
            iv_range_increase, iv_wind1, iv_wind2, iv_lead, iv_elevation, streamWindButton;

    TextView tv_windage1_value,
            tv_windage2_value,
            tv_range_unit,
            tv_lead_value,
            tv_lead_unit,
            tv_wind1_unit,
            tv_wind2_unit,
            tv_elevation_value,
            tv_elevation_unit,
            tv_probability;


    EditText et_range_value;

    /**
     * Rows of the generated range card. The table export reads this list directly.
     */
    private List<Solution> rangeCardRows = new ArrayList<>();
    /**
     * Upper bound for every range stepper: 8500 with an Elite or higher licence, otherwise 875. It
     * is evaluated once when the instance is created.
     */
    double maxRange = CTLicenseManager.isABEliteOrGreater() ? 8500: 875;
    /**
     * Value written into gp.vl[0] by the MV apply button. It is also the reference for that
     * button's 0.2 margin check against gp.vl[1].
     */
    double mv_trued_mach = 0.0;
    private boolean showExpandedTable = false;

    /**
     * Which bottom controller is shown. It is changed through the controller picker and the
     * probability label, and saved with setLastActiveController.
     */
    private CTRL current_solution_control = CTRL.ENV;
    /**
     * Which tab of the control strip is active. It is kept separately from
     * current_solution_control.
     */
    private CONTROLS active_control = CONTROLS.SOLUTION;


    LinearLayout ll_controls_solution, ll_controls_reticle, ll_controls_wez, ll_controls_a1, ll_controls_range_Card, ll_controls_reticle_rc, ll_controls_chrono, ll_controls_path, ll_controls_custom;
    TextView tv_controls_solution, tv_controls_reticle, tv_controls_wez, tv_controls_a1, tv_controls_range_card, tv_controls_reticle_rc, tv_controls_chrono;
    /**
     * Summed vertical offset of the sticky left column, in pixels. The right-hand scroll view is
     * kept at this same offset.
     */
    private int leftScrollY = 0;


    private ReticleView reticleView;
    TargetCardCallback targetCardCallback;

    List<GPSTarget> targetList = null;
    /**
     * Labels for the range-card start, step and stop pickers. Their order must match the case
     * indices in the matching click listeners, because only the selected index decides the stored
     * value.
     */
    private String rc_start_options[];
    private String rc_step_options[];
    private String rc_stop_options[];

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

    /**
     * Bottom controllers. Each number is both the picker index and the saved controller id, so
     * renumbering or reordering changes what a given index selects.
     */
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
         * Maps a picker index or saved id back to its constant. Any number outside 0 to 6 throws
         * IllegalArgumentException rather than returning null, so callers must keep indices in
         * range.
         */
        public static CTRL fromInt(int i) {
            for (CTRL ctrl : values()) {
                if (ctrl.getValue() == i)
                    return ctrl;
            }
            throw new IllegalArgumentException("No enum constant for CTRL value: " + i);
        }
    }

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
			// Opens the editor for the active profile. The result returns under request code 2001.
			// gp must be non-null when this is tapped.
			intent.putExtra("KEY_PROFILE_GUID", gp.guid);
			startActivityForResult(intent, 2001);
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
        reticle_active =(View) findViewById(R.id.v_controls_reticle_active);
        wez_active =(View) findViewById(R.id.v_controls_wez_active);
        a1_active =(View) findViewById(R.id.v_controls_a1_active);
        range_card_active =(View) findViewById(R.id.v_controls_rc_active);
        reticle_rc_active =(View) findViewById(R.id.v_controls_rc_reticle_active);
        chrono_active =(View) findViewById(R.id.v_controls_chrono_active);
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
                    HUDActivity.this.findViewById(R.id.v_focus_request).requestFocus();
                    isEditingField = false;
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



}
