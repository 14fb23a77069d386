/*
 * Declares what a profile list hands back to its host: refreshing, activating, QR export and
 * duplication of a gun profile, syncing, and bullet text for a profile.
 */
package com.tellelio.appliedballistics.callbacks;

import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;

public interface ProfileListCallback {
    void forceRefresh();
    void setProfileActive(GunProfile gunProfile);
    void createQRCode(GunProfile gun);
    void duplicateProfile(GunProfile gun);
    void syncProfiles();

    String getBulletText(Profile p);
}
