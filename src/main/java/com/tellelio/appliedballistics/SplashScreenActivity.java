/*
 * The launch screen. onCreate seeds first-run data, and each onResume routes the user onward in
 * order: EULA, then opt-in, then sign-on, then MainActivity. onActivityResult saves a flag after
 * each step, and it runs before the following onResume, so every return moves the user one step
 * further along.
 */
package com.tellelio.appliedballistics;

import android.content.Intent;
import android.os.Bundle;

import com.telradex.common.Eula.EulaActivity;
import com.telradex.common.EulaManager;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Utilities;
import com.telradex.common.auth.Firebase;
import com.telradex.common.auth.SignOn;
import com.telradex.common.model.GunProfile;

public class SplashScreenActivity extends ABMobileNavigationBaseActivity {
    private boolean isNightMode = true;

    public SplashScreenActivity() {
        super(R.layout.activity_splash);
    }

    /**
     * The given layout id is not used; both constructors pass the splash layout.
     */
    public SplashScreenActivity(int layoutResId) {
        super(R.layout.activity_splash);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved profiles, a default GunProfile is added, made active and saved, so at
        // least one active profile exists.
        if (LocalProfileManager.getProfiles().isEmpty()) {
            GunProfile gunProfile = new GunProfile();
            this.profileManager.addProfile(gunProfile);
            this.profileManager.setActive(gunProfile);
            this.profileManager.saveProfiles();
        }
        // Each default column config is saved only once, guarded by its own flag, which is set
        // before the save.
        if (!this.prefs.getBoolean("HAS_RAN_CUSTOM_COLS_V3", false)) {
            this.prefs.putBoolean("HAS_RAN_CUSTOM_COLS_V3", true);
            this.columnsManager.saveDefaultTargetColumnConfig();
        }
        if (!this.prefs.getBoolean("HAS_RAN_CUSTOM_COLS_RC", false)) {
            this.prefs.putBoolean("HAS_RAN_CUSTOM_COLS_RC", true);
            this.columnsManager.saveDefaultRangeColumnConfig();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.isNightMode = Utilities.isNightMode(this);
        if (this.isNightMode) {
            // These static EulaActivity flags are set before checkAndLaunchEula, so the EULA
            // screen it may open uses the current night-mode setting.
            EulaActivity.showDarkMode = true;
        } else {
            EulaActivity.showDarkMode = false;
        }
        EulaActivity.showActionBar = false;
        EulaActivity.showCustomDialog = true;
        // When this returns true, routing is skipped for this resume, but refresh below still
        // runs.
        if (!EulaManager.getInstance().checkAndLaunchEula(this)) {
            // Sign-on is needed only when the user is not signed in and the sign-on screen has
            // never returned.
            boolean showSignon = !Firebase.IsSignedIn() && !this.prefs.getPreferences().preferences().getBoolean("KEY_SIGN_ON", false);
            // Opt-in comes first. After its result, the next resume shows sign-on if needed; after
            // that, it opens MainActivity and finishes the splash screen.
            if (!this.prefs.getPreferences().preferences().getBoolean("KEY_OPT_IN", false)) {
                startActivityForResult(new Intent(this, OptInActivity.class), CODE_OPTIN);
            } else if (showSignon) {
                SignOn.showDismissDialog = false;
                startActivityForResult(new Intent(this, SignOn.class), CODE_SIGNON);
            } else {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_SIGNON) {
            // The flag is set whatever the result code, so sign-on is not opened again on the next
            // resume.
            this.prefs.editPreferences().putBoolean("KEY_SIGN_ON", true).commit();
            if (this.hasOptedIn) {
                if (Firebase.IsSignedIn()) {
                    // A provider string containing "google", in any case, logs the Google event,
                    // and any other signed-in provider logs the Apple event. Events are logged
                    // only when hasOptedIn is set.
                    if (Firebase.GetProviderData().toLowerCase().contains("google")) {
                        this.amplitudeManager.logEvent(getString(R.string.amplitude_cloud_sign_in_google));
                    } else {
                        this.amplitudeManager.logEvent(getString(R.string.amplitude_cloud_sign_in_apple));
                    }
                } else {
                    this.amplitudeManager.logEvent(getString(R.string.amplitude_cloud_sign_in_guest));
                }
            }
            runFirebaseSigninForGrandfatheringCheck();
        }
        if (requestCode == CODE_OPTIN) {
            // This marks only that the opt-in screen was passed; the checkbox choice is stored
            // separately by updateOptInStatus.
            this.prefs.editPreferences().putBoolean("KEY_OPT_IN", true).commit();
        }
    }
}
