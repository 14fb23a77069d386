/*
 * Fetches current weather for the device's GPS position from an online service and offers GPS
 * altitude, latitude and position lookups. The overloads without coordinates read a GPSTracker and
 * pass its position to the coordinate overloads. Those build the query, refresh DeviceData.alt,
 * then fetch and parse the weather on an IO coroutine. Results are cached in companion fields
 * shared by all instances and sent out as a WEATHER_UPDATED broadcast. Each lookup creates its own
 * GPSTracker, and its progress or error toasts appear only when the context is an Activity.
 */
package com.telradex.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.android.gms.maps.model.LatLng
import com.telradex.common.bluetooth.DeviceData
import com.telradex.common.environment.GPSTracker
import com.telradex.common.environment.JSONWeatherParser
import com.telradex.common.environment.Weather
import com.telradex.common.environment.WeatherHttpClient
import com.telradex.common.model.LanguageHandler
import com.telradex.common.model.LocaleBaseActivity

import java.util.Locale

import org.json.JSONException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Controller for managing gathering and preprocessing Environment data.
 * Also handles Altitude Data, Location Data, and other things.
 */
class EnvironmentManager (var context: Context) : ManagerBase(context) {
    /**
     * Static state is kept here, so a new manager created anywhere still sees the last cached
     * weather and timestamps.
     */
    companion object {
        var LAST_WEATHER: Weather? = null
        var LAST_WEATHER_ATTEMPT: Long = 0
        var LAST_WEATHER_ERROR_TOAST: Long = 0
        var LAST_WEB_REQUEST: Long = 0
        var APIKEY = "YOUR_OPENWEATHERMAP_API_KEY"
    }

    fun updateWeatherOnline(){
        updateWeatherOnline(false)
    }

    fun updateWeatherOnline(showWarnings: Boolean) {
        // The attempt time is stamped before the location check, so it is recorded even when no
        // request is made.
        LAST_WEATHER_ATTEMPT = System.currentTimeMillis()
        val gpsTracker = GPSTracker(context)

        // Without a location the method returns quietly, with no request and no broadcast.
        if (!gpsTracker.canGetLocation())
            return

        try {
            updateWeatherOnline(gpsTracker.latitude, gpsTracker.longitude, showWarnings)
            // The fetch only launches a coroutine, so these coordinates are stored before any
            // weather result arrives.
            WeatherManager.LAST_LAT = gpsTracker.latitude.toFloat()
            WeatherManager.LAST_LON = gpsTracker.longitude.toFloat()

            val i = Intent("com.ab.broadcast.ACTION_LATITUDE_CHANGED")
            context.sendBroadcast(i)
        }
        catch (ex: Exception){  }
    }
    fun updateWeatherOnline(lat: Double, lon: Double){
        updateWeatherOnline(lat, lon, false)
    }
    fun updateWeatherOnline(lat: Double, lon: Double, showWarnings: Boolean){
        // Locale.US keeps a dot as the decimal separator, and %3.3f rounds to three decimals, so a
        // latitude of 51.50735 becomes "51.507".
        var queryString = String.format(Locale.US, "lat=%3.3f&lon=%3.3f&appid=%s",lat, lon, APIKEY)
        try{
            Log.d("LANGUAGE:", LocaleBaseActivity.rootApplication!!.getLanguage())
            val locale = LocaleBaseActivity.rootApplication!!.loadLocale(LocaleBaseActivity.rootApplication!!.getLanguage())
            Log.d("LANGUAGE2:", locale.language)
            // The locale goes in through %s, which uses Locale.toString, so it appears as "de" or
            // "en_US". A failure here leaves the query without a language.
            queryString =  String.format(Locale.US, "lat=%3.3f&lon=%3.3f&appid=%s&lang=%s",lat, lon, APIKEY, locale)
        }
        catch (ex: Exception) {

        }
        val altitude = getAltitude(false)
        if (altitude != null)
            // A null altitude leaves the previous DeviceData.alt in place.
            DeviceData.alt = altitude

        // The network call and parsing run off the main thread, and results reach listeners only
        // through broadcasts.
        GlobalScope.launch(Dispatchers.IO) {
            var weather = Weather()
            try {
                val localWeather: String = WeatherHttpClient().getWeatherData(queryString);
                try {
                    weather = JSONWeatherParser.getWeather(localWeather)

                    LAST_WEATHER = weather
                    LAST_WEB_REQUEST = System.currentTimeMillis()
                    WeatherManager(context).handleWeatherResponse(weather)

                    val i = Intent()
                    i.action = "com.ab.broadcast.WEATHER_UPDATED"
                    i.putExtra("weather", weather)
                    context.sendBroadcast(i)
                }
                catch (ex: JSONException){
                    Log.e("updateWeather", ex.localizedMessage)
                }
            }
            catch (ex: Exception) {
                // Toast at most every 30 seconds unless warnings were requested
                if (showWarnings || LAST_WEATHER_ERROR_TOAST < System.currentTimeMillis() - (15 * 2 * 1000)) {
                    LAST_WEATHER_ERROR_TOAST = System.currentTimeMillis()
                    Utilities.showExternalToast((context as Activity), LanguageHandler.instance.getString("environment_temp_error"))
                }

                val i = Intent()
                i.action = "com.ab.broadcast.WEATHER_UPDATED"
                // LAST_WEATHER may still be null here if no fetch has ever succeeded.
                i.putExtra("weather", LAST_WEATHER)
                context.sendBroadcast(i)
            }
        }
    }

