/*
 * Robolectric tests that drive the Tabbar activity through AppDriver the way a user would: they
 * tap visible texts, press dialog buttons and read titles and shown texts to check training plans,
 * units, sharing, calorie settings and the run history. Each test starts its own Tabbar, either
 * through AppDriver.start or through the plans helper. Most tests use plan, which opens the plan
 * chooser, taps a distance and a target, then has overview wait for the import before asserting
 * anything. Within a test, each step builds on the state left by the steps before it, such as a
 * started plan or a finished unit, so the order of taps matters.
 */
package de.ellazo.activities.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.ellazo.AppDriver;
import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

/**
 * Robolectric runs the activity on the JVM, which lets shadowOf and ShadowDialog inspect dialogs,
 * drawables and started intents.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {

	/**
	 * Today's date as dd.MM.yyyy, taken from AppDriver.date with offset 0 when the class loads; it
	 * is compared with the start and pause dates the screens show for actions done during the
	 * test.
	 */
	private static final String TODAY = AppDriver.date("dd.MM.yyyy", 0);

	/** 21 km and "Ins Ziel kommen" exclude each other; a distance and a target import the plan and open it. */
	@Test
	public void choosePlanImportsItAndOpensTheOverview() {
		Tabbar tabbar = plans();
		AppDriver.tap(tabbar, "21 km");
		// Once 21 km is chosen, the 'Ins Ziel kommen' row is disabled, so that distance can only
		// be paired with 'Zeit verbessern'.
		assertFalse(tabbar.findViewById(R.id.linearLayout_training_insziel).isEnabled());
		AppDriver.tap(tabbar, "Zeit verbessern");
		// The target tap starts the import; overview blocks until the title switches to
		// 'Trainingsplan'.
		overview(tabbar);
		assertTrue(AppDriver.shows(tabbar, "21 km - Fortgeschritten", "3 Wochen", "6 Einheiten", "1. Woche", "3. Woche"));

		AppDriver.back(tabbar);
		// Going back re-enables the target row, so the exclusion holds only while the distance is
		// chosen.
		assertTrue(tabbar.findViewById(R.id.linearLayout_training_insziel).isEnabled());
		AppDriver.tap(tabbar, "Ins Ziel kommen");
		assertFalse(tabbar.findViewById(R.id.linearLayout_training_21km).isEnabled());
		AppDriver.tap(tabbar, "10 km");
		overview(tabbar);
		assertTrue(AppDriver.shows(tabbar, "10 km - Einsteiger", "2 Wochen", "4 Einheiten", "Training starten"));
	}

	/** a plan whose import finishes after the user left the screen and came back still opens. */
	@Test
	public void planLoadedAfterLeavingAndReturningOpens() {
		Tabbar tabbar = plans();
		AppDriver.tap(tabbar, "5 km");
		// The row is clicked directly, and the lifecycle steps below run before overview waits for
		// the import.
		assertTrue(AppDriver.withText(tabbar, "Ins Ziel kommen").performClick());
		for (String step : new String[] { "onPause", "onResume", "onPostResume" }) { // the user leaves and comes back
			// These lifecycle methods are protected on Activity, so they are called by reflection,
			// in the order Android uses for pausing and resuming.
			ReflectionHelpers.callInstanceMethod(tabbar, step);
		}
		overview(tabbar);
		assertTrue(AppDriver.shows(tabbar, "5 km - Einsteiger", "Training starten"));
	}

	/** the overview lists weeks and units, opens its help, starts, pauses, resumes and deletes after asking. */
	@Test
	public void planOverviewStartsPausesResumesAndDeletes() {
		Tabbar tabbar = plan("5 km", "Ins Ziel kommen");
		// Expanding the first week shows its two units in the list.
		tapRow(tabbar, "1. Woche");
		assertTrue(AppDriver.shows(tabbar, "1. Trainingseinheit", "Gehen und Laufen", "2. Trainingseinheit", "Erste Gymnastik"));
		AppDriver.click(tabbar.findViewById(R.id.imageButton_training_info));
		AppDriver.settle();
		assertTrue(AppDriver.page(tabbar, R.id.webview_content, "training/5kmEinsteiger.html").contains("5 km - Einsteiger"));
		AppDriver.back(tabbar);

		AppDriver.tap(tabbar, "Training starten");
		// Starting records today's date and names the first unit as the next one.
		assertTrue(AppDriver.shows(tabbar, "Gestartet: ", TODAY, "Nächste Trainingseinheit:", "Gehen und Laufen"));
		AppDriver.tap(tabbar, "Training pausieren");
		assertTrue(AppDriver.shows(tabbar, "Pausiert: ", "Training wieder aufnehmen"));
		AppDriver.tap(tabbar, "Training wieder aufnehmen");
		assertTrue(AppDriver.shows(tabbar, "Training pausieren"));

		AppDriver.tap(tabbar, "Trainingsplan löschen");
		// The negative button cancels, and the title staying 'Trainingsplan' shows nothing was
		// deleted.
		AppDriver.press(AppDriver.dialog("Wirklich löschen?", null), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Trainingsplan", AppDriver.title(tabbar));
		AppDriver.tap(tabbar, "Trainingsplan löschen");
		// Confirming deletes the plan and returns to the plan chooser titled 'Trainingspläne'.
		AppDriver.press(AppDriver.dialog("Wirklich löschen?", null), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Trainingspläne", AppDriver.title(tabbar));
		AppDriver.back(tabbar);
		// With its only plan deleted, the Training tab no longer shows the 'Meine Trainingspläne'
		// section.
		assertFalse(AppDriver.shows(tabbar, "Meine Trainingspläne"));
	}

	/** a unit shows parts and explanations; it is finished with feeling and note, shared with its short link, reset, run with GPS. */
	@Test
	public void unitIsFinishedSharedResetAndTracked() throws Exception {
		Tabbar tabbar = plan("5 km", "Zeit verbessern");
		AppDriver.tap(tabbar, "Training starten");
		AppDriver.tap(tabbar, "Nächste Trainingseinheit:");
		assertTrue(AppDriver.shows(tabbar, "1. Woche 1. Trainingseinheit", "20 min Dauerlauf", "Einlaufen", "Lauf mit GPS aufzeichnen",
				"Langsames Traben zu Beginn, damit Herz, Kreislauf und Muskeln warm werden."));

		// Feeling button 3 is later checked to show drawable s3, read from the resource id the
		// drawable was created from.
		finish(tabbar, R.id.button_training_feeling3, "Gut gelaufen");
		assertEquals("5 km - Fortgeschritten", AppDriver.title(tabbar));
		// %te prints the day without a leading zero and %<tm the month with one, so day 5 of month
		// 3 reads 5.03. followed by the year.
		assertTrue(AppDriver.shows(tabbar, String.format("Absolviert am %te.%<tm.%<tY", new Date()), "Gut gelaufen"));
		// A finished unit no longer offers GPS recording.
		assertFalse(AppDriver.shows(tabbar, "Lauf mit GPS aufzeichnen"));
		ImageView feeling = (ImageView) tabbar.findViewById(R.id.imageView_training_step_feeling);
		assertEquals(R.drawable.s3, shadowOf(feeling.getDrawable()).getCreatedFromResId());

		// Registers a share target so the chooser has an entry named 'Mail' to pick.
		AppDriver.installShareApp("de.example.mail", "Mail");
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(AppDriver.withText(tabbar, "Teilen").performClick());
		assertSame(shown, ShadowDialog.getLatestDialog()); // the screen stays free while the link is shortened
		// waitFor polls until a dialog other than the one recorded before the click is the latest,
		// which is the chooser.
		AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != shown);
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertEquals("Trainingseinheit teilen", shadowOf(chooser).getTitle());
		AppDriver.share(chooser, "Mail");
		// The picked target is launched as an activity whose EXTRA_TEXT holds the unit summary,
		// with the short link on its last line.
		String text = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("5 km - Fortgeschritten, Woche 1, Einheit 1:\n10 min Einlaufen, 20 min Dauerlauf"));
		// Everything after the last newline is the short link; redirects are not followed, so the
		// 301 and its Location header are read from the first response.
		HttpURLConnection link = (HttpURLConnection) new URL(text.substring(text.lastIndexOf('\n') + 1)).openConnection();
		link.setInstanceFollowRedirects(false);
		assertEquals(301, link.getResponseCode());
		assertEquals("https://market.android.com/details?id=de.ellazo", link.getHeaderField("Location"));
		// Closed so the chooser does not stay open during the steps that follow.
		chooser.dismiss();

		// Resetting reopens the unit, so 'Einheit absolviert' and GPS recording are offered again.
		AppDriver.tap(tabbar, "Zurücksetzen");
		assertTrue(AppDriver.shows(tabbar, "Einheit absolviert"));
		AppDriver.tap(tabbar, "Lauf mit GPS aufzeichnen");
		assertEquals("Freier Lauf", AppDriver.title(tabbar));
		// The GPS screen is the fragment tagged 'GPSTracking' in the support fragment manager.
		assertTrue(tabbar.getSupportFragmentManager().findFragmentByTag("GPSTracking").isVisible());
	}

	/** the Training tab lists started plans with progress and next unit, and opens tips, about and calorie pages. */
	@Test
	public void trainingTabListsPlansAndOpensItsPages() {
		Tabbar tabbar = plan("5 km", "Ins Ziel kommen");
		AppDriver.tap(tabbar, "Training starten");
		AppDriver.tap(tabbar, "Nächste Trainingseinheit:");
		// Finishing one unit gives the 25% progress asserted below and moves the next unit to the
		// second unit of week 1.
		finish(tabbar, R.id.button_training_feeling1, "");
		AppDriver.tab(tabbar, R.id.imageButton_menu_training);
		assertTrue(AppDriver.shows(tabbar, "Meine Trainingspläne", "5 km - Einsteiger | 25%", "Gestartet am " + TODAY,
				"Nächste Trainingseinheit", "1. Woche | 2. Trainingseinheit", "Erste Gymnastik"));
		AppDriver.tap(tabbar, "Erste Gymnastik");
		assertTrue(AppDriver.shows(tabbar, "1. Woche 2. Trainingseinheit", "Einheit absolviert"));
		AppDriver.back(tabbar);
		AppDriver.tap(tabbar, "5 km - Einsteiger | 25%");
		assertTrue(AppDriver.shows(tabbar, "Training pausieren"));
		AppDriver.back(tabbar);

		AppDriver.tap(tabbar, "Lauftipps");
		assertEquals("Lauftipps", AppDriver.title(tabbar));
		assertTrue(AppDriver.page(tabbar, R.id.webview_content, "lauftipps.html").contains("<h3>Lauftipps</h3>"));
		AppDriver.back(tabbar);
		AppDriver.tap(tabbar, "Über Nils Schumann");
		assertTrue(AppDriver.page(tabbar, R.id.webview_content, "ueberNils.html").contains("Olympiasieger"));
		AppDriver.back(tabbar);
		AppDriver.tap(tabbar, "Kalorienrechner");
		assertEquals("Einstellungen Kalorienrechner", AppDriver.title(tabbar));
	}

	/** gender, age, weight and height are chosen and kept; the weight gives the kcal of a manual run. */
	@Test
	public void calorieSettingsAreKeptAndWeightGivesKcal() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.tab(tabbar, R.id.imageButton_menu_training);
		AppDriver.tap(tabbar, "Kalorienrechner");
		// clickOnItem counts from 0; the assertions below show that item 1 gives weiblich, item 20
		// gives 30 Jahre and 60 kg, and item 50 gives 170 cm.
		choose(tabbar, "Geschlecht", 1);
		choose(tabbar, "Alter", 20);
		choose(tabbar, "Gewicht", 20);
		choose(tabbar, "Körpergröße", 50);
		AppDriver.back(tabbar);
		AppDriver.tap(tabbar, "Kalorienrechner");
		assertTrue(AppDriver.shows(tabbar, "weiblich", "30 Jahre", "60 kg", "170 cm"));
		TextView weight = (TextView) tabbar.findViewById(R.id.textView_training_kalorienrechner_gewicht);
		assertEquals(tabbar.getResources().getColor(R.color.orange), weight.getCurrentTextColor());
		AppDriver.back(tabbar);

		AppDriver.tap(tabbar, "Lauf Historie");
		enterRun(tabbar);
		// 150 equals the 60 kg weight times the 2.5 km that enterRun enters.
		assertTrue(AppDriver.shows(tabbar, "150 kcal"));
	}

	/** starting or resuming beside a running plan asks: Ja pauses the other, Abbrechen leaves this plan as it was. */
	@Test
	public void anotherRunningPlanIsPausedOrKept() {
		Tabbar tabbar = plan("5 km", "Ins Ziel kommen");
		AppDriver.tap(tabbar, "Training starten");
		AppDriver.back(tabbar);
		// The two-argument overload imports the second plan into the same Tabbar instead of
		// starting a new app.
		plan(tabbar, "10 km", "Ins Ziel kommen");
		AppDriver.tap(tabbar, "Training starten");
		// The negative button is 'Abbrechen', so the 10 km plan stays unstarted.
		AppDriver.press(AppDriver.dialog("Offenen Trainingsplan unterbrechen?", null), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(AppDriver.shows(tabbar, "Gestartet: "));
		AppDriver.tap(tabbar, "Training starten");
		AppDriver.press(AppDriver.dialog("Offenen Trainingsplan unterbrechen?", null), DialogInterface.BUTTON_POSITIVE);
		AppDriver.tab(tabbar, R.id.imageButton_menu_training);
		// After 'Ja', the 5 km plan is shown as interrupted and the 10 km plan as started, both
		// today.
		assertTrue(AppDriver.shows(tabbar, "Unterbrochen am " + TODAY, "Gestartet am " + TODAY, "Gehen und Laufen"));
		// Both plans would have the same first unit as their next unit, but it appears only once,
		// so only the running plan lists a next unit.
		assertEquals(1, Collections.frequency(AppDriver.shown(tabbar), "1. Woche | 1. Trainingseinheit"));

		AppDriver.tap(tabbar, "10 km - Einsteiger | 0%");
		// Four passes finish the four units the 10 km beginner overview listed, which brings that
		// plan to 100%.
		for (int i = 0; i < 4; i++) {
			AppDriver.tap(tabbar, "Nächste Trainingseinheit:");
			finish(tabbar, R.id.button_training_feeling2, "");
			AppDriver.back(tabbar);
		}
		AppDriver.back(tabbar);
		AppDriver.tap(tabbar, "5 km - Einsteiger | 0%");
		AppDriver.tap(tabbar, "Training wieder aufnehmen");
		// Declining leaves the 5 km plan paused, and the dialog appears even though the other plan
		// is complete.
		AppDriver.press(AppDriver.dialog("Offenen Trainingsplan unterbrechen?", null), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(AppDriver.shows(tabbar, "Training wieder aufnehmen"));
		AppDriver.back(tabbar);
		assertTrue(AppDriver.shows(tabbar, "10 km - Einsteiger | 100%", "Unterbrochen am " + TODAY));
		// With one plan complete and the other paused, no next unit is offered.
		assertFalse(AppDriver.shows(tabbar, "Nächste Trainingseinheit"));
	}

	/** the history shows a run's duration as entered, whatever the phone's time zone. */
	@Test
	public void historyShowsTheDurationInAnyTimeZone() {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is switched for this test only, and the finally block restores it so
		// later tests keep the JVM's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			Tabbar tabbar = AppDriver.start();
			AppDriver.tab(tabbar, R.id.imageButton_menu_training);
			AppDriver.tap(tabbar, "Lauf Historie");
			enterRun(tabbar);
			AppDriver.tab(tabbar, R.id.imageButton_menu_training);
			AppDriver.tap(tabbar, "Lauf Historie");
			// The duration entered as 0, 15 and 0 must read 00:15:00 under UTC, and the distance
			// shows a comma with three decimals.
			assertTrue(AppDriver.shows(tabbar, "2,500 km | 00:15:00 h"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** a later unit opens read-only; its Gymnastik row opens the exercises page. */
	@Test
	public void laterUnitIsReadOnlyAndGymnastikOpensItsPage() {
		Tabbar tabbar = plan("5 km", "Ins Ziel kommen");
		// Units of later weeks can be opened from the list before the plan is started.
		tapRow(tabbar, "2. Woche");
		tapRow(tabbar, "Lockerer Dauerlauf");
		assertTrue(AppDriver.shows(tabbar, "2. Woche 2. Trainingseinheit", "15 min Dauerlauf", "Dauerlauf", "Gymnastik"));
		assertFalse(AppDriver.shows(tabbar, "Einheit absolviert"));
		assertFalse(AppDriver.shows(tabbar, "Lauf mit GPS aufzeichnen"));
		AppDriver.tap(tabbar, "Gymnastik");
		assertEquals("Gymnastik", AppDriver.title(tabbar));
		assertTrue(AppDriver.page(tabbar, R.id.webview_content, "training/gymnastik.html").contains("Kniebeugen"));
	}

	/** sharing without a network shows the no-connection dialog instead of the chooser. */
	@Test
	public void shareWithoutNetworkShowsNoConnection() {
		Tabbar tabbar = plan("5 km", "Ins Ziel kommen");
		AppDriver.tap(tabbar, "Training starten");
		AppDriver.tap(tabbar, "Nächste Trainingseinheit:");
		finish(tabbar, R.id.button_training_feeling1, "");
		ConnectivityManager cm = (ConnectivityManager) tabbar.getSystemService(Tabbar.CONNECTIVITY_SERVICE);
		// A null active network makes the share action report no connection instead of shortening
		// the link.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppDriver.tap(tabbar, "Teilen");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Keine Verbindung", shadowOf(dialog).getTitle());
		AppDriver.press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The positive button closes the no-connection dialog.
		assertFalse(dialog.isShowing());
	}

	/** enters a run by hand from the history: today, 2,500 km in 15 minutes, no pins; saves it. */
	private static void enterRun(Tabbar tabbar) {
		AppDriver.tap(tabbar, "Lauf manuell eintragen");
		AppDriver.click(tabbar.findViewById(R.id.linearLayout_tracking_man_datum));
		// Accepts the date picker without changing its preset date.
		AppDriver.press((DatePickerDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		AppDriver.click(tabbar.findViewById(R.id.linearLayout_tracking_man_distanz));
		// The distance is entered as two fields, 2 and 500, which the history shows as 2,500 km.
		AppDriver.numbers("2", "500");
		AppDriver.click(tabbar.findViewById(R.id.linearLayout_tracking_man_dauer));
		// The duration is entered as three fields, 0, 15 and 0, which the history shows as
		// 00:15:00.
		AppDriver.numbers("0", "15", "0");
		// Two 'Weiter' taps pass the remaining steps with no pins set, before the save button is
		// clicked.
		AppDriver.tap(tabbar, "Weiter");
		AppDriver.tap(tabbar, "Weiter");
		AppDriver.click(tabbar.findViewById(R.id.button_training_save));
		AppDriver.settle();
	}

	/** starts the app and opens Training → Trainingspläne. */
	private static Tabbar plans() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.tab(tabbar, R.id.imageButton_menu_training);
		AppDriver.tap(tabbar, "Trainingspläne");
		return tabbar;
	}

	/**
	 * Starts a new app, imports the plan for the given distance and target, and returns the Tabbar
	 * showing its overview.
	 */
	private static Tabbar plan(String run, String target) {
		Tabbar tabbar = plans();
		plan(tabbar, run, target);
		return tabbar;
	}

	/**
	 * Expects the plan chooser to be shown already, and taps the distance before the target
	 * because the target tap starts the import.
	 */
	private static void plan(Tabbar tabbar, String run, String target) {
		AppDriver.tap(tabbar, run);
		AppDriver.tap(tabbar, target);
		overview(tabbar);
	}

	/** waits until the chosen plan is imported and its overview shown. */
	private static void overview(Tabbar tabbar) {
		// The title changing to 'Trainingsplan' marks the finished import, and settle is called
		// before any assertion reads the screen.
		AppDriver.waitFor(() -> "Trainingsplan".equals(AppDriver.title(tabbar)));
		AppDriver.settle();
	}

	/** on a unit: "Einheit absolviert", a feeling, a note, Speichern. */
	private static void finish(Tabbar tabbar, int feeling, String note) {
		AppDriver.tap(tabbar, "Einheit absolviert");
		// Checks that the unit editor opened before a feeling is chosen.
		assertEquals("Trainingseinheit bearbeiten", AppDriver.title(tabbar));
		AppDriver.click(tabbar.findViewById(feeling));
		((TextView) tabbar.findViewById(R.id.editText_training_notiz)).setText(note);
		AppDriver.tap(tabbar, "Speichern");
	}

	/** picks an item of a calorie setting's list. */
	private static void choose(Tabbar tabbar, String setting, int item) {
		AppDriver.tap(tabbar, setting);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's title must equal the tapped setting, so the item is picked from that
		// setting's list and not from another dialog.
		assertEquals(setting, shadowOf(dialog).getTitle());
		shadowOf(dialog).clickOnItem(item);
		AppDriver.settle();
	}

	/** taps the row of the plan's list showing the text. */
	private static void tapRow(Tabbar tabbar, String text) {
		// Rows are searched only in the listview_trainings list of the plan screens.
		AppDriver.tapRow((ListView) tabbar.findViewById(R.id.listview_trainings), text);
	}
}
