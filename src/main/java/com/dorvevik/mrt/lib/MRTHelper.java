package com.dorvevik.mrt.lib;

import android.content.Context;

import java.util.Map;

/**
 * Looks up the cities of MRTInfo
 */
public class MRTHelper {

	private Map<String, MRTCity> mrtCities;

	public MRTHelper(Map<String, MRTCity> mrtCities, Context context) {
		this.mrtCities = mrtCities;
	}

	/**
	 * @return the city with this id, or null
	 */
	public MRTCity getCity(String cityId) {
		return mrtCities.get(cityId);
	}
}
