/*
 * Lists the supported model variants. Each constant carries a display name, a numeric value and a
 * license level, and fromName picks a constant from a device name. The capability methods from
 * ABDeviceSensorHandler ignore the constant, so both variants report the same sensors and
 * abilities.
 */
package com.telradex.common.bluetooth.devices.daas;

import com.telradex.common.bluetooth.devices.ABDeviceSensorHandler;

public enum ABDaasType implements ABDeviceSensorHandler {
	UNKNOWN(0, "UNKNOWN", 2),
	/**
	 * Both constants use value 0, so getValue cannot tell them apart; only the display name and
	 * license level differ.
	 */
	DAAS(0, "DAAS", 4);
	
	private final String displayName;
	private final int value;
	private final int licenseLevel;
	
	private ABDaasType(int value, String displayName, int licenseLevel) {
		this.displayName = displayName;
		this.value = value;
		this.licenseLevel= licenseLevel;
		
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
	 
	 /**
	  * Only level 4 gets 30 profiles; UNKNOWN, at level 2, gets 1.
	  */
	 public int getProfileLimit() {
		 if(licenseLevel == 4) {
			 return 30;
		 }
		 return 1;
	 }
	 
	 
	 /**
	  * Matches by case-insensitive prefix, in declaration order, so a name beginning with
	  * "unknown" returns UNKNOWN first. Null, empty or unmatched names also return UNKNOWN.
	  */
	 public static ABDaasType fromName(String name) {      
	        if(name != null && !name.isEmpty()) {

	        	for(ABDaasType lModel : ABDaasType.values()) {
	        		if(name.toLowerCase().startsWith(lModel.displayName.toLowerCase())) {
	        			return lModel;
	        		}
	        	}	        	
	        }
	        return UNKNOWN;
	 }
	 
	 /**
	  * Returns a new array of four ones on every call.
	  */
	 public int[] getUnlock() {
		 return new int[] { 1, 1, 1, 1 };
	 }

	@Override
	public boolean hasTempSensor() {
		return true;
	}


	 @Override
	public boolean canOverrideTemp() {
		return true;
	 }

	 @Override
    public boolean hasHumiditySensor() {
    	return true;
    }
    
    @Override
    public boolean hasInclinationSensor() {
    	return true;
    }

    @Override
    public boolean hasPressureSensor() {
    	return true;
    } 
    
    @Override
    public boolean hasAzimuthSensor() {
    	return true;
    }

	/**
	 * This is one of three capabilities that return false, along with canStreamSolution and
	 * canStreamWind; every other capability method here returns true.
	 */
	@Override
	public boolean hasWindspeed2() {
		return false;
	}

    @Override
    public boolean canOverrideHumidity() {
    	return true;
    }

    @Override
    public boolean canOverridePressure() {
    	return true;
    }

	@Override
	public boolean canStreamSolution() {
		return false;
	}

	@Override
	public boolean canStreamWind() {
		return false;
	}

	@Override
	public boolean canRemoteControl() {
		return true;
	}

	@Override
	public boolean canSendLatitude() {
		return true;
	}

	@Override
	public boolean canSendInclination() {
		return true;
	}

	@Override
	public boolean canSendAzimuth() {
		return true;
	}
}
