package com.dorvevik.utils;

import android.location.Location;

/**
 * Receives the location fixes of a LocationHelper
 */
public interface LocationUpdateListener {

	void notifyLocationUpdate(Location location);
}
