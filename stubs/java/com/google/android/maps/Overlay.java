// Stand-in for the Google Maps v1 add-on's Overlay: something MapView draws on top of the map,
// once in a shadow pass and once in the normal pass.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Base class of everything drawn on a MapView. Subclasses override one of the draw methods.
 */
public abstract class Overlay {

	public Overlay() {
	}

	/**
	 * Draws the overlay; called twice per frame, first with shadow true, then with shadow false.
	 * Does nothing here.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Called by MapView with the drawing time. Hands on to the three-argument form and returns
	 * false (no further redraw wanted). MapView does not act on the result.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}
}
