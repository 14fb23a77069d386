/*
 * Declares the actions a sector listing hands back to its host. These cover activating, editing or
 * deleting sectors and groups, reporting a path key change, sorting sector metadata and exporting.
 */
package com.tellelio.appliedballistics.callbacks;

import com.tellelio.appliedballistics.models.ABTargetSector;

import java.util.List;

public interface ABSectorCallback {
    void setActiveTargetSector(String sectorID);
    void editTargetSector(ABTargetSector sector);
    void deleteTargetSector(String sectorID);
    void editTargetGroup(String groupName);
    void deleteTargetGroup(String groupName);
    void pathChanged(String key);
    void sortSectors(List<ABTargetSector.Metadata> list);
    void exportSectors();
}
