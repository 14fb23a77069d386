/*
 * Migrates legacy firearm profiles from a local database into the profile store held by
 * LocalProfileManager. runProfileUpdater reads every OGFirearmProfile through DbAdapter and
 * expands each with FirearmToABProfile into one Gun per ammo entry. It then flattens each Gun's
 * sight, bullet and weapon parts into a GunProfile, remapping the drag model and filling defaults.
 * It adds the profile without sync unless an equal one is stored under its GUID, and saves the
 * store once per legacy firearm. Each read opens and closes the adapter around a single fetch, and
 * read failures yield false, null or no migration instead of an exception.
 */
package com.tellelio.appliedballistics.ogModels;

import android.content.Context;
import android.database.SQLException;

import com.telradex.common.LocalProfileManager;
import com.telradex.common.Log;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.profile.Bullet;
import com.telradex.common.model.profile.Gun;
import com.telradex.common.model.profile.Sight;
import com.telradex.common.model.profile.Weapon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class OGProfileManager {
    private DbAdapter db;
    private LocalProfileManager pm;
    private Context context;

    /**
     * A SQLException while creating the adapter is swallowed and leaves db null; later reads then
     * fail inside their own catch blocks and report no profiles.
     */
    public OGProfileManager(LocalProfileManager _pm, Context _context) {
        this.pm = _pm;
        this.context = _context;
        try {

            this.db = new DbAdapter(this.context);


        } catch (SQLException e) {

        }
    }

    /**
     * Leaves db and pm null, so reads report no profiles and runProfileUpdater migrates nothing.
     */
    public OGProfileManager() {
    }

    /**
     * True only when the fetch returns a non-empty list; any exception, including a null db, gives
     * false.
     */
    public boolean hasProfiles() {
        try {
            db.openDb();
            ArrayList<OGFirearmProfile> profiles = db.fetchAllFirearmProfiles();
            db.close();
            return (profiles != null && !profiles.isEmpty());
        } catch (Exception x) {

            return false;
        }
    }

    /**
     * Returns the fetched list as is, or null when any step throws.
     */
    public List<OGFirearmProfile> getOGProfiles() {
        try {
            db.openDb();
            ArrayList<OGFirearmProfile> profiles = db.fetchAllFirearmProfiles();
            db.close();
            return profiles;
        } catch (Exception x) {

            return null;
        }
    }

    public void runProfileUpdater() {
        ArrayList<OGFirearmProfile> FirearmProfiles = null;
        try {
            db.openDb();
            FirearmProfiles = db.fetchAllFirearmProfiles();
            db.close();
        } catch (Exception x) {

        }

        // A read failure leaves the list null, which skips the whole migration.
        if (FirearmProfiles != null && !FirearmProfiles.isEmpty()) {
            for (int j = 0; j < FirearmProfiles.size(); j++) {
                OGFirearmProfile fp = FirearmProfiles.get(j);

                //let's roll out all of the guns inside here
                ArrayList<Gun> ABProfiles = null;
                // A firearm with a null ammo list makes FirearmToABProfile throw here, and nothing
                // in this method catches it.
                ABProfiles = FirearmToABProfile(fp);
                for (Gun gp : ABProfiles) {

                    GunProfile pro = new GunProfile();
                    Sight s = gp.getSight();
                    Bullet b = gp.getBullet();
                    Weapon w = gp.getWeapon();
                    pro.guid = gp.getGUID();
                    pro.profileId = gp.getGunProfileID();
                    pro.pro = gp.getName();
                    pro.bd = b.getBD();
                    pro.bl = b.getBL();
                    pro.bw = b.getBW();
                    pro.bt = w.getBt();
                    pro.sd = (int)w.getSd();

                    // The bullet still carries the legacy code copied from the ammo entry: 1
                    // becomes 0, 7 becomes 1, and anything else 10. Both the GunProfile and the
                    // bullet get the new code.
                    if (b.getDC() == 1) {
                        pro.dc = 0;
                        b.setDC(0);
                    } else if (b.getDC() == 7) {
                        pro.dc = 1;
                        b.setDC(1);
                    } else {
                        pro.dc = 10;
                        b.setDC(10);
                    }

                    // FirearmToABProfile has already mapped the sight's units onto the new codes.
                    pro.scopeUnits = s.getEUnits();

                    pro.bc = b.getBC();
                    pro.mv = w.getMv();
                    pro.zr = w.getZr();
                    pro.shi = s.getShi();
                    pro.DC[0] = b.getMACH();
                    pro.DC[1] = b.getCD();
                    pro.dsf = gp.getDsf();
                    pro.vl = gp.getVl();
                    pro.mv_temp = w.getMv_temp();
                    pro.zh = s.getZh();
                    pro.zo = s.getZo();
                    pro.pro_ammo = b.getDESCRIPTION();
                    pro.ssfV = s.getElevationCorrectionFactor();
                    pro.ssfH = s.getWindageCorrectionFactor();
                    pro.notes = b.getNOTES();
                    pro.zpress = w.getZeroPressure();
                    pro.ztemp = w.getZeroTemperature();
                    pro.zhum = w.getZeroHumidity();
                    pro.ammo_id = b.getOriginalID();


                    // sanitizing temps/ssf
                    if (pro.ssfV < 0.5) pro.ssfV = 1.0;
                    // For example, 0.4 is replaced by 1.0, while 0.5 is kept.
                    if (pro.ssfH < 0.5) pro.ssfH = 1.0;
                    if (pro.ztemp == 0) pro.ztemp = 59.0;
                    if (pro.zpress == 0) pro.zpress = 29.92;

                    // two-point muzzle velocity / powder temperature table from the sensitivity
                    if (b.getMVTempSensitivity() > 0 && b.getPowderTemp() >= -60 && b.getPowderTemp() <= 100) {
                        pro.mv_temp[0][0] = b.getPowderTemp();
                        pro.mv_temp[1][0] = pro.mv;
                        pro.mv_temp[0][1] = b.getPowderTemp() + 10;
                        pro.mv_temp[1][1] = pro.mv + (b.getMVTempSensitivity() * 10);
                    }

                    try {
                        if (b.getSSF() != null && !b.getSSF().isEmpty() && b.getSSFMach() != null && !b.getSSFMach().isEmpty()) {

                            // Accepts text such as "[0.9,1.1]", which becomes 0.9 and 1.1. "[]"
                            // leaves one empty string, whose parse throws and is logged. An index
                            // past the end of dsf or vl throws after the earlier entries are
                            // already written.
                            String[] vels = b.getSSF().replace("[", "").replace("]", "").split(",");
                            String[] machs = b.getSSFMach().replace("[", "").replace("]", "").split(",");
                            List<Double> sfs = new ArrayList<Double>();
                            for (String v : vels) {
                                sfs.add(Double.parseDouble(v));
                            }
                            List<Double> ms = new ArrayList<Double>();
                            for (String m : machs) {
                                ms.add(Double.parseDouble(m));
                            }
                            for (int g = 0; g < sfs.size(); g++) {
                                pro.dsf[g] = sfs.get(g);
                            }
                            for (int g = 0; g < ms.size(); g++) {
                                pro.vl[g] = ms.get(g);
                            }


                        }
                    } catch (Exception e) {
                        Log.d("OGPROFILE", "DSF Error " + e.toString());
                        e.printStackTrace();
                    }

                    try {
                        // Any failure applying the curve is ignored, leaving the profile's drag
                        // data as set above.
                        pro.ApplyDragCurve(b.getCD(), b.getMACH());
                    } catch (Exception e) {

                    }

                    try {
                        if (s.getReticleID() != null && !s.getReticleID().isEmpty()) {
                            // Only a numeric reticle string such as "12" sets reticleID; a
                            // non-numeric one throws, is ignored, and leaves the field unchanged.
                            pro.reticleID = (int) Integer.parseInt(s.getReticleID());
                        }
                    } catch (Exception e) {

                    }

                    try {
                        if (gp.getExtra() != null && !gp.getExtra().isEmpty()) {
                            // Each top-level key goes into meta with its value as text; a nested
                            // object or array is stored as its JSON string.
                            JSONObject json = new JSONObject(gp.getExtra());
                            Iterator<?> keys = json.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = json.get(key).toString();
                                pro.meta.put(key, value);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                    // check if already there
                    GunProfile existingPro = (GunProfile) pm.getProfileByGUID(pro.guid);
                    // Adds the profile only when it is not equal to the one already stored under
                    // the same GUID.
                    if (!pro.equals(existingPro)) {

                        pm.addProfileWithoutSync(pro);
                    }
                }
                // Saves once per legacy firearm, after all of its converted guns have been added.
                pm.saveProfiles();
            }
        }


    }


    /**
     * Builds a template Gun from the firearm-level values, then clones it once per ammo entry and
     * fills in the ammo-specific fields. The result always holds at least one Gun.
     */
    public ArrayList<Gun> FirearmToABProfile(OGFirearmProfile FProfile) {
        ArrayList<Gun> profiles = new ArrayList<Gun>();

        Gun template = new Gun();
        template.setLegacyTag(null);
        Sight s = template.getSight();
        Bullet b = template.getBullet();
        Weapon w = template.getWeapon();
        template.setName(FProfile.getName());
        s.setShi(FProfile.getSightHeight());
        s.setSightOffset(FProfile.getSightOffset());
        s.setReticleID(FProfile.getSightReticle());
        s.setFirstFocalPlane(FProfile.isReticleFfp());
        s.setReticleTrueMagnification(FProfile.getSightTrueMagnification());
        s.setReticleLowMagnification(FProfile.getSightLowMagnification());
        s.setReticleHighMagnification(FProfile.getSightHighMagnification());

        // A direction code above 1 negates the twist: twist 10 with direction 2 gives -10, and
        // with direction 0 or 1 it stays 10.
        w.setBt(FProfile.getBarrelTwist() * ((FProfile.getBarrelTwistDir() > 1) ? -1 : 1));

        // map the old unit codes onto the new ones
        if (FProfile.getElevAdjUnit() == 0) {
            s.setEUnits(2);
        } else if (FProfile.getElevAdjUnit() == 1) {
            s.setEUnits(3);
        } else if (FProfile.getElevAdjUnit() == 2) {
            s.setEUnits(1);
        }
        if (FProfile.getWindAdjUnit() == 0) {
            s.setWUnits(2);
        } else if (FProfile.getWindAdjUnit() == 1) {
            s.setWUnits(3);
        } else if (FProfile.getWindAdjUnit() == 2) {
            s.setWUnits(1);
        }

        if (FProfile.getLeadAdjUnit() == 0) {
            s.setLeadUnit(2);
        } else if (FProfile.getLeadAdjUnit() == 1) {
            s.setLeadUnit(3);
        } else if (FProfile.getLeadAdjUnit() == 2) {
            s.setLeadUnit(1);
        }
        s.setElevationTurretGrad(FProfile.getElevTurretGrad());
        s.setWindageTurretGrad(FProfile.getWindTurretGrad());
        s.setElevationCorrectionFactor(FProfile.getCorrectionFactorElev());
        s.setWindageCorrectionFactor(FProfile.getCorrectionFactorWind());
        for (int i = 0; i < FProfile.getAmmoProfiles().size(); i++) {
            OGAmmoProfile ammo = FProfile.getAmmoProfiles().get(i);
            Gun ProfileToCopy = (Gun) template.clone();
            // Each clone gets a fresh random GUID, so the converted profiles of one firearm never
            // share a GUID.
            ProfileToCopy.setGUID(UUID.randomUUID().toString());
            ProfileToCopy.getBullet().setDESCRIPTION(ammo.getName());
            ProfileToCopy.getBullet().setBD(ammo.getDiameter());
            ProfileToCopy.getBullet().setBW(ammo.getWeight());
            ProfileToCopy.getBullet().setBL(ammo.getLength());
            ProfileToCopy.getWeapon().setMv(ammo.getMuzzleVel());
            ProfileToCopy.getWeapon().setZr(ammo.getZeroRange());
            ProfileToCopy.getSight().setZh(ammo.getZeroHeight());
            ProfileToCopy.getSight().setZo(ammo.getZeroOffset());
            ProfileToCopy.getBullet().setPowderTemp((float) ammo.getZeroPowderTemp());
            ProfileToCopy.getWeapon().setEnableZeroAtmosphere(ammo.isZeroAtmosEnabled());
            ProfileToCopy.getWeapon().setZeroPressure(ammo.getZeroPressure());
            ProfileToCopy.getWeapon().setZeroAltitude(ammo.getZeroAltitude());
            ProfileToCopy.getWeapon().setZeroTemperature(ammo.getZeroTemp());
            ProfileToCopy.getWeapon().setZeroHumidity(ammo.getZeroHumidity());
            ProfileToCopy.getWeapon().setAtmosphereStd(ammo.getAtmosStd());
            ProfileToCopy.getBullet().setNOTES(ammo.getNotes());
            ProfileToCopy.getBullet().setDC(ammo.getDragModel());
            // Pressure type 0 marks the zero pressure as absolute; every other type marks it as
            // not absolute.
            ProfileToCopy.getWeapon().setPressureIsAbsolute(ammo.getZeroPressureType() == 0);
            ProfileToCopy.getBullet().setMVTempSensitivity(ammo.getMuzzleVelVarDeg());
            ProfileToCopy.getBullet().setCalibrationEnabled(ammo.isCalibrationEnabled());
            ProfileToCopy.getBullet().setCalcedMV((float) ammo.getCalibratedMuzzleVelocity());
            ProfileToCopy.getBullet().setProductID(Integer.toString(ammo.getBulletID()));
            ProfileToCopy.getBullet().setOriginalID(ammo.getBulletID());


            // The G1 table is the starting default, so a nonzero bullet ID keeps G1 whatever the
            // drag model. With bullet ID 0 and no custom curve, drag model 7 picks G7 and every
            // other model picks G1.
            double[] dragCurveCDs = OGHelper.G1_CDS;
            double[] dragCurveMACHs = OGHelper.MACHS;
            if (ammo.getBulletID() == 0) {
                if (ammo.getDragCurve() == null) {
                    if (ammo.getDragModel() != 7) {
                        dragCurveCDs = OGHelper.G1_CDS;
                        dragCurveMACHs = OGHelper.MACHS;
                    } else {
                        dragCurveCDs = OGHelper.G7_CDS;
                        dragCurveMACHs = OGHelper.MACHS;
                    }
                } else {
                    // The loop runs over the Mach count, so the CD list must have at least as many
                    // entries as the Mach list, or the copy throws.
                    int ds = ammo.getDragCurve().getMachs().size();
                    dragCurveMACHs = new double[ds];
                    dragCurveCDs = new double[ammo.getDragCurve().getCds().size()];
                    for (int j = 0; j < ds; j++) {
                        dragCurveMACHs[j] = ammo.getDragCurve().getMachs().get(j);
                        dragCurveCDs[j] = ammo.getDragCurve().getCds().get(j);
                    }
                }
            }
            ProfileToCopy.getBullet().setCD(dragCurveCDs);
            ProfileToCopy.getBullet().setMACH(dragCurveMACHs);
            // A failure while building either JSON array is swallowed, leaving the bullet's SSF
            // values unset.
            try {
                ProfileToCopy.getBullet().setSSF(new JSONArray(ammo.getSsfs()).toString());
                ProfileToCopy.getBullet().setSSFMach(new JSONArray(ammo.getSsfMachs()).toString());

            } catch (Exception e) {
            }
            // Only the first coefficient is used, and only for drag models 1 and 7. This check
            // reads the legacy code, so it must run before the remap below.
            if (ammo.getBallisticCoefficients().size() > 0) {
                if (ammo.getDragModel() == 1) {
                    ProfileToCopy.getBullet().setG1(ammo.getBallisticCoefficients().get(0).getBc());
                } else if (ammo.getDragModel() == 7) {
                    ProfileToCopy.getBullet().setG7(ammo.getBallisticCoefficients().get(0).getBc());

                }
            }
            if (ammo.getCalData() != null) {
                OGAmmoProfile.CalibrationData cd = ammo.getCalData();

                try {
                    ProfileToCopy.getBullet().setCalRange(new JSONArray(cd.ranges).toString());
                    ProfileToCopy.getBullet().setCalDrop(new JSONArray(cd.drops).toString());
                } catch (Exception e) {
                }
            }
            // Rewrites the ammo entry itself from the legacy code to the new one (1 to 0, 7 to 1,
            // anything else to 10), so the legacy code is gone from it after this call. The bullet
            // keeps the legacy value set above.
            if (ammo.getDragModel() == 1) {
                ammo.setDragModel(0);
            } else if (ammo.getDragModel() == 7) {
                ammo.setDragModel(1);
            } else {
                ammo.setDragModel(10);
            }

            profiles.add(ProfileToCopy);
        }

        // A firearm with no ammo still yields one Gun: the template, with only firearm-level
        // values set.
        if (profiles.size() == 0) {
            profiles.add(template);
        }

        return profiles;
    }

}
