/*
 * Robolectric tests that start from a stored run, go through the run's share chooser into
 * FacebookDialog, and drive its friend and place pickers, posting, cancelling and error paths.
 * Static state ties the helpers together. storeRun sets run, which shareRunByMailOrFacebook checks
 * against the intent extra. picker stores the started-for-result request in request, and back
 * replays the picker's result with that same request, so each picker call must be followed by its
 * back before the next picker opens. Posted data is read back from the graph endpoint whose base
 * URL comes from the facebook.graph system property.
 */
package de.ellazo.activities.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.ellazo.AppDriver;
import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.data.Tracking;
import de.ellazo.data.db.BreadcrumbItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

@RunWith(RobolectricTestRunner.class)
public class FacebookDialogTest {

	/**
	 * Written by picker and read by back; a second picker call before back would overwrite it and
	 * the first picker's result would be returned under the newer request.
	 */
	private static ShadowActivity.IntentForResult request;
	/**
	 * Holds the run saved by storeRun, so a test can compare its id with the tracking_id extra of
	 * the started intent.
	 */
	private static Tracking run;

	/** teilen on a run offers the share apps; mail gets the run's text, Facebook opens FacebookDialog. */
	@Test
	public void shareRunByMailOrFacebook() throws Exception {
		storeRun();
		AppDriver.installShareApp("de.example.post", "Mail");
		AppDriver.installShareApp("de.example.fb", "Facebook");
		Tabbar tabbar = AppDriver.start();
		Dialog chooser = shareRun(tabbar);
		// The chooser's title comes first, then Facebook before Mail, although Mail was installed
		// first.
		assertEquals(Arrays.asList("Mit Freunden teilen", "Facebook", "Mail"), AppDriver.texts(chooser.getWindow().getDecorView()));

		AppDriver.share(chooser, "Mail");
		// The mail intent is read from the application's shadow, while the Facebook intent (below)
		// is read from the tabbar's shadow, because each share is started through a different
		// context.
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(new ComponentName("de.example.post", "de.example.post.Share"), mail.getComponent());
		assertEquals("Ich war gerade mit der EllaZo Laufsport App unterwegs", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The stored distance of 5230 is shown as "5,230 km", with a German decimal comma and
		// three decimals.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("habe 5,230 km in "));

		AppDriver.share(chooser, "Facebook");
		Intent fb = shadowOf(tabbar).getNextStartedActivity();
		assertEquals(FacebookDialog.class.getName(), fb.getComponent().getClassName());
		assertEquals(run.getId(), fb.getLongExtra("tracking_id", 0));
		assertFalse(chooser.isShowing());
		// The dialog is built from the started intent, so it sees the tracking_id extra checked
		// above.
		FacebookDialog dialog = Robolectric.buildActivity(FacebookDialog.class, fb).setup().get();
		assertTrue(message(dialog).startsWith("hat gerade einen Lauf über 5,230 km in "));
	}

	/** other apps get their own text: twitter the short one, the rest the plain one. */
	@Test
	public void twitterAndOtherAppsGetTheirTexts() {
		storeRun();
		AppDriver.installShareApp("de.example.tw", "Twitter");
		AppDriver.installShareApp("de.example.notes", "Notizen");
		Tabbar tabbar = AppDriver.start();
		Dialog chooser = shareRun(tabbar);
		AppDriver.share(chooser, "Twitter");
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
				.startsWith("hat gerade einen Lauf über 5,230 km"));
		AppDriver.share(chooser, "Notizen");
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
				.startsWith("hab gerade einen Lauf über 5,230 km"));
	}

	/** sign-in, friends (searched), a nearby place and a message: the run and the run action are posted. */
	@Test
	public void postRunWithFriendsPlaceAndMessage() throws Exception {
		FacebookDialog dialog = openFacebookDialog();
		// The session is already valid once setup has finished, so opening the dialog is enough to
		// sign in.
		assertTrue(FacebookDialog.getFacebook().isSessionValid());

		FacebookSelectFriends friends = picker(dialog, R.id.imageButton_faceboog_dialog_add_person, FacebookSelectFriends.class);
		assertEquals(Arrays.asList("Anna Berger", "Jonas Keller", "Lena Vogt", "Paul Sommer"), rows(friends));
		check(friends, "Anna Berger");
		// Anna Berger was checked before the search. The expected message below still lists her,
		// so a selection survives filtering.
		search(friends, "so");
		assertEquals(Arrays.asList("Paul Sommer"), rows(friends));
		check(friends, "Paul Sommer");
		AppDriver.tap(friends, "Fertig");
		back(dialog, friends);

		FacebookSelectPlace places = picker(dialog, R.id.imageButton_faceboog_dialog_add_place, FacebookSelectPlace.class);
		assertEquals(Arrays.asList("Platz am Tor", "Sportplatz Mitte"), rows(places));
		ListView list = list(places);
		// Clicks position 1 with id 1, the second row, Sportplatz Mitte.
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppDriver.tap(places, "Fertig");
		back(dialog, places);
		// Friends and place are appended to the generated text in this order, each block preceded
		// by a blank line.
		assertTrue(message(dialog).endsWith("\n\nmit: Anna Berger, Paul Sommer\n\nhier: Sportplatz Mitte"));

		((EditText) dialog.findViewById(R.id.editText_faceboog_dialog_usermsg)).setText("Schöne Runde!");
		AppDriver.tap(dialog, "Posten");
		// Posting completes asynchronously, so the test waits until the dialog finishes before
		// reading the toast.
		AppDriver.waitFor(dialog::isFinishing);
		assertEquals("Nachricht erfolgreich gepostet", ShadowToast.getTextOfLatestToast());

		// Reads back the newest run action from the graph endpoint; the token "t" only has to
		// match what that server accepts.
		JSONObject action = new JSONObject(AppDriver.get(System.getProperty("facebook.graph") + "me/spstest:run?access_token=t"))
				.getJSONArray("data").getJSONObject(0);
		// The ids of the two chosen friends are joined by a comma in the order they were picked.
		assertEquals("100003,100004", action.getString("tags"));
		assertEquals("200003", action.getString("place"));
		assertEquals("Schöne Runde!", action.getString("message"));
		// The finish time of 1700001800000 ms minus the 1800 s duration gives 1700000000000 ms,
		// the first breadcrumb's timestamp, rendered with a +0100 offset.
		assertEquals("2023-11-14T23:13:20+0100", action.getString("start_time"));
		JSONObject run = new JSONObject(AppDriver.get(action.getString("training_session")));
		assertEquals("5,230 km Lauf", run.getString("title"));
		assertEquals(1800, run.getLong("duration"));
		// Three route points from the three breadcrumbs. Point 1 has lat 52.5 + 1/1000 = 52.501.
		assertEquals(3, run.getJSONArray("route").length());
		assertEquals("52.501", run.getJSONArray("route").getJSONObject(1).getString("lat"));
	}

	/** when the run server cannot be reached (the secure connection fails), Posten says the post failed. */
	@Test
	public void postWithoutRunServerSaysSo() throws Exception {
		FacebookDialog dialog = openFacebookDialog();
		// The default factory is saved and restored in the finally block, so later tests in the
		// same JVM keep working HTTPS.
		SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
		SSLContext failing = SSLContext.getInstance("TLS");
		// The context gets an empty trust manager array, which the test relies on to make the run
		// server's HTTPS handshake fail.
		failing.init(null, new TrustManager[0], null);
		HttpsURLConnection.setDefaultSSLSocketFactory(failing.getSocketFactory());
		try {
			AppDriver.tap(dialog, "Posten");
			AppDriver.dialog("Fehler!", "Deine Nachricht konnte leider nicht auf Facebook gepostet werden. Probier es gleich noch einmal.");
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(tls);
		}
		// A failed post leaves the dialog open so the user can retry.
		assertFalse(dialog.isFinishing());
	}

	/** Abbrechen and Back ask first; Nein stays, Ja closes without posting. */
	@Test
	public void cancelAsksFirst() {
		FacebookDialog dialog = openFacebookDialog();
		AppDriver.tap(dialog, "Abbrechen");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Abbrechen?", shadowOf(ask).getTitle());
		// The negative button (Nein) dismisses only the question; the dialog keeps running.
		AppDriver.press(ask, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isFinishing());

		dialog.onBackPressed();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Abbrechen?", shadowOf(ask).getTitle());
		// The positive button (Ja) finishes the dialog; nothing is posted on this path.
		AppDriver.press(ask, AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialog.isFinishing());
	}

	/** the pickers show the earlier choice again; Abbrechen keeps it. */
	@Test
	public void pickersKeepEarlierChoices() {
		FacebookDialog dialog = openFacebookDialog();
		FacebookSelectFriends friends = picker(dialog, R.id.imageButton_faceboog_dialog_add_person, FacebookSelectFriends.class);
		check(friends, "Lena Vogt");
		AppDriver.tap(friends, "Fertig");
		back(dialog, friends);
		friends = picker(dialog, R.id.imageButton_faceboog_dialog_add_person, FacebookSelectFriends.class);
		assertTrue(checkBox(friends, "Lena Vogt").isChecked());
		assertFalse(checkBox(friends, "Paul Sommer").isChecked());
		check(friends, "Paul Sommer");
		AppDriver.tap(friends, "Abbrechen");
		back(dialog, friends);

		FacebookSelectPlace places = picker(dialog, R.id.imageButton_faceboog_dialog_add_place, FacebookSelectPlace.class);
		check(places, "Platz am Tor");
		AppDriver.tap(places, "Fertig");
		back(dialog, places);
		places = picker(dialog, R.id.imageButton_faceboog_dialog_add_place, FacebookSelectPlace.class);
		assertEquals("Platz am Tor", ((TextView) places.findViewById(R.id.textView_facebook_dialog_selected_place)).getText().toString());
		AppDriver.tap(places, "Abbrechen");
		back(dialog, places);
		assertTrue(message(dialog).endsWith("\n\nmit: Lena Vogt\n\nhier: Platz am Tor"));
	}

	/** without a position the place picker gives up and the dialog says so. */
	@Test
	public void placesWithoutPositionShowError() {
		FacebookDialog dialog = openFacebookDialog();
		// Clearing the network provider's last known location leaves the place picker no position,
		// so it finishes at once instead of loading rows.
		shadowOf(AppDriver.location()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		FacebookSelectPlace places = picker(dialog, R.id.imageButton_faceboog_dialog_add_place, FacebookSelectPlace.class);
		assertTrue(places.isFinishing());
		// The error is shown by FacebookDialog only after it receives the picker's result.
		back(dialog, places);
		assertEquals("Die Orte in Deiner Nähe konnten nicht geladen werden. Probier es gleich noch einmal.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** on a new phone, a finished run of 5,230 km in 30 minutes with three breadcrumbs in two parts. */
	private static void storeRun() {
		AppDriver.phone();
		Application app = RuntimeEnvironment.getApplication();
		run = Tracking.startNewTracking(app);
		// Distance 5230 and duration 1800 s appear in the history as "5,230 km | 00:30:00 h".
		run.setDistanz(5230);
		run.setDauer(1800);
		run.setIsFinished(1);
		// The finish time is 1800 s after the first breadcrumb's timestamp of 1700000000000 ms.
		run.setFinish_date(new Date(1700001800000L));
		run.save(app);
		// Integer division i / 2 gives parts 0, 0, 1; lat becomes 52.500, 52.501, 52.502;
		// timestamps are 600000 ms (10 min) apart.
		for (int i = 0; i < 3; i++) {
			ContentValues crumb = new ContentValues();
			crumb.put("tracking_id", run.getId());
			crumb.put("part", i / 2);
			crumb.put("lat", 52.5 + i / 1000.0);
			crumb.put("lng", 13.4);
			crumb.put("timestamp", 1700000000000L + i * 600000L);
			app.getContentResolver().insert(BreadcrumbItem.CONTENT_URI, crumb);
		}
	}

	/** Training tab, Lauf Historie, the run, Teilen: the share chooser. */
	private static Dialog shareRun(Tabbar tabbar) {
		AppDriver.tab(tabbar, R.id.imageButton_menu_training);
		AppDriver.tap(tabbar, "Lauf Historie");
		AppDriver.tapRow((ListView) tabbar.findViewById(R.id.listView_training_verlauf), "5,230 km | 00:30:00 h");
		AppDriver.tap(tabbar, "Teilen");
		// The share chooser is whatever dialog was shown last.
		return ShadowDialog.getLatestDialog();
	}

	/** shares a stored run with the Facebook app. */
	private static FacebookDialog openFacebookDialog() {
		storeRun();
		AppDriver.installShareApp("de.example.fb", "Facebook");
		Tabbar tabbar = AppDriver.start();
		AppDriver.share(shareRun(tabbar), "Facebook");
		// The intent FacebookDialog is built from is taken from the tabbar, which starts the
		// Facebook share.
		return Robolectric.buildActivity(FacebookDialog.class, shadowOf(tabbar).getNextStartedActivity()).setup().get();
	}

	/** taps the button and starts the picker the dialog asks for, once its list has loaded. */
	private static <T extends Activity> T picker(FacebookDialog dialog, int button, Class<T> type) {
		AppDriver.click(dialog.findViewById(button));
		request = shadowOf(dialog).getNextStartedActivityForResult();
		final T picker = Robolectric.buildActivity(type, request.intent).setup().get();
		// The wait ends either when the picker finishes early (for example without a position) or
		// when its list has at least one row; the lambda needs picker to be final.
		AppDriver.waitFor(() -> picker.isFinishing() || list(picker).getAdapter().getCount() > 0);
		AppDriver.settle();
		return picker;
	}

	/** hands the picker's result back to the dialog. */
	private static void back(FacebookDialog dialog, Activity picker) {
		// Feeds the picker's result code and data back to the dialog as an activity result for the
		// stored request, then lets the main looper run the resulting UI update.
		shadowOf(dialog).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		AppDriver.idle();
	}

	private static ListView list(Activity picker) {
		return (ListView) picker.findViewById(R.id.listView_facebook_dialog_resultlist);
	}

	private static List<String> rows(Activity picker) {
		return AppDriver.texts(list(picker));
	}

	private static void search(Activity picker, String text) {
		// The wait below ends only when the row count changes, so a search text must change the
		// number of rows.
		final int before = list(picker).getAdapter().getCount();
		((EditText) picker.findViewById(R.id.editText_facebook_dialog_searchfield)).setText(text);
		AppDriver.waitFor(() -> list(picker).getAdapter().getCount() != before);
		AppDriver.settle();
	}

	/** the check box (or radio button) in the row of this name. */
	private static CompoundButton checkBox(Activity picker, String name) {
		ListView list = list(picker);
		// Only rows currently laid out as children are searched, so the name must be on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			if (AppDriver.texts(row).contains(name)) {
				// The compound button is taken to be the row's second child.
				return (CompoundButton) row.getChildAt(1);
			}
		}
		// Failing with AssertionError makes a missing row fail the test directly.
		throw new AssertionError("no row " + name);
	}

	private static void check(Activity picker, String name) {
		checkBox(picker, name).performClick();
		AppDriver.settle();
	}

	private static String message(FacebookDialog dialog) {
		// The generated share text, to which chosen friends and place are appended.
		return ((TextView) dialog.findViewById(R.id.textView_faceboog_dialog_msg)).getText().toString();
	}
}
