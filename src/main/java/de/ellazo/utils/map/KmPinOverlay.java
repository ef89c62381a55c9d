/*
 * Keeps a list of kilometre markers and draws each one on the map as a pin bitmap with its
 * kilometre number. Markers are added without duplicates and can be trimmed by kilometre, and each
 * draw pass projects every marker's point to screen pixels.
 */
package de.ellazo.utils.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.ellazo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class KmPinOverlay extends Overlay {
	private ArrayList<Km> kms;
	private WeakReference<Context> context;

	public KmPinOverlay(Context c) {
		context = new WeakReference<Context>(c);
		kms = new ArrayList<Km>();
	}

	/**
	 * Uses Km.equals, so a marker with the same count and coordinates is added only once.
	 */
	public void addKmPoint(Km km) {
		if (!kms.contains(km))
			kms.add(km);
	}

	/**
	 * Removes the markers past the given kilometre, e.g. those of a leg that Back took away.
	 */
	public void removeKmPointsAfter(int km) {
		// Walks backwards so removing an index never shifts entries not yet visited.
		for (int i = kms.size() - 1; i >= 0; i--)
			if (kms.get(i).getKm() > km)
				kms.remove(i);
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		super.draw(canvas, mapView, shadow);

		Point sPoint = new Point();
		Bitmap pin = BitmapFactory.decodeResource(context.get()
				.getResources(), R.drawable.kmpin);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(20f);
		paint.setTextAlign(Paint.Align.CENTER);

		for (int i = 0, size = kms.size(); i < size; i++) {
			Km km = kms.get(i);
			mapView.getProjection().toPixels(km.getPoint(),
					sPoint);

			// Anchors the pin's bottom centre on the point: left is x minus half the width, and
			// top is y minus the full height.
			canvas.drawBitmap(pin,
					sPoint.x - pin.getWidth() / 2,
					sPoint.y - pin.getHeight(), paint);

			// The centred number has its baseline at the pin's vertical middle.
			canvas.drawText(String.valueOf(km.getKm()),
					sPoint.x, sPoint.y
							- pin.getHeight()
							/ 2, paint);
		}

		return true;
	}

}
