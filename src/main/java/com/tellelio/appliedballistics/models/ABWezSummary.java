/*
 * Holds target, graph and confidence settings plus one uncertainty value for each ballistic input.
 * The constructor reads the stored confidence level from PreferencesManager and fills the uc_
 * fields from a fixed preset or, for the custom level, from individual saved floats. The label
 * getters turn the integer codes into strings from the common module's resources through the
 * Context given to the constructor.
 */
package com.tellelio.appliedballistics.models;

import android.content.Context;

import com.telradex.common.PreferencesManager;
import com.telradex.common.R;

public class ABWezSummary {
    /**
     * Neither targetType nor graphType is set here; left at 0 they map to the IPSC and shot
     * simulation labels.
     */
    public int targetType;
    public int graphType;
    public int confidenceLevel;
    public double height;
    public double width;
    public double radius;
    public double uc_range;
    public double uc_mv;
    public double uc_wind;
    public double uc_drag;
    public double uc_rifle;
    public double uc_temp;
    public double uc_pressure;
    public double uc_hum;
    public double uc_azimuth;
    public double uc_inc;
    public double uc_lat;

    Context context;
    PreferencesManager prefs;

    public ABWezSummary(PreferencesManager prefs, Context context) {
        this.prefs = prefs;
        this.context = context;
        // Default 1 selects the medium preset when no level has been saved.
        this.confidenceLevel = prefs.getInt("KEY_CONFIDENCE_LEVEL", 1);
        fromPreferences();
    }

    /**
     * Reuses the stored confidenceLevel without rereading preferences, so setting the field and
     * then calling this reapplies that level.
     */
    public void fromPreferences() { fromPreferences(this.confidenceLevel); }

    public void fromPreferences(int confidence) {
        // A level outside 0 to 3 changes nothing; on a fresh object the uc_ fields then stay 0.0.
        switch (confidence) {
            case 0:
                //High Uncertainty
                uc_range = 50;
                uc_mv = 20;
                uc_wind = 4;
                uc_drag = 0.05;
                // The rifle values scale from the low preset: 0.14544396771 × 2 = 0.29088793542
                // for medium and × 3 = 0.43633190313 for high uncertainty.
                uc_rifle = 0.43633190313;
                uc_temp = 5;
                uc_pressure = 0.3;
                uc_hum = 10;
                uc_azimuth = 30;
                uc_inc = 5;
                uc_lat = 5;
                break;
            case 1:
                //Medium Uncertainty
                uc_range = 10;
                uc_mv = 15;
                uc_wind = 2.5;
                uc_drag = 0.02;
                uc_rifle = 0.29088793542;
                uc_temp = 3;
                uc_pressure = 0.15;
                uc_hum = 5;
                uc_azimuth = 15;
                uc_inc = 3;
                uc_lat = 1;
                break;
            case 2:
                //Low Uncertainty
                uc_range = 1;
                uc_mv = 10;
                uc_wind = 1;
                uc_drag = 0.01;
                uc_rifle = 0.14544396771;
                uc_temp = 1;
                uc_pressure = 0.05;
                uc_hum = 2;
                uc_azimuth = 5;
                uc_inc = 1;
                uc_lat = 0.1;
                break;
            case 3:
                //Custom Uncertainty
                uc_range        = prefs.getPreferences().preferences().getFloat("RANGE_CONFIDENCE_LEVEL_CUSTOM", 10);
                uc_mv           = prefs.getPreferences().preferences().getFloat("MUZZLE_VELOCITY_CONFIDENCE_LEVEL", 15);
                uc_wind         = prefs.getPreferences().preferences().getFloat("CROSSWIND_CONFIDENCE_LEVEL", (float) 2.5);
                uc_drag         = prefs.getPreferences().preferences().getFloat("DRAG_FACTOR_CONFIDENCE_LEVEL", (float) 0.02);
                uc_rifle        = prefs.getPreferences().preferences().getFloat("RIFLE_PRECISION_CONFIDENCE_LEVEL", (float) 0.29088792);
                uc_temp         = prefs.getPreferences().preferences().getFloat("TEMP_CONFIDENCE_LEVEL", 3);
                uc_pressure     = prefs.getPreferences().preferences().getFloat("PRESSURE_CONFIDENCE_LEVEL", (float) 0.15);
                uc_hum          = prefs.getPreferences().preferences().getFloat("HUMIDITY_CONFIDENCE_LEVEL", (float) 5);
                uc_azimuth      = prefs.getPreferences().preferences().getFloat("AZIMUTH_CONFIDENCE_LEVEL", (float) 15);
                uc_inc          = prefs.getPreferences().preferences().getFloat("INCLINATION_CONFIDENCE_LEVEL", (float)3);
                uc_lat          = prefs.getPreferences().preferences().getFloat("LATITUDE_CONFIDENCE_LEVEL", (float)1);
                break;
        }
    }

    /**
     * Codes 1 to 7 each have a label; 0 and any other code fall back to the IPSC label.
     */
    public String getTargetDesc() {
        switch (targetType) {
            case 1: return context.getString(R.string.wezsettings_targettype_ipsc);
            case 2: return context.getString(R.string.wezsettings_targettype_rectangle);
            case 3: return context.getString(R.string.wezsettings_targettype_circle);
            case 4: return context.getString(R.string.wezsettings_targettype_prairiedog);
            case 5: return context.getString(R.string.wezsettings_targettype_coyote);
            case 6: return context.getString(R.string.wezsettings_targettype_deer);
            case 7: return context.getString(R.string.wezsettings_targettype_elk);
            default: return context.getString(R.string.wezsettings_targettype_ipsc);
        }
    }

    /**
     * Cases are listed out of numeric order; 0 and any unknown code both give the shot simulation
     * label.
     */
    public String getGraphDesc() {
        switch (graphType) {
            case 3: return context.getString(R.string.wezsettings_graphtype_probability_of_hit);
            case 0: return context.getString(R.string.wezsettings_graphtype_shot_simulation);
            case 2: return context.getString(R.string.wezsettings_graphtype_horizontal_uncertainty);
            case 1: return context.getString(R.string.wezsettings_graphtype_vertical_uncertainty);
            default: return context.getString(R.string.wezsettings_graphtype_shot_simulation);
        }
    }


    /**
     * Level 2, the lowest-uncertainty preset, is labelled high confidence and level 0 low; any
     * other level yields an empty label.
     */
    public String getConfidenceDesc() {
        switch (confidenceLevel) {
            case 2: return context.getString(R.string.wezsettings_confidencelevel_high);
            case 1: return context.getString(R.string.wezsettings_confidencelevel_medium);
            case 0: return context.getString(R.string.wezsettings_confidencelevel_low);
            case 3: return context.getString(R.string.wezsettings_confidencelevel_custom);
            default: return "";
        }
    }



}
