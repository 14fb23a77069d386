package com.telradex.common.environment;

import com.telradex.common.Convert;

import java.io.Serializable;

/**
 * One online weather report as the service sends it: temperatures in Kelvin, pressure in hPa and
 * wind in m/s. The getters named for a unit convert to the app's units (°F, inHg, mph). It travels
 * in the WEATHER_UPDATED broadcast, so every part is Serializable.
 */
public class Weather implements Serializable {
	public WeatherLocation location = new WeatherLocation();
	public CurrentCondition currentCondition = new CurrentCondition();
	public Temperature temperature = new Temperature();
	public Temperature temperatureFeelsLike = new Temperature();
	public Wind wind = new Wind();

	public static class CurrentCondition implements Serializable {
		private String condition;
		private String icon;
		private long sunriseUnixTime = -1;
		private long sunsetUnixTime = -1;
		private float humidity;
		private float pressure;

		public String getCondition() {
			return condition;
		}

		public void setCondition(String condition) {
			this.condition = condition;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public long getSunriseUnixTime() {
			return sunriseUnixTime;
		}

		public void setSunriseUnixTime(long sunriseUnixTime) {
			this.sunriseUnixTime = sunriseUnixTime;
		}

		public long getSunsetUnixTime() {
			return sunsetUnixTime;
		}

		public void setSunsetUnixTime(long sunsetUnixTime) {
			this.sunsetUnixTime = sunsetUnixTime;
		}

		/**
		 * Relative humidity in percent.
		 */
		public double getHumidity() {
			return humidity;
		}

		public void setHumidity(float humidity) {
			this.humidity = humidity;
		}

		/**
		 * Pressure is set in hPa.
		 */
		public void setPressure(float pressure) {
			this.pressure = pressure;
		}

		public double getPressureINHG() {
			return Convert.hpa2inhg(pressure);
		}
	}

	public static class Temperature implements Serializable {
		private float temp;

		/**
		 * Kelvin, as received.
		 */
		public float getTemp() {
			return temp;
		}

		public void setTemp(float temp) {
			this.temp = temp;
		}

		public double getTempF() {
			return Convert.kelvin2fahr(temp);
		}
	}

	/**
	 * Speeds are set in m/s and read in mph; the direction is in degrees.
	 */
	public static class Wind implements Serializable {
		private float speed;
		private float deg;
		private float gust;

		public double getSpeed() {
			return Convert.mps2mph(speed);
		}

		public void setSpeed(float speed) {
			this.speed = speed;
		}

		public double getDeg() {
			return deg;
		}

		public void setDeg(float deg) {
			this.deg = deg;
		}

		public double getGust() {
			return Convert.mps2mph(gust);
		}

		public void setGust(float gust) {
			this.gust = gust;
		}
	}
}
