/*
 * Runs a free GPS run on a map that shows the user's position and km pins, with start, pause and
 * stop buttons and labels for duration and distance. Start runs a 15-second countdown, which
 * tapping the overlay skips, then creates a new Tracking, hands it to the bound GPSTrackingService
 * and starts a one-second timer that refreshes the labels from the tracking. Content observers on
 * the tracking's part, breadcrumb and km URIs add path overlays, redraw the map and pin kms as
 * that data changes. The service is bound in onResume and unbound in onDestroyView; once connected
 * it calls back with locations and GPS status, and a counted progress dialog is shown and hidden
 * around starting, pausing and stopping. Stopping offers save, which hands the tracking to
 * TrackingSave, delete or resume, and leaving with back deletes the current tracking.
 */
package de.ellazo.activities.tracking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.data.Tracking;
import de.ellazo.data.db.BreadcrumbItem;
import de.ellazo.data.db.KmItem;
import de.ellazo.utils.map.Km;
import de.ellazo.utils.map.KmPinOverlay;
import de.ellazo.utils.map.TrackingPathOverlay;
import de.ellazo.utils.tracking.GPSTrackingService;

import java.lang.reflect.Field;

/**
 * The service's location listener and the GPS status listener are attached in mConnection; the tab
 * bar key listener is attached in onCreateView.
 */
public class GPSTracking extends Fragment implements GPSTrackingService.OnLocationChangedListener, GpsStatus.Listener, Tabbar.Keylistener {

	/**
	 * newInstance stores this under "id" and TITLE under "title"; saveTraining reads the same two
	 * keys from TrackingSave's arguments when it hands that fragment to the tab bar controller.
	 */
	public static final String ID = "GPSTracking";
	public static final String TITLE = "Freier Lauf";

	private View mainview;

	protected MapView mapView;
	protected MyLocationOverlay myLocOverlay;
	protected KmPinOverlay kmPinOverlay;

	protected GPSTrackingService gpsservice;
	protected boolean isBound;

	protected Tracking tracking;
	/**
	 * Seconds in the start countdown. Each tick lowers it by one while it is above 1, so from 15
	 * the display shows 14 down to 1 and tracking starts on the fifteenth tick.
	 */
	protected int countdown = 15;
	protected Button button_start, button_stop, button_pause;
	protected RelativeLayout startoverlay, pauseoverlay;
	protected TextView tv_dauer, tv_distanz;
	/**
	 * Shared by the countdown and the run timer, which both post to it; onDestroyView removes
	 * everything still queued.
	 */
	protected Handler timer = new Handler();
	/**
	 * Set by startTracking; the countdown runnable checks it after each tick and stops reposting
	 * itself once it is true.
	 */
	protected boolean isCompleteCountdown;
	/**
	 * Training step the run belongs to, or -1 when the arguments carry no "stepid"; saveTraining
	 * stores it on the tracking and passes it on.
	 */
	protected long stepid;
	
	private ContentObserver partsObserver, waypointsObserver, kmsObserver;
	
	public static GPSTracking newInstance() {
		GPSTracking fragment = new GPSTracking();
		
		Bundle b = new Bundle();
		b.putString("id", ID);
		b.putString("title", TITLE);
		
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainview = inflater.inflate(R.layout.layout_tracking_gps, container, false);

		mapView = (MapView) findViewById(R.id.mapview_tracking_gps);

		// Receives key and back events from the tab bar until onDestroyView clears the reference.
		Tabbar.controller.keylistener = this;

		Bundle extras = getArguments();
		if (extras != null && extras.containsKey("stepid"))
			stepid = extras.getLong("stepid");
		else
			stepid = -1;
		
		initializeUI();

		return mainview;
	}

	private View findViewById(int id) {
		return mainview.findViewById(id);
	}

