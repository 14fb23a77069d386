/*
 * Shows the stored profiles with the active one pinned in a header, and lets the user select,
 * edit, duplicate, export as QR, delete, search and sort them, and move them to or from a
 * connected Bluetooth device. onCreate attaches the button listeners once, and onResume registers
 * the broadcast receiver and calls refresh. refresh redraws the header through mapActiveProfile
 * and gives the ProfileRecycler the sorted, search-filtered list without the active profile. The
 * adapter reports row actions through the anonymous callback, and device transfers run either
 * through startSync on the Bluetooth message queue or through device-specific send and download
 * calls whose progress comes back as broadcasts. The sort choice lives in sort and is persisted
 * under SORT_PREF, and a single syncDialog is shared by the show, update and hide methods, all of
 * which post to the UI handler.
 */
package com.tellelio.appliedballistics.profiles;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.AdvancedSyncCallback;
import com.tellelio.appliedballistics.callbacks.ProfileListCallback;
import com.tellelio.appliedballistics.models.Dialogs;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.tellelio.appliedballistics.models.OnPopupFinished;
import com.tellelio.appliedballistics.rxhandlers.Tactix8Rx;
import com.telradex.common.BulletLibrary;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Log;
import com.telradex.common.Preferences;
import com.telradex.common.ProfileManager;
import com.telradex.common.Utilities;
import com.telradex.common.auth.Firebase;
import com.telradex.common.auth.SignOn;
import com.telradex.common.bluetooth.BTServiceCommands;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelDevice;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelRX;
import com.telradex.common.bluetooth.devices.leica.ABLeicaDevice;
import com.telradex.common.bluetooth.devices.mil.ABMilDevice;
import com.telradex.common.bluetooth.devices.sigsauer.ABSigSauerDevice;
import com.telradex.common.bluetooth.devices.sord.ABSordDevice;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;
import com.telradex.common.qr.QRCode;
import com.telradex.common.qr.QRCodeDataTypes;
import com.telradex.common.units.FieldFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * UI Activity to display a list of profiles
 * Allows users to select a profile for in-app use
 * Allows users to edit profile parameters, QR code them or delete.
 * Allows users to add new profiles
 * Shows active profile information at top of page
 */

public class ProfileListActivity extends ABMobileNavigationBaseActivity implements ProfileListCallback {
    // Array for all profiles in local store
    List<Profile> profiles;

    // call back to handle profile actions
    public ProfileListCallback callback;
    /**
     * Current ordering, one of the three SORT_ constants; onCreate loads it from SORT_PREF,
     * setSortType changes and persists it, and getSortedProfiles and setSortText read it.
     */
    private int sort = SORT_DEFAULT;
    /**
     * Toggled by the see-more row; true while the extra active-profile data group is visible, and
     * false at start to match the group being hidden in onCreate.
     */
    private boolean showActiveExtra = false;
    private static final int SORT_DEFAULT = 0;
    private static final int SORT_NAME = 1;
    private static final int SORT_CALIBER = 2;
    /**
     * Preference key under which setSortType stores the sort choice and from which onCreate reads
     * it back, defaulting to 0 (SORT_DEFAULT).
     */
    private static final String SORT_PREF = "PROFILE_SORT";
    private boolean profileCloud_random_var_for_icon = false;
    private ProfileRecycler pointViewAdapter;
    private RecyclerView recyclerViewInsertionPoint;
    /**
     * The one progress dialog for device transfers; showProfileSyncDialog creates it, the two
     * update methods write to it only while it is non-null, and hideProfileSyncDialog dismisses it
     * and sets it back to null.
     */
    private Dialog syncDialog = null;

    /**
     * Sub-navigation rows with their icon, label and active-indicator views, looked up and greyed
     * out in setSubMenu.
     */
    LinearLayout sub_nav_home;
    LinearLayout sub_nav_support;

    ImageView iv_sub_nav_home;
    TextView tv_sub_nav_home;
    ImageView iv_sub_nav_support;
    TextView tv_sub_nav_support;
    View v_sub_nav_home_active;
    View v_sub_nav_support_active;

    /**
     * Hands activity_profile_list to the base class constructor; every view id looked up in this
     * class comes from that layout.
     */
    public ProfileListActivity() {
        super(R.layout.activity_profile_list);
    }

