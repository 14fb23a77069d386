/*
 * Picks the handler for a scanned device by trying the registered handlers in the order they were
 * registered. Each scan is also cached by device name, so a handler can be looked up again later
 * from the name alone. getHandler(BTDevice, ScanResult) is the only method that fills the cache.
 * The name-based lookups therefore return null until a scan with that name has passed through it.
 */
package com.telradex.common.bluetooth.devices;

import android.bluetooth.le.ScanResult;

import com.telradex.common.bluetooth.BTDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ABDeviceRegistry {
	private List<ABDeviceHandler> handlers = new ArrayList<ABDeviceHandler>();
	
	private HashMap<String, ABBLECache> cache = new HashMap<String, ABBLECache>();
	
	public void registerHandler(ABDeviceHandler handler) {
		handlers.add(handler);
	}

	private ABDeviceHandler lastHandler = null;
	public ABDeviceHandler getHandler(BTDevice device, ScanResult scanResult) {
		
		// The entry is stored before matching, so even a device that no handler accepts is cached;
		// a later scan with the same name overwrites it.
		cache.put(device.getName(), new ABBLECache(device, scanResult));
		
		// The first compatible handler wins, so registration order decides between handlers that
		// both accept a device.
		for (ABDeviceHandler handler : handlers) {
			if (handler.isCompatible(device, scanResult)) {
				lastHandler = handler;
				return handler;
			}
		}
		return null;
	}
	
	public ABDeviceHandler getHandler(String name) {
		if (cache.containsKey(name)) {
			ABBLECache scanCache = cache.get(name);
			if (scanCache != null) {
				// Runs the full matching again on the cached pair instead of returning a stored
				// handler; this call also rewrites the same cache entry.
				return getHandler(scanCache.device, scanCache.scanResult);
			}
		}
		
		return null;
	}
	
	public ScanResult getScanResult(String name) {
		if (cache.containsKey(name)) {
			ABBLECache scanCache = cache.get(name);
			if (scanCache != null) {
				return scanCache.scanResult;
			}
		}
		
		return null;
	}
}
