package de.ellazo.utils.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import de.ellazo.R;

import java.util.ArrayList;

/**
 * Draws a line through the points it is given, in the order they were added. Points may be added
 * from any thread; the caller invalidates the map.
 */
public class PathOverlay extends Overlay {
	// guarded by itself, since points can come from a Timer thread while the UI thread draws
	private final ArrayList<GeoPoint> points;

	/**
	 * One Paint for every draw; it is set up once in the constructor.
	 */
	private final Paint paint;

	public PathOverlay(Context c) {
		super();

		points = new ArrayList<GeoPoint>();

		// same look as TrackingPathOverlay
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		// The color is read from the resources once, at construction.
		paint.setColor(c.getResources().getColor(R.color.orange_light));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// 7 pixels, not scaled by screen density.
		paint.setStrokeWidth(7);
	}

	public void addPoint(GeoPoint p) {
		synchronized (points) {
			points.add(p);
		}
	}

	/**
	 * Removes the last point equal to p, so undoing the latest point keeps the order of the
	 * others even if the same place was added twice.
	 */
	public void removePoint(GeoPoint p) {
		synchronized (points) {
			// Matching uses GeoPoint.equals. A point that is not in the list changes nothing.
			int index = points.lastIndexOf(p);
			if (index >= 0)
				points.remove(index);
		}
	}

	public void clear() {
		synchronized (points) {
			points.clear();
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);

		// Overlay.draw is called twice per frame, once with shadow true. The line is drawn only in
		// the second pass.
		if (!shadow) {
			Projection projection = mapView.getProjection();

			Path path = new Path();
			boolean firstPoint = true;

			// The lock is held while all points are projected, so addPoint waits until the path is
			// built.
			synchronized (points) {
				for (GeoPoint p : points) {
					Point pp = new Point();
					// Pixels are recomputed on each draw, so the line follows panning and zooming.
					projection.toPixels(p, pp);

					if (firstPoint) {
						path.moveTo(pp.x, pp.y);
						firstPoint = false;
					} else {
						path.lineTo(pp.x, pp.y);
					}
				}
			}

			// With no points the path is empty. With one point it only has a moveTo, so nothing
			// visible is drawn.
			canvas.drawPath(path, paint);
		}
	}

}
