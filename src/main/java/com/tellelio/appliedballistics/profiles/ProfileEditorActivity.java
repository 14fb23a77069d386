/*
 * Creates or edits one rifle profile, with the form's fields mirroring a GunProfile held in
 * editProfile. fieldsToProfile pulls the text into that profile and refreshFields pushes the
 * profile back into every view, so most handlers sync one way, change the profile, then sync back.
 * A new profile is added to the profile manager at once, while an existing one is edited as a copy
 * that reaches the manager only through saveProfile. Child screens for settings, bullet library,
 * reticle choice and speed stages all return through one launcher, and two selection flags tell it
 * which result to apply. Muzzle velocity may come from the typed value, a temperature table or an
 * active speed stage; the typed base value is kept while the derived one is shown and validated.
 */
package com.tellelio.appliedballistics.profiles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.res.ResourcesCompat;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.SettingsActivity;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.tellelio.appliedballistics.speedtracker.SpeedtrackerListActivity;
import com.tellelio.appliedballistics.speedtracker.models.STStage;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telradex.common.CTLicenseManager;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Log;
import com.telradex.common.Preferences;
import com.telradex.common.Reticle.ABReticle;
import com.telradex.common.Reticle.ReticleSelectBrand;
import com.telradex.common.ReticleManager;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bulletlibrary.AmmoSelectCaliber;
import com.telradex.common.model.ABMetaDouble;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.MVTempRow;
import com.telradex.common.model.Profile;
import com.telradex.common.model.ValidationError;
import com.telradex.common.model.ValidationSummary;
import com.telradex.common.model.profile.Bullet;
import com.telradex.common.qr.QRCallback;
import com.telradex.common.qr.QRCode;
import com.telradex.common.qr.QRCodeDataTypes;
import com.telradex.common.ui.DialogService;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Activity for managing adding/editing profiles
 */

public class ProfileEditorActivity extends ABMobileNavigationBaseActivity implements QRCallback {

    /**
     * The profile under edit. For a new profile this same object sits in the manager's list. For
     * an existing profile it is a copy, so changes stay local until saveProfile hands it to
     * updateProfile. Every handler below reads and writes this one object.
     */
    GunProfile editProfile;

    ImageView iv_profile_back, iv_profile_options, iv_profile_bullet_showHide, iv_profile_bullet_lib_showHide, iv_profile_gun_spec_showHide, iv_profile_scope_showHide, iv_profile_advanced_settings_showHide, iv_profile_mv_temp_showHide, iv_profile_notes_showHide;
    TextView tv_profile_header_title, tv_scope_unit_type, tv_profile_bullet_name;
    Switch s_profile_sightInConditions;
    CheckBox chk_auto_length;
    LinearLayout ll_learn_dialog;
    private LinearLayout ll_useMV;
    private Switch s_useMV;

    /**
     * GUID from the launching intent. A null or empty value selects the new-profile path, after
     * which the field holds the new profile's guid.
     */
    String intentGUID = "";
    private String[] scopeUnitOptions;

    /**
     * isNewProfile starts true and is cleared only when an existing GUID is loaded. Together with
     * isDuplicateProfile it decides whether leaving without saving deletes the profile from the
     * manager again.
     */
    private boolean isDuplicateProfile = false, isNewProfile = true;
    /**
     * Set by every fieldsToProfile call and by direct edits such as twist direction, scope units
     * or reticle choice. When it is false for an existing profile, the back icon finishes without
     * asking. saveProfile also uses it to decide whether to clear the last device sync.
     */
    private boolean userDidChangeValue = false;
    /**
     * Set once the user leaves through the back icon or a successful save. onPause checks it, so
     * only other ways of pausing (child screens, the system) drop an unsaved new or duplicate
     * profile.
     */
    private boolean backPressed = false;
    /**
     * After a QR import the header shows the edit title and the name field is filled from the
     * profile, just as for an existing profile.
     */
    private boolean didScanQR = false;

    /**
     * Taken from the "genericImport" extra. It makes onResume feed the static genericQR into
     * onDataRead once, as if it had just been scanned.
     */
    private boolean simulateQrScan = false;
    public static QRCode genericQR;

    /**
     * hasSTMV marks that the active speed stage gives a usable speed. hasSTMVOV marks that this
     * speed, or the stored override, replaces the muzzle velocity. stMV is the velocity shown and
     * saved while the override is on. updateOverrideMV recomputes all three.
     */
    private boolean hasSTMV = true;
    private boolean hasSTMVOV = true;
    private double stMV = 0;

    /**
     * Expanded state of each collapsible card. Each header click flips its flag and then sets the
     * section's visibility and arrow icon from it.
     */
    private boolean showBulletData = true, showGunSpecs = true, showScopeSpecs = true, showAdvancedScope = false, showMVTempTable = true, showDSFTable = false, showNotesTable = true;
    /**
     * These record which child screen the shared launcher last opened, so its callback applies a
     * bullet or a reticle result. The settings and speed screens set neither.
     */
    private boolean isSelectingBullet = false, isSelectingScope = false;

    /**
     * Rows of the muzzle-velocity/temperature table as edited on screen. The list is capped at
     * GunProfile.MVTEMPS rows and is written into the profile's mv_temp only through getMVTemp.
     */
    private List<MVTempRow> mvtemps;
    private int mvTempRows = 0;

    /**
     * Holds the reticle remembered when the riflescope switch is turned off. It also holds the
     * reticle whose scope units assignReticle last applied.
     */
    private int lastReticleId = 0;

    /**
     * BC values recorded by changeBCType for each standard curve. When an unlinked bullet leaves
     * the custom curve, the recorded value is restored rather than converting the placeholder BC
     * of 1.
     */
    double last_g1 = 0.0;
    double last_g7 = 0.0;
    boolean cc_picked = false;

    /**
     * Passes the form layout to the base activity.
     */
    public ProfileEditorActivity() {
        super(R.layout.activity_profile_editor);
    }


    Button btn_twist_left, btn_twist_right;
    EditText et_profile_diameter, et_profile_weight, et_profile_bc, et_profile_length, et_profile_mv, et_profile_zero_range, et_profile_sh, et_profile_twist_rate, et_profile_name;
    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The extras choose the mode. A missing GUID means a new profile. KEY_DUPLICATE_PROFILE
        // makes a loaded profile be treated like a new one when leaving. genericImport asks
        // onResume to apply a pending QR payload.
        Intent intent = getIntent();
        intentGUID = intent.getStringExtra("KEY_PROFILE_GUID");
        isDuplicateProfile = intent.getBooleanExtra("KEY_DUPLICATE_PROFILE", false);

        simulateQrScan = intent.getBooleanExtra("genericImport", false);

        // One icon serves two jobs. For a new profile it becomes a QR-code icon that opens the
        // scanner to import. For an existing profile it exports the profile as a QR code.
        ImageView iv_qr_code = findViewById(R.id.iv_profile_export);
        if (intentGUID == null || intentGUID.isEmpty()) {

            // A new profile gets an empty name and is added to the manager right away, so it
            // exists while child screens run. onPause and the discard choice remove it again if it
            // is never saved.
            editProfile = new GunProfile();
            editProfile.pro = "";
            profileManager.addProfile(editProfile);

            intentGUID = editProfile.guid;
            iv_qr_code.setImageDrawable(getDrawable(R.drawable.ic_qr_code));
            iv_qr_code.setOnClickListener(new HapticOnClickListener(view -> {
                QRCode qrData = new QRCode(ProfileEditorActivity.this);
                qrData.callback = new QRCallback() {
                    @Override
                    public void onDataRead(QRCode data) {

                        // Only profile payloads are imported. The decode key is derived from the
                        // sender's app name and version, the profile is overwritten in place, and
                        // the table, override state and fields are rebuilt from it. A target
                        // payload instead shows an incorrect-code dialog whose result is ignored.
                        if (data.dataType == QRCodeDataTypes.TYPE_PROFILE) {

                            String key = Utilities.getProfileKey(data.appName, data.appVersion);
                            editProfile.setDecodeKey(key);
                            editProfile.fromQrCode(data.data, data.uuid);
                            didScanQR = true;
                            initMVValues();
                            refreshFields();

                        } else if (data.dataType == QRCodeDataTypes.TYPE_TARGET) {
                            DialogService.showDismissDialog(ProfileEditorActivity.this, getString(R.string.incorrect_qr_code), getString(R.string.incorrect_qr_target), new DialogService.DialogResultInterface() {
                                @Override
                                public void onResult(int result) {

                                }
                            });
                        }

                    }
                };
                Dialogs.promptQR(ProfileEditorActivity.this, qrData); // handle data read in callback. callback is set above
            }));

        } else {
            isNewProfile = false;
            GunProfile profile = (GunProfile) profileManager.getProfileByGUID(intentGUID);

            // A GUID with no matching profile ends the screen with a toast before any view is
            // wired.
            if (profile == null) {
                Utilities.showExternalToast(ProfileEditorActivity.this, getString(R.string.send_support_ticket), Toast.LENGTH_LONG);
                finish();
                return;
            }

            // Edits go to a copy, so the stored profile keeps its values if the user discards.
            editProfile = (GunProfile) profile.copy();

            final ImageView iv_profile_export = findViewById(R.id.iv_profile_export);
            iv_profile_export.setOnClickListener(new HapticOnClickListener(view -> {

                try {

                    QRCode qrData = new QRCode(ProfileEditorActivity.this);
                    // Export sets the decode key from the same app name and version fields that a
                    // scanning device later passes to getProfileKey, then encodes with the
                    // payload's uuid.
                    qrData.appVersion = getVersionCode();
                    qrData.appName = "Quantum";
                    qrData.versionType = QRCodeDataTypes.VERSION_BETA;
                    qrData.dataType = QRCodeDataTypes.TYPE_PROFILE;

                    editProfile.setDecodeKey(Utilities.getProfileKey(qrData.appName, qrData.appVersion));

                    qrData.data = editProfile.toQrCodeString(qrData.uuid);

                    Dialogs.create_qr_dialog(ProfileEditorActivity.this, editProfile.pro, qrData.generateQRCode());


                } catch (Exception e) {
                    // A failure while encoding shows nothing to the user. The profile's JSON is
                    // logged with the exception to Crashlytics.
                    FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();

                    crash.log(Utilities.safeGson().toJson(editProfile));
                    crash.recordException(e);
                }
            }));
        }


        scopeUnitOptions = getResources().getStringArray(R.array.scopeUnitOptions);
        mvtemps = new ArrayList<MVTempRow>();


        iv_profile_back = findViewById(R.id.iv_profile_back);
        tv_profile_header_title = findViewById(R.id.tv_profile_header_title);
        iv_profile_options = findViewById(R.id.iv_profile_options);
        iv_profile_bullet_showHide = findViewById(R.id.iv_profile_bullet_showHide);
        iv_profile_bullet_lib_showHide = findViewById(R.id.iv_profile_bullet_lib_showHide);
        iv_profile_gun_spec_showHide = findViewById(R.id.iv_profile_gun_spec_showHide);
        iv_profile_scope_showHide = findViewById(R.id.iv_profile_scope_showHide);
        iv_profile_advanced_settings_showHide = findViewById(R.id.iv_profile_advanced_settings_showHide);
        iv_profile_mv_temp_showHide = findViewById(R.id.iv_profile_mv_temp_showHide);
        iv_profile_notes_showHide = findViewById(R.id.iv_profile_notes_showHide);
        ll_learn_dialog = findViewById(R.id.ll_learn_dialog);
        ll_add_mv_row = findViewById(R.id.ll_add_mv_row);

