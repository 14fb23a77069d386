/*
 * Matches a device whose name begins with a fixed prefix.
 */
package com.telradex.common.bluetooth.devices;

import android.bluetooth.le.ScanResult;

import com.telradex.common.bluetooth.BTDevice;

public class ABNameMatcher implements ABDeviceMatcher {
	private String prefix;
	public boolean caseSensitive = false;
	
	public ABNameMatcher(String prefix) {
		this.prefix = prefix;
	}
	
	@Override
	public boolean matches(BTDevice device, ScanResult scanResult) {
		String name = device.getName();
		
		// Case is ignored unless caseSensitive is set after construction; for example, prefix
		// "Abc" matches "ABCD-12" by default. A null device name throws NullPointerException.
		if (!caseSensitive)
			return name.toLowerCase().startsWith(prefix.toLowerCase() );
		else
			return name.startsWith(prefix);
		
	}

}
