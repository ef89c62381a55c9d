package de.ellazo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import de.ellazo.AppDriver;
import de.ellazo.data.db.BreadcrumbItem;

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
}
