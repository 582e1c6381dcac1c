package com.dorvevik.mrt.lib;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The MRT stop data wrapper class
 * wraps a single stop's data, used to draw the stop in the map
 */
public class MRTStop {
	
	/**
	 * stop id
	 */
	private String id;
	
	/**
	 * station first language name
	 */
	private String firstName;
	
	/**
	 * station second language name
	 */
	private String secondName;
	
	/**
	 * the stop position
	 */
	private MapLatLng point;
	
	/**
	 * Stop opentime description
	 */
	private String firstOpenTime;
	
	private String secondOpenTime;
	
	
	/**
	 * Description of the transport outside the MRT Station
	 */
	private String firstBusInfo;
	private String secondBusInfo;
	
	/**
	 * store stop in which MRT line
	 */
	private MRTLine line;
	
	/**
	 * store the stop image
	 */
	private String stopImage;
	
	/**
	 * Some stop have exchange station,
	 * this field store a list of MRT line for Exchange
	 */
	private List<String> exchangeLines = new ArrayList<String>();
	
	/**
	 * Used for stop search, calculate distance with search address
	 */
	private double distance;
	
	
	public MRTStop(){
		
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}
	
	/**
	 * Get stop name with display mode
	 * if display mode is english, return second name
	 * otherwise return first name
	 * @param displayMode
	 * @return
	 */
	public String getFirstName(String displayMode){
		String displayName;
		// displayMode must not be null. Only the exact value "english" picks secondName; any other
		// value picks firstName.
		if(displayMode.equals("english")){
			displayName = secondName;
		}else{
			displayName = firstName;
		}
		
		return displayName;
	}

	public void setFirstName(String stopName) {
		this.firstName = stopName;
	}

	public String getSecondName() {
		return secondName;
	}
	
	/**
	 * This mirrors getFirstName(String), so for one mode the two getters always return the two
	 * names in swapped roles.
	 */
	public String getSecondName(String displayMode){
		String displayName;
		if(displayMode.equals("english")){
			displayName = firstName;
		}else{
			displayName = secondName;
		}
		
		return displayName;
	}

	public void setSecondName(String stopLocalName) {
		this.secondName = stopLocalName;
	}
	

	public MapLatLng getPoint() {
		return point;
	}

	public void setPoint(MapLatLng point) {
		this.point = point;
	}

	public String getFirstOpenTime() {
		return firstOpenTime;
	}

	public void setFirstOpenTime(String openTime) {
		this.firstOpenTime = openTime;
	}

	
	public String getSecondOpenTime() {
		return secondOpenTime;
	}

	public void setSecondOpenTime(String openTime) {
		this.secondOpenTime = openTime;
	}

	public String getFirstBusInfo() {
		return firstBusInfo;
	}

	public void setFirstBusInfo(String busInfo) {
		this.firstBusInfo = busInfo;
	}
	
	
	public String getSecondBusInfo() {
		return secondBusInfo;
	}

	public void setSecondBusInfo(String busInfo) {
		this.secondBusInfo = busInfo;
	}

	public MRTLine getLine() {
		return line;
	}

	public void setLine(MRTLine line) {
		this.line = line;
	}
	
	
	public String getStopImage() {
		return stopImage;
	}

	public void setStopImage(String stopImage) {
		this.stopImage = stopImage;
	}

	/**
	 * Returns the stop's own list, so changes made by the caller change this stop.
	 */
	public List<String> getExchangeLines() {
		return exchangeLines;
	}

	public void setExchangeLines(List<String> exchangeLines) {
		this.exchangeLines = exchangeLines;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * Create display name for stop
	 * if displayMode is english
	 * 1. if stop has no second name, return first name
	 * 2. otherwise return "secondname(firstname)"
	 * otherwise
	 * 1. if stop has no second name, return first name
	 * 2. otherwise return "firstname(secondname)"
	 * @return
	 */
	public String getDisplayName(String displayMode){
		String displayName;
		// displayMode must not be null. A null or empty secondName falls back to firstName alone.
		// With firstName "A" and secondName "B", "english" gives "B(A)" and other modes give
		// "A(B)".
		if(displayMode.equals("english")){
			if(TextUtils.isEmpty(secondName)){
				displayName = firstName;
			}else{
				displayName = secondName + "(" + firstName + ")";
			}
		}else{
			if(TextUtils.isEmpty(secondName)){
				displayName = firstName;
			}else{
				displayName = firstName + "(" + secondName + ")";
			}
		}
		
		
		return displayName;
	}

	@Override
	public String toString() {
		// point must be set before calling, because point.toString() is called on it.
		return "[stopid:" + id + ";firstName=" + firstName
				+ ";point=" + point.toString() + "]";

	}
	
	

}
