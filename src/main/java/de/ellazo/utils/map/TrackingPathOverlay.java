/*
 * Draws the recorded route of one part of one tracking as an orange line on the map. Points are
 * read from the content provider under a URI built from the tracking id and part, cached by row
 * id, and reloaded by a content observer whenever that URI reports a change. The cached points
 * also give the route's bounding box in E6 units.
 */
package de.ellazo.utils.map;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import de.ellazo.R;
import de.ellazo.data.db.BreadcrumbItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TrackingPathOverlay extends Overlay {
	private HashMap<Long, GeoPoint> points;

	private long tracking_id;
	private int part;

	private ContentObserver waypointsObserver;
	private Uri waypointsUri;

	protected Activity context;

	public TrackingPathOverlay(Activity c, long t, int p) {
		super();

		context = c;

		tracking_id = t;
		part = p;
		points = new HashMap<Long, GeoPoint>();

		register();
		loadBreadcrumbs();
	}

	public void register() {
		waypointsUri = Uri.withAppendedPath(
				BreadcrumbItem.CONTENT_URI, "breadcrumbsForTracking/"
						+ tracking_id + "/andPart/" + part);
		// The observer is created once and reused, so a repeated register call only rebuilds the
		// URI and re-registers.
		if (waypointsObserver == null)
			waypointsObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfUpdate) {
					loadBreadcrumbs();
				}
			};

		// Unregistering first keeps the same observer from being registered twice when register
		// runs again.
		unregister();

		ContentResolver resolver = context
				.getContentResolver();
		resolver.registerContentObserver(waypointsUri, true,
				waypointsObserver);

		loadBreadcrumbs();
	}

	public void unregister() {
		ContentResolver resolver = context
				.getContentResolver();
		resolver.unregisterContentObserver(waypointsObserver);
	}

	private void loadBreadcrumbs() {
		String[] PROJECTION = { "_id", "lat", "lng" };

		// A plain query, closed once read: each change reads anew.
		Cursor cursor = context.getContentResolver().query(
				waypointsUri, PROJECTION, null, null,
				"timestamp ASC");

		while (cursor.moveToNext()) {
			Long id = cursor.getLong(cursor
					.getColumnIndex("_id"));
			double lat = cursor.getDouble(cursor
					.getColumnIndex("lat"));
			double lng = cursor.getDouble(cursor
					.getColumnIndex("lng"));
			// Points are keyed by row id and only unseen ids are added, so reloads pick up new
			// rows but never change or drop cached ones.
			if (!points.containsKey(id)) {
				// Degrees become E6 integers, e.g. 52.5 becomes 52500000.
				GeoPoint point = new GeoPoint((int) (lat * 1E6),
						(int) (lng * 1E6));
				points.put(id, point);
			}
		}
		cursor.close();

	}

	/**
	 * Returns {max latitude, min latitude, min longitude, max longitude} in E6 units; the first
	 * point seeds all four values, and with no points all four are 0.
	 */
	public int[] getRect() {
		int top = 0;
		int bottom = 0;
		int left = 0;
		int right = 0;
		boolean first = true;

		for (GeoPoint point : points.values()) {
			if (first) {
				top = point.getLatitudeE6();
				bottom = point.getLatitudeE6();
				left = point.getLongitudeE6();
				right = point.getLongitudeE6();
				first = false;
				continue;
			}
			top = Math.max(top, point.getLatitudeE6());
			bottom = Math.min(bottom, point.getLatitudeE6());
			left = Math.min(left, point.getLongitudeE6());
			right = Math.max(right, point.getLongitudeE6());
		}
		return new int[] { top, bottom, left, right };
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);

		if (!shadow) {
			Projection projection = mapView.getProjection();

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setColor(context.getResources()
					.getColor(R.color.orange_light));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(7);

			Path path = new Path();

			boolean firstPoint = true;

			// Keys are sorted ascending so the path joins the points in row-id order rather than
			// the map's hash order.
			ArrayList<Long> keys = new ArrayList<Long>();
			for (Object obj : points.keySet().toArray()) {
				if (obj instanceof Long)
					keys.add((Long) obj);
			}
			Collections.sort(keys);

			for (Long key : keys) {
				GeoPoint p = points.get(key);

				Point pp = new Point();
				projection.toPixels(p, pp);

				// The first point starts the path with moveTo; every point, that one included,
				// then extends it with lineTo.
				if (firstPoint) {
					path.moveTo(pp.x, pp.y);
					firstPoint = false;
				}
				path.lineTo(pp.x, pp.y);
			}

			canvas.drawPath(path, paint);
		}
	}

}
