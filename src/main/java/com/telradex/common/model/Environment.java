/*
 * Mutable record of the shooting environment that moves values between itself, the static
 * Preferences fields and the static DeviceData readings. savePreferences and loadPreferences
 * mirror the same eleven fields, while loadDeviceData fills ten of them but not density altitude.
 * calculateDA derives density altitude and saves it through Preferences.
 */
package com.telradex.common.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telradex.common.Preferences;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.DeviceData;

import org.json.JSONObject;

public class Environment {
    // Environment variables
    public double azimuth;
    public double altitude, pressure, temperature, humidity, windspeed, windspeed2,
                                                                        sourceSpeed, winddirection, densityAltitude;
    public double latitude, inclination;
    /**
     * Read once at construction, so later changes to Preferences.weather_source do not reach an
     * existing object.
     */
    public int WEATHERMODE = Preferences.weather_source;

    public Environment()
    {
    }

    /**
     * Copies field by field. In the copy, sourceSpeed stays 0 and WEATHERMODE takes the current
     * Preferences.weather_source rather than this object's value.
     */
    public Environment copy()
    {
        Environment s = new Environment();
        s.azimuth = azimuth;
        s.altitude = altitude;
        s.latitude = latitude;
        s.inclination = inclination;

        s.pressure = pressure;
        s.temperature = temperature;

        s.humidity = humidity;
        s.windspeed = windspeed;
        s.windspeed2 = windspeed2;
        s.winddirection = winddirection;
        s.densityAltitude = densityAltitude;

        return s;
    }

    public void savePreferences() {
        Preferences.azimuth = azimuth;
        Preferences.altitude = altitude;
        Preferences.latitude = latitude;
        Preferences.inclination = inclination;
        Preferences.temperature = temperature;
        Preferences.pressure = pressure;
        Preferences.humidity = humidity;
        Preferences.ws = windspeed;
        Preferences.ws2 = windspeed2;
        Preferences.wd = winddirection;
        Preferences.densityAltitude = densityAltitude;
    }

    public void loadPreferences() {
        azimuth = Preferences.azimuth;
        altitude = Preferences.altitude;
        latitude = Preferences.latitude;
        inclination = Preferences.inclination;
        temperature = Preferences.temperature;
        pressure = Preferences.pressure;
        humidity = Preferences.humidity;
        windspeed = Preferences.ws;
        windspeed2 = Preferences.ws2;
        densityAltitude = Preferences.densityAltitude;
        winddirection = Preferences.wd;
    }

    public void loadDeviceData() {
        latitude = DeviceData.latitude;
        altitude = DeviceData.alt;
        inclination = DeviceData.inc;
        temperature = DeviceData.temp;
        pressure = DeviceData.pressure;
        // A pressure within 0.00001 of zero is replaced by the fixed default 29.92.
        if(Math.abs(pressure) < 0.00001)
            pressure = 29.92;

        humidity = DeviceData.humidity;
        windspeed = DeviceData.ws1;
        windspeed2 = DeviceData.ws2;
        winddirection = DeviceData.wd;
        azimuth = DeviceData.az;
    }

    /**
     * Jackson serializes the public fields to a string, which is then parsed again as a
     * JSONObject; any failure gives an empty object instead of an exception.
     */
    public JSONObject toJSON()
    {
        JSONObject result;
        try {
            ObjectMapper mapper = new ObjectMapper();

            String str = mapper.writeValueAsString(this);
            result = new JSONObject(str);

        }catch(Exception e) {
            result = new JSONObject();
        }

        return result;
    }

    /**
     * Order matters: the static value is computed, saved through Preferences.instance, then copied
     * into this object, so the stored setting and the field end up equal. Preferences.instance
     * must be non-null.
     */
    public double calculateDA() {
        Preferences.densityAltitude = Utilities.calc_density_altitude(temperature, pressure, humidity);
        Preferences.instance.saveSettings();
        densityAltitude = Preferences.densityAltitude;
        return densityAltitude;
    }
}
