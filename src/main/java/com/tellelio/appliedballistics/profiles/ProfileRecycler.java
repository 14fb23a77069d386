/*
 * Adapts a list of gun profiles into RecyclerView cards. Each card shows name, bullet text, BC, MV
 * and three more formatted values, plus sync and option controls. onCreateViewHolder inflates a
 * card and ViewHolder.bind fills it from one profile. Click listeners set in bind route actions
 * back through the ProfileListCallback rc, the LocalProfileManager pm, or an editor Intent. Two
 * adapter-wide flags, displaySyncIcon and deviceDetailsSaved, decide for every row whether the
 * sync status and sync-selection icons appear. bind reads profileData, context, rc and pm, none of
 * which the constructor sets, so they must be assigned before rows are bound.
 */
package com.tellelio.appliedballistics.profiles;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.ProfileListCallback;
import com.tellelio.appliedballistics.managers.DeviceSyncManager;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.tellelio.appliedballistics.speedtracker.SpeedtrackerManager;
import com.telradex.common.BulletLibrary;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;
import com.telradex.common.units.FieldFormatter;

import java.util.List;

/**
 * Every row shares the same callback, context and managers, so state changed through them, such as
 * the active profile or a deletion, shows up only after the host refreshes the list.
 */
public class ProfileRecycler extends RecyclerView.Adapter<ProfileRecycler.ViewHolder> {
    private static final String TAG = "ProfileRecycler";
    /**
     * A null list is allowed and shows as zero rows. Each element is cast to GunProfile when
     * bound.
     */
    List<Profile> profileData;

    private final LayoutInflater mInflater;
    ProfileListCallback rc;
    Context context;
    BulletLibrary bulletLibrary;
    LocalProfileManager pm;
    PreferencesManager prefs;
    SpeedtrackerManager speedtrackerManager;
    DeviceSyncManager deviceSyncManager;

    /**
     * Only stored at construction or through setDisplaySyncIcon, and read fresh in each bind.
     * Changing it affects a card only when that card is next bound.
     */
    private boolean displaySyncIcon = false;
    /**
     * Combined with displaySyncIcon: the corner radio icon needs both to be true.
     */
    private boolean deviceDetailsSaved = false;

