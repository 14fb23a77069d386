/*
 * Picks where each weather quantity comes from: temperature, pressure, humidity, wind direction
 * and wind speed. The source can be a manual value, the connected device's readings in DeviceData,
 * or the last online Weather cached in EnvironmentManager. Each choice is a WeatherSource int in
 * preferences under its PREF_*_SRC key and defaults to 3 when unset. Manual values live in shared
 * companion fields: init reloads them from preferences, and the setLast* methods write them back
 * with commit. handleWeatherResponse pushes an online response into DeviceData and caches location
 * and condition details, while getters in the online branch with no cached weather call
 * checkRefreshOnlineWeather, which throttles before asking EnvironmentManager to fetch.
 */
package com.telradex.common

import android.content.Context
import android.content.Intent
import com.telradex.common.bluetooth.DeviceData
import com.telradex.common.environment.Weather
import com.telradex.common.model.WeatherSource

class WeatherManager(var context:Context): ManagerBase(context) {


  /**
   * Replays the most recent response held by EnvironmentManager and does nothing when none has
   * arrived yet.
   */
  fun handleWeatherResponse(){
  val response = EnvironmentManager.LAST_WEATHER
    if(response!=null)
      handleWeatherResponse(response)
  }

  /**
   * Only quantities whose mode is Online are copied into DeviceData, and each copied field must be
   * non-null or the !! throws. Online wind speed fills both ws1 from speed and ws2 from gust.
   */
  fun handleWeatherResponse(response: Weather?){
   if(response==null) return
    if(getTempWeatherMode()==WeatherSource.Online)
      DeviceData.temp = response.temperature.tempF!!
    if(getPressureWeatherMode()==WeatherSource.Online)
      DeviceData.pressure = response.currentCondition.pressureINHG!!
    if(getHumidityWeatherMode()==WeatherSource.Online)
      DeviceData.humidity = response.currentCondition.humidity!!
    if(getWindDirectionMode()==WeatherSource.Online)
      DeviceData.wd = response.wind.deg!!
    if(getWindSpeedMode()==WeatherSource.Online) {
      DeviceData.ws1 = response.wind.speed!!
      DeviceData.ws2 = response.wind.gust!!
    }

    // A missing city or country becomes an empty string, so the previous location's name is not
    // kept.
    if(response.location.city!=null)
      LAST_CITY = response.location.city!!
    else
      LAST_CITY = ""

    if(response.location.country!=null)
      LAST_COUNTRY = response.location.country!!
    else
      LAST_COUNTRY  =""

    val f = response.temperatureFeelsLike.temp!!
    // These cached details are stored whatever the modes are, so every one of these response
    // fields must be non-null.
    LAST_FEELS_LIKE_TEMP = response.temperatureFeelsLike.tempF!!
    LAST_CONDITION = response.currentCondition.condition!!
    LAST_CONDITION_ICON = response.currentCondition.icon!!
    LAST_SUNRISE_UNIX_TIME = response.currentCondition.sunriseUnixTime!!
    LAST_SUNSET_UNIX_TIME = response.currentCondition.sunsetUnixTime!!
  }

  companion object {

    /**
     * Keys holding the chosen WeatherSource.value per quantity. The azimuth and inclination keys
     * are written by setters that send no broadcast.
     */
    const val PREF_TEMP_SRC = "PREF_TEMP_SRC"
    const val PREF_AZ_SRC = "PREF_AZ_SRC"
    const val PREF_HUM_SRC = "PREF_HUM_SRC"
    const val PREF_WS_SRC = "PREF_WS_SRC"
    const val PREF_WD_SRC = "PREF_WD_SRC"
    const val PREF_PRESS_SRC = "PREF_PRESS_SRC"
    const val PREF_INC_SRC = "PREF_INC_SRC"


    /**
     * Manual values are stored as Float, so a Double read back after a restart can differ in low
     * digits, e.g. 29.92 returns as about 29.9200001.
     */
    const val PREF_LAST_TEMP = "PREF_LAST_TEMP"
    const val PREF_LAST_PRESS = "PREF_LAST_PRESS"
    const val PREF_LAST_WS = "PREF_LAST_WS"
    const val PREF_LAST_WS2 = "PREF_LAST_WS2"
    const val PREF_LAST_WD = "PREF_LAST_WD"
    const val PREF_LAST_HUM = "PREF_LAST_HUM"

    const val ACTION_WEATHERSETTINGS_CHANGED = "ACTION_WEATHERSETTINGS_CHANGED"

    /**
     * Shared by all instances. These starting values match the defaults used in init and the
     * online fallbacks (59, 29.92, 50, 15, 5).
     */
    var MANUAL_TEMP = 59.0
    var MANUAL_PRESS = 29.92
    var MANUAL_HUM = 50.0
    var MANUAL_WD = 15.0
    var MANUAL_WS = 5.0
    var MANUAL_WS2 = 5.0

    var ONLINE_TEMP = 0f
    var ONLINE_PRESSURE = 0f
    var ONLINE_HUMIDITY =  0f
    /**
     * checkRefreshOnlineWeather treats 0,0 here as no previous position and skips its location
     * throttle.
     */
    var LAST_LAT=0f
    var LAST_LON=0f

    var LAST_CITY=""
    var LAST_COUNTRY=""
    var LAST_CONDITION_ICON=""
    var LAST_CONDITION=""
    var LAST_FEELS_LIKE_TEMP=59.0
    /**
     * -1 marks that no sun times have been received yet.
     */
    var LAST_SUNRISE_UNIX_TIME = -1L
    var LAST_SUNSET_UNIX_TIME = -1L
  }

