/*
 * Extends the coordinate pair with the point's position in a line, which is -1 until set, and
 * parses points from "lat,lng,index" strings singly or in lists.
 */
package com.dorvevik.mrt.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * A point of a track/route line on the map,
 * with its index in the line.
 *
 */
public class MapPoint extends MapLatLng {
	
	/**
	 * the index of point in line
	 */
	private int index = -1;
	
	public MapPoint() {
		
	}
	
	/**
	 * Coordinates arrive as float, so they keep only float precision after widening to double.
	 */
	public MapPoint(float px, float py, int index){
		super(px, py);
		this.index = index;
	}
		
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public static MapPoint getMapPointFromString(String str){
		String[] latlng = str.split(",");
		if(latlng.length != 3)
			throw new IllegalArgumentException(str + " can be parse to MapPoint");
		
		MapPoint mapPoint = new MapPoint(
				Float.parseFloat(latlng[0]), 
				Float.parseFloat(latlng[1]), 
				Integer.parseInt(latlng[2]));
		
		return mapPoint;
	}
	
	
	public static List<MapPoint> getMapPointsFromList(List<String> points){
		List<MapPoint> listPoints = new ArrayList<MapPoint>();
		
		// Entries that fail to parse are skipped, including non-numeric ones since
		// NumberFormatException is an IllegalArgumentException, so the result keeps input order
		// but may be shorter.
		for(String str : points){
			try {
				listPoints.add(getMapPointFromString(str));
			} catch (IllegalArgumentException e) {
				// skip malformed points
			}
		}
		return listPoints;
	}

	@Override
	public String toString() {
		return "MapPoint [index=" + index + ", getLat()=" + getLat()
				+ ", getLng()=" + getLng() + "]";
	}
	
	

}
