/*
 * Rectangle bound given by left, top, right and bottom values, built directly or parsed from a
 * "left,top,right,bottom" string, that tests whether an x, y pair falls inside.
 */
package com.dorvevik.mrt.lib;

public class MapBound {
	
	private double left;
	private double top;
	private double right;
	private double bottom;
	
	public MapBound(){
		this(0,0,0,0);
	}
	
	public MapBound(double left, double top, double right, double bottom){
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	
	public boolean InBound(double x, double y){
		boolean xInBound = false;
		boolean yInBound = false;
		
		// All comparisons use absolute values in either edge order, so a bound of -10..-20 accepts
		// x = -15, since 15 lies between 10 and 20.
		x = Math.abs(x);
		y = Math.abs(y);
		
		if((x >= Math.abs(left) && x <= Math.abs(right)) || (x >= Math.abs(right) && x <= Math.abs(left)))
			xInBound = true;
		
		if((y >= Math.abs(top) && y <= Math.abs(bottom)) || (y >= Math.abs(bottom) && y <= Math.abs(top)))
			yInBound = true;
		
		if(xInBound && yInBound)
			return true;
		else
			return false;
	}
	
	public static MapBound getBoundFromString(String strBound){
		String[] bounds = strBound.split(",");
		// Exactly four comma-separated parts are required, and a part that is not a number makes
		// parseDouble throw.
		if(bounds.length != 4)
			throw new IllegalArgumentException(strBound + " can be parse to MapBound");
		
		MapBound mapBounds = new MapBound(Double.parseDouble(bounds[0]),Double.parseDouble(bounds[1]),
				Double.parseDouble(bounds[2]),Double.parseDouble(bounds[3]));
		
		return mapBounds;
	}

	@Override
	public String toString() {
		return "MapBound [left=" + left + ", top=" + top + ", right=" + right
				+ ", bottom=" + bottom + "]";
	}
}
