/*
 * Shows a list of gun profiles as rows with a radio-style icon, and lets the user flip each
 * profile's shouldSync flag in place. The caller hands in the list through setProfiles, and the
 * adapter keeps that same list rather than a copy. Each tap therefore changes the caller's profile
 * objects directly, and reading shouldSync from that list afterwards gives the current selection.
 * Each bind sets the icon from the flag and installs a click listener that flips the flag and
 * redraws only that icon.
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
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.telradex.common.model.GunProfile;

import java.util.List;

public class AdvancedProfileSyncRecycler extends RecyclerView.Adapter<AdvancedProfileSyncRecycler.ViewHolder> {

    private static final String TAG = "AdvancedProfileSyncRecycler";

    /**
     * Held by reference and null until setProfiles is called, in which case getItemCount reports
     * zero rows.
     */
    private List<GunProfile> profiles;

    private final LayoutInflater mInflater;

    Context context;

    /**
     * *************************************************************************************************************************************************
     * <p>
     * Profile row for selecting the profiles to be synced
     * <p>
     * [ ] Profile Name
     * <p>
     * ***************************************************************************************************************************************************
     */

    public AdvancedProfileSyncRecycler(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * No notify call is made here, so rows already on screen keep showing the old list until the
     * adapter is refreshed.
     */
    public void setProfiles(List<GunProfile> profiles) {
        this.profiles = profiles;
    }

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
    public void onBindViewHolder(AdvancedProfileSyncRecycler.ViewHolder holder, int position) {
        try {
            // Any exception from the lookup or the bind, such as an index past the end of a list
            // that shrank, is only logged. The row then keeps whatever it showed before.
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


        public void bind(GunProfile profile, int index) {
            proName.setText(profile.pro);
            // The second text line is hidden for every row here, because this adapter shows only
            // the profile name.
            bulletInfo.setVisibility(View.GONE);

            if (profile.shouldSync) {
                iv_selected.setImageResource(R.drawable.ic_radio_selected);
            } else {
                iv_selected.setImageResource(R.drawable.ic_radio);
            }


            // The listener captures this bind's profile, and rebinding replaces it, so a recycled
            // row never flips a profile it used to show. For example, a profile with shouldSync
            // false becomes true and its icon switches to ic_radio_selected without a full rebind.
            mainRow.setOnClickListener(new HapticOnClickListener(V -> {
                profile.shouldSync = !profile.shouldSync;
                if (profile.shouldSync) {
                    iv_selected.setImageResource(R.drawable.ic_radio_selected);
                } else {
                    iv_selected.setImageResource(R.drawable.ic_radio);
                }
            }));
        }
    }

}
