/*
 * Records a run from GPS fixes while a tracking is active, in numbered parts separated by pauses.
 * Each fix passes through locationFilter; the first accepted fix of a part only becomes the
 * baseline, and each later one adds its distance, updates the tracking's totals, speeds and
 * calories, and inserts a breadcrumb row plus any kilometre-marker rows through an asynchronous
 * query handler. A one-second Handler tick keeps the elapsed time current. Clients reach the
 * service through the binder, call startLogging, may alternate pauseLogging and restartLogging,
 * and finish with stopLogging.
 */
package de.ellazo.utils.tracking;

import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import de.ellazo.data.Tracking;
import de.ellazo.data.db.BreadcrumbItem;
import de.ellazo.data.db.KmItem;

public class GPSTrackingService extends Service {
	/**
	 * Zero minimum time and distance ask for every GPS fix; all thinning happens in
	 * locationFilter.
	 */
	private static final int LOC_UPDATE_MIN_DISTANCE = 0;
	private static final int LOC_UPDATE_MIN_TIME = 0;
	private static final float MAX_SPEED = 5.0f;
	private final IBinder binder = new GPSTrackingBinder();
	private LocationListener gpsListener;
	private OnLocationChangedListener onLocationChangedListener;

	private LocationManager locationManager;
	private ServiceQueryHandler queryHandler;
	private static final boolean FAKING = false;
	/**
	 * Accuracy radius in metres; fixes that report a larger radius are dropped.
	 */
	private static final float MAX_ACCEPTABLE_ACCURACY = 30.0f;

	protected boolean isTracking;
	protected int part;
	protected Tracking tracking;
	protected Handler timer;
	protected Handler faketimer;
	protected boolean isFaking;
	/**
	 * Seconds accumulated by earlier parts. Elapsed time is this value plus the seconds since
	 * partStartTime, a millisecond timestamp that startTimer sets.
	 */
	protected double lastPartTime;
	protected double partStartTime;
	protected double oldLng = 13.5;
	protected double dauer;
	/**
	 * Total metres. The last* fields hold distance, time and speed as of the last accepted fix,
	 * and lastkmtime holds the elapsed seconds at the last kilometre marker.
	 */
	protected double distanz;
	protected double lastdauer;
	protected double lastdistanz;
	protected double lastspeed;
	protected double lastkmtime;
	/**
	 * The last accepted fix. It is null at the start of each part, so no distance is bridged
	 * across a pause.
	 */
	private Location prevLocation;

	public GPSTrackingService() {
		super();
		this.gpsListener = new MyLocationListener();
		this.timer = new Handler();
		this.faketimer = new Handler();
		this.oldLng = 13.5;
	}

	// inserts run asynchronously; no completion callbacks are needed
	private static class ServiceQueryHandler extends AsyncQueryHandler {
		public ServiceQueryHandler(ContentResolver cr) {
			super(cr);
		}

	}

	public class GPSTrackingBinder extends Binder {
		public GPSTrackingService getService() {
			return GPSTrackingService.this;
		}
	}

	public interface OnLocationChangedListener {
		public void setLocation(Location location);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		queryHandler = new ServiceQueryHandler(getContentResolver());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		locationManager.removeUpdates(gpsListener);
		// a run left while recording leaves its one-second tick posted
		timer.removeCallbacksAndMessages(null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public void setOnLocationChangedListener(OnLocationChangedListener l) {
		onLocationChangedListener = l;
	}

	public void addGpsStatusListener(GpsStatus.Listener l) {
		locationManager.addGpsStatusListener(l);
	}

	public void startLogging(Tracking t) {
		tracking = t;
		part = 0;
		isTracking = true;
		prevLocation = null;
		// A new tracking starts from nothing, also after an earlier one in this service.
		dauer = distanz = lastdauer = lastdistanz = lastspeed = lastkmtime = lastPartTime = 0;
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, LOC_UPDATE_MIN_TIME,
				LOC_UPDATE_MIN_DISTANCE, gpsListener);
		startTimer();
	}

	/**
	 * Folds the current part's elapsed seconds into lastPartTime, e.g. 120 s from earlier parts
	 * plus a 30 s part gives 150. With isTracking false, the tick stops reposting and further
	 * fixes are ignored.
	 */
	public void pauseLogging() {
		isTracking = false;
		dauer = lastPartTime
				+ (System.currentTimeMillis() - partStartTime)
				/ 1000d;
		lastPartTime = dauer;

		locationManager.removeUpdates(gpsListener);
	}

	public void restartLogging() {
		// Each resumed section gets the next part number, which goes into its breadcrumb rows.
		part++;
		isTracking = true;
		prevLocation = null;
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, LOC_UPDATE_MIN_TIME,
				LOC_UPDATE_MIN_DISTANCE, gpsListener);
		startTimer();
	}

