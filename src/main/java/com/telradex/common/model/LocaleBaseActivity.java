/*
 * Base activity that applies the stored language to its own context and shares language and unit
 * settings with the static rootApplication. attachBaseContext reads the language straight from a
 * preference file and wraps the base context in a localized one. onCreate then binds the
 * application's managers and points the shared CTLanguage at another localized context. The other
 * helpers only forward to rootApplication, so rootApplication must be set before any subclass is
 * created.
 */
package com.telradex.common.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;

import com.telradex.common.CTLanguage;
import com.telradex.common.PreferencesManager;
import com.telradex.common.units.FieldGrabber;

import java.util.Locale;

public class LocaleBaseActivity extends AppCompatActivity {

    public static final String PREFERRED_APP_LOCALE = "APP_LOCALE";
    protected Locale lastLocale;

    protected static boolean init_units = true;

    public static CommonToolsApplication rootApplication;

    public LocaleBaseActivity() {
        super();
    }

    public LocaleBaseActivity(@LayoutRes int contentViewId) {
        super(contentViewId);
    }

    /**
     * Requires LanguageHandler.instance to be a CTLanguage, or the cast fails; lastLocale records
     * the locale in force when the activity was created.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootApplication.bindResources(this);
        lastLocale = loadLocale();
        CTLanguage language = (CTLanguage)LanguageHandler.instance;
        language.ctx = updateBaseContextLocale(this);

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so the locale is in place before any resources load; it reads
        // preferences itself because bindResources may not have run yet.
        super.attachBaseContext(updateBaseContextLocale(base));
    }

    //density independent pixels to real pixels
    public float convertDpToPixel(float dp){
        // With densityDpi 480 and the default density of 160, 10 dp gives 30 px.
        return dp * ((float)getResources().getDisplayMetrics().densityDpi
                / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Updates the base context for this activity and returns the new context.
     *
     * @param baseContext the original context to update
     * @return the updated context with the locale applied
     */
    private Context updateBaseContextLocale(Context baseContext) {
        // Reads the "ABCOMMONTOOLS" file on the given context rather than going through
        // preferencesManager.
        SharedPreferences pref = baseContext.getSharedPreferences("ABCOMMONTOOLS", MODE_PRIVATE);

        String lng = pref.getString(PREFERRED_APP_LOCALE, "System");
        // "System" or any unlisted name uses the device locale from the system configuration.
        Locale locale = Resources.getSystem().getConfiguration().locale;

        // Spanish and Polish are built from language codes because Locale has no constants for
        // them.
        switch(lng) {
            case "English":
                locale = Locale.ENGLISH;
                break;
            case "French":
                locale = Locale.FRENCH;
                break;
            case "Spanish":
                locale = new Locale("es");
                break;
            case "Italian":
                locale = Locale.ITALIAN;
                break;
            case "Deutsch":
                locale = Locale.GERMAN;
                break;
            case "Polish":
                locale = new Locale("pl");
                break;
        }

        // Changes the JVM-wide default locale and FieldGrabber's locale, not just this activity's.
        Locale.setDefault(locale);
        FieldGrabber.SetLocale(locale);

        return updateResourcesLocale(baseContext, locale);
    }

    private Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        // Copies the current configuration, so the base context's own configuration is left
        // unchanged when the new context is created from the copy.
        configuration = new Configuration(context.getResources().getConfiguration());
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        // --- Legacy approach for API < 24 ---
        Resources resources = context.getResources();
        Locale.setDefault(locale);
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        configuration.setLocale(locale);

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    protected void setUnits(String units) {
        rootApplication.setUnits(units);
    }

    protected String getUnits() {
        return rootApplication.getUnits();
    }

    protected void activateUnits() { rootApplication.activateUnits(); }

    /**
     * Only stores the name and updates FieldGrabber; this activity keeps its current context until
     * it is recreated and attachBaseContext runs again.
     */
    protected void setLocale(String lang) {

        rootApplication.setLocale(lang);
    }

    /**
     * Applies the stored locale to the shared language context through rootApplication.
     */
    protected void activateLocale() {
        Locale locale = loadLocale();
        setLocale(locale);
    }

    protected String getLanguage() {
        return getLanguage(rootApplication.preferencesManager);
    }

    protected String getLanguage(PreferencesManager pref) {
        return rootApplication.getLanguage(pref);
    }

    protected Locale loadLocale() {
        return rootApplication.loadLocale();
    }

    protected Locale loadLocale(PreferencesManager pref) {
        return rootApplication.loadLocale(pref);
    }

    protected Locale loadLocale(String lang) {
        return rootApplication.loadLocale(lang);
    }


    private void setLocale(Locale locale) {
        rootApplication.setLocale(locale);
    }

    /**
     * For example, SDK 30 on release "11" gives "30 (11)".
     */
    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return sdkVersion + " (" + release +")";
    }
}
