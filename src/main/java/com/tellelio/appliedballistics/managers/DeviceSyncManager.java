/*
 * Records, for each profile and sync key, when that profile was last synced, and for each profile
 * whether auto sync is on, all stored through PreferencesManager. getProfilesToSync picks the
 * profiles, active one first. setSyncedProfiles stamps each of them with the current time, and
 * hasSynced/getLastSync read those stamps back.
 */
package com.tellelio.appliedballistics.managers;

import android.content.Context;

import com.telradex.common.LocalProfileManager;
import com.telradex.common.PreferencesManager;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class for managing profile sync state
 */
public class DeviceSyncManager {

    Context context;
    PreferencesManager preferencesManager;
    LocalProfileManager pm;
    /**
     * Prefix shared by every key here; methods whose parameter is also named key reach this field
     * as this.key.
     */
    private String key = "AB_SYNC_";

    public DeviceSyncManager(Context context, PreferencesManager preferences, LocalProfileManager localProfileManager) {
        this.context = context;
        this.preferencesManager = preferences;
        this.pm = localProfileManager;
    }

    /**
     * Returns the active profile followed by the other profiles marked for sync
     */
    public List<GunProfile> getProfilesToSync() {
        // The active profile is added unconditionally, even if its shouldSync is off, and the guid
        // check keeps it from appearing twice. Every Profile is cast to GunProfile, and an active
        // profile must exist because its guid is read in the loop.
        List<GunProfile> profiles = new ArrayList<>();

        List<Profile> syncProfiles = LocalProfileManager.getProfiles();

        GunProfile activeProfile = (GunProfile) pm.getActive();

        profiles.add(activeProfile);

        for (Profile p : syncProfiles) {
            if (((GunProfile) p).shouldSync && !((GunProfile) p).guid.equals(activeProfile.guid)) {
                profiles.add((GunProfile) p);
            }
        }
        return profiles;
    }

    public boolean hasSynced(GunProfile profile, String key) {
        return hasSynced(profile.guid, key);
    }

    public boolean hasSynced(String syncGUID, String key) {
        return getLastSync(syncGUID, key) != null;
    }

    public Date getLastSync(GunProfile profile, String key) {
        return getLastSync(profile.guid, key);
    }

    public Date getLastSync(String syncGUID, String key) {
        // For example, guid "g1" and key "x" give "AB_SYNC_g1_x_synced". A stored -1 and a missing
        // entry both mean never synced and return null.
        String fullKey = this.key + syncGUID + "_" + key + "_synced";
        long time = preferencesManager.preferences().getLong(fullKey, -1);

        if (time != -1) {
            return new Date(time);
        } else
            return null;
    }

    public void setSyncedProfiles(String key) {
        List<GunProfile> profiles = getProfilesToSync();
        for (GunProfile p : profiles) {
            setLastSync(p.guid, key);
        }
    }

    public void setLastSync(String syncGUID, String key) {
        String fullKey = this.key + syncGUID + "_" + key + "_synced";
        // Each call takes its own timestamp, so profiles stamped in one setSyncedProfiles pass can
        // differ by a few milliseconds.
        long time = new Date().getTime();
        preferencesManager.editPreferences().putLong(fullKey, time).commit();
    }

    public void clearLastSync(GunProfile profile, String key) {
        clearLastSync(profile.guid, key);
    }

    public void clearLastSync(String syncGUID, String key) {
        String fullKey = this.key + syncGUID + "_" + key + "_synced";
        // Writes the -1 sentinel instead of removing the entry, and getLastSync treats that as
        // never synced.
        preferencesManager.editPreferences().putLong(fullKey, -1).commit();
    }

    public boolean getAutoSync(String profileGUID) {
        // Built differently from the sync keys: an extra underscore follows the prefix, e.g.
        // "AB_SYNC__g1_autosync". Auto sync counts as on until it is set otherwise.
        String key = this.key + "_" + profileGUID + "_autosync";
        return preferencesManager.getBoolean(key, true);
    }
    public void setAutoSync(String profileGUID, boolean autoSync) {
        String key = this.key + "_" + profileGUID + "_autosync";
        preferencesManager.editPreferences().putBoolean(key, autoSync).apply();
    }
}
