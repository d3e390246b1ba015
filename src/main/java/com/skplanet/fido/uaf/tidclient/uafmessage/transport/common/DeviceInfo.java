/*
 * Holds one process-wide device record whose ID starts empty. getDeviceInfo(Context, String) swaps
 * in a new record built from the given ID, and getDeviceInfo() returns whichever record was set
 * last.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.transport.common;

import android.content.Context;

/**
 * The device as the FIDO server knows it. Its ID is the advertising ID (or the ID that stands in
 * for it) until the app is restarted; before getDeviceInfo(Context, String) it is empty.
 */
public class DeviceInfo {

	/**
	 * Starts as a record with an empty ID, so getDeviceInfo() never returns null, even before any
	 * ID is given.
	 */
	private static DeviceInfo deviceInfo = new DeviceInfo("");

	private final String deviceID;

	private DeviceInfo(String deviceID) {
		this.deviceID = deviceID;
	}

	public static DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public static DeviceInfo getDeviceInfo(Context context, String adId) {
		// A null adId becomes "", so getDeviceID() never returns null; context is not read here.
		deviceInfo = new DeviceInfo(adId == null ? "" : adId);
		return deviceInfo;
	}

	public String getDeviceID() {
		return deviceID;
	}
}
