package com.tellelio.appliedballistics.managers;

import android.content.Context;
import android.util.Log;

import com.tellelio.appliedballistics.models.ABTargetSector;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telradex.common.GPSTargetManager;
import com.telradex.common.PreferencesManager;
import com.telradex.common.model.GPSTarget;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Manages sectors of targets for Multi-Target functionality
 */
public class ABSectorSelectorManager {
    private static final String TAG = "ABSectorSelectorManager";
    
    private static final String OBJECT_KEY = "AB-APP-GPSTARGETS";
    private static final String ACTIVE_KEY = "AB-APP-GPSTARGET-ACTIVE";
    private static final String SELECTED_KEY = "AB-APP-GPSTARGET-SYNC";
    private static final String UUID_KEY = "AB-APP-GPSTARGETS-UUID";
    private static final String ACTIVE_SECTOR_KEY = "AB-APP-GPSTARGET-ACTIVE-SECTOR";
    
    /**
     * The index of every sector's metadata. Each sector's full data lives in its own file named
     * from SECTOR_FILE_PREFIX. The two are written separately, so the readers tolerate a listed
     * sector whose file is missing.
     */
    private static final String SECTORS_METADATA_FILE = "ab_target_sectors_metadata.json";
    private static final String SECTOR_FILE_PREFIX = "ab_sector_";
    
    private final Context context;
    private final PreferencesManager prefs;
    private final Gson gson;
    
    /**
     * Construction runs initializeDefaultSector, so creating a manager may read legacy targets and
     * write files.
     */
    public ABSectorSelectorManager(Context context, PreferencesManager prefs) {
        this.context = context;
        this.prefs = prefs;
        // Allow NaN and infinite values to be serialized
        this.gson = new GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .create();
        
        // Ensure default sector exists
        initializeDefaultSector();
    }
    
    /**
     * Initialize or migrate the default sector
     * Called on startup to ensure default sector exists
     */
    private void initializeDefaultSector() {
        // Check if default sector exists
        List<ABTargetSector.Metadata> sectors = getSectors();
        // Presence is judged from the index, not the sector file. If the index lists "default" but
        // its file is missing, getDefaultSector rebuilds it later.
        boolean hasDefault = sectors.stream()
            .anyMatch(s -> "default".equals(s.id));
        
        if (!hasDefault) {
            // Create default sector from legacy targets
            List<GPSTarget> legacyTargets = loadLegacyTargets();
            ABTargetSector defaultSector = new ABTargetSector(
                "default", 
                null, 
                "Default", 
                legacyTargets
            );
            saveSector(defaultSector);

            // Create metadata list
            List<ABTargetSector.Metadata> metadata = new ArrayList<>(
                Arrays.asList(defaultSector.getMetadata())
            );
            // This replaces the whole index with only the default entry. saveSector above has
            // already written the index, and any other entries in it are dropped here.
            saveSectorsMetadata(metadata);
        }
    }
    
    /**
     * Get sector file name
     */
    private String getSectorFileName(String sectorId) {
        // The id is used as-is: "default" gives "ab_sector_default.json".
        return SECTOR_FILE_PREFIX + sectorId + ".json";
    }
    
