// Stand-in for the Google Maps v1 add-on's MyLocationOverlay: follows GPS fixes from the
// LocationManager and draws a dot at the last one.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the device's position. enableMyLocation() listens to the GPS provider, runnables passed
 * to runOnFirstFix() run on the main thread once the first fix is known.
 */
public class MyLocationOverlay extends Overlay {
	private final Context context;
	private final MapView mapView;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private volatile GeoPoint myLocation;
	private boolean enabled;

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			onFix(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
	}

	/**
	 * Registers for GPS updates (on the main looper); the provider's last known location counts
	 * as a fix until a new one arrives. False when that is not allowed or there is no GPS
	 * provider.
	 */
	public synchronized boolean enableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return false;
		try {
			// Only the GPS provider is used here, while the library's overlay also listens to the
			// network provider.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener, Looper.getMainLooper());
			enabled = true;
			Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last != null && myLocation == null)
				onFix(last);
			return true;
		} catch (SecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public synchronized void disableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null && enabled)
			lm.removeUpdates(listener);
		enabled = false;
	}

	/**
	 * Runs the runnable on the main thread at the first fix. Returns true when a fix is already
	 * known (the runnable is then posted at once), false when it waits for one.
	 */
	public boolean runOnFirstFix(Runnable runnable) {
		synchronized (firstFixRunnables) {
			if (myLocation == null) {
				// The library runs a waiting runnable on a thread of its own when the first fix
				// arrives, not on the main thread as here.
				firstFixRunnables.add(runnable);
				return false;
			}
		}
		mainHandler.post(runnable);
		return true;
	}

	/** The last fix, or null before the first one. */
	public GeoPoint getMyLocation() {
		return myLocation;
	}

	private void onFix(Location location) {
		List<Runnable> toRun;
		synchronized (firstFixRunnables) {
			myLocation = new GeoPoint((int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));
			toRun = new ArrayList<Runnable>(firstFixRunnables);
			firstFixRunnables.clear();
		}
		for (Runnable r : toRun)
			mainHandler.post(r);
		mapView.postInvalidate();
	}

	/**
	 * Draws a blue dot with a white rim at the last fix.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint fix = myLocation;
		if (shadow || fix == null)
			return;
		Point p = mapView.getProjection().toPixels(fix, null);
		float density = mapView.getResources().getDisplayMetrics().density;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(p.x, p.y, 9 * density, paint);
		paint.setColor(0xFF3B7DD8);
		canvas.drawCircle(p.x, p.y, 6 * density, paint);
	}
}
