package com.dorvevik.mrt.lib;

import android.content.Context;

import com.dorvevik.mrt.xml.StoreHelper;

import java.util.List;

/**
 * Holds the parsed data for all screens: the cities of mrt.xml and the current city with its
 * lines.
 */
public class MRTSingleton {

	private static MRTInfo mrtInfo;
	private static MRTCity currentCity;

	public static synchronized MRTInfo getMRTInfo(Context context) {
		if (mrtInfo == null) {
			mrtInfo = new StoreHelper(context).getMRTInfo();
		}
		return mrtInfo;
	}

	/**
	 * When none is set, the saved city is set, with its lines loaded.
	 */
	public static synchronized MRTCity getCurrentCity(Context context) {
		if (currentCity == null) {
			MRTCity city = getMRTInfo(context).getMrtCities().get(
					new MRTSetting(context).getCityId());
			if (city.getLines().size() <= 0) {
				city.setLines(getCityLinesInfo(context, city.getMrtXmlFile()));
			}
			currentCity = city;
		}
		return currentCity;
	}

	public static synchronized void setCurrentCity(MRTCity city) {
		currentCity = city;
	}

	public static List<MRTLine> getCityLinesInfo(Context context, String fileName) {
		return new StoreHelper(context).getMRTLine(fileName);
	}

	/**
	 * Reads the data again, so that newly stored files are used from now on.
	 */
	public static synchronized void reload(Context context) {
		mrtInfo = new StoreHelper(context).getMRTInfo();
		currentCity = null;
	}
}