	@Override
	public void onResume() {
		super.onResume();

		getMyLocOverlay().enableMyLocation();
		mapView.invalidate();
		// Binding is asynchronous: gpsservice stays null until onServiceConnected runs, so every
		// use below checks gpsservice as well as isBound.
		doBindService();
		// On a first resume tracking is still null, so this only creates the observers; the
		// tracking's URIs are registered when startTracking calls it again.
		registerObserver();

		LocationManager locationmanager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Only asks; the user can open location settings or leave the screen.
		if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			createGpsDisabledAlert();

		Tabbar.controller.hideTabbarButton();
	}

	@Override
	public void onPause() {
		super.onPause();

		getMyLocOverlay().disableMyLocation();
		unregisterObserver();
		Tabbar.controller.showTabbarButton();
	}

	@Override
	public void onDestroyView() {
		super.onDestroy();
		
		doUnbindService();
		unregisterObserver();
		// The countdown and the run timer post to the view that goes now.
		timer.removeCallbacksAndMessages(null);
		// The next view brings its own map, with its own location overlay.
		myLocOverlay = null;
		
		//mapview umhängen. Workaround
		try {
	        // Sets the host MapActivity's private mMapView field to null through reflection,
	        // letting go of the map from this view; any exception, such as the field not existing,
	        // is printed and ignored.
	        Field mMapViewField = MapActivity.class.getDeclaredField("mMapView");
	        if(mMapViewField != null) {
	            mMapViewField.setAccessible(true);
	            mMapViewField.set(getActivity(), null);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		
		Tabbar.controller.keylistener = null;
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Reports every key as not handled here.
		return false;
	}

	@Override
	public boolean onBackPressed() {
		// Asks for confirmation only while the service reports a running tracking; otherwise
		// goBack runs at once.
		if (isBound && gpsservice != null && gpsservice.isTracking()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Abbrechen?");
			builder.setMessage("M\u00f6chtest du das Tracking wirklich abbrechen? Alle aufgezeichneten Daten werden gel\u00f6scht");
			builder.setCancelable(false);
			builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					goBack();
				}
			});
			builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		}
		else
			goBack();
		
