/*
 * Lists gun profiles so the user can pick which ones are plotted on a graph. Each row shows the
 * profile name, a bullet line supplied by GraphsCallback, and a marker and card background that
 * reflect the profile's isInGraph flag. The profile whose guid equals the active guid is forced
 * into the graph on every bind and ignores taps. Other profiles can be toggled only after
 * setCanCompare(true); otherwise a tap asks the callback to show the upgrade modal. Each
 * successful toggle ends with a call to showInGraphChanged.
 */
package com.tellelio.appliedballistics.recyclers;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.GraphsCallback;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Utilities;
import com.telradex.common.model.GunProfile;

import java.util.List;

public class GraphsProfileRecyclerView extends RecyclerView.Adapter<GraphsProfileRecyclerView.ViewHolder> {

    private static final String TAG = "GraphsProfileRecyclerView";

    private List<GunProfile> profiles;
    private LocalProfileManager localProfileManager;

    /**
     * Empty until setActiveProfileGuid is called; bind compares each profile's guid against it
     * with equals.
     */
    private String activeGUID = "";
    /**
     * Set through setCanCompare; while false, no profile other than the active one can be toggled.
     */
    private boolean isElite = false;

    private final LayoutInflater mInflater;

    private GraphsCallback callback;

    Context context;

    /**
     * *************************************************************************************************************************************************
     *
     *  Profile row for selecting the profiles to be predicted on the graph
     *
     *      [ ] Profile Name
     *          Bullet MFG
     *          Bullet Name
     *
     * ***************************************************************************************************************************************************
     */

    public GraphsProfileRecyclerView(Context context, GraphsCallback callback, LocalProfileManager localProfileManager ) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.callback = callback;
        this.localProfileManager = localProfileManager;
    }

    public void setProfiles(List<GunProfile> profiles) {
        this.profiles = profiles;
    }

    public void setCanCompare(boolean isElite) {
        this.isElite = isElite;
    }
    public void setActiveProfileGuid(String guid) { this.activeGUID = guid; }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = mInflater.inflate(R.layout.row_profile_multi_select, parent, false);
        return new ViewHolder(row);
    }

    /**
     * Fill each row with the current index's data
     */
    @Override
    public void onBindViewHolder(GraphsProfileRecyclerView.ViewHolder holder, int position) {
        try {
            holder.bind(profiles.get(position), position);
        } catch (Exception e) {
            Log.e(TAG, "onBindViewHolder: " + e.toString());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        if (profiles == null) {
            return 0;
        } else {
            return profiles.size();
        }
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout mainRow;
        private ImageView iv_selected;
        private TextView proName, bulletInfo;

        public ViewHolder(View itemView) {
            super(itemView);
            mainRow = (LinearLayout) itemView.findViewById(R.id.ll_graph_profile);
            iv_selected = (ImageView) itemView.findViewById(R.id.iv_profile_in_graph);
            proName = (TextView) itemView.findViewById(R.id.tv_proname);
            bulletInfo = (TextView) itemView.findViewById(R.id.tv_bulletInfo);
        }

        public void bind(GunProfile prof, int pos) {
            // Computed once per bind and captured by the click listener, so the tap handler uses
            // the active state as it was at bind time.
            boolean isActiveProfile = prof.guid.equals(activeGUID);

            if (isActiveProfile) {
                // Written into the model itself, so the active profile also reads as in the graph
                // to anyone holding the list.
                prof.isInGraph = true;
            }

            if (prof.isInGraph) {
                iv_selected.setImageDrawable(context.getDrawable(R.drawable.ic_active));
                // The tint is chosen by row position, and the same index sets graphColor when a
                // profile is switched on. The marker therefore matches the profile's graph colour
                // while the row keeps its position.
                iv_selected.setColorFilter(Utilities.getColorByIndex(pos));
                mainRow.setBackgroundResource(R.drawable.profile_active_card);
            } else {
                iv_selected.setImageDrawable(context.getDrawable(R.drawable.ic_inactive));
                iv_selected.setColorFilter(Color.TRANSPARENT);
                mainRow.setBackgroundResource(R.drawable.profile_card);
            }

            proName.setText(prof.pro);
            bulletInfo.setText(callback.getBulletText(prof));

            mainRow.setOnClickListener(new HapticOnClickListener(V -> {
                if (isActiveProfile) {
                    return;
                } else if (!isElite) {
                    callback.displayUpgradeModalFromGraphing();
                    return;
                }

                prof.isInGraph = !prof.isInGraph;

                if (prof.isInGraph) {
                    // graphColor is set only when switching on; switching off leaves the last
                    // colour in the model.
                    prof.graphColor = Utilities.getColorByIndex(pos);
                }

                // Nothing in this listener redraws the row, so the marker and background change
                // only when the row is bound again.
                callback.showInGraphChanged();
            }));
        }
    }

}
