/*
 * Callback that receives cloud-synced gun profiles and is told to refresh.
 */
package com.telradex.common;

import com.telradex.common.model.profile.Gun;

import java.util.List;

public interface CloudSyncCallback {
    void toLocalProfiles(List<Gun> webProfiles);
    void forceRefresh();
}
