/*
 * Provides the shared base for the app's screens, built on EDopeActivity and the platform sensor
 * callbacks. onCreate must start with bindResources, which copies the managers and preferences
 * from the ABMobile application object. It then applies stored solver, confidence and profile
 * settings and looks up the motion sensors. onResume registers the broadcast receiver and sensor
 * listeners, which onPause removes, and starts device auto-connect. Device capability checks and
 * the heartbeat read the static connection state held in BluetoothLeService and DeviceData, while
 * the remaining helpers turn the active GunProfile, preferences and solver results into reticle
 * drawings, default sector targets, subscription dialogs and rangecard exports.
 */
package com.tellelio.appliedballistics.models;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.billingclient.api.ProductDetails;
import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.SubscriptionPurchaseCallback;
import com.tellelio.appliedballistics.managers.ABSectorSelectorManager;
import com.tellelio.appliedballistics.managers.AmplitudeManager;
import com.tellelio.appliedballistics.managers.CustomColumnsManager;
import com.tellelio.appliedballistics.managers.DeviceManager;
import com.tellelio.appliedballistics.managers.DeviceSyncManager;
import com.tellelio.appliedballistics.managers.GarminManager;
import com.tellelio.appliedballistics.managers.LeicaManager;
import com.tellelio.appliedballistics.managers.MatchManager;
import com.tellelio.appliedballistics.managers.PodcastManager;
import com.tellelio.appliedballistics.managers.SigSauerManager;
import com.tellelio.appliedballistics.managers.SubscriptionManager;
import com.tellelio.appliedballistics.ogModels.OGProfileManager;
import com.tellelio.appliedballistics.speedtracker.SpeedtrackerManager;
import com.tellelio.appliedballistics.speedtracker.models.SpeedtrackerStatus;
import com.telradex.common.ABCore;
import com.telradex.common.BulletLibrary;
import com.telradex.common.CTLicenseManager;
import com.telradex.common.Convert;
import com.telradex.common.EnvironmentManager;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.Reticle.ABReticle;
import com.telradex.common.Reticle.Reticle;
import com.telradex.common.Reticle.ReticleView;
import com.telradex.common.Utilities;
import com.telradex.common.WeatherManager;
import com.telradex.common.auth.Firebase;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.devices.calypso.ABCalypsoDevice;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelDevice;
import com.telradex.common.bluetooth.devices.leica.ABLeicaDevice;
import com.telradex.common.bluetooth.devices.mil.ABMilDevice;
import com.telradex.common.bluetooth.devices.sigsauer.ABSigSauerDevice;
import com.telradex.common.bluetooth.devices.sord.ABSordDevice;
import com.telradex.common.bluetooth.devices.vectronix.ABVectronixRx;
import com.telradex.common.core.SolverService;
import com.telradex.common.environment.GPSTracker;
import com.telradex.common.environment.Weather;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.BTRecurringEvent;
import com.telradex.common.model.BluetoothBaseActivity;
import com.telradex.common.model.ConfidenceLevel;
import com.telradex.common.model.EDopeActivity;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;
import com.telradex.common.model.Solution;
import com.telradex.common.model.profile.Bullet;
import com.telradex.common.rangecard.CSVExport;
import com.telradex.common.rangecard.EmailExport;
import com.telradex.common.rangecard.RangecardColumn;
import com.telradex.common.rangecard.RangecardExport;
import com.telradex.common.rangecard.RangecardParameter;
import com.telradex.common.units.FieldFormatter;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

//this class holds common functions that any main activity of the app should present.  ex: toast
public abstract class ABMobileBaseActivity extends EDopeActivity implements SensorEventListener  {

    public static final boolean SPOTTER_ACTIVE = false;

    /**
     * Preference keys and broadcast action names are instance constants; methods here read and
     * write the keys through prefs, and baseReceiver matches DEVICE_LICENSE_LEVEL_CHANGE against
     * incoming actions.
     */
    public final String KEY_FIRST_LAUNCH = "KEY_FIRST_LAUNCH";
    public final String KEY_ALWAYS_SHOW_LANDING = "KEY_ALWAYS_SHOW_LANDING";
    public final String KEY_OPEN_PAGE = "KEY_OPEN_PAGE";
    public final String KEY_AMPLITUDE_OPT_IN = "KEY_AMPLITUDE_OPT_IN";
    public final String KEY_APP_UNITS = "APP_UNITS";
    public final String KEY_HOLD_PRECISE = "KEY_HOLD_PRECISE";
    public final String KEY_ST_VOICE = "KEY_ST_VOICE";
    public final String KEY_DID_RUN_PROFILE_UPGRADE = "KEY_DID_RUN_PROFILE_UPGRADE";
    public final String KEY_SIGN_ON = "KEY_SIGN_ON";
    public final String KEY_OPT_IN = "KEY_OPT_IN";
    public final String KEY_PROFILE_GUID = "KEY_PROFILE_GUID";
    public final String KEY_JWT = "KEY_JWT";
    public final String KEY_DUPLICATE_PROFILE = "KEY_DUPLICATE_PROFILE";

    public final String KEY_ADJ_ON = "KEY_ADJ_ON";
    public final String KEY_SD_ON = "KEY_SD_ON";
    public final String KEY_COR_ON = "KEY_COR_ON";
    public final String KEY_CONFIDENCE_LEVEL = "KEY_CONFIDENCE_LEVEL";
    public final String KEY_ALPHA_TARGETS = "KEY_ALPHA_TARGETS";
    public final String KEY_DID_SHOW_MENU_DIALOG = "KEY_DID_SHOW_MENU_DIALOG";
    public final String PREFS_RANGECARD_EMAIL = "PREFS_RANGECARD_EMAIL";

    public final String KEY_CHECKED_USE_MV_TEMP = "KEY_CHECKED_USE_MV_TEMP";
    public final String KEY_STOP_SHOWING_SOLVER_DEVICE_DOWNGRADE_CHANGE = "KEY_STOP_SHOWING_SOLVER_DEVICE_DOWNGRADE_CHANGE";

    public final String ACTION_TRIGGER_REFRESH = "ACTION_TRIGGER_REFRESH";
    public final String Speedtracker_RX_HANDLED = "Speedtracker_RX_HANDLED";
    public final String ST_STATUS_RECEIVED = "ST_STATUS_RECEIVED";
    public final String ST_MEASUREMENT_RECEIVED = "ST_MEASUREMENT_RECEIVED";
    public final String ST_MEASUREMENT_EXTRA_SHOT_SPEED = "ST_SHOT_SPEED";


    public final String KEY_RETICLE_MODE = "KEY_RETICLE_MODE";
    public final String DEVICE_LICENSE_LEVEL_CHANGE = "DEVICE_LICENSE_LEVEL_CHANGE";
    public final String KESTREL_DONE_RECEIVING = "KESTREL_DONE_RECEIVING";
    public final String KESTREL_SENT_COMMAND = "KESTREL_SENT_COMMAND";
    public final String KESTREL_DONE_SENDING = "KESTREL_DONE_SENDING";
    public final String KESTREL_PROFILE_RECEIVED = "KESTREL_PROFILE_RECEIVED";
    public final String KESTREL_WIND_RECEIVED = "KESTREL_WIND_RECEIVED";
    public final String CALYPSO_WIND_RECEIVED = "CALYPSO_WIND_RECEIVED";
    public final String CREATE_TARGETS_FOR_SECTOR = "CREATE_TARGETS_FOR_SECTOR";
    public final String ACTION_STREAM_URL_RECEIVED = "ACTION_STREAM_URL_RECEIVED";
    /**
     * Values stored under KEY_RETICLE_MODE. drawReticleDisplay treats RETICLE_MODE_SOLUTION, which
     * is also the default when nothing is stored, as plotting shots, and any other value as
     * drawing subtensions.
     */
    public final int RETICLE_MODE_SOLUTION = 0;
    public final int RETICLE_MODE_SUBTENSIONS = 1;

    public final int hapticFeedbackType = 1;
    public final String KEY_HAPTIC_FEEDBACK = "KEY_HAPTIC_FEEDBACK";
    public boolean isSingleShot = true;

    public ABMobileBaseActivity(int contentLayoutId) {
        super(contentLayoutId);
    }

    /**
     * Casts the Application to ABMobile; bindResources takes every shared manager from this
     * object, so the activity must run inside that application class or the cast throws
     * ClassCastException.
     */
    protected ABMobile app() {
        return ((ABMobile) getApplication());
    }

    // preferences
    protected PreferencesManager prefs;

    //managers
    protected GarminManager garminManager;
    protected LocalProfileManager profileManager;
    protected BulletLibrary bulletLibrary;
    protected WeatherManager weatherManager;
    protected EnvironmentManager environmentManager;
    protected SpeedtrackerManager speedtrackerManager;
    protected SigSauerManager sigSauerManager;
    protected AmplitudeManager amplitudeManager;
    protected OGProfileManager ogpm;
    protected DeviceManager deviceManager;
    protected LeicaManager leicaManager;
    protected SubscriptionManager subscriptionManager;
    protected MatchManager matchManager;
    protected ABSectorSelectorManager abSectorSelectorManager;
    protected CustomColumnsManager columnsManager;
    protected PodcastManager podcastManager;
    protected DeviceSyncManager deviceSyncManager;

    //wez summary
    public ABWezSummary wezSummary;

    //motion sensors
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Sensor barometer;
    SensorManager sensorManager;

    /**
     * Latest raw accelerometer and magnetometer readings. onSensorChanged computes orientation
     * only once both are non-null, so inclination and azimuth stay at 0 until each of the two
     * sensors has reported at least once.
     */
    public float[] gravity;
    public float[] geomagnetic;
    /**
     * Smoothed values in degrees written by onSensorChanged: inclination is the negated,
     * low-passed pitch, and azimuth is a heading kept in the range 0 to under 360.
     */
    public double inclination = 0;
    public double azimuth = 0;
    public double phonePressure = 0; //in inHG
    /**
     * Loaded from KEY_AMPLITUDE_OPT_IN in onCreate and rewritten by updateOptInStatus; onCreate
     * hands its negation to AmplitudeManager.
     */
    public Boolean hasOptedIn = Boolean.FALSE;
    public String user_email;

