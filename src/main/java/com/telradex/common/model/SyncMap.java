/*
 * Declares conversions between local Profile and web Gun objects, and saving synced profiles.
 */
package com.telradex.common.model;

import com.telradex.common.model.profile.Gun;

public interface SyncMap {
    Gun toWebProfile(Profile profile);

    Profile toLocalProfile(Gun webProfile);

    void saveProfilesFromSync();
}
