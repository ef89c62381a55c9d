package de.ellazo;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The host's part of the GPS status as an app of this target (10) sees it: Robolectric refuses
 * GpsStatus listeners above API 30 whatever the app's target, while a phone takes them and reports
 * its GPS engine's events, so the listeners are kept here and tests report the events.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatus extends ShadowLocationManager {
	/**
	 * A set, so a listener added twice is told only once and a single remove takes it out.
	 */
	private final Set<GpsStatus.Listener> listeners = new HashSet<GpsStatus.Listener>();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		listeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}

	/** tells the listeners of an event of the GPS engine (GpsStatus.GPS_EVENT_…). */
	public void report(int event) {
		// Walks a copy, so a listener that removes itself while being told does not break the
		// loop.
		for (GpsStatus.Listener l : new ArrayList<GpsStatus.Listener>(listeners))
			if (l != null)
				l.onGpsStatusChanged(event);
	}
}
