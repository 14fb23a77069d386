/*
 * Turns a current-weather JSON response into a Weather object by reading the coord, sys, name,
 * weather, main and wind parts in turn. Most fields are set only when their key exists, but coord
 * with lat and lon, sys, the weather array with at least one element, main and wind are required,
 * and a missing one throws JSONException to the caller. After temperature and pressure are read,
 * the pressure is converted with Convert.barometric2station, using the altitude in DeviceData.alt
 * (converted from feet to meters), and the result replaces the stored pressure.
 */
package com.telradex.common.environment;

import android.util.Log;

import com.telradex.common.Convert;
import com.telradex.common.bluetooth.DeviceData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONWeatherParser {

	/**
	 * Builds the Weather in one pass over the parsed response; nothing is cached between calls.
	 */
	public static Weather getWeather(String data) throws JSONException {
		Weather weather = new Weather();

		Log.d("WEATHER", data);

		//Create JSONObject from data
		JSONObject jObj = new JSONObject(data);
		WeatherLocation loc = new WeatherLocation();

		JSONObject coordObj = getObject("coord", jObj);
		loc.setLatitude(getFloat("lat", coordObj));
		loc.setLongitude(getFloat("lon", coordObj));

		//Get sys data
		JSONObject sysObj = getObject("sys", jObj);

		if(sysObj.has("country"))
			loc.setCountry(getString("country", sysObj));

		if(sysObj.has("sunrise"))
			loc.setSunrise(getInt("sunrise", sysObj));
		
		if(sysObj.has("sunset"))
			loc.setSunset(getInt("sunset", sysObj));

		if(sysObj.has("name"))
			loc.setCity(getString("name", sysObj));
		
		// When a top-level name exists, it overrides any name already taken from sys.
		if(jObj.has("name"))
			loc.setCity(getString("name", jObj));


		//Set the loc object to weather
		weather.location = loc;

		// Get weather info (This is an array)
		JSONArray jArr = jObj.getJSONArray("weather");

		// Use the first cell of this array
		JSONObject defJSON = jArr.getJSONObject(0);

		//Get all the info...
		if(defJSON.has("description"))
			weather.currentCondition.setCondition(getString("description", defJSON));

		Log.d("WEATHER", weather.currentCondition.getCondition());

		if(defJSON.has("icon"))
		weather.currentCondition.setIcon(getString("icon", defJSON));
		
		// sys is fetched again here, so sunrise and sunset are stored twice: as ints on the
		// location and as longs on the current condition.
		JSONObject sysJSON = jObj.getJSONObject("sys");
		
		if(sysJSON.has("sunrise"))
		weather.currentCondition.setSunriseUnixTime(getLong("sunrise", sysJSON));
		
		if(sysJSON.has("sunset"))
		weather.currentCondition.setSunsetUnixTime(getLong("sunset", sysJSON));
		
		JSONObject mainJSON = getObject("main", jObj);
		
		
		if(mainJSON.has("humidity"))
		weather.currentCondition.setHumidity(getInt("humidity", mainJSON));

		if(mainJSON.has("pressure"))
			weather.currentCondition.setPressure(getInt("pressure", mainJSON));

		if(mainJSON.has("temp"))
			weather.temperature.setTemp(getFloat("temp", mainJSON));
		
		if(mainJSON.has("feels_like"))
			weather.temperatureFeelsLike.setTemp(getFloat("feels_like", mainJSON));

		//Calculate the station pressure...
		double elevation = Convert.feet2meters(DeviceData.alt);
		double stationPressureINHG =
				Convert.barometric2station(
						weather.currentCondition.getPressureINHG(),
						weather.temperature.getTempF(),
						elevation);
		weather.currentCondition.setPressure((float)Convert.inhg2hpa(stationPressureINHG));
		
		// wind is required, so a response without it throws before any Weather is returned.
		JSONObject windObj = getObject("wind", jObj);
		
		if(windObj.has("speed"))
			weather.wind.setSpeed(getFloat("speed", windObj));
		
		if(windObj.has("deg"))
			weather.wind.setDeg(getFloat("deg", windObj));
		
		if(windObj.has("gust"))
			weather.wind.setGust(getFloat("gust", windObj));

		return weather;
	}

	private static JSONObject getObject(String name, JSONObject json) throws JSONException {
		return json.getJSONObject(name);
	}

	private static String getString(String name, JSONObject json) throws JSONException {
		return json.getString(name);
	}

	private static float getFloat(String name, JSONObject json) throws JSONException {
		return (float) json.getDouble(name);
	}

	private static int getInt(String name, JSONObject json) throws JSONException {
		return json.getInt(name);
	}

	private static long getLong(String name, JSONObject json) throws JSONException {
		return json.getLong(name);
	}
}
