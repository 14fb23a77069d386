/*
 * Turns a list of Solution rows into range-card table rows, building each row's columns at bind
 * time from a configurable column order. The setters supply the rows, the precision flag, the
 * column order and the column count, and none of them refreshes the list. overallSize must be set
 * before any ViewHolder is created, because each holder sizes its column array from it and looks
 * up the rc_1..rc_N containers once. On bind, a row chooses its background, hides its auxiliary
 * views, then clears each column slot and refills it with a fresh formatted TextView. Focusing or
 * clicking a row stores its range in HUDActivity.highlightRowRange and sends a TABLE_ROW_SELECTED
 * broadcast.
 */
package com.tellelio.appliedballistics.recyclers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.HUDActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.RangeColumnsConfig;
import com.telradex.common.Convert;
import com.telradex.common.Preferences;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;

import java.util.List;

/**
 * Binds solution data to range card table rows.
 */
public class RangeCardRecyclerView extends RecyclerView.Adapter<RangeCardRecyclerView.ViewHolder> {

    private static final String TAG = RangeCardRecyclerView.class.getSimpleName();
    private final LayoutInflater mInflater;
    Context context;
    private List<Solution> solutionData;
    private GunProfile gp;
    /**
     * Passed to FieldFormatter for the Elevation, Windage1, Windage2 and Lead columns, and
     * defaults to true until setPreciseHolds is called.
     */
    private boolean preciseHolds = true;
    private boolean showWez;
    private List<RangeColumnsConfig> orderConfig;
    /**
     * Number of column slots per row, read both when a holder is built and on every bind. A holder
     * keeps the array length it was created with, so this value has to be in place before rows are
     * first laid out.
     */
    private int overallSize = 0;

