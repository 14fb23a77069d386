/*
 * Named group of GPS targets that Gson can serialize and GenericSortRecyclerView can list through
 * getTitle. A sector is identified by id alone, which each convenience constructor fills with a
 * random UUID unless one is passed in. getMetadata turns a sector into a lighter sortable record
 * carrying a target count instead of the list.
 */
package com.tellelio.appliedballistics.models;

import com.tellelio.appliedballistics.recyclers.GenericSortRecyclerView;
import com.google.gson.annotations.SerializedName;
import com.telradex.common.model.GPSTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class ABTargetSector implements GenericSortRecyclerView.SortableItem {
    @SerializedName("id")
    public String id;
    @SerializedName("path")
    public String path;
    @SerializedName("name")
    public String name;
    @SerializedName("targets")
    public List<GPSTarget> targets;
    @SerializedName("weight")
    public int weight;

    public ABTargetSector() { this(UUID.randomUUID().toString(), null, null, new ArrayList<>(), 0); }
    public ABTargetSector(String name) { this(UUID.randomUUID().toString(), null, name, new ArrayList<>(), 0); }
    public ABTargetSector(String path, String name, List<GPSTarget> targets, int weight) { this(UUID.randomUUID().toString(), path, name, targets, weight); }
    public ABTargetSector(String id, String path, String name, List<GPSTarget> targets) { this(id, path, name, targets, 0); }
    public ABTargetSector(String id, String path, String name, List<GPSTarget> targets, int weight) {
        this.id = id;
        this.path = path;
        this.name = name;
        // A null list becomes an empty one, so targets.size() in getMetadata works for sectors
        // built through these constructors.
        if(targets == null) targets = new ArrayList<>();
        this.targets = targets;
        this.weight = weight;
    }

    @Override
    public String getTitle() { return name; }

    /**
     * Equality and hashCode use only id, so sectors with different names or targets but the same
     * id are one entry in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ABTargetSector sector = (ABTargetSector) o;
        return id.equals(sector.id);
    }

    @Override
    public int hashCode() { return Objects.hash(id); }

    /**
     * Copies the fields at call time; targetCount is the list size then, e.g. 3 for three targets,
     * and later changes to the sector do not update it.
     */
    public Metadata getMetadata() { return new Metadata(id, path, name, weight, targets.size()); }

    public static class Metadata implements GenericSortRecyclerView.SortableItem {
        public String id;
        public String path;
        public String name;
        public int weight;
        public int targetCount;

        public Metadata(String id, String path, String name, int weight, int targetCount) {
            this.id = id;
            this.path = path;
            this.name = name;
            this.weight = weight;
            this.targetCount = targetCount;
        }

        @Override
        public String getTitle() { return this.name; }
    }
}
