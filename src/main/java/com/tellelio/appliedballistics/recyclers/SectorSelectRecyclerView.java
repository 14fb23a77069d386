/*
 * Shows target groups and target sectors in one list, with all groups first and then the sectors,
 * and lets each row be toggled in or out of a selection list. Positions below the group count are
 * group rows; any later position maps to a sector at that position minus the group count. refresh
 * reloads both lists from the manager using the static path and redraws. Tapping a row adds it to
 * or removes it from the public selectedGroups or selectedSectors list and redraws everything, so
 * each row's radio icon reflects its membership.
 */
package com.tellelio.appliedballistics.recyclers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.managers.ABSectorSelectorManager;
import com.tellelio.appliedballistics.models.ABTargetSector;
import com.tellelio.appliedballistics.models.HapticOnClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists target groups and sectors for selection.
 */
public class SectorSelectRecyclerView extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = SectorSelectRecyclerView.class.getSimpleName();
    /**
     * Static, so one value is shared by every instance; refresh and getPath read it.
     */
    private static String path;
    /**
     * View type ids returned by getItemViewType and tested in onCreateViewHolder.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_GROUP = 2;
    private final LayoutInflater mInflater;
    private boolean isQuickSwitch = false;
    /**
     * Public so callers can read the groups the user has selected; membership checks use
     * List.contains, so they rely on TargetGroup.equals.
     */
    public List<ABSectorSelectorManager.TargetGroup> selectedGroups = new ArrayList<>();
    public List<ABTargetSector.Metadata> selectedSectors = new ArrayList<>();
    private Context context;
    private List<ABTargetSector.Metadata> targetList;
    private List<ABSectorSelectorManager.TargetGroup> groups;
    private ABSectorSelectorManager manager;
    private String activeGuid = "";

    public SectorSelectRecyclerView(Context context, ABSectorSelectorManager manager) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.manager = manager;
    }

    /**
     * Membership is tested with equals, so each tap flips the sector between selected and
     * unselected. The full notifyDataSetChanged is what redraws the radio icon.
     */
    private void toggleSector(ABTargetSector.Metadata meta) {
        Log.i("SectorSelect", "Toggle sector");
        if (selectedSectors.contains(meta)) {
            // Toggle to off
            selectedSectors.remove(meta);
        } else {
            // Toggle to on
            selectedSectors.add(meta);
        }
        Log.i("SectorSelect", "Selected Count: " + selectedSectors.size());
        notifyDataSetChanged();  // Refresh UI
    }

    /**
     * Works like toggleSector, but on the group selection list.
     */
    private void toggleGroup(ABSectorSelectorManager.TargetGroup group) {
        if (selectedGroups.contains(group)) {
            // Toggle to off
            selectedGroups.remove(group);
        } else {
            // Toggle to on
            selectedGroups.add(group);
        }
        notifyDataSetChanged();  // Refresh UI
    }

    public static String getPath() {
        return path;
    }

    /**
     * Reloads groups and sectors for the current static path and redraws the whole list.
     */
    public void refresh() {
        setGroupList(manager.getGroups(path));
        setTargetList(manager.getSectors(path));
        notifyDataSetChanged();
    }

    /**
     * Only stores the reference; call notifyDataSetChanged or refresh to show the new list.
     */
    public void setTargetList(List<ABTargetSector.Metadata> data) {
        targetList = data;
    }

    public void setGroupList(List<ABSectorSelectorManager.TargetGroup> data) {
        groups = data;
    }

    public void setActiveByGuid(String guid) {
        this.activeGuid = guid;
    }

    public void setQuickSwitch(boolean set) {
        this.isQuickSwitch = set;
    }

    // Inflates the row layout from XML when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type from getItemViewType picks the group or the sector layout, so each holder
        // type is bound only to its own kind of data.
        if (viewType == VIEW_TYPE_GROUP) {
            View view = mInflater.inflate(R.layout.row_ab_target_group_select, parent, false);
            return new GroupViewHolder(view);
        } else {
            View view = mInflater.inflate(R.layout.row_ab_target_sector_select, parent, false);
            return new ViewHolder(view);
        }

    }

    // Binds the data to the row
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Group rows index groups directly. Sector rows subtract the group count, so with three
        // groups, position 5 reads targetList index 2.
        if (holder instanceof GroupViewHolder) {
            ((GroupViewHolder) holder).bind(groups.get(position), position);
        } else if (holder instanceof ViewHolder) {
            try {
                // If targetList is null or empty, getItemCount still counts one sector row. The
                // lookup here then throws, and the catch only logs it, so that row keeps its
                // inflated layout.
                int groupSize = groups != null ? groups.size() : 0;
                ABTargetSector.Metadata thisProfile = targetList.get(position - groupSize);
                ((ViewHolder) holder).bind(thisProfile, position);
            } catch (Exception e) {
                Log.e(TAG, "onBindViewHolder: " + e.toString());
            }
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Groups come first, followed by sectors
        int groupsSize = groups != null ? groups.size() : 0;

        // If there are no sectors, ensure we always return at least 1 (for placeholder if set)
        int sectorsSize = targetList != null && !targetList.isEmpty() ? targetList.size() : 1;

        // For example, two groups with four sectors give 6 rows, and two groups with no sectors
        // give 3.
        return groupsSize + sectorsSize;
    }

    @Override
    public int getItemViewType(int position) {
        // Groups occupy the first positions, sectors follow
        if (groups != null && position < groups.size()) {
            // If groups is null, every position is treated as a sector row.
            return VIEW_TYPE_GROUP;
        }
        return VIEW_TYPE_ITEM;
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mainRow;
        private TextView proName;
        private TextView tv_guid;
        private ImageView iv_select;

        public ViewHolder(View itemView) {
            super(itemView);

            mainRow = (LinearLayout) itemView.findViewById(R.id.ll_graph_profile);
            proName = (TextView) itemView.findViewById(R.id.tv_proname);
            iv_select = (ImageView) itemView.findViewById(R.id.iv_select);
            tv_guid = (TextView) itemView.findViewById(R.id.tv_guid);

        }

        /**
         * Shows the sector's name and id and picks the radio icon from whether the sector is in
         * selectedSectors.
         */
        public void bind(ABTargetSector.Metadata sector, int position) {

            proName.setText(sector.name);
            tv_guid.setText(sector.id);

            if (selectedSectors.contains(sector)) {
                iv_select.setImageResource(R.drawable.ic_radio_selected);  // Change to checked state
            } else {
                iv_select.setImageResource(R.drawable.ic_radio);  // Change to unchecked state
            }

            // Set OnClickListener for row item
            mainRow.setOnClickListener(new HapticOnClickListener(view -> {
                // The lambda captures this sector, and the listener is replaced on each bind, so a
                // recycled row toggles the item it currently shows.
                toggleSector(sector);
            }));
        }
    }


    class GroupViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mainRow;
        private TextView proName;
        private TextView tv_guid;
        private TextView sectorCount;
        private TextView targetCount;
        private ImageView iv_select;

        public GroupViewHolder(View itemView) {
            super(itemView);

            mainRow = (LinearLayout) itemView.findViewById(R.id.ll_graph_profile);
            proName = (TextView) itemView.findViewById(R.id.tv_proname);
            sectorCount = (TextView) itemView.findViewById(R.id.tv_sectorCount);
            targetCount = (TextView) itemView.findViewById(R.id.tv_targetCount);
            iv_select = (ImageView) itemView.findViewById(R.id.iv_select);
            tv_guid = (TextView) itemView.findViewById(R.id.tv_guid);

        }

        public void bind(ABSectorSelectorManager.TargetGroup group, int position) {

            proName.setText(group.name);
            tv_guid.setText(group.path);
            // Uses %d, which needs integer-typed counts and formats them with the default locale.
            sectorCount.setText(String.format("%d", group.sectors));
            targetCount.setText(String.format("%d", group.targets));

            if (selectedGroups.contains(group)) {
                iv_select.setImageResource(R.drawable.ic_radio_selected);  // Change to checked state
            } else {
                iv_select.setImageResource(R.drawable.ic_radio);  // Change to unchecked state
            }

            // Set OnClickListener for row item
            mainRow.setOnClickListener(new HapticOnClickListener(view -> {
                // The group toggle redraws every row, so this icon is refreshed by rebinding
                // rather than being changed in place.
                toggleGroup(group);
            }));
        }
    }

}
