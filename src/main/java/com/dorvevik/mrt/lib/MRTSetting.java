package com.dorvevik.mrt.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings, in the default preferences that SettingActivity edits: the current city
 * ("cityid"), the display mode ("displaymode") and the GPS correction of each city. The city and the
 * display mode are read once, when the setting is made, so that two settings can be compared.
 */
public class MRTSetting {

	private static final String KEY_CITY_ID = "cityid";
	private static final String KEY_DISPLAY_MODE = "displaymode";
	private static final String KEY_GPS_LAT = "gps_lat_";
	private static final String KEY_GPS_LNG = "gps_lng_";

	private static final String DEFAULT_CITY_ID = "beijing";
	private static final String DEFAULT_DISPLAY_MODE = "english";

	private SharedPreferences preferences;
	private String cityId;
	private String displayMode;

	public MRTSetting(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		cityId = preferences.getString(KEY_CITY_ID, DEFAULT_CITY_ID);
		displayMode = preferences.getString(KEY_DISPLAY_MODE, DEFAULT_DISPLAY_MODE);
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
		preferences.edit().putString(KEY_CITY_ID, cityId).commit();
	}

	/**
	 * @return "english", or the local mode
	 */
	public String getDisplayMode() {
		return displayMode;
	}

	public boolean isGpsCorrected(String cityId) {
		return preferences.contains(KEY_GPS_LAT + cityId);
	}

	/**
	 * @return {lat, lng} in degrees to add to a GPS fix, {0, 0} when the city has none
	 */
	public double[] getGpsCorrection(String cityId) {
		return new double[] {
				Double.parseDouble(preferences.getString(KEY_GPS_LAT + cityId, "0")),
				Double.parseDouble(preferences.getString(KEY_GPS_LNG + cityId, "0")) };
	}

	public void saveGpsCorrection(String cityId, double lat, double lng) {
		preferences.edit().putString(KEY_GPS_LAT + cityId, String.valueOf(lat))
				.putString(KEY_GPS_LNG + cityId, String.valueOf(lng)).commit();
	}
}
