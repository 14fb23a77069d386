package com.tellelio.appliedballistics;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.tellelio.appliedballistics.wez.ScatterChartView;
import com.telradex.common.Log;
import com.telradex.common.Preferences;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldGrabber;

import java.util.ArrayList;

/**
 * HUD Display
 *
 */

public class HUDActivity extends ABMobileNavigationBaseActivity {
    private boolean isEditingField = false;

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
}
