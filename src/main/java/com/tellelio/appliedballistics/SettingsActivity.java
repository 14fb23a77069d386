/*
 * Shows the app's settings screen, where each option is a row of pill buttons and the selected
 * pill is highlighted. onCreate attaches a click handler to each pill. The handler writes a code
 * into PreferencesManager, into a static Preferences field or into the key-value preference store,
 * then calls refresh. refresh saves the static Preferences and rebinds the license-gated toggles.
 * It then repaints every pill group from the stored values and fills in the version, cloud sync,
 * device and license rows. onResume and onActivityResult also call refresh, so changes made in
 * other screens show up here, and the theme pills rebuild the whole activity with recreate.
 */
package com.tellelio.appliedballistics;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.tellelio.appliedballistics.managers.ThemeManager;
import com.tellelio.appliedballistics.models.ABTargetSector;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.HapticSettingsOnClickListener;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.telradex.common.ABCore;
import com.telradex.common.BulletLibrary;
import com.telradex.common.CTLicenseManager;
import com.telradex.common.Log;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.ReticleManager;
import com.telradex.common.Utilities;
import com.telradex.common.auth.Firebase;
import com.telradex.common.auth.SignOn;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bulletlibrary.AmmoSelectCaliber;
import com.telradex.common.model.CommonToolsApplication;
import com.telradex.common.model.Environment;

import java.util.Locale;

/**
 * Gets prefs, leicaManager, subscriptionManager, abSectorSelectorManager, CODE_SIGNON,
 * bindSpotter, setDefaultTargets and the license and version helpers from
 * ABMobileNavigationBaseActivity, since none of them is declared here.
 */
public class SettingsActivity extends ABMobileNavigationBaseActivity {

    /**
     * Shared PreferencesManager singleton; the unit pills write to it, and refresh reads the codes
     * back from it to decide which pill to highlight.
     */
    private PreferencesManager pm;
    /**
     * Built for this activity in onCreate; refresh reads only its local reticle version number and
     * release date from it.
     */
    private ReticleManager rm;
    /**
     * Bullet library held by the application object; refresh shows its current version and release
     * date.
     */
    private BulletLibrary bl;

    /**
     * One listener instance that opens the subscription modal; it is used by the upgrade row and,
     * below Elite, by the six aero jump, spin drift and COR pills.
     */
    private View.OnClickListener upgradeOCL;

    /**
     * Counts taps on the bullet library info row; it resets to zero each time it reaches five.
     */
    private int bulletClickCounter = 0;
    /**
     * Set once in onCreate from leicaManager and passed to every HapticSettingsOnClickListener, so
     * a later change in the device is not seen until the activity is created again.
     */
    private boolean isLeica = false;

    /**
     * Passes the settings layout id to the base activity instead of calling setContentView here.
     */
    public SettingsActivity() {
        super(R.layout.activity_settings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before the unit listeners below are built, because each of them captures
        // the current value of isLeica.
        isLeica = leicaManager.isLeicaDevice();

        // The close icon and the Done row both just finish the activity; settings are pushed out
        // by onDestroy through sendSettings.
        findViewById(R.id.iv_close).setOnClickListener(new HapticOnClickListener(view -> finish()));
        findViewById(R.id.ll_settings_done).setOnClickListener(new HapticOnClickListener(view -> finish()));

        pm = PreferencesManager.getInstance();
        bl = ((CommonToolsApplication) this.getApplication()).bulletLibrary;

        rm = new ReticleManager(this);

        // Not wrapped in HapticOnClickListener, unlike most pills, so upgrade taps give no haptic
        // wrapper behaviour.
        upgradeOCL = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySubscriptionModal();
            }
        };

        // Wind reference codes: 0 is the DOF pill and 1 is the north pill. refresh reads
        // Preferences.wind_type, and any value other than 0 lights the north pill.
        findViewById(R.id.tv_settings_wind_DOF).setOnClickListener(new HapticOnClickListener(view -> {
            pm.setWindType(0);
            refresh();
        }));
        findViewById(R.id.tv_settings_wind_north).setOnClickListener(new HapticOnClickListener(view -> {
            pm.setWindType(1);
            refresh();
        }));

        // Opens the opt-in screen with request code 0. onActivityResult has no case for 0 but
        // still calls refresh on return, so the opt-in label reflects the new choice.
        findViewById(R.id.ll_amplitude).setOnClickListener(new HapticOnClickListener(view -> {
            Intent i = new Intent(SettingsActivity.this, OptInActivity.class);
            startActivityForResult(i, 0);
        }));