  /**
   * Every construction overwrites the shared manual fields with the persisted values, discarding
   * any unsaved change made through another instance.
   */
  init {
    MANUAL_TEMP = preferences().getFloat(PREF_LAST_TEMP, 59f).toDouble()
    MANUAL_PRESS = preferences().getFloat(PREF_LAST_PRESS, 29.92f).toDouble()
    MANUAL_HUM = preferences().getFloat(PREF_LAST_HUM,50f).toDouble()
    MANUAL_WD = preferences().getFloat(PREF_LAST_WD,15f).toDouble()
    MANUAL_WS  = preferences().getFloat(PREF_LAST_WS,5f).toDouble()
    MANUAL_WS2 = preferences().getFloat(PREF_LAST_WS2,5f).toDouble()
  }

  val temperature: Double
    get() { return getTemperature(WeatherSource.fromInt(preferences().getInt(PREF_TEMP_SRC, 3)))  }
  /**
   * Manual and Device return the stored value directly. Any other source reads tempF from the
   * cached online weather. Without a cache, it requests a refresh and returns 59.0 at once,
   * because the fetch result is not awaited.
   */
  fun getTemperature(source: WeatherSource): Double {
    return when (source) {
      WeatherSource.Manual ->  + MANUAL_TEMP
      WeatherSource.Device ->  { DeviceData.temp }
      else -> {
        if (EnvironmentManager.LAST_WEATHER != null)
          EnvironmentManager.LAST_WEATHER!!.temperature.tempF!!
        else {
            checkRefreshOnlineWeather()
            59.0
        }
      }
    }
  }
  /**
   * Updates the shared field, then writes it with commit, which blocks until stored. The argument
   * is returned so callers can use it inline.
   */
  fun  setLastTemp(temp: Double): Double {
    MANUAL_TEMP = temp
    val editor = editPreferences()
    editor.putFloat(PREF_LAST_TEMP,  MANUAL_TEMP.toFloat())
    editor.commit()
    return temp
  }
  val pressure: Double
    get() {  return getPressure(WeatherSource.fromInt(preferences().getInt(PREF_PRESS_SRC, 3))) }

  /**
   * Same pattern as getTemperature, with a fallback of 29.92.
   */
  fun getPressure(source: WeatherSource): Double {
    return when (source) {
      WeatherSource.Manual ->  +MANUAL_PRESS
      WeatherSource.Device ->  { DeviceData.pressure }
      else ->  {
        if (EnvironmentManager.LAST_WEATHER != null)
          EnvironmentManager.LAST_WEATHER!!.currentCondition.pressureINHG!!
        else {
          checkRefreshOnlineWeather()
          29.92
        }
      }
    }
  }
  fun  setLastPress(press: Double): Double {
      MANUAL_PRESS = press
      val editor = editPreferences()
      editor.putFloat(PREF_LAST_PRESS,  MANUAL_PRESS.toFloat())
      editor.commit()
    return press
    }

  val humidity: Double
    get() { return getHumidity(WeatherSource.fromInt(preferences().getInt(PREF_HUM_SRC, 3))) }

