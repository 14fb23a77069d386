/*
 * Feeds the left column of a range table in one of two modes chosen by hideTargetColumn: a
 * read-only range card built from Solution rows, or a target list built from GPSTarget rows whose
 * range can be typed in. Row selection is kept in static fields of HUDActivity and announced with
 * TABLE_ROW_SELECTED or TABLE_ROW_EDITING broadcasts so other views can redraw their highlights.
 * Finishing a target's range edit re-solves its ballistics against the shared Environment, which
 * setEnvironment must supply first, and hands the target to the callback.
 */
package com.tellelio.appliedballistics.recyclers;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.HUDActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.TargetCardCallback;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Preferences;
import com.telradex.common.Utilities;
import com.telradex.common.core.SolverService;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;

import java.util.List;

public class TableCardStickyRecyclerView extends RecyclerView.Adapter<TableCardStickyRecyclerView.ViewHolder> {

    private static final String TAG = TableCardStickyRecyclerView.class.getSimpleName();
    private List<Solution> solutionData;
    private List<GPSTarget> targetData;
    private final LayoutInflater mInflater;
    Context context;
    private Environment environment;
    /**
     * True selects range card mode: counting and binding then use solutionData and ignore
     * targetData; it is public and also set through setRangeCardMode.
     */
    public boolean hideTargetColumn = false;
    private TargetCardCallback callback;
    LocalProfileManager pm;
    private boolean useAlphaTargets = false;
    /**
     * When true, a finished range edit also runs the WEZ calculation on the new solution.
     */
    private boolean useWez = false;




