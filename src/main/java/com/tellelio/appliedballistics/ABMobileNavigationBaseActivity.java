/*
 * Base screen for activities that show the bottom navigation bar and its pop-up sub menu.
 * setupNavigation looks up the bar's views, gives every tab a listener that starts the matching
 * activity and finishes this one, then disables and highlights the current tab. Shared state sits
 * in currentMenuScreen and isShowingSubMenu, and showSubMenu turns the flag into what is on
 * screen. navReceiver is registered in onResume and unregistered in onPause, so device and shot
 * broadcasts arrive only while the screen is in the foreground. The class also builds the support
 * e-mail with encrypted attachments, the spotter prompt text, and column enums for the range and
 * target tables.
 */
package com.tellelio.appliedballistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;

import com.tellelio.appliedballistics.devices.DeviceListActivity;
import com.tellelio.appliedballistics.devices.GenericDeviceSettings;
import com.tellelio.appliedballistics.matches.MatchListActivity;
import com.tellelio.appliedballistics.models.ABMobileBaseActivity;
import com.tellelio.appliedballistics.models.ABTargetSector;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.HapticOnLongClickListener;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.tellelio.appliedballistics.models.QRTargetHandler;
import com.tellelio.appliedballistics.podcasts.PodcastListActivity;
import com.tellelio.appliedballistics.profiles.ProfileEditorActivity;
import com.tellelio.appliedballistics.profiles.ProfileListActivity;
import com.tellelio.appliedballistics.spotter.SpotterActivity;
import com.google.gson.Gson;
import com.telradex.common.CTLicenseManager;
import com.telradex.common.Preferences;
import com.telradex.common.ProfileManager;
import com.telradex.common.Utilities;
import com.telradex.common.auth.Firebase;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.core.SolverService;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.JWTResponse;
import com.telradex.common.model.LocaleBaseActivity;
import com.telradex.common.qr.QRCallback;
import com.telradex.common.qr.QRCode;
import com.telradex.common.qr.QRCodeDataTypes;
import com.telradex.common.units.FieldFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must set a layout that contains the navigation bar before calling setupNavigation.
 * setMenuColors and setDefaultMenuOnClickActions use the looked-up views without null checks.
 */
public abstract class ABMobileNavigationBaseActivity extends ABMobileBaseActivity {

    /**
     * Request codes for startActivityForResult. This class itself passes only CODE_PROFILE_EDITOR
     * (QR profile import) and CODE_SETTINGS (settings tab).
     */
    public final int CODE_SIGNON = 1001;
    public final int CODE_OPTIN = 1002;
    public final int CODE_PROFILE_EDITOR = 2001;
    public final int CODE_SETTINGS = 2002;
    public final int CODE_SHOT_STRING_EDITOR = 3001;
    public final int CODE_CAPTURE_SHOT_STRING = 3002;
    public final int CODE_ST_SHOT_EDIT = 3003;
    public final int CODE_ENVIRONMENT_SYNC_SELECT = 4001;
    public final int PROFILES_SHOW_SEARCH = 5;
    /**
     * SHOOT_MENU_TAB holds one of the SHOOT_MENU_TAB_* strings written by saveLastActiveTab.
     * SHOOT_CONTROLLER_TAB holds an int tab index. The two DISPLAY_* keys hold the version code at
     * which each notice was last shown.
     */
    public final String SUBMENU_STRING = "SUBMENU_STRING";
    public final String SHOOT_MENU_TAB = "SHOOT_MENU_TAB";
    public final String SHOOT_MENU_TAB_HUD = "SHOOT_MENU_TAB_HUD";
    public final String SHOOT_MENU_TAB_REMOTE = "SHOOT_MENU_TAB_REMOTE";
    public final String SHOOT_MENU_TAB_TABLE = "SHOOT_MENU_TAB_TABLE";
    public final String SHOOT_MENU_TAB_TARGET = "SHOOT_MENU_TAB_TARGET";
    public final String SHOOT_MENU_TAB_MATCH = "SHOOT_MENU_TAB_MATCH";
    public final String SHOOT_MENU_TAB_GRAPHS = "SHOOT_MENU_TAB_GRAPHS";
    public final String DISPLAY_NEW_FEATURES_BUILD_NUMBER = "DISPLAY_NEW_FEATURES_BUILD_NUMBER";
    public final String DISPLAY_NEW_FEATURES_IMAGE_DISPLAY_BUILD_NUMBER = "DISPLAY_NEW_FEATURES_IMAGE_DISPLAY_BUILD_NUMBER";
    public final String SHOOT_CONTROLLER_TAB = "SHOOT_CONTROLLER_TAB";
    /**
     * Wanted sub menu visibility. It reaches the screen only when showSubMenu runs, so most
     * writers here call showSubMenu right after changing it.
     */
    protected boolean isShowingSubMenu = false;
    /**
     * View references are null until setupNavigation, setSubMenu or setupSpotter fill them from
     * the current layout.
     */
    LinearLayout nav_shoot, nav_profiles, nav_devices, nav_settings, nav_matches, nav_center, sub_nav_home, sub_nav_hud, sub_nav_range, sub_nav_target, sub_nav_graphs, sub_nav_learn, sub_nav_support, sub_nav_remote, sub_nav_spotter;
    TextView tv_nav_shoot, tv_nav_profiles, tv_nav_devices, tv_nav_settings, tv_nav_matches, tv_sub_nav_home, tv_sub_nav_hud, tv_sub_nav_range, tv_sub_nav_target, tv_sub_nav_graphs, tv_sub_nav_learn, tv_sub_nav_support, tv_sub_nav_remote, tv_sub_nav_spotter;
    ImageView iv_nav_shoot, iv_nav_profiles, iv_nav_devices, iv_nav_settings, iv_nav_matches, iv_nav_center, iv_sub_nav_home, iv_sub_nav_hud, iv_sub_nav_range, iv_sub_nav_target, iv_sub_nav_graphs, iv_sub_nav_learn, iv_sub_nav_support, iv_sub_nav_remote, iv_sub_nav_spotter;
    View v_nav_shoot_active, v_nav_devices_active, v_nav_profiles_active, v_nav_settings_active, v_nav_matches_active;
    View v_sub_nav_home_active, v_sub_nav_hud_active, v_sub_nav_range_active, v_sub_nav_target, v_sub_nav_graphs_active, v_sub_nav_support_active, v_sub_nav_remote_active, v_sub_nav_learn_active, v_sub_nav_spotter_active, v_spotter_spacer;
    /**
     * currentMenuScreen decides whether the receiver shows the shot dialog and whether the learn
     * entry is highlighted. setupNavigation and the tab taps set it. currentSubMenuScreen is only
     * initialised in this class.
     */
    public SCREENS currentMenuScreen;
    public SCREENS currentSubMenuScreen;
    /**
     * Static, so it outlives this activity. The upgrade prompt sets it to true just before it
     * starts the device settings screen.
     */
    public static boolean autoStartDFU = false;
    /**
     * Tab indexes stored under SHOOT_CONTROLLER_TAB. ENV (0) is what getLastActiveController
     * returns when nothing has been stored yet.
     */
    public final static int SHOOT_CONTROLLER_TAB_ENV = 0;
    public final static int SHOOT_CONTROLLER_TAB_TARGET = 1;
    public final static int SHOOT_CONTROLLER_TAB_WEZ = 2;
    public final static int SHOOT_CONTROLLER_TAB_GRAPH = 3;
    public final static int SHOOT_CONTROLLER_TAB_CALIBRATION = 4;
    public final static int SHOOT_CONTROLLER_TAB_RETICLE = 5;
    public final static int SHOOT_CONTROLLER_TAB_SPEEDTRACKER = 6;
    /**
     * While true, a shot broadcast raises no dialog even when the current screen is not the HUD.
     */
    public boolean isOnSpeedtrackerCapture = false;
    /**
     * Built in the constructor, registered in onResume and unregistered in onPause.
     */
    protected BroadcastReceiver navReceiver;

