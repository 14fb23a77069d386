package com.telradex.common.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.telradex.common.model.ABSupportedDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceService {
	
	private static List<ABSupportedDeviceManager> deviceManagers;
	
	public static final Integer DEVICE_LRF = 0;
	public static final Integer DEVICE_LAB10_2000R1 = 1;
	public static final Integer DEVICE_LA050_2000R1 = 2;
	public static final Integer DEVICE_LE020_2000R5 = 3;
	public static final Integer DEVICE_LEB10_3000R7 = 4;
	public static final Integer DEVICE_LMB10_3000R7 = 5;
	public static final Integer DEVICE_LMB20_2000R7 = 6;
	public static final Integer DEVICE_LR040_1600R4 = 7;
	public static final Integer DEVICE_LR040_1600H2 = 8;
	
	/* remap from device list and added ab removed laser mode*/
	public static final Integer LRF_REGULAR = DEVICE_LAB10_2000R1;
	public static final Integer LRF_GOLF = DEVICE_LA050_2000R1;
	public static final Integer LRF_BOW = DEVICE_LE020_2000R5;
	public static final Integer LRF_AB_INSIDE = DEVICE_LEB10_3000R7;
	public static final Integer LRF_AB_EXTERNAL = DEVICE_LMB10_3000R7;

	
	public static final Integer REGULAR_LOS = LRF_REGULAR;
	public static final Integer REGULAR_TANGENT = LRF_GOLF;
	public static final Integer REGULAR_HORIZONTAL = LRF_BOW;
	public static final Integer REGULAR_VERTICAL = LRF_AB_INSIDE;
	public static final Integer REGULAR_AZIMUTH = LRF_AB_EXTERNAL;
	public static final Integer REGULAR_HOLDOVER = DEVICE_LMB20_2000R7;
	public static final Integer REGULAR_WINDAGE = DEVICE_LR040_1600R4;
	public static final Integer REGULAR_BALLISTIC = DEVICE_LR040_1600H2;

	public static final Integer AB_PROFILE_NO_SUPPORT = DEVICE_LRF;
	public static final Integer AB_PROFILE1 = REGULAR_LOS;
	public static final Integer AB_PROFILE2 = REGULAR_TANGENT;
	public static final Integer AB_PROFILE3 = REGULAR_HORIZONTAL;
	public static final Integer AB_PROFILE4 = REGULAR_VERTICAL;
	public static final Integer AB_PROFILE5 = REGULAR_AZIMUTH;
	
	public static final Integer RU_YARDS = AB_PROFILE1;
	public static final Integer RU_METERS = AB_PROFILE2;

	public static final Integer RET_OFF = RU_YARDS;
	public static final Integer RET_CIRCLE = RU_METERS;
	public static final Integer RET_SMALL_CROSS = AB_PROFILE5;
	public static final Integer RET_BIG_CROSS = REGULAR_HOLDOVER;
	public static final Integer RET_BIG_SMALL_CROSS = REGULAR_WINDAGE;
	public static final Integer RET_CIRCLE_SMALL_CROSS = REGULAR_BALLISTIC;
	public static final Integer RET_CIRCLE_BIG_CROSS = 9;
	public static final Integer RET_CIRCLE_BIG_SMALL_CROSS = 10;

	public static final Integer BRIGHT_NO_SUPPORT = AB_PROFILE_NO_SUPPORT;
	public static final Integer BRIGHT_BLACK = RET_OFF;
	public static final Integer BRIGHT_25 = RET_CIRCLE;
	public static final Integer BRIGHT_50 = AB_PROFILE3;
	public static final Integer BRIGHT_75 = AB_PROFILE4;
	public static final Integer BRIGHT_100 = RET_SMALL_CROSS;

	private static List<ABSupportedDevice> deviceList = new ArrayList<ABSupportedDevice>();

	private static void initDeviceList() {
	}
	private static List<ABSupportedDevice> getDevices() {
		return deviceList;
	}
	public static void addDevice(ABSupportedDevice device) {
		deviceList.add(device);
	}

	public static ABSupportedDevice getDeviceType(String identifier, String model) {
		if(identifier != null) {
			String identifierLower = identifier.toLowerCase();
			for (ABSupportedDevice device : deviceList) {
				// the name must start with the device identifier; the model
				// must be absent on both sides or contain the device model
				if(identifierLower.startsWith(device.identifier.toLowerCase())
						&& ((null == model && null == device.model)
						|| (null != device.model && null != model && model.toLowerCase().contains(device.model.toLowerCase()))))
					return device;
			}
		}
		// failed to find device type, return NULL
		return null;
	}
	
	/**
	 * returns true if this device is supported
	 */
	public static boolean isValidDevice(BTDevice device) {
		
		if(device.getAddress() == null)
			return false;
		
		String model = device.getName();
		
		String modelLower;
		
		if (device.handler != null){
			return true;
		}
		
		if (model == null){
			return false;
		}else{
			modelLower = model.replaceAll("[\\u0000]", "").toLowerCase();
		}
		
		for(ABSupportedDevice d : deviceList) {
			if (modelLower.startsWith(d.identifier.toLowerCase())) {
				return true;
			}
		}

		return false;
	}

	
	/**
	 * returns true if this device is supported
	 */
	public static boolean isValidModel(BluetoothDevice device, String data) {
		
		if(device.getAddress() == null)
			return false;
		
		if (data == null || data == "") {
			return false;
		}

		String model = data.toLowerCase();
		
		for(ABSupportedDevice d : deviceList) {
			if (d.model != null && model.startsWith(d.model.toLowerCase())) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * return preset ABSupportedDevice match type, may be null
	 */
	public static ABSupportedDevice getDeviceByType(Integer deviceType) {
		DeviceService.getDevices();
		
		if(deviceType == null)
			return null;

		for (ABSupportedDevice device : DeviceService.deviceList) {
			if (deviceType.intValue() == device.id.intValue())
				return device;	
		}

		// failed to find device type, return NULL
		return null;
	}
	
	

}
