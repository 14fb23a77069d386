/*
 * Lists rangefinder models, each with a fixed capability profile, and answers the
 * sensor-capability queries from three things: the elite flag, the Kilo6k flag and the license
 * level. fromName maps an advertised device name to a model by case-insensitive prefix and falls
 * back to UNKNOWN. The sensor and override methods then read that model's flags, so which readings
 * come from the device and which the user may enter are decided together.
 */
package com.telradex.common.bluetooth.devices.sigsauer;

import com.telradex.common.bluetooth.devices.ABDeviceSensorHandler;

public enum ABSigSauerType implements ABDeviceSensorHandler {
	UNKNOWN(0, "UNKNOWN", 2, false, false, false),

	/**
	 * Every model except UNKNOWN carries value 1, so getValue separates known from unknown but not
	 * one model from another.
	 */
	K1000BDX(1, "K1000BDX", 2, false, false, false),
	K2200BDX(1, "K2200BDX", 2, false, false, false),
	K2200TOLED(1, "K2200TOLED", 2, false, false, false),
	K4K(1, "K4K", 2, false, true, false),
	K1600BDX(1, "K1600BDX", 2, false, false, false),
	K3000BE(1, "K3000BE", 2, false, false, false),
	K3K(1, "K3K", 2, false, true, false),
	K5K(1, "K5K", 2, false, true, false),
	K6K(1, "K6K", 2, false, true, true),
	K6KHD(1, "K6KHD", 2, false, true, true),
	K6KHDX(1, "K6KHDX", 2, false, true, true),
	K1400BDX(1, "K1400BDX", 2, false, false, false),
	K1800BDX(1, "K1800BDX", 2, false, false, false),
	K22LRBDX(1, "K22LRBDX", 2, false, false, false),
	K2800BDX(1, "K2800BDX", 2, false, false, false),
	K3000BDX(1, "K3000BDX", 2, false, false, false),
	K2400BDX(1, "K2400BDX", 2, false, false, false),
	/**
	 * Only the three entries with license level 4 get 30 from getProfileLimit; every other entry
	 * gets 1.
	 */
	K8K(1, "K8K", 4, true, true, false),
	K10K(1, "K10K", 4, true, true, false),
	/**
	 * K10KGEN2 shares the display name K10K, so toString gives the same text for both.
	 */
	K10KGEN2(1, "K10K", 4, true, true, false);

	private final String displayName;
	private final int value;
	private final int licenseLevel;
	private final boolean isElite;
	private final boolean isKSeries;
	private final boolean isKilo6k;

	private ABSigSauerType(int value, String displayName, int licenseLevel, boolean isElite, boolean isKSeries, boolean isKilo6k) {
		this.displayName = displayName;
		this.value = value;
		this.licenseLevel = licenseLevel;
		this.isElite = isElite;
		this.isKSeries = isKSeries;
		this.isKilo6k = isKilo6k;
	}

	@Override
	public String toString() {
		return displayName;
	}

	public int getValue() {
		return value;
	}

	public int getLicenseLevel() {
		return licenseLevel;
	}

	public boolean isElite() {
		return isElite;
	}

	public boolean isKSeries() {
		return isKSeries;
	}

	public boolean isKilo6k() { return isKilo6k; }

	public int getProfileLimit() {
		// Elite license level (4) allows more stored profiles
		if (licenseLevel == 4) {
			return 30;
		} else {
			return 1;
		}
	}

	public static ABSigSauerType fromName(String name) {
		if (name != null && !name.isEmpty()) {
			for (ABSigSauerType type : ABSigSauerType.values()) {
				// Entries are tried in declaration order and the first prefix match wins. A name
				// such as "K6KHDX-01" therefore matches K6K before K6KHD or K6KHDX is reached, and
				// a name starting with k10k yields K10K, not K10KGEN2.
				if (name.toLowerCase().startsWith(type.displayName.toLowerCase())) {
					return type;
				}
			}
			return ABSigSauerType.UNKNOWN;
		} else {
			return ABSigSauerType.UNKNOWN;
		}
	}

	@Override
	public boolean hasTempSensor() {
		// The same models report temperature, pressure and humidity sensors. canOverridePressure
		// and canOverrideHumidity return the exact negation, so each model either measures those
		// two values or accepts them from the user.
		return isElite() || isKilo6k();
	}

	@Override
	public boolean hasPressureSensor() {
		return isElite() || isKilo6k();
	}

	@Override
	public boolean hasHumiditySensor() {
		return isElite() || isKilo6k();
	}

	@Override
	public boolean hasAzimuthSensor() {
		return isElite();
	}

	@Override
	public boolean hasInclinationSensor() {
		return true;
	}

	@Override
	public boolean canOverridePressure() {
		return !isElite() && !isKilo6k();
	}

	@Override
	public boolean canOverrideTemp() {
		return true;
	}

	@Override
	public boolean canOverrideHumidity() {
		return !isElite() && !isKilo6k();
	}

	@Override
	public boolean canSendLatitude() {
		return isElite();
	}

	@Override
	public boolean hasWindspeed2() {
		return false;
	}

	@Override
	public boolean canStreamWind() {
		return false;
	}

	@Override
	public boolean canSendAzimuth() {
		return false;
	}

	@Override
	public boolean canSendInclination() {
		return false;
	}

	@Override
	public boolean canRemoteControl() {
		return true;
	}

	@Override
	public boolean canStreamSolution() {
		return false;
	}
}
