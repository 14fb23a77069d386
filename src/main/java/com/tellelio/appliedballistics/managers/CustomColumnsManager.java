/*
 * Stores the user's column layout for the target and range tables in preferences as Gson JSON,
 * with one key per table. Defaults are built from the TargetColumns or RangeColumns enum, one
 * config per constant, each with the flag true and its enum position as index. The load methods
 * fall back to those defaults when nothing is stored. The saveDefault methods write the same
 * defaults into preferences and replace any saved layout.
 */
package com.tellelio.appliedballistics.managers;

import android.content.Context;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.models.RangeColumnsConfig;
import com.tellelio.appliedballistics.models.TargetColumnsConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telradex.common.PreferencesManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CustomColumnsManager {
    private static final String PREF_COLUMNS_TC = "target_column_prefs";
    private static final String PREF_COLUMNS_RC = "range_column_prefs";

    PreferencesManager prefs;
    Context context;
    public CustomColumnsManager(Context context, PreferencesManager prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    public List<TargetColumnsConfig> getDefaultTargetColumnConfigs() {
        List<TargetColumnsConfig> configs = new ArrayList<>();
        // i follows each constant's position in values(), so the third constant gets 2 and the
        // list keeps the enum's declaration order.
        int i = 0;
        for (ABMobileNavigationBaseActivity.TargetColumns col : ABMobileNavigationBaseActivity.TargetColumns.values()) {
            configs.add(new TargetColumnsConfig(col, true, i));
            i++;
        }
        return configs;
    }

    public void saveTargetColumnConfig(List<TargetColumnsConfig> items) {
        String json = new Gson().toJson(items);
        prefs.putString(PREF_COLUMNS_TC, json);
    }

    public List<TargetColumnsConfig> loadTargetColumnConfig() {
        // The empty-string default stands for nothing saved. A stored empty string is treated the
        // same way and yields the defaults.
        String json = prefs.getString(PREF_COLUMNS_TC, "");
        if(json != null && !json.isEmpty()) {
            Type listType = new TypeToken<List<TargetColumnsConfig>>() {}.getType();
            // The stored list comes back exactly as saved, so a column added to the enum later is
            // missing until defaults are saved again. Malformed JSON makes fromJson throw, and
            // nothing here catches it.
            return new Gson().fromJson(json, listType);
        }
        else {
            return getDefaultTargetColumnConfigs();
        }
    }

    /**
     * Builds the same list as getDefaultTargetColumnConfigs and saves it, so a later
     * loadTargetColumnConfig returns the defaults through the stored path.
     */
    public void saveDefaultTargetColumnConfig() {
        List<TargetColumnsConfig> configs = new ArrayList<>();
        int i = 0;
        for (ABMobileNavigationBaseActivity.TargetColumns col : ABMobileNavigationBaseActivity.TargetColumns.values()) {
            configs.add(new TargetColumnsConfig(col, true, i));
            i++;
        }
        String json = new Gson().toJson(configs);
        prefs.putString(PREF_COLUMNS_TC, json);
    }

    public List<RangeColumnsConfig> getDefaultRangeColumnConfigs() {
        List<RangeColumnsConfig> configs = new ArrayList<>();
        int i = 0;
        for (ABMobileNavigationBaseActivity.RangeColumns col : ABMobileNavigationBaseActivity.RangeColumns.values()) {
            configs.add(new RangeColumnsConfig(col, true, i));
            i++;
        }
        return configs;
    }

    public void saveRangeColumnConfig(List<RangeColumnsConfig> items) {
        String json = new Gson().toJson(items);
        prefs.putString(PREF_COLUMNS_RC, json);
    }

    /**
     * Uses the same fallback as the target loader but under its own key, so resetting one table
     * leaves the other table's saved layout untouched.
     */
    public List<RangeColumnsConfig> loadRangeColumnConfig() {
        String json = prefs.getString(PREF_COLUMNS_RC, "");
        if(json != null && !json.isEmpty()) {
            Type listType = new TypeToken<List<RangeColumnsConfig>>() {}.getType();
            return new Gson().fromJson(json, listType);
        }
        else {
            return getDefaultRangeColumnConfigs();
        }
    }

    /**
     * Mirrors saveDefaultTargetColumnConfig for range columns and overwrites whatever range layout
     * was stored.
     */
    public void saveDefaultRangeColumnConfig() {
        List<RangeColumnsConfig> configs = new ArrayList<>();
        int i = 0;
        for (ABMobileNavigationBaseActivity.RangeColumns col : ABMobileNavigationBaseActivity.RangeColumns.values()) {
            configs.add(new RangeColumnsConfig(col, true, i));
            i++;
        }
        String json = new Gson().toJson(configs);
        prefs.putString(PREF_COLUMNS_RC, json);
    }

}