    /**
     * On create, setup all action listeners and callbacks for profile list
     * Check for, then display updates, subscription promo when appropriate
     * Perform app review when appropriate
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupNavigation(ABMobileNavigationBaseActivity.SCREENS.PROFILE_LIST, this);
        setSubMenu(this);
        // Reads the saved sort before the first refresh in onResume, so the list opens in the
        // order the user last chose.
        sort = prefs.preferences().getInt(SORT_PREF, 0);

        // Signed-in users sync with the cloud at once; others are sent to the sign-on screen with
        // its dismiss dialog turned off. Once the user is signed in, refresh attaches a new
        // listener that skips the sign-on branch.
        findViewById(R.id.iv_cloud_sync).setOnClickListener(new HapticOnClickListener(view -> {
            if (Firebase.IsSignedIn()) {
                cloudSync();
            } else {
                SignOn.showDismissDialog = false;
                startActivity(new Intent(this, com.telradex.common.auth.SignOn.class));
            }
        }));

        // This object, not the activity, is handed to the adapter as rc in every refresh. Its
        // syncProfiles runs cloudSync, whereas the activity's own syncProfiles override calls the
        // application's syncProfiles.
        callback = new ProfileListCallback() {
            @Override
            public void forceRefresh() {
                refresh();
            }

            @Override
            public void syncProfiles() {
                cloudSync();
            }

            @Override
            public void setProfileActive(GunProfile p) {
                setActiveProfile(p);
            }

            @Override
            public void createQRCode(GunProfile p) {
                QRCode qRCodeInstance = new QRCode(ProfileListActivity.this);
                qRCodeInstance.appVersion = getVersionCode();
                qRCodeInstance.appName = "Quantum";
                qRCodeInstance.versionType = QRCodeDataTypes.VERSION_BETA;
                qRCodeInstance.dataType = QRCodeDataTypes.TYPE_PROFILE;

                // The decode key is set from the app name and version before serializing, and the
                // QR instance's uuid goes into the payload string, so both fields must be assigned
                // before toQrCodeString runs.
                p.setDecodeKey(Utilities.getProfileKey(qRCodeInstance.appName, qRCodeInstance.appVersion));
                qRCodeInstance.data = p.toQrCodeString(qRCodeInstance.uuid);

                Dialogs.create_qr_dialog(ProfileListActivity.this, p.pro, qRCodeInstance.generateQRCode());
            }

            @Override
            public String getBulletText(Profile profile) {
                // The cast is unconditional, so a Profile that is not a GunProfile raises
                // ClassCastException here.
                GunProfile p = (GunProfile) profile;
                return getBulletTextFromLibrary(p);
            }

            @Override
            public void duplicateProfile(GunProfile p) {
                copyProfile(p);
            }
        };

        // Setup add button
        findViewById(R.id.iv_add_profile).setOnClickListener(new HapticOnClickListener(view -> {
            // The editor opens for a new profile only while maxProfiles() is false; at the limit
            // the subscription modal appears instead.
            if (!maxProfiles()) {
                Intent lanchIntent = new Intent(this, ProfileEditorActivity.class);
                startActivityForResult(lanchIntent, CODE_PROFILE_EDITOR);
            } else {
                displaySubscriptionModal();
            }
        }));

        findViewById(R.id.ll_see_more_data_group).setVisibility(View.GONE);
        findViewById(R.id.ll_see_more).setOnClickListener(new HapticOnClickListener(view -> {
            // Each tap flips the flag and then changes visibility, label and arrow icon together,
            // so the three always match the flag.
            showActiveExtra = !showActiveExtra;
            if (showActiveExtra) {
                findViewById(R.id.ll_see_more_data_group).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_see_more)).setText(getString(R.string.subtitle_see_less));
                ((ImageView) findViewById(R.id.iv_see_more)).setImageDrawable(getDrawable(R.drawable.ic_arrow_up_dark));
            } else {
                findViewById(R.id.ll_see_more_data_group).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tv_see_more)).setText(getString(R.string.subtitle_see_more));
                ((ImageView) findViewById(R.id.iv_see_more)).setImageDrawable(getDrawable(R.drawable.ic_arrow_down_dark));
            }
        }));

        // Sort options
        findViewById(R.id.ll_sort_options).setOnClickListener(new HapticOnClickListener(view -> Dialogs.create_sort_by_dialog(this, sort, Utilities.isNightMode(this), new OnPopupFinished() {
            @Override
            public void ValueChanged(int newSort) {
                // Stores the chosen sort first and then rebuilds the list, so the new order shows
                // at once.
                setSortType(newSort);
                refresh();
            }
        })));

        //Sync button
        findViewById(R.id.ll_sync).setOnClickListener(new HapticOnClickListener(view -> {
            // Sync proceeds only while the service reports a connection; otherwise a disconnected
            // toast is shown.
            if (BluetoothLeService.btConnected) {
                beginSyncBasedOnDevice();
            } else {
                Utilities.showExternalToast(ProfileListActivity.this, getString(R.string.device_disconnected_sync_error));
            }
        }));

        //Send to device button
        findViewById(R.id.ll_send_to).setOnClickListener(new HapticOnClickListener(view -> {
            // Both the connection flag and a non-null activeDevice are required because the option
            // handler reads activeDevice's brand.
            if (BluetoothLeService.btConnected && BluetoothLeService.activeDevice != null) {
                String title = getString(R.string.send_title);
                String[] optionsArray = new String[]{getString(R.string.send_overwrite), getString(R.string.send_append)};
                Dialogs.create_multi_option_single_select_popup(this, title, optionsArray, new OnPopupFinished() {
                    @Override
                    public void ValueChanged(int selection) {
                        // Option 0 is send_overwrite and option 1 is send_append, in array order.
                        // For deviceBrandList.KESTREL devices, selection 0 passes true to
                        // sendProfiles and selection 1 passes false. Other brands ignore the
                        // selection and run the regular device sync.
                        List<GunProfile> profiles = deviceSyncManager.getProfilesToSync();
                        if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL) {
                            ABKestrelDevice d = (ABKestrelDevice) BluetoothLeService.activeDevice;
                            // The dialog never opens when there are more profiles to sync than
                            // getMaxProfiles(); for example, 12 profiles against a limit of 10
                            // only shows the count error.
                            if (profiles.size() > d.getMaxProfiles()) {
                                Utilities.showExternalToast(ProfileListActivity.this, String.format(Locale.US, getString(R.string.kestrel_profile_count_error), d.getMaxProfiles()));
                            } else {
                                // The dialog is shown before sending, and progress and completion
                                // come back as KESTREL_SENT_COMMAND and KESTREL_DONE_SENDING
                                // broadcasts handled by receiver.
                                showProfileSyncDialog();
                                if (selection == 0) {
                                    d.sendProfiles(profiles, true);
                                } else {
                                    d.sendProfiles(profiles, false);
                                }
                            }
                        } else {
                            beginSyncBasedOnDevice();
                        }
                    }
                });
            } else {
                Utilities.showExternalToast(ProfileListActivity.this, getString(R.string.device_disconnected_sync_error));
            }
        }));

        //Receive from device button
        findViewById(R.id.ll_receive_from).setOnClickListener(new HapticOnClickListener(view -> {
            if (BluetoothLeService.btConnected && BluetoothLeService.activeDevice != null) {
                // Receiving starts only for deviceBrandList.KESTREL devices or when
                // garminManager.useNewComms is true for the rangefinder; a tap with any other
                // connected device does nothing.
                if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL || garminManager.useNewComms(BluetoothLeService.rangefinderName)) {
                    startReceive();
                }
            } else {
                Utilities.showExternalToast(ProfileListActivity.this, getString(R.string.device_disconnected_sync_error));
            }
        }));

        // Setup Recycler view
        recyclerViewInsertionPoint = (RecyclerView) findViewById(R.id.recyclerViewInsertionPoint);
        // The adapter receives the two managers and two flags at construction; its list, library,
        // preferences, profile manager, context and callback are assigned on every refresh.
        pointViewAdapter = new ProfileRecycler(this, speedtrackerManager, deviceSyncManager, displaySyncIconInRecycler(), deviceDetailsSaved());
        recyclerViewInsertionPoint.setLayoutManager(new LinearLayoutManager(this));

        recyclerViewInsertionPoint.setAdapter(pointViewAdapter);

        // Hook SearchView to query string to filter list
        SearchView searchField = (SearchView) findViewById(R.id.searchView);
        // Each keystroke and each submit rebuilds the whole list, because filterProfile reads the
        // query straight from the view. Returning false leaves the SearchView's default handling
        // in place.
        searchField.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                refresh();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                refresh();
                return false;
            }
        });

        // Recovery for lost profiles
        if (ogpm.hasProfiles()) {
            // The recovery row shows only when ogpm reports profiles. It opens
            // ProfileRecoveryActivity for a result, so onActivityResult refreshes the list on
            // return.
            findViewById(R.id.ll_recover_profiles).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_recover_profiles).setOnClickListener(new HapticOnClickListener(view -> {
                Intent recoveryIntent = new Intent(this, ProfileRecoveryActivity.class);
                startActivityForResult(recoveryIntent, 0);
            }));
        } else {
            findViewById(R.id.ll_recover_profiles).setVisibility(View.GONE);
        }

        // In app review if level 1 or higher
        if (Preferences.subscription_level >= 1) {
            app().reviewManager.askForReview(this);
        }

        if (shouldDisplayChanges()) {
            displayWhatsNew();
        }

        // Subscription specific prompts
        if (shouldDisplaySubscriptionPromo()) {
            displaySubscriptionPromo();
        }
    }

    /**
     * On Resume, create broadcast listener, update open page, and refresh the display
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateOpenPage("PAGE_PROFILE_EDIT");

        // Registered here and unregistered in onPause, so the receiver updates views only while
        // the screen is in the foreground. RECEIVER_NOT_EXPORTED stops other apps from delivering
        // to it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_TRIGGER_REFRESH");
        filter.addAction("ACTION_GATT_CONNECTED");
        filter.addAction("ACTION_GATT_DISCONNECTED");
        filter.addAction("KESTREL_DONE_RECEIVING");
        filter.addAction("KESTREL_SENT_COMMAND");
        filter.addAction("KESTREL_DONE_SENDING");
        filter.addAction("KESTREL_PROFILE_RECEIVED");
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // refresh runs on every resume, so data changed in the editor, in recovery or through
        // sign-on is on screen when the user returns.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
    }

    /**
     * On return from another activity, sync to the device if live sync is enabled and refresh
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the request and result codes, a returning child activity triggers a device sync
        // when live sync is on, and the list is redrawn afterwards.
        if (deviceManager.liveSync()) {
            beginSyncBasedOnDevice();
        }
        refresh();
    }

    /**
     * Broadcast listener, handles Refresh, GATT, Kestrel interactions
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new ProfileManager(context);
            // Each action has its own separate check, so an intent only runs the branch for its
            // own action.
            if ("ACTION_TRIGGER_REFRESH".equals(intent.getAction())) {
                refresh();
            }
            if (intent.getAction().equalsIgnoreCase("ACTION_GATT_DISCONNECTED")) {
                ((ImageView) findViewById(R.id.iv_profile_list_bt_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
            }

            if (intent.getAction().equalsIgnoreCase("ACTION_GATT_CONNECTED")) {
                ((ImageView) findViewById(R.id.iv_profile_list_bt_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
            }

            // When the download finishes, the progress dialog closes and the received list is
            // offered in a picker on the UI thread. The list is ABKestrelRX.remoteProfiles unless
            // garminManager.useNewComms is true, in which case Tactix8Rx.remoteProfiles is used,
            // and each picker action makes that choice again.
            if (intent.getAction().equals("KESTREL_DONE_RECEIVING")) {
                hideProfileSyncDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<GunProfile> bt_remoteProfiles = ABKestrelRX.remoteProfiles;
                        if (garminManager.useNewComms(BluetoothLeService.rangefinderName)) {
                            bt_remoteProfiles = Tactix8Rx.remoteProfiles;
                        }
                        Dialogs.create_profile_sync_picker_dialog(ProfileListActivity.this, bt_remoteProfiles, new AdvancedSyncCallback() {
                                    @Override
                                    public void appendProfiles() {
                                        // Append keeps every local profile: each remote profile
                                        // the picker flagged with shouldSync gets a new random
                                        // guid, so it is added alongside local profiles even when
                                        // a name matches.
                                        List<GunProfile> bt_remoteProfiles = ABKestrelRX.remoteProfiles;
                                        if (garminManager.useNewComms(BluetoothLeService.rangefinderName)) {
                                            bt_remoteProfiles = Tactix8Rx.remoteProfiles;
                                        }
                                        for (GunProfile p : bt_remoteProfiles) {
                                            if (p.shouldSync) {
                                                // The flag is reset before the profile is stored, so
                                                // the saved copy does not carry it.
                                                p.shouldSync = false;
                                                p.guid = UUID.randomUUID().toString();
                                                // When dc is 10, findBullet looks the bullet up by
                                                // diameter, weight and length; a result of -1 sets
                                                // dc to 1.
                                                if (p.dc == 10) {// look up bullet ID
                                                    p.ammo_id = findBullet(p.bd, p.bw, p.bl);
                                                    if (p.ammo_id == -1) {// not found, fall back to drag curve 1
                                                        p.dc = 1;
                                                    }
                                                }
                                                // Added deferred and then saved; the application's
                                                // syncProfiles and a refresh follow once every
                                                // remote profile has been handled.
                                                profileManager.addProfileDeferred(p);
                                            }
                                            profileManager.saveProfiles();
                                        }
                                        ((ABMobile) getApplication()).syncProfiles();
                                        refresh();
                                    }

                                    @Override
                                    public void overwriteProfiles() {
                                        // Overwrite matches by profile name. A local profile with
                                        // the same pro keeps its guid and is replaced through
                                        // updateProfile, and an unmatched one is added with a new
                                        // guid. For example, remote 'Match' and 'Hunt' with only
                                        // 'Match' stored updates 'Match' and adds 'Hunt'.
                                        List<GunProfile> bt_remoteProfiles = ABKestrelRX.remoteProfiles;
                                        if (garminManager.useNewComms(BluetoothLeService.rangefinderName)) {
                                            bt_remoteProfiles = Tactix8Rx.remoteProfiles;
                                        }
                                        for (GunProfile p : bt_remoteProfiles) {
                                            if (p.shouldSync) {
                                                p.shouldSync = false;
                                                Profile existingProfile = profileManager.getProfileByName(p.pro);
                                                if (existingProfile != null) {
                                                    p.guid = existingProfile.guid;
                                                    if (p.dc == 10) {// look up bullet ID
                                                        p.ammo_id = findBullet(p.bd, p.bw, p.bl);
                                                        if (p.ammo_id == -1) {// not found, fall back to drag curve 1
                                                            p.dc = 1;
                                                        }
                                                    }
                                                    profileManager.updateProfile(p);
                                                } else {
                                                    p.guid = UUID.randomUUID().toString();
                                                    if (p.dc == 10) {// look up bullet ID
                                                        p.ammo_id = findBullet(p.bd, p.bw, p.bl);
                                                        if (p.ammo_id == -1) {// not found, fall back to drag curve 1
                                                            p.dc = 1;
                                                        }
                                                    }
                                                    profileManager.addProfileDeferred(p);
                                                }
                                            }
                                        }
                                        // Saved once after the whole loop; the application then
                                        // syncs and the list is redrawn.
                                        profileManager.saveProfiles();
                                        ((ABMobile) getApplication()).syncProfiles();
                                        refresh();
                                    }
                                }
                        );
                    }
                });
            }
            if (intent.getAction().equals("KESTREL_SENT_COMMAND")) {
                // The extra is read as a fraction and scaled for display, so 0.25 shows as
                // 'Syncing 25%'.
                double percent = intent.getDoubleExtra("percent", 100.0);
                updateProfileSyncDialog(percent * 100);
            }
            if (intent.getAction().equals("KESTREL_DONE_SENDING")) {
                hideProfileSyncDialog();
                // When the device reports that sending is done, the current profiles are recorded
                // as synced under BluetoothLeService.rangefinderName.
                deviceSyncManager.setSyncedProfiles(BluetoothLeService.rangefinderName);
            }
            if (intent.getAction().equals("KESTREL_PROFILE_RECEIVED")) {
                // Both counts default to 1 when absent, which gives 'Receiving 1 of 1 profiles'.
                int received = intent.getIntExtra("profiles_received", 1);
                int to_receive = intent.getIntExtra("profiles_to_receive", 1);
                updateProfilesReceivedDialog(received, to_receive);
            }
        }
    };


    /**
     * Thread safe external public access to refresh method
     */
    public void refreshDisplayExternal() {
        // Posts refresh to Utilities.UIHandler, so code on other threads, such as the finally
        // block of the device sync event, never touches views directly.
        Utilities.UIHandler.post(() -> {
            refresh();
        });
    }

