/*
 * Declares what a GPS target card hands back to its host: refreshing, updating or deleting a
 * target, and prompting for its name, manual azimuth, inclination or deletions.
 */
package com.tellelio.appliedballistics.callbacks;

import com.telradex.common.model.GPSTarget;

public interface TargetCardCallback {
    void forceRefresh();
    void updateTarget(GPSTarget target);
    void deleteTarget(GPSTarget target);

    void promptForTargetName(GPSTarget target);
    void getManualAzimuth(GPSTarget target);
    void getManualInclination(GPSTarget target);
    void promptManualDeletes(GPSTarget target);
}