    /**
     * Returns the GPS altitude in feet, or null when no location is available or reading it
     * throws.
     */
    fun getAltitude(display_toasts: Boolean): Double?{
        val gpsTracker = GPSTracker(context)

        if (gpsTracker.canGetLocation()) {
            try {
                if (display_toasts && context is Activity)
                    Utilities.showExternalToast(
                        (context as Activity),
                        LanguageHandler.instance.getString("ct_weather_altitude_obtaining")
                    )

                val altitude = Convert.meters2feet(gpsTracker.altitude)

                Log.d("GPS", "Lat : " + gpsTracker.latitude.toString())
                Log.d("GPS", "Long: " + gpsTracker.longitude.toString())
                Log.d("GPS", "Alt : " + gpsTracker.altitude.toString())

                gpsTracker.stopUsingGPS()

                return altitude
            }
            catch (ex: Exception){ if (display_toasts && context is Activity) Utilities.showExternalToast(
                (context as Activity),
                LanguageHandler.instance.getString("ct_weather_altitude_error")
            ) }
        }
        else if (display_toasts && context is Activity)
            Utilities.showExternalToast((context as Activity), LanguageHandler.instance.getString("ct_weather_altitude_error"))

        return null
    }

    /**
     * Shows the same "obtaining" toast key as the altitude lookup.
     */
    fun getLatitude(isShowToast: Boolean): Double?{
        val gpsTracker = GPSTracker(context)
        if (gpsTracker.canGetLocation()){
            if (isShowToast && context is Activity)
                Utilities.showExternalToast(
                    (context as Activity),
                    LanguageHandler.instance.getString("ct_weather_altitude_obtaining")
                )
            return gpsTracker.latitude
        }
        else {
            return null
        }
    }

    fun getLocation(isShowToast: Boolean): LatLng?{
        val gpsTracker = GPSTracker(context)
        if (gpsTracker.canGetLocation()){
            val location = gpsTracker.location
            if (isShowToast && context is Activity)
                Utilities.showExternalToast(
                    (context as Activity),
                    LanguageHandler.instance.getString("ct_weather_altitude_obtaining")
                )
            return LatLng(gpsTracker.latitude, gpsTracker.longitude)
        }
        else {
            return null
        }
    }

    /**
     * True once any fetch has parsed successfully since the process started, because the cache is
     * never cleared.
     */
    fun hasInternetWeather(): Boolean {
        return (LAST_WEATHER != null)
    }
}