	public void stopLogging() {
		// A paused run has already stored its time and stopped its updates in pauseLogging.
		if (isTracking)
			pauseLogging();
	}

	public boolean isTracking() {
		return isTracking;
	}

	public int getPart() {
		return part;
	}

	private void sendFakeLocations() {
		isFaking = true;

		Runnable t = new Runnable() {
			public void run() {
				if (isFaking) {
					faketimer.postDelayed(this, 5000);

					Location loc = new Location("Fake Provider");
					loc.setTime(System.currentTimeMillis());
					loc.setAccuracy(20);
					loc.setLatitude(52 + 0.5 + (Math.random() - 0.5)
							/ 10000);
					loc.setLongitude(oldLng += (Math.random() + 0.1f) / 2500);
					gpsListener.onLocationChanged(loc);
				}
			}
		};

		faketimer.postDelayed(t, 5000);
	}

	private void stopSendingFakeLocations() {
		isFaking = false;
	}

	/**
	 * Returns null for a rejected fix. The tests run in order: within 0.01 degrees of latitude and
	 * longitude 0, accuracy worse than 30 m, closer to the previous fix than its own accuracy or
	 * 10 m, and then an acceleration check. A fix with no predecessor faces only the first two
	 * tests.
	 */
	private Location locationFilter(Location proposedLocation) {
		if (proposedLocation != null
				&& Math.abs(proposedLocation.getLatitude()) <= 0.01
				&& Math.abs(proposedLocation.getLongitude()) <= 0.01) {
			// Define a threshold, in decimal degrees, below which we
			// consider a location "close enough" to mean nothing.
			Log.i("GPSTrackingService", "Ozean");
			proposedLocation = null;
		} else if (proposedLocation != null
				&& proposedLocation.getAccuracy() > MAX_ACCEPTABLE_ACCURACY) {
			// Ignore locations that are too inaccurate
			Log.i("GPSTrackingService", "zu ungenau");
			proposedLocation = null;
		} else if (proposedLocation != null && prevLocation != null
				&& (prevLocation.distanceTo(proposedLocation) < proposedLocation
						.getAccuracy()
				|| prevLocation.distanceTo(proposedLocation) < 10.0f)) {
			Log.i("GPSTrackingService", "zu kleiner Abstand");
			proposedLocation = null;
		} else if (proposedLocation != null && prevLocation != null) {
			// reject implausible jumps in speed
			double meters = proposedLocation.distanceTo(prevLocation);
			double seconds = (proposedLocation.getTime() - prevLocation
					.getTime()) / 1000f;
			double speed = meters / seconds;
			double acceleration = (speed - lastspeed)
					/ (proposedLocation.getTime() - prevLocation
							.getTime());
			if (Math.abs(acceleration) > 4) {
				Log.i("GPSTrackingService", "zu schnell");

				proposedLocation = null;
			} else
				lastspeed = speed;
		}

		return proposedLocation;
	}

