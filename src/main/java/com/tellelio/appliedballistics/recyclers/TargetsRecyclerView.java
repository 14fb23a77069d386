/*
 * Shows a list of ballistic targets as table rows whose data columns come from a configurable
 * order list. Each row is filled by an inner view holder: it reads the target's solution and a few
 * static settings, formats each visible column through FieldFormatter, and sends touches,
 * manual-field prompts and deletes to the TargetCardCallback. Which row is highlighted is kept in
 * a static field of HUDActivity that every row reads and writes, and a broadcast goes out each
 * time it changes. The column order must be set before the first row is created, because each
 * holder sizes its column array from it.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.HUDActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.TargetCardCallback;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.HapticOnTouchListener;
import com.tellelio.appliedballistics.models.TargetColumnsConfig;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.GunProfile;
import com.telradex.common.units.FieldFormatter;

import java.util.List;

/**
 * Holds the target list, column order and display flags that every view holder reads; none of the
 * setters below trigger a redraw on their own.
 */
public class TargetsRecyclerView extends RecyclerView.Adapter<TargetsRecyclerView.ViewHolder> {
    private static final String TAG = TargetsRecyclerView.class.getSimpleName();

    /**
     * May stay null until setTargets is called; getItemCount then reports zero rows.
     */
    private List<GPSTarget> targetList;
    /**
     * Must be non-null before onCreateViewHolder runs, and its size must not grow after holders
     * exist, because each holder allocates exactly that many column slots.
     */
    private List<TargetColumnsConfig> orderConfig;
    private final LayoutInflater mInflater;
    private TargetCardCallback callback;
    private GunProfile gp;
    private PreferencesManager prefs;
    /**
     * Passed to FieldFormatter for the hold columns (elevation, windage, lead, trace); changed
     * through setPrecisionHolds.
     */
    private boolean preciseHolds = true;
    /**
     * Controls only the visibility of the WEZ manual marker in each row.
     */
    private boolean showWez = false;
    Context context;

