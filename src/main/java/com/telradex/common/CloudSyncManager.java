/*
 * Connects local gun profiles to cloud sync. The constructor registers a receiver for two sync
 * broadcasts; on success it loads profiles through a new ProfileManager and hands them to the
 * callback, then asks for a refresh. toWebProfile converts one local GunProfile into a Gun,
 * copying bullet, sight and weapon values into the Gun's own sub-objects and packing metadata into
 * a JSON extra string.
 */
package com.telradex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;
import com.telradex.common.model.SyncMap;
import com.telradex.common.model.profile.Bullet;
import com.telradex.common.model.profile.Gun;
import com.telradex.common.model.profile.Sight;
import com.telradex.common.model.profile.Weapon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class  CloudSyncManager implements SyncMap  {
    CloudSyncCallback rc;
    Context context;
    LocalProfileManager profileManager;
    /**
     * Stores the caller's list reference, so changes made by either side are seen by both.
     */
    public List<Profile> profileList;
    protected BroadcastReceiver receiver;


    public CloudSyncManager(Context ctx, List<Profile> profileList, LocalProfileManager mgr, String jsonLocalProfiles, CloudSyncCallback cb) {
        this.context = ctx;
        this.profileList = profileList;
        this.profileManager = mgr;
        this.rc = cb;
        // Registration happens as soon as the object is built, so broadcasts can arrive before the
        // constructor returns; RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
        ctx.registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ProfileManager pm = new ProfileManager(context);

                // When live sync is off, both actions are ignored and no refresh is requested.
                if (!LocalProfileManager.getLiveSync()) return;

                if("com.telradex.common.SYNC_PROFILES".equals(intent.getAction())) {
                    try {
                        // A null result or data of the wrong type throws here and is caught below,
                        // so the callback never sees it.
                        List<Gun> guns   = (List<Gun>) pm.localProfiles().getData();
                        Log.d("cloudsync", String.format("Guns from response: %d", guns.size()));
                        rc.toLocalProfiles(guns);

                    } catch (Exception e) {
                        Log.d("cloudSync", "failed to sync - " + e.getLocalizedMessage());
                        e.printStackTrace();
                    } finally {
                        // Runs after both success and failure of the sync branch, but not for the
                        // error action or when live sync is off.
                        rc.forceRefresh();
                    }
                } else if ("com.telradex.common.SYNC_PROFILES_ERROR".equals(intent.getAction())) {
                    Log.d("cloudSync","Profile Sync Error");
                }
            }
        }, buildCloudSyncFilters(), Context.RECEIVER_NOT_EXPORTED);
    }

    private IntentFilter buildCloudSyncFilters() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telradex.common.SYNC_PROFILES");
        filter.addAction("com.telradex.common.SYNC_PROFILES_ERROR");
        return filter;
    }

    public void autoSyncInBackground() {
        // Returns nothing, so within this class results can only come back through the receiver.
        new ProfileManager(context).syncInBackground();
        return;
    }

    // region SyncMap implementation
    @Override
    public Gun toWebProfile(Profile profile) {
        ArrayList<Gun> guns = new ArrayList<Gun>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        Gun g = new Gun();
        // The sight, bullet and weapon objects belong to the new Gun, so setting their fields
        // fills in the Gun directly.
        Sight sight = g.getSight();
        Bullet bullet = g.getBullet();
        Weapon weapon = g.getWeapon();

        g.setTags(ProfileManager.filterTags);
        g.setLegacyTag(null);
        g.setName(profile.pro);
        g.setGUID(profile.guid);


        // Any Profile that is not a GunProfile makes this cast throw, and the exception leaves the
        // method.
        GunProfile gp = (GunProfile) profile;
        bullet.setBD(gp.bd);
        bullet.setBL(gp.bl);
        bullet.setBW(gp.bw);
        bullet.setDC(gp.dc);
        bullet.setBC(gp.bc);

        double[] mach = new double[32];
        double[] cd = new double[32];

        // Exactly 32 rows are copied, each split into a Mach number and a drag value; gp.DC needs
        // at least 32 rows of two columns or an index exception is thrown.
        for (int i = 0; i < 32; i++) {
            mach[i] = gp.DC[i][0];
            cd[i] = gp.DC[i][1];
        }

        bullet.setMACH(mach);
        bullet.setCD(cd);
        bullet.setDESCRIPTION(gp.pro_ammo);
        bullet.setNOTES(gp.notes);
        bullet.setBulletID(gp.ammo_id);
        bullet.setOriginalID(gp.ammo_id);

        g.setDsf(gp.dsf);
        g.setVl(gp.vl);

        sight.setShi(gp.shi);
        sight.setZh(gp.zh);
        sight.setZo(gp.zo);
        sight.setSightUnits(gp.scopeUnits);
        sight.setSsfV(gp.ssfV);
        sight.setSsfH(gp.ssfH);
        // Formatted with %d, so reticleID must be an integer type.
        sight.setReticleID(String.format("%d",gp.reticleID));

        weapon.setBt(gp.bt);
        weapon.setSd(gp.sd);
        weapon.setMv(gp.mv);
        weapon.setZr(gp.zr);
        weapon.setMv_temp(gp.mv_temp);
        weapon.setZeroPressure(gp.zpress);
        weapon.setZeroTemperature(gp.ztemp);
        weapon.setZeroHumidity(gp.zhum);
        weapon.setEnableZeroAtmosphere(gp.sightinconditions);


        try {
            JSONObject jo = new JSONObject();
            Iterator iterator = (Iterator) gp.meta.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                try {
                    // A key or value that is not a String fails its cast; only that entry is
                    // dropped and the rest are still copied.
                    jo.put((String) pair.getKey(), (String) pair.getValue());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Locale.US keeps a dot as the decimal mark on any device; cdf 1.0 becomes "1.000".
            jo.put("cdf", String.format(Locale.US, "%1.3f", gp.cdf));
            g.setExtra(jo.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }

        guns.add(g);
        Log.i("CLOUD", String.format("csm.towebprofile %s, %s", g.getName(), g.getGUID()));
        return g;
     }

    @Override
    public void saveProfilesFromSync() {}

    @Override
    public Profile toLocalProfile(Gun wp) {
        return null;
    }
    // endregion
}
