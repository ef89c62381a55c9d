// Stand-in for the Google Maps v1 add-on's MapView: a ViewGroup that keeps a centre and a zoom
// level (1..21, Web-Mercator projection of 256-px tiles), pans on drag when clickable, and draws
// its overlays over a plain background. No tiles, no API key check, any Context can host it.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map without tiles. The centre and zoom are kept in one immutable State, so the projection
 * may be used from other threads (e.g. a Timer) while the map pans.
 */
public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final double TILE_SIZE = 256;
	private static final double MAX_LATITUDE = 85.05112878;

	private static final int COLOR_MAP = 0xFFE8E4DC;
	private static final int COLOR_SATELLITE = 0xFF3A4A36;

	/** Centre in Mercator units (0..1 from west to east and from north to south) and zoom. */
	private static final class State {
		final double x;
		final double y;
		final int zoom;

		State(double x, double y, int zoom) {
			this.x = x;
			this.y = y;
			this.zoom = zoom;
		}

		double worldSize() {
			return TILE_SIZE * Math.pow(2, zoom);
		}
	}

	private volatile State state = new State(0.5, 0.5, MIN_ZOOM);
	private volatile boolean satellite;

	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MapProjection();

	// zoomToSpan asked for before the view had a size; applied on the first layout
	private int[] pendingSpan;

	// drag state
	private int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, String apiKey) {
		super(context);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The library's MapView throws IllegalArgumentException when its context is not a
		// MapActivity; this stub accepts any Context.
		if (context instanceof MapActivity)
			((MapActivity) context).setMapView(this);
	}

	/*
	 * public API
	 */

	/** The overlays, drawn in list order; safe to change from another thread while drawing. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	/** The GeoPoint at the centre of the view; changes whenever the map pans. */
	public GeoPoint getMapCenter() {
		State s = state;
		return toGeoPoint(s.x, s.y);
	}

	/** There are no zoom controls: does nothing. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** There are no zoom controls: does nothing. */
	public void displayZoomControls(boolean takeFocus) {
	}

	/** Only changes the background colour. */
	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	/*
	 * MapController work
	 */

	void setCenter(GeoPoint point) {
		if (point == null)
			return;
		State s = state;
		state = new State(mercatorX(point.getLongitudeE6()), mercatorY(point.getLatitudeE6()), s.zoom);
		postInvalidate();
	}

	int setZoom(int zoom) {
		synchronized (this) {
			pendingSpan = null;
		}
		int z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		State s = state;
		state = new State(s.x, s.y, z);
		postInvalidate();
		return z;
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() <= 0 || getHeight() <= 0) {
			// no size yet: zoom for an assumed size now and again on the first layout
			synchronized (this) {
				pendingSpan = new int[] { latSpanE6, lonSpanE6 };
			}
		}
		State s = state;
		state = new State(s.x, s.y, zoomForSpan(s, Math.abs(latSpanE6), Math.abs(lonSpanE6)));
		postInvalidate();
	}

	/** The largest zoom at which both spans fit into the view around the current centre. */
	private int zoomForSpan(State s, int latSpanE6, int lonSpanE6) {
		double lonUnits = lonSpanE6 / 360e6;
		int centreLat = toGeoPoint(s.x, s.y).getLatitudeE6();
		double latUnits = Math.abs(mercatorY(centreLat - latSpanE6 / 2)
				- mercatorY(centreLat + (latSpanE6 - latSpanE6 / 2)));
		int width = viewWidth();
		int height = viewHeight();
		for (int zoom = MAX_ZOOM; zoom > MIN_ZOOM; zoom--) {
			double world = TILE_SIZE * Math.pow(2, zoom);
			if (lonUnits * world <= width && latUnits * world <= height)
				return zoom;
		}
		return MIN_ZOOM;
	}

	/*
	 * projection
	 */

	private final class MapProjection implements Projection {

		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			State s = state;
			double world = s.worldSize();
			double dx = mercatorX(in.getLongitudeE6()) - s.x;
			// the shorter way round the date line
			if (dx > 0.5)
				dx -= 1;
			else if (dx < -0.5)
				dx += 1;
			double dy = mercatorY(in.getLatitudeE6()) - s.y;
			out.set((int) Math.round(viewWidth() / 2.0 + dx * world),
					(int) Math.round(viewHeight() / 2.0 + dy * world));
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			State s = state;
			double world = s.worldSize();
			double mx = s.x + (x - viewWidth() / 2.0) / world;
			double my = s.y + (y - viewHeight() / 2.0) / world;
			return toGeoPoint(mx, my);
		}
	}

	private static double mercatorX(int lonE6) {
		return lonE6 / 360e6 + 0.5;
	}

	private static double mercatorY(int latE6) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latE6 / 1e6));
		double phi = Math.toRadians(lat);
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
	}

	private static GeoPoint toGeoPoint(double x, double y) {
		x = x - Math.floor(x);
		y = Math.max(0, Math.min(1, y));
		double lon = (x - 0.5) * 360;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
	}

	/** The view's width, or the screen's while the view has no size yet. */
	private int viewWidth() {
		int w = getWidth();
		if (w > 0)
			return w;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return dm.widthPixels > 0 ? dm.widthPixels : 480;
	}

	/** The view's height, or half the screen's while the view has no size yet. */
	private int viewHeight() {
		int h = getHeight();
		if (h > 0)
			return h;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return dm.heightPixels > 0 ? dm.heightPixels / 2 : 400;
	}

	/*
	 * panning
	 */

	private void panBy(float dx, float dy) {
		State s = state;
		double world = s.worldSize();
		double x = s.x - dx / world;
		double y = Math.max(0, Math.min(1, s.y - dy / world));
		state = new State(x - Math.floor(x), y, s.zoom);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable())
			return super.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				downY = lastY = event.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_POINTER_UP: {
				// go on with the finger that stays down
				int index = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(index);
				lastY = event.getY(index);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				float x = event.getX();
				float y = event.getY();
				if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
					dragging = true;
					ViewParent parent = getParent();
					if (parent != null)
						parent.requestDisallowInterceptTouchEvent(true);
				}
				if (dragging) {
					panBy(x - lastX, y - lastY);
					lastX = x;
					lastY = y;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
				if (!dragging)
					performClick();
				dragging = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return true;
	}

	/*
	 * drawing and layout
	 */

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? COLOR_SATELLITE : COLOR_MAP);
		long when = SystemClock.uptimeMillis();
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, true, when);
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false, when);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE)
				child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int[] span;
		synchronized (this) {
			span = pendingSpan;
			if (w > 0 && h > 0)
				pendingSpan = null;
		}
		if (span != null && w > 0 && h > 0)
			zoomToSpan(span[0], span[1]);
	}
}
