package com.tellelio.appliedballistics;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.tellelio.appliedballistics.models.RangeColumnsConfig;
import com.tellelio.appliedballistics.models.TargetColumnsConfig;
import com.telradex.common.Preferences;
import com.telradex.common.units.FieldFormatter;
import java.util.List;
import java.util.Locale;

public class HUDActivity extends ABMobileNavigationBaseActivity {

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
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_temp_uncert)), 5.0, 47);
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
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_temp_uncert)), 3.0, 47);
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
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_temp_uncert)), 1.0, 47);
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
                FieldFormatter.Update((TextView) (findViewById(R.id.et_wez_temp_uncert)), temperature_confidence, 47);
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

}
