/*
 * Holds where a weather report applies. Setters fill the coordinates, sun times, country and city,
 * but only country and city can be read back.
 */
package com.telradex.common.environment;

import java.io.Serializable;

/**
 * Where an online weather report is for: coordinates, city and country, with the sun times.
 */
public class WeatherLocation implements Serializable {
	private float latitude;
	private float longitude;
	/**
	 * Sun times are stored as the caller sets them; nothing is converted here.
	 */
	private long sunrise;
	private long sunset;
	private String country;
	private String city;

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setSunrise(long sunrise) {
		this.sunrise = sunrise;
	}

	public void setSunset(long sunset) {
		this.sunset = sunset;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
