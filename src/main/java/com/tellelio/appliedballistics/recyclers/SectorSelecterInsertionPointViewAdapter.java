/*
 * Shows target sectors under a folder-like path as one list: a row for each group comes first,
 * then a title row for the current path, then the sectors stored at that path. Setting a path
 * stores it in a static field shared by every instance, tells the callback, and reloads both lists
 * from the manager before redrawing. A group row, the title's back button or a group delete can
 * each set the path. Edit, delete, sort, export and activation requests from the rows are passed
 * to the callback, and the manager is asked only for lists and for a full sector by id.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.ABSectorCallback;
import com.tellelio.appliedballistics.managers.ABSectorSelectorManager;
import com.tellelio.appliedballistics.models.ABTargetSector;
import com.tellelio.appliedballistics.models.HapticOnClickListener;

import java.util.List;

public class SectorSelecterInsertionPointViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = SectorSelecterInsertionPointViewAdapter.class.getSimpleName();
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_FOOTER = 1;
    private final int VIEW_TYPE_GROUP = 2;
    private final int VIEW_TYPE_SECTORTITLE = 3;

    /**
     * Static, so the current path is shared by all adapters of this class and readable through
     * getPath without an instance; null or empty means the ungrouped top level, as
     * TitleViewHolder.bind treats it.
     */
    private static String path;
    private boolean isQuickSwitch = false;

    private List<ABTargetSector.Metadata> targetList;
    private List<ABSectorSelectorManager.TargetGroup> groups;
    private ABSectorSelectorManager manager;
    private final LayoutInflater mInflater;
    private Context context;
    private ABSectorCallback callback;
    /**
     * Starts empty so bind can call equals on it before any sector is made active; setActiveByGuid
     * only stores the id, so a refresh or notify call is needed to redraw the marker.
     */
    private String activeGuid = "";

    public SectorSelecterInsertionPointViewAdapter( Context context, ABSectorCallback callback, ABSectorSelectorManager manager) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.callback = callback;
        this.manager = manager;
    }

    /**
     * Order matters: the static path is set first so that refresh, which queries the manager with
     * it, loads the new level; passing null returns to the ungrouped level.
     */
    public void setPath (String path) {
        SectorSelecterInsertionPointViewAdapter.path = path;
        callback.pathChanged(path);
        refresh();
    }
    public static String getPath() {
        return path;
    }

    /**
     * Replaces both lists and redraws everything, since a change in the group rows shifts the
     * title row and every sector's position.
     */
    public void refresh() {
        setGroupList(manager.getGroups(path));
        setTargetList(manager.getSectors(path));
        notifyDataSetChanged();
    }

    public void setTargetList(List<ABTargetSector.Metadata> targetList) {
        this.targetList = targetList;
    }

    public void setGroupList(List<ABSectorSelectorManager.TargetGroup> groups) {
        this.groups = groups;
    }

    public void setActiveByGuid(String guid) {
        activeGuid = guid;
    }
    public void setQuickSwitch(boolean value) {
        isQuickSwitch = value;
    }


    /**
     * VIEW_TYPE_ITEM and VIEW_TYPE_FOOTER both fall through to the sector row layout, so every
     * position after the title gets a ViewHolder.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_GROUP) {
            View view = mInflater.inflate(R.layout.row_ab_target_group, parent, false);
            return new GroupViewHolder(view);
        } else if(viewType == VIEW_TYPE_SECTORTITLE){
            View view = mInflater.inflate(R.layout.row_ab_target_title, parent, false);
            return new TitleViewHolder(view);
        } else {
            View view = mInflater.inflate(R.layout.row_ab_target_sector, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder vh = (FooterViewHolder) holder;

            vh.footerTextView.setText(context.getString(R.string.missing_device));
            vh.bind();
        } else if (holder instanceof  GroupViewHolder){
            GroupViewHolder vh = (GroupViewHolder) holder;
            vh.bind(groups.get(position), position);
        } else if (holder instanceof TitleViewHolder) {
            TitleViewHolder vh = (TitleViewHolder) holder;
            vh.bind(position);
        } else if (holder instanceof ViewHolder) {
            // Sector positions start after the group rows and the title row; with 2 groups,
            // position 3 maps to targetList index 3 - (2 + 1) = 0. When targetList is null or
            // empty, getItemCount still adds one row, its get throws, and the catch logs it.
            try {
                int offset = groups != null ? groups.size() : 0;
                ABTargetSector.Metadata m = targetList.get(position - (offset + 1));
                ViewHolder vh = (ViewHolder) holder;
                vh.bind(m, position);
            } catch (Exception exp) {
                Log.e(TAG, "onBindViewHolder: " + exp.toString());
            }
        }
    }

    /**
     * Count is groups + 1 title + sectors, with at least one row after the title; for example 2
     * groups and 3 sectors give 2 + 1 + 3 = 6, and 2 groups with no sectors give 4.
     */
    @Override
    public int getItemCount() {
        int totalItemCount = 0;

        // Groups + Title
        totalItemCount += (groups != null ? groups.size() : 0) + 1;

        // Sectors/Targets
        totalItemCount += (targetList == null || targetList.isEmpty()) ? 1 : targetList.size();

        return totalItemCount;
    }

    /**
     * Follows the same layout as getItemCount: group rows first, then the title at index
     * groups.size(), then item or footer types. With 2 groups and 3 sectors, positions 0 and 1 are
     * groups, 2 is the title, 3 and 4 are items, and 5 is the footer type, which
     * onCreateViewHolder still builds as a sector row and onBindViewHolder binds to targetList
     * index 2.
     */
    @Override
    public int getItemViewType(int position) {
        int groupsOffset = 0;
        if(groups != null) {
            if (position < groups.size()) return VIEW_TYPE_GROUP;
            groupsOffset = groups.size();
        }
        if (position == groupsOffset) return VIEW_TYPE_SECTORTITLE;
        if (targetList != null && position < (groupsOffset + targetList.size())) return VIEW_TYPE_ITEM;
        return VIEW_TYPE_FOOTER;

    }


    /**
     * Row for one group: shows its name, path and its sector and target counts, and opens the
     * group on a tap.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder {

        private TextView proName, sectorCount, targetCount, tv_guid;
        private LinearLayout mainRow;
        private ImageView iv_delete, iv_edit;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            mainRow = itemView.findViewById(R.id.ll_graph_profile);
            proName = itemView.findViewById(R.id.tv_proname);
            sectorCount = itemView.findViewById(R.id.tv_sectorCount);
            targetCount = itemView.findViewById(R.id.tv_targetCount);
            iv_edit = itemView.findViewById(R.id.iv_edit_sector);
            iv_delete = itemView.findViewById(R.id.iv_delete_sector);
            tv_guid = itemView.findViewById(R.id.tv_guid);
        }

        /**
         * Listeners are rebuilt on each bind because each lambda captures the group bound now; a
         * recycled holder would otherwise act on an earlier group.
         */
        public void bind(ABSectorSelectorManager.TargetGroup group, int position) {
            proName.setText(group.name);
            tv_guid.setText(group.path);
            sectorCount.setText(String.format("%d", group.sectors));
            targetCount.setText(String.format("%d", group.targets));
            mainRow.setOnClickListener( new HapticOnClickListener((View v) -> {
                setPath(group.path);
            }));
            // After the callback is asked to delete the group, the view returns to the ungrouped
            // level instead of staying inside that group's path.
            iv_delete.setOnClickListener(new HapticOnClickListener((View v) -> {
                callback.deleteTargetGroup(group.path);
                setPath(null);
            }));

            iv_edit.setOnClickListener(new HapticOnClickListener((View v) -> {
                callback.editTargetGroup(group.path);
            }));

        }
    }

    /**
     * Header between group rows and sector rows; its buttons are wired once in the constructor
     * because they use only adapter state read at click time, not the bound position.
     */
    class TitleViewHolder extends RecyclerView.ViewHolder{

        private TextView title ;
        private LinearLayout mainRow;
        private ImageView back, sort, export;
        public TitleViewHolder(@NonNull View itemView) {
            super(itemView);
            mainRow = itemView.findViewById(R.id.ll_graph_profile);
            title = itemView.findViewById(R.id.tv_groupName);
            sort = itemView.findViewById(R.id.iv_sort);
            export = itemView.findViewById(R.id.iv_export);
            back = itemView.findViewById(R.id.iv_back);

            back.setOnClickListener(new HapticOnClickListener((View v) -> {
                setPath(null);
            }));
            sort.setOnClickListener(new HapticOnClickListener((View v)->{
                // Passes the adapter's list as it stands when clicked, so after a refresh sort
                // receives the reloaded list.
                callback.sortSectors(targetList);
            }));
            export.setOnClickListener(new HapticOnClickListener((View v)->{
                callback.exportSectors();
            }));
        }

        public void bind(int position) {
            // Inside a group the title shows the path and a back button that returns to the top;
            // at the top level, which is a null or empty path, the button is hidden.
            if(path != null && !path.isEmpty()) {
                back.setVisibility(View.VISIBLE);
                title.setText(path);
            } else {
                title.setText("Ungrouped");
                back.setVisibility(View.GONE);
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView proName, tv_guid, activeText;
        private LinearLayout mainRow;
        private ImageView iv_delete, iv_edit;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mainRow = itemView.findViewById(R.id.ll_graph_profile);
            proName = itemView.findViewById(R.id.tv_proname);
            activeText = itemView.findViewById(R.id.tv_active_text);
            iv_edit = itemView.findViewById(R.id.iv_edit_sector);
            iv_delete = itemView.findViewById(R.id.iv_delete_sector);
            tv_guid = itemView.findViewById(R.id.tv_guid);
        }

        /**
         * Each visibility is set in both branches because a recycled holder keeps the state left
         * by its previous sector.
         */
        public void bind(ABTargetSector.Metadata m, int position) {
            proName.setText(m.name);
            tv_guid.setText(m.id);
            if(activeGuid.equals(m.id)) {
                activeText.setVisibility(View.VISIBLE);
            } else {
                activeText.setVisibility(View.GONE);
            }
            // The edit and delete buttons are hidden for the sector whose id is "default", so
            // neither action is offered for it.
            if (m.id.equals("default")) {
                iv_edit.setVisibility(View.GONE);
                iv_delete.setVisibility(View.GONE);
            } else {
                iv_edit.setVisibility(View.VISIBLE);
                iv_delete.setVisibility(View.VISIBLE);
            }
            mainRow.setOnClickListener(new HapticOnClickListener((View v) -> {
                callback.setActiveTargetSector(m.id);


            }));
            iv_delete.setOnClickListener(new HapticOnClickListener((View v) -> {
                callback.deleteTargetSector(m.id);
            }));
            iv_edit.setOnClickListener(new HapticOnClickListener((View v) -> {
                // Edit looks up the full sector by id in the manager rather than passing the
                // metadata row.
                callback.editTargetSector(manager.getSectorById(m.id));
            }));
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        LinearLayout row;
        TextView footerTextView;

        FooterViewHolder(View itemView) {
            super(itemView);
            footerTextView = (TextView) itemView.findViewById(R.id.tv_end_of_text);
            row = itemView.findViewById(R.id.ll_missing_device);
        }

        public void bind() {
            row.setOnClickListener(new HapticOnClickListener((View v) -> {

            }));
        }
    }


}
