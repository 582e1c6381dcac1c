// Stand-in for the Google Maps v1 add-on, which can't be had here: Web-Mercator pixels of a
// MapView, about its centre and zoom, 256 << zoom pixels around the world.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Unlike the add-on, where Projection is an interface, this is a concrete class bound to one
 * MapView, and it has no metersToEquatorPixels.
 */
public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, mapView.zoom);
	}

	private double worldX(double lng) {
		return (lng + 180) / 360 * worldSize();
	}

	private double worldY(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = mapView.center;
		out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1e6)
				- worldX(center.getLongitudeE6() / 1e6) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1e6)
				- worldY(center.getLatitudeE6() / 1e6) + mapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mapView.center;
		double wx = x - mapView.getWidth() / 2.0 + worldX(center.getLongitudeE6() / 1e6);
		double wy = y - mapView.getHeight() / 2.0 + worldY(center.getLatitudeE6() / 1e6);
		double lng = wx / worldSize() * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6));
	}
}
