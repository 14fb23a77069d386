/*
 * Sends analytics events to Amplitude for one activity, attaching user properties and, when
 * present, weather and device data. The public constructor sets up the shared Amplitude client
 * with foreground tracking and applies the opt-out flag, so it must run before any event is
 * logged. Both public logEvent overloads return at once unless the activity's hasOptedIn flag is
 * set. Otherwise they fetch weather JSON from the activity and hand it to the private overload,
 * which builds the property objects and sends them.
 */
package com.tellelio.appliedballistics.managers;

import android.content.Context;

import com.amplitude.api.Amplitude;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.models.ABMobileBaseActivity;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.auth.Firebase;

import org.json.JSONObject;

public class AmplitudeManager {
    private ABMobileBaseActivity app;
    private Context baseContext;
    private PreferencesManager prefs;
    private  AmplitudeManager instance;

    public AmplitudeManager getInstance() {
        if (instance == null) {
            instance = new AmplitudeManager();
        }
        return instance;
    }

    private AmplitudeManager() {
    }

    /**
     * optOut goes straight to Amplitude's setOptOut. It is separate from the hasOptedIn check that
     * each logEvent makes on the activity.
     */
    public AmplitudeManager(ABMobileBaseActivity app, boolean optOut, PreferencesManager prefMgr) {
        this.app = app;
        this.baseContext = app.getBaseContext();
        this.prefs = prefMgr;

        Amplitude.getInstance().initialize(this.app, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(this.app.getApplication());
        Amplitude.getInstance().setOptOut(optOut);
    }
    public void logEvent(String eventName) {
        if (!app.hasOptedIn) {
            return;
        }
        logEvent(eventName, null, app.getWeatherJSON());
    }

    public void logEvent(String eventName, JSONObject eventDetails) {
        if (!app.hasOptedIn) {
            return;
        }
        logEvent(eventName, eventDetails, app.getWeatherJSON());
    }

    private void logEvent(String eventName, JSONObject eventDetails, JSONObject weatherData)
    {
        if (!app.hasOptedIn) {
            return;
        }
        // A null eventDetails becomes a fresh empty object. A non-null one is filled in place, so
        // the caller's object gains the weather and device entries.
        JSONObject properties = eventDetails != null ? eventDetails : new JSONObject();
        try
        {
            int solverLevel = 0;
            String userEmail = "";
            String units = "";
            prefs.getPreferences();
            solverLevel = Preferences.solver_level;
            boolean isBTConnected = app.isBTConnected();


            units = prefs.preferences().getString(app.KEY_APP_UNITS, "US");

            String firebaseEmail = "";
            Firebase.IsSignedIn();

            JSONObject deviceSettings = new JSONObject();
            // Device settings are gathered only while Bluetooth is connected. Otherwise the empty
            // object stays, and the length check below leaves it out of the properties.
            if(isBTConnected)
            {
                deviceSettings = getCurrentDeviceSettings();
            }

            JSONObject userProperties = new JSONObject();
            userProperties.put(baseContext.getString(R.string.optin_continue), solverLevel);
            userProperties.put(baseContext.getString(R.string.optin_continue),userEmail);
            userProperties.put(baseContext.getString(R.string.optin_continue), firebaseEmail);
            userProperties.put(baseContext.getString(R.string.optin_continue), isBTConnected);
            userProperties.put(baseContext.getString(R.string.optin_continue), units);
            userProperties.put(baseContext.getString(R.string.optin_continue), "");
            userProperties.put(baseContext.getString(R.string.optin_continue),  "");
            // weatherData must not be null, because length() would throw. The catch below would
            // then end the call without sending the event and without logging anything.
            if (weatherData.length() != 0)
            {
                properties.put(baseContext.getString(R.string.optin_continue),  weatherData);
            }
            if (deviceSettings.length() != 0)
            {
                properties.put(baseContext.getString(R.string.optin_continue),  deviceSettings);
            }
            Amplitude.getInstance().setUserProperties(userProperties);
            Amplitude.getInstance().logEvent(eventName, properties);

        } catch (Exception e)
        {

        }
    }

    private JSONObject getCurrentDeviceSettings()
    {
        JSONObject json = new JSONObject();

        return json;

    }
}
