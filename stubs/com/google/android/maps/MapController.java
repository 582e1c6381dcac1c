// Stand-in for the Google Maps v1 add-on, which can't be had here: moves and zooms a MapView.
package com.google.android.maps;

public class MapController {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/**
	 * Moves at once: the stand-in has no animation.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/**
	 * @return the zoom level set, within MIN_ZOOM and MAX_ZOOM
	 */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}

	/**
	 * @return whether the zoom level changed
	 */
	public boolean zoomIn() {
		int old = mapView.zoom;
		return setZoom(old + 1) != old;
	}

	public boolean zoomOut() {
		int old = mapView.zoom;
		return setZoom(old - 1) != old;
	}
}