        // Range codes: 1 is yards and 2 is meters. The switches in refresh use the same numbers,
        // so a new unit needs a matching case there or its pill is never highlighted.
        findViewById(R.id.tv_settings_range_yards).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setRangeUnits(1);
            refresh();
        }, isLeica));

        findViewById(R.id.tv_settings_range_meters).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setRangeUnits(2);
            refresh();
        }, isLeica));

        // Muzzle velocity codes: 1 is fps and 2 is m/s.
        findViewById(R.id.tv_settings_mv_fps).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setMVUnits(1);
            refresh();
        }, isLeica));

        findViewById(R.id.tv_settings_mv_ms).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setMVUnits(2);
            refresh();
        }, isLeica));

        // Group size codes: 1 is inches, 2 is centimeters and 3 is millimeters.
        findViewById(R.id.tv_settings_gp_in).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setDimUnits(1);
            refresh();
        }, isLeica));

        findViewById(R.id.tv_settings_gp_cm).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setDimUnits(2);
            refresh();
        }, isLeica));
        findViewById(R.id.tv_settings_gp_mm).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setDimUnits(3);
            refresh();
        }, isLeica));
        // Bullet weight codes are not in pill order: grams is 2 and grains is 1, and the BW switch
        // in refresh follows this mapping.
        findViewById(R.id.tv_settings_bw_g).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setBWUnits(2);
            refresh();
        }, isLeica));
        findViewById(R.id.tv_settings_bw_gr).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setBWUnits(1);
            refresh();
        }, isLeica));
        // Temperature codes: 1 is Fahrenheit and 2 is Celsius.
        findViewById(R.id.tv_settings_temp_f).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setTempUnits(1);
            refresh();
        }, isLeica));
        findViewById(R.id.tv_settings_temp_c).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setTempUnits(2);
            refresh();
        }, isLeica));
        // Pressure codes: 1 is inHg and 2 is mbar.
        findViewById(R.id.tv_settings_pres_inhg).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setPressureUnits(1);
            refresh();
        }, isLeica));

        findViewById(R.id.tv_settings_pres_mbar).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setPressureUnits(2);
            refresh();
        }, isLeica));

        // Altitude codes: 1 is feet and 2 is meters.
        findViewById(R.id.tv_settings_alt_ft).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setAltUnits(1);
            refresh();
        }, isLeica));

        findViewById(R.id.tv_settings_alt_m).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setAltUnits(2);
            refresh();
        }, isLeica));

        // Wind speed codes: mph is 1, km/h is 3 and m/s is 2. The order differs from the on-screen
        // pills, and refresh's case 2 and case 3 follow the same mapping.
        findViewById(R.id.tv_settings_ws_mph).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setWindSpeedUnits(1);
            refresh();
        }, isLeica));

        findViewById(R.id.tv_settings_ws_kph).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setWindSpeedUnits(3);
            refresh();
        }, isLeica));

        findViewById(R.id.tv_settings_ws_ms).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            pm.setWindSpeedUnits(2);
            refresh();
        }, isLeica));

        // Writes the static solver_level without saving it here; the saveSettings call at the
        // start of refresh persists it. No code in refresh highlights these three tiles.
        findViewById(R.id.tv_lite).setOnClickListener(new HapticOnClickListener(view -> {
            Preferences.solver_level = 2;
            refresh();
        }));
        findViewById(R.id.tv_sportsman).setOnClickListener(new HapticOnClickListener(view -> {
            Preferences.solver_level = 3;
            refresh();
        }));
        findViewById(R.id.tv_elite).setOnClickListener(new HapticOnClickListener(view -> {
            Preferences.solver_level = 4;
            refresh();
        }));

        // Energy codes: 1 is ft-lb and 0 is joules. They are written through the inherited prefs
        // object, and refresh reads them back with pm.getEnergyUnits.
        findViewById(R.id.tv_settings_energy_ftlb).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            prefs.setEnergyUnits(1);
            refresh();
        }, isLeica));
        findViewById(R.id.tv_settings_energy_joule).setOnClickListener(new HapticSettingsOnClickListener(view -> {
            prefs.setEnergyUnits(0);
            refresh();
        }, isLeica));

        // Plain lambdas with no haptic wrapper. commit writes the boolean at once so that refresh,
        // called on the next line, reads the new value.
        findViewById(R.id.tv_settings_target_alpha).setOnClickListener(view -> {
            prefs.getPreferences().editPreferences().putBoolean("KEY_ALPHA_TARGETS", true).commit();
            refresh();
        });
        findViewById(R.id.tv_settings_target_num).setOnClickListener(view -> {
            prefs.getPreferences().editPreferences().putBoolean("KEY_ALPHA_TARGETS", false).commit();
            refresh();
        });

        // KEY_ALWAYS_SHOW_LANDING reads as false in refresh when unset, so Off is highlighted
        // until On is chosen.
        findViewById(R.id.tv_settings_landing_on).setOnClickListener(new HapticOnClickListener(view -> {
            prefs.getPreferences().editPreferences().putBoolean("KEY_ALWAYS_SHOW_LANDING", true).commit();
            refresh();
        }));
        findViewById(R.id.tv_settings_landing_off).setOnClickListener(new HapticOnClickListener(view -> {
            prefs.getPreferences().editPreferences().putBoolean("KEY_ALWAYS_SHOW_LANDING", false).commit();
            refresh();
        }));

        // KEY_HOLD_PRECISE reads as true in refresh when unset, so Precise is highlighted by
        // default.
        findViewById(R.id.tv_settings_hold_precise).setOnClickListener(new HapticOnClickListener(view -> {
            prefs.getPreferences().editPreferences().putBoolean("KEY_HOLD_PRECISE", true).commit();
            refresh();
        }));
        findViewById(R.id.tv_settings_hold_round).setOnClickListener(new HapticOnClickListener(view -> {
            prefs.getPreferences().editPreferences().putBoolean("KEY_HOLD_PRECISE", false).commit();
            refresh();
        }));

        findViewById(R.id.ll_upgrade_sub_level).setOnClickListener(upgradeOCL);

        // refresh highlights these pills from Preferences.allowHapticFeedback rather than reading
        // the store directly.
        findViewById(R.id.tv_haptic_on).setOnClickListener(new HapticOnClickListener(view -> {
            prefs.setHapticFeedback(true);
            refresh();
        }));
        findViewById(R.id.tv_haptic_off).setOnClickListener(new HapticOnClickListener(view -> {
            prefs.setHapticFeedback(false);
            refresh();
        }));


        // The dialog text starts with a cloud sign-in line of email and account creation value
        // only when Firebase reports a signed-in user; otherwise it holds only the purchase
        // history records.
        findViewById(R.id.ll_purchaseHistory).setOnClickListener(new HapticOnClickListener(view -> {
                    Dialogs.create_error_dialog(this, "Purchases", "", (Firebase.IsSignedIn() ? "Cloud Sign in - " + Firebase.GetUserEmail() + " - " + Firebase.GetUserCreation() + "\n\n" : "") + subscriptionManager.getPurchaseHistoryRecords());
        }));


        // Hidden entry to the caliber screen. Taps one to four only count; on the fifth, for
        // example with the counter going from 4 to 5, the counter returns to 0 and
        // AmmoSelectCaliber opens. A recreate builds a new activity and starts the count again.
        findViewById(R.id.ll_bullet_library_info).setOnClickListener(new HapticOnClickListener(view -> {
            bulletClickCounter++;
            if (bulletClickCounter >= 5) {
                bulletClickCounter = 0;
                startActivity(new Intent(SettingsActivity.this, AmmoSelectCaliber.class));
            }
        }));

        // Writes the static screenLock and relies on refresh both to save it and to add or clear
        // FLAG_KEEP_SCREEN_ON on this window.
        findViewById(R.id.tv_settings_screenlock_on).setOnClickListener(new HapticOnClickListener(view -> {
            Preferences.screenLock = true;
            refresh();
        }));
        findViewById(R.id.tv_settings_screenlock_off).setOnClickListener(new HapticOnClickListener(view -> {
            Preferences.screenLock = false;
            refresh();
        }));

        // Asks for confirmation before clearing the target card; the callback index is 1 when the
        // user confirms.
        findViewById(R.id.ll_clearTargetCard).setOnClickListener(new HapticOnClickListener(view -> {

            Dialogs.create_confirmation_dialog(this,

                    getString(R.string.clearTargetCard),
                    getString(R.string.confirm_clear_target_card),
                    getString(R.string.title_clearTargetCard),

                    new OnPopupFinished() {
                        @Override
                        public void ValueChanged(int index) {
                            if (index == 1) {

                                // With no active sector nothing is cleared, but the "targets
                                // cleared" toast is still shown.
                                ABTargetSector sector = abSectorSelectorManager.getActiveSector();
                                if (sector != null) {
                                    sector.targets.clear();

                                    // After the sector's targets are emptied, an Environment
                                    // loaded from saved preferences is passed with the argument 5
                                    // to setDefaultTargets to refill that sector.
                                    Environment e = new Environment();
                                    e.loadPreferences();
                                    setDefaultTargets(e, 5, sector);
                                }
                                Utilities.showExternalToast(SettingsActivity.this, getString(R.string.targets_cleared), Toast.LENGTH_SHORT);
                            }
                        }
                    }
            );


        }));


        // Hold indicator codes: 0 is arrow, 1 is udlr and 2 is plusminus. Each handler saves
        // before calling refresh, which saves again.
        findViewById(R.id.tv_settings_hold_indicator_arrow).setOnClickListener(new HapticOnClickListener(view -> {
            Preferences.hold_type = 0;
            Preferences.instance.saveSettings();
            refresh();
        }));
        findViewById(R.id.tv_settings_hold_indicator_udlr).setOnClickListener(new HapticOnClickListener(view -> {
            Preferences.hold_type = 1;
            Preferences.instance.saveSettings();
            refresh();
        }));
        findViewById(R.id.tv_settings_hold_indicator_plusminus).setOnClickListener(new HapticOnClickListener(view -> {
            Preferences.hold_type = 2;
            Preferences.instance.saveSettings();
            refresh();
        }));
        // The table hold indicator has only codes 1 and 2; there is no arrow option, matching the
        // two cases in refresh.
        findViewById(R.id.tv_settings_hold_table_indicator_udlr).setOnClickListener(new HapticOnClickListener(view -> {
            Preferences.hold_type_table = 1;
            Preferences.instance.saveSettings();
            refresh();
        }));
        findViewById(R.id.tv_settings_hold_table_indicator_plusminus).setOnClickListener(new HapticOnClickListener(view -> {
            Preferences.hold_type_table = 2;
            Preferences.instance.saveSettings();
            refresh();
        }));

        // Theme codes: 0 is auto, 1 is light and 2 is dark. recreate rebuilds the activity so the
        // new theme applies, and onCreate then binds every listener again and calls refresh.
        findViewById(R.id.tv_theme_auto).setOnClickListener(new HapticOnClickListener(view -> {
            ThemeManager.applyTheme(0);
            recreate();
        }));
        findViewById(R.id.tv_theme_light).setOnClickListener(new HapticOnClickListener(view -> {
            ThemeManager.applyTheme(1);
            recreate();
        }));
        findViewById(R.id.tv_theme_dark).setOnClickListener(new HapticOnClickListener(view -> {
            ThemeManager.applyTheme(2);
            recreate();
        }));


        // Opens the manual with any app that handles a PDF URI through ACTION_VIEW.
        // FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack after the user leaves
        // it.
        findViewById(R.id.ll_user_manual).setOnClickListener(new HapticOnClickListener(view -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(getUserManualUri()), "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                startActivity(intent);
            } catch (Exception e) {
                Log.e("UserManual", e);
                Dialogs.create_error_dialog(this, getString(R.string.error_showing_manual), getString(R.string.error_manual_desc), "");
            }
        }));

        // Spotter titles are bound once here. The first refresh paints the initial pill state, and
        // onResume calls refresh again right after.
        bindSpotterTitles();
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repaints when returning from other screens, for example after the caliber screen or the
        // opt-in screen has changed stored values.
        refresh();
    }

    @Override
    public void onBackPressed() {
        // Calls finish after the default back handling, so the activity ends even if the base
        // class handles back in a different way.
        super.onBackPressed();
        this.finish();
    }

    /**
     * Idempotent repaint that can run many times: from onCreate, onResume, onActivityResult and
     * every pill handler. It starts by saving the static Preferences so that handlers which only
     * set a static field, such as solver_level or screenLock, are persisted.
     */
    @Override
    public void refresh() {
        //*******************Update Values to current preferences*********************************
        Preferences.instance.saveSettings();

        // Runs on every refresh. Below Elite, the six pills are pointed at the upgrade prompt and
        // their three flags are forced to 0 and saved, so the highlight switches below show Off.
        // The listeners are replaced each time, so a license change takes effect on the next
        // refresh.
        if (!CTLicenseManager.isABEliteOrGreater()) {// Below Elite: these options open the upgrade prompt
            findViewById(R.id.tv_settings_aj_on).setOnClickListener(upgradeOCL);
            findViewById(R.id.tv_settings_aj_off).setOnClickListener(upgradeOCL);
            findViewById(R.id.tv_settings_sd_on).setOnClickListener(upgradeOCL);
            findViewById(R.id.tv_settings_sd_off).setOnClickListener(upgradeOCL);
            findViewById(R.id.tv_settings_cor_on).setOnClickListener(upgradeOCL);
            findViewById(R.id.tv_settings_cor_off).setOnClickListener(upgradeOCL);

            Preferences.hcor_on = 0;
            Preferences.adj_on = 0;
            Preferences.sd_on = 0;
            Preferences.instance.saveSettings();

        } else {
            // At Elite or above, each toggle updates up to three places: the live solver in
            // ABCore.corem (aero jump and spin drift only), the key-value store, and the static
            // Preferences field that the highlight switch reads.
            findViewById(R.id.tv_settings_aj_on).setOnClickListener(new HapticOnClickListener(view -> {
                ABCore.corem.adj_on = 1;
                prefs.getPreferences().editPreferences().putBoolean("KEY_ADJ_ON", true).commit();

                Preferences.adj_on = 1;
                refresh();
            }));
            findViewById(R.id.tv_settings_aj_off).setOnClickListener(new HapticOnClickListener(view -> {
                ABCore.corem.adj_on = 0;
                prefs.getPreferences().editPreferences().putBoolean("KEY_ADJ_ON", false).commit();
                Preferences.adj_on = 0;
                refresh();
            }));
            findViewById(R.id.tv_settings_sd_on).setOnClickListener(new HapticOnClickListener(view -> {
                ABCore.corem.spin_on = 1;
                prefs.getPreferences().editPreferences().putBoolean("KEY_SD_ON", true).commit();
                Preferences.sd_on = 1;
                refresh();
            }));
            findViewById(R.id.tv_settings_sd_off).setOnClickListener(new HapticOnClickListener(view -> {
                ABCore.corem.spin_on = 0;
                prefs.getPreferences().editPreferences().putBoolean("KEY_SD_ON", false).commit();
                Preferences.sd_on = 0;
                refresh();
            }));
            // COR writes only the store and Preferences.hcor_on; unlike aero jump and spin drift,
            // it does not touch ABCore.corem.
            findViewById(R.id.tv_settings_cor_on).setOnClickListener(new HapticOnClickListener(view -> {
                prefs.getPreferences().editPreferences().putBoolean("KEY_COR_ON", true).commit();
                Preferences.hcor_on = 1;
                refresh();
            }));
            findViewById(R.id.tv_settings_cor_off).setOnClickListener(new HapticOnClickListener(view -> {
                prefs.getPreferences().editPreferences().putBoolean("KEY_COR_ON", false).commit();
                Preferences.hcor_on = 0;
                refresh();
            }));
        }
        //*******************Version Numbers*********************************
        ((TextView) findViewById(R.id.tv_version_app)).setText(getVersionName());
        ((TextView) findViewById(R.id.tv_build)).setText(getVersionCode());

        //*******************Update Ranging Buttons*********************************
        switch (pm.getRangeUnits()) {
            // Each unit switch gives the chosen pill settings_pill_active and sets resource 0 on
            // the others, which removes their background. A code with no case leaves the pills as
            // they were.
            case 1:
                findViewById(R.id.tv_settings_range_yards).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_range_meters).setBackgroundResource(0);
                break;
            case 2:
                findViewById(R.id.tv_settings_range_yards).setBackgroundResource(0);
                findViewById(R.id.tv_settings_range_meters).setBackgroundResource(R.drawable.settings_pill_active);
                break;
        }

        //*******************Update MV Buttons*********************************
        switch (pm.getMVUnits()) {
            case 1:
                findViewById(R.id.tv_settings_mv_fps).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_mv_ms).setBackgroundResource(0);
                break;
            case 2:
                findViewById(R.id.tv_settings_mv_fps).setBackgroundResource(0);
                findViewById(R.id.tv_settings_mv_ms).setBackgroundResource(R.drawable.settings_pill_active);
                break;
        }

        //******************Update GP Buttons**********************************
        switch (pm.getDimUnits()) {
            case 1:
                findViewById(R.id.tv_settings_gp_in).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_gp_cm).setBackgroundResource(0);
                findViewById(R.id.tv_settings_gp_mm).setBackgroundResource(0);

                break;
            case 2:
                findViewById(R.id.tv_settings_gp_in).setBackgroundResource(0);
                findViewById(R.id.tv_settings_gp_cm).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_gp_mm).setBackgroundResource(0);
                break;
            case 3:
                findViewById(R.id.tv_settings_gp_in).setBackgroundResource(0);
                findViewById(R.id.tv_settings_gp_cm).setBackgroundResource(0);
                findViewById(R.id.tv_settings_gp_mm).setBackgroundResource(R.drawable.settings_pill_active);
                break;
        }
        //******************Update BW Buttons**********************************
        switch (pm.getBWUnits()) {
            // Code 1 lights grams off and grains on, the reverse of the pill order, matching the
            // setBWUnits calls above.
            case 1:
                findViewById(R.id.tv_settings_bw_g).setBackgroundResource(0);
                findViewById(R.id.tv_settings_bw_gr).setBackgroundResource(R.drawable.settings_pill_active);
                break;
            case 2:
                findViewById(R.id.tv_settings_bw_g).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_bw_gr).setBackgroundResource(0);
                break;
        }

        //*******************Update Temp Buttons*********************************
        switch (pm.getTempUnits()) {
            case 1:
                findViewById(R.id.tv_settings_temp_f).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_temp_c).setBackgroundResource(0);
                break;
            case 2:
                findViewById(R.id.tv_settings_temp_f).setBackgroundResource(0);
                findViewById(R.id.tv_settings_temp_c).setBackgroundResource(R.drawable.settings_pill_active);
                break;
        }
        //*******************Update Pressure Buttons*********************************
        switch (pm.getPressureUnits()) {
            case 1:
                findViewById(R.id.tv_settings_pres_inhg).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_pres_mbar).setBackgroundResource(0);
                break;
            case 2:
                findViewById(R.id.tv_settings_pres_inhg).setBackgroundResource(0);
                findViewById(R.id.tv_settings_pres_mbar).setBackgroundResource(R.drawable.settings_pill_active);
                break;
        }
        //**********************Update AL/PA Buttons**********************************
        switch (pm.getAltUnits()) {
            case 1:
                findViewById(R.id.tv_settings_alt_ft).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_alt_m).setBackgroundResource(0);
                break;
            case 2:
                findViewById(R.id.tv_settings_alt_ft).setBackgroundResource(0);
                findViewById(R.id.tv_settings_alt_m).setBackgroundResource(R.drawable.settings_pill_active);
                break;
        }
        //*******************Update Wind Speed Buttons*********************************
        switch (pm.getWindSpeedUnits()) {
            case 1:
                findViewById(R.id.tv_settings_ws_mph).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_ws_kph).setBackgroundResource(0);
                findViewById(R.id.tv_settings_ws_ms).setBackgroundResource(0);
                break;
            case 2:
                findViewById(R.id.tv_settings_ws_mph).setBackgroundResource(0);
                findViewById(R.id.tv_settings_ws_kph).setBackgroundResource(0);
                findViewById(R.id.tv_settings_ws_ms).setBackgroundResource(R.drawable.settings_pill_active);
                break;
            // Code 3 is km/h, so the middle pill is lit for the highest code.
            case 3:
                findViewById(R.id.tv_settings_ws_mph).setBackgroundResource(0);
                findViewById(R.id.tv_settings_ws_kph).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_ws_ms).setBackgroundResource(0);
                break;
        }

        //*******************Update Energy Buttons*********************************
        switch (pm.getEnergyUnits()) {
            case 1:
                findViewById(R.id.tv_settings_energy_ftlb).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_energy_joule).setBackgroundResource(0);
                break;
            // Code 0 lights joules, matching setEnergyUnits(0) in onCreate.
            case 0:
                findViewById(R.id.tv_settings_energy_ftlb).setBackgroundResource(0);
                findViewById(R.id.tv_settings_energy_joule).setBackgroundResource(R.drawable.settings_pill_active);
                break;
        }

        //*******************Update AJ/SD/HCOR Buttons*********************************
        switch (Preferences.adj_on) {
            // These three switches read the static flags; below Elite those flags were just forced
            // to 0, so Off is lit.
            case 0:
                findViewById(R.id.tv_settings_aj_on).setBackgroundResource(0);
                findViewById(R.id.tv_settings_aj_off).setBackgroundResource(R.drawable.settings_pill_active);
                break;
            case 1:
                findViewById(R.id.tv_settings_aj_on).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_aj_off).setBackgroundResource(0);
                break;
        }
        switch (Preferences.sd_on) {
            case 0:
                findViewById(R.id.tv_settings_sd_on).setBackgroundResource(0);
                findViewById(R.id.tv_settings_sd_off).setBackgroundResource(R.drawable.settings_pill_active);
                break;
            case 1:
                findViewById(R.id.tv_settings_sd_on).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_sd_off).setBackgroundResource(0);
                break;
        }
        switch (Preferences.hcor_on) {
            case 0:
                findViewById(R.id.tv_settings_cor_on).setBackgroundResource(0);
                findViewById(R.id.tv_settings_cor_off).setBackgroundResource(R.drawable.settings_pill_active);
                break;
            case 1:
                findViewById(R.id.tv_settings_cor_on).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_cor_off).setBackgroundResource(0);
                break;
        }

        // KEY_ALPHA_TARGETS defaults to false here, so numeric targets show as selected until the
        // user picks letters.
        boolean alpha = prefs.getPreferences().preferences().getBoolean("KEY_ALPHA_TARGETS", false);
        if (alpha) {
            findViewById(R.id.tv_settings_target_alpha).setBackgroundResource(R.drawable.settings_pill_active);
            findViewById(R.id.tv_settings_target_num).setBackgroundResource(0);
        } else {
            findViewById(R.id.tv_settings_target_alpha).setBackgroundResource(0);
            findViewById(R.id.tv_settings_target_num).setBackgroundResource(R.drawable.settings_pill_active);
        }


        // KEY_HOLD_PRECISE defaults to true here, matching the default that makes Precise the
        // initial highlight.
        boolean precise = prefs.getPreferences().preferences().getBoolean("KEY_HOLD_PRECISE", true);
        if (precise) {
            findViewById(R.id.tv_settings_hold_precise).setBackgroundResource(R.drawable.settings_pill_active);
            findViewById(R.id.tv_settings_hold_round).setBackgroundResource(0);
        } else {
            findViewById(R.id.tv_settings_hold_precise).setBackgroundResource(0);
            findViewById(R.id.tv_settings_hold_round).setBackgroundResource(R.drawable.settings_pill_active);
        }


        //FIREBASE
        if (Firebase.IsSignedIn()) {
            // When signed in, the email row is shown and the sync row becomes a sign-out action.
            // Confirming signs out, sets firebase_level to 0, saves, and calls refresh, which then
            // takes the signed-out branch.
            findViewById(R.id.ll_cloud_sync_username).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_sync_email)).setText(Firebase.GetUserEmail());
            ((TextView) findViewById(R.id.tv_settings_synced)).setText("Sign Out");

            findViewById(R.id.ll_sync).setOnClickListener(new HapticOnClickListener(v1 -> {
                Dialogs.create_confirmation_dialog(this,

                        "Sign Out?",
                        "Are you sure you want to sign out of cloud sync?",
                        "Yes",

                        new OnPopupFinished() {
                            @Override
                            public void ValueChanged(int index) {
                                if (index == 1) {
                                    Firebase.SignOut(SettingsActivity.this);
                                    Preferences.firebase_level = 0;
                                    Preferences.instance.saveSettings();

                                    refresh();
                                }
                            }
                        }
                );
            }));
        } else {
            // When signed out, the sync row opens SignOn with CODE_SIGNON. The static
            // showDismissDialog is cleared before launch so the SignOn screen can read it.
            findViewById(R.id.ll_cloud_sync_username).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_settings_synced)).setText("Sign In");

            findViewById(R.id.ll_sync).setOnClickListener(new HapticOnClickListener(view -> {
                SignOn.showDismissDialog = false;
                Intent i = new Intent(this, SignOn.class);
                startActivityForResult(i, CODE_SIGNON);
            }));
        }


        // The label shows the action that is available, so an opted-in user sees the opt-out text
        // and the reverse.
        boolean AmplitudeOptIn = (prefs.preferences().getBoolean("KEY_AMPLITUDE_OPT_IN", false));
        if (AmplitudeOptIn) {
            ((TextView) findViewById(R.id.tv_amplitude)).setText(getString(R.string.opt_out));
        } else {
            ((TextView) findViewById(R.id.tv_amplitude)).setText(getString(R.string.opt_in));
        }

        // KEY_ALWAYS_SHOW_LANDING defaults to false, lighting the Off pill when the key is unset.
        boolean alwaysLanding = prefs.getPreferences().preferences().getBoolean("KEY_ALWAYS_SHOW_LANDING", false);
        if (alwaysLanding) {
            findViewById(R.id.tv_settings_landing_on).setBackgroundResource(R.drawable.settings_pill_active);
            findViewById(R.id.tv_settings_landing_off).setBackgroundResource(0);
        } else {
            findViewById(R.id.tv_settings_landing_on).setBackgroundResource(0);
            findViewById(R.id.tv_settings_landing_off).setBackgroundResource(R.drawable.settings_pill_active);
        }


        ((TextView) findViewById(R.id.tv_version_number)).setText(String.format(Locale.US, "%d", bl.getCurrentVersion()));
        ((TextView) findViewById(R.id.tv_last_update)).setText(bl.getCurrentVersionReleaseDate());
        ((TextView) findViewById(R.id.tv_version_reticle_number)).setText(String.format(Locale.US, "%d", rm.getLocalVersion()));
        ((TextView) findViewById(R.id.tv_reticle_last_update)).setText(rm.getLocalReleaseDate());

        // Hidden first and then shown for every subscription_level except 2. For example, level 0
        // or 1 shows the upgrade row, and level 2 hides it.
        findViewById(R.id.ll_upgrade_sub_level).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.tv_current_app_license_level)).setText(getSubscriptionLevelString());
        if (Preferences.subscription_level != 2) {
            findViewById(R.id.ll_upgrade_sub_level).setVisibility(View.VISIBLE);
        }


        // Highlight follows Preferences.allowHapticFeedback, the value the haptic pills set
        // through prefs.setHapticFeedback.
        if (Preferences.allowHapticFeedback) {
            findViewById(R.id.tv_haptic_on).setBackgroundResource(R.drawable.settings_pill_active);
            findViewById(R.id.tv_haptic_off).setBackgroundResource(0);
        } else {
            findViewById(R.id.tv_haptic_on).setBackgroundResource(0);
            findViewById(R.id.tv_haptic_off).setBackgroundResource(R.drawable.settings_pill_active);
        }

        // Besides the highlight, this applies screen lock to this activity's window only; other
        // activities are not changed here.
        if (Preferences.screenLock) {
            findViewById(R.id.tv_settings_screenlock_on).setBackgroundResource(R.drawable.settings_pill_active);
            findViewById(R.id.tv_settings_screenlock_off).setBackgroundResource(0);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            findViewById(R.id.tv_settings_screenlock_on).setBackgroundResource(0);
            findViewById(R.id.tv_settings_screenlock_off).setBackgroundResource(R.drawable.settings_pill_active);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Only 0 lights DOF; every other value falls to the north pill.
        if (Preferences.wind_type == 0) {
            findViewById(R.id.tv_settings_wind_DOF).setBackgroundResource(R.drawable.settings_pill_active);
            findViewById(R.id.tv_settings_wind_north).setBackgroundResource(0);
        } else {
            findViewById(R.id.tv_settings_wind_DOF).setBackgroundResource(0);
            findViewById(R.id.tv_settings_wind_north).setBackgroundResource(R.drawable.settings_pill_active);
        }

        // Hold indicator codes 0 to 2 match the handlers in onCreate; any other value leaves the
        // highlights unchanged.
        switch (Preferences.hold_type) {
            case 0:
                findViewById(R.id.tv_settings_hold_indicator_arrow).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_hold_indicator_udlr).setBackgroundResource(0);
                findViewById(R.id.tv_settings_hold_indicator_plusminus).setBackgroundResource(0);
                break;
            case 1:
                findViewById(R.id.tv_settings_hold_indicator_arrow).setBackgroundResource(0);
                findViewById(R.id.tv_settings_hold_indicator_udlr).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_hold_indicator_plusminus).setBackgroundResource(0);
                break;
            case 2:
                findViewById(R.id.tv_settings_hold_indicator_arrow).setBackgroundResource(0);
                findViewById(R.id.tv_settings_hold_indicator_udlr).setBackgroundResource(0);
                findViewById(R.id.tv_settings_hold_indicator_plusminus).setBackgroundResource(R.drawable.settings_pill_active);
                break;
        }
        switch (Preferences.hold_type_table) {
            case 1:
                findViewById(R.id.tv_settings_hold_table_indicator_udlr).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_settings_hold_table_indicator_plusminus).setBackgroundResource(0);
                break;
            case 2:
                findViewById(R.id.tv_settings_hold_table_indicator_udlr).setBackgroundResource(0);
                findViewById(R.id.tv_settings_hold_table_indicator_plusminus).setBackgroundResource(R.drawable.settings_pill_active);
                break;
        }

        // Reads Preferences.theme_mode with the same codes that ThemeManager.applyTheme was given.
        switch (Preferences.theme_mode) {
            case 0:
                findViewById(R.id.tv_theme_auto).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_theme_light).setBackgroundResource(0);
                findViewById(R.id.tv_theme_dark).setBackgroundResource(0);
                break;
            case 1:
                findViewById(R.id.tv_theme_auto).setBackgroundResource(0);
                findViewById(R.id.tv_theme_light).setBackgroundResource(R.drawable.settings_pill_active);
                findViewById(R.id.tv_theme_dark).setBackgroundResource(0);
                break;
            case 2:
                findViewById(R.id.tv_theme_auto).setBackgroundResource(0);
                findViewById(R.id.tv_theme_light).setBackgroundResource(0);
                findViewById(R.id.tv_theme_dark).setBackgroundResource(R.drawable.settings_pill_active);
                break;
        }


        // The Firebase license row appears only for a signed-in user whose firebase_level is at
        // least 1; a level of 0 hides it.
        if (Firebase.IsSignedIn() && Preferences.firebase_level >= 1) {
            findViewById(R.id.ll_firebase_level).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_current_app_firebase_level)).setText(getFirebaseSubscriptionLevel());
        } else {
            findViewById(R.id.ll_firebase_level).setVisibility(View.GONE);
        }

        // When device details are saved, the device row shows the rangefinder name from
        // BluetoothLeService and the device license text.
        if (deviceDetailsSaved()) {
            findViewById(R.id.ll_device_level).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_current_app_firebase_level)).setText(getFirebaseSubscriptionLevel());
            ((TextView) findViewById(R.id.tv_device_level)).setText(BluetoothLeService.rangefinderName);

            ((TextView) findViewById(R.id.tv_current_device_level)).setText(getDeviceLevelString());
        } else {
            findViewById(R.id.ll_device_level).setVisibility(View.GONE);
        }


        // Looked up once so both license branches below can set the level label and its source
        // label.
        TextView tvAppLevel = (TextView) findViewById(R.id.tv_app_level);
        TextView tvAppFromLevel = (TextView) findViewById(R.id.tv_from_app_level);

        // For license 5, the source label checks the subscription, then Firebase, then the device,
        // each needing the value 2, 2 or 5, and falls back to the subscription text. Example:
        // subscription_level 0 and firebase_level 2 give the Firebase text.
        switch (CTLicenseManager.getLicenseLevel()) {
            case 5:
                tvAppLevel.setText(getString(R.string.license_pro));
                if (Preferences.subscription_level == 2) {
                    tvAppFromLevel.setText(getString(R.string.license_from_sub));
                }else if(Preferences.firebase_level == 2){
                    tvAppFromLevel.setText(getString(R.string.license_from_firebase));
                }else if(Preferences.solver_level == 5) {
                    tvAppFromLevel.setText(String.format(Locale.US, getString(R.string.license_from_device), BluetoothLeService.rangefinderName));
                }else{
                    tvAppFromLevel.setText(getString(R.string.license_from_sub));
                }

                break;
            // Level 4 uses the same order with values 1, 1 and 4. The default case sets only the
            // level label and leaves tvAppFromLevel with its earlier text.
            case 4:
                if (Preferences.subscription_level == 1) {
                    tvAppFromLevel.setText(getString(R.string.license_from_sub));
                }else if(Preferences.firebase_level == 1){
                    tvAppFromLevel.setText(getString(R.string.license_from_firebase));
                }else if(Preferences.solver_level == 4) {
                    tvAppFromLevel.setText(String.format(Locale.US, getString(R.string.license_from_device), BluetoothLeService.rangefinderName));
                }else{
                    tvAppFromLevel.setText(getString(R.string.license_from_sub));
                }

                tvAppLevel.setText(getString(R.string.license_elite));
                break;
            default:
                tvAppLevel.setText(getString(R.string.license_ua));
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Sends settings when the activity is destroyed, which covers finish from the close, Done
        // and back paths as well as recreate.
        super.onDestroy();
        sendSettings();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only CODE_SIGNON triggers the grandfathering check and a Firebase level fetch; every
        // request code, including the opt-in screen's 0, ends in refresh.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CODE_SIGNON:
                runFirebaseSigninForGrandfatheringCheck();
                Firebase.GetFirebaseLevel();
                break;
        }
        refresh();
    }


    /**
     * Attaches a SETTING spotter with a title string to each setting's title view; it is called
     * once from onCreate, so a recreate binds them again.
     */
    private void bindSpotterTitles() {
        bindSpotter(findViewById(R.id.tv_device_level), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.title_license_level_device));
        bindSpotter(findViewById(R.id.tv_current_license_level), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.title_license_level_app));
        bindSpotter(findViewById(R.id.tv_current_firebase_level), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.title_license_level_firebase));
        bindSpotter(findViewById(R.id.wind_reference), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.wind_reference));
        bindSpotter(findViewById(R.id.range_units), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.range_units));
        bindSpotter(findViewById(R.id.tv_settings_mv), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(com.telradex.common.R.string.profile_muzzlevelocity_label));
        bindSpotter(findViewById(R.id.settings_gp), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.title_gp));
        bindSpotter(findViewById(R.id.hold_prec), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.title_hold_precision));
        bindSpotter(findViewById(R.id.title_hold_indicator), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.title_hold_indicator));
        bindSpotter(findViewById(R.id.title_hold_indicator_table), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.title_hold_indicator_table));
        bindSpotter(findViewById(R.id.setting_bw), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.title_bw));
        bindSpotter(findViewById(R.id.setting_temp), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.temp));
        bindSpotter(findViewById(R.id.setting_pressure), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.title_pressure));
        bindSpotter(findViewById(R.id.setting_alt), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.title_altitude));
        bindSpotter(findViewById(R.id.setting_ws), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.title_wind_speed));
        bindSpotter(findViewById(R.id.setting_energy), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.title_energy));
        bindSpotter(findViewById(R.id.setting_target_type), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.target_type));
        bindSpotter(findViewById(R.id.setting_aj), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.aero_jump));
        bindSpotter(findViewById(R.id.setting_sd), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.spin_drift));
        bindSpotter(findViewById(R.id.setting_cor), ABMobileNavigationBaseActivity.SPOTTER.SETTING, getString(R.string.cor));
    }
}
