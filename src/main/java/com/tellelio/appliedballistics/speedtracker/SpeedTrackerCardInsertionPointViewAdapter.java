/*
 * Shows each speed-tracker stage as a card in a RecyclerView list, filling name, shot count and
 * speed statistics from a list of STStage that the caller supplies. Each row's ViewHolder is an
 * inner class, so its click handlers read the adapter's context, callback and isQuickSwitch flag
 * at click time. The quick-switch flag decides what a card tap does: it either makes the stage
 * active and asks the caller to refresh, or opens capture for the stage's guid. An options popup
 * forwards view, set-active and delete choices to the same STStageCallback, and a "see more"
 * toggle expands extra data inside the card.
 */
package com.tellelio.appliedballistics.speedtracker;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.STStageCallback;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.speedtracker.models.STStage;
import com.telradex.common.units.FieldFormatter;

import java.util.List;

public class SpeedTrackerCardInsertionPointViewAdapter extends RecyclerView.Adapter<SpeedTrackerCardInsertionPointViewAdapter.ViewHolder> {

    private static final String TAG =SpeedTrackerCardInsertionPointViewAdapter.class.getSimpleName();
    private final LayoutInflater mInflater;
    /**
     * Shared with the caller, not copied; getItemCount treats null as an empty list.
     */
    private List<STStage> STStageList;
    private STStageCallback callback;
    /**
     * Read when each row is bound and again when a card is tapped, so rows bound before a change
     * keep the icon layout from the old value until they are rebound.
     */
    private boolean isQuickSwitch=false;
    private Context context;

    public SpeedTrackerCardInsertionPointViewAdapter(Context context, List<STStage> shotList, STStageCallback callback) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        STStageList = shotList;
        this.callback = callback;
    }

    /**
     * Only swaps the reference; the adapter is not notified here, so the caller must trigger a
     * redraw for the new list to show.
     */
    public void setShotList(List<STStage> STStageList) {
        this.STStageList = STStageList;
    }
    public void setQuickSwitch(boolean quickSwitch) {
        isQuickSwitch = quickSwitch;
    }

    @Override
    public SpeedTrackerCardInsertionPointViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.card_speedtracker, parent, false);
        return new SpeedTrackerCardInsertionPointViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SpeedTrackerCardInsertionPointViewAdapter.ViewHolder holder, int position) {
        // Any exception while binding, such as a position past a shortened list, is logged under
        // TAG and not rethrown, leaving that holder's views as they were.
        try {
            STStage stage = STStageList.get(position);
            holder.bind(stage,position);
        } catch (Exception ex) {
            Log.e(TAG, "onBindViewHolder: " + ex.toString());
        }
    }

    @Override
    public int getItemCount() {
        return STStageList == null ? 0 : STStageList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout card;
        LinearLayout seeMore;
        LinearLayout seeMoreDataGroup;
        TextView seeMoreText, name, shots, avg, sd, min, max;
        ImageView seeMoreIcon, cornerIcon, options;
        /**
         * Per-holder expand state; it belongs to the recycled view, not to the stage, so bind
         * resets it.
         */
        boolean showActiveExtra = false;

        public ViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.ll_st_card);
            name = view.findViewById(R.id.tv_string_name);
            shots = view.findViewById(R.id.st_active_shots);
            avg = view.findViewById(R.id.st_active_avg);
            sd = view.findViewById(R.id.st_active_sd);
            min = view.findViewById(R.id.st_active_min);
            max = view.findViewById(R.id.st_active_max);
            options = view.findViewById(R.id.iv_options_active);
            seeMore = view.findViewById(R.id.ll_see_more);
            seeMoreIcon = view.findViewById(R.id.iv_see_more);
            seeMoreText = view.findViewById(R.id.tv_see_more);
            seeMoreDataGroup = view.findViewById(R.id.ll_see_more_data_group);
            cornerIcon = view.findViewById(R.id.active_string_icon);
        }

        /**
         * Called for every position, including on recycled holders, so every view and listener is
         * set again here rather than in the constructor.
         */
        public void bind(STStage stage, int position) {
            name.setText(stage.name);
            FieldFormatter.Update(shots, stage.shotCount, 27);
            FieldFormatter.Update(avg, stage.averageSpeed, 27);
            FieldFormatter.Update(sd, stage.sdSpeed, 27);
            FieldFormatter.Update(min, stage.minSpeed, 27);
            FieldFormatter.Update(max, stage.maxSpeed, 27);
            // Collapses the card on every bind; without this, a recycled holder could show the
            // previous row's expanded details and "see less" label for a different stage.
            seeMoreDataGroup.setVisibility(View.GONE);
            showActiveExtra = false;
            seeMoreText.setText(context.getString(R.string.subtitle_see_more));
            seeMoreIcon.setImageDrawable(context.getDrawable(R.drawable.ic_arrow_down_dark));
            // Each bind replaces the listener, so the lambda always captures the stage now shown
            // in this holder.
            seeMore.setOnClickListener(new HapticOnClickListener(view -> {
                // Toggles to the opposite of the current state of showActiveExtra
                showActiveExtra = !showActiveExtra;
                // Updates the UI based on whether additional details are shown
                if (showActiveExtra) {
                    // If true, show additional details
                    seeMoreDataGroup.setVisibility(View.VISIBLE);// Make the detailed data group visible
                    seeMoreText.setText( context.getString(R.string.subtitle_see_less)); // Update text to "See Less"
                    seeMoreIcon.setImageDrawable(context.getDrawable(R.drawable.ic_arrow_up_dark)); // Change the icon to indicate collapse or up action
                } else {
                    // If false, show the default state
                    seeMoreDataGroup.setVisibility(View.GONE); // Hide the detailed data group
                    seeMoreText.setText(context.getString(R.string.subtitle_see_more)); // Update text to "See More"
                    seeMoreIcon.setImageDrawable(context.getDrawable(R.drawable.ic_arrow_down_dark)); // Change the icon to indicate down action
                }
            }));

            // In quick-switch mode the tap activates the stage and asks the caller to redraw;
            // otherwise it hands only the stage guid to goToCapture.
            card.setOnClickListener(new HapticOnClickListener(view -> {
                if (isQuickSwitch){
                    callback.setActive(stage);
                    callback.refreshCaller();
                }else {
                    callback.goToCapture(stage.guid);
                }
            }));
            // INVISIBLE rather than GONE keeps both icons' space reserved, so the card layout does
            // not shift between modes.
            if (isQuickSwitch){
                options.setVisibility(View.INVISIBLE);
                cornerIcon.setVisibility(View.VISIBLE);
            }else {
                options.setVisibility(View.VISIBLE);
                cornerIcon.setVisibility(View.INVISIBLE);
            }
            options.setOnClickListener(new HapticOnClickListener(view -> {
                PopupMenu popup = new PopupMenu(context, view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.shot_string_options_active, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Menu items are told apart by comparing their title text, ignoring case,
                        // with the localized strings; an item whose title matches none of the
                        // three does nothing.
                        String selection = menuItem.getTitle().toString();

                        if (selection.equalsIgnoreCase(context.getString(R.string.menu_view_profile))) {
                            callback.editStage(stage);
                        } else if (selection.equalsIgnoreCase(context.getString(R.string.menu_set_active_profile))) {
                            callback.setActive(stage);
                        } else if (selection.equalsIgnoreCase(context.getString(R.string.menu_delete_profile))) {
                            callback.deleteStage(stage);
                        }
                        // Returning false reports the click as not consumed; the callback has
                        // already been invoked by this point.
                        return false;
                    }
                });

                popup.show();//showing popup menu
            }));
        }
    }
}