    /**
     * Read from KEY_FIRST_LAUNCH in onCreate, true when never stored; updateFirstLaunch stores
     * false, which this field only picks up on the next onCreate.
     */
    protected Boolean isFirstLaunch = true;
    /**
     * Current hit-probability confidence level, 0 to 3; setWezpHitConfidence keeps it and
     * confidence_array in step and persists the level.
     */
    public int wez_pHit_confidence = 1;
    public double[] confidence_array = new double[4];

    protected final String PAGE_HUD = "PAGE_HUD";
    protected final String PAGE_PROFILE_EDIT = "PAGE_PROFILE_EDIT";
    protected final String PAGE_DEVICES = "PAGE_DEVICES";
    protected final String PAGE_MAIN= "PAGE_MAIN";
    protected final String PAGE_MATCHES= "PAGE_MATCHES";
    protected final String PAGE_LEARN= "PAGE_LEARN";

    /**
     * Created in onCreate around displayABExternalWarning and invoked by baseReceiver on
     * ACTION_SIG_DEVICE_EXTERNAL_MODE. The receiver is only registered in onResume, which runs
     * after onCreate, so throttle is set by the time it is used.
     */
    ThrottledResponse throttle;

    //gps tracker
    public GPSTracker gpsTracker;

    // handles device, license and settings broadcasts while the activity is resumed
    protected BroadcastReceiver baseReceiver = new BroadcastReceiver() {
        // Each action is tested by its own if instead of an else chain; the action strings all
        // differ, so one broadcast runs at most one branch. Only the actions added to the filter
        // in onResume arrive here.
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_SIG_DEVICE_PROFILE_MISMATCH".equals(intent.getAction())) {
                Dialogs.create_error_dialog(ABMobileBaseActivity.this, "Profiles Not Synced",
                        "The selected profile on the connected device changed, but profiles are not synced. You may want to sync your profiles.",
                        null);
            }
            if ("GARMIN_DEVICE_LICENSE_LEVEL_CHANGED".equals(intent.getAction())) {
                displayGarminDialog();
            }
            // A license or solver change copies the device's solver level into the app setting and
            // saves it before refresh() redraws, so the screen shows the new level at once.
            if (intent.getAction().equals(DEVICE_LICENSE_LEVEL_CHANGE)
                    || intent.getAction().equals("com.ab.broadcast.SOLVER_CHANGED")) {
                Preferences.solver_level = DeviceData.device_solver_level;
                Preferences.instance.saveSettings();
                refresh();
            }
            // Losing the GATT connection turns wind streaming off and persists that setting.
            if (intent.getAction().equalsIgnoreCase("ACTION_GATT_DISCONNECTED")) {
                Preferences.stream_wind = false;
                Preferences.instance.saveSettings();
            }
            if (intent.getAction().equalsIgnoreCase("ACTION_SIG_DEVICE_EXTERNAL_MODE")) {
                throttle.invoke();
            }
            // Unit settings are copied from the receiver class's static unit fields only when the
            // active device has the brand tested here. The null check comes first, so an absent
            // device skips the branch instead of throwing.
            if (intent.getAction().equals("SETTINGS_RECEIVED") && BluetoothLeService.activeDevice != null
                    && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.VECTRONIX) {
                prefs.setTempUnits(ABVectronixRx.temperatureUnits);
                prefs.setRangeUnits(ABVectronixRx.distanceUnits);
                prefs.setPressureUnits(ABVectronixRx.pressureUnits);
                prefs.setEnergyUnits(ABVectronixRx.energyUnits);
                prefs.setWindSpeedUnits(ABVectronixRx.windSpeedUnits);
                prefs.setMVUnits(ABVectronixRx.velocityUnits);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bindResources must run first: it fills prefs, profileManager and the other managers that
        // every later step of onCreate reads.
        bindResources(ABMobileBaseActivity.this);

        // init_units and activateUnits are inherited. The flag is cleared before the call, so
        // units are activated once for each time the flag is set, not on every onCreate.
        if (init_units) {
            init_units = false;
            activateUnits();
        }

        bulletLibrary = ((ABMobile) getApplication()).bulletLibrary;

        // This replaces the WeatherManager made in bindResources with another one bound to this
        // activity; onResume later calls checkRefreshOnlineWeather on it.
        weatherManager =  new WeatherManager(this);
        environmentManager = new EnvironmentManager(this);

        //let the window draw the system bar backgrounds
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // OGProfileManager wraps the profileManager bound above, so it must be created after
        // bindResources.
        ogpm = new OGProfileManager(profileManager, this);

        //run the profile adjustment 'upgrader'
        if(!prefs.getPreferences().preferences().getBoolean(KEY_DID_RUN_PROFILE_UPGRADE, false)) {
            // The upgrader runs once per install. The flag is stored only after runProfileUpdater
            // returns, so if the updater throws, the next launch runs it again.
            ogpm.runProfileUpdater();
            prefs.putBoolean(KEY_DID_RUN_PROFILE_UPGRADE, true);
        }

        hasOptedIn = prefs.getPreferences().preferences().getBoolean(KEY_AMPLITUDE_OPT_IN, false);              // << ----- boolean (True/False) if user opted-in to share usage data
        // AmplitudeManager receives the negated opt-in, so a user who never opted in (the default
        // false) passes true.
        amplitudeManager = new AmplitudeManager(this, !hasOptedIn, prefs);

        isFirstLaunch = prefs.getPreferences().preferences().getBoolean(KEY_FIRST_LAUNCH, true);          // << ----- boolean (True/False) for checking if first time using App. Used to initiate onboarding flows, etc
        // The solver level is floored at 2: a stored 0 or 1 is raised to 2, and higher values are
        // kept.
        if (Preferences.solver_level < 2)
            Preferences.solver_level = 2;
        // corem.adj_on and corem.spin_on mirror the stored switches: 1 when on, 0 when off or never
        // stored.
        if (!prefs.getPreferences().preferences().getBoolean(KEY_ADJ_ON, false))
            ABCore.corem.adj_on = 00;
        else
            ABCore.corem.adj_on = 01;
        if (!prefs.getPreferences().preferences().getBoolean(KEY_SD_ON, false))
            ABCore.corem.spin_on = 00;
        else
            ABCore.corem.spin_on = 01;
        // Stored levels 0 to 3 are copied as they are; any other stored value matches no case and
        // leaves wez_pHit_confidence as it was, which is 1 while the field still holds its
        // initializer. When nothing is stored, the default is also 1.
        switch(prefs.getPreferences().preferences().getInt(KEY_CONFIDENCE_LEVEL, 1)) {
            case 0: wez_pHit_confidence = 0;
                break;
            case 1: wez_pHit_confidence = 1;
                break;
            case 2: wez_pHit_confidence = 2;
                break;
            case 3: wez_pHit_confidence = 3;
                break;
        }
        // Passing null means a stored level 3, the custom level, leaves confidence_array null,
        // while levels 0 to 2 load a preset array. The call also writes the level back to
        // preferences.
        setWezpHitConfidence(wez_pHit_confidence, null);

        // These overrides run after corem.adj_on and corem.spin_on were set above. For a license below
        // Elite, the cleared switches therefore only reach corem on a later onCreate.
        if (!CTLicenseManager.isABEliteOrGreater()) {
            //override prefs settings
            prefs.editPreferences().putBoolean(KEY_ADJ_ON, false).commit();
            prefs.editPreferences().putBoolean(KEY_SD_ON, false).commit();
            prefs.editPreferences().putBoolean(KEY_COR_ON, false).commit();
        }

        gpsTracker = new GPSTracker(this);

        //setup the motion sensors
       sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without that sensor. onResume hands whatever is
        // found here to registerListener, and hasPressureSensor reports whether a barometer was
        // found.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        // The muzzle-velocity temperature flag is filled in once, and only for users who are not
        // signed in. The check flag is stored afterwards either way, so a user who is signed in on
        // that first run never gets this pass.
        if (!Firebase.IsSignedIn() && !prefs.getBoolean(KEY_CHECKED_USE_MV_TEMP, false)) {

            List<Profile> profiles = LocalProfileManager.getProfiles();

            for(Profile profile : profiles) {

                // Every stored profile is cast to GunProfile. Profiles already carrying an
                // MVTEMP_ENABLED meta entry keep their setting; the others get useMVTemp set to
                // whatever hasMVTemp() reports.
                GunProfile gunProfile = (GunProfile) profile;

                if(!(gunProfile.meta.containsKey("MVTEMP_ENABLED"))) {
                    if(gunProfile.hasMVTemp())
                    {
                        gunProfile.setUseMVTemp(true);
                    }
                    else
                    {
                        gunProfile.setUseMVTemp(false);
                    }
                }
            }
        }

        prefs.putBoolean(KEY_CHECKED_USE_MV_TEMP, true);

        // baseReceiver calls throttle.invoke() for each ACTION_SIG_DEVICE_EXTERNAL_MODE broadcast.
        // How often the warning dialog actually appears is decided by ThrottledResponse and the
        // 300000 it is given here.
        throttle = new ThrottledResponse(300000, s -> {
            displayABExternalWarning();
        });

        //consolidate manual target settings
        if(wezSummary == null)
             wezSummary = new ABWezSummary(prefs,this);

    }

    /**
     * Builds the weather JSON from the latest device readings loaded by loadDeviceData, tagged
     * with the weather source chosen in preferences.
     */
    public JSONObject getWeatherJSON() {
        Environment environment = new Environment();
        environment.loadDeviceData();
        environment.WEATHERMODE = prefs.getPreferences().weather_source;
        return environment.toJSON();
    }

    @Override
    protected  void onStart() {
        super.onStart();
        // weatherPreferencesChanged runs on every start. The override below only delegates to the
        // superclass, so a subclass override of it is what actually gets called here.
        weatherPreferencesChanged();
    }

