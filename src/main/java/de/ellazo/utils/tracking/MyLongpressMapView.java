/*
 * Detects a long press on the map. A touch-down schedules a task 500 ms later that converts the
 * press position to a map point and passes it to the listener, while panning the map, lifting the
 * finger or adding a second finger cancels the task. Touch events still reach the map afterwards.
 */
package de.ellazo.utils.tracking;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import de.ellazo.R;

import java.util.Timer;
import java.util.TimerTask;

public class MyLongpressMapView extends MapView {
	private Timer longpressTimer = new Timer();
	private float offset;
	private GeoPoint lastMapCenter;

	private OnLongpressListener longpressListener;

	static final int LONGPRESS_THRESHOLD = 500;

	public MyLongpressMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	public MyLongpressMapView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only this constructor sets the offset, the tab bar height subtracted from the press y; the
	 * other constructors leave it 0.
	 */
	public MyLongpressMapView(Context context, AttributeSet attrs) {
		super(context, attrs);

		offset = context.getResources().getDimension(
				R.dimen.tabbar_height);
	}

	public void setOnLongpressListener(OnLongpressListener listener) {
		longpressListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		handleLongpress(event);

		return super.onTouchEvent(event);
	}

	private void handleLongpress(final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Wir haben einen TouchDown, also Timer anwerfen!

			// Wir koennen nur einen Timer auf einmal benutzen.
			final float pressX = event.getX();
			final float pressY = event.getY();
			// A cancelled Timer cannot schedule again, so each press gets a fresh one.
			longpressTimer = new Timer();
			longpressTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Runs on the Timer's own thread, so the listener is called off the UI thread.
					GeoPoint longpressLocation = getProjection().fromPixels(
							(int) pressX,
							(int) (pressY - offset));

					if (longpressListener != null)
						longpressListener.onLongpress(MyLongpressMapView.this,
								longpressLocation);
				}

			}, LONGPRESS_THRESHOLD);
			lastMapCenter = getMapCenter();
		}
		// Move events cancel only once the map centre has changed, so a finger that jitters
		// without panning keeps the press alive.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Karte wurde verschoben => Timer stoppen
			if (!getMapCenter().equals(lastMapCenter))
				longpressTimer.cancel();

			lastMapCenter = getMapCenter();
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Wir haben einen Tap losgelassen => Timer stoppen
			longpressTimer.cancel();
		}
		if (event.getPointerCount() > 1) {
			// Mehrere Finger => Timer stoppen
			longpressTimer.cancel();
		}
	}

	public interface OnLongpressListener {
		public void onLongpress(MapView view, GeoPoint longpressLocation);
	}

}