	private class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location location) {
			if (isTracking) {
				// filter location
				location = locationFilter(location);

				if (location != null) {
					// The first fix of a part passes the filter without a predecessor and only
					// becomes the baseline of the part's first step.
					if (prevLocation == null) {
						prevLocation = location;
						return;
					}

					dauer = lastPartTime
							+ (System.currentTimeMillis() - partStartTime)
							/ 1000d;

					if (prevLocation != null)
						distanz += prevLocation.distanceTo(location);

					Log.i("GPSTrackingService", "dauer: " + dauer
							+ " - distanz: " + distanz);

					tracking.setDistanz((long) distanz);

					SharedPreferences pref = getSharedPreferences("kal_pref",
							MODE_PRIVATE);
					// Body weight in kg, 80 if unset; calories are weight times kilometres, e.g.
					// 80 kg over 2500 m gives 200.
					int gewicht = pref.getInt("kal_gewicht", 80);
					tracking.setKcal(gewicht * distanz / 1000);

					// Average speed in km/h (m/s times 3.6) and average tempo in seconds per km,
					// e.g. 2000 m in 600 s gives 12 km/h and 300 s/km.
					tracking.setSpeed_avg((distanz / dauer) * 3600 / 1000);
					tracking.setTempo_avg(dauer / distanz * 1000);

					// Distanz zum vorherigen Punkt
					double tmpDistanz = distanz - lastdistanz;
					// Speed and tempo of this step alone; both are 0 when either delta is 0, which
					// avoids dividing by zero.
					double tmpDauer = dauer - lastdauer;

					double curSpeed = (tmpDistanz != 0d && tmpDauer != 0d) ? (((tmpDistanz / tmpDauer) * 3600 / 1000))
							: 0d;
					double curTempo = (tmpDistanz != 0d && tmpDauer != 0d) ? ((tmpDauer / tmpDistanz * 1000))
							: 0d;

					tracking.setSpeed_max(Math.max(curSpeed,
							tracking.getSpeed_max()));
					// Keeps the smallest seconds-per-km value seen, seeded by the current value
					// while the stored one is 0.
					tracking.setTempo_max(tracking.getTempo_max() == 0d ? curTempo
							: Math.min(curTempo, tracking.getTempo_max()));

					// KM-Punkt ermitteln
					insertKmPoints(prevLocation, location,
							lastdistanz, distanz, lastdauer, dauer);

					ContentValues values = new ContentValues();
					values.put("tracking_id",
							tracking.getId());
					values.put("lat",
							location.getLatitude());
					values.put("lng",
							location.getLongitude());
					values.put("timestamp",
							location.getTime());
					values.put("part", part);
					values.put("speed", curSpeed);
					values.put("tempo", curTempo);
					values.put("distanz", distanz);
					values.put("dauer", dauer);
					queryHandler.startInsert(0,
							null, BreadcrumbItem.CONTENT_URI,
							values);

					if (onLocationChangedListener != null)
						onLocationChangedListener.setLocation(location);

					// These advance only after the marker and breadcrumb inserts, which still need
					// the previous fix and the values as of that fix.
					prevLocation = location;
					lastdistanz = distanz;
					lastdauer = dauer;
				}
			}
		}

		/**
		 * Writes one marker row for each whole kilometre crossed between the two fixes, placing it
		 * by straight-line interpolation in degrees. E.g. going from 1950 m to 2100 m crosses km
		 * 2, which lies 50/150 of the way along, so the marker gets a third of the step's distance
		 * and a third of its time.
		 */
		private void insertKmPoints(Location loc_prev, Location loc_cur,
				double lastdistanz, double distanz, double lastdauer,
				double dauer) {

			int lastKm = (int) (lastdistanz / 1000);
			int curKm = (int) (distanz / 1000);
			int km = (curKm - lastKm);
			double tmp_distanz = distanz - lastdistanz;
			double tmp_dauer = dauer - lastdauer;

			int from = lastKm + 1;
			int to = (int) (distanz / 1000);
			// Steps that cross no kilometre boundary insert nothing, and this check also keeps
			// tmp_distanz, the divisor below, above zero.
			if (km >= 1) {
				double x0_pos = loc_prev.getLongitude();
				double y0_pos = loc_prev.getLatitude();
				double xN_pos = loc_cur.getLongitude();
				double yN_pos = loc_cur.getLatitude();

				// Winkel und Hypothenuse berechnen
				double xN0_pos = xN_pos - x0_pos;
				double yN0_pos = yN_pos - y0_pos;
				double winkel_pos = Math.atan2(yN0_pos, xN0_pos);
				double r_pos = Math.sqrt(Math.pow(xN0_pos, 2) + Math.pow(yN0_pos, 2));

				double cos_pos = Math.cos(winkel_pos);
				double sin_pos = Math.sin(winkel_pos);

				for (int i = from; i <= to; i++) {
					// Position berechnen
					double r = (i * 1000 - lastdistanz) * r_pos / tmp_distanz;
					double x = x0_pos + r * cos_pos;
					double y = y0_pos + r * sin_pos;

					// Zeit errechnen, zu der der Punkt erreicht wird
					double time = lastdauer + tmp_dauer * r / r_pos;
					double km_dauer = time - lastkmtime;

					// Speed berechnen
					// Vielfaches von 1km / zeit in s * 3600 / 1000 
					double speed = (km_dauer == 0 ? 0d : (1000/km_dauer * 3600 / 1000));
					// Tempo berechnen
					// Zeit in s / km
					double tempo = (km_dauer == 0 ? 0d : (((km_dauer / 1000)) * 1000));
					lastkmtime = time;

					ContentValues values = new ContentValues();
					values.put("tracking_id",
							tracking.getId());
					values.put("lat",
							y);
					values.put("lng",
							x);
					values.put("speed",
							speed);
					values.put("tempo",
							tempo);
					values.put("distanz",
							i);
					// The dauer column gets the fix's total time; the interpolated time feeds only
					// speed and tempo.
					values.put("dauer",
							dauer);
					queryHandler.startInsert(0,
							null, KmItem.CONTENT_URI,
							values);
				}
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * Stamps the part start and posts a tick that recomputes dauer every second while tracking.
	 * After a pause, the pending tick runs once more, writes the frozen time to the tracking and
	 * stops reposting.
	 */
	private void startTimer() {
		partStartTime = System.currentTimeMillis();

		Runnable t = new Runnable() {
			public void run() {
				if (isTracking) {
					dauer = lastPartTime
							+ (System.currentTimeMillis() - partStartTime)
							/ 1000d;
					timer.postDelayed(this, 1000);
				}
				tracking.setDauer((long) dauer);
			}
		};

		timer.postDelayed(t, 1000);
	}

}
