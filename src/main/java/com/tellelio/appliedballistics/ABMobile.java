/*
 * Application subclass that builds the app-wide managers and Bluetooth device handlers once per
 * process in onCreate, then keeps two repeating main-thread timers running: a cloud profile sync
 * and a power keep-alive for the speed tracker. Activities and receivers reach that state through
 * the static fields and the public manager fields. Speed tracker events go through the
 * SpeedtrackerCallback held in cb, which keeps the shared st_status and turns device events into
 * broadcast intents. During cloud sync, server Gun records are converted into local GunProfile
 * objects. Settings, environment and range pushes choose their send path from the brand of
 * BluetoothLeService.activeDevice.
 */
package com.tellelio.appliedballistics;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.tellelio.appliedballistics.callbacks.ABMobileCallback;
import com.tellelio.appliedballistics.callbacks.GarminCallback;
import com.tellelio.appliedballistics.callbacks.SpeedtrackerCallback;
import com.tellelio.appliedballistics.callbacks.SubscriptionManagerCallback;
import com.tellelio.appliedballistics.managers.ABSectorSelectorManager;
import com.tellelio.appliedballistics.managers.CustomColumnsManager;
import com.tellelio.appliedballistics.managers.DeviceManager;
import com.tellelio.appliedballistics.managers.DeviceSyncManager;
import com.tellelio.appliedballistics.managers.GarminManager;
import com.tellelio.appliedballistics.managers.LeicaManager;
import com.tellelio.appliedballistics.managers.MatchManager;
import com.tellelio.appliedballistics.managers.PodcastManager;
import com.tellelio.appliedballistics.managers.SigSauerManager;
import com.tellelio.appliedballistics.managers.SubscriptionManager;
import com.tellelio.appliedballistics.managers.ThemeManager;
import com.tellelio.appliedballistics.models.PromotionManager;
import com.tellelio.appliedballistics.rxhandlers.CalypsoRx;
import com.tellelio.appliedballistics.rxhandlers.GarminRx;
import com.tellelio.appliedballistics.rxhandlers.MilDeviceRx;
import com.tellelio.appliedballistics.rxhandlers.SigSauerRx;
import com.tellelio.appliedballistics.rxhandlers.SpeedTrackerRx;
import com.tellelio.appliedballistics.rxhandlers.Tactix8Rx;
import com.tellelio.appliedballistics.speedtracker.SpeedtrackerGattAttributes;
import com.tellelio.appliedballistics.speedtracker.SpeedtrackerManager;
import com.tellelio.appliedballistics.speedtracker.models.STShot;
import com.tellelio.appliedballistics.speedtracker.models.STStage;
import com.tellelio.appliedballistics.speedtracker.models.SpeedtrackerStatus;
import com.tellelio.appliedballistics.supportdevices.SpeedTrackerDevice;
import com.tellelio.appliedballistics.supportdevices.garmin.GarminAttributes;
import com.tellelio.appliedballistics.supportdevices.garmin.Tactix8Attributes;
import com.telradex.common.BLEHistoryManager;
import com.telradex.common.CloudSyncCallback;
import com.telradex.common.CloudSyncManager;
import com.telradex.common.EulaManager;
import com.telradex.common.GPSTargetManager;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Log;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.ProfileManager;
import com.telradex.common.ReticleManager;
import com.telradex.common.WeatherManager;
import com.telradex.common.auth.Firebase;
import com.telradex.common.bluetooth.BTServiceCommands;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.DeviceService;
import com.telradex.common.bluetooth.GattAttributes;
import com.telradex.common.bluetooth.devices.calypso.ABCalypsoAttributes;
import com.telradex.common.bluetooth.devices.calypso.ABCalypsoDevice;
import com.telradex.common.bluetooth.devices.daas.ABDaasDevice;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelDevice;
import com.telradex.common.bluetooth.devices.leica.ABLeicaDevice;
import com.telradex.common.bluetooth.devices.leica.ABLeicaRx;
import com.telradex.common.bluetooth.devices.mil.ABMilDevice;
import com.telradex.common.bluetooth.devices.sigsauer.ABSigSauerDevice;
import com.telradex.common.bluetooth.devices.sord.ABSordDevice;
import com.telradex.common.bluetooth.devices.vectronix.ABVectronixDevice;
import com.telradex.common.core.SolverService;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.CommonToolsApplication;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.LocaleBaseActivity;
import com.telradex.common.model.Profile;
import com.telradex.common.model.ProfileDeletedResponse;
import com.telradex.common.model.SyncMap;
import com.telradex.common.model.profile.Bullet;
import com.telradex.common.model.profile.Gun;
import com.telradex.common.model.profile.Sight;
import com.telradex.common.model.profile.Weapon;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class ABMobile extends CommonToolsApplication implements LifecycleObserver, SyncMap {

    /**
     * Shared speed tracker callback, assigned in onCreate before registerDevices passes it to
     * SpeedTrackerRx and used again by sendTestMeasurement, so both depend on onCreate having run.
     */
    public static SpeedtrackerCallback cb;
    public ReticleManager rm;
    /**
     * Application context captured in onCreate; the managers and device handlers built there
     * receive it, and bindResources reads it for PromotionManager.
     */
    private static Context context;
    /**
     * Filled by getVersionCode at the end of onCreate; stays 0 if the package lookup fails.
     */
    public static int version_code;
    public static GarminManager garminManager;
    public static GarminRx garminRxHandler;
    public static CalypsoRx calypsoRxHandler;
    public static Tactix8Rx tactix8Rx;
    public static ABLeicaRx leicaRxHandler;
    public static SigSauerRx sigSauerRxHandler;
    public static MilDeviceRx milRxHandler;
    public LeicaManager leicaManager;
    public PodcastManager podcastManager;
    public static SpeedTrackerRx speedtrackerRxHandler;
    public BLEHistoryManager bleHistoryManager = null;
    /**
     * Last status reported after a speed tracker connection; written through
     * cb.saveAfterConnection and read back through cb.getState and notifySpeedtrackerStatus.
     */
    public SpeedtrackerStatus st_status;
    public static SigSauerManager sigSauerManager;
    public static final String ACTION_STOPWATCH_UPDATED = "ACTION_STOPWATCH_UPDATED";
    public DeviceSyncManager deviceSyncManager;
    public CustomColumnsManager columnsManager;
    public GPSTargetManager gpsTargetManager = null;

    public MatchManager matchManager;
    public ABSectorSelectorManager abSectorSelectorManager;
    public final String ACTION_TRIGGER_REFRESH = "ACTION_TRIGGER_REFRESH";
    public WeatherManager weatherManager;
    public PromotionManager promotionManager;

    /**
     * Preference key for a one-time pass: while it reads true (the default), cloud sync turns on
     * MV temperature use for every profile that has MV temperature data, then sets it false.
     */
    private final String KEY_RUN_MV_TEMP_USAGE = "KEY_RUN_MV_TEMP_USAGE";

    /**
     * Set by the ON_START and ON_STOP process lifecycle callbacks below.
     */
    private static boolean isForeground = true;

    public CloudSyncManager csm;
    /**
     * Static so that getSortedSelectedProfiles and other static callers can read profiles without
     * an application instance; assigned early in onCreate because most managers built later take
     * it.
     */
    public static LocalProfileManager profileManager;
    public SpeedtrackerManager speedtrackerManager;
    public DeviceManager deviceManager;
    public SubscriptionManager subscriptionManager;

    /**
     * Order matters here: context and the profile manager are created before the managers that
     * take them, rm exists before registerDevices may call bindResources, and csm is assigned
     * before the sync timer started near the end first fires.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Pointed at this application again in onAppForegrounded.
        LocaleBaseActivity.rootApplication = this;

        SolverService.ADJUST_WIND = false;

        context = getApplicationContext();
        PreferencesManager pm = new PreferencesManager(this);

        new EulaManager(2, getString(R.string.eula_path), ABMobile.this);

        // Cleared before csm is built, because the CloudSyncManager constructor below receives
        // this value.
        ProfileManager.filterTags = "";

        // Registers this object so the @OnLifecycleEvent methods run on process-wide ON_START and
        // ON_STOP, not per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);


        profileManager = new LocalProfileManager(this, pm);
        // The toWebProfile delegate reads the csm field only when it is called, so it works only
        // once csm has been assigned further down in onCreate.
        profileManager.setSyncMap(new SyncMap() {
            @Override
            public Gun toWebProfile(Profile p) {
                return csm.toWebProfile(p);
            }

            @Override
            public Profile toLocalProfile(Gun g) {
                // Always null, and saveProfilesFromSync does nothing, so this map only supports
                // the local-to-web direction.
                return null;
            }

            @Override
            public void saveProfilesFromSync() {
            }
        });

        speedtrackerManager = new SpeedtrackerManager(context, profileManager, pm);
        // Asks for a ballistics refresh by sending the ACTION_BALLISTICS_DUMP broadcast instead of
        // calling receivers directly.
        sigSauerManager = new SigSauerManager(context, new ABMobileCallback() {
            @Override
            public void forceRefresh() {
                Intent busIntent = new Intent("ACTION_BALLISTICS_DUMP");
                sendBroadcast(busIntent);
            }
        });

        garminManager = new GarminManager(context);
        deviceManager = new DeviceManager(context, pm);

        leicaManager = new LeicaManager(context, new ABMobileCallback() {
            @Override
            public void forceRefresh() {
            }
        });
        podcastManager = new PodcastManager(context, pm);

        // Maps a store subscription onto the two preference levels and persists them, together
        // with the expiration date.
        subscriptionManager = new SubscriptionManager(this, new SubscriptionManagerCallback() {
            @Override
            public void setGrandfathered() {
                ABMobile.this.setSubscriptionGrandfathered();
            }

            @Override
            public void changeSubscriptionLevel(String expirationDate, String name) {
                // Defaults are set first so an unmatched name falls back to solver level 2 and
                // subscription level 0. The name is lowercased and "elite" is tested before "pro":
                // "Elite Pro" gives 4 and 1, "PRO Monthly" gives 4 and 2, and "Basic" keeps 2 and
                // 0.
                Preferences.solver_level = 2;
                Preferences.subscription_level = 0;
                if (name.toLowerCase().contains("elite")) {
                    Preferences.solver_level = 4;
                    Preferences.subscription_level = 1;
                } else if (name.toLowerCase().contains("pro")) {
                    Preferences.solver_level = 4;
                    Preferences.subscription_level = 2;
                }

                // Stored through saveSubscriptionExpirationDate under its own key, apart from the
                // Preferences fields saved on the next line.
                saveSubscriptionExpirationDate(expirationDate);

                Preferences.instance.saveSettings();
            }
        });

        deviceSyncManager = new DeviceSyncManager(this, pm, profileManager);
        matchManager = new MatchManager(this, pm);
        abSectorSelectorManager = new ABSectorSelectorManager(this, pm);
        columnsManager = new CustomColumnsManager(this, pm);

        // Each send method looks up the active device on every call and only logs when it is not a
        // SpeedTrackerDevice, so commands sent while disconnected are dropped, not queued.
        cb = new SpeedtrackerCallback() {
            @Override
            public SpeedtrackerStatus getState() {
                return st_status;
            }

            @Override
            public void saveAfterConnection(SpeedtrackerStatus st) {
                st_status = st;
            }

            @Override
            public void sendPowerCommand() {
                SpeedTrackerDevice device = getSpeedTrackerDevice();
                if (device != null) {
                    Log.d("speedtracker", "send power command");
                    device.sendSpeedtrackerPower();
                } else {
                    Log.d("speedtracker", "device null, no power command");
                }
            }

            @Override
            public void sendPowerCommand(int preference) {
                SpeedTrackerDevice device = getSpeedTrackerDevice();
                if (device != null) {
                    device.sendSpeedtrackerPower(preference);
                }
            }

            @Override
            public void sendMagnitudeCommand(int magnitude) {
                SpeedTrackerDevice device = getSpeedTrackerDevice();
                if (device != null) {
                    Log.d("speedtracker", "sending mag");
                    device.sendMagnitudeCommand(magnitude);
                } else {
                    Log.d("speedtracker", "Can't send mag, device is null");
                }
            }

            @Override
            public void sendPowerOff() {
                SpeedTrackerDevice device = getSpeedTrackerDevice();

                if (device != null) {
                    Log.d("speedtracker", "send power off");
                    device.sendSpeedtrackerPowerOff();
                } else {
                    Log.d("speedtracker", "ca't power off, device null");
                }
            }

            // The status is saved before the broadcast is sent, so receivers of ST_STATUS_RECEIVED
            // can read the saved status.
            @Override
            public void notifySpeedtrackerStatus() {
                Intent i = new Intent("ST_STATUS_RECEIVED");
                speedtrackerManager.saveStatus(st_status);
                sendBroadcast(i);
            }

            @Override
            public void broadcastMeasurement() {
                Intent i = new Intent("ST_MEASUREMENT_RECEIVED");
                sendBroadcast(i);
                Log.d("speedtracker", "broadcast send from ABMobile");
            }

            // Returns one more than the highest shot number in the profile's current stage, or 1
            // when the stage has no shots. The running value only rises. For shots numbered 1, 2,
            // 5 it goes 1 to 2, then to 3, then to 6, giving 6. For shots 5, 1 it gives 6 too.
            @Override
            public int getNextShotNumber(String profileId) {
                STStage stage = getCurrentStage(profileId);
                int largestNumber = 1;

                // Guards against both a null and an empty shot list. getCurrentStage must itself
                // return a non-null stage, because stage is dereferenced here.
                if (stage.shots != null && !stage.shots.isEmpty()) {
                    for (STShot shot : stage.shots) {
                        if (shot.number >= largestNumber)
                            largestNumber = shot.number + 1;
                    }

                    return largestNumber;
                }

                return 1;
            }

            @Override
            public GunProfile getProfile() {
                // A stage profile set on SpeedtrackerManager takes precedence over the profile
                // manager's active profile.
                if (SpeedtrackerManager.stageProfile == null)
                    return (GunProfile) profileManager.getActive();
                return SpeedtrackerManager.stageProfile;
            }

            @Override
            public void addShot(STShot shot, STStage stage, GunProfile profile) {
                speedtrackerManager.addShotToActiveStage(shot, stage, profile);
            }

            @Override
            public void saveSTStage(GunProfile profile, STStage stage) {
                speedtrackerManager.saveStage(profile, stage);
            }

            @Override
            public STStage getActiveStage(String profileId) {
                GunProfile gunProfile = (GunProfile) profileManager.getProfileByGUID(profileId);
                return speedtrackerManager.getActiveStage(gunProfile);
            }

            @Override
            public STStage getCurrentStage(String profileId) {
                GunProfile gunProfile = (GunProfile) profileManager.getProfileByGUID(profileId);
                return speedtrackerManager.getCurrentStage(gunProfile);
            }

            @Override
            public int getMaxVelo() {
                // Fixed velocity bounds; sendTestMeasurement keeps only detections between
                // getMinVelo and getMaxVelo inclusive.
                return 8000;
            }

            @Override
            public int getMinVelo() {
                return 300;
            }
        };

        // Added before any device connects. GattAttributes goes last, after the device-specific
        // attribute handlers.
        BluetoothLeService.gattHandlers.add(new GarminAttributes());
        BluetoothLeService.gattHandlers.add(new Tactix8Attributes());
        BluetoothLeService.gattHandlers.add(new SpeedtrackerGattAttributes());
        BluetoothLeService.gattHandlers.add(new GattAttributes());

        // Turned on before the CloudSyncManager is built on the next lines.
        profileManager.setLiveSync(true);

        Preferences.SOLVER_MINLEVEL = 2;

        rm = new ReticleManager(this);

        // Receives the profile list as it stands now; syncProfiles refreshes csm.profileList
        // before each background sync.
        csm = new CloudSyncManager(this, profileManager.getProfiles(), profileManager, ProfileManager.filterTags, new CloudSyncCallback() {
            @Override
            public void forceRefresh() {
                Intent busIntent = new Intent(ACTION_TRIGGER_REFRESH);
                sendBroadcast(busIntent);
            }

            @Override
            public void toLocalProfiles(List<Gun> gunList) {
                // Reloads the stored profiles first, so the deletion check and the GUID matching
                // below work on saved data and not on unsaved edits.
                profileManager.restoreProfiles();

                // Read once before the loop, so every profile in this sync sees the same value,
                // and the flag is only cleared at the end.
                boolean runMvUsage = preferencesManager.getBoolean(KEY_RUN_MV_TEMP_USAGE, true);


                // Collects the GUIDs of local profiles that appear nowhere in the server list. The
                // nested loop compares each local profile with every server Gun, so the cost grows
                // with the product of both list sizes.
                List<Profile> localProfiles = profileManager.getProfiles();
                List<String> DeletedGuids = new ArrayList<>();

                for (Profile profile : localProfiles) {
                    boolean local_profile_not_on_server = true;

                    for (Gun oProf : gunList) {
                        if (oProf.getGUID().equals(profile.guid)) {
                            local_profile_not_on_server = false;
                        }
                    }

                    if (local_profile_not_on_server) {
                        Log.d("Cloud Sync", String.format("%s was deleted on server... Remove local copy...", profile.pro));
                        DeletedGuids.add(profile.guid);
                    }
                }

                // A missing GUID only marks a candidate. Each removal waits for getIsDeleted to
                // confirm a server-side deletion in its callback, so a profile that is merely
                // absent from this list survives, and each confirmed removal saves the profiles
                // again.
                for (String delGuid : DeletedGuids) {
                    ProfileManager.instance.getIsDeleted(delGuid, new ProfileDeletedResponse() {
                        @Override
                        public void onReceive(boolean isDeleted) {
                            if (isDeleted) {
                                profileManager.removeLocalProfile(delGuid);
                                profileManager.saveProfiles();
                            }
                        }
                    });
                }

                // One exception anywhere in this loop stops the remaining Guns from being
                // converted and skips the final saveProfiles, leaving the profiles added or
                // updated so far saved only on a later save call.
                try {
                    for (Gun o : gunList) {
                        GunProfile p = new GunProfile();
                        String legacyTag = o.getLegacyTag();
                        // A record counts as legacy when its legacy tag is non-empty; a null or
                        // empty tag means the current format. This decides the drag model, scope
                        // units, correction factors, MV temperature and DSF handling below.
                        boolean legacy = (legacyTag != null && !legacyTag.isEmpty());
                        Sight dt = o.getSight();
                        Bullet b = o.getBullet();
                        Weapon w = o.getWeapon();

                        p.guid = o.getGUID();
                        p.profileId = o.getGunProfileID();
                        p.pro = o.getName();

                        p.bd = b.getBD();
                        p.bl = b.getBL();

                        p.bw = b.getBW();
                        p.bt = w.getBt();
                        p.sd = (int) w.getSd();

                        // Clears the tags and the legacy tag on the server Gun object itself after
                        // the legacy decision has been taken; the GunProfile being built is not
                        // affected.
                        o.setTags(null);
                        o.setLegacyTag(null);

                        p.ammo_id = b.getOriginalID();


                        // Current-format records copy the drag model number as it is.
                        if (!legacy) {
                            p.dc = b.getDC();

                            double[] DragCurveMach = b.getMACH();
                            double[] DragCurveCD = b.getCD();

                            // The drag curve is applied only when both the Mach and CD arrays hold
                            // at least GunProfile.DCPTS points; shorter arrays keep the profile's
                            // existing curve.
                            if (DragCurveMach.length >= GunProfile.DCPTS && DragCurveCD.length >= GunProfile.DCPTS) {
                                p.ApplyDragCurve(DragCurveCD, DragCurveMach);
                            }

                            p.bc = b.getBC();
                        } else {
                            // Legacy drag model numbers are remapped, and the Bullet is rewritten
                            // to match: 1 becomes 0, 7 becomes 1, and any other value, for example
                            // 3, becomes 10.
                            int tmpDC = b.getDC();
                            if(tmpDC==1) {
                                p.dc = 0;
                                b.setDC(0);
                            }
                            else if(tmpDC==7) {
                                p.dc = 1;
                                b.setDC(1);
                            }
                            else {
                                p.dc = 10;
                                b.setDC(10);
                            }

                            double[] DragCurveMach = b.getMACH();
                            double[] DragCurveCD = b.getCD();

                            if (DragCurveMach.length >= GunProfile.DCPTS && DragCurveCD.length >= GunProfile.DCPTS) {
                                p.ApplyDragCurve(DragCurveCD, DragCurveMach);
                            }

                            p.bc = b.getBC();
                        }

                        if (legacy) {
                            // Legacy scope unit codes are remapped: 0 becomes 2, 1 becomes 3, 2
                            // becomes 1. Any other code leaves scopeUnits at its GunProfile
                            // default.
                            int scp = dt.getEUnits();

                            if (scp == 0)
                                p.scopeUnits = 2;
                            else if (scp == 1)
                                p.scopeUnits = 3;
                            else if (scp == 2)
                                p.scopeUnits = 1;
                        } else {
                            p.scopeUnits = dt.getEUnits();
                        }

                        p.mv = w.getMv();
                        p.zr = w.getZr();

                        p.shi = dt.getShi();
                        p.dsf = o.getDsf();
                        p.vl = o.getVl();
                        p.mv_temp = w.getMv_temp();

                        p.zh = dt.getZh();
                        p.zo = dt.getZo();

                        p.pro_ammo = b.getDESCRIPTION();

                        if (legacy) {
                            // Legacy records take their vertical and horizontal scale factors from
                            // the elevation and windage correction factors; current records use
                            // the ssfV and ssfH fields.
                            p.ssfV = dt.getElevationCorrectionFactor();
                            p.ssfH = dt.getWindageCorrectionFactor();
                        } else {
                            p.ssfV = dt.getSsfV();
                            p.ssfH = dt.getSsfH();
                        }

                        p.notes = b.getNOTES();

                        p.zpress = w.getZeroPressure();
                        p.ztemp = w.getZeroTemperature();
                        p.zhum = w.getZeroHumidity();

                        p.sightinconditions = w.getEnableZeroAtmosphere();
                        p.notes = b.getNOTES();

                        if (legacy) {
                            // Builds a two-point MV temperature table from the legacy sensitivity,
                            // written into the table taken from the weapon a few lines up. Row 0
                            // holds temperatures and row 1 velocities. Powder temperature 59, mv
                            // 2800 and sensitivity 1.2 give (59, 2800) and (69, 2812). A
                            // sensitivity of zero or less, or a temperature outside -60 to 100,
                            // leaves the table as read.
                            if (b.getMVTempSensitivity() > 0 && b.getPowderTemp() >= -60 && b.getPowderTemp() <= 100) {
                                p.mv_temp[0][0] = b.getPowderTemp();
                                p.mv_temp[1][0] = p.mv;

                                p.mv_temp[0][1] = b.getPowderTemp() + 10;
                                p.mv_temp[1][1] = p.mv + (b.getMVTempSensitivity() * 10);
                            }
                        }

                        // legacy profiles carry their DSF table as bracketed, comma separated strings
                        if (legacy && b.getSSF() != null && !b.getSSF().isEmpty() && b.getSSFMach() != null && !b.getSSFMach().isEmpty()) {
                            // Both strings are fully parsed before anything is written, so a bad
                            // number in either one, including an empty segment such as the one in
                            // "1.0,,0.9", leaves dsf and vl as copied from the Gun. "[1.0,0.98]"
                            // parses to 1.0 and 0.98.
                            try {
                                String tmpDSF = b.getSSF().replace("[", "");
                                tmpDSF = tmpDSF.replace("]", "");
                                String[] TMPSSF = tmpDSF.split(",");

                                String tmpVL = b.getSSFMach().replace("[", "");
                                tmpVL = tmpVL.replace("]", "");
                                String[] TMPVL = tmpVL.split(",");

                                List<Double> tmpDSF_arr = new ArrayList<>();

                                for (String d : TMPSSF) {
                                    double tmp = Double.parseDouble(d);
                                    tmpDSF_arr.add(tmp);
                                }

                                List<Double> tmpVL_arr = new ArrayList<>();

                                for (String d : TMPVL) {
                                    double tmp = Double.parseDouble(d);
                                    tmpVL_arr.add(tmp);
                                }

                                // Values are written from index 0 up. If a parsed list is longer
                                // than the array, the index error is caught below after the
                                // leading entries have already been written.
                                for (int i = 0; i < tmpDSF_arr.size(); i++)
                                    p.dsf[i] = tmpDSF_arr.get(i);

                                for (int i = 0; i < tmpVL_arr.size(); i++)
                                    p.vl[i] = tmpVL_arr.get(i);
                            } catch (Exception x) {
                                Log.d("OGPROFILE", "DSF Error " + x.toString());
                                x.printStackTrace();
                            }

                        }

                        // A reticle ID that is not an integer is ignored and reticleID keeps its
                        // earlier value.
                        try {
                            if (dt.getReticleID() != null && !dt.getReticleID().isEmpty())
                                p.reticleID = Integer.parseInt(dt.getReticleID());
                        } catch (Exception ignored) {
                        }

                        // The extra field is a JSON object. Its "cdf" key is parsed into p.cdf and
                        // every other key is stored in p.meta as a string. A failure stops the
                        // loop, but keys stored before it stay.
                        try {
                            if(o.getExtra() != null && !o.getExtra().isEmpty()) {
                                JSONObject extraObj = new JSONObject(o.getExtra());
                                Iterator<String> iter = extraObj.keys();
                                while (iter.hasNext()) {
                                    String el = iter.next();
                                    String val = extraObj.get(el).toString();

                                    if(el.equals("cdf")) {
                                        p.cdf = Double.parseDouble(val);
                                    }
                                    else {
                                        p.meta.put(el, val);
                                    }
                                }
                            }
                        }
                        catch (Exception ignored){}

                        // On the first sync after the flag was set, every profile that has MV
                        // temperature data gets MV temperature use switched on.
                        if(runMvUsage) {
                            if (p.hasMVTemp())
                                p.setUseMVTemp(true);
                        }

                        // Matching is by GUID only: an existing local profile is updated in place,
                        // and anything else is added. Both paths skip sync so these writes are not
                        // sent back to the server.
                        Profile fullProfile = profileManager.getProfileByGUID(p.guid);

                        if (fullProfile != null) {
                            fullProfile.update(p);
                            profileManager.updateProfileWithoutSync(fullProfile);
                        }
                        else
                        {
                            profileManager.addProfileWithoutSync(p);
                        }
                    }

                    profileManager.saveProfiles();
                } catch (Exception e) {
                    Log.e("SyncError3", e);
                }

                // Runs even when the conversion loop threw, so the one-time MV temperature pass is
                // not retried on later syncs.
                if (runMvUsage)
                    preferencesManager.putBoolean(KEY_RUN_MV_TEMP_USAGE, false);
            }
        });

        // Both timers post to a Handler created on this thread, so their work runs on the main
        // thread.
        startCloudSyncHandler();
        startSpeedTrackerPowerHandler();

        Preferences.stream_wind = false;

        Preferences.instance.saveSettings();

        runFirebaseGrandfatherCheck();
        ThemeManager.applyTheme(Preferences.theme_mode);
        // Must run after rm is created, because it may call bindResources, which calls
        // rm.checkForUpdate.
        registerDevices();

        // Called only for its side effect of filling version_code.
        getVersionCode();
    }

    private void checkLocalProfilesNotInWeb(List<Gun> profiles){
        for (Profile localProfile: LocalProfileManager.getProfiles()) {
            Gun match = profiles.stream().filter(s-> s.getGUID().equals(localProfile.guid)).findAny().orElse(null);
            if(match == null){
                profileManager.removeProfile(localProfile.guid);
            }
        }
        profileManager.saveProfiles();
    }

    /**
     * Grants grandfathered access to a signed-in user whose account creation time is before the
     * start of the fixed year, month and day below. Midnight is taken in the device's default time
     * zone, so the cutoff instant shifts with that zone.
     */
    public void runFirebaseGrandfatherCheck() {
        int year = 2024;
        int monthValue = 12;
        int dayOfMonth = 4;

        ZoneId zoneId = ZoneId.systemDefault();
        long firestoreTimestamp = LocalDate.of(year, monthValue, dayOfMonth).atStartOfDay(zoneId).toInstant().toEpochMilli();

        if(Firebase.IsSignedIn() && Firebase.GetUserCreation() < firestoreTimestamp) {
            setSubscriptionGrandfathered();
        }
    }

    /**
     * Raises solver_level to at least 4 without lowering a higher value: 2 becomes 4 and 5 stays
     * 5. It then sets subscription level 1 and saves.
     */
    public void setSubscriptionGrandfathered(){
        if(Preferences.solver_level < 4)
            Preferences.solver_level = 4;

        Preferences.subscription_level = 1;
        Preferences.instance.saveSettings();
    }

    @Override
    public void activateUnits() {

    }

    @Override
    public Locale loadLocale(String language) {
        return null;
    }

    /**
     * super.bindResources runs first because the managers created here use preferencesManager and
     * statsManager, and rm must already exist for checkForUpdate.
     */
    @Override
    public void bindResources(Context ctx) {
        super.bindResources(ctx);

        rm.checkForUpdate();

        bleHistoryManager = new BLEHistoryManager(ctx, preferencesManager);
        promotionManager = new PromotionManager(statsManager, ABMobile.context);
    }

    @Override
    public Gun toWebProfile(Profile profile) {
        return null;
    }

    @Override
    public Profile toLocalProfile(Gun i) {
        return null;
    }

    @Override
    public void saveProfilesFromSync() {

    }

    private void registerDevices() {
        // ABLeicaDevice below takes preferencesManager, so resources are bound here if that has
        // not happened yet.
        if (preferencesManager == null) {
            bindResources(ABMobile.this);
        }

        // Each handler gets its own numeric ID, 1000 through 7000, and three name strings, in the
        // registry used by BluetoothLeService.
        BluetoothLeService.registry.registerHandler(new ABKestrelDevice(context, 1000, "KESTREL", "KESTREL", "KESTREL"));
        BluetoothLeService.registry.registerHandler(new ABSordDevice(context, 2000, "SORD", "SORD", "SORD"));
        BluetoothLeService.registry.registerHandler(new ABSigSauerDevice(context, 3000, "SIG", "SIGSAUER", "SIG"));
        BluetoothLeService.registry.registerHandler(new ABMilDevice(context, 4000, "MIL", "MIL", "MIL"));
        BluetoothLeService.registry.registerHandler(new ABLeicaDevice(context, 5000, "LEICA", "LEICA", "LEICA", preferencesManager));
        BluetoothLeService.registry.registerHandler(new ABDaasDevice(context, 6000, "DAAS", "DAAS", "DAAS"));
        BluetoothLeService.registry.registerHandler(new ABVectronixDevice(context, 7000, "VSS", "Vectronix", "VectorX"));

        // Uses cb, so registerDevices must run after cb is assigned in onCreate.
        speedtrackerRxHandler = new SpeedTrackerRx(context, cb);
        // A device solver level below 2, other than -1 or -2, shows the upgrade prompt and leaves
        // Preferences unchanged. For example, 1 prompts, while -1, -2 or 3 copy solverLevel into
        // Preferences and save it. The same callback is shared by GarminRx and Tactix8Rx.
        GarminCallback garminCallback = new GarminCallback() {
            @Override
            public void licenseLevelChanged(int solverLevel) {
                if (DeviceData.device_solver_level != -1 && DeviceData.device_solver_level != -2 && DeviceData.device_solver_level < 2) {
                    garminManager.displayPurchaseUpgradeRequired();
                }
                else {
                    Preferences.solver_level = solverLevel;
                    Preferences.instance.saveSettings();
                }
            }
        };

        garminRxHandler = new GarminRx(context, garminCallback);
        tactix8Rx = new Tactix8Rx(context, garminCallback);
        calypsoRxHandler = new CalypsoRx(context);

        // The speed tracker entry carries its own SpeedtrackerGattAttributes, and the Calypso
        // entry wraps calypsoRxHandler, so that handler must be created first.
        DeviceService.addDevice(new ABSupportedDevice(1, "TELRADEX", "DFU", null));
        DeviceService.addDevice(new SpeedTrackerDevice(1, "B-SEEKER", "B-SEEKER", null, 4, ABSupportedDevice.deviceBrandList.Speedtracker, new SpeedtrackerGattAttributes()));
        DeviceService.addDevice(new ABCalypsoDevice(1, "WDOT", "WDOT", null, 8, ABSupportedDevice.deviceBrandList.CALYPSO, new ABCalypsoAttributes(calypsoRxHandler)));

        addMilDevices();
    }

    private void addMilDevices() {
    }

    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        super.onAppForegrounded();
        isForeground = true;
        LocaleBaseActivity.rootApplication = this;
    }

    /**
     * Stops the stats manager and marks the process as background. The background handling is
     * skipped while a SpeedTrackerDevice is the active Bluetooth device.
     */
    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        if (statsManager != null) statsManager.Stop();
        isForeground = false;

        if(getSpeedTrackerDevice() == null)
            handleAppWentToBackground();
    }

    /**
     * First runs one second after onCreate and then reschedules itself every 180000 ms (three
     * minutes) for the life of the process. It keeps rescheduling while signed out, so sync starts
     * on the next tick after sign-in.
     */
    private void startCloudSyncHandler() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Firebase.IsSignedIn())
                    syncProfiles();

                h.postDelayed(this, 1000 * 60 * 3);
            }
        }, 1000);
    }

    /**
     * Gives csm the current profile list before each background sync, so profiles added since
     * construction are included.
     */
    public void syncProfiles() {
        csm.profileList = profileManager.getProfiles();
        csm.autoSyncInBackground();
    }

    /**
     * Keeps only profiles whose shouldSync flag is set, casting each profile to GunProfile.
     * Sorting by natural order happens only for two or more items, so an empty or one-item list is
     * returned as built.
     */
    public static List<GunProfile> getSortedSelectedProfiles() {
        List<Profile> profiles = profileManager.getProfiles();
        List<GunProfile> selected = new ArrayList<>();

        for (Profile o : profiles) {
            GunProfile p = (GunProfile) o;
            if (p.shouldSync) {
                selected.add(p);
            }
        }

        if (selected.size() >= 2) {
            return selected.stream().sorted().collect(Collectors.toList());
        }
        else
        {
            return selected;
        }
    }

    /**
     * Every 10000 ms, starting one second after onCreate, resends the power command while
     * Bluetooth and the speed tracker are both reported connected and the active device is a
     * SpeedTrackerDevice.
     */
    private void startSpeedTrackerPowerHandler() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BluetoothLeService.btConnected) {
                    if (BluetoothLeService.isSpeedtrackerConnected) {
                        SpeedTrackerDevice s = getSpeedTrackerDevice();
                        if (s != null) {
                            s.sendSpeedtrackerPower();
                        }
                    }
                }
                h.postDelayed(this, 1000 * 10);
            }
        }, 1000);
    }

    /**
     * The instanceof test also covers a null active device. Any other device type yields null,
     * which the callers treat as not connected.
     */
    public SpeedTrackerDevice getSpeedTrackerDevice() {
        if (BluetoothLeService.activeDevice != null && (BluetoothLeService.activeDevice instanceof SpeedTrackerDevice)) {
            return (SpeedTrackerDevice) BluetoothLeService.activeDevice;
        }
        return null;
    }

    /**
     * Builds a simulated shot from random numbers and sends it through the same callback path as a
     * real measurement: shot statistics, shot number, add, stage statistics, save, then the
     * ST_MEASUREMENT_RECEIVED broadcast.
     */
    public void sendTestMeasurement() {
        GunProfile profile = cb.getProfile();
        STStage stage = cb.getCurrentStage(profile.guid);

        Random rn = new Random();

        // nextInt(40) gives 0 to 39, so the detection count is 20 to 59.
        int sample = rn.nextInt(40) + 20;

        if (profile != null && stage != null) {
            // 1050 plus up to 500 gives a velocity in [1050, 1550), always inside the 300 to 8000
            // bounds from cb, so every pass of the loop adds the same value.
            double velo_avg = 1050 + (rn.nextDouble() * 500);

            STShot shot = new STShot();

            while (sample > 0) {
                if (velo_avg >= cb.getMinVelo() && velo_avg <= cb.getMaxVelo()) {
                    shot.detections.add(velo_avg);
                }
                sample--;
            }

            // Fixed window of 1000 to 2200 set before updateStatistics runs on the shot.
            shot.min = 1000.0;
            shot.max = 2200.0;

            shot.updateStatistics(profile);
            shot.number = cb.getNextShotNumber(profile.guid);
            cb.addShot(shot, stage, profile);

            stage.updateStatistics();

            cb.saveSTStage(profile, stage);

            Log.d("speedtracker", String.format(Locale.US, "abmobile shots: %d", stage.shots.size()));
        }
        // Broadcast even when no profile or stage was found, so listeners refresh either way.
        cb.broadcastMeasurement();
    }

    public static void setLeicaRegionCustom() {
        // The brand is checked before the cast to ABLeicaDevice; with no active device, or another
        // brand, nothing is sent.
        if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.LEICA) {
            ((ABLeicaDevice) BluetoothLeService.activeDevice).setCustomRegion();
        }
    }

    /**
     * The branch is chosen by manager checks first and then by the active device's brand before
     * casting. A SIG or Leica manager match whose active device has another brand sends nothing.
     * Garmin-compatible and speed tracker devices get nothing, and every other connected device
     * gets the generic rangefinder settings. Any exception is swallowed.
     */
    public void sendSettings() {
        try {
            if (BluetoothLeService.mBluetoothLeService != null && BluetoothLeService.mBluetoothLeService.isConnected()) {

                if (sigSauerManager.isSigDevice()) {
                    if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.SIG) {
                        ((ABSigSauerDevice) BluetoothLeService.activeDevice).sendSettings();
                    }
                } else if (leicaManager.isLeicaDevice()) {
                    if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.LEICA) {
                        ((ABLeicaDevice) BluetoothLeService.activeDevice).sendSettings();
                    }
                } else if (garminManager.isCompatableGarminDevice() || speedtrackerManager.isSpeedtrackerDevice()) {

                } else
                    BluetoothLeService.mBluetoothLeService.sendRangefinderSettings();
            }
        } catch (Exception ignored) {
        }
    }

    public void sendLatitude() {
        sendLatitude(Preferences.latitude);
    }

    /**
     * Sent only while the service exists and Bluetooth is flagged connected; otherwise the
     * latitude is dropped.
     */
    public void sendLatitude(double latitude) {
        if (BluetoothLeService.mBluetoothLeService != null && BluetoothLeService.btConnected) {
            new BTServiceCommands(BluetoothLeService.mBluetoothLeService).sendLatitude(latitude);
        }
    }

    /**
     * Dispatches on the active device's brand. SIG gets the environment plus a temperature
     * override, Vectronix gets the three override flags, and Kestrel gets the environment with all
     * three flags true. Any other device goes through the generic service path, and latitude is
     * sent separately only when the device does not use the new comms for the rangefinder name.
     */
    public void pushEnvironment(GunProfile profile, Environment environment) {
        try {
            if (BluetoothLeService.mBluetoothLeService != null && BluetoothLeService.btConnected) {

                if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.SIG) {
                    ABSigSauerDevice sigSauerDevice = (ABSigSauerDevice) BluetoothLeService.activeDevice;

                    sigSauerDevice.sendEnvironment(profile, environment);
                    sigSauerDevice.sendTempOverride(environment.temperature, deviceManager.overrideTemperature());


                } else if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.VECTRONIX) {

                    ABVectronixDevice vectronixDevice = (ABVectronixDevice) BluetoothLeService.activeDevice;

                    vectronixDevice.sendSettings(environment, deviceManager.overrideTemperature(), deviceManager.overridePressure(), deviceManager.overrideHumidity());

                } else if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL) {
                    ABKestrelDevice kestrelDevice = (ABKestrelDevice) BluetoothLeService.activeDevice;

                    kestrelDevice.sendEnvironment(environment,true, true, true);


                } else {
                    BluetoothLeService.mBluetoothLeService.sendEnvironment(environment, deviceManager.overrideTemperature(), deviceManager.overridePressure(), deviceManager.overrideHumidity());


                    if (!garminManager.useNewComms(BluetoothLeService.rangefinderName)) {
                        sendLatitude(environment.latitude);
                    }
                }
            }
        } catch (Exception r) {
            r.printStackTrace();
        }
    }

    /**
     * Only the KESTREL brand receives a range. Other devices, or a missing connection, make this a
     * no-op, and exceptions are only printed.
     */
    public void sendRange(double range) {
        try {
            if (BluetoothLeService.mBluetoothLeService != null && BluetoothLeService.btConnected) {
                if (BluetoothLeService.activeDevice != null && BluetoothLeService.activeDevice.deviceBrand == ABSupportedDevice.deviceBrandList.KESTREL) {
                    ABKestrelDevice kestrelDevice = (ABKestrelDevice) BluetoothLeService.activeDevice;

                    kestrelDevice.sendRange(range);
                }
            }
        } catch (Exception r) {
            r.printStackTrace();
        }
    }

    /**
     * Reads versionCode from the package manager and stores it in version_code. If the package is
     * not found the result stays 0, so the string "0" is returned.
     */
    public String getVersionCode() {
        int vcode = 0;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            vcode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        version_code = vcode;
        return Integer.toString(vcode);
    }

    /**
     * Stores the expiration string under EXTRA_EXPIRATION_STRING; preferencesManager must be bound
     * before this is called.
     */
    public void saveSubscriptionExpirationDate(String expDate) {
        preferencesManager.editPreferences()
                .putString("EXTRA_EXPIRATION_STRING", expDate)
                .commit();
    }
}
