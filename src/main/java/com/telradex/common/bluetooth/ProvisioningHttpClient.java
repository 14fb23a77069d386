package com.telradex.common.bluetooth;

import com.telradex.common.Log;
import com.telradex.common.PreferencesManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;

/**
 * Client of the licence (provisioning) server. A granted licence comes back as a body of
 * "key,level" lines; any refusal or failure gives null (or false), so the caller keeps the
 * licence it has.
 */
public class ProvisioningHttpClient {

	/**
	 * The licensing host. The app's PROVISIONING_URL setting, when present, is used instead.
	 */
	private static final String BASE_URL = "https://licensing.vendor.example/";

	private static String baseUrl() {
		PreferencesManager prefs = PreferencesManager.getInstance();
		return prefs == null ? BASE_URL : prefs.preferences().getString("PROVISIONING_URL", BASE_URL);
	}

	/**
	 * Asks for the licence of the connected device (DeviceData.deviceID).
	 */
	public String getProvisioningData() {
		return getProvisioningData(DeviceData.deviceID);
	}

	/**
	 * Asks for the licence of the given device or account ID. Returns the body with every line
	 * ended by "\r\n", or null when the server refuses or cannot be reached.
	 */
	public String getProvisioningData(String id) {
		try {
			return get(baseUrl() + "?devID=" + URLEncoder.encode(id, "UTF-8"));
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Asks the server to set a device's licence. The values go into the query as given, so they
	 * must already be URL-encoded (e.g. "Unlocked+Ultralight"). Returns true only when the server
	 * accepts.
	 */
	public boolean updateLicense(String deviceID, String license, String product, String dealerCode, String dealer) {
		String url = baseUrl() + "?devID=" + deviceID + "&license=" + license + "&product=" + product
				+ "&dealerCode=" + dealerCode + "&dealer=" + dealer;
		return get(url) != null;
	}

	private String get(String address) {
		HttpURLConnection con = null;
		InputStream is = null;

		try {
			URL url = new URL(address);
			Log.d("ProvisioningHttpClient", url.toString());
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.connect();

			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d("ProvisioningHttpClient", "refused: " + con.getResponseCode());
				return null;
			}

			//Read the response
			StringBuilder buffer = new StringBuilder();
			is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null) {
				buffer.append(line).append("\r\n");
			}

			return buffer.toString();

		} catch (Throwable t) {
			t.printStackTrace();
		}
		finally {
			try {Objects.requireNonNull(is).close(); } catch(Throwable ignored) {}
			try {Objects.requireNonNull(con).disconnect(); } catch(Throwable ignored) {}
		}

		return null;
	}
}
