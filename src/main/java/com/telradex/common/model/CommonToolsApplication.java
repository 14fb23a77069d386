/*
 * Application base that owns the app-wide managers, runs the ballistic core's startup calculation,
 * stores the unit and language choices in preferences and tears down the Bluetooth LE service when
 * the app goes to the background. LocaleBaseActivity calls bindResources in its onCreate, and
 * every manager field stays null until the first such call. A stored language name flows through
 * the subclass's loadLocale(String) into FieldGrabber and, through setLocale(Locale), into the
 * context held by language. Lifecycle callbacks start and stop statsManager once this object is
 * registered as an observer.
 */
package com.telradex.common.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.multidex.MultiDexApplication;

import com.telradex.common.ABCore;
import com.telradex.common.AppStatistics;
import com.telradex.common.BulletLibrary;
import com.telradex.common.CTLanguage;
import com.telradex.common.CustomBulletLibrary;
import com.telradex.common.Globals;
import com.telradex.common.GoogleReviewManager;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bluetooth.BTService;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.MetaDataManager;
import com.telradex.common.units.FieldGrabber;

import java.util.Locale;

public abstract class CommonToolsApplication extends MultiDexApplication implements LifecycleObserver {

    public static final String PREFERRED_APP_LOCALE = "APP_LOCALE";
    public static final String PREFERRED_APP_UNITS = "APP_UNITS";
    public PreferencesManager preferencesManager;
    public BulletLibrary bulletLibrary;

    public CustomBulletLibrary leicaLibrary;
    public BTService btService;
    public CTLanguage language;
    public GoogleReviewManager reviewManager;
    public AppStatistics statsManager;
    public MetaDataManager metaDataManager;

    public void onCreate() {
        super.onCreate();
        // Captures the device's ANDROID_ID into Globals once per process start, before any
        // activity is created.
        Globals.androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The managers are built with the first context passed in and reused by later calls, because
     * the check is on preferencesManager; the ballistic setup below runs again on every call.
     */
    public void bindResources(Context context) {
        // Shared managers are created only once
        if (preferencesManager == null) {
            preferencesManager = new PreferencesManager(context);
            bulletLibrary = new BulletLibrary(context);
            language = new CTLanguage(context);
            btService = new BTService(context);
            statsManager = new AppStatistics(context);
            // Sits inside the once-only block, so the launch event is logged once per process
            // rather than once per activity.
            statsManager.LogAppEvent("AppLaunch");
            reviewManager = new GoogleReviewManager(300000L, 10, statsManager, context);
            metaDataManager = new MetaDataManager(context);
        }

        ABCore.corem.abm_init_ballistics();
        ABCore.corem.abm_varset = 1;
        // Sets maxr 25 above zr; for example, zr 100 gives maxr 125. The order of init, then
        // setting values, then calc is what lets the calculation use the new maxr.
        ABCore.corem.maxr = ABCore.corem.zr + 25.0;
        ABCore.corem.abm_calc_ballistics();
        // Pushes the locale of the stored language into FieldGrabber after each bind.
        FieldGrabber.SetLocale(loadLocale());
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public abstract void activateUnits();

    /**
     * Subclasses map a stored language name, such as the default "System", to a Locale; every
     * loadLocale overload here ends in this method.
     */
    public abstract Locale loadLocale(String lang);

    /**
     * Returns the manifest versionName, or "--" if the package lookup fails.
     */
    public String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "--";
    }

    /**
     * Returns the long version code on API 28 (P) and later; on older releases, or if the lookup
     * fails, it falls through to -1.
     */
    public long getVersionNumber() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Avoids a doubled maker name: manufacturer "acme" with model "acme x1" gives "Acme x1", while
     * model "X1" gives "Acme X1".
     */
    public String getPhone() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character. Null or empty input gives "", and a string that
     * already starts upper-case is returned unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public void setUnits(String val) {
        // commit writes synchronously, so the value is stored when this returns;
        // preferencesManager exists only after bindResources has run.
        preferencesManager.editPreferences().putString(PREFERRED_APP_UNITS, val).commit();
    }

    public String getUnits() {
        // Falls back to "US" when no units have been stored.
        String units = preferencesManager.preferences().getString(PREFERRED_APP_UNITS, "US");
        return units;
    }

    /**
     * Stores the name and updates FieldGrabber only; the language context changes only through
     * setLocale(Locale), as activateLocale does.
     */
    public void setLocale(String lang) {
        preferencesManager.editPreferences().putString(PREFERRED_APP_LOCALE, lang).commit();
        FieldGrabber.SetLocale(loadLocale(lang));
    }

    /**
     * Re-reads the stored language and applies its locale to the context held by language.
     */
    public void activateLocale() {
        Locale locale = loadLocale();
        setLocale(locale);
    }

    public String getLanguage() {
        return getLanguage(preferencesManager);
    }

    public String getLanguage(PreferencesManager pref) {
        // "System" is returned when no language has been stored.
        return pref.preferences().getString(PREFERRED_APP_LOCALE, "System");
    }

    public Locale loadLocale() {
        return loadLocale(getLanguage());
    }

    public Locale loadLocale(PreferencesManager pref) {
        return loadLocale(getLanguage(pref));
    }

    /**
     * Builds a context from the application configuration carrying the new locale; language is
     * null until bindResources has run, so this must come after it.
     */
    public void setLocale(Locale locale) {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        resources.getDisplayMetrics();

        configuration.setLocale(locale);
        Context localizedContext = getApplicationContext().createConfigurationContext(configuration);

        // Load in the new language
        language.ctx = localizedContext;
    }


    /**
     * Runs on each ON_START of the observed lifecycle; the null check covers events that arrive
     * before bindResources.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        if(statsManager != null) {
            statsManager.Start();
        }
    }

    /**
     * Stops statistics, then blocks this thread in the Bluetooth teardown below.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        if(statsManager != null) {
            statsManager.Stop();
        }
        handleAppWentToBackground();
    }

    /**
     * Clears the BLE thread flag, disconnects, waits 1.5 s before close, then waits another 0.5 s,
     * so the caller's thread is blocked about 2 s in total. Any exception, including one from an
     * absent service instance, is only logged.
     */
    public static void handleAppWentToBackground()
    {
        try {
            BluetoothLeService.mBluetoothLeService.bleThreadEnabled = false;
            Log.i("Utilities", "Calling disconnect()");
            BluetoothLeService.mBluetoothLeService.disconnect();
            Thread.sleep(1500);

            Log.i("Utilities", "Calling close()");
            BluetoothLeService.mBluetoothLeService.close();
        } catch (Exception e) {
            Log.d("Utilities", "Error disconnecting");
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