    /**
     * The adapter keeps the callback, profile and preferences it is given; the column order is not
     * set here, so setColumnOrder has to follow before the list creates rows.
     */
    public TargetsRecyclerView(Context context, TargetCardCallback callback, GunProfile gp, boolean showWez, PreferencesManager prefs) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.callback = callback;
        this.gp = gp;
        this.showWez = showWez;
        this.prefs = prefs;
    }

    /**
     * Only swaps the reference; the caller must ask the adapter to rebind for the new list to
     * appear.
     */
    public void setTargets(List<GPSTarget> targets) {
        this.targetList = targets;
    }

    /**
     * Takes effect on the next bind, when each row shows or hides its WEZ marker.
     */
    public void setUseWez(boolean useWez) {
        this.showWez = useWez;
    }

    /**
     * Holders that already exist keep the array length they were built with, so a longer list here
     * than at creation time makes bind index past the end.
     */
    public void setColumnOrder(List<TargetColumnsConfig> orderConfig) {
        this.orderConfig = orderConfig;
    }

    // Inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View view = mInflater.inflate(R.layout.range_card_row1, parent, false);
        return new ViewHolder(view);
    }


    /**
     * Holds the views of one target row and fills its configurable columns.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mainRow;
        private LinearLayout delete;
        private TextView manual;
        private TextView manualWez;
        /**
         * The layout's own text colours are saved here so bind can restore them when a recycled
         * row moves from a manual target to a non-manual one.
         */
        private int manualColor;
        private int manualWezColor;
        LinearLayout manualHolder;
        /**
         * One slot per configured column, filled from views named rc_1, rc_2 and so on; a slot
         * stays null when no such id exists.
         */
        LinearLayout[] lls = new LinearLayout[orderConfig.size()];

        /**
         * constructor
         *
         * @param itemView the row view
         */

        public ViewHolder(View itemView) {
            super(itemView);

            mainRow = (LinearLayout) itemView.findViewById(R.id.ll_rc1_main);
            delete = (LinearLayout) itemView.findViewById(R.id.ll_delete_row);
            manual = (TextView) itemView.findViewById(R.id.rc_manual);
            this.manualWez = (TextView) itemView.findViewById(R.id.rc_manual_wez);
            // Colours are read before any bind changes them, so they hold the colours from the
            // layout.
            this.manualColor = manual.getCurrentTextColor();
            this.manualWezColor = manualWez.getCurrentTextColor();
            this.manualHolder = (LinearLayout) itemView.findViewById(R.id.ll_man_holder);
            // populate column array
            for (int i = 0; i < orderConfig.size(); i++) {
                // Ids are one-based: slot 0 maps to rc_1, slot 2 to rc_3.
                String columnId = "rc_" + (i + 1);
                int id = itemView.getResources().getIdentifier(columnId, "id", itemView.getContext().getPackageName());
                // A missing id only logs a warning; a later bind that reaches that null slot
                // throws, and onBindViewHolder catches and logs it.
                if (id != 0) {
                    lls[i] = (LinearLayout) itemView.findViewById(id);
                    // Clears any placeholder children from the layout so columns start empty.
                    lls[i].removeAllViews();
                } else {
                    Log.w("CustomColumns", "Missing resource ID for: " + columnId);
                }
            }
        }

        /**
         * bind the row
         */
        public void bind(final GPSTarget target, int position) {
            // Position 0 counts as even, position 1 as odd, so colours alternate starting with
            // c_rc_row_right1.
            boolean isOddRow = (position % 2) != 0;

            // The main row and the whole item both get the same toggle handler, so a touch on
            // either area highlights the target.
            mainRow.setOnTouchListener(new HapticOnTouchListener(v -> highlightAndBroadcastRow(target.guid)));

            itemView.setOnTouchListener(new HapticOnTouchListener(v -> highlightAndBroadcastRow(target.guid)));

            manualHolder.setOnClickListener(new HapticOnClickListener(v -> callback.promptManualDeletes(target)));

            // Background priority: the highlighted row first, then the transonic tint, then
            // alternating stripes.
            if (HUDActivity.highlightRow.equals(target.guid)) {
                mainRow.setBackgroundColor(context.getColor(R.color.ab_row_highlight));
            } else if (target.solution.mach >= 1.0 && target.solution.mach <= 1.2) {
                // Applies when mach is from 1.0 to 1.2 inclusive; alpha 26 of 255 gives a red tint
                // at about 10% opacity.
                mainRow.setBackgroundColor(Color.argb(26, 255, 0, 0));
            } else {
                if (isOddRow) {
                    mainRow.setBackgroundColor(context.getColor(R.color.c_rc_row_right2));
                } else {
                    mainRow.setBackgroundColor(context.getColor(R.color.c_rc_row_right1));
                }
            }

            double shownLead = target.solution.lead;
            // When targetDirection is 0 the shown lead is negated, e.g. a lead of 2.5 is displayed
            // as -2.5; the stored solution is not changed.
            if (Preferences.targetDirection == 0) {
                shownLead = target.solution.lead * -1.0;
            }

            // Only a hold_type_table value of 2 selects mils; every other value passes false.
            Boolean isHoldInMils = Preferences.hold_type_table == 2 ? true :
                    false;

            for (int i = 0; i < orderConfig.size(); i++) {

                // Recycled rows still hold the previous target's column views, so every slot is
                // emptied before it is refilled or hidden.
                lls[i].removeAllViews();

                // Hidden columns are set to GONE so they take no width, not merely left empty.
                if (!orderConfig.get(i).visible) {
                    lls[i].setVisibility(View.GONE);
                    continue;
                } else {
                    lls[i].setVisibility(View.VISIBLE);

                    switch (orderConfig.get(i).column) {
                        case Elevation:
                            TextView elv = createTextView();
                            lls[i].addView(elv);
                            // Hold columns pass the mils flag, the precision flag and a range that
                            // FieldFormatter receives together with the value.
                            FieldFormatter.Update(elv, target.solution.elevation, 14, isHoldInMils, preciseHolds, target.solution.range);
                            break;
                        case Windage1:
                            TextView windage = createTextView();
                            lls[i].addView(windage);
                            FieldFormatter.Update(windage, target.solution.windage, 15, isHoldInMils, preciseHolds, target.solution.range);
                            break;
                        case Windage2:
                            TextView windage2 = createTextView();
                            lls[i].addView(windage2);
                            FieldFormatter.Update(windage2, target.solution.windage2, 15, isHoldInMils, preciseHolds, target.solution.range);
                            break;
                        case Lead:
                            TextView lead = createTextView();
                            lls[i].addView(lead);
                            FieldFormatter.Update(lead, shownLead, 15, isHoldInMils, preciseHolds, target.solution.range);
                            break;
                        case ToF:
                            TextView tof = createTextView();
                            lls[i].addView(tof);
                            FieldFormatter.Update(tof, target.solution.tof, 27, "%.2f");
                            break;
                        case Energy:
                            TextView energy = createTextView();
                            lls[i].addView(energy);
                            FieldFormatter.Update(energy, target.solution.energy, 16);
                            break;
                        case MaxOrdRange:
                            TextView maxOrdRange = createTextView();
                            lls[i].addView(maxOrdRange);
                            FieldFormatter.Update(maxOrdRange, target.solution.maxOrdRange, 7);
                            break;
                        case Velocity:
                            TextView velocity = createTextView();
                            lls[i].addView(velocity);
                            FieldFormatter.Update(velocity, target.solution.velocity, 9);
                            break;
                        case Mach:
                            TextView mach = createTextView();
                            lls[i].addView(mach);
                            FieldFormatter.Update(mach, target.solution.mach, 27, "%1.2f");
                            break;
                        case Drop:
                            TextView drop = createTextView();
                            lls[i].addView(drop);
                            FieldFormatter.Update(drop, target.solution.totalDrop, 8, "%.2f");
                            break;
                        case Trace:
                            TextView trace = createTextView();
                            lls[i].addView(trace);
                            // Trace passes maxOrdRange as its range, not the target range used by
                            // the other hold columns.
                            FieldFormatter.Update(trace, target.solution.trace, 5, isHoldInMils, preciseHolds, target.solution.maxOrdRange);
                            break;
                        case MaxOrd:
                            TextView maxOrd = createTextView();
                            lls[i].addView(maxOrd);
                            FieldFormatter.Update(maxOrd, target.solution.maxOrd, 8, "%.2f");
                            break;
                        case Azimuth:
                            View targetBox =  createTextWithButton(lls[i]);
                            lls[i].addView(targetBox);
                            // Manual targets show their own stored azimuth; other targets show the
                            // azimuth from a fresh Environment loaded from preferences.
                            if (target.isManualTarget){
                                FieldFormatter.UpdateWithUnits((TextView) targetBox.findViewById(R.id.rc_et), target.environment.azimuth, 25);
                            } else {
                                FieldFormatter.UpdateWithUnits((TextView) targetBox.findViewById(R.id.rc_et), getEnvironment().azimuth, 25);
                            }
                            LinearLayout az_button = targetBox.findViewById(R.id.az_button);
                            // The button hands the target to the callback, which supplies a manual
                            // azimuth.
                            az_button.setOnClickListener(v -> callback.getManualAzimuth(target));
                            break;
                        case Inclination:
                            View targetBox2 =  createTextWithButton(lls[i]);
                            lls[i].addView(targetBox2);
                            if (target.isManualTarget){
                                FieldFormatter.UpdateWithUnits((TextView) targetBox2.findViewById(R.id.rc_et), target.environment.inclination, 25);
                            } else {
                                FieldFormatter.UpdateWithUnits((TextView) targetBox2.findViewById(R.id.rc_et), getEnvironment().inclination, 25);
                            }
                            LinearLayout az_button2 = targetBox2.findViewById(R.id.az_button);
                            // The same inflated box layout is reused; its button requests a manual
                            // inclination instead.
                            az_button2.setOnClickListener(v -> callback.getManualInclination(target));
                            break;
                        case PHit:
                            TextView pHit = createTextView();
                            lls[i].addView(pHit);
                            FieldFormatter.UpdateWithUnits(pHit, target.solution.pHit, 11);
                            // After the value is formatted, the text colour is set from the same
                            // pHit value.
                            FieldFormatter.pHitTextColor(pHit, target.solution.pHit);
                            break;
                        case Shape:
                            ImageView shape = createImageView();
                            lls[i].addView(shape);
                            // A non-zero wez_target on the target overrides the global target
                            // shape.
                            setShapeImage(target.wez_target, shape);
                            break;
                    }

                }
            }

            // Any of the three manual flags colours the marker. Otherwise the layout colour is
            // restored.
            if(target.isManual || target.isManualTarget || target.isManualEnv) {
                manual.setTextColor(context.getColor(R.color.sg_marginal_stability));
            } else {
                manual.setTextColor(manualColor);
            }

            // Both branches are needed because a recycled row may carry the other visibility
            // state.
            if(showWez){
                manualWez.setVisibility(View.VISIBLE);
            } else {
                manualWez.setVisibility(View.GONE);
            }

            // As with the main marker, the saved layout colour is restored when the flag is off so
            // recycled rows do not keep the highlight colour.
            if(target.isManualWez){
                manualWez.setTextColor(context.getColor(R.color.sg_marginal_stability));
            } else {
                manualWez.setTextColor(manualWezColor);
            }

            delete.setOnClickListener(new HapticOnClickListener( v -> callback.deleteTarget(target)));
            // A long press deletes through the same callback as the delete button.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    callback.deleteTarget(target);
                    // Returns false, so the long press is not reported as consumed.
                    return false;
                }
            });
        }

        /**
         * Clicking the highlighted row clears the highlight (an empty guid); clicking any other
         * row moves the highlight to it, so at most one row is highlighted.
         */
        private void highlightAndBroadcastRow(String targetGuid) {
            if (HUDActivity.highlightRow.equals(targetGuid)) {
                HUDActivity.highlightRow = "";
            } else {
                HUDActivity.highlightRow = targetGuid;
            }

            // The broadcast carries no extras; the receiver learns the selection from
            // HUDActivity.highlightRow.
            Intent intent = new Intent();
            intent.setAction("com.ab.broadcast.TABLE_ROW_SELECTED");
            context.sendBroadcast(intent);
        }

        private void setShapeImage(int wezShape, ImageView shape) {
            // Example: with wezShape 0 and a target_type preference of 4, the prairie-dog icon is
            // used; with wezShape 6 the deer icon is used whatever the preference is.
            int shapeType = wezShape > 0 ? wezShape : Preferences.target_type;
            switch (shapeType) {
                case 1:
                    shape.setImageDrawable(context.getDrawable(R.drawable.icon_target_ipsc));
                    break;
                case 2:
                    shape.setImageDrawable(context.getDrawable(R.drawable.icon_target_rect));
                    break;
                case 3:
                    shape.setImageDrawable(context.getDrawable(R.drawable.icon_target_circle));
                    break;
                case 4:
                    shape.setImageDrawable(context.getDrawable(R.drawable.icon_target_pdog));
                    break;
                case 5:
                    shape.setImageDrawable(context.getDrawable(R.drawable.icon_target_yote));
                    break;
                case 6:
                    shape.setImageDrawable(context.getDrawable(R.drawable.icon_target_deer));
                    break;
                case 7:
                    shape.setImageDrawable(context.getDrawable(R.drawable.icon_target_elk));
                    break;
                default:
                    // Values outside 1 to 7, including a preference of 0, fall back to the IPSC
                    // icon.
                    shape.setImageDrawable(context.getDrawable(R.drawable.icon_target_ipsc));
                    break;
            }

        }

        /**
         * Each cell is a new TextView styled through a theme wrapper and showing "--" until
         * FieldFormatter replaces the text.
         */
        private TextView createTextView() {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.rc_row_et);
            TextView et = new TextView(contextThemeWrapper);
            et.setText("--");

            int widthInDp = 60;
            int heightInDp = 38;
            // The dp sizes are converted with the screen density and truncated, e.g. at density
            // 2.0 a cell becomes 120 by 76 pixels.
            int widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDp, context.getResources().getDisplayMetrics());
            int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, context.getResources().getDisplayMetrics());
            et.setLayoutParams(new ViewGroup.LayoutParams(widthInPixels, heightInPixels));
            return et;
        }

        private ImageView createImageView() {
            int widthInDp = 60;
            int heightInDp = 38;
            int widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDp, context.getResources().getDisplayMetrics());
            int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, context.getResources().getDisplayMetrics());
            ImageView image = new ImageView(context);
            // Uses wrap_content, so the icon's drawable sets its size rather than the fixed cell
            // size used for text.
            image.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            return image;
        }
        private Environment getEnvironment() {
            // A new Environment is built and loaded from preferences on every call, so each
            // azimuth or inclination cell reads the current stored values.
            Environment environment = new Environment();
            environment.loadPreferences();
            return environment;
        }

        private View createTextWithButton(LinearLayout parentView) {
            int widthInDp = 60;
            int heightInDp = 38;
            int widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDp, context.getResources().getDisplayMetrics());
            int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, context.getResources().getDisplayMetrics());

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflating against the parent column with attachToRoot false gives the caller a
            // detached view to add itself; the layout params are then replaced with the fixed 60
            // by 38 dp cell size.
            View customView = inflater.inflate(R.layout.row_target_box_with_button, parentView, false);
            customView.setLayoutParams(new ViewGroup.LayoutParams(widthInPixels, heightInPixels));
            return customView;
        }
    }


    // Binds the target at the given position to the row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GPSTarget target = null;
        try {
            // Any exception from the lookup or from bind is only logged, so a failed row keeps
            // whatever bind had set before it stopped.
            target = targetList.get(position);
            holder.bind(target, position);
        } catch (Exception e) {
            Log.e(TAG, "onBindViewHolder: " + e.toString());
            e.printStackTrace();
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view can be attached before setTargets is called.
        return targetList == null ? 0 : targetList.size();
    }

    /**
     * Like the other setters, this only affects rows bound after the call.
     */
    public void setPrecisionHolds(boolean precise) {
        preciseHolds = precise;
    }
}