		// The back press is consumed either way: goBack runs at once, or on "Ja".
		return true;
	}
	
	private void goBack() {
		// Leaving this screen discards the current tracking, if any, through Tracking.delete.
		if (tracking != null)
			tracking.delete(getActivity());
		
		Tabbar.controller.goBack();
	}

	private void initializeUI() {
		mapView.setBuiltInZoomControls(false);
		mapView.displayZoomControls(false);
		mapView.setClickable(true);
		mapView.setSatellite(false);

		// The location overlay goes in first and the km pins after it; path overlays added later
		// by the parts observer come after both in the list.
		mapView.getOverlays().add(getMyLocOverlay());
		getMyLocOverlay().enableMyLocation();
		kmPinOverlay = new KmPinOverlay(getActivity());
		mapView.getOverlays().add(kmPinOverlay);

		button_start = (Button) findViewById(R.id.imageButton_tracking_start);
		button_stop = (Button) findViewById(R.id.imageButton_tracking_stop);
		button_pause = (Button) findViewById(R.id.imageButton_tracking_pause);
		tv_dauer = (TextView) findViewById(R.id.textView_tracking_dauer);
		tv_distanz = (TextView) findViewById(R.id.textView_tracking_distanz);
		startoverlay = (RelativeLayout) findViewById(R.id.relativeLayout_tracking_startkreis);
		pauseoverlay = (RelativeLayout) findViewById(R.id.relativeLayout_tracking_pausekreis);

		button_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only shows the countdown overlay and starts ticking; the tracking itself is
				// created when the countdown ends or the overlay is tapped.
				startCountdownTimer();
			}
		});

		button_pause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pauseTracking();
			}
		});

		button_stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopTracking();
			}
		});

		startoverlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Skips the countdown; the tick still pending sees isCompleteCountdown and does
				// not repost.
				startTracking();
			}
		});

		pauseoverlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the pause overlay resumes logging and restarts the run timer.
				restartTracking();
			}
		});
	}

	private void createGpsDisabledAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("GPS?");
		builder.setMessage("Du hast GPS noch nicht aktiviert! M\u00f6chtest du es jetzt aktivieren?");
		builder.setCancelable(false);
		builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Opens the system location settings; when the user returns, onResume checks the
				// GPS provider again.
				showGpsOptions();
			}
		});
		builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// Declining GPS leaves this screen through the controller without deleting
				// anything.
				Tabbar.controller.goBack();
			}
		});
		builder.show();
	}

	private void showGpsOptions() {
		Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(gpsOptionsIntent);
	}
	
	private void registerObserver() {
		//Uri-observers um auf Änderungen an Breadcrumbs, Kms und Parts zu reagieren
		if (partsObserver == null) {
			partsObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfUpdate) {
				    // Each change to the tracking's parts adds one more TrackingPathOverlay, built
				    // for the part the service reports now; overlays for earlier parts stay on the
				    // map.
				    TrackingPathOverlay overlay = new TrackingPathOverlay(getActivity(), tracking.getId(), gpsservice.getPart());
				    mapView.getOverlays().add(overlay);
				    mapView.invalidate();
				}
			};
		}
		
		if (waypointsObserver == null) {
			waypointsObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfUpdate) {
				    mapView.invalidate();
				}
			};
		}

		if (kmsObserver == null) {
			kmsObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfUpdate) {
				    // Re-reads all km rows for the tracking on every change, so earlier kms are
				    // passed to addKmPoint again each time; the cursor is closed once read.
				    Uri kmsUri = Uri.withAppendedPath(KmItem.CONTENT_URI, "allKmsForTracking/" + tracking.getId());
					Cursor cursor = getActivity().getContentResolver().query(kmsUri, null, null, null, null);
					
					while(cursor.moveToNext()) {
						double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
						double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
						int km = cursor.getInt(cursor.getColumnIndex("distanz"));
						kmPinOverlay.addKmPoint(new Km(new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6)), km));
					}
					cursor.close();
				}
			};
		}
		
		// Clears earlier registrations first, so calling this from both onResume and startTracking
		// does not register an observer twice.
		unregisterObserver();
		
		if (tracking != null) {
			ContentResolver resolver = getActivity().getContentResolver();
			Uri partsUri = Uri.withAppendedPath(BreadcrumbItem.CONTENT_URI, "partsForTracking/" + tracking.getId());
			// The breadcrumb URI holds the part that is current when this runs.
			Uri waypointsUri = Uri.withAppendedPath(BreadcrumbItem.CONTENT_URI, "breadcrumbsForTracking/" + tracking.getId() + "/andPart/" + gpsservice.getPart());
			Uri kmsUri = Uri.withAppendedPath(KmItem.CONTENT_URI, "allKmsForTracking/" + tracking.getId());
			resolver.registerContentObserver(partsUri, true, partsObserver);
			resolver.registerContentObserver(waypointsUri, true, waypointsObserver);
			resolver.registerContentObserver(kmsUri, true, kmsObserver);
			
			// Path overlays carry their own registration, which unregisterObserver undoes in the
			// same way.
			for (Overlay o : mapView.getOverlays()) {
				if (o instanceof TrackingPathOverlay)
					((TrackingPathOverlay)o).register();
			}
		}
		
		//get alle bereits loggenden Kilometer
		if (tracking != null) {
			Uri kmsUri = Uri.withAppendedPath(KmItem.CONTENT_URI, "allKmsForTracking/" + tracking.getId());
			// A managed cursor is tied to the activity's lifecycle, which is why it is not closed
			// here, unlike the one in kmsObserver.
			Cursor cursor = getActivity().managedQuery(kmsUri, null, null, null, null);
			
			while(cursor.moveToNext()) {
				double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
				double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
				int km = cursor.getInt(cursor.getColumnIndex("distanz"));
				// Stored coordinates are degrees; GeoPoint takes integer microdegrees, so 52.52
				// becomes 52520000.
				kmPinOverlay.addKmPoint(new Km(new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6)), km));
			}
		}
	}
	
	private void unregisterObserver() {
		ContentResolver resolver = getActivity().getContentResolver();
		resolver.unregisterContentObserver(partsObserver);
		resolver.unregisterContentObserver(waypointsObserver);
		resolver.unregisterContentObserver(kmsObserver);
		
		for (Overlay o : mapView.getOverlays()) {
			if (o instanceof TrackingPathOverlay)
				((TrackingPathOverlay)o).unregister();
		}
	}

	private void startCountdownTimer() {
		// The countdown digits go in this view inside startoverlay.
		final TextView starttext = (TextView) findViewById(R.id.textView_tracking_startcountdown);
		startoverlay.setVisibility(View.VISIBLE);

		Runnable run = new Runnable() {
			public void run() {
				if (countdown > 1) {
					countdown--;
					starttext.setText(String.valueOf(countdown));
				} else
					startTracking();

				if (!isCompleteCountdown)
					timer.postDelayed(this, 1000);
			}
		};
		timer.postDelayed(run, 1000);
	}

	private void startRunTimer() {
		Runnable run = new Runnable() {
			public void run() {
				Time time = new Time(Time.TIMEZONE_UTC);
				// getDauer is taken as seconds: 3725 gives a time of 01:02:05. An hour value past
				// 23 wraps around, because Time splits the value into a date and a time of day.
				time.set(tracking.getDauer() * 1000L);
				// Time splits the milliseconds in UTC, so its hour, minute and second are the
				// duration's, whatever the device's time zone.
				tv_dauer.setText(String.format("%02d:%02d:%02d", time.hour, time.minute, time.second));

				long distanz = tracking.getDistanz();
				// Meters are split for the label: 12345 gives m = 345 and km = 12, shown as
				// "12,345".
				int m = ((int) distanz) % 1000;
				int km = ((int) (distanz - m) / 1000) % 1000;
				tv_distanz.setText(String.format("%d,%03d", km, m));					
				
				// Stops reposting once the service reports it is not tracking; restartTracking and
				// the resume entry each start a fresh timer.
				if (gpsservice.isTracking())
					timer.postDelayed(this, 1000);
			}
		};

		timer.postDelayed(run, 1000);
	}

	private void startTracking() {
		isCompleteCountdown = true;

		startoverlay.setVisibility(View.GONE);
		button_start.setVisibility(View.GONE);
		button_stop.setVisibility(View.VISIBLE);
		button_pause.setVisibility(View.VISIBLE);

		// Every start creates a new Tracking; the observers are registered again for its URIs
		// before logging begins.
		tracking = Tracking.startNewTracking(getActivity());
		registerObserver();

		if (isBound && gpsservice != null) {
			// Shows the progress dialog; a GPS_EVENT_STARTED or GPS_EVENT_FIRST_FIX status event
			// lowers the count again.
			showProgressDialog(true);
			gpsservice.startLogging(tracking);
		}

		startRunTimer();
	}

	private void pauseTracking() {
		pauseoverlay.setVisibility(View.VISIBLE);

		if (isBound && gpsservice != null) {
			// Lowers the progress count, which dismisses the dialog when nothing else holds it.
			showProgressDialog(false);
			gpsservice.pauseLogging();
		}
	}

	private void restartTracking() {
		pauseoverlay.setVisibility(View.GONE);

		if (isBound && gpsservice != null) {
			showProgressDialog(true);
			gpsservice.restartLogging();
		}
		
		startRunTimer();
	}

	private void stopTracking() {
		if (isBound && gpsservice != null) {
			showProgressDialog(false);
			gpsservice.stopLogging();
		}

		// The switch below relies on this order: 0 saves, 1 deletes, and any other index resumes.
		final CharSequence[] items = {"Training speichern", "Training l\u00f6schen", "Fortsetzen"};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
					case 0: //Save
						saveTraining();
						break;
	
					case 1: //Delete
						deleteTraining();
						break;
						
					// Any entry other than save or delete resumes logging and, as restartTracking
					// does, hides the pause overlay and starts the run timer that refreshes the labels.
					default: //resume
						pauseoverlay.setVisibility(View.GONE);
						if (isBound && gpsservice != null)
							gpsservice.restartLogging();
						startRunTimer();
						break;
				}
			}
		});
		builder.show();
	}
	
	private void saveTraining() {
		// stepid is -1 when the screen was opened without a training step.
		tracking.setTrainingstep_id(stepid);
		tracking.setIsManuell(0);
		tracking.save(getActivity());
		
		Fragment fragment = TrackingSave.newInstance();
		// The ids go into the new fragment's own arguments bundle, from which its title and id are
		// also read for the controller.
		fragment.getArguments().putLong("trackingid", tracking.getId());
		fragment.getArguments().putLong("stepid", stepid);
		
		Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
	}
	
	private void deleteTraining() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Training l\u00f6schen?");
		builder.setMessage("M\u00f6chtest du wirklich das Training l\u00f6schen?");
		builder.setCancelable(false);
		builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Deletes the tracking and leaves through the controller directly, without going
				// through goBack.
				tracking.delete(getActivity());
				Tabbar.controller.goBack();
			}
		});
		builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}
	
	private MyLocationOverlay getMyLocOverlay() {
		if (myLocOverlay == null) {
			// The local copy keeps the first-fix runnable tied to this overlay even after
			// onDestroyView sets the field to null.
			final MyLocationOverlay overlay = myLocOverlay = new MyLocationOverlay(getActivity(), mapView);
			myLocOverlay.runOnFirstFix(new Runnable() {
				public void run() {
					mapView.getController().animateTo(overlay.getMyLocation());
					// Zoom level 19 is set once, on the first fix only.
					mapView.getController().setZoom(19);
				};
			});
		}

		return myLocOverlay;
	}

	private ProgressDialog dialog;
	private int dialog_count;

	public void setLocation(Location loc) {
		// Truncates degrees to integer microdegrees before centering the map on the new location.
		GeoPoint geopoint = new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6));
		mapView.getController().animateTo(geopoint);
	}

	public void onGpsStatusChanged(int event) {
		switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				// Both FIRST_FIX and STARTED lower the progress count by one; STOPPED changes
				// nothing.
				showProgressDialog(false);
				break;
	
			case GpsStatus.GPS_EVENT_STARTED:
				showProgressDialog(false);
				break;
	
			case GpsStatus.GPS_EVENT_STOPPED:
				break;
		}
	}

	/**
	 * Keeps a count of open requests: true adds one and false removes one. The dialog shows while
	 * the count is above zero, and a count below zero is reset to 0. For example, start (1,
	 * shown), GPS started (0, dismissed), then pause (-1, reset to 0, dismissed). Without an
	 * activity it returns before creating the dialog or counting.
	 */
	public void showProgressDialog(boolean show) {
		if (dialog == null) {
			if (getActivity() == null) {
				return;
			}
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.progress_gps_pleasewait));
			dialog.setIndeterminate(true);
		}

		if (show) {
			dialog_count++;
		} else {
			dialog_count--;
		}

		if (dialog_count > 0) {
			dialog.show();
		} else {
			dialog_count = 0;
			dialog.dismiss();
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wires this fragment to the service as soon as it connects.
			gpsservice = ((GPSTrackingService.GPSTrackingBinder) service).getService();
			gpsservice.setOnLocationChangedListener(GPSTracking.this);
			gpsservice.addGpsStatusListener(GPSTracking.this);
		}

		public void onServiceDisconnected(ComponentName className) {
			gpsservice.setOnLocationChangedListener(null);
			gpsservice.addGpsStatusListener(null);
			gpsservice = null;
		}
	};

	private void doBindService() {
		// isBound holds whether the bind request succeeded, not whether the connection is up yet.
		isBound = getActivity().bindService(new Intent(getActivity(), GPSTrackingService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
		// Unbinds only after a successful bind and resets the flag, so a second call does nothing.
		if (isBound) {
			getActivity().unbindService(mConnection);
			isBound = false;
		}
	}

}