    public TableCardStickyRecyclerView(Context context, boolean useWez, TargetCardCallback callback) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.callback = callback;
        this.useWez = useWez;
    }

    /**
     * Stores the list only; the caller must notify the adapter to redraw.
     */
    public void setRangeCardRows(List<Solution> dataArray) {

        solutionData = dataArray;
    }

    public void setTargetRows(List<GPSTarget> dataArray) {
        targetData = dataArray;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public void setRangeCardMode(boolean value) {
        this.hideTargetColumn = value;
    }

    public void setAlphaTargets(boolean value) {
        useAlphaTargets = value;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.range_card_left_side_row, viewGroup, false);
        return new ViewHolder(view, callback);
    }

    /**
     * Binds from whichever list the current mode selects; any exception from the lookup or the
     * bind is logged rather than thrown.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (hideTargetColumn) {
            try {
                Solution s = solutionData.get(position);
                holder.bind(s, position);
            } catch (Exception e) {
                Log.e(TAG, "onBindViewHolder: " + e.toString());
            }
        } else {
            try {
                GPSTarget t = targetData.get(position);
                holder.bind(t, position);
            } catch (Exception e) {
                Log.e(TAG, "onBindViewHolder: " + e.toString());
            }
        }
    }

    /**
     * Uses the same mode switch as onBindViewHolder and counts zero when the chosen list has not
     * been set.
     */
    @Override
    public int getItemCount() {

        if (hideTargetColumn) {
            if (solutionData == null) return 0;
            return solutionData.size();
        } else {
            if (targetData == null) return 0;
            return targetData.size();
        }
    }

    /**
     * One holder type serves both modes, so each bind sets the view properties the other mode may
     * have changed on a recycled row.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView target, range;
        private TargetCardCallback callback;
        private LinearLayout ll_target, delete;

        public ViewHolder(View itemView, TargetCardCallback callback) {
            super(itemView);
            target = itemView.findViewById(R.id.rc_target);
            range = itemView.findViewById(R.id.rc_range);
            ll_target = itemView.findViewById(R.id.ll_rc_tgt);
            this.callback = callback;
        }

        /**
         * Range card row: the target column is hidden and the range field cannot be typed into;
         * the touch listener returns true to consume the touch, so no focus or keyboard starts,
         * and marks this range as highlighted instead.
         */
        public void bind(Solution s, int position){
            ll_target.setVisibility(View.GONE);
            FieldFormatter.Update(range, s.range, 7);
            range.setInputType(InputType.TYPE_NULL);
            range.setFocusable(false);
            range.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hightlightRow(s);
                    return true;
                }
            });

            // highlightRowRange holds the range cast to int by hightlightRow, and it is compared
            // with this row's range cast the same way.
            if (HUDActivity.highlightRowRange == (int) s.range) itemView.findViewById(R.id.ll_rc_range).setBackgroundColor(context.getResources().getColor(R.color.ab_row_highlight, null));
            else itemView.findViewById(R.id.ll_rc_range).setBackgroundColor(context.getResources().getColor(R.color.c_rc_header_left, null));

        }

        /**
         * Target row: a tap on the row highlights it by guid, a tap on the label asks the callback
         * for a new name, and the range field becomes editable.
         */
        public void bind(GPSTarget t, int position) {


            itemView.setOnClickListener(new HapticOnClickListener((View v) -> {
                HUDActivity.highlightRow = t.guid;

                Intent intent = new Intent();
                intent.setAction("com.ab.broadcast.TABLE_ROW_SELECTED");
                // Launch the broadcast.
                context.sendBroadcast(intent);
            }));


            // A target with any manual flag set gets a different label colour from targets with
            // none set.
            if (t.isManual || t.isManualEnv || t.isManualTarget || t.isManualWez) {
                target.setTextColor(context.getColor(R.color.sg_marginal_stability));
            } else {
                target.setTextColor(context.getColor(R.color.c_50_white));
            }

            target.setOnClickListener(new HapticOnClickListener((View v)->{
                callback.promptForTargetName(t);
            }));
            ll_target.setVisibility(View.VISIBLE);
            // Undoes what bind(Solution) sets on the range field, since this holder may last have
            // shown a range card row.
            range.setFocusable(true);
            range.setFocusableInTouchMode(true);
            range.setEnabled(true);
            range.setOnTouchListener(null);



            if (HUDActivity.highlightRow.equals(t.guid)) {
                ll_target.setBackgroundColor(context.getResources().getColor(R.color.ab_row_highlight, null));
                itemView.findViewById(R.id.ll_rc_range).setBackgroundColor(context.getResources().getColor(R.color.ab_row_highlight, null));
            } else {
                ll_target.setBackgroundColor(context.getResources().getColor(R.color.c_rc_header_left, null));
                itemView.findViewById(R.id.ll_rc_range).setBackgroundColor(context.getResources().getColor(R.color.c_rc_header_left, null));
            }
            // Without a description the label falls back to the 1-based row number, so position 0
            // gives 1; it is shown through Utilities.intToAlpha when useAlphaTargets is set.
            if (!t.description.isEmpty()) {
                target.setText(t.description);
            } else {
                if (useAlphaTargets)
                    target.setText(Utilities.intToAlpha(position + 1));
                else FieldFormatter.Update(target, position + 1, 27);
            }
            FieldFormatter.Update(range, t.solution.range, 7);
            range.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            range.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done stores the typed value and clears focus; losing focus fires the
                    // listener below, which re-solves from the value it reads itself. Returning
                    // false leaves the keyboard action to its default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        t.solution.range = FieldGrabber.GetValue(v, 27);
                        range.clearFocus();
                        callback.forceRefresh();

                    }
                    return false;
                }
            });

            range.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The WEZ size pair comes from preferences: radius for circle targets,
                    // otherwise width, with height second.
                    if (!hasFocus) {
                        double[] wez = new double[]{Preferences.target_type == Preferences.TARGET_CIRCLE ? Preferences.wez_radius : Preferences.wez_width, Preferences.wez_height};


                        t.solution.range = FieldGrabber.GetValue((TextView) v, 7);
                        // The shared environment is pointed at this target's recorded azimuth and
                        // inclination before solving and keeps those values afterwards.
                        environment.azimuth = t.sourceAzimuth;
                        environment.inclination = t.sourceInclination;
                        t.solution = SolverService.CalculateBallistics(t.profile, t.solution.range, environment);
                        t.solution = (useWez) ? SolverService.calculateWezBallistics(t.profile, environment, t.solution.range, t.confidence_array, t.wez_target, wez, t.solution) : t.solution;
                        // The second solve runs on a copy with windspeed2 in place of windspeed,
                        // so the shared environment's wind is left as it was; only its windage is
                        // kept, as windage2.
                        Environment e2 = environment.copy();
                        e2.windspeed = e2.windspeed2;
                        Solution s = SolverService.CalculateBallistics(t.profile, t.solution.range, e2);
                        t.solution.windage2 = s.windage;
                        // Keeps the target's stored distance in step with the edited range before
                        // the callback receives the updated target.
                        t.sourceDistance = t.solution.range;
                        callback.updateTarget(t);
                    } else {
                        // Gaining focus marks this row as the one being edited and broadcasts
                        // that.
                        editRow(t);
                    }

                }
            });

        }

        private void hightlightRow(GPSTarget t) {
            HUDActivity.highlightRow = t.guid;

            Intent intent = new Intent();
            intent.setAction("com.ab.broadcast.TABLE_ROW_SELECTED");
            // Launch the broadcast.
            context.sendBroadcast(intent);
        }

        private void editRow(GPSTarget t) {
            HUDActivity.highlightRow = t.guid;

            Intent intent = new Intent();
            intent.setAction("com.ab.broadcast.TABLE_ROW_EDITING");
            // Launch the broadcast.
            context.sendBroadcast(intent);
        }

        /**
         * Because the range is stored as an int, rows with the same whole part match in
         * bind(Solution) and highlight together; for example 100.4 and 100.9 both store 100.
         */
        private void hightlightRow(Solution s) {
            HUDActivity.highlightRowRange = (int) s.range;

            Intent intent = new Intent();
            intent.setAction("com.ab.broadcast.TABLE_ROW_SELECTED");
            // Launch the broadcast.
            context.sendBroadcast(intent);
        }
        private void editRow(Solution s) {
            HUDActivity.highlightRowRange = (int) s.range;

            Intent intent = new Intent();
            intent.setAction("com.ab.broadcast.TABLE_ROW_EDITING");
            // Launch the broadcast.
            context.sendBroadcast(intent);
        }

    }
}
