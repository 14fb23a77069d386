/*
 * Decides whether a scanned device advertises a given service UUID. matches reads the service
 * UUIDs from the scan record. It remembers the latest non-empty list for each device address in a
 * cache that all matcher instances share. When a scan carries no UUIDs, it falls back to that
 * remembered list.
 */
package com.telradex.common.bluetooth.devices;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import com.telradex.common.bluetooth.BTDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ABCharacteristicMatcher implements ABDeviceMatcher {
	private UUID targetUUID;
	private static final Map<String, List<UUID>> serviceUuidCache = new HashMap<>();

	public ABCharacteristicMatcher(UUID targetUUID) {
		this.targetUUID = targetUUID;
	}


	@Override
	public boolean matches(BTDevice device, ScanResult scanResult) {
		String deviceAddress = device.getAddress();

		List<UUID> freshList = getAdvertisedServiceUuids(scanResult);

		List<UUID> list = null;

		// A non-empty list replaces the cached entry, while an empty or absent list keeps the old
		// one. Example: a first scan that advertises the target is cached, so a later scan with no
		// UUIDs still matches; a device never seen with UUIDs returns false.
		if (freshList != null && !freshList.isEmpty()) {
			serviceUuidCache.put(deviceAddress, freshList);
			list = freshList;
		} else {
			list = serviceUuidCache.get(deviceAddress);
			if (list == null) return false;
		}

		return list.contains(targetUUID);
	}


	/**
	 * Returns null, never an empty list, when there is no scan record or it lists no service
	 * UUIDs; matches treats null as the signal to use the cache.
	 */
	private List<UUID> getAdvertisedServiceUuids(ScanResult scanResult) {
		ScanRecord record = scanResult.getScanRecord();
		if (record == null) return null;

		List<ParcelUuid> parcelUuids = record.getServiceUuids();

		if (parcelUuids == null || parcelUuids.isEmpty()) return null;

		List<UUID> converted = new ArrayList<>();
		for (ParcelUuid parcel : parcelUuids) {
			converted.add(parcel.getUuid());
		}

		return converted;
	}


}
