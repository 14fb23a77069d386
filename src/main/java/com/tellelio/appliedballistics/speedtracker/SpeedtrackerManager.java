/*
 * Stores speed-tracker shot strings (stages) as a JSON list in a gun profile's meta map and tracks
 * which stage is active through a second meta key. Each read deserializes a new list with Gson.
 * Each write changes that list, puts it back under the same key and saves all profiles through
 * profileManager. A per-profile "current" stage GUID, the last device status and two device
 * settings are kept in PreferencesManager instead. Static fields keep the last loaded list across
 * instances.
 */
package com.tellelio.appliedballistics.speedtracker;

import android.content.Context;

import com.tellelio.appliedballistics.speedtracker.models.STShot;
import com.tellelio.appliedballistics.speedtracker.models.STStage;
import com.tellelio.appliedballistics.speedtracker.models.SpeedtrackerStatus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.model.GunProfile;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

public class SpeedtrackerManager {

    public static final String METAKEY_SPEEDTRACKER = "SpeedTracker";
    public static final String METAKEY_SPEEDTRACKER_ACTIVE = "SpeedTracker_Active";
    public static final String KEY_ST_STATUS = "KEY_ST_STATUS";

    /**
     * Written by getCurrentStage, which sets it to a blank stage when no match is found.
     */
    public STStage currentStage;

    public static STStage activeStage;
    /**
     * Static, so every instance shares it. getStage replaces it with a freshly loaded list, and
     * mapStageData appends to it.
     */
    public static List<STStage> stageList;

    public static GunProfile stageProfile;
    private String KEY_SHOT_STRINGS = "KEY_SHOT_STRINGS";
    private final String SAVED_POWER_OFF = "SAVED_POWER_OFF";
    private final String SAVED_MAG = "SAVED_MAG";
    private Context context;
    public LocalProfileManager profileManager;
    private PreferencesManager prefs;

    public SpeedtrackerManager(Context context, LocalProfileManager profileManager, PreferencesManager prefs) {
        this.context = context;
        this.profileManager = profileManager;
        this.prefs = prefs;
    }


    /**
     * Looks up a stage by GUID. When none matches, it returns a new blank stage instead of null,
     * so callers do not need to check for null.
     */
    public STStage getStage(GunProfile profile, String stageguid) {
        stageList = getStages(profile);
        for (STStage stage : stageList) {
            if (stage.guid.equals(stageguid)) {
                return stage;
            }
        }
        return newStage();
    }

    public boolean isSpeedtrackerDevice() {
        return isSpeedtrackerDevice(BluetoothLeService.rangefinderName);
    }

    /**
     * The name is uppercased before the check, so "b-seek 12" becomes "B-SEEK 12" and matches. A
     * null or empty name is never a speed tracker.
     */
    public boolean isSpeedtrackerDevice(String deviceName) {
        if (deviceName == null || deviceName.isEmpty()) {
            return false;
        }

     return deviceName.toUpperCase().contains("B-SEEK");
    }

