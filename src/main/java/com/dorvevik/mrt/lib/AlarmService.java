/*
 * Watches location fixes while the arrival alarm runs and opens the close-to-stop screen once a
 * fix comes near the saved stop. onCreate registers the service with a LocationHelper of its own.
 * Each onStartCommand re-reads AlarmSetting, looks the stop up in the current city, clears fired
 * and starts updates. notifyLocationUpdate adds the city's GPS correction to GPS fixes only, and
 * the first fix in range sets fired and stops updates, so later fixes are ignored until the next
 * start.
 */
package com.dorvevik.mrt.lib;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import com.dorvevik.mrt.CloseToStopAlarmActivity;
import com.dorvevik.mrt.R;
import com.dorvevik.utils.LocationHelper;
import com.dorvevik.utils.LocationUpdateListener;

/**
 * Runs while the arrival alarm is on: follows the location fixes and, once a fix comes within
 * ALARM_DISTANCE of the alarm's stop, opens CloseToStopAlarmActivity a single time.
 */
public class AlarmService extends Service implements LocationUpdateListener {

	/** metres */
	private static final float ALARM_DISTANCE = 500;

	/**
	 * A helper made for this service alone, so its stop() leaves other callers' updates running.
	 */
	private LocationHelper locationHelper;
	private AlarmSetting alarmSetting;
	private MRTStop alarmStop;
	/**
	 * Set by the first fix in range and cleared by each start; it keeps fixes that are already
	 * queued from opening the screen a second time.
	 */
	private boolean fired;

	@Override
	public void onCreate() {
		super.onCreate();
		locationHelper = LocationHelper.instance(this);
		locationHelper.registerListener(this);
	}

	/**
	 * Each start takes the setting as it is saved now.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		alarmSetting = new AlarmSetting(this);
		MRTLine line = MRTSingleton.getCurrentCity(this).findLine(alarmSetting.getLineId());
		// A line or stop that the current city lacks leaves alarmStop null, and every fix is then
		// ignored.
		alarmStop = line == null ? null : line.findStop(alarmSetting.getStopId());
		fired = false;
		locationHelper.start();
		// If the system kills the service it is recreated, and onStartCommand reads the saved
		// setting again.
		return START_STICKY;
	}

	public void notifyLocationUpdate(Location location) {
		if (fired || alarmStop == null || location == null) {
			return;
		}
		MRTSetting mrtSetting = new MRTSetting(this);
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		// Network fixes are used as they are. With a latitude correction of 0.01, a GPS fix at
		// 39.8978 is measured from 39.9078.
		if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			double[] gps = mrtSetting.getGpsCorrection(mrtSetting.getCityId());
			lat += gps[0];
			lng += gps[1];
		}
		float[] distance = new float[1];
		Location.distanceBetween(lat, lng, alarmStop.getPoint().getLat(),
				alarmStop.getPoint().getLng(), distance);
		// Inclusive, so a fix exactly 500 m away fires.
		if (distance[0] <= ALARM_DISTANCE) {
			fired = true;
			locationHelper.stop();
			String stopName = alarmStop.getDisplayName(mrtSetting.getDisplayMode());
			Intent alarmIntent = new Intent(this, CloseToStopAlarmActivity.class);
			// Required because the activity is started from a Service and not from an Activity.
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			alarmIntent.putExtra("alarmText", getString(R.string.alarm_content, stopName));
			alarmIntent.putExtra("ringtone", alarmSetting.getRingtone());
			startActivity(alarmIntent);
		}
	}

	@Override
	public void onDestroy() {
		// Runs whether or not the alarm fired; after a fired alarm it removes updates that are
		// already gone.
		locationHelper.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