  /**
   * Same pattern as getTemperature, with a fallback of 50.0.
   */
  fun getHumidity(source: WeatherSource): Double {
    return when (source) {
      WeatherSource.Manual -> MANUAL_HUM
      WeatherSource.Device ->   DeviceData.humidity
      else -> {
        if (EnvironmentManager.LAST_WEATHER != null)
          EnvironmentManager.LAST_WEATHER!!.currentCondition.humidity!!
        else {
          checkRefreshOnlineWeather()
          50.0
        }
      }
    }
  }
  fun  setLastHum(hum: Double): Double {
    MANUAL_HUM = hum
    val editor = editPreferences()
    editor.putFloat(PREF_LAST_HUM,  MANUAL_HUM.toFloat())
    editor.commit()
    return hum
  }
  val windDirection: Double
    get() { return getWindDirection(WeatherSource.fromInt(preferences().getInt(PREF_WD_SRC, 3))) }

  fun getWindDirection(source: WeatherSource): Double {
    return when (source) {
      WeatherSource.Manual -> MANUAL_WD
      // Unlike temperature, pressure and humidity, the device and online branches save the reading
      // as the manual value, so switching to Manual later starts from the last reading. This also
      // writes preferences on every call.
      WeatherSource.Device -> setLastWindDirection(DeviceData.wd)
      else -> {
        if (EnvironmentManager.LAST_WEATHER != null) {
          setLastWindDirection(EnvironmentManager.LAST_WEATHER!!.wind.deg!!)
        }
        else{
          checkRefreshOnlineWeather()
          15.0
        }
      }
    }
  }
  /**
   * Same persistence pattern as setLastTemp.
   */
  fun  setLastWindDirection(wd: Double): Double {
    MANUAL_WD = wd
    val editor = editPreferences()
    editor.putFloat(PREF_LAST_WD,  MANUAL_WD.toFloat())
    editor.commit()
    return wd
  }
  val windSpeed: Double
    get() { return getWindSpeed(WeatherSource.fromInt(preferences().getInt(PREF_WS_SRC, 3))) }
  /**
   * Ignores the selected source and always returns the manual second speed, which only
   * setLastWindSpeed2 changes.
   */
  val windSpeed2: Double
    get() { return MANUAL_WS2 }
  /**
   * Mirrors getWindDirection: device and online readings are saved as the manual speed, and the
   * fallback is 5.0.
   */
  fun getWindSpeed(source: WeatherSource): Double {
    return when (source) {
      WeatherSource.Manual -> MANUAL_WS
      WeatherSource.Device -> setLastWindSpeed(DeviceData.ws1)
      else -> {
        if (EnvironmentManager.LAST_WEATHER != null) {
          setLastWindSpeed(EnvironmentManager.LAST_WEATHER!!.wind.speed!!)
        }
        else
        {
          checkRefreshOnlineWeather()
          5.0
        }
      }
    }
  }

  fun  setLastWindSpeed(ws: Double): Double {
    MANUAL_WS = ws
    val editor = editPreferences()
    editor.putFloat(PREF_LAST_WS,  MANUAL_WS.toFloat())
    editor.commit()
    return ws
  }

  fun  setLastWindSpeed2(ws: Double): Double {
    MANUAL_WS2 = ws
    val editor = editPreferences()
    editor.putFloat(PREF_LAST_WS2,  MANUAL_WS2.toFloat())
    editor.commit()
    return ws
  }

  /**
   * The intent carries only the action and no extras, so receivers must re-read the modes
   * themselves.
   */
  fun notifyWeatherSettingChanged(){
    val intent = Intent()
    intent.action = ACTION_WEATHERSETTINGS_CHANGED
    context.sendBroadcast(intent)
  }

  /**
   * Sets the five weather quantities with one commit and one broadcast. Azimuth and inclination
   * modes are left unchanged.
   */
  fun setWeatherMode(src: WeatherSource)
  {
    val editor = editPreferences()
    editor.putInt(PREF_TEMP_SRC, src.value)
    editor.putInt(PREF_PRESS_SRC,src.value )
    editor.putInt(PREF_HUM_SRC, src.value )
    editor.putInt(PREF_WD_SRC,  src.value )
    editor.putInt(PREF_WS_SRC,  src.value )
    editor.commit()
    notifyWeatherSettingChanged()
  }

