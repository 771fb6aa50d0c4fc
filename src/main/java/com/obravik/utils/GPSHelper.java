package com.obravik.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

/**
 * Keeps Session.userLatitude and Session.userLongitude current from the enabled location
 * providers while a screen is shown.
 */
public class GPSHelper {

	private static LocationManager locationManager;

	private static final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			keepLocation(location);
		}
	};

	private static void keepLocation(Location location) {
		Session.userLatitude = location.getLatitude();
		Session.userLongitude = location.getLongitude();
	}

	public static void initGPS(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Asks every enabled provider for updates. Without the location permission nothing is asked.
	 */
	public static void startGPS(Context context) {
		for (String provider : locationManager.getProviders(true)) {
			try {
				locationManager.requestLocationUpdates(provider, 60000, 100, listener, Looper.getMainLooper());
			} catch (SecurityException e) {
				Log.w("GPSHelper", "No location permission: " + e.getMessage());
			}
		}
	}

	public static void stopGPS(Context context) {
		if (locationManager != null) locationManager.removeUpdates(listener);
	}

	/**
	 * Takes the newest last known location of the providers, if any.
	 */
	public static void setLastKnownLocation(Context context) {
		initGPS(context);
		Location newest = null;
		for (String provider : locationManager.getProviders(true)) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
			} catch (SecurityException e) {
				Log.w("GPSHelper", "No location permission: " + e.getMessage());
			}
		}
		if (newest != null) keepLocation(newest);
	}

	/**
	 * Starts the updates when a provider is enabled, and logs that none is otherwise.
	 */
	public static void checkLocation(Context context) {
		if (locationManager.getProviders(true).isEmpty()) {
			Log.i("GPSHelper", "No location provider is enabled.");
		} else {
			startGPS(context);
		}
	}
}
