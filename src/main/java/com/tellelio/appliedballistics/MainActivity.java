/*
 * The home screen, reached from the splash screen. In onCreate it wires six cards to navigation
 * handlers, each wrapped in HapticOnClickListener, and starts a Play Core flexible-update check.
 * On every resume it does several things in turn: it refreshes the greeting, installs an update
 * that has already downloaded, checks the bullet library and syncs profiles if the user is signed
 * in. It may then forward straight to a saved start page. Most card handlers finish this activity
 * after starting their target, but settings keeps home underneath it.
 */
package com.tellelio.appliedballistics;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellelio.appliedballistics.devices.DeviceListActivity;
import com.tellelio.appliedballistics.matches.MatchListActivity;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.podcasts.PodcastListActivity;
import com.tellelio.appliedballistics.profiles.ProfileListActivity;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telradex.common.Log;
import com.telradex.common.auth.Firebase;
import com.telradex.common.model.Environment;

public class MainActivity extends ABMobileNavigationBaseActivity {
    /**
     * Request code passed with the flexible update flow; no method in this class reads it back.
     */
    private static final int FLEXIBLE_UPDATE_REQUEST_CODE = 123;
    private AppUpdateManager appUpdateManager;
    private LinearLayout ll_deviceProfile;
    private LinearLayout ll_hud;
    private LinearLayout ll_learn;
    private LinearLayout ll_maps;
    private LinearLayout ll_profiles;
    private LinearLayout ll_settings;
    private TextView tv_name;

