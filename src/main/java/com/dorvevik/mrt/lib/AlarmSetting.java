/*
 * Holds the arrival alarm's line id, stop id, on flag and ringtone, read once from the private
 * "alarm" preferences when the object is made. Setters change only this copy. saveSetting writes
 * all four values together with commit(), which returns after the write, so a setting made right
 * afterwards (as AlarmService makes on each start) reads them.
 */
package com.dorvevik.mrt.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The arrival alarm: the line and stop to wake up at, whether it is on, and the ringtone URI
 * ("" for the default alarm sound).
 */
public class AlarmSetting {

	private static final String PREFERENCES_NAME = "alarm";

	private SharedPreferences preferences;
	private String lineId;
	private String stopId;
	private boolean enabled;
	private String ringtone;

	public AlarmSetting(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Missing keys read as empty ids and an alarm that is off.
		lineId = preferences.getString("lineId", "");
		stopId = preferences.getString("stopId", "");
		enabled = preferences.getBoolean("enabled", false);
		ringtone = preferences.getString("ringtone", "");
	}

	public String getLineId() {
		return lineId;
	}

	public void setLineId(String lineId) {
		this.lineId = lineId;
	}

	public String getStopId() {
		return stopId;
	}

	public void setStopId(String stopId) {
		this.stopId = stopId;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getRingtone() {
		return ringtone;
	}

	public void setRingtone(String ringtone) {
		this.ringtone = ringtone;
	}

	public void saveSetting() {
		preferences.edit().putString("lineId", lineId).putString("stopId", stopId)
				.putBoolean("enabled", enabled).putString("ringtone", ringtone).commit();
	}
}
