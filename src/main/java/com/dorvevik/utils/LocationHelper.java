package com.dorvevik.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests fixes from the GPS and network providers between start() and stop(), and hands each
 * fix to the registered listeners.
 */
public class LocationHelper implements LocationListener {

	private static final long UPDATE_TIME = 2000L;
	private static final float UPDATE_DISTANCE = 0;
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private LocationManager locationManager;
	private List<LocationUpdateListener> listeners = new ArrayList<LocationUpdateListener>();

	private LocationHelper(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * @return a helper of its own for each caller, so one caller's stop() leaves the others'
	 *         updates running
	 */
	public static LocationHelper instance(Context context) {
		return new LocationHelper(context);
	}

	public void registerListener(LocationUpdateListener listener) {
		listeners.add(listener);
	}

	public void start() {
		for (String provider : PROVIDERS) {
			if (locationManager.getProvider(provider) != null) {
				locationManager.requestLocationUpdates(provider, UPDATE_TIME, UPDATE_DISTANCE, this);
			}
		}
	}

	public void stop() {
		locationManager.removeUpdates(this);
	}

	public void onLocationChanged(Location location) {
		for (LocationUpdateListener listener : listeners) {
			listener.notifyLocationUpdate(location);
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