    public RangeCardRecyclerView(Context context, GunProfile gp, boolean forceShowWez) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.showWez = true;
        this.gp = gp;
    }

    /**
     * Stores the list reference without calling notifyDataSetChanged, so the caller has to trigger
     * the redraw.
     */
    public void setRangeCardRows(List<Solution> data) {
        solutionData = data;
    }

    public void setPreciseHolds(boolean precise) {
        preciseHolds = precise;
    }

    /**
     * Each entry maps to one column slot by index; slots beyond this list's size are hidden on
     * bind.
     */
    public void setColumnOrder(List<RangeColumnsConfig> order) {
        orderConfig = order;
    }

    public void setOverallSize(int size) {

        overallSize = size;
    }

    // Inflates the row layout from XML when needed
    @Override
    public RangeCardRecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the returned row itself.
        View view = mInflater.inflate(R.layout.range_card_row1, parent, false);
        return new RangeCardRecyclerView.ViewHolder(view);
    }

    // Binds the data to the row
    @Override
    public void onBindViewHolder(RangeCardRecyclerView.ViewHolder holder, int position) {
        // An exception from the lookup or from bind is only logged, so that row keeps whatever a
        // recycled or partly bound view last showed.
        try {
            Solution thisRow = solutionData.get(position);
            holder.bind(thisRow, position);
        } catch (Exception e) {
            Log.e(TAG, "onBindViewHolder: " + e.toString());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list, as before setRangeCardRows is called, gives an empty table instead of
        // throwing.
        if (solutionData == null) {
            return 0;
        } else {
            return solutionData.size();
        }
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout mainRow;
        private LinearLayout delete;
        private LinearLayout manualHolder;
        private TextView manualWez;
        private TextView manual;

        // Column containers rc_1 .. rc_N
        LinearLayout[] lls = new LinearLayout[overallSize];

        /**
         * Resolves the column containers once per holder and keeps them in lls, so bind can
         * rebuild their contents without looking up ids again.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            mainRow = (LinearLayout) itemView.findViewById(R.id.ll_rc1_main);
            delete = (LinearLayout) itemView.findViewById(R.id.ll_delete_row);
            manual = (TextView) itemView.findViewById(R.id.rc_manual);
            manualWez = (TextView) itemView.findViewById(R.id.rc_manual_wez);
            manualHolder = (LinearLayout) itemView.findViewById(R.id.ll_man_holder);

            // Slot t maps to the view id named rc_(t+1); with overallSize 3 the lookups are rc_1,
            // rc_2 and rc_3. If an id does not exist, its slot stays null and only a warning is
            // logged. Existing children are removed here so that only views added by bind appear.
            for (int t = 0; t < overallSize; t++) {
                String columnName = "rc_" + (t + 1); // e.g., rc_1, rc_2, ...
                int resourceId = itemView.getResources().getIdentifier(columnName, "id", itemView.getContext().getPackageName());
                if (resourceId != 0) { // Ensure resourceId is valid
                    lls[t] = itemView.findViewById(resourceId);
                    lls[t].removeAllViews();
                } else {
                    Log.w("CustomColumns", "Missing resource ID for: " + columnName);
                }
            }
        }

        /**
         * Listeners are set again on every bind because a recycled holder would otherwise still
         * act on the Solution it showed before.
         */
        public void bind(Solution solution, int position) {

            // Focus, as with D-pad or keyboard navigation, selects the row in the same way as a
            // click.
            mainRow.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // The range is truncated to int, so 500.7 is stored as 500. The highlight
                        // check below uses the same cast, so the selected row matches itself on
                        // its next bind.
                        HUDActivity.highlightRowRange = (int) solution.range;
                        Intent buttonIntent2 = new Intent();
                        buttonIntent2.setAction("com.ab.broadcast.TABLE_ROW_SELECTED");

                        context.sendBroadcast(buttonIntent2);
                    }
                }
            });

            itemView.setOnClickListener(new HapticOnClickListener(v -> {
                HUDActivity.highlightRowRange = (int) solution.range;
                Intent buttonIntent2 = new Intent();
                buttonIntent2.setAction("com.ab.broadcast.TABLE_ROW_SELECTED");
                context.sendBroadcast(buttonIntent2);
            }));

            // Removes any long-click handler a recycled view may still carry.
            itemView.setOnLongClickListener(null);



            //  Row highlighted if at current range
               if (HUDActivity.highlightRowRange == (int) solution.range) {
                   // Order of checks: the highlighted range wins, then the Mach 1.0 to 1.2 band
                   // (inclusive), then odd and even striping. For example, a row at Mach 1.1 that
                   // is not highlighted gets red at alpha 26 of 255, about 10 percent opacity.
                   mainRow.setBackgroundColor(context.getColor(R.color.ab_row_highlight));
               } else if (solution.mach >= 1.0 && solution.mach <= 1.2) {
                // Faint red
                int color = Color.argb(26, 255, 0, 0);
                mainRow.setBackgroundColor(color);
               } else if (position % 2 != 0) {
                mainRow.setBackgroundColor(context.getColor(R.color.c_rc_row_right2));
               } else {
                mainRow.setBackgroundColor(context.getColor(R.color.c_rc_row_right1));
               }

            // All four auxiliary views are hidden on every bind, so a recycled row never keeps
            // them visible.
            delete.setVisibility(View.GONE);
            manualWez.setVisibility(View.GONE);
            manual.setVisibility(View.GONE);
            manualHolder.setVisibility(View.GONE);

            boolean ph = false;

            // ph becomes true only when Preferences.hold_type_table equals 2, and is passed to
            // FieldFormatter for the hold columns.
            if (Preferences.hold_type_table == 2) ph = true;

            for (int i = 0; i < overallSize; i++) {
                // With overallSize 8 and five config entries, slots 5 to 7 are hidden.
                if (i >= orderConfig.size()) {
                    lls[i].setVisibility(View.GONE); // Hide the entire column if there is no data
                } else {
                    RangeColumnsConfig currentColumn = orderConfig.get(i);

                    // Clearing first is needed because a recycled holder still contains the
                    // TextView from its previous bind; without it, columns would stack duplicate
                    // values.
                    lls[i].removeAllViews();
                    if (!orderConfig.get(i).visible) {
                        lls[i].setVisibility(View.GONE);
                    } else {
                        lls[i].setVisibility(View.VISIBLE);

                        switch (currentColumn.column) {
                            case ToF: {
                                TextView thisView = createTextView();
                                lls[i].addView(thisView);
                                FieldFormatter.Update(thisView, solution.tof, 27, "%.2f");
                            }
                            break;
                            case Elevation: {
                                TextView thisView = createTextView();
                                lls[i].addView(thisView);
                                FieldFormatter.Update(thisView, solution.elevation, 14, ph, preciseHolds, solution.range);

                            }
                            break;
                            case Windage1: {
                                TextView thisView = createTextView();
                                lls[i].addView(thisView);
                                FieldFormatter.Update(thisView, solution.windage, 15, ph, preciseHolds, solution.range);
                            }
                            break;
                            case Windage2:{
                                TextView thisView = createTextView();
                                lls[i].addView(thisView);
                                FieldFormatter.Update(thisView, solution.windage2, 15, ph, preciseHolds, solution.range);
                            }
                                break;
                            case Lead: {
                                TextView thisView = createTextView();
                                lls[i].addView(thisView);
                                // The lead is negated when Preferences.targetDirection is 0 and
                                // then converted from inches to mils at the row's range; a 4 inch
                                // lead with direction 0 becomes -4 before conversion.
                                FieldFormatter.Update(thisView, Convert.inches2mils(Preferences.targetDirection == 0 ? solution.lead * -1 : solution.lead, solution.range), 15, ph, preciseHolds, solution.range);
                            }
                            break;
                            case Velocity: {
                                TextView thisView = createTextView();
                                lls[i].addView(thisView);
                                FieldFormatter.Update(thisView, solution.velocity, 9);
                            }
                            break;
                            case Energy: {
                                TextView thisView = createTextView();
                                lls[i].addView(thisView);
                                FieldFormatter.Update(thisView, solution.energy, 16);
                            }
                            break;
                            case Mach: {
                                TextView thisView = createTextView();
                                lls[i].addView(thisView);
                                FieldFormatter.Update(thisView, solution.mach, 27, "%1.2f");
                            }
                            break;
                            case PHit:
                                // When showWez is false, a PHit column is hidden even if its
                                // config entry marks it visible.
                                if (showWez) {
                                    TextView thisView = createTextView();
                                    lls[i].addView(thisView);
                                    FieldFormatter.UpdateWithUnits(thisView,solution.pHit,11);
                                    // The text colour is set from pHit after its value has been
                                    // written.
                                    FieldFormatter.pHitTextColor(thisView,solution.pHit);
                                } else {
                                    lls[i].setVisibility(View.GONE);
                                }
                                break;
                            // Other column types leave the slot visible but empty, because its
                            // views were already removed above.
                            default:
                                break;
                        }
                    }

                }
            }
        }

        /**
         * Builds one cell styled with rc_row_et through a ContextThemeWrapper, with "--" showing
         * until FieldFormatter writes the value. The 60 by 38 dp size is converted with the
         * display density, so at density 2.0 the cell is 120 by 76 pixels.
         */
        private TextView createTextView() {
            ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.rc_row_et);

            TextView newView = new TextView(ctw);
            newView.setText("--");
            int widthInDp = 60;
            int heightInDp = 38;

            int widthInPixels = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    widthInDp,
                    context.getResources().getDisplayMetrics());

            int heightInPixels = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    heightInDp,
                    context.getResources().getDisplayMetrics());

            // Set the LayoutParams
            newView.setLayoutParams(new ViewGroup.LayoutParams(widthInPixels, heightInPixels));
            return newView;
        }

    }
}