    /**
     * Both screen fields start as HUD. Until setupNavigation records the real screen, the receiver
     * treats this activity as the HUD and raises no shot dialog.
     */
    public ABMobileNavigationBaseActivity(int t)
    {
        super(t);

        currentMenuScreen = SCREENS.HUD;
        currentSubMenuScreen = SCREENS.HUD;

        // Receiver for SpeedTracker events (error shown if not on HUD), firmware updates,
        // connection state changes and battery pull requests
        navReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Each action has its own if rather than else-if. All five action strings differ,
                // so at most one branch runs per intent.
                if (intent.getAction().equals("ST_MEASUREMENT_RECEIVED")) {

                    // If not on the HUD page show a dialog explaining what the shot timer does
                    if (currentMenuScreen != SCREENS.HUD &&
                        ! isOnSpeedtrackerCapture
                    ) {

                        Dialogs.create_error_dialog( ABMobileNavigationBaseActivity.this,
                                "Shot Detected",
                                "A shot was detected, but not recorded.\n\nTo record, edit, and analyze your shots:\nCreate or edit a profile and open the SpeedTracker section or navigate to the Shoot screen.",
                                "");
                    }
                }

                // Display upgrade dialog if an upgrade is available for the rangefinder
                if (intent.getAction().equals("com.ab.broadcast.ACTION_GET_FIRMWAREVERSION")){
                   // The rangefinder name and firmware version are static values on
                   // BluetoothLeService and DeviceData. The device manager compares them to decide
                   // whether to offer an upgrade.
                   if (deviceManager.deviceNeedsUpgraded(BluetoothLeService.rangefinderName,
                            DeviceData.device_fw_version))
                    {
                        Dialogs.create_confirmation_dialog(ABMobileNavigationBaseActivity.this,
                                getString(R.string.upgrade_available),
                                getString(R.string.uprade_text),
                                getString(R.string.start_upgrade),

                                new OnPopupFinished() {
                                    @Override
                                    public void ValueChanged(int value) {
                                        // Only value 1 starts the upgrade. Any other value closes
                                        // the dialog without doing anything.
                                        if (value == 1) {
                                            // The flag is set before startActivity so the device
                                            // settings screen can read it when it starts.
                                            ABMobileNavigationBaseActivity.autoStartDFU = true;

                                            Intent i = new Intent(ABMobileNavigationBaseActivity.this, GenericDeviceSettings.class);
                                            startActivity(i);
                                        }
                                    }
                                });
                    }
                }

                if (intent.getAction().equalsIgnoreCase("ACTION_GATT_DISCONNECTED"))
                {
                    // The icon is looked up again here instead of using the field, which stays
                    // null until setupNavigation runs. The null check also covers layouts without
                    // a navigation bar.
                    ImageView iv_nav_devices = findViewById(R.id.iv_nav_devices);
                    if(iv_nav_devices != null) {
                        iv_nav_devices.setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
                    }
                }

                if (intent.getAction().equalsIgnoreCase("ACTION_GATT_CONNECTED"))
                {
                    ImageView iv_nav_devices = findViewById(R.id.iv_nav_devices);
                    if(iv_nav_devices != null) {
                        iv_nav_devices.setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
                    }
                }

                // Ask the user to pull the Kestrel battery after a BLE communication error
                if (intent.getAction().equalsIgnoreCase("ACTION_BATTERY_PULL_REQUIRED")) {
                    Dialogs.create_kestrel_battery_pull(ABMobileNavigationBaseActivity.this,
                            getString(R.string.ble_communication_error),
                            getString(R.string.kestrel_pull_battery_desc));
                }
            }
        };
    }

    @Override
    protected void onResume() {

        // super.onResume runs first so the base activity's own resume work happens before the
        // weather refresh and the receiver registration.
        super.onResume();

        // Refresh the weather manager when resuming
        weatherManager.checkRefreshOnlineWeather();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ST_MEASUREMENT_RECEIVED");
        intentFilter.addAction("com.ab.broadcast.ACTION_GET_FIRMWAREVERSION");
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_BATTERY_PULL_REQUIRED");

        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching navReceiver. The
        // matching unregister is in onPause, so a resume without a pause in between would register
        // twice.
        registerReceiver(navReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        // Runs on every resume to reapply the spotter entry state. It returns early when the
        // layout has no spotter icon.
        setupSpotter();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops broadcasts while the screen is in the background. It must pair with the
        // registration in onResume, or unregisterReceiver throws for a receiver that was never
        // registered.
        unregisterReceiver(navReceiver);
    }

    /**
     * Theme changes call refresh, which does nothing in this class, so a subclass must override it
     * to redraw. AppCompat may also call this from super.onCreate, before the layout is set; a
     * screen not yet created draws itself as it starts.
     */
    @Override
    protected void onNightModeChanged(int mode) {
        super.onNightModeChanged(mode);
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) refresh();
    }

    /**
     * Order matters. setMenuColors greys every tab and setDefaultMenuOnClickActions gives every
     * tab a listener. The switch then lets the current screen's setter clear its own listener and
     * highlight it, so tapping the current tab does nothing. Example: current = PROFILE_LIST
     * leaves nav_profiles with no listener, its icon and text in c_50_white and its underline
     * visible, while the other tabs still navigate.
     */
    public void setupNavigation(SCREENS current, ABMobileNavigationBaseActivity activity) {
        isShowingSubMenu = false;
        currentMenuScreen = current;
        iv_nav_shoot = findViewById(R.id.iv_nav_shoot);
        tv_nav_shoot = findViewById(R.id.tv_nav_shoot);
        v_nav_shoot_active = findViewById(R.id.v_nav_shoot_active);
        iv_nav_profiles = findViewById(R.id.iv_nav_profiles);
        tv_nav_profiles = findViewById(R.id.tv_nav_profiles);
        v_nav_profiles_active = findViewById(R.id.v_nav_profiles_active);
        // The devices icon shows Bluetooth state (connected or disconnected image) instead of a
        // tinted colour.
        iv_nav_devices = findViewById(R.id.iv_nav_devices);
        tv_nav_devices = findViewById(R.id.tv_nav_devices);
        v_nav_devices_active = findViewById(R.id.v_nav_devices_active);
        iv_nav_matches = findViewById(R.id.iv_nav_matches);
        tv_nav_matches = findViewById(R.id.tv_nav_matches);
        v_nav_matches_active = findViewById(R.id.v_nav_matches_active);
        iv_nav_settings = findViewById(R.id.iv_nav_settings);
        tv_nav_settings = findViewById(R.id.tv_nav_settings);
        v_nav_settings_active = findViewById(R.id.v_nav_settings_active);
        nav_shoot = findViewById(R.id.nav_shoot);
        nav_profiles = findViewById(R.id.nav_profiles);
        nav_devices = findViewById(R.id.nav_devices);
        nav_settings = findViewById(R.id.nav_settings);
        nav_matches = findViewById(R.id.nav_matches);
        nav_center = findViewById(R.id.ll_menu_center);
        iv_nav_center = findViewById(R.id.iv_nav_center);
        // Sets up the spotter entry after the tab lookups. It needs no other navigation view, so
        // its place in the sequence does not matter.
        setupSpotter();

        // Tapping the gradient closes the sub menu
        findViewById(R.id.menu_gradient).setOnClickListener(new HapticOnClickListener(view1 -> {
            isShowingSubMenu = false;
            showSubMenu();
        }));
        // Ensure menu colors set appropriately
        setMenuColors();
        // Ensure menu onclick actions set appropriately
        setDefaultMenuOnClickActions(activity);

        // Show base menu by default
        findViewById(R.id.base_menu).setVisibility(View.VISIBLE);
        // Modify setup of menu based on the new current menu screen
        switch (current) {
            // HUD and HUD_REMOTE share the same highlight and differ only in which tab value they
            // save under SHOOT_MENU_TAB.
            case HUD:
                setHUDMenu();
                saveLastActiveTab(SHOOT_MENU_TAB_HUD);
                break;
            case PROFILE_LIST:
                setProfileListMenu(activity);
                break;
            case DEVICES:
                setDeviceListMenu(activity);
                break;
            case HUD_REMOTE:
                setHUDMenu();
                saveLastActiveTab(SHOOT_MENU_TAB_REMOTE);
                break;
            case MATCH:
                setMatchesMenu(activity);
                break;
            // HOME and PODCAST_LIST call setters with empty bodies, so the base menu stays visible
            // with no tab highlighted and every tab still active.
            case HOME:
                setHomeMenu(activity);
                break;
            case PODCAST_LIST:
                setLearnMenu(activity);
                break;
            // Any other screen, such as DISCOVER, TABLE or GRAPHS, hides the whole base menu. The
            // listeners set above remain attached to the hidden views.
            default:
                findViewById(R.id.base_menu).setVisibility(View.GONE);
                break;
        }
    }

    private void setHomeMenu(ABMobileNavigationBaseActivity activity) {}
    private void setLearnMenu(ABMobileBaseActivity activity) {}

    /**
     * Resets the home, support and learn entries to c_40_60 with hidden underlines, then
     * highlights learn only when currentMenuScreen is PODCAST_LIST. The screen must therefore be
     * recorded first. These lookups have no null checks, so the layout must contain all three
     * entries.
     */
    public void setSubMenu(ABMobileNavigationBaseActivity activity) {
        sub_nav_home = findViewById(R.id.ll_sub_nav_home);
        iv_sub_nav_home = findViewById(R.id.iv_sub_nav_home);
        iv_sub_nav_home.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_home = findViewById(R.id.tv_sub_nav_home);
        tv_sub_nav_home.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_home_active = findViewById(R.id.v_sub_nav_settings_home);
        v_sub_nav_home_active.setVisibility(View.INVISIBLE);

        sub_nav_support = findViewById(R.id.sub_nav_support);
        iv_sub_nav_support = findViewById(R.id.iv_sub_nav_support);
        iv_sub_nav_support.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_support = findViewById(R.id.tv_sub_nav_support);
        tv_sub_nav_support.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_support_active = findViewById(R.id.v_sub_nav_support_active);
        v_sub_nav_support_active.setVisibility(View.INVISIBLE);

        sub_nav_learn = findViewById(R.id.ll_sub_nav_learn);
        iv_sub_nav_learn = findViewById(R.id.iv_sub_nav_learn);
        iv_sub_nav_learn.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_learn = findViewById(R.id.tv_sub_nav_learn);
        tv_sub_nav_learn.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_learn_active = findViewById(R.id.v_sub_nav_learn);
        v_sub_nav_learn_active.setVisibility(View.INVISIBLE);

        if (currentMenuScreen == SCREENS.PODCAST_LIST) {
            iv_sub_nav_learn.setColorFilter(getColor(R.color.c_20_80));
            tv_sub_nav_learn.setTextColor(getColor(R.color.c_20_80));
            v_sub_nav_learn_active.setVisibility(View.VISIBLE);
        }

        // Screens that use this sub menu hide the shoot menu block entirely.
        findViewById(R.id.ll_shoot_menu).setVisibility(View.GONE);

        sub_nav_home.setOnClickListener(new HapticOnClickListener(view -> subNavHomeAction(activity)));
        // Like the tab taps, this starts the target screen with no transition and finishes this
        // activity, so tab switches do not stack up in the back stack.
        sub_nav_learn.setOnClickListener(new HapticOnClickListener(view -> {
                    startActivity(new Intent(activity, PodcastListActivity.class));
                    overridePendingTransition(0, 0);
                    finish();
                }));
        // Closes the sub menu before the dialog opens so the gradient overlay is not left behind
        // the dialog.
        sub_nav_support.setOnClickListener(new HapticOnClickListener(view -> {
            isShowingSubMenu = false;
            showSubMenu();
            Dialogs.create_confirmation_dialog(activity,
                    getString(R.string.support_dialog_title),
                    getString(R.string.support_dialog_text),
                    getString(R.string.support_email_button),

                    new OnPopupFinished() {
                        @Override
                        public void ValueChanged(int item) {
                            // Any positive result sends the e-mail. Zero or a negative value means
                            // the user declined.
                            if(item > 0)
                                sendSupportEmail();
                        }
                    }); }));
        setupSpotter();
    }

    private void setMatchesMenu(ABMobileNavigationBaseActivity activity) {
        // With its listener removed, the current tab cannot restart its own screen. The activity
        // parameter is not read here.
        nav_matches.setOnClickListener(null);
        iv_nav_matches.setColorFilter(getColor(R.color.c_50_white));
        tv_nav_matches.setTextColor(getColor(R.color.c_50_white));
        v_nav_matches_active.setVisibility(View.VISIBLE);
    }

    private void setProfileListMenu(ABMobileNavigationBaseActivity activity) {
        nav_profiles.setOnClickListener(null);
        iv_nav_profiles.setColorFilter(getColor(R.color.c_50_white));
        tv_nav_profiles.setTextColor(getColor(R.color.c_50_white));
        v_nav_profiles_active.setVisibility(View.VISIBLE);
    }

    /**
     * The devices tab keeps its Bluetooth state image instead of a tint. Only the text colour and
     * the underline mark it as active.
     */
    private void setDeviceListMenu(ABMobileNavigationBaseActivity activity) {

        nav_devices.setOnClickListener(null);

        if (BluetoothLeService.btConnected) {
            iv_nav_devices.setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
        } else {
            iv_nav_devices.setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
        }

        tv_nav_devices.setTextColor(getColor(R.color.c_50_white));
        v_nav_devices_active.setVisibility(View.VISIBLE);
    }

    private void setHUDMenu() {
        nav_shoot.setOnClickListener(null);
        // On the HUD the centre button toggles the sub menu, replacing the default listener that
        // only opens it. Two taps open it and then close it.
        nav_center.setOnClickListener(new HapticOnClickListener(view -> {
            isShowingSubMenu = !isShowingSubMenu;
            showSubMenu();
        }));
        iv_nav_shoot.setColorFilter(getColor(R.color.c_50_white));
        tv_nav_shoot.setTextColor(getColor(R.color.c_50_white));
        v_nav_shoot_active.setVisibility(View.VISIBLE);
    }

    /**
     * Resets all five tabs to menu_disabled with hidden underlines, and resets the devices icon to
     * the current Bluetooth state. The per-screen setter then highlights one tab.
     */
    public void setMenuColors() {
        iv_nav_shoot.setColorFilter(getColor(R.color.menu_disabled));
        tv_nav_shoot.setTextColor(getColor(R.color.menu_disabled));
        v_nav_shoot_active.setVisibility(View.INVISIBLE);
        iv_nav_profiles.setColorFilter(getColor(R.color.menu_disabled));
        tv_nav_profiles.setTextColor(getColor(R.color.menu_disabled));
        v_nav_profiles_active.setVisibility(View.INVISIBLE);
        tv_nav_devices.setTextColor(getColor(R.color.menu_disabled));

        if(BluetoothLeService.btConnected)
            iv_nav_devices.setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
        else
            iv_nav_devices.setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));

        v_nav_devices_active.setVisibility(View.INVISIBLE);
        iv_nav_settings.setColorFilter(getColor(R.color.menu_disabled));
        tv_nav_settings.setTextColor(getColor(R.color.menu_disabled));
        v_nav_settings_active.setVisibility(View.INVISIBLE);

        iv_nav_matches.setColorFilter(getColor(R.color.menu_disabled));
        tv_nav_matches.setTextColor(getColor(R.color.menu_disabled));
        v_nav_matches_active.setVisibility(View.INVISIBLE);
        iv_nav_center.setImageDrawable(getDrawable(R.drawable.ic_ab_logo_menu));

    }

    /** Sets the default click actions of the navigation bar and the QR import entry */
    public void setDefaultMenuOnClickActions(ABMobileNavigationBaseActivity activity) {

        // Each navigating tab records the target screen, starts it with no transition animation
        // and finishes this activity.
        nav_shoot.setOnClickListener(new HapticOnClickListener(view -> {
            currentMenuScreen = SCREENS.HUD;
            startActivity(new Intent(activity, HUDActivity.class));
            overridePendingTransition(0, 0);
            finish();
        }));

        nav_profiles.setOnClickListener(new HapticOnClickListener(view -> {
            currentMenuScreen = SCREENS.PROFILE_LIST;
            startActivity(new Intent(activity, ProfileListActivity.class));
            overridePendingTransition(0, 0);
            finish();
        }));

        // The default centre action always opens the sub menu. setHUDMenu replaces it with a
        // toggle.
        nav_center.setOnClickListener(new HapticOnClickListener(view -> {
            showSubMenuOverride();
        }));

        nav_devices.setOnClickListener(new HapticOnClickListener(view -> {
            currentMenuScreen = SCREENS.DEVICES;
            startActivity(new Intent(activity, DeviceListActivity.class));
            overridePendingTransition(0, 0);
            finish();
        }));

        nav_matches.setOnClickListener(new HapticOnClickListener(view -> {
            // Matches need a signed-in user. Otherwise a toast explains why, and the current
            // screen stays.
            if (Firebase.IsSignedIn()) {
                currentMenuScreen = SCREENS.MATCH;
                Intent i = new Intent(activity, MatchListActivity.class);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();

            } else {
                Utilities.showExternalToast(activity, getString(R.string.matches_sign_required));
            }
        }));

        // Settings is opened for a result and this activity is not finished, so the settings
        // screen returns here with CODE_SETTINGS.
        nav_settings.setOnClickListener(new HapticOnClickListener(view -> {
            isShowingSubMenu = false;
            showSubMenu();
            startActivityForResult(new Intent(activity, SettingsActivity.class), CODE_SETTINGS);
        }));

        findViewById(R.id.sub_nav_qr).setOnClickListener(new HapticOnClickListener(view -> {
            isShowingSubMenu = false;
            // The callback is attached before promptQR is called, so the scanned result has
            // somewhere to go.
            QRCode qrCode = new QRCode(this);
            qrCode.callback = new QRCallback() {
                @Override
                public void onDataRead(QRCode qr) {
                    if (qr.dataType == QRCodeDataTypes.TYPE_PROFILE) {
                        Utilities.getProfileKey(qr.appName, qr.appVersion);
                            // Below the profile limit, the scan goes to the editor through the
                            // static genericQR field and the genericImport extra. At the limit,
                            // the subscription modal is shown instead.
                            if(!maxProfiles()) {
                                Intent i = new Intent(ABMobileNavigationBaseActivity.this, ProfileEditorActivity.class);
                                i.putExtra("genericImport", true);
                                // The static field is set before the editor is started so it is
                                // already filled when that screen reads it.
                                ProfileEditorActivity.genericQR = qr;
                                startActivityForResult(i, CODE_PROFILE_EDITOR);
                            }
                            else {
                                displaySubscriptionModal();
                            }
                    } else if (qr.dataType == QRCodeDataTypes.TYPE_TARGET) {

                        // Importing targets needs a Pro license or higher. Lower levels see the
                        // subscription modal instead of the import prompt.
                        if(!CTLicenseManager.isABProOrGreater())
                            displaySubscriptionModal();
                        else
                        {
                            Dialogs.create_confirmation_dialog(ABMobileNavigationBaseActivity.this,
                                    getString(R.string.confirm_import),
                                    getString(R.string.save_target),
                                    getString(R.string.confirm),
                                    new OnPopupFinished() {
                                        @Override
                                        public void ValueChanged(int item) {
                                            // Only result 1 (the confirm button) imports. Any
                                            // other result discards the scan.
                                            if (item == 1) {
                                                // Convert back to a sectors object and merge with existing targets
                                                QRTargetHandler handler = new QRTargetHandler(activity);
                                                int targetCount = 0;
                                                int sectorCount = 0;

                                                // Merge rule: a sector found by name and path gets
                                                // each incoming target merged in by id, and an
                                                // unknown sector is saved as is. Example: existing
                                                // ids {1, 2} plus incoming {2, 3} gives {1, 2', 3}.
                                                // The counts cover every incoming sector and target,
                                                // replaced ones included.
                                                for(ABTargetSector sector : handler.fromQrCode(qr)) {
                                                    sectorCount+=1;
                                                    targetCount+=sector.targets.size();
                                                    ABTargetSector existingSector = abSectorSelectorManager.getSectorByName(sector.name, sector.path);

                                                    if(existingSector == null) {
                                                        abSectorSelectorManager.saveSector(sector);
                                                    }
                                                    else {
                                                        for( GPSTarget t: sector.targets){
                                                            boolean set = false;

                                                            // Set the target if it already exists
                                                            for(int i = 0 ; i < existingSector.targets.size(); i++) {
                                                                // The search stops at the first match, so if an
                                                                // existing sector holds a duplicate id, only the
                                                                // first copy is replaced.
                                                                if(existingSector.targets.get(i).id == t.id) {
                                                                    existingSector.targets.set(i, t);
                                                                    set = true;
                                                                    break;
                                                                }
                                                            }
                                                            // Add it if it didn't already exist
                                                            if(!set) {
                                                                existingSector.targets.add(t);
                                                            }
                                                        }

                                                        abSectorSelectorManager.saveSector(existingSector);
                                                    }
                                                }

                                                // Example: two sectors carrying 3 and 4 targets
                                                // produce "Imported 2 sectors and 7 targets."
                                                Dialogs.create_error_dialog(activity,
                                                        "Targets Imported",
                                                        String.format("Imported %d sectors and %d targets.",sectorCount,targetCount),
                                                        null);
                                            }
                                        }
                                    });
                        }
                    }
                }
            };
            Dialogs.promptQR(this, qrCode);
        }));
    }

    /**
     * Forces the sub menu open no matter what state it had before.
     */
    public void showSubMenuOverride() {
        isShowingSubMenu = true;
        showSubMenu();
    }

    /**
     * The sub menu and the gradient are always shown or hidden together. The gradient closes the
     * menu when tapped, so it must cover the screen only while the menu is open.
     */
    public void showSubMenu() {
        if (isShowingSubMenu) {
            findViewById(R.id.sub_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_gradient).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sub_menu).setVisibility(View.GONE);
            findViewById(R.id.menu_gradient).setVisibility(View.GONE);
        }
    }

    /**
     * Closes the sub menu, records HOME, clears the open page with an empty string, and replaces
     * this activity with the main screen, again with no animation.
     */
    public void subNavHomeAction(ABMobileNavigationBaseActivity activity) {
        isShowingSubMenu = false;
        showSubMenu();
        currentMenuScreen = SCREENS.HOME;
        updateOpenPage("");
        startActivity(new Intent(activity, MainActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Called by setupNavigation with SHOOT_MENU_TAB_HUD or SHOOT_MENU_TAB_REMOTE, so it records
     * the most recent shoot tab.
     */
    public void saveLastActiveTab(String tabPosition) {
        prefs.editPreferences().putString(SHOOT_MENU_TAB, tabPosition).commit();
    }

    public void setLastActiveController(int ID) {
        prefs.editPreferences().putInt(SHOOT_CONTROLLER_TAB, ID).commit();
    }

    /**
     * Returns SHOOT_CONTROLLER_TAB_ENV (0) when setLastActiveController has never stored a value.
     */
    public int getLastActiveController() {
        return prefs.getInt(SHOOT_CONTROLLER_TAB, SHOOT_CONTROLLER_TAB_ENV);
    }

    /**
     * Returns the version code as text, for example 412 gives "412". If the package lookup fails
     * it returns "0", which displayWhatsNew then parses back into an int.
     */
    public String getVersionCode()
    {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {}

        return Integer.toString(pInfo != null ? (int) pInfo.versionCode : 0);
    }

    /**
     * Returns "Unknown" only when the package lookup throws. The exception is printed, not
     * rethrown.
     */
    public String getVersionName()
    {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            return pi.versionName;
        }
        catch (PackageManager.NameNotFoundException ex) { ex.printStackTrace(); }

        return "Unknown";
    }

    /**
     * License level 4 gives the elite label and 5 the pro label; any other level gives license_ua
     * with no source suffix. The suffix is chosen by checking the subscription, then sign-in, then
     * device solver level, and falls back to the subscription text. Subscription and sign-in use 1
     * for elite and 2 for pro, while the solver level uses 4 and 5. Example: level 5,
     * subscription_level 0, firebase_level 2 gives the pro label plus the sign-in suffix.
     */
    public String getAppLevel() {
        int level = CTLicenseManager.getLicenseLevel();
        String appLevel;
        switch (level) {
            case 4:
                appLevel = getString(R.string.license_elite);

                if (Preferences.subscription_level == 1)
                    appLevel += " " + getString(R.string.license_from_sub);
                else if (Preferences.firebase_level == 1)
                    appLevel += " " + getString(R.string.license_from_firebase);
                else if (Preferences.solver_level == 4)
                    appLevel += " " + String.format(Locale.US, getString(R.string.license_from_device), BluetoothLeService.rangefinderName);
                else
                    appLevel += " " + getString(R.string.license_from_sub);

                break;

            case 5:
                appLevel = getString(R.string.license_pro);

                if (Preferences.subscription_level == 2)
                    appLevel += " " + getString(R.string.license_from_sub);
                else if (Preferences.firebase_level == 2)
                    appLevel += " " + getString(R.string.license_from_firebase);
                else if (Preferences.solver_level == 5)
                    appLevel += " " + String.format(Locale.US, getString(R.string.license_from_device), BluetoothLeService.rangefinderName);
                else
                    appLevel += " " + getString(R.string.license_from_sub);
                break;

            default:
                appLevel = getString(R.string.license_ua);
                break;
        }
        return appLevel;
    }

    private File saveBitmapToFile(Bitmap bitmap) throws Exception {
        // Every call overwrites the same profile_qr.png in the app's external files directory. PNG
        // is lossless, so the quality argument of 100 does not change the output.
        File file = new File(getExternalFilesDir(null), "profile_qr.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.flush();
        out.close();
        return file;
    }

    private File saveTextToFile(String content) throws Exception {
        // Writes to support_details.txt, which sendSupportEmail uses for the encrypted log.
        return saveTextToFile(content,"support_details");
    }

    private File saveTextToFile(String content, String filename) throws Exception {
        // The name gets a .txt suffix and an existing file is overwritten. getBytes here uses the
        // platform default charset.
        File file = new File(getExternalFilesDir(null), filename + ".txt");  // Save the file to the app's external files directory

        // Write the content to the file
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(content.getBytes());
        }
        return file;
    }

    public File writeObjectToJsonFile(Object object, String filePath) throws Exception {

        // Convert the Java object to a JSON string
        Gson gson = new Gson();
        // Gson serialises the object's fields by reflection, and the result replaces any file
        // already at filePath.
        String jsonString = gson.toJson(object);

        // Write the JSON string to the specified file
        File file = new File(filePath);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(jsonString);
        }
        return file;
    }

    public String writeObjectToString(Object object) {

        // Convert the Java object to a JSON string
        Gson gson = new Gson();
        // Returns the same JSON text that writeObjectToJsonFile writes, without touching the disk.
        return gson.toJson(object);
    }

    /**
     * Opens an e-mail to support with the active profile as QR code, the encrypted logs,
     * environment, solution, encrypted profile and encrypted settings attached.
     */
    protected void sendSupportEmail() {

        GunProfile activeProfile = ((GunProfile) profileManager.getActive());

        /**  Attachment profile and description **/
        QRCode qr = new QRCode(this);
        // The profile is encoded for the QR using a key derived from the app name and version code
        // set just above, so the attached QR image matches that pair.
        qr.appVersion = getVersionCode();
        qr.appName = "Quantum";
        qr.versionType = QRCodeDataTypes.VERSION_BETA;
        qr.dataType = QRCodeDataTypes.TYPE_PROFILE;

        activeProfile.setDecodeKey(Utilities.getProfileKey(qr.appName, qr.appVersion));
        qr.data = activeProfile.toQrCodeString(qr.uuid);

        // ACTION_SEND_MULTIPLE is used so the attachment list built below can go through
        // EXTRA_STREAM as a list of content URIs served by the app's FileProvider.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        emailIntent .putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {getString(R.string.support_email)});
        emailIntent .putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.support_subject));
        emailIntent .putExtra(android.content.Intent.EXTRA_TEXT, String.format(Locale.US,
                getString(R.string.support_email_data),
                getVersionCode(),
                getVersionName(),
                getAppLevel()));
        // Each attachment is built in its own try block. A failure in one is printed and skipped,
        // and the e-mail still goes out with the rest.
        ArrayList<Uri> uris = new ArrayList<>();

        // grant read permission is needed in some email clients
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        String decode = "AB-SUPPORT-KEY-1";
        String iv = "1234567890123456";
        // The same key and IV bytes encrypt the log, profile and settings attachments. Each
        // encrypted result is stored as Base64 text.
        byte[] encryptionKey = decode.getBytes(StandardCharsets.UTF_8);
        byte[] initVector = iv.getBytes(StandardCharsets.UTF_8);

        try {
            File imageFile = saveBitmapToFile(qr.generateQRCode());
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.tellelio.appliedballistics.provider", imageFile));
            uris.add(FileProvider.getUriForFile(this, "com.tellelio.appliedballistics.provider", imageFile));

            // Add the rotating logs to email
           byte[] logs = Utilities.getLogcat(2000).getBytes(StandardCharsets.UTF_8);
            byte[] log_encrypted = Utilities.encrypt(logs, encryptionKey, initVector);
            // If encrypt returns null, the log attachment is left out, while the QR image added
            // above stays in the list.
            if(log_encrypted != null) {
                uris.add(FileProvider.getUriForFile(this, "com.tellelio.appliedballistics.provider", saveTextToFile(Base64.getEncoder().encodeToString( log_encrypted))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Environment environment = new Environment();
            // The environment is filled from device data, not from preferences, and written as
            // JSON to environment.txt.
            environment.loadDeviceData();
            uris.add(FileProvider.getUriForFile(this, "com.tellelio.appliedballistics.provider", writeObjectToJsonFile(environment, new File(getExternalFilesDir(null), "environment.txt").getAbsolutePath())));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Range
            if (Preferences.range == 0)
                Preferences.range = 1;

            uris.add(FileProvider.getUriForFile(this, "com.tellelio.appliedballistics.provider", writeObjectToJsonFile(
                    SolverService.CalculateBallistics(activeProfile, Preferences.range), new File(getExternalFilesDir(null), "solution.txt").getAbsolutePath())));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Profile
        try {
            // Range
            if (Preferences.range == 0)
                Preferences.range = 1;

            // The profile is serialised with Gson, encrypted, and written to profile.txt as
            // Base64.
            byte[] profile = writeObjectToString(activeProfile).getBytes();
            byte[] profile_encrypted = Utilities.encrypt(profile, encryptionKey, initVector);
            if(profile_encrypted != null) {
                uris.add(FileProvider.getUriForFile(this, "com.tellelio.appliedballistics.provider",
                        saveTextToFile(Base64.getEncoder().encodeToString(profile_encrypted), "profile")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // App Settings
        try {
            // If buildSettingsForSupportEmail returns null, the getBytes call below throws, the
            // catch prints it, and the settings attachment is left out.
            String settings =  buildSettingsForSupportEmail();  // Convert settings to Byte and then encrypt

            byte[] settings_encrypted = Utilities.encrypt(settings.getBytes(StandardCharsets.UTF_8), encryptionKey, initVector);
            if(settings_encrypted != null) {
                uris.add(FileProvider.getUriForFile(this, "com.tellelio.appliedballistics.provider",
                        saveTextToFile(Base64.getEncoder().encodeToString(settings_encrypted),"settings")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The full URI list replaces the single stream put earlier, so every attachment gathered
        // above is sent.
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Intent chooser = Intent.createChooser(emailIntent, "Send email via...");
        // EXTRA_INITIAL_INTENTS lists the e-mail intent itself as a choice in the chooser. If
        // nothing can handle the chooser, the method returns without any message.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { emailIntent });
        if (chooser.resolveActivity(getPackageManager()) != null){
            startActivity(chooser);
        }
    }

    /**
     * Collects unit choices and feature flags into one JSON object for the support e-mail. It
     * returns null if any put throws a JSONException.
     */
    public String buildSettingsForSupportEmail() {

        // Access user settings
        JSONObject settings = new JSONObject();
        try {
            settings.put("range_units",prefs.getRangeUnits());
            settings.put("mv_units",prefs.getMVUnits());
            settings.put("bd_units",prefs.getDimUnits());
            settings.put("bw_units",prefs.getBWUnits());
            settings.put("temp_units",prefs.getTempUnits());
            settings.put("alt_units",prefs.getAltUnits());
            settings.put("wind_speed_units",prefs.getWindSpeedUnits());
            settings.put("pressure_units",prefs.getPressureUnits());

            settings.put("solver_level",Preferences.solver_level);
            settings.put("deviceID",DeviceData.deviceID);
            settings.put("subscription_level",Preferences.subscription_level);

            settings.put("haptic_feedback",Preferences.allowHapticFeedback);
            settings.put("adj_on",Preferences.adj_on);
            settings.put("sd_on",Preferences.sd_on);
            settings.put("hcor_on",Preferences.hcor_on);
            settings.put("hold_type",Preferences.hold_type);
            settings.put("hold_type_table",Preferences.hold_type_table);
            settings.put("theme_mode",Preferences.theme_mode);
            settings.put("firebase_signed_in", Firebase.IsSignedIn());
            return settings.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean shouldDisplayChanges() {
        // The base class returns false. A subclass can override it to decide when the what's new
        // dialog should show.
        return false;
    }

    public void displayWhatsNew() {
        // The version code is stored before the dialog is shown, so the notice is recorded as seen
        // even if the dialog is dismissed at once.
        prefs.putInt(DISPLAY_NEW_FEATURES_BUILD_NUMBER, Integer.parseInt(getVersionCode()));
        Dialogs.create_error_dialog(this, getString(R.string.whats_new_title),  getString(R.string.whats_new_desc),  "");
    }

    public boolean shouldDisplayInfoWithImage() {
        return false;
    }
    public void displayInfoWithImage() {
        // The activity is captured here because inside the anonymous listener, this refers to the
        // listener rather than the activity.
        ABMobileNavigationBaseActivity cxt = this;
        Dialogs.create_transparent_whats_new_feature_dialog(this,

                getString(R.string.heads_up),
               getString(R.string.control_moved),
       getString(R.string.control_moved_desc), R.mipmap.wind_update,

                new OnPopupFinished() {
                    @Override
                    public void ValueChanged(int item) {
                        // The second dialog opens from the first one's callback, whatever value it
                        // reports, so the two notices always appear in sequence.
                        Dialogs.create_transparent_whats_new_feature_dialog(cxt,
                                getString(R.string.intro_sectors),
                                getString(R.string.sectors_desc),
                                getString(R.string.sectors_desc_more), R.mipmap.help_sectors,
                                new OnPopupFinished() {
                                    @Override
                                    public void ValueChanged(int item) {
                                    }
                                });
                    }
                });

        // The version is recorded right after the first dialog is requested, not after the user
        // has closed both.
        prefs.putInt(DISPLAY_NEW_FEATURES_IMAGE_DISPLAY_BUILD_NUMBER, Integer.parseInt(getVersionCode()));
    }

    /**
     * Calls through to a generic call to setupField(field,input)
     * To set the interactable behavior of a simple textview/edittext fields.
     */
    public void setupField(int field, int input){
        // Both ids must point to a LinearLayout and an EditText respectively, or the casts throw
        // ClassCastException.
        setupField((LinearLayout)findViewById(field),(EditText)findViewById(input));
    }


    /**
     * On a field that needs an upgrade, both a tap on the row and focus landing in the input open
     * the subscription modal instead of allowing an edit.
     */
    public void setupFieldForUpgrade(int field, int input){
        LinearLayout ll_field = ((LinearLayout)findViewById(field));
        EditText et_input = ((EditText)findViewById(input));

        ll_field.setOnClickListener(new HapticOnClickListener(view -> {
            displaySubscriptionModal();
        }));
        et_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b)
                    displaySubscriptionModal();
            }
        });
    }

    /**
     * Calls through to a generic call to setupField(field,input)
     * To set the interactable behavior of a simple textview/edittext fields.
     */
    public void setupField(LinearLayout field, EditText input, boolean enabled){
        // The enabled state is applied to both views before the listener is attached. A disabled
        // row does not receive taps, so the listener stays inactive.
        field.setEnabled(enabled);
        input.setEnabled(enabled);
        setupField(field, input);
    }

    public void setupField(LinearLayout field, EditText input){
        field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing focus and then requesting it again makes select-all-on-focus fire even
                // when the input already had focus. Posting the request runs it after the current
                // click has been handled, and then the keyboard is shown.
                input.setSelectAllOnFocus(true);
                input.clearFocus();
                input.post(() -> {
                    input.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
                });
            }
        });
    }

    /**
     * Click handlers for launching the spotter and showing its help
     */
    private void onSpotterLaunchClick(View v) {
        launchSpotter();
    }
    private void showSpotterHelp(View v) {
    Utilities.showExternalToast(this, getString(R.string.how_to_spotter));
    }

    /**
     * setupNavigation handles HUD, PROFILE_LIST, DEVICES, HUD_REMOTE, MATCH, HOME and
     * PODCAST_LIST. Every other value hides the base menu.
     */
    public enum SCREENS {
        HUD, PROFILE_LIST, DEVICES, DISCOVER,
        SUBSCRIPTION, MAPS, TABLE, TARGET, MATCH, HOME, HUD_REMOTE, GRAPHS, PODCAST_LIST

    }

    /**
     * Each value picks the prompt template that getSpotterString builds for a long-pressed
     * control.
     */
    public enum SPOTTER {
        GENERIC_IMPORTANCE, GENERIC_EFFECT, PROFILE, RETICLE_MODE, CALIBRATION, WEZ, ENVIRONMENT, SETTING
    }

    /**
     * The key fills the template. Example: GENERIC_EFFECT with key "Humidity" formats
     * spotter_general_effect with "Humidity". WEZ and ENVIRONMENT add live summaries built from
     * preferences.
     */
    public String getSpotterString(SPOTTER spotter, String key) {
        switch (spotter) {
            case GENERIC_IMPORTANCE:
                return String.format(Locale.US, getString(R.string.spotter_general_importance),key);

            case GENERIC_EFFECT:
                return String.format(Locale.US, getString(R.string.spotter_general_effect),key);

            case PROFILE:
                return buildProfileForSpotter(getString(R.string.spotter_initial));

            case RETICLE_MODE:
                return getString(R.string.spotter_reticle_mode);

            case CALIBRATION:
                return getString(R.string.spotter_calibration);

            case WEZ:
                return getWezSpotterString(key);

            case ENVIRONMENT:
                return getEnvironmentSpotterString(key);

            case SETTING:
                return getSettingSpotterString(key);
        }

        return buildProfileForSpotter(getString(R.string.spotter_initial));
    }

    public String buildProfileForSpotter(String query) {
        return String.format(Locale.US, query,
                "my profile string here");
    }

    public String getTargetSummary() {
        return "";
    }

    /**
     * Reloads the environment from preferences on every call. Each reading is shown with its
     * units, plus a note when the device manager overrides that sensor.
     */
    public String getEnvironmentSummary() {

        Environment data = new Environment();
        data.loadPreferences();

        String q = "Temperature: " + FieldFormatter.FormatWithUnits(data.temperature, 3) + 
                (deviceManager.overrideTemperature() ? " (override device sensor)" : "") + "\n";

        q += "Station Pressure: " + FieldFormatter.FormatWithUnits(data.pressure, 10) + 
                (deviceManager.overridePressure() ? " (override device sensor)" : "") + "\n";

        q += "Humidity: " + FieldFormatter.FormatWithUnits(data.humidity, 11) + 
                (deviceManager.overrideHumidity() ? " (override device sensor)" : "") + "\n\n";

        q += "Wind Speed 1: " + FieldFormatter.FormatWithUnits(data.windspeed, 6) + "\n";
        q += "Wind Speed 2 (Gust): " + FieldFormatter.FormatWithUnits(data.windspeed2, 6) + "\n";

        // With wind_type 1 the stored direction is treated as absolute, and a relative direction
        // is derived from it and the azimuth. Otherwise the stored value is shown as relative
        // only.
        if (Preferences.wind_type == 1) {
            q += "Absolute Wind Direction: " + FieldFormatter.Format(data.winddirection, 15) + "\n\n";
            q += "Relative Wind Direction: " + FieldFormatter.Format(Utilities.calculateWindDirectionFromRelative(data.winddirection, data.azimuth), 15) + "\n\n";
        } else {
            q += "Relative Wind Direction: " + FieldFormatter.Format(data.winddirection, 15) + "\n\n";
        }

        // Azimuth and inclination come from this activity's own fields, not from the loaded
        // environment.
        q += "Azimuth/Direction of Fire: " + FieldFormatter.FormatWithUnits(azimuth, 12) + "\n";
        q += "Inclination: " + FieldFormatter.FormatWithUnits(inclination, 19) + "\n";
        q += "Latitude: " + String.format(Locale.US, "%.6f", data.latitude) + "\n\n";

        q += "Target Speed: " + FieldFormatter.Format(Preferences.targetSpeed, 6) + "\n";
        q += "Target Direction: " + (Preferences.targetDirection == 1 ? "Right" : "Left") + "\n\n";

        q += "Density Altitude: " + FieldFormatter.FormatWithUnits(data.calculateDA(), 4);

        return q;
    }
    public String getWezSummary() {

        // wezSummary is refreshed from preferences first, so every description and uncertainty
        // below reflects the current settings.
        wezSummary.fromPreferences();

        String q = "Target Type: " + wezSummary.getTargetDesc() + "\n";
        q += "Graph Type: " + wezSummary.getGraphDesc() + "\n";
        q += "Confidence Level: " + wezSummary.getConfidenceDesc() + "\n\n";

        // A rectangle adds width and height lines, a circle adds a radius line, and any other
        // target type adds no size lines.
        if (Preferences.target_type == Preferences.TARGET_RECTANGLE) {
            q += "Target Width:" + String.format(Locale.US, " %s", FieldFormatter.FormatWithUnits(Preferences.wez_width, 8)) + "\n";
            q += "Target Height:" + String.format(Locale.US, " %s", FieldFormatter.FormatWithUnits(Preferences.wez_height, 8)) + "\n";
        } else if (Preferences.target_type == Preferences.TARGET_CIRCLE) {
            q += "Target Radius:" + String.format(Locale.US, " %s", FieldFormatter.FormatWithUnits(Preferences.wez_radius, 8)) + "\n";
        }

        q += "Uncertainties:\n";
        q += "  - Range" + String.format(Locale.US, " %s", FieldFormatter.FormatWithUnits(wezSummary.uc_range, 7)) + "\n";
        q += "  - Wind" + String.format(Locale.US, " %s", FieldFormatter.FormatWithUnits(wezSummary.uc_wind, 6)) + "\n";
        q += "  - Drag Factor" + String.format(Locale.US, " %s", FieldFormatter.FormatWithUnits(wezSummary.uc_drag, 11)) + "\n";
        q += "  - Muzzle Velocity" + String.format(Locale.US, " %s", FieldFormatter.FormatWithUnits(wezSummary.uc_mv, 9)) + "\n";
        q += "  - Rifle" + String.format(Locale.US, " %s", FieldFormatter.FormatWithUnits(wezSummary.uc_rifle, 5)) + "\n";
        q += "  - Temperature" + String.format(Locale.US, " %s", FieldFormatter.FormatWithUnits(wezSummary.uc_temp, 3)) + "\n";
        q += "  - Pressure" + String.format(Locale.US, " %s", FieldFormatter.FormatWithUnits(wezSummary.uc_pressure, 10)) + "\n";
        q += "  - Humidity" + String.format(Locale.US, " %s", FieldFormatter.FormatWithUnits(wezSummary.uc_hum, 11)) + "\n";
        q += "  - Azimuth" + String.format(Locale.US, " %s", FieldFormatter.FormatWithUnits(wezSummary.uc_azimuth, 25)) + "\n";
        q += "  - Inclination" + String.format(Locale.US, " %s", FieldFormatter.FormatWithUnits(wezSummary.uc_inc, 19)) + "\n";
        q += "  - Latitude" + String.format(Locale.US, " %s", FieldFormatter.FormatWithUnits(wezSummary.uc_lat, 27)) + "°\n";

        return q;
    }

    public String getWezSpotterString(String query) {
        // The spotter_wez template must take four arguments in this order: the query twice, then
        // the environment summary, then the WEZ summary.
        return String.format(Locale.US,getString(R.string.spotter_wez),
        query,query, getEnvironmentSummary(), getWezSummary());
    }

    public String getEnvironmentSpotterString(String query) {
        return String.format(Locale.US,getString(R.string.spotter_env),
        query,query, getEnvironmentSummary());
    }

    public String getSettingSpotterString(String query) {
        return String.format(Locale.US,getString(R.string.spotter_setting),query);
    }

    public void bindSpotter(View v, SPOTTER spotter, String key) {
    }

    public void launchSpotter() {
        // Starts the spotter with the same default prompt that getSpotterString uses for PROFILE.
        launchSpotter(buildProfileForSpotter(getString(R.string.spotter_initial)));
    }
    public HapticOnLongClickListener onSpotterClick(String query) {
        // Returning true consumes the long press, so no click follows it.
        return new HapticOnLongClickListener(view -> { launchSpotter(query); return true;}
        );

    }

    public void setupSpotter()
    {
        // Spotter
        sub_nav_spotter = findViewById(R.id.ll_sub_nav_spotter);
        iv_sub_nav_spotter = findViewById(R.id.iv_sub_nav_spotter);

        // Layouts without the spotter icon return here, which makes the method safe to call from
        // onResume on any screen.
        if(iv_sub_nav_spotter == null)
            return;

        iv_sub_nav_spotter.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_spotter = findViewById(R.id.tv_sub_nav_spotter);
        tv_sub_nav_spotter.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_spotter_active = findViewById(R.id.v_sub_nav_spotter_active);
        v_sub_nav_spotter_active.setVisibility(View.INVISIBLE);

        v_spotter_spacer = findViewById(R.id.v_spotter_spacer);

        Firebase.IsSignedIn();

        // After this runs, the spotter entry, its spacer and the learn hint are hidden, and the
        // entry has no click listener.
        sub_nav_spotter.setOnClickListener(null);
        sub_nav_spotter.setVisibility(View.GONE);
        v_spotter_spacer.setVisibility(View.GONE);
        findViewById(R.id.v_spotter_learn).setVisibility(View.GONE);
    }

    public void launchSpotter(String initialPrompt) {

        // Spotter requires a Pro license or greater
        if(!CTLicenseManager.isABProOrGreater()) {
            displaySubscriptionModal();
            return;
        }

        showLoadingActivity();

        ProfileManager pm = new ProfileManager(this);
        // The JWT arrives asynchronously. The callback always hides the loading indicator first,
        // then either opens the spotter or shows the not-available alert when the response is
        // null.
        pm.getJWT(new JWTResponse() {
            @Override
            public void onReceive(String response) {

                hideLoadingActivity();

                if (response != null)
                {
                    Intent i = new Intent(ABMobileNavigationBaseActivity.this, SpotterActivity.class);
                    i.putExtra("KEY_JWT", response);
                    // The static prompt is set before startActivity so the spotter screen has it
                    // when it starts.
                    SpotterActivity.initialQuestion= initialPrompt;
                    startActivity(i);
                }
                else
                    showAlertDialog(getString(R.string.spotter_not_available), getString(R.string.spotter_not_available_message));
            }
        });
    }

    /** Back presses are ignored */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    public void refresh() {
    }

    /**
     * Enum can be used to store notable ordinal positions for data in the range table
     */
    public enum RangeColumns {
        /**
         * Each column name is read from rootApplication once, when the enum is first used. The
         * application must be set by then, and the names keep the language that was active at that
         * moment.
         */
        Elevation(0, LocaleBaseActivity.rootApplication.getString(R.string.rc_elev)),
        Windage1(1, LocaleBaseActivity.rootApplication.getString(R.string.rc_wind1)),
        Windage2(2, LocaleBaseActivity.rootApplication.getString(R.string.rc_wind2)),
        Lead(3, LocaleBaseActivity.rootApplication.getString(R.string.rc_lead)),
        ToF(4, LocaleBaseActivity.rootApplication.getString(R.string.rc_tof)),
        Energy(5, LocaleBaseActivity.rootApplication.getString(R.string.rc_energy)),
        Velocity(6, LocaleBaseActivity.rootApplication.getString(R.string.rc_velo)),
        Mach(7, LocaleBaseActivity.rootApplication.getString(R.string.rc_mach)),
        PHit(8, LocaleBaseActivity.rootApplication.getString(R.string.rc_phit));


        private final int value;
        private final String name;

        RangeColumns(int v, String n){
            value = v;
            name = n;
        }
        public int getValue() { return value; }
        public String getName() {
            return name;
        }

        /**
         * Get the RangeColumns object matching Integer v
         * @param v  -  The integer value that corresponds to the Object
         * ie. 5 returns RangeColumns.Energy
         */
        public static RangeColumns fromInt(int v) {
            // Linear search over the values. Any number without a matching column throws, for
            // example fromInt(9) here, while TargetColumns maps 9 to Shape.
            for (RangeColumns r : RangeColumns.values()) {
                if (r.getValue() == v) { return r; }
            }
            throw new IllegalArgumentException("No enum constant for Range Column value: " + v);
        }
    }

    /**
     * Enum can be used to store notable ordinal positions for data in the target table
     */
    public enum TargetColumns {
        /**
         * Values 0 to 8 match RangeColumns one for one; values 9 to 15 exist only for the target
         * table.
         */
        Elevation(0, LocaleBaseActivity.rootApplication.getString(R.string.rc_elev)),
        Windage1(1, LocaleBaseActivity.rootApplication.getString(R.string.rc_wind1)),
        Windage2(2, LocaleBaseActivity.rootApplication.getString(R.string.rc_wind2)),
        Lead(3, LocaleBaseActivity.rootApplication.getString(R.string.rc_lead)),
        ToF(4, LocaleBaseActivity.rootApplication.getString(R.string.rc_tof)),
        Energy(5, LocaleBaseActivity.rootApplication.getString(R.string.rc_energy)),
        Velocity(6, LocaleBaseActivity.rootApplication.getString(R.string.rc_velo)),
        Mach(7, LocaleBaseActivity.rootApplication.getString(R.string.rc_mach)),
        PHit(8, LocaleBaseActivity.rootApplication.getString(R.string.rc_phit)),
        Shape(9, LocaleBaseActivity.rootApplication.getString(R.string.rc_shape)),
        Azimuth(10, LocaleBaseActivity.rootApplication.getString(R.string.rc_az)),
        Inclination(11, LocaleBaseActivity.rootApplication.getString(R.string.rc_inc)),
        MaxOrd(12, LocaleBaseActivity.rootApplication.getString(R.string.rc_maxOrd)),
        MaxOrdRange(13, LocaleBaseActivity.rootApplication.getString(R.string.rc_maxOrdRange)),
        Trace(14, LocaleBaseActivity.rootApplication.getString(R.string.rc_trace)),
        Drop(15, LocaleBaseActivity.rootApplication.getString(R.string.rc_drop));


        private final int value;
        private final String name;

        TargetColumns(int v, String n){
            value = v;
            name = n;
        }
        public int getValue() { return value; }
        public String getName() {
            return name;
        }

        /**
         * Get the TargetColumns object matching Integer v
         * @param v  -  The integer value that corresponds to the Object
         * ie. 5 returns TargetColumns.Energy
         */
        public static TargetColumns fromInt(int v) {
            // Same lookup as RangeColumns.fromInt. Numbers outside 0 to 15 throw
            // IllegalArgumentException.
            for (TargetColumns r : TargetColumns.values()) {
                if (r.getValue() == v) { return r; }
            }
            throw new IllegalArgumentException("No enum constant for Target Column value: " + v);
        }
    }
}
