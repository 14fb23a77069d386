/*
 * Capability flags for a device: which sensors it has, what it can stream, and which values may be
 * sent to it or overridden on it.
 */
package com.telradex.common.bluetooth.devices;

public interface ABDeviceSensorHandler {
	boolean hasTempSensor();
	boolean hasPressureSensor();
	boolean hasHumiditySensor();
	boolean hasAzimuthSensor();
	boolean hasInclinationSensor();
	boolean hasWindspeed2();
	
	boolean canStreamWind();
	boolean canStreamSolution();
	
	boolean canSendLatitude();
	boolean canOverrideTemp();
	boolean canOverridePressure();
	boolean canOverrideHumidity();
	boolean canRemoteControl();
	boolean canSendAzimuth();
	boolean canSendInclination();
}
