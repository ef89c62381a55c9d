// Stand-in for the Google Maps v1 add-on's Projection: converts between GeoPoints and pixels of
// a MapView (relative to its top-left corner).
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between map coordinates and view pixels for the map's current centre and zoom.
 */
public interface Projection {

	/**
	 * Pixel position of in. Fills out and returns it; a new Point when out is null.
	 */
	Point toPixels(GeoPoint in, Point out);

	/**
	 * The GeoPoint shown at the view pixel (x, y).
	 */
	GeoPoint fromPixels(int x, int y);
}
