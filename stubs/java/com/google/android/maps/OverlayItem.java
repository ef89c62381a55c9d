// Stand-in for the Google Maps v1 add-on's OverlayItem: one item of an ItemizedOverlay, a point
// with a title and a snippet.
package com.google.android.maps;

/**
 * One marker of an ItemizedOverlay.
 */
public class OverlayItem {
	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	/**
	 * Unlike the library, this stub has no getters for the title and snippet.
	 */
	public GeoPoint getPoint() {
		return mPoint;
	}
}
