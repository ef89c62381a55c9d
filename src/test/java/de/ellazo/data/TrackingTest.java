package de.ellazo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import de.ellazo.AppDriver;
import de.ellazo.data.db.BreadcrumbItem;
import de.ellazo.data.db.TrackingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	/** a finished run is stored, listed as finished, read back and deleted with its breadcrumbs. */
	@Test
	public void runIsStoredReadBackAndDeleted() {
		AppDriver.phone();
		Application app = RuntimeEnvironment.getApplication();
		Tracking run = Tracking.startNewTracking(app);
		run.setDistanz(5230);
		run.setDauer(1800);
		run.setIsFinished(1);
		run.setFinish_date(new Date(1700000000000L));
		run.setNotice("locker");
		run.save(app);

		ContentValues crumb = new ContentValues();
		crumb.put("tracking_id", run.getId());
		crumb.put("part", 0);
		crumb.put("lat", 52.5);
		crumb.put("lng", 13.4);
		app.getContentResolver().insert(BreadcrumbItem.CONTENT_URI, crumb);

		Tracking back = Tracking.getTracking(run.getId(), app);
		assertEquals(5230, back.getDistanz());
		assertEquals(1800, back.getDauer());
		assertEquals("locker", back.getNotice());
		assertEquals(1700000000000L, back.getFinish_date().getTime());
		assertEquals(1, AppDriver.count(Uri.parse("content://de.ellazo.trackingprovider/trackingitem/finished")));

		back.delete(app);
		assertNull(Tracking.getTracking(run.getId(), app));
		assertEquals(0, AppDriver.count(Uri.parse("content://de.ellazo.breadcrumbprovider/breadcrumbitem/allBreadcrumbsForTracking/" + run.getId())));
	}

	/** a list of finished runs that is open hears of a run stored anew. */
	@Test
	public void finishedListHearsOfANewRun() {
		AppDriver.phone();
		Application app = RuntimeEnvironment.getApplication();
		Cursor finished = app.getContentResolver().query(Uri.parse("content://de.ellazo.trackingprovider/trackingitem/finished"),
				null, null, null, null);
		final boolean[] told = new boolean[1];
		finished.registerContentObserver(new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				told[0] = true;
			}
		});
		ContentValues run = new ContentValues();
		run.put("isFinished", 1);
		run.put("finish_date", 1700000000000L);
		app.getContentResolver().insert(TrackingItem.CONTENT_URI, run);
		AppDriver.idle();
		finished.close();
		assertTrue(told[0]);
	}
}