    // data is passed into the constructor
    public ProfileRecycler(Context context, SpeedtrackerManager speedtrackerManager, DeviceSyncManager deviceSyncManager,
                            boolean displaySyncIcon, boolean deviceDetailsSaved) {
        // The inflater is built from the given context here, but the context field itself is left
        // for the caller to assign.
        this.mInflater = LayoutInflater.from(context);
        this.speedtrackerManager=speedtrackerManager;
        this.deviceSyncManager=deviceSyncManager;
        this.displaySyncIcon=displaySyncIcon;
        this.deviceDetailsSaved=deviceDetailsSaved;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.profile_card, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view holder
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // Any exception while binding, such as a non-GunProfile element or an unset field, is
            // logged and leaves the recycled card showing whatever it held before.
            holder.bind(profileData.get(position));
        }
        catch(Exception ex){
            Log.e(TAG, "onBindViewHolder: " + ex.toString());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Guards the null list so the RecyclerView can ask for a count before data is attached.
        if(profileData == null)
            return 0;
        return profileData.size();
    }


    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder {

        private View profileCard;
        private TextView tv_pro_name;
        private ImageView iv_pro_sync_status;
        private ImageView iv_corner_image;
        private TextView tv_bullet_desc;
        private TextView tv_bc;
        private TextView tv_mv;
        private TextView tv_bc_unit;
        private TextView tv_mv_unit;
        private TextView tv_has_dsf;
        private TextView tv_has_mvtemp;
        private TextView tv_use_mvtemp;
        private TextView val1;
        private TextView val1_unit;
        private TextView val2;
        private TextView val2_unit;
        private TextView val3;
        private TextView val3_unit;
        private LinearLayout ll_see_more;
        private ImageView iv_see_more;
        private ImageView iv_options_active;
        private LinearLayout ll_see_more_data_group;
        private TextView tv_see_more;
        private ImageView iv_profile_edit;
        private ImageView iv_profile_promote;
        private ImageView hasSpeedtracker;
        /**
         * Per-holder expand state for the "see more" section. bind resets it because a recycled
         * holder may arrive expanded from another profile.
         */
        private boolean isShowing = false;

        public ViewHolder(final View itemView) {
            super(itemView);
            profileCard = itemView;
            tv_pro_name = itemView.findViewById(R.id.tv_pro_name_card);
            iv_pro_sync_status = itemView.findViewById(R.id.iv_pro_sync_status);
            iv_corner_image = itemView.findViewById(R.id.iv_corner_image);
            tv_bullet_desc = itemView.findViewById(R.id.tv_bullet_desc);
            tv_bc = itemView.findViewById(R.id.tv_bc);
            tv_mv = itemView.findViewById(R.id.tv_mv);
            tv_has_dsf = itemView.findViewById(R.id.tv_has_dsf);
            tv_has_mvtemp = itemView.findViewById(R.id.tv_has_mvtemp);
            tv_use_mvtemp = itemView.findViewById(R.id.profile_card_use_mvtemp);
            val1 = itemView.findViewById(R.id.val1);
            val2 = itemView.findViewById(R.id.val2);
            val3 = itemView.findViewById(R.id.val3);
            ll_see_more = itemView.findViewById(R.id.ll_see_more);
            iv_see_more = itemView.findViewById(R.id.iv_see_more);
            iv_options_active = itemView.findViewById(R.id.iv_options_active);
            ll_see_more_data_group = itemView.findViewById(R.id.ll_see_more_data_group);
            tv_see_more = itemView.findViewById(R.id.tv_see_more);
            hasSpeedtracker = itemView.findViewById(R.id.tv_has_speedtracker);

            tv_bc_unit = itemView.findViewById(R.id.tv_bc_unit);
            tv_mv_unit = itemView.findViewById(R.id.tv_mv_unit);
            val1_unit = itemView.findViewById(R.id.val1_unit);
            val2_unit = itemView.findViewById(R.id.val2_unit);
            val3_unit = itemView.findViewById(R.id.val3_unit);
            iv_profile_edit = itemView.findViewById(R.id.iv_profile_edit);
            iv_profile_promote = itemView.findViewById(R.id.iv_profile_promote);

        }

        public void bind(Profile profile) {

            // Precondition: the list holds only GunProfile objects, or this cast throws and the
            // row is skipped by the catch in onBindViewHolder.
            GunProfile gp = (GunProfile) profile;

            tv_pro_name.setText(gp.pro);

            if(displaySyncIcon) {
                iv_pro_sync_status.setVisibility(View.VISIBLE);
                // A non-null last-sync record for the current rangefinder name shows the synced
                // icon. Null means the profile has never been synced to it, so the "sync required"
                // icon is shown.
                if (deviceSyncManager.getLastSync(gp, BluetoothLeService.rangefinderName) != null) {
                    iv_pro_sync_status.setImageResource(R.drawable.ic_sync);
                } else {
                    iv_pro_sync_status.setImageResource(R.drawable.ic_sync_required);
                }
            }else{
                iv_pro_sync_status.setVisibility(View.GONE);
            }

            // Bullet text comes from the callback, so rc must be set before any row binds.
            tv_bullet_desc.setText(rc.getBulletText(profile));

            // The numeric code passed to FieldFormatter selects the field's formatting. The same
            // code is passed to UpdateUnits so the value and its unit label stay consistent.
            FieldFormatter.Update(tv_bc, gp.bc, 13);

            // A compromised BC is drawn in red, any other in grey (white in the dark theme).
            if (gp.isBCCompromised()) {
                tv_bc.setTextColor(context.getColor(R.color.ab_red_60));
            }
            else {
                tv_bc.setTextColor(context.getColor(R.color.c_50_white));
            }

            // UpdateUnits writes the unit text first, and the next line upper-cases it. Swapping
            // the two lines would upper-case stale text.
            FieldFormatter.UpdateUnits(tv_bc_unit, 13, (double)gp.dc);
            tv_bc_unit.setText(tv_bc_unit.getText().toString().toUpperCase());

            // With MV-temperature in use, the card shows the MV computed for the current
            // Preferences.temperature rather than the stored gp.mv, so the number can change with
            // temperature without the profile changing.
            FieldFormatter.Update(tv_mv, gp.useMVTemp() ? gp.getMV(Preferences.temperature) : gp.mv, 9);
            FieldFormatter.UpdateUnits(tv_mv_unit, 9, gp.getMV());
            tv_mv_unit.setText(tv_mv_unit.getText().toString().toUpperCase());
            if (gp.hasDSF()) {
                tv_has_dsf.setVisibility(View.VISIBLE);
            }
            else {
                tv_has_dsf.setVisibility(View.GONE);
            }
            // Two badges, at most one shown. "Has MV temp" appears when data exists but is unused,
            // and "use MV temp" replaces it when it is in use. Both are hidden with no data.
            if (gp.hasMVTemp()) {
                tv_has_mvtemp.setVisibility(View.VISIBLE);
                if (gp.useMVTemp()) {
                    tv_has_mvtemp.setVisibility(View.GONE);
                    tv_use_mvtemp.setVisibility(View.VISIBLE);
                }
                else {
                    tv_has_mvtemp.setVisibility(View.VISIBLE);
                    tv_use_mvtemp.setVisibility(View.GONE);
                }
            }
            else {
                tv_has_mvtemp.setVisibility(View.GONE);
                tv_use_mvtemp.setVisibility(View.GONE);
            }

            // Any nonzero override MV, positive or negative, shows the speed-tracker badge.
            // Exactly zero hides it.
            if(gp.getOverrideMV()!=0){
                hasSpeedtracker.setVisibility(View.VISIBLE);
            }else{
                hasSpeedtracker.setVisibility(View.GONE);
            }

            // The three extra values are each formatted and their units upper-cased in the same
            // three-step pattern as BC and MV.
            FieldFormatter.Update(val1, gp.zr, 7);
            FieldFormatter.UpdateUnits(val1_unit, 7, gp.zr);
            val1_unit.setText(val1_unit.getText().toString().toUpperCase());

            FieldFormatter.Update(val2, gp.shi, 8);
            FieldFormatter.UpdateUnits(val2_unit, 8, gp.shi);
            val2_unit.setText(val2_unit.getText().toString().toUpperCase());

            FieldFormatter.Update(val3, gp.bt, 18);
            FieldFormatter.UpdateUnits(val3_unit, 18, gp.bt);
            val3_unit.setText(val3_unit.getText().toString().toUpperCase());

            // Collapses the extra section on every bind so a recycled, expanded holder does not
            // show another profile's card expanded.
            ll_see_more_data_group.setVisibility(View.GONE);
            isShowing = false;
            tv_see_more.setText(context.getString(R.string.subtitle_see_more));
            iv_see_more.setImageResource(R.drawable.ic_arrow_down_dark);
            // Toggles isShowing and swaps visibility, label and arrow together, so the three
            // always agree with the flag.
            ll_see_more.setOnClickListener(new HapticOnClickListener(view -> {
                isShowing = !isShowing;
                if (isShowing) {
                    ll_see_more_data_group.setVisibility(View.VISIBLE);
                    tv_see_more.setText(context.getString(R.string.subtitle_see_less));
                    iv_see_more.setImageResource(R.drawable.ic_arrow_up_dark);
                }
                else {
                    ll_see_more_data_group.setVisibility(View.GONE);
                    tv_see_more.setText(context.getString(R.string.subtitle_see_more));
                    iv_see_more.setImageResource(R.drawable.ic_arrow_down_dark);
                }
            }));



            // ellipsis for profile options
            iv_options_active.setOnClickListener(new HapticOnClickListener(view -> {

                // Anchors the options menu to the tapped ellipsis view.
                PopupMenu popup = new PopupMenu(context, view);
                popup.getMenuInflater()
                        .inflate(R.menu.profile_options, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Actions are chosen by comparing the item's title text to string
                        // resources. Renaming a menu title without matching the resource would
                        // make that item do nothing.
                        String s = item.getTitle().toString();
                        if (s.equalsIgnoreCase(context.getString(R.string.menu_view_profile))) {
                            Intent myIntent = new Intent(context, ProfileEditorActivity.class);
                            // The editor receives only the profile's guid and must look the
                            // profile up itself.
                            myIntent.putExtra("KEY_PROFILE_GUID", gp.guid);
                            ContextCompat.startActivity(context, myIntent, null);
                        }
                        else if (s.equals(context.getString(R.string.menu_duplicate))) {
                            rc.duplicateProfile(gp);
                        }
                        else if (s.equalsIgnoreCase(context.getString(R.string.menu_export)))
                        {
                            rc.createQRCode(gp);
                        }
                        else if (s.equalsIgnoreCase(context.getString(R.string.menu_set_active_profile)))
                        {
                            // Sets the active profile, then forces a refresh so the list redraws
                            // to match. The same pair runs from the promote icon below.
                            rc.setProfileActive(gp);
                            rc.forceRefresh();
                        }
                        else if (s.equalsIgnoreCase(context.getString(R.string.menu_delete_profile)))
                        {
                            // Deletion is offered only when the profile count is not exactly one.
                            // With a single profile, choosing delete does nothing and no dialog
                            // appears.
                            if (LocalProfileManager.getProfiles().size() != 1) // don't delete last one
                            {
                                String title = gp.pro;

                                // Removal waits for the confirmation dialog. Nothing is changed if
                                // the user declines.
                                Dialogs.create_confirmation_dialog(context, title, context.getString(R.string.confirm_delete), "Delete", new OnPopupFinished() {
                                    @Override
                                    public void ValueChanged(int rc) {
                                        // The callback parameter named rc shadows the adapter's rc
                                        // field. Here it is the dialog result, and 1 means
                                        // confirmed.
                                        if (rc == 1)
                                        {
                                            pm.removeProfile(gp);
                                            pm.saveProfiles();
                                            // Qualified with ProfileRecycler.this to reach the
                                            // callback field past the shadowing parameter. The
                                            // list is refreshed after the profiles are removed and
                                            // saved.
                                            ProfileRecycler.this.rc.forceRefresh();
                                        }
                                    }
                                });
                            }
                        }

                        // Returns false for every item, reporting the click as not consumed.
                        return false;
                    }
                });

                popup.show();
            }));