        ll_useMV = findViewById(R.id.ll_header_use_mv_temp);

        s_useMV = findViewById(R.id.s_profile_use_mv);

        tv_profile_bullet_name = findViewById(R.id.tv_profile_bullet_name);
        tv_scope_unit_type = findViewById(R.id.tv_scope_unit_type);

        et_profile_diameter = findViewById(R.id.et_profile_diameter);
        et_profile_weight = findViewById(R.id.et_profile_weight);
        et_profile_bc = findViewById(R.id.et_profile_bc);
        et_profile_length = findViewById(R.id.et_profile_length);
        et_profile_mv = findViewById(R.id.et_profile_mv);
        et_profile_zero_range = findViewById(R.id.et_profile_zero_range);
        et_profile_sh = findViewById(R.id.et_profile_sh);
        et_profile_twist_rate = findViewById(R.id.et_profile_twist_rate);

        et_profile_name = findViewById(R.id.et_profile_name);
        scrollView = findViewById(R.id.sv_profile_cards);

        chk_auto_length = findViewById(R.id.chk_profile_auto_length);

        btn_twist_left = findViewById(R.id.btn_profile_twist_L);
        btn_twist_right = findViewById(R.id.btn_profile_twist_R);

        s_profile_sightInConditions = findViewById(R.id.s_profile_sightInConditions);

        // bullet data
        setupField(R.id.ll_bd, R.id.et_profile_diameter);
        setupField(R.id.ll_bw, R.id.et_profile_weight);
        setupField(R.id.ll_bc, R.id.et_profile_bc);
        setupField(R.id.ll_bl, R.id.et_profile_length);
        setupField(R.id.ll_cdf, R.id.et_profile_cdf);

        // gun specs
        setupField(R.id.ll_mv, R.id.et_profile_mv);
        setupField(R.id.ll_zr, R.id.et_profile_zero_range);
        setupField(R.id.ll_sh, R.id.et_profile_sh);
        setupField(R.id.ll_bt, R.id.et_profile_twist_rate);
        setupField(R.id.ll_zt, R.id.et_profile_zero_temp);
        setupField(R.id.ll_zp, R.id.et_profile_zero_pressure);
        setupField(R.id.ll_zhum, R.id.et_profile_zero_humidity);

        // scope
        if (CTLicenseManager.isABEliteOrGreater()) {
            // With an elite-or-greater license the four scope fields are set up as editable.
            // Otherwise they go through setupFieldForUpgrade instead.
            setupField(R.id.ll_zh, R.id.et_profile_zero_height);
            setupField(R.id.ll_zo, R.id.et_profile_zero_offset);
            setupField(R.id.ll_ssfe, R.id.et_profile_ssfe);
            setupField(R.id.ll_ssfh, R.id.et_profile_ssfh);
        } else {
            setupFieldForUpgrade(R.id.ll_zh, R.id.et_profile_zero_height);
            setupFieldForUpgrade(R.id.ll_zo, R.id.et_profile_zero_offset);
            setupFieldForUpgrade(R.id.ll_ssfe, R.id.et_profile_ssfe);
            setupFieldForUpgrade(R.id.ll_ssfh, R.id.et_profile_ssfh);

        }


        iv_profile_back.setOnClickListener(new HapticOnClickListener(view -> {
            // Moving focus to the hidden target first makes the focused field lose focus. Its
            // focus listener then copies its text into the profile before the change check runs.
            findViewById(R.id.v_focus_request).requestFocus();
            // There is nothing to ask about only when an existing profile is unchanged. Dialog
            // choice 0 saves and leaves only if validation passes. Choice 1 discards; for a new or
            // duplicate profile it also deletes the profile from the manager and persists that.
            if (!userDidChangeValue && !isNewProfile && !isDuplicateProfile) {
                ProfileEditorActivity.this.finish();
            } else {

                Dialogs.create_profile_editor_leave_popup(ProfileEditorActivity.this, "Unsaved Changes", new OnPopupFinished() {
                    @Override
                    public void ValueChanged(int value) {
                        if (value == 0) {
                            if (saveProfile()) ProfileEditorActivity.this.finish();
                        } else if (value == 1) {

                            if (ProfileEditorActivity.this.isNewProfile || ProfileEditorActivity.this.isDuplicateProfile) {
                                ProfileEditorActivity.this.profileManager.removeProfile(editProfile);
                                ProfileEditorActivity.this.profileManager.saveProfiles();
                            }

                            ProfileEditorActivity.this.finish();
                        }
                    }
                });
            }
            // Set as soon as the icon is tapped, even while the leave dialog is still open, so
            // that pause does not remove the profile underneath the dialog.
            backPressed = true;
        }));

        iv_profile_options.setOnClickListener(new HapticOnClickListener(view -> {

            // Fields are copied into the profile before a child screen opens. The launcher
            // callback ends with refreshFields, which rewrites every field from the profile and
            // would otherwise lose unsynced text.
            fieldsToProfile();

            findViewById(R.id.v_focus_request).requestFocus();
            Intent settingsIntent = new Intent(ProfileEditorActivity.this, SettingsActivity.class);

            blResult.launch(settingsIntent);
        }));

        findViewById(R.id.btn_clear_dsf).setOnClickListener(new HapticOnClickListener(view -> {

            // Clearing the DSF data changes the profile at once, and the table is redrawn from the
            // cleared arrays.
            editProfile.clearDSF();

            refreshDSFTable();

        }));


        // Each key listener validates only its own field on key release and highlights the given
        // layout. The keys are constants read through editProfile.
        et_profile_diameter.setOnKeyListener(validationListener(R.id.ll_bd, editProfile.KEY_BD));
        et_profile_weight.setOnKeyListener(validationListener(R.id.ll_bw, editProfile.KEY_BW));
        et_profile_bc.setOnKeyListener(validationListener(R.id.ll_bc, editProfile.KEY_BC));
        et_profile_length.setOnKeyListener(validationListener(R.id.ll_bl, editProfile.KEY_BL));
        findViewById(R.id.et_profile_cdf).setOnKeyListener(validationListener(R.id.ll_cdf, editProfile.KEY_CDF));

        et_profile_mv.setOnKeyListener(validationListener(R.id.ll_mv, editProfile.KEY_MV));
        et_profile_zero_range.setOnKeyListener(validationListener(R.id.ll_zr, editProfile.KEY_ZR));
        et_profile_sh.setOnKeyListener(validationListener(R.id.ll_sh, editProfile.KEY_SHI));
        et_profile_twist_rate.setOnKeyListener(validationListener(R.id.ll_bt, editProfile.KEY_BT));
        findViewById(R.id.et_profile_zero_temp).setOnKeyListener(validationListener(R.id.ll_zt, editProfile.KEY_ZTEMP));
        findViewById(R.id.et_profile_zero_pressure).setOnKeyListener(validationListener(R.id.ll_zp, editProfile.KEY_ZPRES));
        findViewById(R.id.et_profile_zero_humidity).setOnKeyListener(validationListener(R.id.ll_zhum, editProfile.KEY_ZHUM));

        findViewById(R.id.et_profile_zero_height).setOnKeyListener(validationListener(R.id.ll_zh, editProfile.KEY_ZH));
        findViewById(R.id.et_profile_zero_offset).setOnKeyListener(validationListener(R.id.ll_zo, editProfile.KEY_ZO));
        findViewById(R.id.et_profile_ssfe).setOnKeyListener(validationListener(R.id.ll_ssfe, editProfile.KEY_SSFV));
        findViewById(R.id.et_profile_ssfh).setOnKeyListener(validationListener(R.id.ll_ssfh, editProfile.KEY_SSFH));

