package com.telradex.common;

import com.telradex.common.model.GunProfile;

/**
 * Process-wide state shared by the screens and the device handlers.
 */
public class Globals {
    /**
     * Settings.Secure.ANDROID_ID, read once when the application starts.
     */
    public static String androidId = "";

    /**
     * The profile in use, and the one being edited; ProfileManager loads and saves both in place.
     * They stay null until set: a GunProfile reads the unit settings, which don't exist yet when
     * the application first touches Globals.
     */
    public static GunProfile curProfile;
    public static GunProfile editProfile;

    /**
     * Set when a device changed something the reticle view or the settings screen shows, so they
     * redraw on their next refresh.
     */
    public static boolean refresh_reticle = false;
    public static boolean settings_refresh_needed = false;
}