    /**
     * Returns an empty mutable list when the profile, its meta map or the stage key is missing, or
     * when the JSON fails to parse. Callers can therefore add to and remove from the result
     * without checking for null.
     */
    public List<STStage> getStages(GunProfile profile) {
        if (profile != null && profile.meta != null && profile.meta.containsKey(METAKEY_SPEEDTRACKER)) {
            String data = profile.meta.get(METAKEY_SPEEDTRACKER);
            Gson gson = new Gson();
            try {
                Type listType = new TypeToken<ArrayList<STStage>>() {}.getType();
                return gson.fromJson(data, listType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    public List<STStage> getFilteredStages(GunProfile profile) {
        List<STStage> sl = getStages(profile);
        STStage activeStage = getActiveStage(profile);
        // getActiveStage never returns null: its fallback is a new blank stage, so the lambda can
        // always read its guid.
        sl.removeIf(stage -> stage.guid.equals(activeStage.guid));
        return sl;
    }
    /**
     * Decodes a JSON map of byte arrays into stages and adds only the stages whose GUID is not
     * already in the static stageList. It returns that shared list and not a new one.
     */
    private List<STStage> mapStageData(String stageData) {
        Type type = new TypeToken<Map<String, byte[]>>() {}.getType();
        Gson gson = new Gson();
        Map<String, byte[]> map = gson.fromJson(stageData, type);

        Set<String> keys = map.keySet();
        if (stageList == null) {
            stageList = new ArrayList<>();
        }
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.toArray()[i].toString();
            byte[] data = map.get(key);
            STStage stage = new STStage(data);
            boolean newListItem = true;
            for (STStage savedStage: stageList) {
                if (savedStage.guid.equals(stage.guid)) {
                    newListItem = false;
                    break;
                }
            }
            if (newListItem) {
                stageList.add(stage);
            }
        }
        return stageList;
    }

    /**
     * Replaces the stage with the same GUID, or appends it if none exists. Then it writes the
     * whole list back under the stage key and saves the profiles. Serialization or save errors are
     * printed and not passed on.
     */
    public void saveStage(GunProfile profile, STStage newStage) {
        List<STStage> stages = getStages(profile);
        boolean needToAdd = true;
        for (int i = 0; i < stages.size(); i++) {
            if (stages.get(i).guid.equals(newStage.guid)) {
                stages.set(i, newStage);
                needToAdd = false;
                break;
            }
        }
        if (needToAdd) {
            stages.add(newStage);
        }

        Gson gson = new Gson();
        try {
            profile.meta.put(METAKEY_SPEEDTRACKER, gson.toJson(stages));
            profileManager.saveProfiles();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list is read again after the write, so a count of one means this was the first stage
        // stored, and it becomes active.
        if (getStages(profile).size() == 1) {
            // if this is the first one, make it active, otherwise not
            setActiveStage(newStage, profile);
        }
    }

    public STStage newStage() {
        return new STStage();
    }

    /**
     * Changes the passed stage's shot list in place before saving, so the caller's object holds
     * the new shot too.
     */
    public void addShotToActiveStage(STShot shot, STStage activeStage, GunProfile profile) {
        activeStage.shots.add(shot);
        saveStage(profile, activeStage);
    }


    /**
     * Removes every stage with a matching GUID. The active-stage key is left as it is.
     * getActiveStage falls back to the first stage when that GUID no longer matches.
     */
    public void removeStage(STStage stage, GunProfile profile) {
        List<STStage> stages = getStages(profile);

        stages.removeIf(speedtrackerStage -> speedtrackerStage.guid.equals(stage.guid));

        Gson gson = new Gson();
        try {
            profile.meta.put(METAKEY_SPEEDTRACKER, gson.toJson(stages));
            profileManager.saveProfiles();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the GUID is stored, so later changes to the stage are seen through getStages and not
     * from a cached copy.
     */
    public void setActiveStage(STStage stage, GunProfile profile) {
        profile.meta.put(METAKEY_SPEEDTRACKER_ACTIVE, stage.guid);
        profileManager.saveProfiles();
    }

    /**
     * Returns the stage whose GUID is stored as active. If that GUID is missing or stale, it
     * stores the first stage as active and returns it. With no stages it returns a blank stage
     * that is not saved.
     */
    public STStage getActiveStage(GunProfile profile) {
        String stageguid = profile.meta.get(METAKEY_SPEEDTRACKER_ACTIVE);
        if (stageguid != null) {
            List<STStage> stages = getStages(profile);
            for (STStage s : stages) {
                if (s.guid.equals(stageguid)) {
                    return s;
                }
            }
        }
        List<STStage> stages = getStages(profile);
        if (stages.size() > 0) {
            setActiveStage(stages.get(0), profile);
            return stages.get(0);
        }
        return newStage();
    }

    public void setCurrentStage(GunProfile stageProfile, String stageguid) {
        // The key includes the profile GUID, so each profile keeps its own current stage.
        String key = "SPEEDTRACKER_CURRENT_" + stageProfile.guid;
        prefs.editPreferences().putString(key, stageguid).apply();
    }

    /**
     * Every stage with a matching GUID is checked without stopping, so when GUIDs repeat the last
     * match wins. An empty or unmatched GUID gives a blank stage.
     */
    public STStage getCurrentStage(GunProfile profile) {
        List<STStage> stages = getStages(profile);
        String stageguid = prefs.preferences().getString("SPEEDTRACKER_CURRENT_" + profile.guid, "");
        currentStage = new STStage();
        if (!stageguid.isEmpty()) {
            for (STStage s : stages) {
                if (s.guid.equals(stageguid)) {
                    currentStage = s;
                }
            }
        }
        return currentStage;
    }


    /**
     * Finds the shot whose id, as a string, matches updatedGuid ignoring case, and replaces it.
     * When no shot matches, the stage is saved unchanged.
     */
    public void updateSingleShot(GunProfile profile, String guid, String updatedGuid, STShot shot) {

        STStage stage = getStage(profile, guid);

        int stageIndex = IntStream.range(0, stage.shots.size())
                .filter(i -> stage.shots.get(i).id.toString().equalsIgnoreCase(updatedGuid))
                .findFirst()
                .orElse(-1);
        if (stageIndex > -1) {
            stage.shots.set(stageIndex, shot);
        }

        saveStage(profile, stage);
    }

    public void saveStatus(SpeedtrackerStatus status) {
        Gson gson = new Gson();
        String json = gson.toJson(status);
        // commit() writes the preference synchronously, unlike the apply() used in
        // setCurrentStage.
        prefs.ep().putString(KEY_ST_STATUS, json).commit();
    }

    /**
     * Returns a new default status when nothing has been saved, so callers never get null from an
     * empty preference.
     */
    public SpeedtrackerStatus getSavedStatus() {
        String status = prefs.getString(KEY_ST_STATUS, "");
        if (!status.isEmpty()) {
            Gson gson = new Gson();
            SpeedtrackerStatus savedStatus = gson.fromJson(status, SpeedtrackerStatus.class);
            return savedStatus;
        }
        return new SpeedtrackerStatus();

    }

    /**
     * Shots are matched by their id strings ignoring case. The profile is loaded and the stage
     * saved only when a shot was actually removed.
     */
    public void deleteSingleShot(STStage stage, STShot shot, String profileGuid) {
        int shotIndex = IntStream.range(0, stage.shots.size())
                .filter(i -> stage.shots.get(i).id.toString().equalsIgnoreCase(shot.id.toString()))
                .findFirst()
                .orElse(-1);
        if (shotIndex > -1) {
            stage.shots.remove(shotIndex);
            GunProfile profile = (GunProfile)profileManager.getProfileByGUID(profileGuid);
            saveStage(profile, stage);
        }
    }

    public int getSpeedtrackerSwitchoff() {
        // Defaults to 180, a value in seconds according to the setter's parameter.
        return prefs.getInt(SAVED_POWER_OFF, 180);
    }

    public void setSpeedtrackerSwitchoff(int seconds) {
        prefs.putInt(SAVED_POWER_OFF, seconds);
    }


    public int getSpeedtrackerMag() {
        // Defaults to 100, a percentage according to the setter's parameter.
        return prefs.getInt(SAVED_MAG, 100);
    }

    public void setSpeedtrackerMag(int percent) {
        prefs.putInt(SAVED_MAG, percent);
    }
}
