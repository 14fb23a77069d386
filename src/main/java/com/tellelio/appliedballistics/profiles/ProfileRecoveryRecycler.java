/*
 * Adapts a list of older-format firearm profiles for a RecyclerView and shows each one as a card
 * of read-only fields. The activity hands over the list through setOGProfiles. For each row,
 * onBindViewHolder passes the profile to ViewHolder.bind. bind converts it through the shared
 * OGProfileManager into Gun objects and writes their sight, bullet and weapon values into the
 * card's text views. Numeric values go through FieldFormatter.Update. Coded values such as units,
 * twist direction and atmosphere standard become localized strings taken from the context.
 */
package com.tellelio.appliedballistics.profiles;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.ogModels.OGFirearmProfile;
import com.tellelio.appliedballistics.ogModels.OGProfileManager;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.profile.Bullet;
import com.telradex.common.model.profile.Gun;
import com.telradex.common.model.profile.Sight;
import com.telradex.common.model.profile.Weapon;
import com.telradex.common.units.FieldFormatter;

import java.util.List;
import java.util.Locale;

public class ProfileRecoveryRecycler extends RecyclerView.Adapter<ProfileRecoveryRecycler.ViewHolder> {

    private static final String TAG = "ProfileRecoveryRecycler";

    private final LayoutInflater mInflater;
    /**
     * This is null until setOGProfiles is first called; getItemCount treats null as zero rows, so
     * nothing is bound before then.
     */
    private List<OGFirearmProfile> profiles;
    /**
     * Used in bind to convert each old profile; it is the same manager the activity reads its list
     * from.
     */
    private OGProfileManager ogpm;
    /**
     * Package-private and read by the inner ViewHolder to resolve the yes/no, unit, direction and
     * atmosphere strings.
     */
    Context context;