    /**
     * Get list of all sector metadata
     */
    public List<ABTargetSector.Metadata> getSectors() {
        // Never returns null. A missing, empty or unparseable file gives an empty list. Callers
        // change the returned list and write it back through saveSectorsMetadata.
        try {
            File file = new File(context.getFilesDir(), SECTORS_METADATA_FILE);
            if (!file.exists()) {
                return new ArrayList<>();
            }


            FileInputStream fis = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                // readLine strips line breaks. That leaves the JSON valid, since newlines are only
                // whitespace between tokens.
                sb.append(line);
            }
            br.close();
            fis.close();

            String json = sb.toString();
            if (json.length() == 0) {
                return new ArrayList<>();
            }
            
            Type listType = new TypeToken<List<ABTargetSector.Metadata>>() {}.getType();
            // The sort below is stable, so sectors with equal weight keep their order from the
            // file.
            List<ABTargetSector.Metadata> sectors = gson.fromJson(json, listType);
            
            // Handle null return from Gson
            if (sectors == null) {
                return new ArrayList<>();
            }
            
            // Sort sectors by weight in ascending order
            return sectors.stream()
                .sorted(Comparator.comparingInt(a -> a.weight))
                .collect(Collectors.toList());
        } catch (Exception e) {
            Log.e(TAG, "Failed to read sectors metadata: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Get list of all sectors filtered by folder, sorted by weight
     */
    public List<ABTargetSector.Metadata> getSectors(String folder) {
        // A null folder selects only root sectors (path null). Otherwise the path must match
        // exactly, so subfolders are not included.
        List<ABTargetSector.Metadata> allSectors = getSectors();
        if (folder == null){
            return allSectors.stream()
                    .filter(s -> s.path == null)
                    .sorted(Comparator.comparingInt(a -> a.weight))
                    .collect(Collectors.toList());
        }else{
            return allSectors.stream()
                    .filter(s -> folder.equals(s.path))
                    .sorted(Comparator.comparingInt(a -> a.weight))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Get default sector
     */
    public ABTargetSector getDefaultSector() {
        // Never returns null. If the file is missing, the sector is rebuilt from legacy targets,
        // and the in-memory sector is returned even if the save fails.
        ABTargetSector defaultSector = loadSector("default");
        if (defaultSector == null) {
            defaultSector = new ABTargetSector("default", null, "Default", loadLegacyTargets());
            saveSector(defaultSector);
        }
        return defaultSector;
    }
    
    /**
     * Get sector by ID
     */
    public ABTargetSector getSectorById(String sectorId) {
        return loadSector(sectorId);
    }
    
    /**
     * Get sector by name and folder (returns first match or null)
     */
    public ABTargetSector getSectorByName(String sectorName, String folder) {
        // The name must match exactly within that folder. The lowest-weight match whose file loads
        // wins.
        List<ABTargetSector.Metadata> sectors = getSectors(folder);
        return sectors.stream()
            .filter(s -> s.name.equals(sectorName))
            .map(s -> loadSector(s.id))
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
    }
    
    /**
     * Create a new sector
     */
    public ABTargetSector createSector(String sectorName, String folder) {
        // A new sector starts with one target at range 100.0, not empty.
        List<GPSTarget> tgts = new ArrayList<>();
        GPSTarget t = new GPSTarget();
        t.solution.range = 100.0; // Default range
        tgts.add(t);

        // The count of sectors already in this folder is passed on, for example 3 when the folder
        // holds three.
        List<ABTargetSector.Metadata> sectors = getSectors(folder);
        
        ABTargetSector sector = new ABTargetSector(folder, sectorName, tgts, sectors.size());
        saveSector(sector);
        return sector;
    }

    /**
     * Clear a sector by ID
     */
    public void clearSector(String id) {
        ABTargetSector sector = loadSector(id);
        if (sector != null) {
            sector.targets.clear();
            saveSector(sector);
        }
    }

    /**
     * Delete a sector by ID
     */
    public void deleteSector(String id) {
        // The default sector is never removed; only its targets are cleared.
        if ("default".equals(id)) {
            // Reset default sector instead of deleting
            ABTargetSector defaultSector = getDefaultSector();
            defaultSector.targets.clear();
            saveSector(defaultSector);
            return;
        }
        
        // The index is rewritten even when no entry had this id. The file is deleted after the
        // index, and the result of delete is ignored.
        List<ABTargetSector.Metadata> sectors = getSectors();
        sectors.removeIf(s -> s.id.equals(id));
        saveSectorsMetadata(sectors);
        
        // Delete sector file
        File file = new File(context.getFilesDir(), getSectorFileName(id));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Set active sector by ID
     */
    public void setActiveSector(String id) {
        // An id whose sector does not load is ignored, and the previous active sector stays.
        ABTargetSector sector = getSectorById(id);
        if (sector != null) {
            prefs.putString(ACTIVE_SECTOR_KEY, id);
        }
    }

    /**
     * Get active sector
     */
    public ABTargetSector getActiveSector() {
        String activeSectorId = prefs.getString(ACTIVE_SECTOR_KEY, "");
        // A stored id that no longer loads falls back to the default sector.
        ABTargetSector activeSector = loadSector(activeSectorId);
        return activeSector == null ? getDefaultSector() : activeSector;
    }
    
    /**
     * Save sector
     */
    public void saveSector(ABTargetSector sector) {
        // The sector file is written first, and its index entry is then replaced by id or
        // appended. If the file write throws, the index is left untouched. The index is rewritten
        // in weight order because getSectors sorts it.
        try {
            String json = gson.toJson(sector);
            File file = new File(context.getFilesDir(), getSectorFileName(sector.id));
            FileOutputStream fos = new FileOutputStream(file);
            // Both writing here and reading in loadSector use the platform default charset, so
            // they match.
            fos.write(json.getBytes());
            fos.close();
            
            // Update metadata
            List<ABTargetSector.Metadata> sectors = getSectors();
            // indexOf(null) gives -1 when no entry has this id, so the sector is appended rather
            // than replaced.
            int idx = sectors.indexOf(sectors.stream()
                .filter(s -> s.id.equals(sector.id))
                .findFirst()
                .orElse(null));
            
            if (idx >= 0) {
                sectors.set(idx, sector.getMetadata());
            } else {
                sectors.add(sector.getMetadata());
            }
            
            saveSectorsMetadata(sectors);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save sector " + sector.id + ": " + e.getMessage());
        }
    }
    
    /**
     * Save sectors metadata list
     */
    private void saveSectorsMetadata(List<ABTargetSector.Metadata> sectors) {
        try {
            String json = gson.toJson(sectors);
            File file = new File(context.getFilesDir(), SECTORS_METADATA_FILE);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(json.getBytes());
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, "Failed to save sectors metadata: " + e.getMessage());
        }
    }
    
    /**
     * Load sector from file
     */
    private ABTargetSector loadSector(String sectorId) {
        // Returns null for a missing, empty, unreadable or unparseable file, and never throws.
        try {
            File file = new File(context.getFilesDir(), getSectorFileName(sectorId));
            if (!file.exists()) {
                return null;
            }
            
            FileInputStream fis = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            fis.close();
            
            String json = sb.toString();
            if (json.length() == 0) {
                return null;
            }
            
            return gson.fromJson(json, ABTargetSector.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load sector " + sectorId + ": " + e.getMessage());
            return null;
        }
    }


    /**
     * Get all unique group paths from sectors, sorted
     */
    public List<String> getAllGroupPaths() {
        // Full path strings are returned, not split into levels. Root sectors are excluded.
        List<ABTargetSector.Metadata> sectors = getSectors();
        return sectors.stream()
            .map(s -> s.path)
            .filter(g -> g != null)
            .distinct()
            .sorted()
            .collect(Collectors.toList());
    }

    /**
     * Equality and hash use only path, so a set keeps one entry per path and path must not be
     * null. The counts are not part of the hash, so they can be changed while the entry sits in a
     * HashSet.
     */
    public static class TargetGroup {
        public String path;
        public String name;
        public int sectors;
        public int targets;

        public TargetGroup(String path, String name) {
            this.path = path;
            this.name = name;
            sectors = 0;
            targets = 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TargetGroup that = (TargetGroup) o;
            return path.equals(that.path);
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }
    }

    /**
     * Get group/filepath information at a specific navigation level
     *
     * @param currentGroup The current group navigation level (e.g., "GroupA/SubGroup1")
     *                      Pass empty string or null for root level
     * @return List of TargetGroup objects containing group name and counts of sectors and targets in that group
     */
    public List<TargetGroup> getGroups(String currentGroup) {
        // Example: with sector paths "A/B", "A/C/D" and "E", the root level yields groups A (2
        // sectors) and E (1); level "A" yields B and C. A sector whose path equals the current
        // group exactly is not counted, because only paths starting with the group plus "/" match.
        List<ABTargetSector.Metadata> sectors = getSectors();
        HashSet<TargetGroup> groups = new HashSet<>();

        // Normalize currentGroup parameter
        String normalizedCurrentGroup = (currentGroup == null || currentGroup.isEmpty())
                ? null
                : currentGroup;

        for (ABTargetSector.Metadata sector : sectors) {
            // Skip sectors without paths
            if (sector.path == null) continue;

            String[] pathParts = sector.path.split("/");

            // Handle root level
            if (normalizedCurrentGroup == null) {
                // At root level, show all unique top-level group names
                if (pathParts.length > 0) {
                    String groupName = pathParts[0];
                    updateOrAddGroup(groups, groupName, groupName, sector);
                }
            } else {
                // Handle nested levels
                // Check if this sector is within the current group path
                if (sector.path.startsWith(normalizedCurrentGroup + "/")) {
                    String relativePath = sector.path.substring(normalizedCurrentGroup.length() + 1);
                    // String.split drops trailing empty parts, so "A/" yields just "A". A path
                    // ending in the current group plus "/" leaves an empty first part, which is
                    // skipped below.
                    String[] relativeParts = relativePath.split("/");

                    if (relativeParts.length > 0 &&
                            !relativeParts[0].isEmpty()) {
                        String groupName = relativeParts[0];
                        String fullGroupPath = normalizedCurrentGroup + "/" + groupName;
                        updateOrAddGroup(groups, fullGroupPath, groupName, sector);
                    }
                }
            }
        }

        // Convert to list and sort by group name
        List<TargetGroup> result = new ArrayList<>(groups);
        // HashSet iteration order is undefined, so this sort is the only ordering callers get.
        result.sort(Comparator.comparing(a -> a.name));

        return result;
    }

    /**
     * Helper method to update or add a group to the groups set
     */
    private void updateOrAddGroup(
            Set<TargetGroup> groups,
            String groupPath,
            String groupName,
            ABTargetSector.Metadata sector) {
        // Find existing group by path
        TargetGroup existingGroup = groups.stream()
                .filter(g -> g.path.equals(groupPath))
                .findFirst()
                .orElse(null);

        // Counts accumulate per sector: two sectors with 3 and 5 targets give sectors 2 and
        // targets 8.
        if (existingGroup != null) {
            existingGroup.sectors++;
            existingGroup.targets += sector.targetCount;
        } else {
            TargetGroup newGroup = new TargetGroup(groupPath, groupName);
            newGroup.sectors = 1;
            newGroup.targets = sector.targetCount;
            groups.add(newGroup);
        }
    }

    /**
     * Rename a group and update all sectors using it
     * @param gpOld Old file path
     * @param gpNew New file path
     */
    public void renameGroup(String gpOld, String gpNew) {
        // Matching is by whole path parts: with gpOld "A" and gpNew "Z", "A" becomes "Z" and "A/B"
        // becomes "Z/B", while "AB" stays. A null argument throws NullPointerException here.
        if (gpOld.isEmpty() || gpNew.isEmpty()) {
            Log.w(TAG, "Old or new group path cannot be empty");
            return;
        }
        
        // Get all sectors
        List<ABTargetSector.Metadata> sectors = getSectors();
        List<ABTargetSector.Metadata> updatedRegistry = new ArrayList<>();
        boolean registryChanged = false;
        
        // Update all sectors with the old group
        for (ABTargetSector.Metadata sector : sectors) {
            // The default sector never moves, whatever its path.
            if (sector.id.equals("default")) {
                updatedRegistry.add(sector);
                continue;
            }
            
            if (sector.path != null && (sector.path.equals(gpOld) || sector.path.startsWith(gpOld + "/"))) {
                // Load full sector
                ABTargetSector fullSector = loadSector(sector.id);
                // A matching entry whose file fails to load is not added to updatedRegistry, so it
                // is absent from the rewritten index.
                if (fullSector != null) {
                    String n = sector.path.substring(gpOld.length());
                    fullSector.path = gpNew + (n.isEmpty() ? "" : n);
                    // saveSector also rewrites the index. The final write below replaces it with
                    // the list built in this loop, which starts from the snapshot read above.
                    saveSector(fullSector);
                    updatedRegistry.add(fullSector.getMetadata());
                    registryChanged = true;
                }
            } else {
                updatedRegistry.add(sector);
            }
        }
        
        // Save updated registry only if something changed
        if (registryChanged) {
            saveSectorsMetadata(updatedRegistry);
        }
    }
    
    /**
     * Delete a group and remove all sectors using it
     * @param gp Group file path to delete
     */
    public void deleteGroup(String gp) {
        if (gp.isEmpty()) {
            return;
        }
        
        // Get all sectors
        List<ABTargetSector.Metadata> sectors = getSectors();
        List<ABTargetSector.Metadata> updatedRegistry = new ArrayList<>();
        int originalSize = sectors.size();
        
        // Filter out sectors with the group and don't delete default
        for (ABTargetSector.Metadata sector : sectors) {
            // This is the same path test as renameGroup, so "A" removes sectors under "A" and "A/B"
            // but not "AB". The default sector is always kept.
            if (sector.path != null && (sector.path.equals(gp) || sector.path.startsWith(gp + "/")) && !sector.id.equals("default")) {
                // Delete the sector file
                File file = new File(context.getFilesDir(), getSectorFileName(sector.id));
                if (file.exists()) {
                    file.delete();
                }
            } else {
                updatedRegistry.add(sector);
            }
        }
        
        // Save updated registry only if something changed
        if (updatedRegistry.size() != originalSize) {
            saveSectorsMetadata(updatedRegistry);
        }
    }

    /**
     * Load saved targets
     * If id is null, loads from the default sector
     * @return Targets of the given sector
     */
    public List<GPSTarget> load(String id) {
        // A null id means the default sector. An unknown id gives an empty list. The list returned
        // is the sector's own, and changes to it are not stored until saved.
        ABTargetSector sector =  id != null ? loadSector(id) : getDefaultSector();
        return sector != null ? sector.targets : new ArrayList<>();
    }

    /**
     * Delete target from the active sector
     * @param t Target to delete
     */
    public void delete(GPSTarget t) {
        delete(t, getActiveSector().id);
    }

    /**
     * Delete and update target in specific sector
     * @param t Target to delete
     * @param sectorId Sector ID to delete from
     */
    public void delete(GPSTarget t, String sectorId) {
        // A null sectorId means "default". Every target with this guid is removed, and the sector
        // is saved even when none matched.
        ABTargetSector sector = loadSector(sectorId == null ? "default" : sectorId);
        if (sector != null) {
            sector.targets.removeIf(target -> target.guid.equals(t.guid));
            saveSector(sector);
        }
    }

    /**
     * Save new or update target in the active sector
     * @param t Target to save
     */
    public void save(GPSTarget t) {
        save(t, getActiveSector().id);
    }

    /**
     * Save or update target in specific sector
     * @param t Target to save
     * @param sectorId Sector ID to save to
     */
    public void save(GPSTarget t, String sectorId) {
        // This is an upsert by guid: the first matching target is replaced, otherwise the target
        // is appended.
        ABTargetSector sector = loadSector(sectorId == null ? "default" : sectorId);
        if (sector != null) {
            // Find index
            int idx = sector.targets.indexOf(sector.targets.stream()
                .filter(x -> x.guid.equals(t.guid))
                .findFirst()
                .orElse(null));

            // Save sector
            if (idx >= 0) {
                sector.targets.set(idx, t);
            } else {
                sector.targets.add(t);
            }
            saveSector(sector);
        }
    }

    /**
     * Save list of targets to the active sector
     * @param ts List of targets to save
     */
    public void save(List<GPSTarget> ts) {
        save(ts, getActiveSector().id);
    }

    /**
     * Save list of targets in specific sector
     * @param ts List of targets to save
     * @param sectorId Sector ID to save to
     */
    public void save(List<GPSTarget> ts, String sectorId) {
        // A null or empty list is ignored, so this cannot empty a sector; clearSector does that.
        // Otherwise the whole target list is replaced.
        if (ts == null || ts.size() == 0) {
            return;
        }
        
        ABTargetSector sector = loadSector(sectorId == null ? "default" : sectorId);
        if (sector != null) {
            sector.targets = ts;
            saveSector(sector);
        }
    }

    /**
     * Set active target
     * @param t Target to be set as active
     */
    public void setActive(GPSTarget t) {
        // Only the guid is stored, not the sector, so getActive has to search all sectors.
        prefs.putString(ACTIVE_KEY, t.guid);
    }

    /**
     * Get active target
     * Searches all sectors for active target, falls back to first target in default sector
     * @return Return active target
     */
    public GPSTarget getActive() {
        // Sectors are searched in weight order, and the first guid match wins. Null comes back
        // only when no sector holds the stored guid and the default sector has no targets.
        String activeGuid = prefs.getString(ACTIVE_KEY, "");
        
        ABTargetSector defaultSector = getDefaultSector();
        
        // Search in all sectors for active target
        List<ABTargetSector.Metadata> sectors = getSectors();
        for (ABTargetSector.Metadata metadata : sectors) {
            ABTargetSector sector = loadSector(metadata.id);
            if (sector != null) {
                for (GPSTarget t : sector.targets) {
                    if (t.guid.equals(activeGuid)) {
                        return t;
                    }
                }
            }
        }
        
        // If active target is not found, get first target in default sector; none when it is empty
        if (defaultSector.targets.isEmpty()) {
            return null;
        }
        return defaultSector.targets.get(0);
    }

    /**
     * Check if target is active
     * @param t Target to check
     * @return Returns true if t is active
     */
    public boolean isActive(GPSTarget t) {
        // Each call loads every sector file through getActive.
        GPSTarget active = getActive();
        return active != null && active.guid.equals(t.guid);
    }

    /**
     * Get index of target in specific sector
     * @param t Target to get index
     * @param sectorId Sector ID to get index from
     * @return Index of identical target
     */
    public int getIndex(GPSTarget t, String sectorId) {
        // Returns -1 when the sector does not load or has no target with this guid.
        ABTargetSector sector = loadSector(sectorId == null ? "default" : sectorId);
        if (sector != null) {
            for (int i = 0; i < sector.targets.size(); i++) {
                if (sector.targets.get(i).guid.equals(t.guid)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Get target at index in specific sector
     * @param i Index
     * @param sectorId Sector ID to get target from
     * @return Target at index i
     */
    public GPSTarget getAtIndex(int i, String sectorId) {
        // An out-of-range index or missing sector gives a fresh GPSTarget, never null.
        ABTargetSector sector = loadSector(sectorId == null ? "default" : sectorId);
        if (sector != null && i >= 0 && i < sector.targets.size()) {
            return sector.targets.get(i);
        }
        return new GPSTarget();
    }

    /**
     * Get list of selected targets GUIDs
     * @return Selected targets GUID
     */
    public List<String> getSelectedGUID() {
        // Selection is one JSON array of guids shared by all sectors. getSelected narrows it to
        // one sector.
        String json = prefs.getString(SELECTED_KEY, "[]");
        try {
            Type listType = new TypeToken<List<String>>() {}.getType();
            List<String> guids = gson.fromJson(json, listType);
            return guids == null ? new ArrayList<>() : guids;
        } catch (Exception e) {
            Log.e(TAG, "Failed to decode selected GUIDs: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Get list of selected targets in specific sector
     * @param sectorId Sector ID to get targets from
     * @return Selected targets
     */
    public List<GPSTarget> getSelected(String sectorId) {
        List<String> selected = getSelectedGUID();
        ABTargetSector sector = loadSector(sectorId == null ? "default" : sectorId);
        
        if (sector != null) {
            return sector.targets.stream()
                .filter(t -> selected.contains(t.guid))
                .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Set list of selected targets (GUIDs)
     * @param guids Targets to set
     */
    public void setSelectedGUID(List<String> guids) {
        try {
            String json = gson.toJson(guids);
            prefs.putString(SELECTED_KEY, json);
        } catch (Exception e) {
            Log.e(TAG, "Failed to encode selected GUIDs: " + e.getMessage());
        }
    }

    /**
     * Set target selection
     * @param t Target to select/unselect
     * @param state Selection state
     */
    public void setSelected(GPSTarget t, boolean state) {
        // Repeated calls with the same state change nothing, and a guid is never added twice.
        List<String> selected = getSelectedGUID();
        
        if (state && !selected.contains(t.guid)) {
            selected.add(t.guid);
        } else if (!state && selected.contains(t.guid)) {
            selected.remove(t.guid);
        }
        
        setSelectedGUID(selected);
    }

    /**
     * Check if target is selected
     * @param t Target to check
     * @return Return true if target is selected
     */
    public boolean isSelected(GPSTarget t) {
        return getSelectedGUID().contains(t.guid);
    }

    /**
     * Set UUID of stored targets
     * @param uuid UUID
     */
    public void setUUID(String uuid) {
        prefs.putString(UUID_KEY, uuid);
    }

    /**
     * Get UUID of stored targets
     * @return UUID
     */
    public String getUUID() {
        return prefs.getString(UUID_KEY, "");
    }

    /**
     * Load legacy targets from GPSTargetManager
     * @return List of legacy targets
     */
    private List<GPSTarget> loadLegacyTargets() {
        // Called only when the default sector is created or rebuilt.
        GPSTargetManager targetManager = new GPSTargetManager(context);
        return targetManager.loadHistory(26, false);
    }
}
