/*
 * Applies the chosen day or night mode through AppCompatDelegate and saves the choice in
 * Preferences: 0 follows the system, 1 forces light and 2 forces dark.
 */
package com.tellelio.appliedballistics.managers;

import androidx.appcompat.app.AppCompatDelegate;

import com.telradex.common.Preferences;

public class ThemeManager {

    public static void applyTheme(int themeMode) {
        // Any other value leaves the night mode unchanged, but it is still stored and saved below.
        switch (themeMode) {
            case 0: // Auto
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                );
                break;

            case 1: // Light
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO
                );
                break;

            case 2: // Dark
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES
                );
                break;
        }

        // Stored before saveSettings so the saved settings include the new mode.
        Preferences.theme_mode = themeMode;
        Preferences.instance.saveSettings();
    }
}