    public MainActivity() {
        super(R.layout.activity_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything else because checkForUpdate at the end of onCreate and every
        // onResume call into it.
        this.appUpdateManager = AppUpdateManagerFactory.create(this);
        setupNavigation(ABMobileNavigationBaseActivity.SCREENS.HOME, this);
        setSubMenu(this);
        this.tv_name = (TextView) findViewById(R.id.tv_menu_name);
        this.ll_hud = (LinearLayout) findViewById(R.id.ll_hud_card);
        this.ll_profiles = (LinearLayout) findViewById(R.id.ll_profile_card);
        this.ll_deviceProfile = (LinearLayout) findViewById(R.id.ll_devices);
        this.ll_maps = (LinearLayout) findViewById(R.id.ll_maps);
        this.ll_learn = (LinearLayout) findViewById(R.id.ll_learn);
        this.ll_settings = (LinearLayout) findViewById(R.id.ll_settings);
        // Maps and learn get listeners below, but while hidden they take no taps.
        this.ll_maps.setVisibility(View.GONE);
        this.ll_learn.setVisibility(View.GONE);
        // The inner listener only forwards the click to the matching handler method below.
        this.ll_hud.setOnClickListener(new HapticOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MainActivity.this.onHudCardClick(view);
            }
        }));
        this.ll_profiles.setOnClickListener(new HapticOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MainActivity.this.onProfileCardClick(view);
            }
        }));
        this.ll_deviceProfile.setOnClickListener(new HapticOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MainActivity.this.onDevicesClick(view);
            }
        }));
        this.ll_maps.setOnClickListener(new HapticOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MainActivity.onMapsClick(view);
            }
        }));
        this.ll_learn.setOnClickListener(new HapticOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MainActivity.this.onLearnClick(view);
            }
        }));
        this.ll_settings.setOnClickListener(new HapticOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MainActivity.this.onSettingsClick(view);
            }
        }));
        checkForUpdate();
    }

    /**
     * The HUD, profile, device and learn handlers all call updateFirstLaunch, start their screen
     * and then finish home, which removes it from the back stack.
     */
    void onHudCardClick(View view) {
        updateFirstLaunch();
        startActivity(new Intent(this, HUDActivity.class));
        finish();
    }

    void onProfileCardClick(View view) {
        updateFirstLaunch();
        // The profile card is the only one that logs an analytics event before navigating.
        this.amplitudeManager.logEvent(getString(R.string.amplitude_navigate_profile_editor));
        startActivity(new Intent(this, ProfileListActivity.class));
        finish();
    }

    void onDevicesClick(View view) {
        updateFirstLaunch();
        startActivity(new Intent(this, DeviceListActivity.class));
        finish();
    }

    static void onMapsClick(View view) {
    }

    void onLearnClick(View view) {
        updateFirstLaunch();
        startActivity(new Intent(this, PodcastListActivity.class));
        finish();
    }

    /**
     * Unlike the other cards, settings neither updates the first-launch flag nor finishes, so Back
     * from settings returns here.
     */
    void onSettingsClick(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    protected void onResume() {
        char page;
        super.onResume();
        refresh();
        // This runs on each resume, so an update that finished downloading while the app was away
        // is installed when the user comes back, and completeUpdate restarts the app.
        this.appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                promptRestart();
            }
        });
        // A failed library check is only logged, so the rest of onResume still runs.
        try {
            this.bulletLibrary.checkForUpdate(this, false);
        } catch (Exception ex) {
            Log.e("BulletLibrary", ex.getMessage());
        }
        // Profile sync and the level fetch run only for signed-in users, and nothing here uses
        // their results.
        if (Firebase.IsSignedIn()) {
            ((ABMobile) getApplication()).syncProfiles();
            Firebase.GetFirebaseLevel();
        }
        // A missing open page reads as empty, and a missing first-launch flag counts as a first
        // launch.
        String openPage = this.prefs.getPreferences().preferences().getString("KEY_OPEN_PAGE", "");
        boolean firstLaunch = this.prefs.getPreferences().preferences().getBoolean("KEY_FIRST_LAUNCH", true);
        // The redirect branch is taken when the menu screen is not HOME or a start page is saved.
        // Inside it, a first launch, the always-show-landing setting or a crash on the previous
        // run each keep home on screen.
        if (this.currentMenuScreen != ABMobileNavigationBaseActivity.SCREENS.HOME || !openPage.isEmpty()) {
            boolean showLanding = this.prefs.getPreferences().preferences().getBoolean("KEY_ALWAYS_SHOW_LANDING", false);
            if (firstLaunch || showLanding || FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution()) {
                return;
            } else {
                // Maps the saved string to a page number. For example, "PAGE_DEVICES" gives 3,
                // which opens DeviceListActivity. Any other string, including empty, gives 65535,
                // which the next switch sends to default, and home stays.
                switch (openPage) {
                    case "PAGE_PROFILE_EDIT":
                        page = 0;
                        break;
                    case "PAGE_LEARN":
                        page = 1;
                        break;
                    case "PAGE_MATCHES":
                        page = 2;
                        break;
                    case "PAGE_DEVICES":
                        page = 3;
                        break;
                    case "PAGE_HUD":
                        page = 4;
                        break;
                    default:
                        page = 65535;
                        break;
                }
                switch (page) {
                    case 0:
                        startActivity(new Intent(this, ProfileListActivity.class));
                        finish();
                        return;
                    case 1:
                        startActivity(new Intent(this, PodcastListActivity.class));
                        finish();
                        return;
                    case 2:
                        // Matches open only for a signed-in user; otherwise home stays on screen.
                        if (Firebase.IsSignedIn()) {
                            startActivity(new Intent(this, MatchListActivity.class));
                            finish();
                            return;
                        }
                        return;
                    case 3:
                        startActivity(new Intent(this, DeviceListActivity.class));
                        finish();
                        return;
                    case 4:
                        startActivity(new Intent(this, HUDActivity.class));
                        finish();
                        return;
                    default:
                        return;
                }
            }
        } else if (this.isFirstLaunch) {
            Environment environment = new Environment();
            environment.loadPreferences();
            setDefaultTargets(environment);
        }
    }

    @Override
    public void refresh() {
        // When signed in, the greeting becomes the welcome string plus ", " and the display name;
        // otherwise it is the welcome string alone.
        if (Firebase.IsSignedIn()) {
            this.tv_name.setText(getString(R.string.welcomeMessage) + ", " + Firebase.GetUserDisplayName());
        } else {
            this.tv_name.setText(getString(R.string.welcomeMessage));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts the flexible update flow only when an update is available and that type is allowed.
     * Any failure is printed, not rethrown, so onCreate is unaffected.
     */
    private void checkForUpdate() {
        this.appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                try {
                    this.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, FLEXIBLE_UPDATE_REQUEST_CODE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Despite the name, no prompt is shown here: completeUpdate is called at once.
     */
    private void promptRestart() {
        this.appUpdateManager.completeUpdate();
    }
}