    /**
     * Refresh list method
     * Retrieve sorted profile list
     * Populate active profile in top of page view
     * Configure callback actions to edit, delete, clone, QR Code, etc, profiles
     */
    @Override
    public void refresh() {
        super.refresh();
        // All three device buttons are hidden first, so each refresh starts from the same state
        // and only the branches below can show one again.
        findViewById(R.id.ll_sync).setVisibility(View.GONE);//Only appears with BT connections

        findViewById(R.id.ll_receive_from).setVisibility(View.GONE); // KestrelRX receive_from button
        findViewById(R.id.ll_send_to).setVisibility(View.GONE); // KestrelRX send_to button

        if (BluetoothLeService.mBluetoothLeService != null) {
            if (!BluetoothLeService.mBluetoothLeService.isConnected()) {
                ((ImageView) findViewById(R.id.iv_profile_list_bt_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
            } else {
                ((ImageView) findViewById(R.id.iv_profile_list_bt_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_connected));
                // Devices that send and receive (useNewComms, or deviceBrandList.KESTREL) get the
                // send and receive buttons. Other connected devices get the single sync button,
                // except CALYPSO, which gets none. A connection with a null activeDevice still
                // shows sync.
                if (garminManager.useNewComms(BluetoothLeService.rangefinderName) || (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL)) {
                    findViewById(R.id.ll_receive_from).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_send_to).setVisibility(View.VISIBLE);
                } else {//Other devices
                    if (BluetoothLeService.activeDevice != null) {
                        if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.CALYPSO) {
                            findViewById(R.id.ll_sync).setVisibility(View.GONE);//No Sync option
                        } else {
                            findViewById(R.id.ll_sync).setVisibility(View.VISIBLE);//Show BT Sync button
                        }
                    } else {
                        findViewById(R.id.ll_sync).setVisibility(View.VISIBLE);//Show BT Sync button
                    }
                }
            }
        } else {
            ((ImageView) findViewById(R.id.iv_profile_list_bt_connected)).setImageDrawable(getDrawable(R.drawable.ic_bt_disconnected));
        }

        setSortText();

        ImageView cloudSyncImg = (ImageView) findViewById(R.id.iv_cloud_sync);

        // After sign-in the icon switches to the check mark and the listener is replaced with one
        // that calls cloudSync directly.
        if (Firebase.IsSignedIn()) {
            cloudSyncImg.setImageDrawable(getDrawable(R.drawable.ic_cloud_check));
            cloudSyncImg.setOnClickListener(new HapticOnClickListener(view -> {
                cloudSync();
            }));
        }

        // Clears isInGraph on every listed profile before the active profile is marked, so the
        // flag follows whichever profile is active now.
        profiles = getSortedProfiles();
        for (Profile p : profiles) {
            ((GunProfile) p).isInGraph = false;
        }

        // Map current active profile data to UI
        final GunProfile activeGP = (GunProfile) profileManager.getActive();
        // getActive is cast and dereferenced without a check, so refresh requires an active
        // GunProfile to exist.
        activeGP.isInGraph = true;
        mapActiveProfile(activeGP);

        // activeGP is captured when the listener is created; a new listener is attached on each
        // refresh, so it always opens the profile active at the last redraw.
        findViewById(R.id.iv_profile_edit_active).setOnClickListener(new HapticOnClickListener(view -> {
            final Intent lanchIntent = new Intent(this, ProfileEditorActivity.class);
            lanchIntent.putExtra("KEY_PROFILE_GUID", activeGP.guid);
            startActivityForResult(lanchIntent, CODE_PROFILE_EDITOR);
        }));

        findViewById(R.id.iv_options_active).setOnClickListener(null);
        findViewById(R.id.iv_options_active).setOnClickListener(new HapticOnClickListener(view -> {
            PopupMenu popupMenu = new PopupMenu(this, view);

            // With fewer than two stored profiles, for example only the active one, the solo menu
            // is inflated.
            if (getSortedProfiles().size() < 2) {
                popupMenu.getMenuInflater().inflate(R.menu.profile_options_active_solo, popupMenu.getMenu());
            } else {
                popupMenu.getMenuInflater().inflate(R.menu.profile_options_active, popupMenu.getMenu());
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Items are matched by their displayed title against string resources,
                    // ignoring case, so the menu titles and these strings must stay identical.
                    String menuText = item.getTitle().toString();
                    if (menuText.equalsIgnoreCase(getString(R.string.menu_view_profile))) {
                        final Intent lanchIntent = new Intent(ProfileListActivity.this, ProfileEditorActivity.class);
                        lanchIntent.putExtra("KEY_PROFILE_GUID", activeGP.guid);
                        startActivityForResult(lanchIntent, CODE_PROFILE_EDITOR);
                    } else if (menuText.equalsIgnoreCase(getString(R.string.menu_export))) {
                        QRCode qRCodeInstance = new QRCode(ProfileListActivity.this);
                        qRCodeInstance.appVersion = getVersionCode();
                        qRCodeInstance.appName = "Quantum";
                        qRCodeInstance.versionType = QRCodeDataTypes.VERSION_BETA;
                        qRCodeInstance.dataType = QRCodeDataTypes.TYPE_PROFILE;
                        activeGP.setDecodeKey(Utilities.getProfileKey(qRCodeInstance.appName, qRCodeInstance.appVersion));
                        qRCodeInstance.data = activeGP.toQrCodeString(qRCodeInstance.uuid);
                        Dialogs.create_qr_dialog(ProfileListActivity.this, activeGP.pro, qRCodeInstance.generateQRCode());
                    } else if (menuText.equalsIgnoreCase(getString(R.string.menu_duplicate))) {
                        copyProfile(activeGP);
                    } else if (menuText.equalsIgnoreCase(getString(R.string.menu_delete_profile))) {
                        // profiles is the shown list, which leaves out the active profile.
                        if (profiles.size() < 1) {
                            // No other profile is shown, so deleting would leave nothing to make
                            // active; a toast explains this instead.
                            Utilities.showExternalToast(ProfileListActivity.this, getString(R.string.delete_last_profile_error));
                        } else {
                            Dialogs.create_confirmation_dialog(ProfileListActivity.this, profileManager.getActive().pro, getString(R.string.confirm_delete), "Delete", new OnPopupFinished() {
                                @Override
                                public void ValueChanged(int selectedButton) {
                                    // Button 1 confirms. The active profile is removed and saved,
                                    // and the first shown profile becomes active; any other button
                                    // only redraws.
                                    if (selectedButton == 1) {// Delete confirmed
                                        Profile p = profileManager.getActive();
                                        profileManager.removeProfile(p);
                                        profileManager.saveProfiles();
                                        // profiles is the list filtered in this refresh, so the
                                        // new active profile is the top row currently on screen.
                                        p = profiles.get(0);
                                        setActiveProfile(p);
                                    }
                                    refresh();
                                }
                            });
                        }
                    }
                    return false;
                }
            });
            popupMenu.show();
        }));

        // Show search only if needed
        if (profiles.size() < 5) {
            findViewById(R.id.searchView).setVisibility(View.GONE);
        } else {
            findViewById(R.id.searchView).setVisibility(View.VISIBLE);
        }

        // Pass dependencies to the adapter
        pointViewAdapter.bulletLibrary = bulletLibrary;
        // These fields are reassigned on every refresh, not only at construction, so the adapter
        // always sees the current managers and callback.
        pointViewAdapter.prefs = prefs;
        pointViewAdapter.pm = profileManager;
        pointViewAdapter.context = this;

        pointViewAdapter.rc = callback;

        // Filter the active profile, and the search text, then update recycler
        if (profiles.size() > 1) {
            // With more than one profile, the shown list drops the active profile by guid and any
            // profile filterProfile hides. With zero or one profile the list is emptied, because a
            // lone profile is the active one already in the header.
            List<Profile> filteredProfilesLessActive = new ArrayList<>();
            for (int i = 0; i < profiles.size(); i++) {
                if (!profiles.get(i).guid.equals(profileManager.getActive().guid)) {
                    if (!filterProfile(profiles.get(i))) {
                        filteredProfilesLessActive.add(profiles.get(i));
                    }
                }
            }
            profiles = filteredProfilesLessActive;
            pointViewAdapter.profileData = profiles;
            // The whole list object is replaced, so every row is rebound.
            pointViewAdapter.notifyDataSetChanged();
        } else {
            profiles.clear();
            pointViewAdapter.profileData = profiles;
            pointViewAdapter.notifyDataSetChanged();
        }


    }

    /**
     * Whether the profile is hidden by the search text
     *
     * @param profile object
     * @return true if the profile matches none of the search terms
     */
    private boolean filterProfile(Profile profile) {
        // Reads the query from the view itself, so the filter always uses the text currently
        // typed.
        SearchView searchView = ((SearchView) findViewById(R.id.searchView));
        String searchFor = searchView.getQuery().toString().trim();
        // If no search no need to filter
        if (searchFor.isEmpty()) {
            return false;
        }

        // Split the search text into an array
        List<String> tList = Arrays.asList(searchFor.toLowerCase().split(" "));
        if (tList == null || tList.isEmpty()) {
            return false;
        }

        // The bullet text is lowercased once per profile, so the comparisons below ignore case.
        String bulletText = getBulletDescription(profile, bulletLibrary).toLowerCase();

        // A profile stays hidden unless some term matches; any one term found in the name or the
        // bullet text keeps it. For example, the query 'long 308' keeps a profile named 'Long
        // Range' even when its bullet text has no '308'.
        boolean filterText = true;
        // loop through each search term
        for (String term : tList) {
            // check to see if the term is blank, if so skip it
            if (term.trim().isEmpty()) {
                continue;
            }

            // If profile name contains the search term do not filter
            if (profile.pro.toLowerCase().contains(term)) {
                filterText = false;
            } else if (bulletText.contains(term.toLowerCase())) {
                filterText = false;
            }
        }

        return filterText;
    }

    private List<Profile> getSortedProfiles() {
        // Sorts a copy of LocalProfileManager.getProfiles(), so the stored order is never changed
        // by sorting.
        List<Profile> profileData = new ArrayList<>(LocalProfileManager.getProfiles());

        // Default keeps the stored order
        switch (sort) {
            case SORT_DEFAULT:

                break;
            case SORT_NAME:
                // Sort by name, profiles without a name go last
                Collections.sort(profileData, (p1, p2) -> {
                    if (p1 == null || p1.pro == null) {
                        return 1;
                    }
                    if (p2 == null || p2.pro == null) {
                        return -1;
                    }
                    return p1.pro.compareToIgnoreCase(p2.pro);
                });
                break;
            case SORT_CALIBER:
                // Profiles with no caliber (getCaliber below 0) sort before all others, and the
                // rest go smallest bd first: bd 0.224 lists before 0.308, and equal diameters keep
                // their relative order.
                Collections.sort(profileData, (p1, p2) -> {
                    double c1 = getCaliber(p1);
                    double c2 = getCaliber(p2);
                    if (c1 < 0 && c2 < 0) {
                        return 0;
                    } else if (c2 < 0) {
                        return 1;
                    } else if (c1 < 0) {
                        return -1;
                    } else if (c1 < c2) {
                        return -1;
                    } else if (c1 > c2) {
                        return 1;
                    }
                    return 0;
                });
                break;
        }

        return profileData;
    }

    /**
     * Update the UI on the top of the profile list page, related to the active profile
     *
     * @param activeProfile GunProfile
     */
    private void mapActiveProfile(GunProfile activeProfile) {
        // Fills the header. Each FieldFormatter pair writes a value and then its unit label, and
        // each label is then uppercased.
        String profileName = activeProfile.pro;

        // setup bullet text from library
        setBulletText(activeProfile);

        TextView profileNameTV = (TextView) findViewById(R.id.active_pro_name);
        profileNameTV.setText(profileName);

        if (deviceDetailsSaved()) {
            findViewById(R.id.iv_corner_image).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.iv_corner_image).setVisibility(View.INVISIBLE);
        }

        TextView activeBCTV = (TextView) findViewById(R.id.active_bc_unit);
        TextView activeBCUVal = (TextView) findViewById(R.id.active_bc);

        FieldFormatter.Update(activeBCUVal, activeProfile.bc, 13);
        FieldFormatter.UpdateUnits(activeBCTV, 13, (double) activeProfile.dc);
        activeBCTV.setText(activeBCTV.getText().toString().toUpperCase());

        // BC turns red when isBCCompromised is true and uses the normal colour otherwise.
        if (activeProfile.isBCCompromised()) {
            ((TextView) findViewById(R.id.active_bc)).setTextColor(getColor(R.color.ab_red_60));
        } else {
            ((TextView) findViewById(R.id.active_bc)).setTextColor(getColor(R.color.c_50_white));
        }

        TextView activeMVTV = (TextView) findViewById(R.id.active_mv_unit);
        TextView activeMVNV = (TextView) findViewById(R.id.active_mv);

        // When useMVTemp is true, the displayed MV comes from getMV at Preferences.temperature
        // instead of the stored mv.
        FieldFormatter.Update(activeMVNV, activeProfile.useMVTemp() ? activeProfile.getMV(Preferences.temperature) : activeProfile.mv, 9);
        FieldFormatter.UpdateUnits(activeMVTV, 9);

        activeMVTV.setText(activeMVTV.getText().toString().toUpperCase());

        TextView activeSightH = (TextView) findViewById(R.id.active_val1_unit);
        TextView activeSightHV = (TextView) findViewById(R.id.active_val1);

        FieldFormatter.Update(activeSightHV, activeProfile.zr, 7);
        FieldFormatter.UpdateUnits(activeSightH, 7);

        activeSightH.setText(activeSightH.getText().toString().toUpperCase());

        TextView activeZero = (TextView) findViewById(R.id.active_val2_unit);
        TextView activeZeroV = (TextView) findViewById(R.id.active_val2);

        FieldFormatter.Update(activeZeroV, activeProfile.shi, 8);
        FieldFormatter.UpdateUnits(activeZero, 8);

        activeZero.setText(activeZero.getText().toString().toUpperCase());

        TextView activeBT = (TextView) findViewById(R.id.active_val3_unit);
        TextView activeBTV = (TextView) findViewById(R.id.active_val3);

        FieldFormatter.Update(activeBTV, activeProfile.bt, 18);
        FieldFormatter.UpdateUnits(activeBT, 18, activeProfile.bt);

        activeBT.setText(activeBT.getText().toString().toUpperCase());
        if (activeProfile.hasDSF()) {
            findViewById(R.id.active_tv_has_dsf).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.active_tv_has_dsf).setVisibility(View.GONE);
        }
        // The use-MV-temp label shows when the profile has MV temp data and uses it, the
        // has-MV-temp label shows when it has the data but does not use it, and neither shows
        // without data.
        if (activeProfile.hasMVTemp()) {
            if (activeProfile.useMVTemp()) {
                findViewById(R.id.active_tv_has_mvtemp).setVisibility(View.GONE);
                findViewById(R.id.active_tv_use_mvtemp).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.active_tv_has_mvtemp).setVisibility(View.VISIBLE);
                findViewById(R.id.active_tv_use_mvtemp).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.active_tv_has_mvtemp).setVisibility(View.GONE);
            findViewById(R.id.active_tv_use_mvtemp).setVisibility(View.GONE);
        }
        // The speedtracker label shows whenever getOverrideMV is non-zero.
        if (activeProfile.getOverrideMV() != 0) {
            (findViewById(R.id.tv_has_speedtracker)).setVisibility(View.VISIBLE);
        } else {
            (findViewById(R.id.tv_has_speedtracker)).setVisibility(View.GONE);
        }

        // The sync icon appears only with saved device details and a device that is not a
        // speedtracker. It is ic_sync when getLastSync returns a record for this rangefinder name
        // and ic_sync_required otherwise.
        if (deviceDetailsSaved() && !speedtrackerManager.isSpeedtrackerDevice()) {
            findViewById(R.id.active_sync_status).setVisibility(View.VISIBLE);
            if (deviceSyncManager.getLastSync(activeProfile, BluetoothLeService.rangefinderName) != null) {
                ((ImageView) findViewById(R.id.active_sync_status)).setImageResource(R.drawable.ic_sync);
            } else {
                ((ImageView) findViewById(R.id.active_sync_status)).setImageResource(R.drawable.ic_sync_required);
            }
        } else {
            findViewById(R.id.active_sync_status).setVisibility(View.GONE);
        }

        // Runs on every header redraw, so the active profile's shouldSync is true after each
        // refresh.
        activeProfile.shouldSync = true;
    }


    /**
     * Does nothing unless btConnected is true. A deviceBrandList.SORD device receives only the
     * active profile, plus an Environment loaded from preferences, followed by marking the
     * profiles synced and a refresh; every other device goes through startSync.
     */
    private void beginSyncBasedOnDevice() {
        if (BluetoothLeService.btConnected) {
            if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.SORD) {
                ABSordDevice sordDevice = (ABSordDevice) BluetoothLeService.activeDevice;
                Environment environment = new Environment();
                environment.loadPreferences();
                sordDevice.syncProfile((GunProfile) profileManager.getActive(), environment);
                deviceSyncManager.setSyncedProfiles(BluetoothLeService.rangefinderName);
                refresh();
            } else {
                startSync();
            }
        }
    }

    private void startSync() {
        // Checks the count against the device's limit, then queues one BTEvent that sends the
        // whole set and reports progress.
        final List<GunProfile> pros = deviceSyncManager.getProfilesToSync();
        int publicSize = pros.size();
        boolean displayDevProfilesMax = false;

        // Each known brand is cast to its own class for getMaxProfiles. useNewComms devices use
        // fixed limits of 5 below device_solver_level 4 and 30 from level 4, so 6 profiles at
        // level 3 are refused.
        if (BluetoothLeService.activeDevice != null) {
            if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL) {
                if (publicSize > ((ABKestrelDevice) BluetoothLeService.activeDevice).getMaxProfiles()) {
                    displayDevProfilesMax = true;
                }
            } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.SIG) {
                if (publicSize > ((ABSigSauerDevice) BluetoothLeService.activeDevice).getMaxProfiles()) {
                    displayDevProfilesMax = true;
                }
            } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.SORD) {
                if (publicSize > ((ABSordDevice) BluetoothLeService.activeDevice).getMaxProfiles()) {
                    displayDevProfilesMax = true;
                }
            } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.LEICA) {
                if (publicSize > ((ABLeicaDevice) BluetoothLeService.activeDevice).getMaxProfiles()) {
                    displayDevProfilesMax = true;
                }
            } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.MIL) {
                if (publicSize > ((ABMilDevice) BluetoothLeService.activeDevice).getMaxProfiles()) {
                    displayDevProfilesMax = true;
                }
            } else if (garminManager.useNewComms(BluetoothLeService.rangefinderName)) {
                if (DeviceData.device_solver_level < 4) {
                    if (publicSize > 5) {
                        displayDevProfilesMax = true;
                    }
                } else {
                    if (publicSize > 30) {
                        displayDevProfilesMax = true;
                    }
                }
            } else {
                if (publicSize > BluetoothLeService.activeDevice.getMaxProfiles()) {
                    displayDevProfilesMax = true;
                }
            }
        }

        /*
        * Return and display too many profiles sync error if > Max Profiles support
        * */
        if (displayDevProfilesMax) {
            // Over the limit, the long toast is shown and nothing is sent.
            Utilities.showExternalToast(this, getString(R.string.too_many_profiles_to_sync), Toast.LENGTH_LONG);
            return;
        }
        // A null activeDevice skips the limit checks above and stops here with the same toast.
        if (BluetoothLeService.activeDevice == null) {
            Utilities.showExternalToast(this, getString(R.string.too_many_profiles_to_sync), Toast.LENGTH_LONG);
            return;
        }
        // The heartbeat is paused while the sync event is queued and resumed right after
        // sendMessage returns.
        pauseHeartbeat();
        BluetoothLeService.sendMessage(new BTEvent("deviceSync") {
            @Override
            public void run() {
                try {
                    showProfileSyncDialog();
                    // The progress denominator is 7 per profile plus 2. With 3 profiles it is 23,
                    // so after the count command the dialog shows 1/23, about 4%.
                    double totalCommands = pros.size() * 7 + 2; //The 2 here is the number of gun command and the close command
                    double counter;
                    BTServiceCommands cmd = new BTServiceCommands(BluetoothLeService.mBluetoothLeService);
                    int gunsToSend = pros.size();
                    // lrf5k is true only for deviceBrandList.VECTRONIX and is only passed on the
                    // path for devices that fail the compatibility check.
                    boolean lrf5k = BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.VECTRONIX;
                    // A device whose connected name passes isCompatableGarminDevice gets the count
                    // command with true; others get false plus lrf5k.
                    if (garminManager.isCompatableGarminDevice(BluetoothLeService.mBluetoothLeService.getConnectedDeviceName())) {
                        cmd.sendNumberOfGunsCommand(gunsToSend, true);
                    } else {
                        cmd.sendNumberOfGunsCommand(gunsToSend, false, lrf5k);
                    }
                    counter = 1;
                    updateProfileSyncDialog((counter / totalCommands) * 100);

                    // Profiles are numbered from 1 in list order; each command a profile generates
                    // is sent one at a time and moves the progress counter forward.
                    int gun_index = 1;
                    for (GunProfile p : pros) {
                        List<String> commands = p.generateDeviceSyncCommands(gun_index);
                        for (String command : commands) {
                            cmd.sendProfileCommand(command);
                            counter++;
                            updateProfileSyncDialog((counter / totalCommands) * 100);
                        }
                        gun_index++;
                    }
                    // Devices not matched by isCompatableGarminDevice() get a final command built
                    // with appendCheckSum.
                    if (!garminManager.isCompatableGarminDevice()) {
                        BluetoothLeService.mBluetoothLeService.sendCustomCommand(BluetoothLeService.appendCheckSum(":CP,S,0,EC"));
                    }
                    // The set is marked synced before the settings push, which is sent only to
                    // isLeicaDevice devices.
                    deviceSyncManager.setSyncedProfiles(BluetoothLeService.rangefinderName);
                    if (leicaManager.isLeicaDevice()) {
                        ((ABMobile) getApplication()).sendSettings();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The finally block always closes the dialog and posts a refresh, even when a
                    // send throws; exceptions are only printed.
                    hideProfileSyncDialog();
                    refreshDisplayExternal();
                }
            }
        });

        resumeHeartbeat();
    }

    private void startReceive() {
        // Shows the dialog before the download request. receiver later updates its count on
        // KESTREL_PROFILE_RECEIVED and closes it on KESTREL_DONE_RECEIVING, reading whichever
        // remote list matches the device.
        showProfileSyncDialog();

        if (garminManager.useNewComms(BluetoothLeService.rangefinderName)) {
            try {
                ABMobile.tactix8Rx.sendDownloadGuns();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL) {
            ABKestrelDevice kestrelDevice = (ABKestrelDevice) BluetoothLeService.activeDevice;
            kestrelDevice.startDownload();
        }
    }


    private void setBulletText(GunProfile activeProfile) {
        ((TextView) findViewById(R.id.active_bullet_text)).setText(getBulletTextFromLibrary(activeProfile));
    }

    /**
     * Get profile caliber, used for sorting smallest to largest
     *
     * @param p
     * @return
     */
    private double getCaliber(Profile p) {
        // Only a GunProfile has a bullet diameter; anything else returns -1, which the caliber
        // sort places first.
        if (p instanceof GunProfile) {
            GunProfile gp = (GunProfile) p;
            return gp.bd;
        }
        return -1;
    }

    /**
     * Shows the label for the current sort; a value other than the three constants leaves the text
     * as it was.
     */
    private void setSortText() {
        TextView sortView = (TextView) findViewById(R.id.tv_sort_type);
        switch (sort) {
            case SORT_DEFAULT:
                sortView.setText(getString(R.string.def));
                break;
            case SORT_NAME:
                sortView.setText(getString(R.string.name));
                break;
            case SORT_CALIBER:
                sortView.setText(getString(R.string.caliber));
                break;
            default:
                sort = sort;
                break;
        }
    }

    /**
     * Only the three constants change the field, and any other value keeps the current sort. The
     * argument itself is written to SORT_PREF with commit, which writes synchronously.
     */
    private void setSortType(int sort) {
        switch (sort) {
            case SORT_DEFAULT:
                this.sort = SORT_DEFAULT;
                break;
            case SORT_NAME:
                this.sort = SORT_NAME;
                break;
            case SORT_CALIBER:
                this.sort = SORT_CALIBER;
                break;
            default:
                this.sort = this.sort;
                break;
        }

        prefs.editPreferences().putInt(SORT_PREF, sort).commit();
    }

    /**
     * Sets and saves the active profile before any live sync, so beginSyncBasedOnDevice reads the
     * new profile from profileManager.
     */
    private void setActiveProfile(Profile profile) {
        profileManager.setActive(profile);
        profileManager.saveProfiles();

        // If live sync is enabled send profile to device
        if (deviceManager.liveSync()) {
            beginSyncBasedOnDevice();
        }
    }

    /**
     * The activity implements ProfileListCallback itself. These overrides repeat the anonymous
     * callback, except syncProfiles, which calls the application's syncProfiles instead of
     * cloudSync.
     */
    @Override
    public void forceRefresh() {
        refresh();
    }

    @Override
    public void syncProfiles() {
        ((ABMobile) getApplication()).syncProfiles();
    }

    @Override
    public void setProfileActive(GunProfile profile) {
        setActiveProfile(profile);
    }

    @Override
    public void createQRCode(GunProfile p) {
        // The same QR export as the anonymous callback and the active-profile menu: set the decode
        // key, serialize with the QR uuid, and show the code titled with the profile name.
        QRCode qRCodeInstance = new QRCode(ProfileListActivity.this);
        qRCodeInstance.appVersion = getVersionCode();
        qRCodeInstance.appName = "Quantum";
        qRCodeInstance.versionType = QRCodeDataTypes.VERSION_BETA;
        qRCodeInstance.dataType = QRCodeDataTypes.TYPE_PROFILE;

        p.setDecodeKey(Utilities.getProfileKey(qRCodeInstance.appName, qRCodeInstance.appVersion));
        qRCodeInstance.data = p.toQrCodeString(qRCodeInstance.uuid);

        Dialogs.create_qr_dialog(ProfileListActivity.this, p.pro, qRCodeInstance.generateQRCode());
    }

    @Override
    public String getBulletText(Profile profile) {
        GunProfile p = (GunProfile) profile;
        return getBulletTextFromLibrary(p);
    }

    @Override
    public void duplicateProfile(GunProfile p) {
        copyProfile(p);
    }

    /**
     * For a given profile determine ammo information
     *
     * @param p
     * @param bulletLibrary
     * @return
     */
    public String getBulletDescription(Profile p, BulletLibrary bulletLibrary) {
        // Casts to GunProfile and takes the text from getBulletTextFromLibrary; filterProfile
        // lowercases the result for matching.
        GunProfile profile = (GunProfile) p;
        return getBulletTextFromLibrary(profile);
    }

    private void showProfileSyncDialog() {
        // Built on the UI handler. The screen stays on during the transfer, touching outside does
        // not cancel the dialog, and it has a transparent, undimmed background at full width.
        Utilities.UIHandler.post(() -> {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            syncDialog = new Dialog(this);
            syncDialog.setContentView(R.layout.dialog_device_syncing);
            syncDialog.setCanceledOnTouchOutside(false);
            syncDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            syncDialog.getWindow().setDimAmount(0.0f);
            syncDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            syncDialog.show();
        });
    }

    private void updateProfileSyncDialog(double percent) {
        // Posted to the UI handler and dropped when no dialog exists; the percent is rounded to a
        // whole number, so 4.35 shows 'Syncing 4%'.
        Utilities.UIHandler.post(() -> {
            Log.i("Percent", String.format("%.0f", percent));
            if (syncDialog != null) {
                ((TextView) syncDialog.findViewById(R.id.text_scanning)).setText(String.format(Locale.US, "Syncing %.0f%%", percent));
            }
        });
    }

    private void updateProfilesReceivedDialog(int profiles_received, int profiles_to_receive) {
        // Writes into the same text view as the percent update, for example 'Receiving 2 of 5
        // profiles'.
        Utilities.UIHandler.post(() -> {
            if (syncDialog != null) {
                ((TextView) syncDialog.findViewById(R.id.text_scanning)).setText(String.format(Locale.US, "Receiving %d of %d profiles", profiles_received, profiles_to_receive));
            }
        });
    }

    private void hideProfileSyncDialog() {
        // Clears the keep-screen-on flag even when no dialog is open, then dismisses syncDialog
        // and nulls it so later updates are ignored.
        Utilities.UIHandler.post(() -> {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (syncDialog != null) {
                syncDialog.dismiss();
                syncDialog = null;
            }
        });
    }

    /**
     * Copy existing profile as a new profile
     * Update profile name, GUID, and open profile editor
     *
     * @param profile object
     */
    private void copyProfile(GunProfile profile) {
        try {
            // Copies the stored profile found by guid rather than the passed object, gives it a
            // new guid and a numbered name, and adds it before the editor opens with
            // KEY_DUPLICATE_PROFILE. Any exception on the way shows the generic error dialog.
            GunProfile newGun = (GunProfile) profileManager.getProfileByGUID(profile.guid).copy();
            newGun.guid = UUID.randomUUID().toString();
            // profileNumber runs on the copied name before the copy is added: copying 'Match' when
            // only 'Match' is stored gives 'Match - 2'.
            newGun.pro = String.format("%s - %d", newGun.pro, profileNumber(newGun.pro));
            profileManager.addProfile(newGun);

            Intent lanchIntent = new Intent(this, ProfileEditorActivity.class);
            lanchIntent.putExtra("KEY_PROFILE_GUID", newGun.guid);
            lanchIntent.putExtra("KEY_DUPLICATE_PROFILE", true);
            startActivityForResult(lanchIntent, CODE_PROFILE_EDITOR);
        } catch (Exception ex) {
            Dialogs.create_error_dialog(ProfileListActivity.this, getString(R.string.error_generic_title), getString(R.string.send_support_ticket), "");
        }
    }

    /**
     * Counts exact, case-sensitive name matches plus one, so a name that no profile holds yields
     * 1.
     */
    private int profileNumber(String name) {
        int profileGunNumber = 1;
        for (Profile profile : LocalProfileManager.getProfiles()) {
            if (profile.pro.equals(name)) {
                profileGunNumber++;
            }
        }
        return profileGunNumber;
    }

    @Override
    public void setSubMenu(ABMobileNavigationBaseActivity activity) {
        // home
        sub_nav_home = (LinearLayout) findViewById(R.id.ll_sub_nav_home);
        iv_sub_nav_home = (ImageView) findViewById(R.id.iv_sub_nav_home);
        iv_sub_nav_home.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_home = (TextView) findViewById(R.id.tv_sub_nav_home);
        tv_sub_nav_home.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_home_active = findViewById(R.id.v_sub_nav_settings_home);
        v_sub_nav_home_active.setVisibility(View.INVISIBLE);
        setupSpotter();
        // support
        sub_nav_support = (LinearLayout) findViewById(R.id.sub_nav_support);
        iv_sub_nav_support = (ImageView) findViewById(R.id.iv_sub_nav_support);
        iv_sub_nav_support.setColorFilter(getColor(R.color.c_40_60));
        tv_sub_nav_support = (TextView) findViewById(R.id.tv_sub_nav_support);
        tv_sub_nav_support.setTextColor(getColor(R.color.c_40_60));
        v_sub_nav_support_active = findViewById(R.id.v_sub_nav_support_active);
        v_sub_nav_support_active.setVisibility(View.INVISIBLE);

        findViewById(R.id.ll_shoot_menu).setVisibility(View.GONE);

        sub_nav_home.setOnClickListener(new HapticOnClickListener(view -> {
            subNavHomeAction(activity);
        }));
        sub_nav_support.setOnClickListener(new HapticOnClickListener(view -> {
            // Closes the sub-menu before the support dialog opens; any button with an index above
            // 0 sends the support email, and closing does nothing.
            isShowingSubMenu = false;
            showSubMenu();
            Dialogs.create_confirmation_dialog(activity,
                    getString(R.string.support_dialog_title),
                    getString(R.string.support_dialog_text),
                    getString(R.string.support_email_button),
                    new OnPopupFinished() {
                        @Override
                        public void ValueChanged(int selectedButton) {
                            // nothing on close
                            if (selectedButton > 0) {
                                sendSupportEmail();
                            }
                        }
                    }
            );
        }));
    }
}
