package com.tellelio.appliedballistics;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import com.tellelio.appliedballistics.recyclers.RangeCardRecyclerView;
import com.tellelio.appliedballistics.recyclers.TableCardStickyRecyclerView;
import com.tellelio.appliedballistics.recyclers.TargetsRecyclerView;
import com.tellelio.appliedballistics.wez.UncertaintyGraphView.UncertaintyDataPoints;
import com.telradex.common.ABCore;
import com.telradex.common.CTLicenseManager;
import com.telradex.common.Convert;
import com.telradex.common.Preferences;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.BTServiceCommands;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.devices.sord.ABSordDevice;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldGrabber;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class HUDActivity extends ABMobileNavigationBaseActivity {
    private GunProfile gp;

    FrameLayout ll_hud_main;
    NestedScrollView sv_right;
    private RecyclerView recyclerViewInsertionPoint;
    private TargetsRecyclerView targetsViewAdapter;

    private RangeCardRecyclerView pointViewAdapter;
    private TableCardStickyRecyclerView stickyViewAdapter;

    private List<Solution> rangeCardRows = new ArrayList<>();
    private RecyclerView stickyRecyclerView;

    private int leftScrollY = 0;

    private boolean preciseHolds = true;

    List<GPSTarget> targetList = null;
    // Whether we are showing an expanded table
    private boolean showExpandedTable = false;

    private Dialog syncDialog = null;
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

        // Reloads the active profile after request 2001 and, during live sync, pushes it to the
        // connected device. SORD devices sync directly. All others go through startSync.
        if(requestCode == 2001) {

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
            double percent = (addedTerms[i] / max_data) * 100;
            d.get(i).setPercent( percent);
        }
    }

}
