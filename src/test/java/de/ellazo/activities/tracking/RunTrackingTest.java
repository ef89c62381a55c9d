package de.ellazo.activities.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import de.ellazo.AppDriver;
import de.ellazo.R;
import de.ellazo.ShadowGpsStatus;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.data.Tracking;
import de.ellazo.data.db.BreadcrumbItem;
import de.ellazo.data.db.KmItem;
import de.ellazo.data.db.TrackingItem;
import de.ellazo.data.db.TrainingItem;
import de.ellazo.data.db.TrainingStepItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RunTrackingTest {

	private static final double LAT = 52.5163;
	private static final double LNG = 13.3777;
	/** 0.004° of longitude here are 271 m. */
	private static final double STEP = 0.004;

	/** a new phone before the test stores its plans and runs. */
	@Before
	public void phone() {
		AppDriver.phone();
	}

	/** Training → Freier Lauf: countdown, recording with live labels, path and km pin, pause and resume, Stop → save. */
	@Test
	public void freeRunIsRecordedPausedAndSaved() throws Exception {
		Tabbar tabbar = training(AppDriver.start());
		AppDriver.tap(tabbar, "Freien Lauf starten");
		assertEquals("Freier Lauf", AppDriver.title(tabbar));
		AppDriver.click(AppDriver.withText(tabbar, "Start")); // no second passes before the first count
		// the countdown starts at 15 and one settle brings it to 14.
		assertTrue(AppDriver.shown(tabbar).contains("15"));
		AppDriver.settle();
		assertTrue(AppDriver.shown(tabbar).contains("14"));
		AppDriver.tap(tabbar, "Tippen, um sofort zu starten");
		// the wait dialog stays up until the first GPS fix event.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		gps(GpsStatus.GPS_EVENT_FIRST_FIX);
		assertFalse(wait.isShowing());

		// six fixes a minute apart, five steps of 271 m: 1357 m, shown as 1,357 km.
		for (int i = 0; i <= 5; i++)
			fix(LAT, LNG + i * STEP, 5, i * 60000);
		// the duration runs on the real clock, so without this sleep it could still read 00:00:00.
		Thread.sleep(1000); // a second of running
		AppDriver.settle();
		assertEquals("1,357", AppDriver.text(tabbar, R.id.textView_tracking_distanz));
		assertNotEquals("00:00:00", AppDriver.text(tabbar, R.id.textView_tracking_dauer));
		View map = tabbar.findViewById(R.id.mapview_tracking_gps);
		// the km marker 1 appears once the path passes 1000 m; one part draws one path.
		AppDriver.waitFor(() -> drawn(map).contains("1") && Collections.frequency(drawn(map), "path") == 1);

		AppDriver.tap(tabbar, "Pause");
		fix(LAT + 0.1, LNG, 5, 400000); // not recorded while paused
		AppDriver.tap(tabbar, "Pausiert\nTippen zum Fortsetzen");
		for (int i = 0; i <= 2; i++)
			fix(LAT + 0.004 + i * 0.002, LNG, 5, 600000 + i * 60000); // the first fix only starts the part
		AppDriver.settle();
		// part 2 adds two steps of 0.002° latitude, 222 m each: 1357 + 445 = 1802 m; neither the
		// paused fix nor the jump to part 2 counts.
		assertEquals("1,802", AppDriver.text(tabbar, R.id.textView_tracking_distanz));
		// each part draws its own path.
		AppDriver.waitFor(() -> Collections.frequency(drawn(map), "path") == 2);

		AppDriver.tap(tabbar, "Stopp");
		AppDriver.pick(ShadowAlertDialog.getLatestAlertDialog(), "Training speichern");
		assertEquals("Lauf bearbeiten", AppDriver.title(tabbar));
	}

	/** Stop → Fortsetzen records on with live labels; Stop → löschen asks, then drops the run. */
	@Test
	public void continuedRunKeepsLabelsLiveAndDeletedRunIsDropped() {
		int runs = AppDriver.count(TrackingItem.CONTENT_URI);
		Tabbar tabbar = running(training(AppDriver.start()));
		fix(LAT, LNG, 5, 0);
		fix(LAT, LNG + STEP, 5, 60000);
		AppDriver.settle();
		assertEquals("0,271", AppDriver.text(tabbar, R.id.textView_tracking_distanz));

		AppDriver.tap(tabbar, "Stopp");
		AppDriver.settle(2); // the runner reads the choices
		AppDriver.pick(ShadowAlertDialog.getLatestAlertDialog(), "Fortsetzen");
		fix(LAT, LNG + 2 * STEP, 5, 120000);
		fix(LAT, LNG + 3 * STEP, 5, 180000);
		AppDriver.settle();
		// after Fortsetzen the first fix only starts a new part: 271 + 271 = 543 m, not 814 m.
		assertEquals("0,543", AppDriver.text(tabbar, R.id.textView_tracking_distanz));

		AppDriver.tap(tabbar, "Stopp");
		AppDriver.pick(ShadowAlertDialog.getLatestAlertDialog(), "Training l\u00f6schen");
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Training l\u00f6schen?", shadowOf(sure).getTitle());
		AppDriver.press(sure, AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppDriver.shown(tabbar).contains("Freien Lauf starten"));
		// the row made when recording began is removed with the run.
		assertEquals(runs, AppDriver.count(TrackingItem.CONTENT_URI));
	}

	/** Pause → Stopp → Fortsetzen counts no paused time and records on without the pause overlay; in UTC too. */
	@Test
	public void pausedRunStoppedAndContinuedCountsNoPause() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// the default zone is restored in finally, so later tests keep theirs.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			Tabbar tabbar = running(training(AppDriver.start()));
			AppDriver.tap(tabbar, "Pause");
			Thread.sleep(3000); // three seconds paused
			AppDriver.tap(tabbar, "Stopp");
			AppDriver.settle(2);
			AppDriver.pick(ShadowAlertDialog.getLatestAlertDialog(), "Fortsetzen");
			AppDriver.settle();
			String dauer = AppDriver.text(tabbar, R.id.textView_tracking_dauer);
			// up to two seconds for the test's own steps; counting the three paused seconds would
			// give 00:00:03 or more.
			assertTrue(dauer, dauer.matches("00:00:0[0-2]"));
			assertFalse(AppDriver.shown(tabbar).contains("Pausiert\nTippen zum Fortsetzen"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** a saved GPS run's result, then a tab: the run screen's first-fix call finds its map gone and is let be. */
	@Test
	public void savedRunThenTabOpensTheTab() {
		Tabbar tabbar = running(training(AppDriver.start()));
		for (int i = 0; i < 3; i++)
			fix(LAT, LNG + i * STEP, 5, i * 60000);
		saved(tabbar);
		AppDriver.tab(tabbar, R.id.imageButton_menu_start);
		assertEquals("Start", AppDriver.title(tabbar));
	}

	/** Pause → Fortsetzen: Max. Tempo stays that of the fastest step, part 1's 110 m, as Max. Geschwindigkeit does. */
	@Test
	public void pausedRunKeepsFastestStepOfFirstPart() throws Exception {
		float[] metres = new float[1];
		Location.distanceBetween(LAT, LNG, LAT, LNG + STEP, metres);
		// degrees of longitude per metre at this latitude, about 0.004 / 271; offsets below are
		// given in metres.
		double perMetre = STEP / metres[0];
		Tabbar tabbar = running(training(AppDriver.start()));
		for (int i = 0; i < 6; i++) {
			if (i == 3) {
				AppDriver.tap(tabbar, "Pause");
				AppDriver.tap(tabbar, "Pausiert\nTippen zum Fortsetzen");
			}
			// part 1 at 0, 60 and 170 m (its last step, 110 m, the fastest); part 2 at 0, 60 and 120 m
			fix(LAT + i / 3 * 0.001, LNG + (i == 2 ? 170 : i % 3 * 60) * perMetre, 5, i * 1000);
			Thread.sleep(1000); // the service times each step on the real clock, not the test's
		}
		saved(tabbar);
		Cursor run = RuntimeEnvironment.getApplication().getContentResolver().query(TrackingItem.CONTENT_URI, null, null, null, "_id DESC");
		run.moveToFirst();
		// speed_max is in km/h: 110 m in about a second is about 396 km/h, 3600 / 396 = 9 s/km
		// after the cast.
		int fastest = (int) (3600 / run.getDouble(run.getColumnIndex("speed_max"))); // s/km of the fastest step
		run.close();
		// one swipe leads to the page with Max. Tempo.
		swipe((ViewPager) tabbar.findViewById(R.id.pager));
		assertTrue(AppDriver.shown(tabbar).contains(String.format("%02d:%02d min/km", fastest / 60, fastest % 60)));
	}

	/** Stopp → Training speichern → Speichern: the run's result. */
	private static void saved(Tabbar tabbar) {
		AppDriver.tap(tabbar, "Stopp");
		AppDriver.pick(ShadowAlertDialog.getLatestAlertDialog(), "Training speichern");
		AppDriver.tap(tabbar, "Speichern");
		assertEquals("\u00dcbersicht zum Lauf", AppDriver.title(tabbar));
	}

	/** Back during the countdown leaves, and no run starts once the countdown's time is up. */
	@Test
	public void countdownLeftWithBackStartsNoRun() {
		int runs = AppDriver.count(TrackingItem.CONTENT_URI);
		Tabbar tabbar = training(AppDriver.start());
		AppDriver.tap(tabbar, "Freien Lauf starten");
		AppDriver.tap(tabbar, "Start");
		AppDriver.back(tabbar);
		// 16 seconds outlast the 15-second countdown, so a run would have started by now.
		AppDriver.settle(16);
		assertTrue(AppDriver.shown(tabbar).contains("Freien Lauf starten"));
		assertEquals(runs, AppDriver.count(TrackingItem.CONTENT_URI));
	}

	/** a run south of the equator and west of Greenwich is counted. */
	@Test
	public void runInTheSouthWestIsCounted() {
		Tabbar tabbar = running(training(AppDriver.start()));
		// both signs negative, stepping west; the step is the same 271 m.
		fix(-LAT, -LNG, 5, 0);
		fix(-LAT, -LNG - STEP, 5, 60000);
		AppDriver.settle();
		assertEquals("0,271", AppDriver.text(tabbar, R.id.textView_tracking_distanz));
	}

	/** the live path and km markers read each new breadcrumb and km without keeping a cursor open per fix. */
	@Test
	public void livePathKeepsNoCursorPerFix() {
		Tabbar tabbar = running(training(AppDriver.start()));
		fix(LAT, LNG, 5, 0);
		fix(LAT, LNG + STEP, 5, 60000);
		AppDriver.waitFor(() -> AppDriver.count(BreadcrumbItem.CONTENT_URI) == 1); // the first fix is the baseline
		AppDriver.settle();
		// taken once the live views are set up, so their own cursors are in the baseline.
		int cursors = shadowOf(tabbar).getManagedCursors().size();
		for (int i = 2; i <= 4; i++)
			fix(LAT, LNG + i * STEP, 5, i * 60000); // past the first km
		// four crumbs, four steps of 271 m = 1086 m, past the first km.
		AppDriver.waitFor(() -> AppDriver.count(BreadcrumbItem.CONTENT_URI) == 4 && AppDriver.count(KmItem.CONTENT_URI) == 1);
		AppDriver.settle();
		// no managed cursor added for the fixes after the baseline.
		assertEquals(cursors, shadowOf(tabbar).getManagedCursors().size());
	}

	/** fixes a receiver cannot vouch for are not counted: too inaccurate, too close, at 0/0, an impossible jump. */
	@Test
	public void untrustedFixesAreNotCounted() {
		Tabbar tabbar = running(training(AppDriver.start()));
		fix(LAT, LNG, 5, 0);
		fix(LAT, LNG + STEP, 5, 60000);
		fix(LAT, LNG + 2 * STEP, 40, 120000); // accuracy worse than 30 m
		fix(LAT, LNG + STEP + 0.0001, 5, 120000); // 7 m on
		fix(LAT, LNG + STEP + 0.0003, 25, 120000); // 20 m on, within its accuracy
		fix(0, 0, 5, 120000);
		fix(LAT, LNG + 2 * STEP, 5, 60010); // 271 m in 10 ms
		AppDriver.settle();
		// only the first step counts; every fix after it is dropped.
		assertEquals("0,271", AppDriver.text(tabbar, R.id.textView_tracking_distanz));

		// the same point two minutes after the last counted fix is 271 m at a running pace and
		// counts.
		fix(LAT, LNG + 2 * STEP, 5, 180000);
		AppDriver.settle();
		assertEquals("0,543", AppDriver.text(tabbar, R.id.textView_tracking_distanz));
	}

	/**
	 * Lauf Historie → add: a missing value is refused; date, distance, duration; long-pressed pins draw path and km marker;
	 * Back drops the last pin with its leg's km rows; saved.
	 */
	@Test
	public void manualRunIsEnteredWithPinsAndSaved() {
		Tabbar tabbar = training(AppDriver.start());
		AppDriver.tap(tabbar, "Lauf Historie");
		AppDriver.tap(tabbar, "Lauf manuell eintragen");
		AppDriver.tap(tabbar, "Weiter");
		// Weiter with nothing entered is refused.
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bitte alle Daten angeben!", shadowOf(refused).getMessage());
		AppDriver.press(refused, AlertDialog.BUTTON_POSITIVE);

		stepOne(tabbar);
		// date, distance and duration as step 1 shows them.
		assertTrue(AppDriver.shown(tabbar).containsAll(List.of("12.05.2024", "5,250 km", "00:30:00 h")));
		AppDriver.tap(tabbar, "Weiter");

		fix(LAT, LNG, 5, 0); // the map centres on the runner
		AppDriver.click(tabbar.findViewById(R.id.imageView_tracking_man_closebutton));
		View map = tabbar.findViewById(R.id.mapview_tracking_man);
		longPress(map);
		// the first pin draws one path and one marker.
		assertEquals(List.of("path", "bitmap"), drawn(map));
		// twenty drags of 300 px move the map, so the next pin lands past the first km.
		for (int i = 0; i < 20; i++)
			drag(map, -300);
		longPress(map);
		AppDriver.waitFor(() -> drawn(map).contains("1"));
		List<String> drawn = drawn(map);
		assertEquals(1, Collections.frequency(drawn, "path"));
		// each km marker draws a bitmap and its number
		assertEquals(2, Collections.frequency(drawn, "bitmap") - Collections.frequency(drawn, "1"));
		for (int i = 0; i < 20; i++)
			drag(map, -300);
		longPress(map);
		// the third pin passes the second km.
		AppDriver.waitFor(() -> AppDriver.count(KmItem.CONTENT_URI) == 2 && drawn(map).contains("2"));
		// Back removes the last pin and the km rows of its leg.
		AppDriver.back(tabbar);
		AppDriver.waitFor(() -> AppDriver.count(KmItem.CONTENT_URI) < 2);
		assertFalse(drawn(map).contains("2")); // the removed leg's marker goes with it
		assertTrue(drawn(map).contains("1"));

		AppDriver.tap(tabbar, "Weiter");
		assertEquals("Lauf bearbeiten", AppDriver.title(tabbar));
		AppDriver.tap(tabbar, "Speichern");
		assertEquals("\u00dcbersicht zum Lauf", AppDriver.title(tabbar));
		assertTrue(AppDriver.shown(tabbar).contains("Absolviert am 12.05.2024"));
		assertTrue(AppDriver.text(tabbar, R.id.textView_tracking_result_distanz).matches("1,\\d{3}")); // the path, not 5,250
		assertEquals("00:30:00", AppDriver.text(tabbar, R.id.textView_tracking_result_dauer));
		// a run entered by hand has three pages; the fourth indicator is gone.
		assertEquals(3, ((ViewPager) tabbar.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(View.GONE, tabbar.findViewById(R.id.imageView_page_indikator_4).getVisibility());
		assertEquals(1, AppDriver.count(KmItem.CONTENT_URI));
	}

	/** the way back keeps what was entered: step 1 its date; step 2 its pins, path, km marker and run. */
	@Test
	public void manualRunKeepsItsEntriesOnTheWayBack() {
		Tabbar tabbar = training(AppDriver.start());
		AppDriver.tap(tabbar, "Lauf Historie");
		AppDriver.tap(tabbar, "Lauf manuell eintragen");
		stepOne(tabbar);
		AppDriver.tap(tabbar, "Weiter");
		AppDriver.back(tabbar); // no pin yet: back to step 1
		assertTrue(AppDriver.shown(tabbar).contains("12.05.2024"));

		AppDriver.tap(tabbar, "Weiter");
		fix(LAT, LNG, 5, 0);
		AppDriver.click(tabbar.findViewById(R.id.imageView_tracking_man_closebutton));
		View map = tabbar.findViewById(R.id.mapview_tracking_man);
		longPress(map);
		for (int i = 0; i < 20; i++)
			drag(map, -300);
		longPress(map);
		AppDriver.waitFor(() -> drawn(map).contains("1"));
		int runs = AppDriver.count(TrackingItem.CONTENT_URI);
		AppDriver.tap(tabbar, "Weiter");
		AppDriver.back(tabbar); // from "Lauf bearbeiten" back to the pins
		assertTrue(drawn(tabbar.findViewById(R.id.mapview_tracking_man)).containsAll(List.of("path", "1")));
		AppDriver.tap(tabbar, "Weiter");
		AppDriver.tap(tabbar, "Speichern");
		assertTrue(AppDriver.shown(tabbar).contains("Absolviert am 12.05.2024"));
		// Weiter after the way back adds no second run row.
		assertEquals(runs, AppDriver.count(TrackingItem.CONTENT_URI));
		// one breadcrumb per pin.
		assertEquals(2, AppDriver.count(BreadcrumbItem.CONTENT_URI));
	}

	/** a trackable unit's run, saved with feeling and note, finishes the unit; its result shows unit, feeling and note. */
	@Test
	public void unitRunIsSavedWithFeelingAndNote() {
		unit("Lockerer Dauerlauf");
		Tabbar tabbar = training(AppDriver.start());
		AppDriver.tap(tabbar, "Lockerer Dauerlauf");
		AppDriver.tap(tabbar, "Lauf mit GPS aufzeichnen");
		running(tabbar);
		fix(LAT, LNG, 5, 0);
		fix(LAT, LNG + STEP, 5, 60000);
		AppDriver.tap(tabbar, "Stopp");
		AppDriver.pick(ShadowAlertDialog.getLatestAlertDialog(), "Training speichern");

		AppDriver.click(tabbar.findViewById(R.id.button_training_feeling2));
		((EditText) tabbar.findViewById(R.id.editText_training_notiz)).setText("locker gelaufen");
		AppDriver.tap(tabbar, "Speichern");
		assertEquals("\u00dcbersicht zum Lauf", AppDriver.title(tabbar));
		// week_name and sort 2 from unit() give "1. Woche 2. Trainingseinheit".
		assertTrue(AppDriver.shown(tabbar).containsAll(List.of("Lockerer Dauerlauf", "1. Woche 2. Trainingseinheit",
				"Absolviert am " + AppDriver.date("dd.MM.yyyy", 0), "locker gelaufen", "0,271")));
		ImageView feeling = (ImageView) tabbar.findViewById(R.id.imageView_tracking_result_feeling);
		// the second feeling button gives the s2 image.
		assertEquals(R.drawable.s2, shadowOf(feeling.getDrawable()).getCreatedFromResId());

		AppDriver.back(tabbar);
		assertEquals("Training", AppDriver.title(tabbar));
		// the unit is finished and no longer offered.
		assertFalse(AppDriver.shown(tabbar).contains("Lockerer Dauerlauf"));
	}

	/** Start's last run opens a GPS run's five pages: summary, speeds and kcal, map, graphs, per-km table; in UTC too. */
	@Test
	public void gpsRunResultHasFivePages() {
		// a GPS run with no unit: 2000 m in 600 s, in two parts of 1000 m each.
		long run = run(-1, 0, 2000, 600);
		crumb(run, 0, 500, 150);
		crumb(run, 0, 1000, 300);
		crumb(run, 1, 1500, 420);
		crumb(run, 1, 2000, 600);
		km(run, 1, 12, 300);
		// 275 s/km shows as 04:35 min/km.
		km(run, 2, 13.09, 275);
		Tabbar tabbar = AppDriver.start();
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // the result's pages
		try {
			fivePages(tabbar);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private static void fivePages(Tabbar tabbar) {
		AppDriver.tap(tabbar, "2,000 km | 00:10:00 h");
		assertEquals("\u00dcbersicht zum Lauf", AppDriver.title(tabbar));
		assertTrue(AppDriver.shown(tabbar).containsAll(List.of("Freier Lauf", "Absolviert am " + AppDriver.date("dd.MM.yyyy", 0), "00:10:00", "2,000")));
		assertEquals(View.VISIBLE, tabbar.findViewById(R.id.imageView_page_indikator_5).getVisibility());

		ViewPager pager = (ViewPager) tabbar.findViewById(R.id.pager);
		swipe(pager);
		// 2000 m in 600 s: 12.00 km/h and 05:00 min/km; max 15 km/h and 240 s = 04:00; 2000 m × 80
		// / 1000 = 160 kcal.
		assertTrue(AppDriver.shown(tabbar).containsAll(List.of("12.00 km/h", "15.00 km/h", "05:00 min/km", "04:00 min/km", "160 kcal")));
		swipe(pager);
		List<String> map = drawn(tabbar.findViewById(R.id.mapview_tracking_result_map));
		// one path per part; markers 1 and 2 come from the km rows.
		assertEquals(2, Collections.frequency(map, "path"));
		assertTrue(map.containsAll(List.of("1", "2")));

		swipe(pager);
		View graph = tabbar.findViewById(R.id.linearLayout_tracking_result_graph);
		// the axes run from the lowest to the highest value shown
		assertTrue(drawn(graph).containsAll(List.of("15", "10", "2.5", "10"))); // km/h over minutes
		AppDriver.tap(tabbar, "Tempo");
		assertEquals("min/km", AppDriver.text(tabbar, R.id.textView_tracking_result_graph_label_topleft));
		assertTrue(drawn(graph).containsAll(List.of("6", "4", "2.5", "10")));
		AppDriver.tap(tabbar, "Distanz");
		assertEquals("km", AppDriver.text(tabbar, R.id.textView_tracking_result_graph_label_bottomright));
		// km run from 0.5 to 2, the crumbs' 500 to 2000 m.
		assertTrue(drawn(graph).containsAll(List.of("6", "4", "0.5", "2")));

		swipe(pager);
		// the fifth page has index 4.
		assertEquals(4, pager.getCurrentItem());
		ListView table = (ListView) tabbar.findViewById(R.id.listView_tracking_result_km_stats);
		assertTrue(AppDriver.texts(table).containsAll(List.of("1", "12.00 km/h", "05:00 min/km", "2", "13.09 km/h", "04:35 min/km")));
	}

	/** Start shows the last run's duration as it is, in a phone outside Berlin's zone too. */
	@Test
	public void startShowsLastRunDurationInAnyZone() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			run(-1, 0, 2000, 600);
			Tabbar tabbar = AppDriver.start();
			// 600 s show as 00:10:00 h whatever the default zone.
			assertTrue(AppDriver.shown(tabbar).contains("2,000 km | 00:10:00 h"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** the history opens each run's result (a free run after a unit's run is "Freier Lauf"); delete asks first. */
	@Test
	public void historyOpensResultsAndDeleteAsks() {
		// a unit's run first, then a free run, so the free one must not take the unit's title.
		run(unit("Tempolauf"), 0, 5230, 1800);
		run(-1, 1, 3000, 1200);
		Tabbar tabbar = training(AppDriver.start());
		AppDriver.tap(tabbar, "Lauf Historie");
		AppDriver.tapRow((ListView) tabbar.findViewById(R.id.listView_training_verlauf), "5,230 km | 00:30:00 h");
		assertTrue(AppDriver.shown(tabbar).containsAll(List.of("Tempolauf", "1. Woche 2. Trainingseinheit")));
		AppDriver.back(tabbar);
		AppDriver.tap(tabbar, "Lauf Historie");
		AppDriver.tapRow((ListView) tabbar.findViewById(R.id.listView_training_verlauf), "3,000 km | 00:20:00 h");
		assertTrue(AppDriver.shown(tabbar).contains("Freier Lauf"));
		assertFalse(AppDriver.shown(tabbar).contains("Tempolauf"));
		// a run with manuell 1 has no fourth page.
		assertEquals(View.GONE, tabbar.findViewById(R.id.imageView_page_indikator_4).getVisibility());

		AppDriver.tap(tabbar, "L\u00f6schen");
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lauf l\u00f6schen?", shadowOf(sure).getTitle());
		// Nein keeps the result open.
		AppDriver.press(sure, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("\u00dcbersicht zum Lauf", AppDriver.title(tabbar));
		AppDriver.tap(tabbar, "L\u00f6schen");
		AppDriver.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Training", AppDriver.title(tabbar));
		AppDriver.tap(tabbar, "Lauf Historie");
		List<String> rows = history(tabbar);
		assertTrue(rows.contains("5,230 km | 00:30:00 h"));
		assertFalse(rows.contains("3,000 km | 00:20:00 h"));
	}

	/** fills step 1 of a run entered by hand: 12.05.2024, 5,250 km, 30 minutes. */
	private static void stepOne(Tabbar tabbar) {
		AppDriver.tap(tabbar, "Datum");
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// the date is set on the picker, then confirmed.
		date.updateDate(2024, Calendar.MAY, 12);
		AppDriver.press(date, AlertDialog.BUTTON_POSITIVE);
		AppDriver.tap(tabbar, "Distanz");
		// whole km and metres, giving 5,250 km; then hours, minutes, seconds.
		AppDriver.numbers("5", "250");
		AppDriver.tap(tabbar, "Dauer");
		AppDriver.numbers("0", "30", "0");
	}

	/** with GPS off the run screen asks "GPS?" and "Nein" leaves; Back before the run leaves once, during it asks first. */
	@Test
	public void gpsOffAndBackDuringRunAsk() {
		Tabbar tabbar = AppDriver.start();
		// with the GPS provider off the run screen asks "GPS?" first.
		shadowOf(AppDriver.location()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		training(tabbar);
		AppDriver.tap(tabbar, "Freien Lauf starten");
		AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS?", shadowOf(off).getTitle());
		AppDriver.press(off, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(AppDriver.shown(tabbar).contains("Freien Lauf starten"));

		shadowOf(AppDriver.location()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppDriver.tap(tabbar, "Freien Lauf starten");
		// before recording, Back leaves without asking.
		AppDriver.back(tabbar);
		assertTrue(AppDriver.shown(tabbar).contains("Freien Lauf starten"));
		int runs = AppDriver.count(TrackingItem.CONTENT_URI);
		running(tabbar);
		tabbar.onBackPressed();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		// while recording, Back asks; Ja drops the run row.
		assertEquals("Abbrechen?", shadowOf(sure).getTitle());
		AppDriver.press(sure, AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppDriver.shown(tabbar).contains("Freien Lauf starten"));
		assertEquals(runs, AppDriver.count(TrackingItem.CONTENT_URI));
	}

	private static Tabbar training(Tabbar tabbar) {
		AppDriver.tab(tabbar, R.id.imageButton_menu_training);
		return tabbar;
	}

	/** from the Training tab (or a unit) to a run that is recording after the countdown was skipped. */
	private static Tabbar running(Tabbar tabbar) {
		// a unit's screen leads straight to the countdown, so this tap is only on the Training
		// tab.
		if (AppDriver.shown(tabbar).contains("Freien Lauf starten"))
			AppDriver.tap(tabbar, "Freien Lauf starten");
		AppDriver.tap(tabbar, "Start");
		AppDriver.tap(tabbar, "Tippen, um sofort zu starten");
		gps(GpsStatus.GPS_EVENT_FIRST_FIX);
		return tabbar;
	}

	private static void gps(int event) {
		((ShadowGpsStatus) Shadow.extract(AppDriver.location())).report(event);
		AppDriver.idle();
	}

	/** a GPS fix with the accuracy in metres, taken ms after the first. */
	private static void fix(double lat, double lng, float accuracy, long ms) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(accuracy);
		// a fixed base time keeps the fixes' times stable; the gaps in ms set each step's speed.
		fix.setTime(1700000000000L + ms);
		shadowOf(AppDriver.location()).simulateLocation(fix);
		AppDriver.idle();
	}

	/** the history's rows, scrolled down to the newest runs. */
	private static List<String> history(Tabbar tabbar) {
		ListView list = (ListView) tabbar.findViewById(R.id.listView_training_verlauf);
		// the list makes rows only for what is in view, so it is scrolled to the last rows first.
		list.setSelection(list.getCount() - 1);
		AppDriver.settle();
		return AppDriver.texts(list);
	}

	/** a finger held on the middle of the map until the pin is set. */
	private static void longPress(View map) {
		// held down until a new marker is drawn, then lifted 800 ms after the press.
		int bitmaps = Collections.frequency(drawn(map), "bitmap");
		long t = SystemClock.uptimeMillis();
		float x = map.getWidth() / 2f;
		float y = map.getHeight() / 2f;
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		AppDriver.waitFor(() -> Collections.frequency(drawn(map), "bitmap") > bitmaps);
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.idle();
	}

	private static void drag(View map, float dx) {
		long t = SystemClock.uptimeMillis();
		// starts half of dx before the centre so the drag ends half of dx past it.
		float x = map.getWidth() / 2f - dx / 2;
		float y = map.getHeight() / 2f;
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	/** a swipe to the next page. */
	private static void swipe(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		// from 90 % of the width, four moves of 20 % each, lifting at 10 %.
		float x = pager.getWidth() * 0.9f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * pager.getWidth() * 0.2f, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.8f, y, 0));
		AppDriver.settle();
	}

	/** what the view draws: "path" per line, "bitmap" per marker, and its texts. */
	private static List<String> drawn(View view) {
		final List<String> out = new ArrayList<String>();
		// the canvas records the calls instead of drawing; the view must be laid out, since
		// createBitmap throws on a zero width or height.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				out.add(text);
			}

			@Override
			public void drawPath(Path path, Paint paint) {
				out.add("path");
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				out.add("bitmap");
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				out.add("bitmap");
			}
		});
		return out;
	}

	/** a plan started just now whose next unit (week 1, unit 2) is trackable, as the plan import stores it. */
	private static long unit(String title) {
		// typ is stored as the text "1".
		Uri plan = insert(TrainingItem.CONTENT_URI, "title", "5 km - Einsteiger", "date_start", System.currentTimeMillis(), "date_pause", 0,
				"date_end", 0, "isStarted", 1, "isActive", 1, "isFinished", 0, "typ", "1");
		return ContentUris.parseId(insert(TrainingStepItem.CONTENT_URI, "t_id", ContentUris.parseId(plan), "week_no", 1,
				"week_name", "1. Woche", "sort", 2, "title", title, "description", "30 min laufen", "activities", "Laufen",
				"isFinished", 0, "date_finish", 0, "feeling", 0, "trackable", 1));
	}

	/** a run finished just now, as the app stores it. */
	private static long run(long stepid, int manuell, long metres, long seconds) {
		Application app = RuntimeEnvironment.getApplication();
		Tracking run = Tracking.startNewTracking(app);
		run.setTrainingstep_id(stepid);
		run.setIsManuell(manuell);
		run.setDistanz(metres);
		run.setDauer(seconds);
		// 2000 m in 600 s: 2000 × 3.6 / 600 = 12 km/h and 600 × 1000 / 2000 = 300 s/km.
		run.setSpeed_avg(metres * 3.6 / seconds);
		run.setTempo_avg(seconds * 1000.0 / metres);
		run.setSpeed_max(15);
		run.setTempo_max(240);
		// 80 kcal per km: 160 for 2000 m.
		run.setKcal(metres * 80 / 1000.0);
		run.setIsFinished(1);
		run.setFinish_date(new Date());
		run.save(app);
		return run.getId();
	}

	/** a breadcrumb as the GPS service stores it: metres and seconds so far, heading north. */
	private static void crumb(long run, int part, long metres, long seconds) {
		// 111000 m per degree of latitude: 1000 m are about 0.009° north.
		insert(BreadcrumbItem.CONTENT_URI, "tracking_id", run, "part", part, "lat", LAT + metres / 111000.0, "lng", LNG,
				"timestamp", 1700000000000L + seconds * 1000, "distanz", metres, "dauer", seconds);
	}

	private static void km(long run, int km, double speed, double tempo) {
		// each km's marker lies km × 1000 m north of the start.
		insert(KmItem.CONTENT_URI, "tracking_id", run, "lat", LAT + km * 1000 / 111000.0, "lng", LNG, "speed", speed,
				"tempo", tempo, "distanz", km, "dauer", 0);
	}

	private static Uri insert(Uri uri, Object... pairs) {
		ContentValues values = new ContentValues();
		// keys sit at even places and must be Strings, each followed by its value.
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			// any other Number, Integer or Long, is stored as a long, so a Float would lose its
			// fraction.
			if (v instanceof String)
				values.put((String) pairs[i], (String) v);
			else if (v instanceof Double)
				values.put((String) pairs[i], (Double) v);
			else
				values.put((String) pairs[i], ((Number) v).longValue());
		}
		return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
	}
}
