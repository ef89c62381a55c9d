// Stand-in for the Google Maps v1 add-on's ItemizedOverlay: an overlay of markers, one per item,
// drawn with the default marker at each item's point.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Subclasses hold the items, answer size() and createItem(i), and call populate() after each
 * change. populate() may be called from another thread than the one drawing.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private volatile List<Item> items = Collections.emptyList();
	private volatile int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the bounds of the drawable so that its bottom centre lies on the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int w = Math.max(0, drawable.getIntrinsicWidth());
		int h = Math.max(0, drawable.getIntrinsicHeight());
		drawable.setBounds(-w / 2, -h, w - w / 2, 0);
		return drawable;
	}

	/**
	 * Reads all items through size() and createItem(i); the overlay draws that copy.
	 */
	protected final void populate() {
		int size = size();
		List<Item> list = new ArrayList<Item>(size);
		for (int i = 0; i < size; i++)
			list.add(createItem(i));
		items = Collections.unmodifiableList(list);
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		this.lastFocusedIndex = lastFocusedIndex;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Whether (hitX, hitY), relative to the item's point, lies on the marker's bounds.
	 */
	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		return marker.getBounds().contains(hitX, hitY);
	}

	/**
	 * Draws the default marker at every item's point (nothing in the shadow pass).
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || defaultMarker == null)
			return;
		Projection projection = mapView.getProjection();
		Point p = new Point();
		// Every item always gets the default marker here. The library draws an item's own marker
		// when one is set, and draws marker shadows in the shadow pass.
		for (Item item : items) {
			if (item == null || item.getPoint() == null)
				continue;
			projection.toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
