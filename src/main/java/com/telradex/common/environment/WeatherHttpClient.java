/*
 * Fetches a raw weather response with an HTTP GET. The caller's query string is appended to a base
 * URL, and a stored WEATHER_URL preference can replace that base. The body is returned with every
 * line ending in CRLF, or null if any step throws.
 */
package com.telradex.common.environment;

import com.telradex.common.Log;
import com.telradex.common.PreferencesManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

public class WeatherHttpClient {

	private static final String BASE_URL = "https://api.openweathermap.org/data/2.5/weather?";


	public String getWeatherData(String location) {
		HttpURLConnection con = null;
		InputStream is = null;

		try {
			// location is concatenated as given, with no encoding, so it must already be a valid
			// query string.
			URL url = new URL(PreferencesManager.getInstance().preferences().getString("WEATHER_URL", BASE_URL) + location);
			Log.d("WeatherHttpClient", url.toString());
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.connect();

			//Read the response
			StringBuilder buffer = new StringBuilder();
			is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null){
				buffer.append(line).append("\r\n");
			}

			is.close();
			con.disconnect();
			return buffer.toString();

		} catch (Throwable t) {
			t.printStackTrace();
		}
		finally {
			// The finally block also runs after a successful return. When the stream or connection
			// was never set, requireNonNull throws and the catch skips that close.
			try {Objects.requireNonNull(is).close(); } catch(Throwable ignored) {}
			try {Objects.requireNonNull(con).disconnect(); } catch(Throwable ignored) {}
		}

		return null;
	}
}
