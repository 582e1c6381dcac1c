package com.dorvevik.mrt.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * A MRT line of a city: its names, its route points and its stops in line order
 */
public class MRTLine {

	private String lineId;

	/**
	 * line first language name
	 */
	private String firstName;

	/**
	 * line second language name
	 */
	private String secondName;

	/**
	 * the route of the line on the map
	 */
	private List<MapPoint> latlngPoints = new ArrayList<MapPoint>();

	private List<MRTStop> stops = new ArrayList<MRTStop>();

	public String getLineId() {
		return lineId;
	}

	public void setLineId(String lineId) {
		this.lineId = lineId;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setSecondName(String secondName) {
		this.secondName = secondName;
	}

	/**
	 * Same rule as MRTStop.getFirstName(String)
	 */
	public String getFirstName(String displayMode) {
		return MRTUtils.isEnglish(displayMode) ? secondName : firstName;
	}

	/**
	 * Same rule as MRTStop.getSecondName(String)
	 */
	public String getSecondName(String displayMode) {
		return MRTUtils.isEnglish(displayMode) ? firstName : secondName;
	}

	/**
	 * Same rule as MRTStop.getDisplayName(String)
	 */
	public String getDisplayName(String displayMode) {
		return MRTUtils.getDisplayName(displayMode, firstName, secondName);
	}

	public void setLatlngPoints(List<MapPoint> latlngPoints) {
		this.latlngPoints = latlngPoints;
	}

	public List<MRTStop> getStops() {
		return stops;
	}

	public void setStops(List<MRTStop> stops) {
		this.stops = stops;
	}

	/**
	 * @return the stop with this id, or null
	 */
	public MRTStop findStop(String stopId) {
		int index = findStopIndex(stopId);
		return index == -1 ? null : stops.get(index);
	}

	/**
	 * @return the index of the stop with this id in the line, or -1
	 */
	public int findStopIndex(String stopId) {
		for (int i = 0; i < stops.size(); i++) {
			if (stops.get(i).getId().equals(stopId)) {
				return i;
			}
		}
		return -1;
	}
}
