/*
 * Latitude and longitude pair, 0,0 by default, that can be parsed from a "lat,lng" string.
 */
package com.dorvevik.mrt.lib;

public class MapLatLng {
	private double lat = 0;
	private double lng = 0;
	
	public MapLatLng() {
		
	}
	
	public MapLatLng(double lat, double lng){
		this.lat = lat;
		this.lng = lng;
	}
	
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLng() {
		return lng;
	}
	public void setLng(double lng) {
		this.lng = lng;
	}
	
	public static MapLatLng getMapLatLngFromString(String str){
		String[] latlng = str.split(",");
		// Any count other than two parts throws, and a non-numeric part makes parseDouble throw
		// instead.
		if(latlng.length != 2)
			throw new IllegalArgumentException(str + " can be parse to lat lng");
		
		MapLatLng mapLatLng = new MapLatLng(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
		
		return mapLatLng;
	}

	@Override
	public String toString() {
		return "MapLatLng [lat=" + lat + ", lng=" + lng + "]";
	}

}