    /**
     * Per-instance flag: initBluetooth runs at most once per activity object, on its first
     * onResume, while the notification registration below repeats on every resume.
     */
    private boolean triedToInitBluetooth = false;

    @Override
    protected void onResume() {
        super.onResume();

        if(!triedToInitBluetooth) { //register BT if not already
            // btIsRequired is cleared before initBluetooth, so the inherited initialisation runs
            // with that flag false.
            BluetoothBaseActivity.btIsRequired = false;
            triedToInitBluetooth = true;
            initBluetooth();
        }

        registerForBluetoothNotifications();
        weatherManager.checkRefreshOnlineWeather();

        // The filter lists the same seven actions that baseReceiver tests, and an action left out
        // here never reaches onReceive. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
        // from being delivered.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SIG_DEVICE_PROFILE_MISMATCH");
        filter.addAction("GARMIN_DEVICE_LICENSE_LEVEL_CHANGED");
        filter.addAction("ACTION_GATT_DISCONNECTED");
        filter.addAction(DEVICE_LICENSE_LEVEL_CHANGE);
        filter.addAction("com.ab.broadcast.SOLVER_CHANGED");
        filter.addAction("ACTION_SIG_DEVICE_EXTERNAL_MODE");
        filter.addAction("SETTINGS_RECEIVED");
        registerReceiver(baseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // The stored expiration string, or the current time when none is stored, is handed over
        // before getPurchases runs.
        subscriptionManager.setExpirationDate(getSubscriptionExpirationDateString());
        subscriptionManager.getPurchases();
        autoConnect();

        // Listeners are registered again on every resume and are all removed in onPause by
        // unregisterListener(this), so sensor updates arrive only between those two callbacks.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, barometer, SensorManager.SENSOR_DELAY_UI);

        //toggle screen lock
        if(Preferences.screenLock) {
            // Applied on every resume, so a screenLock change made elsewhere takes effect when the
            // user comes back to this screen.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume; the two calls must stay balanced, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(baseReceiver);
        sensorManager.unregisterListener(this);
    }

    /**
     * Copies the shared managers and services from the application object into this activity's
     * fields; language and btService are inherited fields. It also loads the podcast list and
     * restores the saved rangefinder name and address into BluetoothLeService's static fields,
     * which become null when nothing was saved.
     */
    private void bindResources(Context _ctx) {

        prefs = app().preferencesManager;
        language = app().language;
        btService = app().btService;
        profileManager = app().profileManager;
        weatherManager = new WeatherManager(_ctx);
        speedtrackerManager = app().speedtrackerManager;
        sigSauerManager = app().sigSauerManager;
        garminManager = app().garminManager;
        deviceManager = app().deviceManager;
        leicaManager = app().leicaManager;
        subscriptionManager = app().subscriptionManager;
        deviceSyncManager = app().deviceSyncManager;
        matchManager = app().matchManager;
        abSectorSelectorManager = app().abSectorSelectorManager;
        columnsManager = app().columnsManager;
        podcastManager = app().podcastManager;
        podcastManager.loadPodcastList();

        BluetoothLeService.rangefinderName = prefs.preferences()
                .getString("ballisticsRangefinderName",null);
        BluetoothLeService.rangefinderAddress = prefs.preferences()
                .getString("ballisticsRangefinderAddress", null);
    }

    /**
     * True when either the rangefinder name or the address was saved. unpairDevice writes both
     * back as null, after which this returns false.
     */
    public boolean deviceDetailsSaved() {

        return ((prefs.preferences().getString
                ("ballisticsRangefinderName", null) != null)
                || ((prefs.preferences().getString(
                "ballisticsRangefinderAddress", null) != null)));
    }

    /**
     * The sync icon needs a saved device that neither the speed-tracker check nor isCalypso
     * matches, plus a live activeDevice. Brands with their own device class are cast to it and
     * must hold more than one profile; a device passing useNewComms always qualifies; any other
     * brand is asked getMaxProfiles with the device's solver level. Example: a device reporting
     * getMaxProfiles() of 1 gets no icon.
     */
    public boolean displaySyncIconInRecycler() {
        if(deviceDetailsSaved() && !speedtrackerManager.isSpeedtrackerDevice() &&
                !deviceManager.isCalypso(BluetoothLeService.rangefinderName))
        {
            if(BluetoothLeService.activeDevice != null) {

                if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL) {
                    return (((ABKestrelDevice) BluetoothLeService.activeDevice).getMaxProfiles() > 1);
                } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.SIG) {
                    return (((ABSigSauerDevice) BluetoothLeService.activeDevice).getMaxProfiles() > 1);
                } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.SORD) {
                    return (((ABSordDevice) BluetoothLeService.activeDevice).getMaxProfiles() > 1);
                } else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.LEICA) {
                    return (((ABLeicaDevice) BluetoothLeService.activeDevice).getMaxProfiles() > 1);
                } else if(garminManager.useNewComms(BluetoothLeService.rangefinderName)){
                    return true;
                }
                else if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.MIL) {
                    return (((ABMilDevice) BluetoothLeService.activeDevice).getMaxProfiles() > 1);
                }
                else {
                    return BluetoothLeService.activeDevice.getMaxProfiles(DeviceData.device_solver_level) > 1;
                }
            }
        }
        return false;
    }

    /**
     * Only the one brand constant tested here counts as wind-only; with no active device the
     * result is false.
     */
    public boolean isWindOnly() {

        if(BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.CALYPSO) {
            return true;
        }

        return false;
    }

    /**
     * The useNewComms check wins over everything after it. Otherwise the external view needs saved
     * device details and rules out speed trackers, wind-only devices and devices that
     * isCompatableGarminDevice() accepts.
     */
    public boolean canUseExternalView() {

        if(garminManager.useNewComms(BluetoothLeService.rangefinderName))
        {
            return true;
        }

        if(!(deviceDetailsSaved()) || speedtrackerManager.isSpeedtrackerDevice() || isWindOnly() || garminManager.isCompatableGarminDevice())
        {
            return false;
        }


        return true;
    }

    /**
     * As in canUseExternalView, useNewComms returns true first. Otherwise devices matched by
     * isCalypso, an active KESTREL-brand device or one accepted by isCompatableGarminDevice() are
     * refused, and everything else, including having no saved device, is allowed.
     */
    public boolean canUseRemoteView() {

        if(garminManager.useNewComms(BluetoothLeService.rangefinderName))
        {
            return true;
        }

        if(deviceManager.isCalypso(BluetoothLeService.rangefinderName) ||
                (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL)
                || garminManager.isCompatableGarminDevice())
        {
            return false;
        }

        return true;
    }

    /**
     * Checks run in order: no saved device, a device accepted by isCompatableGarminDevice() or a
     * speed tracker all give false. An active device of the three brands with their own class
     * reports hasSensors(), and any other case, including no active device, gives true.
     */
    public boolean canShowLrfSensors() {

        if(!deviceDetailsSaved()) {
            return false;
        }

        if(garminManager.isCompatableGarminDevice()) {
            return false;
        }

        if(speedtrackerManager.isSpeedtrackerDevice()) {
            return  false;
        }


        if(BluetoothLeService.activeDevice != null) {
            if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL) {
                return ((ABKestrelDevice) BluetoothLeService.activeDevice).hasSensors();
            } else if(BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.SORD) {
                return ((ABSordDevice)BluetoothLeService.activeDevice).hasSensors();
            } else if(BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.SIG) {
                return ((ABSigSauerDevice)BluetoothLeService.activeDevice).hasSensors();
            }
        }


        return true;
    }

    /**
     * Only an active KESTREL-brand device or a saved name that passes useNewComms can receive
     * targets; everything else returns false.
     */
    public boolean canReceiveTargets() {

        if(BluetoothLeService.activeDevice != null) {
            if (BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL) {
                return true;
            }
        }

        if(garminManager.useNewComms(BluetoothLeService.rangefinderName)) {
            return true;
        }

        return false;
    }

    /**
     * Gate read by the recurring heartbeat task: sendHeartbeat and resumeHeartbeat set it, and
     * pauseHeartbeat and flatlineHeartbeat clear it. While it is false the registered task keeps
     * firing but does nothing.
     */
    private boolean isHeartbeatActive;

    @Override
    protected void bluetoothDisconnected() {
        super.bluetoothDisconnected();

        // A disconnect ends the heartbeat through flatlineHeartbeat, but only when it was running.
        if(isHeartbeatActive) {
            isHeartbeatActive = false;
            flatlineHeartbeat();
        }
    }

    /**
     * Does nothing with the update; a subclass must override this to use the new weather.
     */
    @Override
    protected  void weatherUpdated(Weather weather) {
    }

    @Override
    protected  void weatherPreferencesChanged() {
        super.weatherPreferencesChanged();
    }


    @Override
    protected void bluetoothConnected() {
        super.bluetoothConnected();

        // btConnected is set before activeDevice is resolved. When the service has no activeDevice
        // yet and the saved name is one isCompatableGarminDevice accepts, the type from getDevice
        // becomes activeDevice, so the handleConnected and heartbeat steps below cover it too.
        BluetoothLeService.btConnected = true;

        if (BluetoothLeService.activeDevice == null) {
            if( garminManager.isCompatableGarminDevice(BluetoothLeService.rangefinderName)) {
                BluetoothLeService.activeDevice = garminManager.getDevice(BluetoothLeService.rangefinderName, BluetoothLeService.rangefinderAddress).type;
            }
        }

        // The heartbeat starts only when an activeDevice exists; a connection with no resolved
        // device gets neither handleConnected nor a heartbeat.
        if(BluetoothLeService.activeDevice != null) {
            BluetoothLeService.activeDevice.handleConnected();
            sendHeartbeat();
        }
    }

    //region motion sensor related

    public boolean hasPressureSensor() {
        // Reflects whether getDefaultSensor found a pressure sensor in onCreate; when it did not,
        // phonePressure stays 0.
        if(barometer != null) {
            return true;
        }

        return false;
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Readings are routed by sensor type: pressure is converted from the hPa the platform
        // reports to inHg, and the accelerometer and magnetometer arrays are kept for the
        // orientation step.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)  gravity = sensorEvent.values;
        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) geomagnetic = sensorEvent.values;
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PRESSURE) {

            phonePressure = Convert.hpa2inhg(sensorEvent.values[0]);
        }
        if (gravity != null && geomagnetic != null) {

            float[] R = new float[9];
            float[] I = new float[9];
            // When getRotationMatrix returns false, the previous inclination and azimuth are kept
            // unchanged.
            boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);

            if (success) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);
                // Example for the filter below: with inclination at 5 and a pitch reading of -20
                // degrees, the new value is (-20 * -0.1) + 0.9 * 5 = 2 + 4.5 = 6.5.
                double orientation_degree_y = (orientation[1] * 180.0 / Math.PI); //  z >= 0 ->> 90 to  -90 (elevation + or - in degrees)
                // low-pass filter: 10% new reading, 90% previous value
                inclination = (orientation_degree_y * -0.1) + (0.9 * inclination);
                // The heading is first mapped from -180..180 to 0..360, so -90 becomes 270. It
                // then moves 10% of the way toward the new reading along the shorter arc.
                double heading = (Math.toDegrees(orientation[0]) + 360) % 360;
                // Example: azimuth 350 and heading 10 give delta ((10 - 350 + 540) % 360) - 180 =
                // 20, so azimuth becomes (350 + 2 + 360) % 360 = 352 instead of swinging back
                // through 180. Because heading and azimuth both lie in 0 to under 360, the + 540
                // keeps the % operand non-negative.
                double delta = ((heading - azimuth + 540) % 360) - 180;
                azimuth = (azimuth + 0.1 * delta + 360) % 360;
            }
        }
    }

    //endregion



    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * A profile counts as custom when there is no library bullet, or when its diameter, weight or
     * length differs from the bullet's by more than 0.00001. Example: a bd of 0.308 against a
     * library 0.3080001 differs by 0.0000001, so that field still matches.
     */
    protected boolean isCustom(GunProfile profile, Bullet bullet) {

        if (bullet == null) {
            return true;
        } else if ((Math.abs(profile.bd - bullet.getBD())) > 0.00001) {
            return true;
        } else if ((Math.abs(profile.bw - bullet.getBW())) > 0.00001) {
            return true;
        } else if ((Math.abs(profile.bl - bullet.getBL())) > 0.00001) {
            return true;
        }

        return false;
    }

    /**
     * Stores the value under KEY_AMPLITUDE_OPT_IN, mirrors it in hasOptedIn and returns it.
     */
    public boolean updateOptInStatus(boolean value) {
        hasOptedIn = value;
        prefs.editPreferences().putBoolean(KEY_AMPLITUDE_OPT_IN, hasOptedIn).commit();
        return hasOptedIn;
    }

    public void updateFirstLaunch() {
        prefs.editPreferences().putBoolean(KEY_FIRST_LAUNCH, false).commit();
    }

    public void updateOpenPage(String value) {
        prefs.editPreferences().putString(KEY_OPEN_PAGE, value).commit();
    }
    /**
     * The default of 1 matches the default onCreate uses when it reads the level.
     */
    public void updateConfidenceLevel(int value) { prefs.editPreferences().putInt(KEY_CONFIDENCE_LEVEL, value).commit(); }
    public int getConfidenceLevel() { return prefs.preferences().getInt(KEY_CONFIDENCE_LEVEL, 1 ); }

    public boolean didShowMenuControl() {
        return prefs.preferences().getBoolean(KEY_DID_SHOW_MENU_DIALOG, false);
    }

    public void setDidShowMenuControl() {
        prefs.editPreferences().putBoolean(KEY_DID_SHOW_MENU_DIALOG, true).commit();
    }

    /**
     * After the superclass handles the notice, downloadUpdate is called through the application
     * object.
     */
    @Override
    protected void onReticleUpdateAvailable() {
        super.onReticleUpdateAvailable();
        ((ABMobile)getApplication()).rm.downloadUpdate();
    }

    /**
     * Shared method to draw a reticle image, from library parameters
     * For use either in HUD or Rangecard display
     */

    public void drawReticleDisplay(int reticle_id, ReticleView reticleView, GunProfile selectedProfile,  double profile_barrel_twist_mils, Solution shot, Environment retEnvironment)
    {
        // Single-shot form: it resolves the reticle by id and passes a null list, so the main
        // overload draws one unlabeled shot.
        drawReticleDisplay(((ABMobile) getApplication()).rm.getReticleByID(reticle_id), reticleView, selectedProfile, profile_barrel_twist_mils, shot, null, false, retEnvironment);
    }

    public void drawReticleDisplay(int reticle_id, ReticleView reticleView, GunProfile selectedProfile, List<Solution> solutions, boolean label_by_index, Environment retEnvironment)
    {
        // Multi-shot form: it passes a zero twist and a null shot, so the list supplies every
        // marker, and label_by_index chooses index labels over range labels.
        drawReticleDisplay(((ABMobile) getApplication()).rm.getReticleByID(reticle_id), reticleView, selectedProfile, 0, null, solutions, label_by_index, retEnvironment);
    }

    //solutions REQUIRES A CALC DE LA SOLUTION
    public void drawReticleDisplay(ABReticle current_reticle, ReticleView reticleView, GunProfile selectedProfile,  double profile_barrel_twist_mils, Solution shot, List<Solution> solutions, boolean label_by_index, Environment retEnvironment) {

        if (current_reticle == null)
            return; //return if we have no current reticle

        // The image is looked up by reticle id. When none is loaded the method does nothing
        // further, so the view keeps its previous drawing, just as for a null reticle.
        Bitmap reticleBit = ((ABMobile) getApplication()).rm.getReticleImage(current_reticle.getId());  // Bitmap to be used for reticle image

        if (reticleBit != null) {
            reticleView.reticle_x = current_reticle.getCenterx();  // Center point x (in pixels)
            reticleView.reticle_y = current_reticle.getCentery();  // Center point y
            reticleView.pixels_per_mil = current_reticle.getPpm();   // Reticle Pixels per Mil
            reticleView.subtensions_mils = current_reticle.getDropData().toArray(new Double[0]); // Reticle row elevations (in Mils)
            if (current_reticle.getYposData() == null)
                reticleView.subtensions_y = null;
            else
                reticleView.subtensions_y = current_reticle.getYposData().toArray(new Integer[0]); // yValue for text lines
            reticleView.range_units_is_yards = false;
            reticleView.setImage(reticleBit);

            // Zoom limits apply only when all three values exist. If any one is missing, all three
            // are cleared on the view and setCurrentMagnification is not called; the focal-plane
            // flag is tested by comparing it to 1.
            if (current_reticle.getMin_zoom() != null && current_reticle.getMax_zoom() != null &&
                    current_reticle.getBase_zoom() != null) {
                reticleView.min_zoom = current_reticle.getMin_zoom();
                reticleView.max_zoom = current_reticle.getMax_zoom();
                reticleView.base_zoom = current_reticle.getBase_zoom();
                reticleView.setCurrentMagnification(current_reticle.getBase_zoom(), current_reticle.isSecondFocalPlane()==1);
            } else {
                reticleView.min_zoom = null;
                reticleView.max_zoom = null;
                reticleView.base_zoom = null;
            }

            reticleView.enable_dialed_elevation = true;
            reticleView.setTextAlign(2);
            reticleView.setShotMarkerRadius(5);
            reticleView.setSubtensionMarkerRadius(5);
            reticleView.setEnableSupportLines(true);
            reticleView.setEnableTextLine(false);

            // clear and clearShots run before the null check below, so a call with neither a shot
            // nor solutions leaves a blank reticle instead of old markers.
            reticleView.clear(Reticle.isSecondFocalPlane(current_reticle)); //reset the graphic

            reticleView.clearShots();

            ArrayList<ReticleView.Shot> entered_shots = new ArrayList<>();

            // This return also comes before the reticle-mode check, so subtension mode needs a
            // shot or a list too.
            if((shot == null) && (solutions == null)) {
               return;
            }

            if(solutions == null) {
                // A zero twist sets elevation and windage to 0 on the caller's own Solution
                // object, so the marker is drawn at zero elevation and windage.
                if (profile_barrel_twist_mils == 0) {
                    shot.elevation = 0;
                    shot.windage = 0;
                }
                entered_shots.add(new ReticleView.Shot(shot.elevation, shot.windage, null));
            }
            else {
                for (Solution solution : solutions) {

                    // Index labels count from 1, using the position found by indexOf. With
                    // KEY_ALPHA_TARGETS on, Utilities.intToAlpha turns that number into the label;
                    // otherwise it is printed as a decimal. indexOf returns the first equal
                    // element, so two equal solutions share one label. Without index labels each
                    // marker shows its range through FieldFormatter.
                    if(label_by_index) {
                        boolean displayAlpha = prefs.preferences().getBoolean(KEY_ALPHA_TARGETS, false);
                        if(displayAlpha) {
                            entered_shots.add(new ReticleView.Shot(solution.elevation, solution.windage, Utilities.intToAlpha(solutions.indexOf(solution) + 1)));
                        }
                        else {

                            entered_shots.add(new ReticleView.Shot(solution.elevation, solution.windage, String.format(Locale.US, "%d", solutions.indexOf(solution) + 1)));
                        }
                    }

                    else {
                        entered_shots.add(new ReticleView.Shot(solution.elevation, solution.windage, FieldFormatter.Format(solution.range, 7)));
                    }
                }
            }

            reticleView.retEnvironment = retEnvironment;

            // Subtension mode ignores the shots built above and reads zh, zr and scopeUnits from
            // selectedProfile, so that argument must be non-null in this mode.
            int reticleMode = prefs.getInt(KEY_RETICLE_MODE, RETICLE_MODE_SOLUTION);
            if(reticleMode == RETICLE_MODE_SOLUTION) {
                reticleView.setScopeSFP(Reticle.isSecondFocalPlane(current_reticle));
                reticleView.drawShots(entered_shots);
            }
            else {
                reticleView.drawSubtensions(selectedProfile.zh,selectedProfile.zr, selectedProfile.scopeUnits);
            }
        }
    }

    /**
     * Levels other than 3 take a preset array from ConfidenceLevel; level 3 stores c_array as
     * given, which may be null. Every call persists the level under KEY_CONFIDENCE_LEVEL.
     */
    public void setWezpHitConfidence( int confidence, double[] c_array ){
        wez_pHit_confidence = confidence;

        // level 3 is the custom level and uses the supplied array
        if( wez_pHit_confidence != 3){
            confidence_array = ConfidenceLevel.getConfidenceLevelArray( confidence );
        } else {
            confidence_array = c_array;
        }
        updateConfidenceLevel(wez_pHit_confidence);
    }

    /**
     * Clears the sector's targets and refills it with five default targets computed from the
     * preference environment. An unknown sector id does nothing, and the refill saves the sector.
     */
    public void resetTargetsBySectorId(String sectorId) {
        ABTargetSector activeSector = abSectorSelectorManager.getSectorById(sectorId);

        if (activeSector != null) {
            activeSector.targets.clear();
            setDefaultTargets(activeSector);
        }
    }

    /**
     * Clears the four manual-override flags on every target of the sector, then saves the sector
     * and refreshes; the targets and their solutions are kept.
     */
    public void resetTargetsCustomBySectorId(String sectorId) {

        ABTargetSector activeSector = abSectorSelectorManager.getSectorById(sectorId);

        if (activeSector == null) {
            return;
        }

        for(GPSTarget target : activeSector.targets) {
            target.isManual = false;
            target.isManualEnv = false;
            target.isManualWez = false;
            target.isManualTarget = false;
        }
        abSectorSelectorManager.saveSector(activeSector);
        refresh();
    }

    //region target sector functions

    public void setDefaultTargets(Environment env) {

        //default to 5 targets in the active sector
        int targetNumber = 5;
        // Uses the given environment and whichever sector abSectorSelectorManager reports as
        // active.
        ABTargetSector activeSector = abSectorSelectorManager.getActiveSector();
        setDefaultTargets(env, targetNumber, activeSector);
    }

    public void setDefaultTargets(ABTargetSector sector) {

        // Loads the environment from preferences instead of taking it from the caller, then adds
        // five targets to the given sector.
        Environment env = new Environment();
        env.loadPreferences();

        setDefaultTargets(env, 5, sector);
    }

    /**
     * Appends targetNumber targets at ranges 100, 200 and so on up to 100 * targetNumber, each
     * solved with the active profile. Existing targets are not cleared, which is why
     * resetTargetsBySectorId clears them first. Example: targetNumber 5 yields ranges 100 to 500
     * with ids 1 to 5, since id is range / 100. A count of zero or less makes maxRange fall below
     * 100, so no target is added, but the sector is still saved.
     */
    public void setDefaultTargets(Environment env, int targetNumber, ABTargetSector activeSector) {

        int defaultRangeIncrement = 100;
        int maxRange = defaultRangeIncrement * targetNumber;
        GunProfile currentProfile = ((GunProfile) profileManager.getActive());

        for (int i = defaultRangeIncrement; i <= maxRange; i+=defaultRangeIncrement) {

            GPSTarget target = new GPSTarget(env);

            target.profile = currentProfile;
            target.solution = SolverService.CalculateBallistics(target.profile, i, env);
            target.setDate(LocalDateTime.now());
            // Default targets carry no position: coordinates and source azimuth are 0, and only
            // sourceDistance holds the range.
            target.targetLatitude = 0;
            target.targetLongitude = 0;
            target.sourceAzimuth =0;
            target.sourceDistance = i;
            target.sourceLatitude = 0;
            target.sourceLongitude = 0;
            int index = i / defaultRangeIncrement;
            target.id = index;

            // NaN solver results are replaced by 0 one field at a time, and elevation is also
            // zeroed when it is infinite, so no stored target holds NaN in these fields.
            if(Double.isNaN(target.solution.aerodynamicJump))
                target.solution.aerodynamicJump = 0;
            if(Double.isNaN(target.solution.spinDrift))
                target.solution.spinDrift = 0;
            if(Double.isNaN(target.solution.coriolisDrift))
                target.solution.coriolisDrift = 0;
            if(Double.isNaN(target.solution.coriolisDrop))
                target.solution.coriolisDrop = 0;
            if(Double.isNaN(target.solution.windage))
                target.solution.windage = 0;
            if(Double.isNaN(target.solution.windage2))
                target.solution.windage2 = 0;
            if(Double.isInfinite(target.solution.elevation) || Double.isNaN(target.solution.elevation))
                target.solution.elevation = 0;

            activeSector.targets.add(target);
        }

        abSectorSelectorManager.saveSector(activeSector);
    }

    //endregion

    //region Speedtracker Accessors

    //SPDTRKR
    public SpeedtrackerStatus getSpeedtrackerStatus() {
        // Returns the status object held on the application object.
        return ((ABMobile) getApplication()).st_status;
    }

    public void sendSpeedtrackerMagnitude(int magnitude) {
        ABMobile app = ((ABMobile) getApplication());
        app.cb.sendMagnitudeCommand(magnitude);
    }

    public void sendSpeedtrackerPowerCommand(int power) {
        ABMobile app = ((ABMobile) getApplication());
        app.cb.sendPowerCommand(power);
    }

    //endregion Speedtracker accessors

    public void cloudSync() {

        // Profile sync is skipped entirely when the user is not signed in.
        if(Firebase.IsSignedIn()) {
            ABMobile app = ((ABMobile) getApplication());
            app.syncProfiles();
        }
    }

    public void displayFeatureLimited(String title) {
        // Any option above 0 in the upgrade dialog leads to displaySubscriptionModal, which goes
        // through the promo check.
        Dialogs.create_need_to_upgrade_dialog(this, title, getString(R.string.upgrade_required_generic),(selected_opt)-> {
            if(selected_opt > 0)
                displaySubscriptionModal();
        } );
    }

    /**
     * The no-argument form goes straight to displaySubscriptionPromo, which chooses between the
     * promo dialog and the level-filtered list.
     */
    public void  displaySubscriptionModal() {
        displaySubscriptionPromo();
    }

    public void displaySubscriptionModal(int selectedLevel) {

        // buildFilters blanks filters as selectedLevel rises: level 1 clears 'elite' and level 2
        // or more clears both. When nothing matches, including when no products have loaded, an
        // error dialog appears instead of the list.
        List<ProductDetails> subs = filteredSubscriptions(buildFilters(selectedLevel));
        
        if(subs.isEmpty()) {
            Dialogs.create_error_dialog(this, "Subscription Error", "Unable to load subscriptions. Please check connection to Play Store and try again.","");
            return;
        }

        Dialogs.create_subscription_dialog(this, subs, new SubscriptionPurchaseCallback() {
            @Override
            public void launchPurchaseDialog(ProductDetails details, String appUserId) {
                subscriptionManager.launchPurchaseFlow(ABMobileBaseActivity.this, details, appUserId);
                // refresh() follows the launch call in the same callback.
                refresh();
            }

            @Override
            public void displayAllOptions() {

            }
        });
    }

    public boolean shouldShowDifferenceInLevelsDialog() {
        // Returns true until KEY_STOP_SHOWING_SOLVER_DEVICE_DOWNGRADE_CHANGE has been stored as
        // true.
        return !prefs.getBoolean(KEY_STOP_SHOWING_SOLVER_DEVICE_DOWNGRADE_CHANGE, false);
    }

    public boolean shouldDisplaySubscriptionPromo() {

        // Pro or higher never sees the promo; below that, promotionManager decides.
        if(CTLicenseManager.isABProOrGreater()) {
            return false;
        }

        return (app().promotionManager.shouldDisplayPromo());
    }

    public void displaySubscriptionPromo() {

        // Looks for a 'pro' product that carries an offer with id trial-yearly, skipping products
        // without offer details. The break leaves only the inner loop, so later products are still
        // scanned, which does not change the result.
        List<ProductDetails> subs = filteredSubscriptions(new String[] { "pro"});

        boolean hasPromo = false;

        for(ProductDetails sub : subs) {

            List<ProductDetails.SubscriptionOfferDetails> details = sub.getSubscriptionOfferDetails();

            if(details == null) {
                continue;
            }

            for(ProductDetails.SubscriptionOfferDetails detail : details) {
                if("trial-yearly".equals(detail.getOfferId())) {
                    hasPromo = true;
                    break;
                }
            }
        }

        // When such an offer exists, the promo dialog opens and its 'all options' path falls back
        // to the level-filtered modal; otherwise the modal opens directly at the current
        // subscription level.
        if(hasPromo) {
            Dialogs.display_promo_sub_uprgade(this, subs, new SubscriptionPurchaseCallback() {
                @Override
                public void launchPurchaseDialog(ProductDetails details, String appUserId) {
                    subscriptionManager.launchPurchaseFlow(ABMobileBaseActivity.this, details, appUserId);
                    refresh();
                }

                @Override
                public void displayAllOptions() {
                    displaySubscriptionModal(CTLicenseManager.getSubscriptionLevel(false));
                }
            });
        }
        else {
            displaySubscriptionModal(CTLicenseManager.getSubscriptionLevel(false));
        }
    }

    /**
     * The default filters keep products whose name contains 'elite' or 'pro'.
     */
    public List<ProductDetails> filteredSubscriptions()
    {
        String[] filters = new String[]{ "elite", "pro"};
        return filteredSubscriptions(filters);
    }

    /**
     * Matching is a case-insensitive substring test on the product name. Empty filters are
     * skipped, and a product that matches two filters is added once for each. A null or empty
     * product list gives an empty result.
     */
    public List<ProductDetails> filteredSubscriptions(String[] filters) {

        List<ProductDetails> filteredSubs = new ArrayList<>();

        List<ProductDetails> subs = subscriptionManager.getSubscriptionLevels();

        if(subs != null && !subs.isEmpty()) {
            for (ProductDetails sub : subs) {
                for(String filter : filters) {

                    if(filter.isEmpty()) {
                        continue;
                    }

                    if(sub.getName().toLowerCase().contains(filter.toLowerCase())) {
                        filteredSubs.add(sub);
                    }
                }
            }
        }

        return filteredSubs;
    }

    /**
     * Filters are blanked from the front as selectedLevel rises: 0 or below keeps elite and pro, 1
     * gives an empty string and pro, and 2 or more gives two empty strings, which
     * filteredSubscriptions reduces to an empty list.
     */
    public String[] buildFilters(int selectedLevel) {

        String[] filters = new String[]{ "elite", "pro"};

        if(selectedLevel <= 0) {
            return filters;
        }

        if(selectedLevel >= 1) {
            filters[0] = "";
        }


        if(selectedLevel >= 2) {
            filters[1] = "";
        }
        if(selectedLevel >= 3 && filters.length > 2) {
            filters[2] = "";
        }

        return filters;
    }
        
    /**
     * The pattern ends with a numeric zone offset; this one formatter instance is shared by the
     * expiration methods below.
     */
    private static final String DATE_FORMAT =  "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    public String getSubscriptionExpirationDateString() {
        // When nothing is stored under EXTRA_EXPIRATION_STRING, the current time formatted with
        // the same pattern is returned, so a missing date reads as expiring now.
        String defaultDateString = dateFormat.format(new Date());
        return prefs.getString("EXTRA_EXPIRATION_STRING", defaultDateString);
    }

    public Date getSubscriptionExpirationDate() {

        // Parsing falls back in three steps: the stored pattern first, then the deprecated
        // Date(String) parser, then the current time when both throw, so this never returns null.
        try {
            String dateString = getSubscriptionExpirationDateString();
            Date date = dateFormat.parse(dateString);
            return date;
        }
        catch (Exception ex) {
            try {
                String dateString = getSubscriptionExpirationDateString();
                Date date = new Date(dateString);
                return date;
            }
            catch (Exception ex2) {
                return new Date();
            }
        }
    }


    /**
     * baseReceiver reaches this through the throttle built in onCreate when the device reports
     * external mode.
     */
    public void displayABExternalWarning() {
        Dialogs.create_error_dialog(this, getString(R.string.abe_title), getString(R.string.abe_desc),"");
    }

    /**
     * Sets the flag and registers a recurring event named Heartbeat, with 5000 as its interval
     * argument. Each run does nothing while the flag is false. For the one brand checked here it
     * only checks the battery; for any other device it queues two events, and each one sends its
     * keep-alive only when the saved device is of its own kind.
     */
    public void sendHeartbeat() {
        isHeartbeatActive = true;
        BluetoothLeService.registerRecurringEvent(new BTRecurringEvent("Heartbeat", 5000) {
            @Override
            public void run() {
                if (isHeartbeatActive) {

                    if (BluetoothLeService.activeDevice != null &&
                            BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.CALYPSO) {
                        ((ABCalypsoDevice) BluetoothLeService.activeDevice).checkBattery();
                    } else {
                        BluetoothLeService.sendMessage(new BTEvent(":GO") {
                            @Override
                            public void run() {
                                // no_ack_counter is shared by both keep-alive branches, and each
                                // send adds one. Once it reaches 10, the next run calls
                                // flatlineHeartbeat instead of sending. Example: with the counter
                                // at 9, one more command goes out and the counter becomes 10.
                                if (deviceManager.isMILDevice(BluetoothLeService.rangefinderName)) {
                                    if (DeviceData.no_ack_counter < 10) {
                                        BluetoothLeService.mBluetoothLeService.sendCustomCommand(":GO\r", false);
                                        DeviceData.no_ack_counter++;
                                    } else {
                                        flatlineHeartbeat();
                                    }
                                }
                            }
                        });

                        BluetoothLeService.sendMessage(new BTEvent(":EG") {
                            @Override
                            public void run() {
                                // Same counter and limit as the :GO branch; the device check means
                                // each device receives only the command of its own kind.
                                if (sigSauerManager.isSigDevice(BluetoothLeService.rangefinderName)) {
                                    if (DeviceData.no_ack_counter < 10) {
                                        BluetoothLeService.mBluetoothLeService.sendCustomCommand(":EG,9E\r", false);
                                        DeviceData.no_ack_counter++;
                                    } else {
                                        flatlineHeartbeat();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * shutdownNow ends the scheduler permanently, since an ExecutorService that has been shut down
     * rejects later submissions; flatlineHeartbeat also clears the heartbeat flag.
     */
    private final ScheduledExecutorService scheduler= Executors.newScheduledThreadPool(1);
    public void flatlineHeartbeat() {
        isHeartbeatActive = false;
        scheduler.shutdownNow();
    }

    /**
     * Pause and resume only flip the flag. The recurring event stays registered, so
     * resumeHeartbeat restarts sending without registering anything new.
     */
    public void pauseHeartbeat() {
        isHeartbeatActive = false;
    }

    public void resumeHeartbeat() {
        isHeartbeatActive = true;
    }

    public void sendSettings() {
        ABMobile app = ((ABMobile) getApplication());
        app.sendSettings();
    }

    public void displayGarminDialog() {
        String title = "License Required";
        String text = getString(R.string.garmin_upgrade);
        String okButton = "Purchase";
        // Option 0 unpairs the device and broadcasts CANCELED_UPGRADE, option 1 opens the store
        // page, and any other value does nothing.
        Dialogs.create_confirmation_dialog(this, title, text, okButton, (selected_opt) -> {
            if(selected_opt == 0) {
                unpairDevice();
                Intent intent = new Intent("CANCELED_UPGRADE");
                sendBroadcast(intent);
            } else if (selected_opt == 1) {
                displayGarminUpgradeShop();
            }
        });
    }

    /**
     * Clears the saved device from preferences and from the service's static state. The stored
     * name and address become null, so deviceDetailsSaved is false afterwards, while the static
     * name and address become empty strings. The disconnect is issued before activeDevice is
     * dropped.
     */
    public void unpairDevice() {

        prefs.editPreferences().putString("ballisticsRangefinderName",null).commit();
        prefs.editPreferences().putString("ballisticsRangefinderAddress",null).commit();

        BluetoothLeService.mBluetoothLeService.disconnect();
        BluetoothLeService.activeBTDevice = null;
        BluetoothLeService.activeDevice = null;
        BluetoothLeService.rangefinderAddress = "";
        BluetoothLeService.rangefinderName = "";
    }

    /**
     * Removes the device from the connection history and saves the list straight away.
     */
    public void forgetDevice(BTDevice device) {

        app().bleHistoryManager.removeDevice(device);
        app().bleHistoryManager.saveDevices();
    }

    public void displayGarminUpgradeShop() {

        // The store page opens only while the saved device is one that isCompatableGarminDevice
        // accepts; otherwise nothing happens.
        if(garminManager.isCompatableGarminDevice(BluetoothLeService.rangefinderName))
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(garminManager.getStoreUrl()));
            startActivity(intent);
        }

    }

    public boolean isUpgradeableDevice() {
        return false;
    }

    public boolean isSigSauerDevice() {
        return true;
    }


    public String getBulletTextFromLibrary(GunProfile profile)
    {
        // With an ammo_id above 0 the bullet is fetched from the library. A custom match returns
        // only diameter and weight, and when dc is 10 it is reset to 0 and bc is replaced by the
        // library bullet's G1 value if one was found, which changes the caller's profile. A
        // non-custom match means the bullet exists, so its description leads the text.
        if(profile != null && profile.ammo_id > 0){
            Bullet bullet = bulletLibrary.getBulletByID(profile.ammo_id);

            if(isCustom(profile, bullet))
            {
                if(profile.dc == 10)
                {
                    profile.dc = 0;
                    if(bullet != null) {
                        profile.bc = bullet.getG1();
                    }
                }

                return FieldFormatter.Format(profile.bd, 1) + FieldFormatter.FormatUnits(1).toUpperCase() + " - " +
                        FieldFormatter.Format(profile.bw, 2) + FieldFormatter.FormatUnits(2).toUpperCase();
            }
            else
                return bullet.getDesc() + " - " + FieldFormatter.Format(bullet.getBD(), 1) +
                        FieldFormatter.FormatUnits(1).toUpperCase() + " - " + FieldFormatter.Format(bullet.getBW(), 2) +
                        FieldFormatter.FormatUnits(2).toUpperCase();
        }
        else if (profile != null)
        {
            // Without a library id the text starts with 'Custom Bullet'; a null profile returns
            // just that phrase.
            return "Custom Bullet - " + FieldFormatter.Format(profile.bd, 1) +
                    FieldFormatter.FormatUnits(1).toUpperCase() + " - " + FieldFormatter.Format(profile.bw, 2) +
                    FieldFormatter.FormatUnits(2).toUpperCase();
        }
        else
            return "Custom Bullet";
    }

    /**
     * Returns the library id of the bullet matching all three parameters, or -1 when none does.
     */
    public int findBullet(double bd, double bw, double bl) {

        Bullet bullet = bulletLibrary.getBulletByParams(bd, bw, bl);

        if(bullet != null) {
            return bullet.getID();
        }

        return  -1;
    }

    public boolean getHapticOn() {
        return prefs.getHapticFeedback();
    }

    public void setHapticStatus(boolean status) {
        prefs.setHapticFeedback(status);
    }

    /**
     * Haptic feedback fires only when the stored preference is on, using the VIRTUAL_KEY constant.
     */
    public void performTouchEvent(View targetView) {
        if (getHapticOn()) {
            targetView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    public void runFirebaseSigninForGrandfatheringCheck() {

        ABMobile app = ((ABMobile)getApplication());
        app.runFirebaseGrandfatherCheck();
    }

    public String getDeviceTypeText() {

        // The temporary BTDevice only carries the saved name into the speed-tracker check. Checks
        // run in order, so a speed tracker is called a chronograph even while another brand is
        // active, and anything unmatched is called a rangefinder.
        BTDevice tmpDevice = new BTDevice();
        tmpDevice.name = BluetoothLeService.rangefinderName;

        if(speedtrackerManager.isSpeedtrackerDevice(tmpDevice.name)) {
            return getString(R.string.device_type_chronograph);
        }
        else if(BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL) {
            return getString(R.string.kestrel_weathermeter);
        }
        else if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.CALYPSO) {
            return getString(R.string.device_type_wind_meter);
        }
        else if(garminManager.isCompatableGarminDevice()) {
            return  getString(R.string.device_type_watch);
        }

        return  getString(R.string.device_type_rangefinder);
    }

    public String getDeviceLevelString(boolean caps) {

        if(caps) {
            return getDeviceLevelString().toUpperCase();
        }

        return getDeviceLevelString();
    }

    public String getDeviceLevelString() {

        // Solver levels 5, 4, 3 and 2 map to named licenses; any other value, including 0, 1 or
        // above 5, shows as locked.
        if(DeviceData.device_solver_level == 5) {
            return getString(R.string.license_pro);
        }
        else if (DeviceData.device_solver_level == 4) {
            return getString(R.string.license_elite);
        }
        else if (DeviceData.device_solver_level == 3) {
            return getString(R.string.license_sport);
        }
        else if (DeviceData.device_solver_level == 2) {
            return getString(R.string.license_ua);
        }

        return getString(R.string.license_locked);
    }

    public String getSubscriptionLevelString(boolean caps) {
        String levelString = getSubscriptionLevelString();

        if(caps) {
            return levelString.toUpperCase();
        }

        return levelString;
    }

    public String getSubscriptionLevelString() {

        // Subscription levels 1 to 3 map to named tiers, and 0 or any other value falls back to
        // the base license text. getFirebaseSubscriptionLevel applies the same mapping to
        // firebase_level.
        if(Preferences.subscription_level == 1) {
            return getString(R.string.license_elite);
        }
        else if (Preferences.subscription_level == 2) {
            return getString(R.string.license_pro);
        }
        else if (Preferences.subscription_level == 3) {
            return getString(R.string.license_abx);
        }

        return getString(R.string.license_ua);
    }

    public String getFirebaseSubscriptionLevel() {
        if(Preferences.firebase_level == 1) {
            return getString(R.string.license_elite);
        }
        else if (Preferences.firebase_level == 2) {
            return getString(R.string.license_pro);
        }
        else if (Preferences.firebase_level == 3) {
            return getString(R.string.license_abx);
        }

        return getString(R.string.license_ua);
    }

    public String getLicenseLevel(boolean caps) {

        String levelString = null;

        // Only levels 5 and 4 have their own text; every other level, 3 included, uses the base
        // license string.
        switch (CTLicenseManager.getLicenseLevel()) {
            case 5:
                levelString = getString(R.string.license_pro);
                break;
            case 4:
                levelString = getString(R.string.license_elite);
                break;
            default:
                levelString = getString(R.string.license_ua);
                break;
        }

        if (caps) {
            levelString = levelString.toUpperCase();
        }

        return levelString;
    }

    /**
     * Shows an email prompt through runExternal, with the field prefilled from user_email, which
     * is taken from the signed-in account while it is still empty. On send, the trimmed text must
     * match Patterns.EMAIL_ADDRESS: a valid address is saved under PREFS_RANGECARD_EMAIL and the
     * export is emailed, while an invalid one only shows a toast. Cancel does nothing.
     */
    public void promptForUserEmailAddress(List<Solution> solutionList, boolean target_card) {

        runExternal(new Runnable() {
            @Override
            public void run() {

                final String PREFS_RANGECARD_EMAIL = "PREFS_RANGECARD_EMAIL";
                AlertDialog.Builder email_builder = new AlertDialog.Builder(ABMobileBaseActivity.this);
                email_builder.setTitle("Email Export");
                email_builder.setMessage(getResources().getString(R.string.hud_enter_email));
                LinearLayout lay = new LinearLayout(ABMobileBaseActivity.this);
                lay.setOrientation(LinearLayout.VERTICAL);
                lay.setGravity(Gravity.CENTER_HORIZONTAL);
                EditText input = new EditText(ABMobileBaseActivity.this);
                input.setSingleLine();
                input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                if(Firebase.IsSignedIn() && (user_email == null || user_email.isEmpty())) {
                    user_email = Firebase.GetUserEmail();
                }
                input.setText(user_email);
                lay.setPadding(50, 0, 50, 0);
                lay.addView(input);
                email_builder.setView(lay);
                email_builder.setPositiveButton(getResources().getString(R.string.hud_email_send), (dialogInterface, i) -> {
                    user_email = input.getText().toString().trim();
                    if (!TextUtils.isEmpty(user_email) && Patterns.EMAIL_ADDRESS.matcher(user_email).matches()) {
                        prefs.editPreferences().putString(PREFS_RANGECARD_EMAIL, user_email).commit();
                        GunProfile currentProfile = ((GunProfile) profileManager.getActive());

                        RangecardExport rangecard = buildExport(solutionList, target_card);

                        // parametersPerRow is a static setting assigned before the export is
                        // constructed, so it holds for every EmailExport created afterwards.
                        EmailExport.parametersPerRow = 3;
                        String rangecardTitle = String.format(getString(R.string.rangecard_email_title), currentProfile.bulletName(bulletLibrary));

                        // Target cards use their own title format; in both cases the bullet name
                        // comes from the active profile.
                        if(target_card) {
                            rangecardTitle = String.format(getString(R.string.targetcard_email_title), currentProfile.bulletName(bulletLibrary));
                        }

                        EmailExport export = new EmailExport(user_email, rangecardTitle, rangecard);
                        showExternalToast(getResources().getString(R.string.hud_emailing_target));
                        export.sendEmail();
                    } else {
                        showExternalToast(getResources().getString(R.string.hud_invalidemail));
                    }
                });
                email_builder.setNegativeButton(getResources().getString(R.string.hud_email_cancel), (dialogInterface, i) -> {
                });
                AlertDialog email_popup = email_builder.create();
                email_popup.show();

            }
        });
    }

    /**
     * PDF and PNG exports share buildExport, and both turn off the windspeed header before
     * generating.
     */
    public void exportPDF(List<Solution> solutionList, boolean target_card) {

        RangecardExport rangecard =  buildExport(solutionList, target_card);

        GraphicExport g = new GraphicExport(this, rangecard );
        g.drawWindspeedHeader = false;
        g.GeneratePDF();
    }

    public void exportPNG(List<Solution> solutionList, boolean target_card) {

        RangecardExport rangecard =  buildExport(solutionList, target_card);

        GraphicExport g = new GraphicExport(this, rangecard );
        g.drawWindspeedHeader = false;
        g.GeneratePNG();
    }

    public void exportCSV(List<Solution> solutionList, boolean target_card) {
        try {

            RangecardExport r = buildExport(solutionList, target_card);

            // Target cards carry no parameters, so the degree stripping only affects rangecard
            // exports. Any exception while building or writing the CSV is shown as a toast instead
            // of being thrown on.
            for(RangecardParameter p: r.parameters){
                //the degree symbol is removed from the units for the CSV output
                p.Unit = p.Unit.replace("°", "");
            }

            CSVExport rangecard = new CSVExport(this, r, prefs);
            rangecard.generateCSV("com.tellelio.appliedballistics.provider");

        } catch (Exception pe) {
            Utilities.showExternalToast(this, getString(R.string.error_exporting_csv));
        }
    }

    /**
     * Builds either a target card, with one row per target, 17 columns and no parameters, or a
     * rangecard, with 11 header parameters and 6 columns. The title falls back to 'Custom Bullet'
     * when the profile has no bullet name. Both paths overwrite the name field of the caller's
     * Solution objects.
     */
    public RangecardExport buildExport(List<Solution> solutionList, boolean target_card) {
        GunProfile currentProfile = ((GunProfile) profileManager.getActive());
        Environment environment = new Environment();
        environment.loadPreferences();

        RangecardExport rangecard = null;

        String rangecardTitle = "Custom Bullet";
        if(currentProfile.bulletName(bulletLibrary) != null)
            rangecardTitle = String.format(getString(R.string.rangecard_email_title), currentProfile.bulletName(bulletLibrary));

        if(target_card) {
            rangecard =  new RangecardExport(rangecardTitle, currentProfile, environment);

            rangecard.columns.add(new RangecardColumn("Target","name", 26));
            rangecard.columns.add(new RangecardColumn("Range","range", 7));
            rangecard.columns.add(new RangecardColumn("Elevation","elevation", 14));
            rangecard.columns.add(new RangecardColumn("Windage","windage", 15));
            rangecard.columns.add(new RangecardColumn("Windage 2","windage2", 15));
            rangecard.columns.add(new RangecardColumn("Velocity","velocity", 9));
            rangecard.columns.add(new RangecardColumn("Energy","energy", 16));
            rangecard.columns.add(new RangecardColumn("Profile", "pro", 26));

            //Bring over RangedEnvironment parameters
            rangecard.columns.add(new RangecardColumn(getString(R.string.rangecard_winddirection),"winddirection", 17));
            rangecard.columns.add(new RangecardColumn(getString(R.string.rangecard_windspeed),"windspeed1", 6));
            rangecard.columns.add(new RangecardColumn(getString(R.string.rangecard_windspeed2),"windspeed2", 6));
            rangecard.columns.add(new RangecardColumn(getString(R.string.rangecard_temperature),"temperature", 3));
            rangecard.columns.add(new RangecardColumn(getString(R.string.rangecard_pressure),"pressure", 10));
            rangecard.columns.add(new RangecardColumn(getString(R.string.rangecard_humidity),"humidity", 11));
            rangecard.columns.add(new RangecardColumn(getString(R.string.rangecard_azimuth),"azimuth", 25));
            rangecard.columns.add(new RangecardColumn(getString(R.string.rangecard_inclination),"inclination", 19));
            rangecard.columns.add(new RangecardColumn(getString(R.string.rangecard_latitude),"latitude",0));

            ArrayList<Solution> remappedSolutionList = new ArrayList<>();

            // Targets are renamed by position starting from 1, as numbers or, with
            // KEY_ALPHA_TARGETS set, as letters; the same Solution objects go into the new list.
            for (int i=0; i < solutionList.size(); i++) {

                Solution s = solutionList.get(i);

                //if pref is false, display number labels for targets
                boolean displayAlpha = prefs.getBoolean(KEY_ALPHA_TARGETS, false);
                if(displayAlpha) {
                    s.name = Utilities.intToAlpha(i+1);
                }
                else {
                    s.name = Integer.toString(i+1);
                }

                remappedSolutionList.add(s);
            }
            rangecard.solutionList = remappedSolutionList;


        } else {
            rangecard =  new RangecardExport(rangecardTitle, currentProfile, environment);

            // Muzzle velocity is taken at the preference temperature through getMV.
            rangecard.parameters.add(new RangecardParameter(getString(R.string.rangecard_muzzle),  FieldFormatter.Format(currentProfile.getMV(environment.temperature), 9), FieldFormatter.FormatUnits(9)));
            rangecard.parameters.add(new RangecardParameter(getString(R.string.rangecard_bulletweight), FieldFormatter.Format(currentProfile.bw, 2), FieldFormatter.FormatUnits(2)));
            rangecard.parameters.add(new RangecardParameter(getString(R.string.rangecard_bulletdiameter), FieldFormatter.Format(currentProfile.bd, 1), FieldFormatter.FormatUnits(1)));

            double bcLE = currentProfile.bc;
            int bcID = currentProfile.dc;

            rangecard.parameters.add(new RangecardParameter(getString(R.string.rangecard_ballisticcoefficient), FieldFormatter.Format(bcLE, 13), FieldFormatter.FormatUnits(13, bcID)));

            //Bring over RangedEnvironment parameters
            rangecard.parameters.add(new RangecardParameter(getString(R.string.rangecard_temperature),  FieldFormatter.Format(environment.temperature, 3), FieldFormatter.FormatUnits(3)));
            rangecard.parameters.add(new RangecardParameter(getString(R.string.rangecard_windspeed), FieldFormatter.Format(environment.windspeed, 6), FieldFormatter.FormatUnits(6)));
            rangecard.parameters.add(new RangecardParameter(getString(R.string.rangecard_windspeed2), FieldFormatter.Format(environment.windspeed2, 6), FieldFormatter.FormatUnits(6)));
            rangecard.parameters.add(new RangecardParameter(getString(R.string.rangecard_pressure), FieldFormatter.Format(environment.pressure, 10), FieldFormatter.FormatUnits(10)));
            rangecard.parameters.add(new RangecardParameter(getString(R.string.rangecard_inclination), FieldFormatter.Format(environment.inclination, 19), FieldFormatter.FormatUnits(19)));
            rangecard.parameters.add(new RangecardParameter(getString(R.string.rangecard_heading), FieldFormatter.Format(environment.azimuth, 25), FieldFormatter.FormatUnits(25)));
            rangecard.parameters.add(new RangecardParameter(getString(R.string.rangecard_winddirection), FieldFormatter.Format(environment.winddirection, 17), ""));

            // Fill in columns for rangecard
            rangecard.columns.add(new RangecardColumn("Range","range", 7));
            rangecard.columns.add(new RangecardColumn("Elevation","elevation", 14));
            rangecard.columns.add(new RangecardColumn("Windage","windage", 15));
            rangecard.columns.add(new RangecardColumn("Windage 2","windage2", 15));
            rangecard.columns.add(new RangecardColumn("Velocity","velocity", 9));
            rangecard.columns.add(new RangecardColumn("Energy","energy", 16));
            rangecard.solutionList = solutionList;

            // Every rangecard row gets the name 1, and a null pro becomes an empty string, so
            // neither field is null in the export.
            for(Solution solution : rangecard.solutionList) {
                solution.name = String.valueOf(1);
                if(solution.pro == null) {
                    solution.pro = "";
                }
            }
        }


        return rangecard;
    }

    /**
     * Fills a Solution from the latest readings in DeviceData: drop and elevation both take el,
     * windage takes ws1 and windage1 takes wd1, and every other correction is set to 0.
     */
    public Solution getDeviceSolution() {
        Solution deviceSolution = new Solution();

        deviceSolution.range = DeviceData.rng;
        deviceSolution.totalDrop = 0;
        deviceSolution.drop = DeviceData.el;
        deviceSolution.drift = 0;
        deviceSolution.elevation = DeviceData.el;
        deviceSolution.windage = DeviceData.ws1;
        deviceSolution.tof = DeviceData.lrf_tof;
        deviceSolution.velocity = DeviceData.lrf_velocity;
        deviceSolution.coriolisDrop = 0;
        deviceSolution.coriolisDrift = 0;
        deviceSolution.energy = DeviceData.energy;
        deviceSolution.aerodynamicJump = 0;
        deviceSolution.spinDrift = 0;
        deviceSolution.windage1 = DeviceData.wd1;
        deviceSolution.windage2 = 0;
        deviceSolution.mach = 0;
        deviceSolution.lead = 0;

        return deviceSolution;
    }

    /**
     * Stability thresholds: 1 or below is red, above 1 up to 1.5 is marginal, and above 1.5 is
     * green. Example: an sg of 1.2 gives the marginal color.
     */
    public int getSgColor(double sg) {
        if(sg <= 1) {
            return getColor(R.color.ab_red_60);
        }
        else if (sg <= 1.5) {
            return getColor(R.color.sg_marginal_stability);
        }

        return getColor(R.color.ab_green_60);
    }

    public String getTargetTypeText() {
        return  getTargetTypeText(Preferences.target_type);
    }

    /**
     * Indexes 1 to 7 map to target types; any other index, including 0, falls back to the same
     * text as 1.
     */
    public String getTargetTypeText(int index) {
        switch (index) {
            case 1:
                return getString(com.telradex.common.R.string.wezsettings_targettype_ipsc);
            case 2:
                return getString(com.telradex.common.R.string.wezsettings_targettype_rectangle);
            case 3:
                return getString(com.telradex.common.R.string.wezsettings_targettype_circle);
            case 4:
                return getString(com.telradex.common.R.string.wezsettings_targettype_prairiedog);
            case 5:
                return getString(com.telradex.common.R.string.wezsettings_targettype_coyote);
            case 6:
                return getString(com.telradex.common.R.string.wezsettings_targettype_deer);
            case 7:
                return getString(com.telradex.common.R.string.wezsettings_targettype_elk);
        }

        return getString(com.telradex.common.R.string.wezsettings_targettype_ipsc);
    }


    /**
     * The array order matches the wez_graph_type values 0 to 3 read by getWezGraphTypeText, so a
     * list position can be used as that value.
     */
    public String[] buildWezGraphOptions() {
        List<String> options = new ArrayList<>();

        options.add(getString(com.telradex.common.R.string.wezsettings_graphtype_shot_simulation));
        options.add(getString(com.telradex.common.R.string.wezsettings_graphtype_vertical_uncertainty));
        options.add(getString(com.telradex.common.R.string.wezsettings_graphtype_horizontal_uncertainty));
        options.add(getString(com.telradex.common.R.string.wezsettings_graphtype_probability_of_hit));

        return options.toArray(new String[]{});
    }

    public String getWezGraphTypeText() {

        // Values outside 0 to 3 show the same shot-simulation text as 0.
        switch(Preferences.wez_graph_type) {
            case 0:
                return getString(com.telradex.common.R.string.wezsettings_graphtype_shot_simulation);
            case 1:
                return getString(com.telradex.common.R.string.wezsettings_graphtype_vertical_uncertainty);
            case 2:
                return getString(com.telradex.common.R.string.wezsettings_graphtype_horizontal_uncertainty);
            case 3:
                return getString(com.telradex.common.R.string.wezsettings_graphtype_probability_of_hit);
        }

        return getString(com.telradex.common.R.string.wezsettings_graphtype_shot_simulation);
    }

    /**
     * Builds four sample matches constructed with 1 to 4, all with the same coordinates and with
     * the first match's id as every accountId, then hands them as one list to
     * matchManager.saveHistory.
     */
    public void createDefaultMatches() {
        List<ABMatch> matchHistory = new ArrayList<>();
        ABMatch m1 = new ABMatch(1);
        m1.accountId = m1.matchId;
        m1.name = "Wisco 1";
        m1.location = "Silver Springs";
        m1.lat = 40.00;
        m1.lon = 41.00;
        m1.description = "yeehaw shoot 1";
        m1.type = 1;

        ABMatch m2 = new ABMatch(2);
        m2.accountId = m1.matchId;
        m2.name = "UA Invitational";
        m2.location = "Radiator River";
        m2.lat = 40.00;
        m2.lon = 41.00;
        m2.description = "yeehaw shoot 2";
        m2.type = 2;

        ABMatch m3 = new ABMatch(3);
        m3.accountId = m1.matchId;
        m3.name = "Mobile Lab Slinger";
        m3.location = "Tall Tree Trail";
        m3.lat = 40.00;
        m3.lon = 41.00;
        m3.description = "yeehaw shoot 3";
        m3.type = 3;

        ABMatch m4 = new ABMatch(4);
        m4.accountId = m1.matchId;
        m4.name = "PRS National West";
        m4.location = "Blueberry Basin";
        m4.lat = 40.00;
        m4.lon = 41.00;
        m4.description = "yeehaw shoot 4";
        m4.type = 4;

       matchHistory.add(m1);
       matchHistory.add(m2);
       matchHistory.add(m3);
       matchHistory.add(m4);

       matchManager.saveHistory(matchHistory);
    }

    /**
     * True when the license is below Elite and five or more profiles exist; at Elite or above the
     * count is not checked. Example: four profiles on a lower license give false.
     */
    public boolean maxProfiles() {
        return !CTLicenseManager.isABEliteOrGreater() && LocalProfileManager.getProfiles().size() >= 5;
    }

    public void displayDeviceUpgrade() {
    }

    public String getUserManualUri() {
        return "https://docs.example/user-manual.pdf";
    }


}