    // data is passed into the constructor
    public ProfileRecoveryRecycler(Context context, OGProfileManager ogpm) {
        // The inflater is built once here and reused for every card created in onCreateViewHolder.
        this.mInflater = LayoutInflater.from(context);
        this.ogpm = ogpm;
        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the card itself; passing parent
        // still lets the card's layout params be resolved against it.
        View view = mInflater.inflate(R.layout.profile_recovery_card, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Any exception from the list lookup or from bind is only logged. The rest of the list
        // still binds, and this row keeps whatever text its recycled views already held.
        try {
            OGFirearmProfile profile = profiles.get(position);
            holder.bind(profile);
        } catch (Exception ex) {
            Log.e(TAG, "onBindViewHolder: " + ex.toString());
        }
    }

    // total number of profiles
    @Override
    public int getItemCount() {
        return profiles == null ? 0 : profiles.size();
    }

    /**
     * The reference is stored as given, not copied, so any later change the caller makes to that
     * list shows up on the next bind.
     */
    public void setOGProfiles(List<OGFirearmProfile> profiles) {
        this.profiles = profiles;
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * There is one view per shown field, each looked up once in the constructor so that
         * binding never searches the layout again.
         */
        private TextView
                tv_field_zh,
                tv_field_zo,
                tv_wind_adj_unit,
                tv_ele_adj_unit,
                tv_sight_ffp,
                tv_zero_atm_enabled,
                tv_powder_temp,
                tv_recovery_bd,
                tv_recovery_bc,
                tv_drag_model,
                tv_recovery_bl,
                tv_recovery_bw,
                tv_calibration_enabled,
                tv_atmos_std,
                tv_sight_true_mag,
                tv_sight_low_mag,
                tv_sight_high_mag,
                tv_twist_rate,
                tv_recovery_mv,
                tv_recovery_mv_var,
                tv_lead_adjustment,
                tv_sight_offset,
                tv_calibrated_mv,
                tv_zero_range,
                tv_twist_direction,
                tv_ele_graduation,
                tv_sight_reticle,
                tv_wind_graduation,
                tv_applied_calibration,
                tv_correction_factor,
                tv_pro_name,
                tv_sight_height,
                tv_ammo_name,
                tv_notes;

        private View profileCard;

        /**
         * Every field is resolved against this card's own view tree v, so each holder writes only
         * to its own card.
         */
        public ViewHolder(View v) {
            super(v);
            profileCard = v;

            tv_pro_name = v.findViewById(R.id.tv_pro_name);
            tv_ammo_name = v.findViewById(R.id.tv_ammo_name);
            tv_correction_factor = v.findViewById(R.id.tv_correction_factor);
            tv_ele_adj_unit = v.findViewById(R.id.tv_ele_adj_unit);
            tv_ele_graduation = v.findViewById(R.id.tv_ele_graduation);
            tv_wind_adj_unit = v.findViewById(R.id.tv_wind_adj_unit);
            tv_wind_graduation = v.findViewById(R.id.tv_wind_graduation);
            tv_lead_adjustment = v.findViewById(R.id.tv_lead_adjustment);
            tv_sight_ffp = v.findViewById(R.id.tv_sight_ffp);
            tv_sight_height = v.findViewById(R.id.tv_sight_height);
            tv_sight_high_mag = v.findViewById(R.id.tv_sight_high_mag);
            tv_sight_low_mag = v.findViewById(R.id.tv_sight_low_mag);
            tv_sight_true_mag = v.findViewById(R.id.tv_sight_true_mag);
            tv_sight_offset = v.findViewById(R.id.tv_sight_offset);
            tv_sight_reticle = v.findViewById(R.id.tv_sight_reticle);
            tv_twist_direction = v.findViewById(R.id.tv_twist_direction);
            tv_twist_rate = v.findViewById(R.id.tv_twist_rate);
            tv_applied_calibration = v.findViewById(R.id.tv_applied_calibration);
            tv_atmos_std = v.findViewById(R.id.tv_atmos_std);
            tv_recovery_bd = v.findViewById(R.id.tv_recovery_bd);
            tv_recovery_bl = v.findViewById(R.id.tv_recovery_bl);
            tv_recovery_bw = v.findViewById(R.id.tv_recovery_bw);
            tv_calibration_enabled = v.findViewById(R.id.tv_calibration_enabled);
            tv_calibrated_mv = v.findViewById(R.id.tv_calibrated_mv);
            tv_drag_model = v.findViewById(R.id.tv_drag_model);
            tv_recovery_bc = v.findViewById(R.id.tv_recovery_bc);
            tv_recovery_mv_var = v.findViewById(R.id.tv_recovery_mv_var);
            tv_recovery_mv = v.findViewById(R.id.tv_recovery_mv);
            tv_powder_temp = v.findViewById(R.id.tv_powder_temp);
            tv_field_zo = v.findViewById(R.id.tv_field_zo);
            tv_field_zh = v.findViewById(R.id.tv_field_zh);
            tv_zero_range = v.findViewById(R.id.tv_zero_range);
            tv_notes = v.findViewById(R.id.tv_notes);
            tv_zero_atm_enabled = v.findViewById(R.id.tv_zero_atm_enabled);
        }

        /**
         * Converts the old profile into a list of Gun objects through ogpm, then fills the card
         * from each Gun in list order; every Gun writes to the same set of views.
         */
        public void bind(OGFirearmProfile oldProfile) {
            List<Gun> abprofiles = ogpm.FirearmToABProfile(oldProfile);


            for (Gun gp : abprofiles) {
                new GunProfile();
                // Sight, bullet and weapon are fetched once per Gun and feed every field below.
                Sight sight = gp.getSight();
                Bullet bullet = gp.getBullet();
                Weapon weapon = gp.getWeapon();

                tv_pro_name.setText(gp.getName());
                // Each FieldFormatter.Update call in this method passes the same 27 as its last
                // argument; only the value and the target view change.
                FieldFormatter.Update(tv_recovery_bd, bullet.getBD(), 27);
                FieldFormatter.Update(tv_recovery_bl, bullet.getBL(), 27);
                FieldFormatter.Update(tv_recovery_bw, bullet.getBW(), 27);

                FieldFormatter.Update(tv_twist_rate, weapon.getBt(), 27);
                // Shows the raw drag code as a plain integer, formatted with Locale.US so the
                // digits are not localized.
                tv_drag_model.setText(String.format(Locale.US, "%d", bullet.getDC()));
                // FirearmToABProfile gives the new codes: 2 = MOA, 3 = SMOA, anything else = MRAD
                if (sight.getEUnits() == 2) {
                    tv_ele_adj_unit.setText(context.getString(com.telradex.common.R.string.units_moa));
                } else if (sight.getEUnits() == 3) {
                    tv_ele_adj_unit.setText(context.getString(com.telradex.common.R.string.ct_SMOA));
                } else {
                    tv_ele_adj_unit.setText(context.getString(com.telradex.common.R.string.ct_MRAD));
                }
                // The bullet still holds the old file's drag code: 1 names its G1 and 7 its G7.
                double bc = bullet.getDC() == 1 ? bullet.getG1() : bullet.getDC() == 7 ? bullet.getG7() : bullet.getBC();
                FieldFormatter.Update(tv_recovery_bc, bc, 27);
                FieldFormatter.Update(tv_recovery_mv, weapon.getMv(), 27);
                FieldFormatter.Update(tv_zero_range, weapon.getZr(), 27);

                tv_notes.setText(bullet.getNOTES());

                FieldFormatter.Update(tv_field_zh, sight.getZh(), 27);
                FieldFormatter.Update(tv_field_zo, sight.getZo(), 27);
                // Boolean flags on this card are shown as the localized yes or no string rather
                // than true/false.
                tv_zero_atm_enabled.setText(weapon.getEnableZeroAtmosphere() ? context.getString(R.string.yes) : context.getString(R.string.no));
                // Twist direction is taken from the twist value itself: anything below 1, such as
                // 0, 0.5 or a negative number, shows left, and 1 or more shows right.
                if (weapon.getBt() < 1) {
                    tv_twist_direction.setText(context.getString(R.string.left));
                } else {
                    tv_twist_direction.setText(context.getString(R.string.right));
                }

                tv_ammo_name.setText(bullet.getDESCRIPTION());
                FieldFormatter.Update(tv_recovery_bc, bc, 27);
                FieldFormatter.Update(tv_sight_height, sight.getShi(), 27);
                FieldFormatter.Update(tv_correction_factor, sight.getElevationCorrectionFactor(), 27);
                FieldFormatter.Update(tv_wind_graduation, sight.getWindageTurretGrad(), 27);
                FieldFormatter.Update(tv_ele_graduation, sight.getElevationTurretGrad(), 27);
                // Windage units use a different code set from elevation above: 0 shows MOA, 1
                // shows SMOA and any other value shows MRAD.
                if (sight.getWUnits() == 0) {
                    tv_wind_adj_unit.setText(context.getString(com.telradex.common.R.string.units_moa));
                } else if (sight.getWUnits() == 1) {
                    tv_wind_adj_unit.setText(context.getString(com.telradex.common.R.string.ct_SMOA));
                } else {
                    tv_wind_adj_unit.setText(context.getString(com.telradex.common.R.string.ct_MRAD));
                }

                // Lead units follow the same 0/1/other mapping as windage, not the elevation
                // codes.
                if (sight.getLeadUnit() == 0) {
                    tv_lead_adjustment.setText(context.getString(com.telradex.common.R.string.units_moa));
                } else if (sight.getLeadUnit() == 1) {
                    tv_lead_adjustment.setText(context.getString(com.telradex.common.R.string.ct_SMOA));
                } else {
                    tv_lead_adjustment.setText(context.getString(com.telradex.common.R.string.ct_MRAD));
                }

                FieldFormatter.Update(tv_powder_temp, bullet.getPowderTemp(), 27);
                FieldFormatter.Update(tv_recovery_mv_var, bullet.getMVTempSensitivity(), 27);

                // Only the reticle name is guarded, so a failure here is swallowed and the
                // remaining sight fields below are still filled.
                try {
                    tv_sight_reticle.setText(sight.getName());
                } catch (Exception ex) {
                    // reticle name is left unset if it can't be read
                }

                FieldFormatter.Update(tv_sight_high_mag, sight.getReticleHighMagnification(), 27);
                FieldFormatter.Update(tv_sight_low_mag, sight.getReticleLowMagnification(), 27);
                FieldFormatter.Update(tv_sight_true_mag, sight.getReticleTrueMagnification(), 27);
                tv_sight_ffp.setText(sight.getFirstFocalPlane() ? context.getString(R.string.yes) : context.getString(R.string.no));
                FieldFormatter.Update(tv_sight_offset, sight.getSightOffset(), 27);
                tv_calibration_enabled.setText(bullet.getCalibrationEnabled() ? context.getString(R.string.yes) : context.getString(R.string.no));
                // The calibrated velocity is shown whether or not calibration is enabled.
                FieldFormatter.Update(tv_calibrated_mv, bullet.getCalcedMV(), 27);
                // atmosphere standard 1 = ICAO, otherwise ASM
                if (weapon.getAtmosphereStd() == 1) {
                    tv_atmos_std.setText(context.getString(R.string.icao));
                } else {
                    tv_atmos_std.setText(context.getString(R.string.asm));
                }
            }
        }
    }

}
