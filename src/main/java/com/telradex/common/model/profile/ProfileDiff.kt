package com.telradex.common.model.profile

/**
 * One labelled difference between a local and a remote Gun, as listed by Gun.Diff.
 */
class ProfileDiff(var field: String, var localValue: String, var remoteValue: String)
