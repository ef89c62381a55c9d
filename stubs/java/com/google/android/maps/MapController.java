// Stand-in for the Google Maps v1 add-on's MapController: moves and zooms its MapView.
package com.google.android.maps;

/**
 * Moves and zooms one MapView. Got from MapView.getController().
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Centres the map on point (at once, without animation). */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Sets the zoom level, kept within 1..21, and returns the level set. */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	/**
	 * Picks the largest zoom at which the spans (micro-degrees; 0 allowed) fit into the view
	 * around the current centre. Before the view has a size it is done again on the first layout.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