        // The name uses the key "pro", and its own EditText is the view that gets highlighted.
        findViewById(R.id.et_profile_name).setOnKeyListener(validationListener(R.id.et_profile_name, "pro"));
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Profile profile = fieldsToProfile();
                    editProfile.update(profile);
                    refreshFields();
                }
            }
        };

        findViewById(R.id.ll_profile_bullet_library).setOnClickListener(new HapticOnClickListener(view -> {
            // isSelectingBullet tells the launcher callback to read a bullet id from the result.
            // The static list layout and font must be set on AmmoSelectCaliber before it starts.
            isSelectingBullet = true;

            AmmoSelectCaliber.listLayout = R.layout.list_bullet_library;
            AmmoSelectCaliber.defaultfont = ResourcesCompat.getFont(ProfileEditorActivity.this, R.font.sairaregular);
            Intent bulletLibraryIntent = new Intent(ProfileEditorActivity.this, AmmoSelectCaliber.class);

            fieldsToProfile();

            blResult.launch(bulletLibraryIntent);
        }));

        findViewById(R.id.ll_profile_rifle_scope).setOnClickListener(new HapticOnClickListener(view -> {
            showReticleLibrary();
        }));
        findViewById(R.id.ll_profile_reticle).setOnClickListener(new HapticOnClickListener(view -> {
            // The reticle picker opens only when the local reticle library version is above 0.
            // Otherwise a toast shows the library error.
            if (app().rm.getLocalVersion() > 0)
                showReticlePicker();
            else
                Utilities.showExternalToast(ProfileEditorActivity.this, getString(R.string.reticle_library_error));
        }));


        chk_auto_length.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox chk = (CheckBox) view;
                // Turning auto length on switches a custom curve to G7 first, while the bullet is
                // still linked, so changeBCType can take the library G7. Only then is the bullet
                // unlinked, the length computed and its field locked.
                if (chk.isChecked()) {
                    editProfile.bl_auto = true;

                    if (editProfile.dc == 10) {
                        editProfile.dc = 1;
                        changeBCType();
                    }
                    if (editProfile.ammo_id > 0) {
                        editProfile.ammo_id = -1;
                    }
                    editProfile.setAutoBulletLength();
                    disableEditText(R.id.ll_bl, R.id.et_profile_length, R.id.et_profile_length_unit);
                } else {
                    // Turning auto length off only unlocks the field. The computed length stays
                    // until the user edits it.
                    editProfile.bl_auto = false;
                    enableEditText(R.id.ll_bl, R.id.et_profile_length, R.id.et_profile_length_unit);
                }

                FieldFormatter.Update((TextView) findViewById(R.id.et_profile_length), editProfile.bl, 8, "%.3f");
                refreshFields();
            }
        });

        // The cdf field is editable only with an elite-or-greater license. The -1 unit id tells
        // enableEditText there is no unit label to recolor.
        if (CTLicenseManager.isABEliteOrGreater())
            enableEditText(R.id.ll_cdf, R.id.et_profile_cdf, -1);
        else
            disableEditText(R.id.ll_cdf, R.id.et_profile_cdf);

        findViewById(R.id.ll_header_bullet_data).setOnClickListener(new HapticOnClickListener(view -> {
            showBulletData = !showBulletData;
            if (showBulletData) {
                findViewById(R.id.ll_profile_bullet_data_to_show_hide).setVisibility(View.VISIBLE);
                iv_profile_bullet_showHide.setImageDrawable(getDrawable(R.drawable.ic_arrow_up_dark));
            } else {
                findViewById(R.id.ll_profile_bullet_data_to_show_hide).setVisibility(View.GONE);
                iv_profile_bullet_showHide.setImageDrawable(getDrawable(R.drawable.ic_arrow_down_dark));
            }


        }));


        findViewById(R.id.ll_speedtracker).setOnClickListener(new HapticOnClickListener(view -> {

            // Opening the speed-stage list always counts as a change. The profile's guid tells
            // that screen whose stages to show.
            userDidChangeValue = true;
            fieldsToProfile();

            Intent speedtrackerIntent = new Intent(ProfileEditorActivity.this, SpeedtrackerListActivity.class);
            speedtrackerIntent.putExtra("guid", editProfile.guid);

            blResult.launch(speedtrackerIntent);


        }));

        findViewById(R.id.ll_header_gun_specs).setOnClickListener(new HapticOnClickListener(view -> {
            showGunSpecs = !showGunSpecs;
            if (showGunSpecs) {
                findViewById(R.id.ll_profile_gun_spec_to_show_hide).setVisibility(View.VISIBLE);
                iv_profile_gun_spec_showHide.setImageDrawable(getDrawable(R.drawable.ic_arrow_up_dark));
            } else {
                findViewById(R.id.ll_profile_gun_spec_to_show_hide).setVisibility(View.GONE);
                iv_profile_gun_spec_showHide.setImageDrawable(getDrawable(R.drawable.ic_arrow_down_dark));
            }
        }));

        // Advanced scope settings start collapsed. Collapsing the scope card below also collapses
        // them and resets their flag, so they reopen closed.
        findViewById(R.id.ll_profile_advanced_scope_settings).setVisibility(View.GONE);

        findViewById(R.id.ll_header_scope_data).setOnClickListener(new HapticOnClickListener(view -> {
            showScopeSpecs = !showScopeSpecs;
            if (showScopeSpecs) {
                findViewById(R.id.ll_profile_scope_data_to_show_hide).setVisibility(View.VISIBLE);
                iv_profile_scope_showHide.setImageDrawable(getDrawable(R.drawable.ic_arrow_up_dark));
            } else {
                findViewById(R.id.ll_profile_scope_data_to_show_hide).setVisibility(View.GONE);
                iv_profile_scope_showHide.setImageDrawable(getDrawable(R.drawable.ic_arrow_down_dark));

                findViewById(R.id.ll_profile_advanced_scope_settings).setVisibility(View.GONE);
                iv_profile_advanced_settings_showHide.setImageDrawable(getDrawable(R.drawable.ic_arrow_down_dark));
                showAdvancedScope = false;
            }
        }));

        findViewById(R.id.ll_header_advanced_settings).setOnClickListener(new HapticOnClickListener(view -> {
            showAdvancedScope = !showAdvancedScope;
            if (showAdvancedScope) {
                findViewById(R.id.ll_profile_advanced_scope_settings).setVisibility(View.VISIBLE);
                iv_profile_advanced_settings_showHide.setImageDrawable(getDrawable(R.drawable.ic_arrow_up_dark));
            } else {
                findViewById(R.id.ll_profile_advanced_scope_settings).setVisibility(View.GONE);
                iv_profile_advanced_settings_showHide.setImageDrawable(getDrawable(R.drawable.ic_arrow_down_dark));
            }
        }));

        View.OnClickListener sgWarningLL = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sg at or below 1.0 uses the unstable text, and up to 1.5 the minorStable text.
                // Both show the compromised BC share (the fraction times 100, so 0.12 gives 12),
                // an adjusted BC and the twist rate for that Sg. Above 1.5 only the stable texts
                // are shown. With the custom curve (dc 10) the BC strings stay empty.
                Double sg = editProfile.getStabilityFactor();
                String sgString = String.format(Locale.US, "SG = %1.3f", sg);
                String bcString = editProfile.dc == 10 ? "" : editProfile.dc == 0 ? getString(R.string.bullet_g1, editProfile.bc) : getString(R.string.bullet_g7, editProfile.bc);
                String body = "";
                String subtext = "";
                String reccomendation = "";
                String minTwist = "";

                // Message data
                if (sg <= 1.0) {
                    subtext = getString(R.string.unstable_subtext);
                    String adjBc = (editProfile.dc == 10) ? "" : getString(R.string.adjustedBC, editProfile.getCompromisedBC(sg));
                    body = getString(R.string.compromisedBC, editProfile.getSGCompromisedPercent(sg) * 100.0) + "%";
                    reccomendation = adjBc;
                    minTwist = getString(R.string.minTwistRet, editProfile.getTwistRate(sg));
                } else if (sg <= 1.5) {
                    subtext = getString(R.string.minorStable_subtext);
                    String adjBc = (editProfile.dc == 10) ? "" : getString(R.string.adjustedBC, editProfile.getCompromisedBC(sg));
                    body = getString(R.string.compromisedBC, editProfile.getSGCompromisedPercent(sg) * 100.0) + "%";
                    reccomendation = adjBc;
                    minTwist = getString(R.string.minTwistRet, editProfile.getTwistRate(sg));
                } else {
                    subtext = getString(R.string.stable_subtext);
                    bcString = getString(R.string.maxBC);
                    minTwist = getString(R.string.maxBT);
                }

                Dialogs.create_image_dialog(ProfileEditorActivity.this, sgString, subtext, R.mipmap.stability, bcString, reccomendation, body, minTwist);
            }
        };

        findViewById(R.id.checkbox_use_speedtracker_mv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox decides directly whether the stage speed overrides the muzzle
                // velocity. Passing false keeps that choice rather than reloading it from the
                // stored override.
                CheckBox chk = findViewById(R.id.checkbox_use_speedtracker_mv);
                hasSTMVOV = chk.isChecked();
                updateOverrideMV(false);
                refreshFields();
            }
        });

        findViewById(R.id.ll_learn_dialog_sg).setOnClickListener(sgWarningLL);
        findViewById(R.id.ll_sg).setOnClickListener(sgWarningLL);

        findViewById(R.id.ll_learn_dialog).setOnClickListener(new HapticOnClickListener(view -> {
            Dialogs.create_image_dialog(ProfileEditorActivity.this, "Example", "", R.drawable.advancedprops);
        }));


        findViewById(R.id.ll_profile_rifle_scope_unit).setOnClickListener(new HapticOnClickListener(view -> {
            Dialogs.create_multi_option_single_select_popup(ProfileEditorActivity.this, getString(R.string.scope_units_dialog_title), scopeUnitOptions, new OnPopupFinished() {
                @Override
                public void ValueChanged(int value) {
                    userDidChangeValue = true;
                    // Options map by position to scope-unit codes in the order of the
                    // scopeUnitOptions array. For example, the first option (value 0, case 1)
                    // stores 1, which refreshFields shows as ct_mrad, and the tenth stores 0,
                    // shown as ct_inches. A code that refreshFields has no case for leaves the
                    // label's earlier text.
                    switch (value + 1) {
                        case 1:
                            editProfile.scopeUnits = 1;
                            break;
                        case 2:
                            editProfile.scopeUnits = 5;
                            break;
                        case 3:
                            editProfile.scopeUnits = 6;
                            break;
                        case 4:
                            editProfile.scopeUnits = 2;
                            break;
                        case 5:
                            editProfile.scopeUnits = 11;
                            break;
                        case 6:
                            editProfile.scopeUnits = 9;
                            break;
                        case 7:
                            editProfile.scopeUnits = 4;
                            break;
                        case 8:
                            editProfile.scopeUnits = 10;
                            break;
                        case 9:
                            editProfile.scopeUnits = 3;
                            break;
                        case 10:
                            editProfile.scopeUnits = 0;
                            break;
                        case 11:
                            editProfile.scopeUnits = 7;
                            break;
                        default:
                            break;
                    }
                    refreshFields();
                }
            });
        }));

        findViewById(R.id.switch_active_riflescope).setOnClickListener(new HapticOnClickListener(view -> {
            Switch sw = (Switch) view;
            boolean active = sw.isChecked();
            // Turning the switch off clears the reticle id through showRiflescopeSelection.
            // Turning it on opens the library when nothing is remembered, and otherwise reassigns
            // the remembered reticle.
            showRiflescopeSelection(active);
            if (active) {
                if (lastReticleId == 0)
                    showReticleLibrary();
                else {
                    assignReticle(lastReticleId);
                    refreshFields();
                }
            }

        }));

        findViewById(R.id.ll_header_mv_temp_data).setOnClickListener(new HapticOnClickListener(view -> {
            showMVTempTable = !showMVTempTable;
            if (showMVTempTable) {
                findViewById(R.id.ll_profile_mv_temp_to_showHide).setVisibility(View.VISIBLE);
                iv_profile_mv_temp_showHide.setImageDrawable(getDrawable(R.drawable.ic_arrow_up_dark));
            } else {
                findViewById(R.id.ll_profile_mv_temp_to_showHide).setVisibility(View.GONE);
                iv_profile_mv_temp_showHide.setImageDrawable(getDrawable(R.drawable.ic_arrow_down_dark));
            }
        }));

        // The DSF card starts open only when the profile holds DSF data.
        showDSFTable = editProfile.hasDSF();
        if (showDSFTable) {
            findViewById(R.id.ll_dsf_table_to_showHide).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.iv_profile_dsf_showHide)).setImageDrawable(getDrawable(R.drawable.ic_arrow_up_dark));
        } else {
            findViewById(R.id.ll_dsf_table_to_showHide).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.iv_profile_dsf_showHide)).setImageDrawable(getDrawable(R.drawable.ic_arrow_down_dark));
        }

        findViewById(R.id.ll_header_dsf_table).setOnClickListener(new HapticOnClickListener(view -> {
            showDSFTable = !showDSFTable;
            if (showDSFTable) {
                findViewById(R.id.ll_dsf_table_to_showHide).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.iv_profile_dsf_showHide)).setImageDrawable(getDrawable(R.drawable.ic_arrow_up_dark));
            } else {
                findViewById(R.id.ll_dsf_table_to_showHide).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.iv_profile_dsf_showHide)).setImageDrawable(getDrawable(R.drawable.ic_arrow_down_dark));
            }

            refreshDSFTable();

        }));

        findViewById(R.id.ll_header_notes_data).setOnClickListener(new HapticOnClickListener(view -> {
            showNotesTable = !showNotesTable;
            if (showNotesTable) {
                findViewById(R.id.ll_profile_notes_data_to_show_hide).setVisibility(View.VISIBLE);
                iv_profile_notes_showHide.setImageDrawable(getDrawable(R.drawable.ic_arrow_up_dark));
            } else {
                findViewById(R.id.ll_profile_notes_data_to_show_hide).setVisibility(View.GONE);
                iv_profile_notes_showHide.setImageDrawable(getDrawable(R.drawable.ic_arrow_down_dark));
            }
        }));

        findViewById(R.id.rb_profile_g1).setOnClickListener(new HapticOnClickListener(view -> {
            // A tap on the curve already selected converts nothing.
            if (editProfile.dc == 0) return;
            // Fields are synced first so that the conversion in changeBCType starts from the BC
            // the user typed.
            fieldsToProfile();
            editProfile.dc = 0;
            changeBCType();

        }));
        findViewById(R.id.rb_profile_g7).setOnClickListener(new HapticOnClickListener(view -> {
            if (editProfile.dc == 1) return;
            fieldsToProfile();
            editProfile.dc = 1;
            changeBCType();
        }));
        // The custom option has no early return, so tapping it again reruns changeBCType and
        // resets BC to the placeholder 1.
        findViewById(R.id.rb_profile_cc).setOnClickListener(new HapticOnClickListener(view -> {
            fieldsToProfile();
            editProfile.dc = 10;
            changeBCType();
        }));

        // The custom-curve button is hidden for profiles without a positive bullet id.
        // refreshFields later also requires the license and auto length being off.
        if (editProfile.ammo_id <= 0) {
            findViewById(R.id.rb_profile_cc).setVisibility(View.GONE);
        }

        final LinearLayout ll_profile_zero_inputs_1 = (LinearLayout) findViewById(R.id.ll_profile_zero_inputs_1);
        final LinearLayout ll_profile_zero_inputs_2 = (LinearLayout) findViewById(R.id.ll_profile_zero_inputs_2);

        if (editProfile.sightinconditions) {
            ll_profile_zero_inputs_1.setVisibility(View.VISIBLE);
            ll_profile_zero_inputs_2.setVisibility(View.VISIBLE);
        } else {
            ll_profile_zero_inputs_1.setVisibility(View.GONE);
            ll_profile_zero_inputs_2.setVisibility(View.GONE);
        }

        s_profile_sightInConditions.setChecked(editProfile.sightinconditions);
        s_profile_sightInConditions.setOnClickListener(new HapticOnClickListener(view -> {
            Switch sw = (Switch) view;
            if (sw.isChecked()) {
                editProfile.sightinconditions = true;
                ll_profile_zero_inputs_1.setVisibility(View.VISIBLE);
                ll_profile_zero_inputs_2.setVisibility(View.VISIBLE);
            } else {
                ll_profile_zero_inputs_1.setVisibility(View.GONE);
                ll_profile_zero_inputs_2.setVisibility(View.GONE);
                editProfile.sightinconditions = false;
            }

        }));

        ll_add_mv_row.setOnClickListener(new HapticOnClickListener(view -> {
            // Adding the first row also turns the table on, together with its switch. A new row
            // holds 0.0 for both values and counts for nothing until a non-zero velocity is
            // entered, since getMVTemp and hasMVTemp skip zero velocities.
            if (!editProfile.hasMVTemp()) {
                editProfile.setUseMVTemp(true);
                s_useMV.setChecked(true);
            }
            if (mvtemps.size() < GunProfile.MVTEMPS) {
                mvtemps.add(new MVTempRow(0.0, 0.0));
                refreshFields();
            }
        }));

        btn_twist_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userDidChangeValue = true;
                // Twist direction lives in the sign of bt. Left makes a positive rate negative,
                // and right makes a negative rate positive. A rate of 0 stays 0, and refreshFields
                // then highlights left, because only bt > 0 selects right.
                if (editProfile.bt > 0) editProfile.bt = (-1 * editProfile.bt);
                refreshFields();
            }
        });

        btn_twist_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                userDidChangeValue = true;
                if (editProfile.bt <= 0) editProfile.bt = (-1 * editProfile.bt);
                refreshFields();
            }
        });

        // Seeds the remembered reticle from the stored profile before the switch state is applied.
        lastReticleId = editProfile.reticleID;

        if (editProfile.reticleID != 0) {

            ((Switch) findViewById(R.id.switch_active_riflescope)).setChecked(true);
            findViewById(R.id.switch_active_riflescope);
            showRiflescopeSelection(true);
        } else {
            showRiflescopeSelection(false);
        }

        findViewById(R.id.profile_save).setOnClickListener(new HapticOnClickListener(view -> {
            if (saveProfile()) {
                backPressed = true;
                finish();
            }
        }));

        // The table and the override flags must be set up before the first refreshFields, which
        // reads both.
        initMVValues();

        bindSpotterToTitles();
        refreshFields();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Launching a child screen triggers onPause, which removes an unsaved new or duplicate
        // profile from the manager. Putting it back here keeps it present when the user returns.
        if (profileManager.getProfileByGUID(editProfile.guid) == null) {
            profileManager.addProfile(editProfile);
        }

        // genericQR is static and stays set. Clearing simulateQrScan makes the import run only
        // once for this screen.
        if (simulateQrScan && genericQR != null) {
            onDataRead(genericQR);
            simulateQrScan = false;
        }

        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving any way other than back or save drops an unsaved new or duplicate profile and
        // persists the list. An existing profile's copy is simply not written.
        if (!backPressed) {

            if (isNewProfile || isDuplicateProfile) {

                profileManager.removeProfile(editProfile);
                profileManager.saveProfiles();
            }
        }
    }

    @Override
    public void onDataRead(QRCode data) {
        // Same import path as the scanner callback in onCreate, here used for a payload handed
        // over through genericQR. Other data types are ignored.
        if (data.dataType == QRCodeDataTypes.TYPE_PROFILE) {

            String key = Utilities.getProfileKey(data.appName, data.appVersion);
            editProfile.setDecodeKey(key);
            editProfile.fromQrCode(data.data, data.uuid);
            didScanQR = true;
            initMVValues();
            refreshFields();

        }
    }

    private void initMVValues() {

        // Parse MV Temp data
        mvtemps.clear();
        // mv_temp[0] holds each slot's temperature and mv_temp[1] its velocity, matching the
        // layout getMVTemp writes.
        for (int i = 0; i < GunProfile.MVTEMPS; i++) {
            // A slot counts as filled when its velocity is non-zero. The rows replace those of any
            // earlier import.
            if (editProfile.mv_temp[1][i] != 0) {
                mvtemps.add(new MVTempRow(editProfile.mv_temp[0][i], editProfile.mv_temp[1][i]));
            }
        }

        if (editProfile.useMVTemp()) {
            s_useMV.setChecked(true);
        } else {
            s_useMV.setChecked(false);
        }

        // Each call replaces the switch's previous listener. The switch only flips the profile's
        // flag and refreshes, so the MV field moves between the interpolated and the base value.
        s_useMV.setOnClickListener(new HapticOnClickListener(view -> {
            Switch sw = (Switch) view;
            if (sw.isChecked()) {
                editProfile.setUseMVTemp(true);
            } else {
                editProfile.setUseMVTemp(false);
            }
            refreshFields();
        }));

        // true makes the override state come from what the profile stored, for example after a
        // load or an import.
        updateOverrideMV(true);
    }

    private void updateOverrideMV(boolean readFromOverride) {
        // Check for SpeedTracker Override
        STStage activeStage = speedtrackerManager.getActiveStage(editProfile);
        // With no active stage or no shots, both flags go false and the checkbox is hidden, so the
        // typed or table MV is used.
        if (activeStage == null || activeStage.shots.isEmpty()) {
            hasSTMV = false;
            hasSTMVOV = false;
            findViewById(R.id.checkbox_use_speedtracker_mv).setVisibility(View.GONE);
        } else {

            // Mode 0 takes the stage's average speed and mode 1 its last speed. A speed that is
            // not positive, or any other mode, leaves hasSTMV and stMV as they were.
            switch (activeStage.mode) {
                case 0:
                    // Average Mode
                    if (activeStage.averageSpeed > 0) {
                        hasSTMV = true;
                        stMV = activeStage.averageSpeed;
                    }
                    break;
                case 1:
                    // Last Shot Mode
                    if (activeStage.lastSpeed > 0) {
                        hasSTMV = true;
                        stMV = activeStage.lastSpeed;
                    }
                    break;
            }

            if (readFromOverride) {
                // A stored non-zero override turns the override on and replaces stMV, so the saved
                // value wins over the stage's current speed on load. Zero means no override.
                Double currentMVOverride = editProfile.getOverrideMV();

                if (currentMVOverride != 0) {
                    hasSTMVOV = true;
                    stMV = currentMVOverride;
                } else {
                    hasSTMVOV = false;
                }
            }
        }
    }

    /**
     * Pushes the whole profile into the views. setBulletText runs first because it may move a
     * custom curve to G7 and change bc before the BC field is formatted. The table and DSF rows
     * are rebuilt from scratch on every call.
     */
    private void refreshFields() {
        GunProfile currentProfile = editProfile;
        setBulletText();
        refreshMVTemp();
        refreshDSFTable();

        // The name field is filled from the profile only when editing or after an import, so a
        // name being typed for a new profile is not overwritten.
        if (!isNewProfile || didScanQR) {
            tv_profile_header_title.setText(getString(R.string.profile_edit));
            et_profile_name.setText(currentProfile.pro);
        } else {
            tv_profile_header_title.setText(getString(R.string.profile_new));
        }

        // The speed-stage section shows when the connected device is a speed tracker, or when the
        // profile already has stages.
        boolean canShow = BluetoothLeService.isSpeedtrackerDevice() || !speedtrackerManager.getStages(editProfile).isEmpty();

        int showString = canShow ? View.VISIBLE : View.GONE;

        findViewById(R.id.ll_profile_speedtracker_holder).setVisibility(showString);


        if (hasSTMV && hasSTMVOV) {
            // If Speedtracker Mode is Active
            ((CheckBox) findViewById(R.id.checkbox_use_speedtracker_mv)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.checkbox_use_speedtracker_mv)).setChecked(false);
        }

        TextView scope_name = ((TextView) findViewById(R.id.tv_scope_name));
        // Each refresh reassigns the stored reticle, which refreshes the scope and reticle names
        // from the library. assignReticle leaves the scope units alone when the id equals
        // lastReticleId.
        if (currentProfile.reticleID != 0) {
            assignReticle(currentProfile.reticleID);
            ((Switch) findViewById(R.id.switch_active_riflescope)).setChecked(true);
            showRiflescopeSelection(true);
        } else {
            ((Switch) findViewById(R.id.switch_active_riflescope)).setChecked(false);
            showRiflescopeSelection(false);
        }

        if (!currentProfile.scope.isEmpty()) {
            scope_name.setText(currentProfile.scope);
        } else {
            scope_name.setText("");
        }


        TextView reticle_name = ((TextView) findViewById(R.id.reticle_name));
        if (!currentProfile.reticle.isEmpty()) {
            reticle_name.setText(currentProfile.reticle);
        } else {
            reticle_name.setText("");
        }

        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_cdf), currentProfile.cdf, 27, "%.3f");

        TextView tv_scope_unit_type = findViewById(R.id.tv_scope_unit_type);

        switch (currentProfile.scopeUnits) {
            case 0:
                tv_scope_unit_type.setText(getString(R.string.ct_inches));
                break;
            case 1:
                tv_scope_unit_type.setText(getString(R.string.ct_mrad));
                break;
            case 2:
                tv_scope_unit_type.setText(getString(R.string.ct_moa));
                break;
            case 3:
                tv_scope_unit_type.setText(getString(R.string.ct_smoa));
                break;
            case 4:
                tv_scope_unit_type.setText(getString(R.string.ct_4MOA));
                break;
            case 5:
                tv_scope_unit_type.setText(getString(R.string.ct_10MIL));
                break;
            case 6:
                tv_scope_unit_type.setText(getString(R.string.ct_20MIL));
                break;
            case 7:
                tv_scope_unit_type.setText(getString(R.string.ct_cms));
                break;
            case 9:
                tv_scope_unit_type.setText(getString(R.string.ct_3MOA));
                break;
            case 10:
                tv_scope_unit_type.setText(getString(R.string.ct_8MOA));
                break;
            case 11:
                tv_scope_unit_type.setText(getString(R.string.ct_2MOA));
                break;
        }

        // The auto length is recomputed from the current diameter before the length field is
        // formatted.
        if (editProfile.bl_auto)
            editProfile.setAutoBulletLength();

        // The profile flag is the source of truth: the switch's click listener keeps it in step,
        // and an imported profile brings its own, so the switch and zero inputs follow it.
        s_profile_sightInConditions.setChecked(editProfile.sightinconditions);
        int zeroInputs = editProfile.sightinconditions ? View.VISIBLE : View.GONE;
        findViewById(R.id.ll_profile_zero_inputs_1).setVisibility(zeroInputs);
        findViewById(R.id.ll_profile_zero_inputs_2).setVisibility(zeroInputs);

        // The number passed with each field is its unit kind. The same number is passed to
        // FieldGrabber.GetValue for that field in fieldsToProfile (diameter 1, weight 2, BC 13, MV
        // 9, zero range 7), so display and read-back stay paired.
        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_diameter), currentProfile.bd, 1);
        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_weight), currentProfile.bw, 2);
        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_bc), currentProfile.bc, 13);
        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_length), currentProfile.bl, 8, "%.3f");
        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_cdf), currentProfile.cdf, 27, "%.3f");

        updateMVField();

        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_zero_range), currentProfile.zr, 7);
        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_sh), currentProfile.shi, 8);

        double tr = currentProfile.bt;
        // The field shows the absolute twist rate, while the two buttons show its direction. For
        // example, bt -10 displays as 10 with the left button active.
        if (currentProfile.bt < 0) tr = (-1 * currentProfile.bt);

        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_twist_rate), tr, 18);

        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_zero_height), currentProfile.zh, 8, "%.2f");
        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_zero_offset), currentProfile.zo, 8, "%.2f");
        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_ssfe), currentProfile.ssfV, 0);
        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_ssfh), currentProfile.ssfH, 0);

        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_zero_humidity), currentProfile.zhum, 11);
        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_zero_pressure), currentProfile.zpress, 10);
        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_zero_temp), currentProfile.ztemp, 3);

        TextView tv_diameter_unit = findViewById(R.id.et_profile_diameter_unit);
        // FieldFormatter fills each unit label, and the text is then upper-cased. The BC label
        // also takes dc, so it follows the selected curve.
        FieldFormatter.UpdateUnits(tv_diameter_unit, 1);
        String str = tv_diameter_unit.getText().toString();
        tv_diameter_unit.setText(str.toUpperCase());

        TextView tv_weight_unit = findViewById(R.id.et_profile_weight_unit);
        FieldFormatter.UpdateUnits(tv_weight_unit, 2);
        str = tv_weight_unit.getText().toString();
        tv_weight_unit.setText(str.toUpperCase());

        TextView tv_bc_unit = findViewById(R.id.et_profile_bc_unit);
        FieldFormatter.UpdateUnits(tv_bc_unit, 13, editProfile.dc);
        str = tv_bc_unit.getText().toString();
        tv_bc_unit.setText(str.toUpperCase());

        TextView tv_twist_unit = findViewById(R.id.et_profile_twist_rate_unit);
        FieldFormatter.UpdateUnits(tv_twist_unit, 8);
        str = tv_twist_unit.getText().toString();
        tv_twist_unit.setText(str.toUpperCase());

        final RadioGroup rg = (RadioGroup) findViewById(R.id.rg_profile_drag_curve);
        // The group is cleared and then setDragButton checks the button matching dc. cc_picked is
        // reset here and set again only for the custom curve.
        rg.clearCheck();

        if (CTLicenseManager.isABEliteOrGreater() && editProfile.ammo_id > 0 && !editProfile.bl_auto)
            findViewById(R.id.rb_profile_cc).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.rb_profile_cc).setVisibility(View.GONE);

        cc_picked = false;

        setDragButton();

        TextView tv_length_unit = findViewById(R.id.et_profile_length_unit);
        FieldFormatter.UpdateUnits(tv_length_unit, 8);
        str = tv_length_unit.getText().toString();
        tv_length_unit.setText(str.toUpperCase());

        TextView tv_mv_unit = findViewById(R.id.et_profile_mv_unit);
        FieldFormatter.UpdateUnits(tv_mv_unit, 9);
        str = tv_mv_unit.getText().toString();
        tv_mv_unit.setText(str.toUpperCase());

        TextView tv_zr_unit = findViewById(R.id.et_profile_zr_unit);
        FieldFormatter.UpdateUnits(tv_zr_unit, 7);
        str = tv_zr_unit.getText().toString();
        tv_zr_unit.setText(str.toUpperCase());

        TextView tv_sh_unit = findViewById(R.id.et_profile_sh_unit);
        FieldFormatter.UpdateUnits(tv_sh_unit, 8);
        str = tv_sh_unit.getText().toString();
        tv_sh_unit.setText(str.toUpperCase());

        TextView tv_zh_unit = findViewById(R.id.et_profile_zh_unit);
        FieldFormatter.UpdateUnits(tv_zh_unit, 8, currentProfile.zh);
        str = tv_zh_unit.getText().toString();
        tv_zh_unit.setText(str.toUpperCase());

        TextView tv_zo_unit = findViewById(R.id.et_profile_zo_unit);
        FieldFormatter.UpdateUnits(tv_zo_unit, 8, currentProfile.zo);
        str = tv_zo_unit.getText().toString();
        tv_zo_unit.setText(str.toUpperCase());

        TextView tv_zt_unit = findViewById(R.id.et_profile_zt_unit);
        FieldFormatter.UpdateUnits(tv_zt_unit, 3, currentProfile.ztemp);
        str = tv_zt_unit.getText().toString();
        tv_zt_unit.setText(str.toUpperCase());

        TextView tv_zp_unit = findViewById(R.id.et_profile_zp_unit);
        FieldFormatter.UpdateUnits(tv_zp_unit, 10, currentProfile.zpress);
        str = tv_zp_unit.getText().toString();
        tv_zp_unit.setText(str.toUpperCase());

        TextView tv_zhum_unit = findViewById(R.id.et_profile_zhum_unit);
        FieldFormatter.UpdateUnits(tv_zhum_unit, 11, currentProfile.zhum);
        str = tv_zhum_unit.getText().toString();
        tv_zhum_unit.setText(str.toUpperCase());

        boolean nightMode = Utilities.isNightMode(this);

        // A positive rate highlights right; zero or negative highlights left. Colors depend on
        // night mode.
        if (editProfile.bt > 0) {
            setButtonActive(btn_twist_right, nightMode);
            setButtonInActive(btn_twist_left, nightMode);

        } else {
            setButtonActive(btn_twist_left, nightMode);
            setButtonInActive(btn_twist_right, nightMode);

        }


        // Sg is shown to two decimals in US format, colored by getSgColor from the base class.
        Double sf = currentProfile.getStabilityFactor();

        Object[] params = {
                sf
        };
        TextView sg = findViewById(R.id.tv_profile_sg_value);
        sg.setText(String.format(Locale.US, "Sg = %1.2f", params));
        sg.setTextColor(this.getSgColor(sf));

        EditText et = (EditText) findViewById(R.id.et_profile_notes);
        et.setText(editProfile.notes);
    }

    /**
     * Checks the radio button matching dc: 0 is G1, 1 is G7 and 10 is custom. Any other value
     * leaves the cleared group unchecked.
     */
    private void setDragButton() {

        switch (editProfile.dc) {
            case 0:
                ((RadioButton) findViewById(R.id.rb_profile_g1)).setChecked(true);
                break;
            case 1:
                ((RadioButton) findViewById(R.id.rb_profile_g7)).setChecked(true);
                break;
            case 10:
                cc_picked = true;
                ((RadioButton) findViewById(R.id.rb_profile_cc)).setChecked(true);
                break;
        }

    }

    /**
     * Shows stMV while the override is on, otherwise the base or interpolated MV at
     * Preferences.temperature. The field is locked whenever the value is derived, and
     * fieldsToProfile skips reading it then, so the derived number never overwrites the base mv.
     */
    private void updateMVField() {
        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_mv), hasSTMVOV ? stMV : getMV(Preferences.temperature), 9);

        if (hasSTMVOV || hasMVTemp()) {
            disableEditText(R.id.ll_mv, R.id.et_profile_mv, R.id.et_profile_mv_unit);
        } else {
            enableEditText(R.id.ll_mv, R.id.et_profile_mv, R.id.et_profile_mv_unit);
        }
    }

    /**
     * Filled style for the selected twist direction; the drawable and text color follow night
     * mode.
     */
    private void setButtonActive(Button btn, boolean nightMode) {
        if (nightMode) {
            btn.setBackgroundResource(R.drawable.btn_primary);
            btn.setTextColor(getColor(R.color.ab_grey_black_50));
        } else {
            btn.setBackgroundResource(R.drawable.btn_primary_light_mode);
            btn.setTextColor(getColor(R.color.white));
        }
    }

    /**
     * Outlined style for the unselected twist direction, again chosen by night mode.
     */
    private void setButtonInActive(Button btn, boolean nightMode) {
        if (nightMode) {
            btn.setBackgroundResource(R.drawable.btn_transparent_white_border);
            btn.setTextColor(getColor(R.color.white));
        } else {
            btn.setBackgroundResource(R.drawable.btn_transparent_dark_border);
            btn.setTextColor(getColor(R.color.ab_grey_black_80));
        }
    }

    /**
     * An ammo_id of -1 means no library bullet and shows the library prompt. A linked bullet that
     * is custom, or used with auto length, shows the custom name. In that case a custom curve
     * falls back to G7, taking the library G7 when the bullet is found.
     */
    private void setBulletText() {
        GunProfile profile = editProfile;
        if (profile.ammo_id != -1) {
            Bullet bullet = bulletLibrary.getBulletByID(profile.ammo_id);
            if (isCustom(profile, bullet) || chk_auto_length.isChecked()) {
                if (profile.dc == 10) {
                    profile.dc = 1;
                    if (bullet != null) {
                        profile.bc = bullet.getG7();
                    }
                }
                tv_profile_bullet_name.setText(getString(com.telradex.common.R.string.profile_custombulletname));
            } else {
                tv_profile_bullet_name.setText(bullet.getDesc());
            }
        } else {
            tv_profile_bullet_name.setText(getString(R.string.subtitle_bullet_library));
        }
    }

    LinearLayout ll_add_mv_row;

    /**
     * Rebuilds the table rows from mvtemps on every call. An empty list hides the use-switch
     * header, the unit labels and the holder.
     */
    private void refreshMVTemp() {

        LinearLayout mvHolder = findViewById(R.id.ll_profile_mv_holder);
        mvHolder.removeAllViews();

        if (mvtemps.size() > 0) {
            ll_useMV.setVisibility(View.VISIBLE);
            findViewById(R.id.ll_mv_temp_unit_labels).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_profile_mv_holder).setVisibility(View.VISIBLE);
        } else {
            ll_useMV.setVisibility(View.GONE);
            findViewById(R.id.ll_mv_temp_unit_labels).setVisibility(View.GONE);
            findViewById(R.id.ll_profile_mv_holder).setVisibility(View.GONE);
        }

        boolean first = true;

        for (MVTempRow mvr : mvtemps) {

            addMVTempRow(mvHolder, mvr, first);
            first = false;
        }

        // The add button is hidden once the list is full. Only a row delete shows it again.
        if (mvtemps.size() == GunProfile.MVTEMPS) {
            ll_add_mv_row.setVisibility(View.GONE);
        }
    }

    /**
     * The row's edits write straight into the given MVTempRow, which is the same object held in
     * mvtemps. The profile's mv_temp changes only when fieldsToProfile calls getMVTemp. Each edit
     * calls updateMVField so the MV display follows at once.
     */
    private void addMVTempRow(LinearLayout mvtemps_holder, MVTempRow mvr, boolean firstRow) {
        View mvTempRowLayout = getLayoutInflater().inflate(R.layout.mv_temp_row, mvtemps_holder, false);

        EditText et_mvTempValue = mvTempRowLayout.findViewById(R.id.mvTempValue);

        EditText et_mvTempVelo = mvTempRowLayout.findViewById(R.id.mvValue);

        if (mvr.TempF == null) {
            et_mvTempValue.setText("");
        } else {
            FieldFormatter.Update(et_mvTempValue, (double) mvr.TempF, 3);
        }

        if (mvr.MVFps == null) {
            et_mvTempVelo.setText("");
        } else {
            FieldFormatter.Update(et_mvTempVelo, (double) mvr.MVFps, 9);
        }

        TextView mvTempUnitTv = mvTempRowLayout.findViewById(R.id.mvTempUnit);

        FieldFormatter.UpdateUnits(mvTempUnitTv, 3);
        String str = mvTempUnitTv.getText().toString();
        mvTempUnitTv.setText(str.toUpperCase());

        TextView mvUnitTv = mvTempRowLayout.findViewById(R.id.mvUnit);

        FieldFormatter.UpdateUnits(mvUnitTv, 9);
        str = mvUnitTv.getText().toString();
        mvUnitTv.setText(str.toUpperCase());

        et_mvTempValue.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                try {
                    // Temperature is re-read on every key event. A parse failure is ignored, and
                    // the row keeps its last parsed value.
                    mvr.TempF = FieldGrabber.GetValue((EditText) v, 3);

                    updateMVField();

                } catch (Exception e) {

                }
                return false;
            }
        });
        et_mvTempValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView editView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mvr.TempF = FieldGrabber.GetValue(editView, 3);
                    updateMVField();
                }
                return false;
            }
        });
        et_mvTempValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // A soft keyboard sends no key events, so the row takes the text here too.
                    mvr.TempF = FieldGrabber.GetValue((EditText) v, 3);
                    updateMVField();
                }
            }
        });
        et_mvTempVelo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The velocity is re-read on every key event, with no exception handling around
                // the parse.
                mvr.MVFps = FieldGrabber.GetValue((EditText) v, 9);
                updateMVField();
                return false;
            }
        });
        et_mvTempVelo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView editView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mvr.MVFps = FieldGrabber.GetValue(editView, 9);
                    updateMVField();
                }
                return false;
            }
        });
        et_mvTempVelo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mvr.MVFps = FieldGrabber.GetValue((EditText) v, 9);
                    updateMVField();
                }
            }
        });

        mvTempRowLayout.findViewById(R.id.ll_mv_temp_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes this row object by reference, then shows the add button because there is
                // room again, and rebuilds the table.
                mvtemps.remove(mvr);
                ll_add_mv_row.setVisibility(View.VISIBLE);
                updateMVField();
                refreshFields();
            }
        });

        LinearLayout ll_temp_holder = mvTempRowLayout.findViewById(R.id.ll_temp_holder);
        LinearLayout ll_velo_holder = mvTempRowLayout.findViewById(R.id.ll_velo_holder);

        mvtemps_holder.addView(mvTempRowLayout);
    }

    /**
     * Inflates the spacer layout and appends it to the given holder.
     */
    public void AddSeparator(LinearLayout ll_holder) {
        LinearLayout sep = (LinearLayout) getLayoutInflater().inflate(R.layout.spacer, ll_holder, false);
        ll_holder.addView(sep);
    }

    /**
     * Always draws six rows from vl[i] and dsf[i], so both arrays must hold at least six entries.
     * Values use unit kind 0 with three decimals, and the last row hides its divider line.
     */
    private void refreshDSFTable() {
        LinearLayout dsf_holder = findViewById(R.id.ll_dsf_insertion);
        dsf_holder.removeAllViews();

        for (int i = 0; i < 6; i++) {
            View dsf_row = getLayoutInflater().inflate(R.layout.list_dsf_table_row, dsf_holder, false);

            TextView vl = dsf_row.findViewById(R.id.tv_mach);
            TextView dsf = dsf_row.findViewById(R.id.tv_dsf);

            FieldFormatter.Update(vl, editProfile.vl[i], 0, "%1.3f");
            FieldFormatter.Update(dsf, editProfile.dsf[i], 0, "%1.3f");

            if (i == 5) {
                dsf_row.findViewById(R.id.breaker_line).setVisibility(View.GONE);
            }

            dsf_holder.addView(dsf_row);
        }
    }

    /**
     * Packs the on-screen rows into slots. For example, rows (59, 2800), (null, 2750), (0, 2700)
     * and (90, 0) give slot 0 = (59, 2800) and slot 1 = (0.0001, 2700), and all other slots are 0.
     * The null temperature and the zero velocity are skipped.
     */
    private double[][] getMVTemp() {
        double mv_temps[][] = new double[2][GunProfile.MVTEMPS];

        int row = 0;
        for (MVTempRow mvr : mvtemps) {


            if (mvr.MVFps != null && mvr.TempF != null && mvr.MVFps != 0) {
                if (row < GunProfile.MVTEMPS) {
                    mv_temps[0][row] = mvr.TempF;
                    // A temperature of exactly 0 is stored as 0.0001, so a filled slot never holds
                    // a zero temperature.
                    if (mv_temps[0][row] == 0) mv_temps[0][row] = 0.0001;
                    mv_temps[1][row] = mvr.MVFps;


                }
                // Rows beyond MVTEMPS still advance the counter but are dropped, and the fill loop
                // below then starts past the end.
                row++;
            }
        }

        for (int i = row; i < GunProfile.MVTEMPS; i++) {
            mv_temps[0][i] = 0;
            mv_temps[1][i] = 0;
        }

        return mv_temps;
    }

    /**
     * Copies every field into editProfile and returns editProfile itself, not a new object, so
     * callers passing the result to update or updateProfile hand over the same profile. Every call
     * marks the editor as changed.
     */
    private Profile fieldsToProfile() {
        userDidChangeValue = true;

        GunProfile currentProfile = editProfile;
        // Each read passes the profile's current value as the last argument, alongside the unit
        // kind used for display in refreshFields.
        double diameter = FieldGrabber.GetValue((TextView) findViewById(R.id.et_profile_diameter), 1, currentProfile.bd);
        double weight = FieldGrabber.GetValue((TextView) findViewById(R.id.et_profile_weight), 2, currentProfile.bw);
        double bc = FieldGrabber.GetValue((TextView) findViewById(R.id.et_profile_bc), 13, currentProfile.bc);
        double bl = FieldGrabber.GetValue((TextView) findViewById(R.id.et_profile_length), 8, currentProfile.bl);
        // The length is rounded to three decimals, so 2.34567 becomes 2.346 before it is compared
        // with the stored length.
        bl = Math.round(bl * 1000.0) / 1000.0;

        if (chk_auto_length.isChecked()) {
            editProfile.setAutoBulletLength();
            bl = editProfile.bl;
        }
        // The comparisons run before the assignments below, so they see the stored values. For
        // example, with a linked bullet of weight 140 and a typed 147, ammo_id becomes -1 and the
        // bullet counts as custom. During a bullet pick the check is skipped, because the library
        // values are about to replace the fields.
        if (currentProfile.ammo_id != -1) {
            if (!isSelectingBullet) {

                isSelectingBullet = false;
                int linkedId = currentProfile.ammo_id;
                if (currentProfile.bd != diameter) currentProfile.ammo_id = -1;
                if (currentProfile.bw != weight) currentProfile.ammo_id = -1;
                if (currentProfile.bc != bc) currentProfile.ammo_id = -1;
                if (currentProfile.bl != bl) currentProfile.ammo_id = -1;

                // Without isABEliteOrGreater(), or once the bullet is unlinked, the custom curve
                // falls back to G7, and the placeholder BC 1 to the library bullet's G7.
                if ((!CTLicenseManager.isABEliteOrGreater() || editProfile.ammo_id == -1) && editProfile.dc == 10) {
                    editProfile.dc = 1;
                    Bullet linked = bulletLibrary.getBulletByID(linkedId);
                    if (linked != null && bc == 1) {
                        bc = linked.getG7();
                        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_bc), bc, 13);
                    }
                    setBulletText();
                    setDragButton();
                    findViewById(R.id.rb_profile_cc).setVisibility(View.GONE);
                }
            }
        }

        // Do CDF

        currentProfile.cdf = FieldGrabber.GetValue((TextView) findViewById(R.id.et_profile_cdf), 27);

        // The direction is remembered before the field, which shows only the absolute rate, is
        // read back.
        double twist = currentProfile.bt;

        currentProfile.notes = ((EditText) findViewById(R.id.et_profile_notes)).getText().toString();
        currentProfile.pro = ((EditText) findViewById(R.id.et_profile_name)).getText().toString();
        currentProfile.bd = diameter;
        currentProfile.bw = weight;
        currentProfile.bc = bc;

        // When the MV comes from an override or the table, the locked field holds a derived value
        // and is not written to mv.
        if (!hasSTMVOV && !hasMVTemp()) {
            currentProfile.mv = FieldGrabber.GetValue((TextView) findViewById(R.id.et_profile_mv), 9, currentProfile.mv);
        }

        currentProfile.zr = FieldGrabber.GetValue((TextView) findViewById(R.id.et_profile_zero_range), 7, currentProfile.zr);
        currentProfile.shi = FieldGrabber.GetValue((TextView) findViewById(R.id.et_profile_sh), 8, currentProfile.shi);
        currentProfile.bl = bl;
        // The field displays the absolute rate. The sign is restored below from twist, so a stored
        // -10 shown as 10 is read as 10 and turned back into -10.
        currentProfile.bt = FieldGrabber.GetValue((TextView) findViewById(R.id.et_profile_twist_rate), 18, currentProfile.bt);

        currentProfile.zh = FieldGrabber.GetValue((TextView) findViewById(R.id.et_profile_zero_height), 8, currentProfile.zh);
        currentProfile.zo = FieldGrabber.GetValue((TextView) findViewById(R.id.et_profile_zero_offset), 8, currentProfile.zo);

        currentProfile.ssfV = FieldGrabber.GetValue((TextView) findViewById(R.id.et_profile_ssfe), 0, currentProfile.ssfV);
        currentProfile.ssfH = FieldGrabber.GetValue((TextView) findViewById(R.id.et_profile_ssfh), 0, currentProfile.ssfH);

        currentProfile.ztemp = FieldGrabber.GetValue((TextView) findViewById(R.id.et_profile_zero_temp), 3, currentProfile.ztemp);
        currentProfile.zpress = FieldGrabber.GetValue((TextView) findViewById(R.id.et_profile_zero_pressure), 10, currentProfile.zpress);
        currentProfile.zhum = FieldGrabber.GetValue((TextView) findViewById(R.id.et_profile_zero_humidity), 11, currentProfile.zhum);

        // Keep the twist direction that was set before reading the field
        if (currentProfile.bt < 0) {
            if (twist < 0) currentProfile.bt *= -1;
        } else if (currentProfile.bt >= 0 && twist < 0) currentProfile.bt *= -1;

        // A linked bullet on the custom curve gets the library bullet's curve applied on every
        // sync.
        if (currentProfile.ammo_id != -1 && editProfile.dc == 10) {
            currentProfile.ApplyDragCurve(bulletLibrary.getBulletByID(currentProfile.ammo_id));
        }

        // The on-screen table replaces the profile's mv_temp each time, so deleted rows disappear
        // from it.
        currentProfile.mv_temp = getMVTemp();

        return currentProfile;
    }

    /**
     * Interpolates from the base mv at Preferences.temperature using the packed table, when the
     * table has a usable row and is turned on. Otherwise it returns the base mv.
     */
    private double getMV(Double temperture) {
        GunProfile profile = editProfile;
        if (hasMVTemp() && editProfile.useMVTemp()) {

            return GunProfile.abmInterpolateMv(profile.mv, Preferences.temperature, getMVTemp());
        } else {
            return profile.mv;
        }
    }

    /**
     * True only when at least one row has both values and a non-zero velocity, and the profile's
     * table switch is on. Filled rows alone return false while the switch is off.
     */
    private boolean hasMVTemp() {

        for (MVTempRow mvr : mvtemps) {

            if (mvr.MVFps != null && mvr.TempF != null && mvr.MVFps != 0) {

                if (editProfile.useMVTemp()) return true;
            }
        }

        return false;
    }

    /**
     * The custom curve is offered only for a bullet with a positive id and library_id 0, which
     * isCustom does not flag, and with an elite-or-greater license.
     */
    private boolean ccEnabled() {
        GunProfile currentProfile = editProfile;
        if (currentProfile.ammo_id > 0) {
            if (currentProfile.library_id == 0) {

                Bullet bullet = bulletLibrary.getBulletByID(currentProfile.ammo_id);
                if (!isCustom(currentProfile, bullet)) {
                    if (CTLicenseManager.isABEliteOrGreater()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Lets the user choose the curve after a bullet pick: option 0 is G1, 1 is G7, and 2 is custom
     * when ccEnabled adds it. A linked bullet takes the library BC for the chosen curve. An
     * unlinked one converts by the factor 0.512, so G7 0.256 becomes G1 0.5.
     */
    private void showDragSelect() {


        List<String> opt = new ArrayList<String>();
        opt.add(getString(R.string.drag_G1));
        opt.add(getString(R.string.drag_G7));
        if (ccEnabled()) opt.add(getString(R.string.drag_CC));

        String[] opt_array = new String[opt.size()];
        opt.toArray(opt_array);

        DialogService.showDialog(this, getString(R.string.drag_select_title), opt_array, result -> {

            GunProfile currentProfile = (GunProfile) fieldsToProfile();
            // Fields are synced first, and editProfile is reassigned to the same object that
            // fieldsToProfile returns.
            editProfile = currentProfile;
            int dc = currentProfile.dc;
            switch (result) {
                case 0:
                    if (currentProfile.ammo_id > 0) {
                        currentProfile.bc = bulletLibrary.getBulletByID(currentProfile.ammo_id).getG1();
                    } else {
                        switch (dc) {
                            case 10:
                                break;
                            case 1:
                                currentProfile.bc = (currentProfile.bc / .512);
                                break;
                            case 0:
                                break;
                        }
                    }

                    currentProfile.dc = 0;
                    break;
                case 1:
                    if (currentProfile.ammo_id > 0) {
                        currentProfile.bc = bulletLibrary.getBulletByID(currentProfile.ammo_id).getG7();
                    } else {
                        switch (dc) {
                            case 10:
                                break;
                            case 1:
                                break;
                            case 0:
                                currentProfile.bc = (currentProfile.bc * .512);
                                break;
                        }
                    }
                    currentProfile.dc = 1;
                    break;
                case 2:
                    // The custom curve applies only to a linked bullet, setting the placeholder BC
                    // of 1. Otherwise the curve and BC stay as they were.
                    if (currentProfile.ammo_id > 0) {
                        currentProfile.dc = 10;
                        currentProfile.bc = 1;
                    }
                    break;
                default:
                    // A result outside the listed options falls back to G7 and leaves BC
                    // unchanged.
                    currentProfile.dc = 1;
                    break;
            }

            refreshFields();
        });

    }

    /**
     * Runs after dc has already been set to the new curve. Custom sets the placeholder BC of 1. G1
     * and G7 take the library value for a bullet that is found, and otherwise convert by 0.512 (G7
     * 0.256 ↔ G1 0.5). An unlinked bullet leaving the custom curve restores last_g1 or last_g7
     * instead.
     */
    private void changeBCType() {
        GunProfile profile = editProfile;

        switch (profile.dc) {
            case 10:
                if (profile.ammo_id != -1) {
                    bulletLibrary.getBulletByID(profile.ammo_id);
                }
                profile.bc = 1;
                cc_picked = true;
                break;
            case 0:
                if (profile.ammo_id != -1) {
                    Bullet bullet = bulletLibrary.getBulletByID(profile.ammo_id);
                    if (bullet == null) {
                        profile.bc /= .512;
                    } else {
                        profile.bc = bullet.getG1();
                    }
                } else {
                    if (cc_picked) {
                        cc_picked = false;
                        profile.bc = last_g1;

                    } else {
                        profile.bc /= .512;
                    }

                }
                // Records the BC for this curve so a later return from the custom curve can
                // restore it.
                last_g1 = profile.bc;
                break;
            case 1:
                if (profile.ammo_id != -1) {
                    Bullet bullet = bulletLibrary.getBulletByID(profile.ammo_id);
                    if (bullet == null) {
                        profile.bc *= .512;
                    } else {
                        profile.bc = bullet.getG7();
                    }
                } else {
                    if (cc_picked) {
                        cc_picked = false;
                        profile.bc = last_g7;
                    } else {
                        profile.bc *= .512;
                    }
                }
                last_g7 = profile.bc;
                break;
        }

        refreshFields();
    }

    /**
     * Returns the profile's reticle only when the manager also has an image for it. If the lookup
     * gives null, getId throws and the catch returns null, just as a non-GunProfile or a missing
     * image does.
     */
    public ABReticle getABReticle(Profile profile) {

        if (profile == null) return null;

        try {
            if (profile instanceof GunProfile) {
                GunProfile guntemp = (GunProfile) profile;
                ReticleManager rm = ReticleManager.instance;
                ABReticle selectedReticle = rm.getReticleByID(guntemp.reticleID);
                boolean bmpValid = rm.getReticleImage(selectedReticle.getId()) != null;

                if (bmpValid) return selectedReticle;
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Hiding the rows remembers the reticle id in lastReticleId and clears it on the profile, so
     * an inactive riflescope saves with reticleID 0. Showing them changes no profile data.
     */
    private void showRiflescopeSelection(boolean show) {
        if (show) {
            findViewById(R.id.ll_profile_rifle_scope).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_profile_reticle).setVisibility(View.VISIBLE);
        } else {
            lastReticleId = editProfile.reticleID;
            editProfile.reticleID = 0;
            findViewById(R.id.ll_profile_rifle_scope).setVisibility(View.GONE);
            findViewById(R.id.ll_profile_reticle).setVisibility(View.GONE);
        }
    }

    /**
     * Acts only on key release. It syncs all fields, validates the one keyed field, and swaps the
     * given layout's background between valid and invalid. It returns false so the key still
     * reaches the EditText.
     */
    private View.OnKeyListener validationListener(int Layout_id, String field) {
        View.OnKeyListener listen = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    fieldsToProfile();
                    ValidationSummary vs = editProfile.validate(field);
                    ValidationSummary vs2 = null;

                    // With auto length on, a diameter change also recomputes and redisplays the
                    // length and validates it, and the length layout's background is updated
                    // alongside.
                    if (field.equalsIgnoreCase(editProfile.KEY_BD) && chk_auto_length.isChecked()) {
                        editProfile.setAutoBulletLength();
                        FieldFormatter.Update((TextView) findViewById(R.id.et_profile_length), editProfile.bl, 8, "%.3f");
                        vs2 = editProfile.validate(editProfile.KEY_BL);
                    }

                    if (vs.getErrors().containsKey(field)) {
                        findViewById(Layout_id).setBackground(getDrawable(R.drawable.et_background_profile_invalid));

                        if (vs2 != null)
                            findViewById(R.id.ll_bl).setBackground(getDrawable(R.drawable.et_background_profile_invalid));


                    } else {
                        findViewById(Layout_id).setBackground(getDrawable(R.drawable.et_background_profile));
                        if (vs2 != null)
                            findViewById(R.id.ll_bl).setBackground(getDrawable(R.drawable.et_background_profile));
                    }
                }
                return false;
            }
        };

        return listen;
    }

    /**
     * An empty name gets the invalid background and returns false. Otherwise the background
     * follows night mode and it returns true.
     */
    private boolean isProfileNameSet() {
        EditText tmpDN = (EditText) findViewById(R.id.et_profile_name);

        if (tmpDN.getText().toString().isEmpty() == true) {
            tmpDN.setBackground(getDrawable(R.drawable.et_background_profile_invalid));
            return false;
        } else if (Utilities.isNightMode(this))
            tmpDN.setBackground(getDrawable(R.drawable.et_filled_dark_border));
        else
            tmpDN.setBackground(getDrawable(R.drawable.et_background_profile));

        return true;
    }

    /**
     * Syncs the fields, validates, and on success stores and persists the profile. On failure it
     * lists every error in a dialog and flags the name field if the name is invalid. It returns
     * whether the save happened.
     */
    private boolean saveProfile() {
        Profile profile = fieldsToProfile();


        // Any change, or a new or duplicate profile, clears the last sync record for the current
        // rangefinder so the profile is sent again.
        boolean updateSyncData = isNewProfile || userDidChangeValue || isDuplicateProfile;

        if (updateSyncData) {
            deviceSyncManager.clearLastSync(editProfile, BluetoothLeService.rangefinderName);
        }

        // Validation must see the velocity actually in use: the override speed or the table value
        // at Preferences.temperature. Afterwards the base mv is restored, so the user's typed
        // value is what gets saved.
        double oldMV = editProfile.mv;

        if (hasSTMVOV) {
            editProfile.mv = stMV;
        } else if (hasMVTemp()) {
            editProfile.mv = editProfile.getMV(Preferences.temperature);
        }

        ValidationSummary vs = editProfile.validate();
        editProfile.mv = oldMV;


        if (vs.getValid()) {

            // A profile missing from the static local list is marked for syncing and added to the
            // manager if absent there too.
            if (!doesProfileExist()) {
                editProfile.shouldSync = true;

                if (profileManager.getProfileByGUID(editProfile.guid) == null) {
                    profileManager.addProfile(editProfile);
                }
            }

            // The override is stored with the label "SpeedTracker", or cleared, so reopening the
            // editor restores the state through updateOverrideMV(true).
            if (hasSTMVOV) {
                editProfile.setOverrideMV(new ABMetaDouble(stMV, "SpeedTracker"));
            } else {
                editProfile.setOverrideMV(null);
            }

            profileManager.updateProfile(profile);

            if (isNewProfile)
                amplitudeManager.logEvent(getString(R.string.amplitude_user_created_new_profile));
            else
                amplitudeManager.logEvent(getString(R.string.amplitude_user_saved_profile));

            profileManager.saveProfiles(); // Make sure we do after each save

            return true;
        } else {

            Hashtable<String, ValidationError> errors = vs.getErrors();
            String errorString = "";

            // Range errors add the field name with its minimum and maximum, followed by a blank
            // line. Other errors add the generic invalid text for the field.
            for (String key : errors.keySet()) {
                ValidationError ve = errors.get(key);

                if (ve.ERROR_KEY.equals(Profile.ERROR_OUTOFRANGE))
                    errorString += getString(R.string.error_out_of_range, ve.UserFriendlyField, ve.minValue, ve.maxValue) + "\n\n";
                else
                    errorString += getString(R.string.error_generic_invalid, ve.UserFriendlyField);
            }

            EditText tmpDN = (EditText) findViewById(R.id.et_profile_name);

            if (errors.containsKey("pro")) {
                tmpDN.setBackground(getDrawable(R.drawable.et_background_profile_invalid));
            }

            Dialogs.create_error_dialog(ProfileEditorActivity.this, getString(R.string.error_dialog_title), getString(R.string.error_profile), errorString);

            return false;
        }
    }

    /**
     * Matches editProfile's guid against every profile in LocalProfileManager's list.
     */
    private Boolean doesProfileExist() {

        for (Profile p : LocalProfileManager.getProfiles()) {
            if (editProfile.guid.equals(p.guid)) return true;
        }
        return false;

    }

    /**
     * Greys the layout and text and disables the field. The three-argument version also greys the
     * unit label.
     */
    private void disableEditText(int LL, int ET) {
        findViewById(LL).setBackground(getDrawable(R.drawable.et_background_profile_disabled));
        findViewById(ET).setEnabled(false);
        ((EditText) findViewById(ET)).setTextColor(getColor(R.color.c_70_60));
    }

    private void disableEditText(int LL, int ET, int UL) {
        findViewById(LL).setBackground(getDrawable(R.drawable.et_background_profile_disabled));
        findViewById(ET).setEnabled(false);
        ((EditText) findViewById(ET)).setTextColor(getColor(R.color.c_70_60));
        ((TextView) findViewById(UL)).setTextColor(getColor(R.color.c_70_60));
    }

    /**
     * Restores the normal background, text color and editing. A unit id of -1 skips the unit
     * label, which the cdf field relies on.
     */
    private void enableEditText(int LL, int ET, int UL) {
        findViewById(LL).setBackground(getDrawable(R.drawable.et_background_profile));
        findViewById(ET).setEnabled(true);
        ((EditText) findViewById(ET)).setTextColor(getColor(R.color.c_50_20));
        if (UL > -1) {
            ((TextView) findViewById(UL)).setTextColor(getColor(R.color.c_70_40));
        }
    }


    /**
     * One launcher serves every child screen. It is registered as a field initializer, because
     * AndroidX requires registration before the activity reaches STARTED. The callback checks the
     * selection flags, applies a bullet or reticle result, and always ends with refreshFields.
     */
    ActivityResultLauncher<Intent> blResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    if (isSelectingBullet) {
                        isSelectingBullet = false;
                        try {

                            GunProfile profile = editProfile;
                            // The id arrives as an int extra; -1 means none
                            // was returned. Any exception in this block is caught and ignored, and
                            // fields assigned before it keep their new values.
                            int bullet_id = data.getIntExtra("selectedBulletID", -1);
                            profile.ammo_id = bullet_id;
                            Bullet bullet = bulletLibrary.getBulletByID(bullet_id);
                            profile.bd = bullet.getBD();
                            profile.bl = bullet.getBL();
                            profile.bw = bullet.getBW();

                            // The curve starts as G1 with the library G1, so showDragSelect can
                            // then move to G7 or custom from a known state.
                            profile.dc = 0;
                            profile.bc = bullet.getG1();

                            showDragSelect();
                        } catch (Exception e) {

                        }
                    }
                    if (isSelectingScope) {
                        isSelectingScope = false;
                        try {

                            // A missing result intent makes data null, so the call throws and the
                            // catch below runs instead of assigning a reticle.
                            int selectedReticleID = data.getIntExtra("selectedReticleID", -1);

                            assignReticle(selectedReticleID);
                        } catch (Exception e) {

                            Log.i("ProfileEditorActivity", e.getLocalizedMessage());
                            Switch riflescopeSwitch = (Switch) findViewById(R.id.switch_active_riflescope);

                            // Only when no reticle was chosen before is the switch turned off and
                            // the rows hidden. An earlier reticle stays in place.
                            if (lastReticleId <= 0) {
                                riflescopeSwitch.setChecked(false);
                                showRiflescopeSelection(false);
                            }
                        }
                    }

                    refreshFields();
                }
            });

    /**
     * Opens the reticle screen at the brand step. The static flags on ReticleSelectBrand must be
     * set before launch, and fields are synced because the callback rewrites them.
     */
    private void showReticleLibrary() {
        isSelectingScope = true;
        ReticleSelectBrand.font = ResourcesCompat.getFont(this, R.font.sairaregular);
        ReticleSelectBrand.isSelectingBrand = true;
        ReticleSelectBrand.isSelectingScope = false;
        ReticleSelectBrand.isSelectingReticle = false;
        Intent brandListIntent = new Intent(ProfileEditorActivity.this, ReticleSelectBrand.class);

        fieldsToProfile();

        blResult.launch(brandListIntent);
    }

    /**
     * Opens the same screen straight at the reticle step. When the current reticle resolves, its
     * brand and scope are passed so the list starts there.
     */
    private void showReticlePicker() {
        isSelectingScope = true;
        ReticleSelectBrand.font = ResourcesCompat.getFont(this, R.font.sairaregular);
        ReticleSelectBrand.isSelectingBrand = false;
        ReticleSelectBrand.isSelectingScope = false;
        ReticleSelectBrand.isSelectingReticle = true;
        ABReticle reticle = getABReticle(editProfile);
        Intent reticlePickerIntent = new Intent(ProfileEditorActivity.this, ReticleSelectBrand.class);

        if (reticle != null) {
            reticlePickerIntent.putExtra("brand", reticle.getBrand());
            reticlePickerIntent.putExtra("scope", reticle.getScope());
        }

        fieldsToProfile();

        blResult.launch(reticlePickerIntent);
    }

    /**
     * Sets the id and, when the reticle resolves, copies its id, scope name and label. For
     * example, reticle "X" with zoom 5 to 25 becomes "X 5x - 25x". Scope units are taken from the
     * reticle only when the id differs from lastReticleId, so the refresh-time reassignment keeps
     * units the user picked. An id that does not resolve is still stored.
     */
    private void assignReticle(int selectedReticleID) {
        GunProfile profile = editProfile;
        profile.reticleID = selectedReticleID;
        ABReticle reticle = getABReticle(profile);

        if (reticle != null) {
            userDidChangeValue = true;

            editProfile.scopeID = reticle.getId();
            editProfile.scope = reticle.getScope();
            editProfile.reticle = String.format(Locale.US, "%s %sx - %sx", reticle.getReticle(), reticle.getMin_zoom(), reticle.getMax_zoom());
            editProfile.reticleID = reticle.getId();


            if (lastReticleId != editProfile.reticleID) {
                lastReticleId = editProfile.reticleID;
                editProfile.scopeUnits = reticle.getScopeunits();
            }
        }
    }


    /**
     * Tapping a field's row selects its text and forces the keyboard. Losing focus syncs all
     * fields into the profile and refreshes, which reformats the values in their units.
     */
    @Override
    public void setupField(LinearLayout layout, EditText field) {

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setSelectAllOnFocus(true);
                // Focus is cleared and then requested again on a later pass of the UI loop, so
                // select-all takes effect even when the field already had focus.
                field.clearFocus();

                field.post(new Runnable() {
                    @Override
                    public void run() {

                        field.requestFocus();
                        InputMethodManager imgr = (InputMethodManager) ProfileEditorActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imgr.showSoftInput(field, InputMethodManager.SHOW_FORCED);

                    }
                });

            }
        });

        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imgr = (InputMethodManager) ProfileEditorActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imgr.showSoftInput(field, InputMethodManager.SHOW_FORCED);
                } else {
                    Profile profile = fieldsToProfile();
                    editProfile.update(profile);
                    refreshFields();
                }
            }
        });
    }

    /**
     * Attaches the base class's spotter to each field title, using GENERIC_IMPORTANCE and the
     * title's string.
     */
    private void bindSpotterToTitles() {
        bindSpotter(findViewById(R.id.tv_bc_title), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.bc));
        bindSpotter(findViewById(R.id.tv_profile_diameter), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.diameter));
        bindSpotter(findViewById(R.id.tv_profile_weight), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.weight));
        bindSpotter(findViewById(R.id.tv_profile_bc), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.bc));
        bindSpotter(findViewById(R.id.tv_profile_cdf), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.cdf_title));
        bindSpotter(findViewById(R.id.tv_profile_length), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.length));

        bindSpotter(findViewById(R.id.tv_profile_mv), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.mv));
        bindSpotter(findViewById(R.id.tv_profile_zero_range), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.zero_range));
        bindSpotter(findViewById(R.id.tv_profile_sight_height), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.sight_height));
        bindSpotter(findViewById(R.id.tv_profile_twist_rate), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.twist_rate));
        bindSpotter(findViewById(R.id.tv_profile_sg), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.stability_factor));

        bindSpotter(findViewById(R.id.tv_profile_zero_temp), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.title_zero_temp));
        bindSpotter(findViewById(R.id.tv_profile_zero_pressure), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.title_zero_pressure));
        bindSpotter(findViewById(R.id.tv_profile_zero_humidity), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.title_zero_humidity));
        bindSpotter(findViewById(R.id.tv_profile_zero_height), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.title_zero_height));
        bindSpotter(findViewById(R.id.tv_profile_zero_offset), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.title_zero_offset));
        bindSpotter(findViewById(R.id.tv_profile_ssfe), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.title_ssf_e));
        bindSpotter(findViewById(R.id.tv_profile_ssfh), SPOTTER.GENERIC_IMPORTANCE, getString(R.string.title_ssf_w));
    }

}
