/*
 * Lets the user switch columns on or off and reorder them, for either the target table or the
 * range table, chosen once by the isTarget flag. The caller supplies a list through
 * setTargetColumnsList or setRangeColumnsList, and every adapter method then reads only the list
 * that matches isTarget. Checkbox changes write straight into each config's visible field, and
 * moveItem reorders the list in place. getFinalTargetItems or getFinalRangeItems then return that
 * same changed list, which carries both the new visibility and the new order.
 */
package com.tellelio.appliedballistics.recyclers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.models.RangeColumnsConfig;
import com.tellelio.appliedballistics.models.TargetColumnsConfig;
import com.telradex.common.PreferencesManager;

import java.util.Collections;
import java.util.List;

public class CustomColumnsRecyclerView extends RecyclerView.Adapter<CustomColumnsRecyclerView.ViewHolder> {

    private static final String TAG = "CustomColumnsRecyclerView";

    private List<TargetColumnsConfig> targetsConfig;
    private List<RangeColumnsConfig> rangeConfigs;
    /**
     * Fixed at construction; it decides which of the two lists backs the row count, the binds and
     * the moves.
     */
    private boolean isTarget;
    private final LayoutInflater mInflater;
    Context context;
    private PreferencesManager prefs;

    /**
     * ****************************************************************************************************************************
     * Display all the columns for each table with a checkbox and allow for moving each row for re-arrangement
     * ****************************************************************************************************************************
     */

    public CustomColumnsRecyclerView(Context context, PreferencesManager prefs, boolean isTarget) {
        this.isTarget = true;
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.prefs = prefs;
        this.isTarget = isTarget;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = mInflater.inflate(R.layout.row_ab_table_column, parent, false);
        return new ViewHolder(row);
    }

    /**
     * Fill each row with the current index's data
     */
    @Override
    public void onBindViewHolder(CustomColumnsRecyclerView.ViewHolder holder, int position) {
        try {
            if (isTarget) {
                // Java overload resolution picks the bind that matches the element type of the
                // list in use.
                holder.bind(targetsConfig.get(position), position);
            } else {
                holder.bind(rangeConfigs.get(position), position);
            }
        } catch (Exception e) {
            Log.e(TAG, "onBindViewHolder: " + e.toString());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Each branch returns zero while its list is unset, so an adapter created before its list
        // is supplied shows no rows.
        if (isTarget) {
            if (targetsConfig == null) {
                return 0;
            } else {
                return targetsConfig.size();
            }
        } else {
            if (rangeConfigs == null) {
                return 0;
            } else {
                return rangeConfigs.size();
            }
        }
    }

    /**
     * Moves one item by a chain of adjacent swaps, so every item between the two positions shifts
     * one step. With A,B,C,D and a move from 0 to 2, swapping 0-1 gives B,A,C,D, then swapping 1-2
     * gives B,C,A,D. A lands at index 2 while B and C move up. Equal positions do no swaps.
     * notifyItemMoved then tells RecyclerView about a single move instead of a full data change.
     */
    public void moveItem(int fromPosition, int toPosition) {
        if (isTarget) {
            // swap all items between dragged and final
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(targetsConfig, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(targetsConfig, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        } else {
            // swap all items between dragged and final
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(rangeConfigs, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(rangeConfigs, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;
        private LinearLayout move;
        private View wholeRow;

        public ViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.chk_active_column);
            move = (LinearLayout) itemView.findViewById(R.id.ll_move_column);
            wholeRow = itemView;
        }

        public void bind(final TargetColumnsConfig column, int index) {
            checkBox.setText(column.column.getName());
            // drop the recycled row's listener so it does not update the previous model
            checkBox.setOnCheckedChangeListener(null);
            // The state is set while no listener is attached, so this change made in code is not
            // written back to any model.
            checkBox.setChecked(column.visible);

            // add listener to update backing model when checkbox is selected
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The box's own state is read here; inside this callback it equals the
                    // isChecked argument.
                    column.visible = checkBox.isChecked();
                }
            });
        }

        /**
         * Same steps as the target bind, applied to a range column config; both label the box with
         * column.column.getName().
         */
        public void bind(final RangeColumnsConfig column, int index) {
            checkBox.setText(column.column.getName());
            // drop the recycled row's listener so it does not update the previous model
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(column.visible);

            // add listener to update backing model when checkbox is selected
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    column.visible = checkBox.isChecked();
                }
            });
        }
    }

    /**
     * Only stores the reference, with no notify call, so it takes effect on the next count and
     * bind.
     */
    public void setTargetColumnsList(List<TargetColumnsConfig> target) {
        targetsConfig = target;
    }

    public void setRangeColumnsList(List<RangeColumnsConfig> ranges) {
        rangeConfigs = ranges;
    }

    /**
     * Returns the very list given to setTargetColumnsList, now holding the checkbox and order
     * changes, or null if none was set.
     */
    public List<TargetColumnsConfig> getFinalTargetItems() {
        return targetsConfig;
    }

    public List<RangeColumnsConfig> getFinalRangeItems() {
        return rangeConfigs;
    }

}
