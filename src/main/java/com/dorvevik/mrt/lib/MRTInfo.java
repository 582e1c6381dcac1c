package com.dorvevik.mrt.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The content of mrt.xml: the cities by id and the version of the data
 */
public class MRTInfo {

	private Map<String, MRTCity> mrtCities = new HashMap<String, MRTCity>();

	private int xmlVersion = 0;

	/**
	 * true once the whole document was parsed
	 */
	private boolean valid = false;

	public Map<String, MRTCity> getMrtCities() {
		return mrtCities;
	}

	public void setMrtCities(Map<String, MRTCity> mrtCities) {
		this.mrtCities = mrtCities;
	}

	public int getXmlVersion() {
		return xmlVersion;
	}

	public void setXmlVersion(int xmlVersion) {
		this.xmlVersion = xmlVersion;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public List<String> getCityIds() {
		return new ArrayList<String>(mrtCities.keySet());
	}

	/**
	 * @return the display names of the cities, in the order of getCityIds()
	 */
	public List<String> getCityDisplayNames(String displayMode) {
		List<String> names = new ArrayList<String>();
		for (String cityId : getCityIds()) {
			names.add(mrtCities.get(cityId).getDisplayName(displayMode));
		}
		return names;
	}
}