  /**
   * Each single-quantity setter commits, then broadcasts, so listeners read the new value.
   */
  fun setTempWeatherMode(src: WeatherSource) {
    val editor = editPreferences()
    editor.putInt(PREF_TEMP_SRC, src.value)
    editor.commit()
    notifyWeatherSettingChanged()
  }
  fun setPressureWeatherMode(src: WeatherSource) {
    val editor = editPreferences()
    editor.putInt(PREF_PRESS_SRC, src.value)
    editor.commit()
    notifyWeatherSettingChanged()
  }
  fun setHumidityWeatherMode(src: WeatherSource) {
    val editor = editPreferences()
    editor.putInt(PREF_HUM_SRC, src.value)
    editor.commit()
    notifyWeatherSettingChanged()
  }
  fun setWindDirectionMode(src: WeatherSource) {
    val editor = editPreferences()
    editor.putInt(PREF_WD_SRC, src.value)
    editor.commit()
    notifyWeatherSettingChanged()
  }
  fun setWindSpeedMode(src: WeatherSource) {
    val editor = editPreferences()
    editor.putInt(PREF_WS_SRC, src.value)
    editor.commit()
    notifyWeatherSettingChanged()
  }

  /**
   * Each mode getter uses the same default of 3 as the value getters, so both agree when nothing
   * is stored.
   */
  fun getTempWeatherMode(): WeatherSource {
    return WeatherSource.fromInt(preferences().getInt(PREF_TEMP_SRC, 3))
  }
  fun getPressureWeatherMode(): WeatherSource {
    return WeatherSource.fromInt(preferences().getInt(PREF_PRESS_SRC, 3))
  }
  fun getHumidityWeatherMode(): WeatherSource {
    return WeatherSource.fromInt(preferences().getInt(PREF_HUM_SRC, 3))
  }
  fun getWindDirectionMode(): WeatherSource {
    return WeatherSource.fromInt(preferences().getInt(PREF_WD_SRC, 3))
  }
  fun getWindSpeedMode(): WeatherSource {
    return WeatherSource.fromInt(preferences().getInt(PREF_WS_SRC, 3))
  }




  /**
   * Unlike the weather mode setters, this and setAzimuthMode send no change broadcast.
   */
  fun setInclinationMode(src: WeatherSource) {
    val editor = editPreferences()
    editor.putInt(PREF_INC_SRC, src.value)
    editor.commit()
  }
  fun  getInclinationMode(): WeatherSource {
    return WeatherSource.fromInt(preferences().getInt(PREF_INC_SRC, 3))
  }

  fun setAzimuthMode(src: WeatherSource) {
    val editor = editPreferences()
    editor.putInt(PREF_AZ_SRC, src.value)
    editor.commit()
  }
  fun  getAzimuthMode(): WeatherSource {
    return WeatherSource.fromInt(preferences().getInt(PREF_AZ_SRC, 3))
  }

  fun  getCity() :String { return LAST_CITY}
  fun  getCountry() :String {return LAST_COUNTRY}
  fun  getConditionDescription(): String  {return LAST_CONDITION }
  fun  getConditionIcon() : String {  return  LAST_CONDITION_ICON}
  fun  getLastLatitude() : Float { return  LAST_LAT}
  fun  getFeelsLikeTemperature() :Double {  return LAST_FEELS_LIKE_TEMP}

  fun getSunrise(): Long { return LAST_SUNRISE_UNIX_TIME}
  fun getSunset(): Long { return LAST_SUNSET_UNIX_TIME}

  /**
   * The location is read even when forced. When not forced, any attempt within the last 5000 ms
   * stops the refresh. A second check also stops it when a location is known, a previous position
   * exists, latitude matches to hundredths, and the last web request is under 300000 ms old.
   * Example: 40.123 and 40.118 both round to 4012 and skip, while 40.126 rounds to 4013 and
   * refreshes. Longitude is only used in the non-zero check.
   */
  fun checkRefreshOnlineWeather(force: Boolean){
    val envMgr = EnvironmentManager(context)

      val curLoc = envMgr.getLocation(false)
      if(!force) {
        //Don't try again if we tried recently.
        if (EnvironmentManager.LAST_WEATHER_ATTEMPT >= System.currentTimeMillis() - 5000)
          return
        //Skip the refresh if the latitude is unchanged at .01 degrees and the last request is recent
        if (curLoc != null && (LAST_LAT != 0f || LAST_LON !=0f) && Math.round(curLoc.latitude.toFloat() * 100f) == Math.round(LAST_LAT*100)
          && EnvironmentManager.LAST_WEB_REQUEST >= System.currentTimeMillis() - 1000 * 60 * 5
        )
          return
      }
      envMgr.updateWeatherOnline(force)
  }
  /**
   * The getters use this form, so their refreshes are never forced and always pass through both
   * throttles.
   */
  fun checkRefreshOnlineWeather(){
    checkRefreshOnlineWeather(false)
  }
}