            //corner image

            ///Checks if device details are saved. If so display the "sync" icon which is really
            ///just radio buttons signifying whether or not to sync that profile. If no device details
            ///are saved, ignore case.
            if(gp.shouldSync)
                iv_corner_image.setImageResource(R.drawable.ic_radio_selected);
            else iv_corner_image.setImageResource(R.drawable.ic_radio);
            // INVISIBLE, not GONE, keeps the corner icon's space so card layout does not shift
            // when sync selection is unavailable.
            if(deviceDetailsSaved && displaySyncIcon) {
                iv_corner_image.setVisibility(View.VISIBLE);
            }else { iv_corner_image.setVisibility(View.INVISIBLE); }
            // Flips shouldSync on the in-memory profile and redraws the radio icon. This listener
            // does not save the profiles itself.
            iv_corner_image.setOnClickListener(new HapticOnClickListener(view -> {
                //toggle
                gp.shouldSync = !gp.shouldSync;
                if(gp.shouldSync)
                    iv_corner_image.setImageResource(R.drawable.ic_radio_selected);
                else iv_corner_image.setImageResource(R.drawable.ic_radio);
            }));


            // Same editor launch as the "view profile" menu item, keyed by the profile guid.
            iv_profile_edit.setOnClickListener(new HapticOnClickListener(view -> {
                Intent myIntent = new Intent(context, ProfileEditorActivity.class);
                myIntent.putExtra("KEY_PROFILE_GUID", gp.guid);
                ContextCompat.startActivity(context, myIntent, null);
            }));

            // Shortcut for the "set active profile" menu action: marks this profile active, then
            // refreshes.
            iv_profile_promote.setOnClickListener(new HapticOnClickListener(view -> {
                rc.setProfileActive(gp);
                rc.forceRefresh();
            }));
        }
    }

    /**
     * Only stores the flag and does not redraw. Cards already on screen change only once the
     * adapter rebinds them.
     */
    public void setDisplaySyncIcon(boolean displaySyncIcon) {
        this.displaySyncIcon = displaySyncIcon;
    }
}
