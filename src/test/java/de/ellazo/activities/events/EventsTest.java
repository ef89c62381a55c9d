package de.ellazo.activities.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.ellazo.AppDriver;
import de.ellazo.EllaZoApplication;
import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.data.Event;
import de.ellazo.data.Race;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The event jobs against the local event portal (stubs/data/events): 1001 "Silvesterlauf am See"
 * 350 days ago without meeting id, 1002 "Stadtlauf im Frühling" 45 days ago, 1003
 * "Herbst-Halbmarathon" in 25 days, 1004 "Nachtlauf an der Spree" in 75 days without meeting id
 * and routes.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	/**
	 * The titles of the four portal events. Tests find rows and buttons by these texts.
	 */
	private static final String SEE = "Silvesterlauf am See";
	private static final String STADT = "Stadtlauf im Frühling";
	private static final String HERBST = "Herbst-Halbmarathon";
	private static final String NACHT = "Nachtlauf an der Spree";

	/** the splash screen loads the events, then Start shows the next one with its date. */
	@Test
	public void startShowsNextEvent() {
		Tabbar tabbar = AppDriver.start();
		List<String> texts = AppDriver.texts(tabbar.findViewById(R.id.linearLayout_start_nextevents));
		// Herbst-Halbmarathon, 25 days ahead, is the nearest future event. 1004 follows at 75
		// days.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList(HERBST, AppDriver.date("dd.MM.yyyy", 25))));
	}

	/** year buttons for every year with events, the current one preselected; months hold the events. */
	@Test
	public void eventsTabListsYearsMonthsAndEvents() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.tab(tabbar, R.id.imageButton_menu_events);
		// Sorted as strings, four-digit years come out in numeric order.
		TreeSet<String> years = new TreeSet<String>();
		// Keyed by two-digit month number, so the names come out in calendar order ("03" before
		// "11") whatever their alphabetical order.
		TreeMap<String, String> monthsThisYear = new TreeMap<String, String>();
		// Day offsets of events 1001 to 1004.
		for (int days : new int[] { -350, -45, 25, 75 }) {
			years.add(AppDriver.date("yyyy", days));
			// Before any year is tapped, the list holds only the preselected current year's
			// months.
			if (AppDriver.date("yyyy", days).equals(AppDriver.date("yyyy", 0))) {
				monthsThisYear.put(AppDriver.date("MM", days), AppDriver.date("MMMM", days));
			}
		}
		assertEquals(new ArrayList<String>(years), AppDriver.texts(tabbar.findViewById(R.id.linearLayout_events_yearcontainer)));
		ListView list = (ListView) tabbar.findViewById(R.id.listview_events);
		assertEquals(new ArrayList<String>(monthsThisYear.values()), AppDriver.texts(list));

		// Tapping the year of the -45 event covers the case where 45 days back falls in the
		// previous year, as in early February.
		AppDriver.tap(tabbar, AppDriver.date("yyyy", -45));
		AppDriver.tapRow(list, AppDriver.date("MMMM", -45));
		View row = AppDriver.row(list, STADT);
		assertEquals(Arrays.asList(STADT, AppDriver.date("dd.MM.yyyy", -45)), AppDriver.texts(row));
		assertThumbnail((ImageView) row.findViewById(R.id.image_events_table_child));
		AppDriver.tapRow(list, STADT);
		// The detail text comes from a background load, so the title is checked only once the text
		// is in.
		AppDriver.waitFor(() -> ((TextView) tabbar.findViewById(R.id.tv_eventdetail_description)).length() > 0);
		assertEquals(STADT, AppDriver.title(tabbar));
	}

	/** detail shows image and text; iCal hands the calendar the dates; outside links ask first. */
	@Test
	public void detailAsksBeforeOpeningOrganiserPages() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.event(tabbar, SEE, -350);
		assertThumbnail((ImageView) tabbar.findViewById(R.id.image_eventdetail_event));
		String text = ((TextView) tabbar.findViewById(R.id.tv_eventdetail_description)).getText().toString();
		assertTrue(text, text.startsWith("Zum Jahresende einmal rund um den See: 10 km oder 5 km am Ufer entlang."));

		AppDriver.tap(tabbar, "Im Kalender speichern");
		Intent ical = shadowOf(tabbar).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, ical.getAction());
		assertEquals("vnd.android.cursor.item/event", ical.getType());
		assertEquals(SEE, ical.getStringExtra("title"));
		// Begin 10:00 and end 14:00 are local wall-clock times on the event day, handed over as
		// epoch milliseconds.
		assertEquals(at(-350, 10), ical.getLongExtra("beginTime", 0));
		assertEquals(at(-350, 14), ical.getLongExtra("endTime", 0));

		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_tlist));
		// After the negative answer no activity may be started.
		AppDriver.press(AppDriver.dialog(null, tabbar.getString(R.string.dialog_extern_tlist)), AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(tabbar).getNextStartedActivity());

		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_ergebnisse));
		// Only the positive answer opens the browser on the results page.
		AppDriver.press(AppDriver.dialog(null, tabbar.getString(R.string.dialog_extern_ergebnisse)), AlertDialog.BUTTON_POSITIVE);
		Intent browser = shadowOf(tabbar).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://www.silvesterlauf-am-see.example/ergebnisse"), browser.getData());
	}

	/** Strecke, Anmeldung, Ergebnisse, Bilder, Teilnehmer follow races, meeting id, deadline, end and gallery. */
	@Test
	public void detailButtonsFollowEventData() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.event(tabbar, SEE, -350);
		// The order is Strecke, Anmeldung, Ergebnisse, Bilder, Teilnehmer. Past events have
		// Ergebnisse and Bilder but no Anmeldung, and future ones the reverse.
		assertArrayEquals(new boolean[] { true, false, true, true, true }, buttons(tabbar));
		AppDriver.event(tabbar, STADT, -45);
		assertArrayEquals(new boolean[] { true, false, true, true, true }, buttons(tabbar));
		AppDriver.event(tabbar, HERBST, 25);
		assertArrayEquals(new boolean[] { true, true, false, false, true }, buttons(tabbar));
		AppDriver.event(tabbar, NACHT, 75);
		// Strecke stays enabled for 1004, which has no routes; routeMapShowsSelectedRoute shows
		// the dialog it gives instead.
		assertArrayEquals(new boolean[] { true, true, false, false, false }, buttons(tabbar));
	}

	/** Info shows infos and dates, terms and partners, each page in the web view. */
	@Test
	public void infoShowsThreePages() throws Exception {
		Tabbar tabbar = AppDriver.start();
		AppDriver.event(tabbar, STADT, -45);
		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_info));
		WebView web = (WebView) tabbar.findViewById(R.id.webview_eventinfo_content);
		// Each page is written to the app's files dir under its name and loaded from there.
		assertTrue(page(web, "infos").contains("<h3>Termine</h3><p>Start 10:00 Uhr am Rathaus, Siegerehrung 13:00 Uhr.</p>"));
		AppDriver.tap(tabbar, "Teilnahmebedingungen");
		assertTrue(page(web, "tBedingungen").contains("<p>Die Startgebühr wird nicht erstattet.</p>"));
		AppDriver.tap(tabbar, "Partner");
		String partner = page(web, "partner");
		assertTrue(partner, partner.contains("<img src=\"" + EllaZoApplication.BASEURL + "images/stadtwerke.png\">"));
		assertTrue(partner, partner.contains("<img src=\"" + EllaZoApplication.BASEURL + "images/sportladen.png\">"));
	}

	/** one button per route, the first drawn at once, a tap draws another; no routes gives the dialog. */
	@Test
	public void routeMapShowsSelectedRoute() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.event(tabbar, SEE, -350);
		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_strecke));
		LinearLayout plans = (LinearLayout) tabbar.findViewById(R.id.linearLayout_eventmap_plancontainer);
		MapView map = (MapView) tabbar.findViewById(R.id.mapview_eventmap_map);
		// Microdegrees: 52441000 is 52.441° and 13210000 is 13.21°. The first route, 10 km, is
		// drawn without a tap.
		AppDriver.waitFor(() -> centredOn(map, 52441000, 13210000));
		assertEquals(Arrays.asList("10 km", "5 km"), AppDriver.texts(plans));
		AppDriver.tap(tabbar, "5 km");
		// The 5 km route centres elsewhere, so a tap that draws nothing new would make this wait
		// run out.
		AppDriver.waitFor(() -> centredOn(map, 52443000, 13207500));

		AppDriver.event(tabbar, NACHT, 75);
		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_strecke));
		AppDriver.press(AppDriver.dialog(null, "Für dieses Event stehen zur Zeit keine Strecken zur Verfügung."), AlertDialog.BUTTON_POSITIVE);
		// Without routes no map fragment is added, and the detail stays visible.
		assertNull(tabbar.getSupportFragmentManager().findFragmentByTag("EventMap_1004"));
		assertTrue(tabbar.getSupportFragmentManager().findFragmentByTag("EventDetail_1004").isVisible());
	}

	/** the portal answers the detail request with 404: the progress dialog closes on the event's page. */
	@Test
	public void detailClosesProgressWhenRequestFails() {
		Tabbar tabbar = AppDriver.start();
		// The detail request goes to an id the portal lacks, so it answers 404.
		event(tabbar, 1001).setUrl(EllaZoApplication.BASEURL + "events/9999/event.xml");
		open(tabbar, SEE, -350);
		AppDriver.loaded();
		assertEquals(SEE, AppDriver.title(tabbar));
	}

	/** a detail reply that is no XML is taken as a failed request, not thrown from the background. */
	@Test
	public void detailTakesReplyThatIsNoXml() {
		Tabbar tabbar = AppDriver.start();
		// An image URL gives a reply that does not parse as XML.
		event(tabbar, 1001).setUrl(EllaZoApplication.BASEURL + "images/silvesterlauf.jpg");
		// The work is held so it runs on the test's thread, where anything it throws fails the
		// test instead of being lost on a worker.
		List<Runnable> held = hold();
		open(tabbar, SEE, -350);
		run(held);
		AppDriver.loaded();
		assertEquals(SEE, AppDriver.title(tabbar));
	}

	/** with no end date from the portal, iCal hands the calendar the start alone. */
	@Test
	public void icalTakesEventWithoutEnd() {
		Tabbar tabbar = AppDriver.start();
		// The failed detail load leaves the event with no end date from the portal.
		event(tabbar, 1001).setUrl(EllaZoApplication.BASEURL + "events/9999/event.xml");
		open(tabbar, SEE, -350);
		AppDriver.tap(tabbar, "Im Kalender speichern");
		Intent ical = shadowOf(tabbar).getNextStartedActivity();
		assertEquals(at(-350, 10), ical.getLongExtra("beginTime", 0));
		assertFalse(ical.hasExtra("endTime"));
	}

	/** Share leaves the screen free while the link is shortened; the chooser comes when it is in. */
	@Test
	public void shareShortensLinkInBackground() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.event(tabbar, SEE, -350);
		// The click still shows the same latest dialog afterwards, which proves it did not wait
		// for the short link.
		Dialog shown = ShadowDialog.getLatestDialog();
		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_share));
		assertSame(shown, ShadowDialog.getLatestDialog());
		AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != shown);
	}

	/** a signed-in user leaves the detail before the own result is asked for: nothing is thrown. */
	@Test
	public void detailLeftBeforeOwnResultLoads() {
		Tabbar tabbar = AppDriver.start();
		// These preferences mark the user as signed in, so the detail goes on to ask for the
		// user's own result.
		tabbar.getSharedPreferences("mika_pref", 0).edit().putBoolean("mika_haslogin", true)
				.putString("mika_account", "max.muster").putString("mika_password", "laufen123").commit();
		AppDriver.event(tabbar, STADT, -45);
		List<Runnable> held = hold();
		// The first opening loads unheld. This second opening's work is held, so it runs only
		// after the detail is left.
		AppDriver.event(tabbar, STADT, -45);
		ShadowDialog.getLatestDialog().cancel(); // the first Back closes the progress dialog, the second leaves
		AppDriver.back(tabbar);
		// The held work finishes after the detail is gone. The test passes if nothing is thrown.
		run(held);
	}

	/** the portal answers the route list with 404: the progress dialog closes. */
	@Test
	public void routeMapClosesProgressWhenPlanRequestFails() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.event(tabbar, SEE, -350);
		// Changing the id after the detail is open sends the route list request to an id the
		// portal answers with 404.
		event(tabbar, 1001).setId(9999);
		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_strecke));
		AppDriver.loaded();
		// The map fragment is tagged with the new id, 9999.
		assertTrue(tabbar.getSupportFragmentManager().findFragmentByTag("EventMap_9999").isVisible());
	}

	/** the user leaves Info while its page loads: the finished load is dropped. */
	@Test
	public void infoLeftWhileLoading() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.event(tabbar, STADT, -45);
		List<Runnable> held = hold();
		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_info));
		AppDriver.settle();
		ShadowDialog.getLatestDialog().cancel();
		AppDriver.back(tabbar);
		run(held);
		// The detail is visible again, so the dropped load put no page over it.
		assertTrue(tabbar.getSupportFragmentManager().findFragmentByTag("EventDetail_1002").isVisible());
	}

	/** the user leaves an event without a list image while its detail loads: the finished load is dropped. */
	@Test
	public void detailLeftWhileLoading() {
		Tabbar tabbar = AppDriver.start();
		event(tabbar, 1001).setThumbnail(null);
		List<Runnable> held = hold();
		open(tabbar, SEE, -350);
		ShadowDialog.getLatestDialog().cancel();
		AppDriver.back(tabbar);
		run(held);
		// The late result must not bring the left detail back.
		assertNull(tabbar.getSupportFragmentManager().findFragmentByTag("EventDetail_1001"));
	}

	/** the user leaves the route map while its route list loads: the finished load is dropped. */
	@Test
	public void routeMapLeftWhileLoading() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.event(tabbar, SEE, -350);
		List<Runnable> held = hold();
		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_strecke));
		AppDriver.settle();
		ShadowDialog.getLatestDialog().cancel();
		AppDriver.back(tabbar);
		run(held);
		assertTrue(tabbar.getSupportFragmentManager().findFragmentByTag("EventDetail_1001").isVisible());
	}

	/** thumbnails in a grid; the preview moves with the arrows and by swiping, a tap closes it. */
	@Test
	public void picturesPreviewMovesWithArrowsAndSwipe() {
		Tabbar tabbar = AppDriver.start();
		EventPictures pictures = pictures(tabbar);
		AbsListView gridview = (AbsListView) tabbar.findViewById(R.id.gridview_eventpictures_content);
		// Two pictures give two cells. The second cell's drawable shows that the thumbnails have
		// loaded.
		assertEquals(2, gridview.getChildCount());
		assertNotNull(((ImageView) gridview.getChildAt(1)).getDrawable());

		View prev = tabbar.findViewById(R.id.imageButton_eventpictures_prev);
		View next = tabbar.findViewById(R.id.imageButton_eventpictures_next);
		// A tap on the first cell opens the preview on picture 0, where only the next arrow shows.
		gridview.performItemClick(gridview.getChildAt(0), 0, 0);
		assertTrue(tabbar.findViewById(R.id.relativeLayout_eventpictures_content).isShown());
		assertArrows(pictures, 0, prev, View.INVISIBLE, next, View.VISIBLE);
		AppDriver.click(next);
		assertArrows(pictures, 1, prev, View.VISIBLE, next, View.INVISIBLE);
		AppDriver.click(prev);
		assertArrows(pictures, 0, prev, View.INVISIBLE, next, View.VISIBLE);

		// Right to left (400 to 100) moves to the next picture, and left to right moves back.
		swipe(gridview, 400, 100);
		assertArrows(pictures, 1, prev, View.VISIBLE, next, View.INVISIBLE);
		swipe(gridview, 100, 400);
		assertArrows(pictures, 0, prev, View.INVISIBLE, next, View.VISIBLE);
		swipe(gridview, 200, 200); // a tap
		AppDriver.settle();
		assertEquals(View.INVISIBLE, tabbar.findViewById(R.id.relativeLayout_eventpictures_content).getVisibility());
	}

	/** a swipe past the last or first picture keeps it; Teilen then shares the picture shown. */
	@Test
	public void swipePastEndsKeepsPictureToShare() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.installShareApp("com.example.mail", "Mail");
		EventPictures pictures = pictures(tabbar);
		AbsListView gridview = (AbsListView) tabbar.findViewById(R.id.gridview_eventpictures_content);
		// The preview starts on the last picture, so a swipe on to the next keeps index 1.
		gridview.performItemClick(gridview.getChildAt(1), 1, 0);
		swipe(gridview, 400, 100);
		assertEquals(1, pictures.selectedImage);
		AppDriver.click(tabbar.findViewById(R.id.imageButton_eventpictures_share));
		AppDriver.share(shareChooser(), "Mail");
		String text = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Foto vom " + SEE + "\n" + EllaZoApplication.BASEURL_TINYURL));

		// Two swipes back from picture 1 stop at picture 0, the first.
		swipe(gridview, 100, 400);
		swipe(gridview, 100, 400);
		assertEquals(0, pictures.selectedImage);
	}

	/** Share lists the apps that take text; the one picked gets the text with the shortener's link. */
	@Test
	public void shareHandsAppTextWithShortLink() throws Exception {
		Tabbar tabbar = AppDriver.start();
		AppDriver.installShareApp("com.example.sms", "Nachrichten");
		AppDriver.installShareApp("com.example.mail", "Mail");
		AppDriver.event(tabbar, SEE, -350);
		Dialog shown = ShadowDialog.getLatestDialog();
		AppDriver.tap(tabbar, "Mit Freunden teilen");
		AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != shown);
		Dialog chooser = ShadowDialog.getLatestDialog();
		// Mail comes first, though it was installed second.
		assertEquals(Arrays.asList("Mail", "Nachrichten"), AppDriver.texts(AppDriver.apps(chooser)));
		AppDriver.share(chooser, "Nachrichten");

		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.example.sms", sent.getComponent().getPackageName());
		assertEquals("EllaZo " + SEE, sent.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		String prefix = "Mach deinen Lauf! " + SEE + " ";
		assertTrue(text, text.startsWith(prefix + EllaZoApplication.BASEURL_TINYURL));
		// The short link is checked against the shortener itself: it must redirect to the event's
		// page.
		HttpURLConnection c = (HttpURLConnection) new URL(text.substring(prefix.length())).openConnection();
		// Redirects are not followed, so the 301 and its Location header can be read.
		c.setInstanceFollowRedirects(false);
		assertEquals(301, c.getResponseCode());
		assertEquals("https://www.silvesterlauf-am-see.example/", c.getHeaderField("Location"));
	}

	/** the event as the app holds it. */
	private static Event event(Tabbar tabbar, long id) {
		return ((EllaZoApplication) tabbar.getApplication()).getEventWithID(id);
	}

	/** opens the event's detail from the Events tab without waiting for its text. */
	private static void open(Tabbar tabbar, String title, int days) {
		AppDriver.tab(tabbar, R.id.imageButton_menu_events);
		AppDriver.tap(tabbar, AppDriver.date("yyyy", days));
		ListView list = (ListView) tabbar.findViewById(R.id.listview_events);
		AppDriver.tapRow(list, AppDriver.date("MMMM", days));
		AppDriver.tapRow(list, title);
	}

	/** holds the app's background work from now on, as a slow network would. */
	private static List<Runnable> hold() {
		List<Runnable> held = new ArrayList<Runnable>();
		// From here on, AsyncTask work is queued in the list instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** does the held work on the test's thread, where what it throws fails the test, and its results. */
	private static void run(List<Runnable> held) {
		// An indexed loop re-reads the size each turn, so work a held task queues while the list
		// is walked is run too. A for-each loop would throw ConcurrentModificationException.
		for (int i = 0; i < held.size(); i++) {
			held.get(i).run();
		}
		// Then what the tasks posted back to the main thread is delivered.
		AppDriver.idle();
	}

	/** the gallery of the "Silvesterlauf am See", its two pictures loaded. */
	private static EventPictures pictures(Tabbar tabbar) {
		AppDriver.event(tabbar, SEE, -350);
		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_bilder));
		AbsListView gridview = (AbsListView) tabbar.findViewById(R.id.gridview_eventpictures_content);
		// Waits for the gallery list to arrive, then for the pictures themselves.
		AppDriver.waitFor(() -> gridview.getAdapter().getCount() == 2);
		AppDriver.loaded();
		return (EventPictures) tabbar.getSupportFragmentManager().findFragmentByTag("EventPictures_1001");
	}

	private static boolean[] buttons(Tabbar tabbar) {
		// The same order as the arrays in detailButtonsFollowEventData.
		int[] ids = { R.id.button_eventdetail_strecke, R.id.button_eventdetail_anmeldung, R.id.button_eventdetail_ergebnisse,
				R.id.button_eventdetail_bilder, R.id.button_eventdetail_tlist };
		boolean[] out = new boolean[ids.length];
		for (int i = 0; i < ids.length; i++) {
			out[i] = tabbar.findViewById(ids[i]).isEnabled();
		}
		return out;
	}

	/** waits until the web view shows the named page of the files dir and returns it. */
	private static String page(WebView web, String name) throws Exception {
		File f = RuntimeEnvironment.getApplication().getFileStreamPath(name);
		// The page counts as shown once the web view's last loaded URL is this file.
		AppDriver.waitFor(() -> ("file://" + f.getAbsolutePath()).equals(shadowOf(web).getLastLoadedUrl()));
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** the event's 160 x 100 thumbnail from the portal, not the fallback picture. */
	private static void assertThumbnail(ImageView image) {
		assertEquals(160, image.getDrawable().getIntrinsicWidth());
		assertEquals(100, image.getDrawable().getIntrinsicHeight());
	}

	private static boolean centredOn(MapView map, int lat, int lng) {
		GeoPoint c = map.getMapCenter();
		// Under 10 microdegrees either way, about a metre of latitude, absorbs rounding of the map
		// centre.
		return Math.abs(c.getLatitudeE6() - lat) < 10 && Math.abs(c.getLongitudeE6() - lng) < 10;
	}

	private static void assertArrows(EventPictures pictures, int selected, View prev, int prevVisibility, View next, int nextVisibility) {
		assertEquals(selected, pictures.selectedImage);
		assertEquals("prev", prevVisibility, prev.getVisibility());
		assertEquals("next", nextVisibility, next.getVisibility());
	}

	/** a finger moving quickly across the view from x to x. */
	private static void swipe(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		// All three events share down time t, as one gesture needs. The move halfway, e.g. 250 for
		// 400 to 100, gives it a direction within 40 ms.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 100, 0));
		AppDriver.idle();
	}

	private static long at(int days, int hour) {
		// For example, at(-350, 10) is 10:00 in the system time zone on the day 350 days back, as
		// epoch milliseconds.
		return LocalDate.now().plusDays(days).atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** Teilnehmer of an event whose races have no short name: no race button, and search loads nothing. */
	@Test
	public void participantsWithoutRaceNamesSearchNothing() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.event(tabbar, STADT, -45);
		// The names are cleared after the detail is open, so the lists below see races without
		// short names.
		unnamedRaces(tabbar, 1002);
		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_tlist));
		AppDriver.loaded();
		// Pressed twice. With no race named, neither press may load participants.
		AppDriver.click(Tabbar.controller.getExtraButton());
		AppDriver.click(Tabbar.controller.getExtraButton());
		AppDriver.loaded();
		// Only the "mehr..." row shows, so nothing was loaded.
		assertEquals(Arrays.asList("mehr..."), AppDriver.shown(tabbar));
	}

	/** Ergebnisse of an event whose races have no short name: no race button, and "mehr..." loads nothing. */
	@Test
	public void resultsWithoutRaceNamesLoadNoMore() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.event(tabbar, STADT, -45);
		unnamedRaces(tabbar, 1002);
		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_ergebnisse));
		AppDriver.loaded();
		AppDriver.tap(tabbar, "mehr...");
		AppDriver.loaded();
		assertEquals(Arrays.asList("mehr..."), AppDriver.shown(tabbar));
	}

	/** a row that showed an event's thumbnail and then shows an event without one shows no picture. */
	@Test
	public void eventWithoutThumbnailShowsNoneInReusedRow() {
		Tabbar tabbar = AppDriver.start();
		((EllaZoApplication) tabbar.getApplication()).getEventWithID(1002).setThumbnail(null);
		AppDriver.tab(tabbar, R.id.imageButton_menu_events);
		ListView list = (ListView) tabbar.findViewById(R.id.listview_events);
		// 1001 keeps its thumbnail and is shown first, so the row later used for 1002 has held a
		// picture.
		AppDriver.tap(tabbar, AppDriver.date("yyyy", -350));
		AppDriver.tapRow(list, AppDriver.date("MMMM", -350));
		assertThumbnail((ImageView) AppDriver.row(list, SEE).findViewById(R.id.image_events_table_child));
		AppDriver.tap(tabbar, AppDriver.date("yyyy", -45));
		AppDriver.tapRow(list, AppDriver.date("MMMM", -45));
		// The reused row's old drawable must be cleared, not kept.
		assertNull(((ImageView) AppDriver.row(list, STADT).findViewById(R.id.image_events_table_child)).getDrawable());
	}

	/** Teilen of a picture returns at once; the links are shortened in the background, then the apps show. */
	@Test
	public void sharePictureShortensLinksInBackground() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.installShareApp("com.example.mail", "Mail");
		pictures(tabbar);
		AbsListView gridview = (AbsListView) tabbar.findViewById(R.id.gridview_eventpictures_content);
		gridview.performItemClick(gridview.getChildAt(0), 0, 0);
		tabbar.findViewById(R.id.imageButton_eventpictures_share).performClick();
		// The click returns with the progress dialog up. The chooser comes only once the links are
		// shortened.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		AppDriver.share(shareChooser(), "Mail");
		String text = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Foto vom " + SEE + "\n" + EllaZoApplication.BASEURL_TINYURL));
	}

	/** a certificate that cannot be had now: the one saved before (another event's) is not shown. */
	@Test
	public void certificateNotFoundShowsNoOldOne() throws Exception {
		Tabbar tabbar = AppDriver.start();
		// An old certificate file is left in place, copied from another event's picture.
		Files.copy(new File("stubs/data/events/images/see-ziel.jpg").toPath(), tabbar.getFileStreamPath("urkunde").toPath());
		AppDriver.event(tabbar, STADT, -45);
		EventUrkunde urkunde = EventUrkunde.newInstance();
		urkunde.getArguments().putLong("eventid", 1002);
		// Finish times are in seconds: 2150 net is 35:50 and 2209 gross is 36:49.
		urkunde.getArguments().putString("result", "{\"place\":1,\"raceTitle\":\"10 km\",\"ageGroup\":\"M35\",\"placeAgeGroup\":1,"
				+ "\"finishTimeNetSeconds\":2150,\"finishTimeGrossSeconds\":2209,\"idMeeting\":\"M1002\",\"idParticipant\":\"0\"}");
		Tabbar.controller.replaceFragmentOnStack(STADT + " - Ergebniss", "EventUrkunde_1002", urkunde, true);
		AppDriver.settle();
		AppDriver.tap(tabbar, "Urkunde anzeigen");
		AppDriver.loaded();
		// The image is GONE, so the old file is not shown in place of the missing certificate.
		assertEquals(View.GONE, tabbar.findViewById(R.id.image_urkunde_content).getVisibility());
	}

	/** a gallery picture that is no image (a phone's decoder gives none) stays empty; the rest load. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void picturesLoadPastOneThatIsNoImage() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.event(tabbar, STADT, -45);
		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_bilder));
		AbsListView gridview = (AbsListView) tabbar.findViewById(R.id.gridview_eventpictures_content);
		// This event has four pictures, and the fourth is no image.
		AppDriver.waitFor(() -> gridview.getAdapter().getCount() == 4);
		AppDriver.loaded();
		assertNotNull(((ImageView) gridview.getChildAt(2)).getDrawable());
		assertNull(((ImageView) gridview.getChildAt(3)).getDrawable());
	}

	/** the races of the loaded event lose their short names, as a portal may send them. */
	private static void unnamedRaces(Tabbar tabbar, long eventid) {
		for (Race race : ((EllaZoApplication) tabbar.getApplication()).getEventWithID(eventid).getRaces()) {
			// The names become empty, not null.
			race.setShortDescription("");
		}
	}

	/** waits for the share chooser, which shows once the links are shortened. */
	private static Dialog shareChooser() {
		// The progress dialog shows first. The chooser is the next dialog that is not a
		// ProgressDialog.
		AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return ShadowDialog.getLatestDialog();
	}
}
