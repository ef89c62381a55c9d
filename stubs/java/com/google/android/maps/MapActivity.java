// Stand-in for the Google Maps v1 add-on's MapActivity: a plain Activity with the abstract
// isRouteDisplayed() and the private mMapView field that fragments clear by reflection.
package com.google.android.maps;

import android.app.Activity;

/**
 * An Activity that shows a map. MapView does not need it as its host: any Context will do.
 */
public abstract class MapActivity extends Activity {

	/** The last MapView created with this activity as its context. */
	private MapView mMapView;

	void setMapView(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Whether the activity shows route information (asked by the maps terms of use).
	 */
	protected abstract boolean isRouteDisplayed();
}
