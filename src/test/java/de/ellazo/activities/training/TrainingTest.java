package de.ellazo.activities.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.ellazo.AppDriver;
import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.data.db.DatabaseHelper;
import de.ellazo.utils.tracking.GPSTrackingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrainingTest {

	private static final String TODAY = new SimpleDateFormat("dd.MM.yyyy").format(new Date());

	/** a fresh install, before and after: the database helper is a process-wide singleton, which outlives a test here. */
	@Before
	@After
	public void freshDatabase() throws Exception {
		Field instance = DatabaseHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** 21 km and "Ins Ziel kommen" exclude each other; a distance and a target import the plan and open it. */
	@Test
	public void choosePlanImportsItAndOpensTheOverview() {
		Tabbar tabbar = plans();
		tap(tabbar, "21 km");
		assertFalse(tabbar.findViewById(R.id.linearLayout_training_insziel).isEnabled());
		tap(tabbar, "Zeit verbessern");
		overview(tabbar);
		assertTrue(shows(tabbar, "21 km - Fortgeschritten", "3 Wochen", "6 Einheiten", "1. Woche", "3. Woche"));

		back(tabbar);
		assertTrue(tabbar.findViewById(R.id.linearLayout_training_insziel).isEnabled());
		tap(tabbar, "Ins Ziel kommen");
		assertFalse(tabbar.findViewById(R.id.linearLayout_training_21km).isEnabled());
		tap(tabbar, "10 km");
		overview(tabbar);
		assertTrue(shows(tabbar, "10 km - Einsteiger", "2 Wochen", "4 Einheiten", "Training starten"));
	}

	/** the overview lists weeks and units, opens its help, starts, pauses, resumes and deletes after asking. */
	@Test
	public void planOverviewStartsPausesResumesAndDeletes() {
		Tabbar tabbar = plan("5 km", "Ins Ziel kommen");
		tapRow(tabbar, "1. Woche");
		assertTrue(shows(tabbar, "1. Trainingseinheit", "Gehen und Laufen", "2. Trainingseinheit", "Erste Gymnastik"));
		AppDriver.click(tabbar.findViewById(R.id.imageButton_training_info));
		settle();
		assertTrue(page(tabbar, "training/5kmEinsteiger.html").contains("5 km - Einsteiger"));
		back(tabbar);

		tap(tabbar, "Training starten");
		assertTrue(shows(tabbar, "Gestartet: ", TODAY, "Nächste Trainingseinheit:", "Gehen und Laufen"));
		tap(tabbar, "Training pausieren");
		assertTrue(shows(tabbar, "Pausiert: ", "Training wieder aufnehmen"));
		tap(tabbar, "Training wieder aufnehmen");
		assertTrue(shows(tabbar, "Training pausieren"));

		tap(tabbar, "Trainingsplan löschen");
		answer("Wirklich löschen?", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Trainingsplan", title(tabbar));
		tap(tabbar, "Trainingsplan löschen");
		answer("Wirklich löschen?", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Trainingspläne", title(tabbar));
		back(tabbar);
		assertFalse(shows(tabbar, "Meine Trainingspläne"));
	}

	/** a unit shows parts and explanations; it is finished with feeling and note, shared with its short link, reset, run with GPS. */
	@Test
	public void unitIsFinishedSharedResetAndTracked() throws Exception {
		Tabbar tabbar = plan("5 km", "Zeit verbessern");
		tap(tabbar, "Training starten");
		tap(tabbar, "Nächste Trainingseinheit:");
		assertTrue(shows(tabbar, "1. Woche 1. Trainingseinheit", "20 min Dauerlauf", "Einlaufen", "Lauf mit GPS aufzeichnen",
				"Langsames Traben zu Beginn, damit Herz, Kreislauf und Muskeln warm werden."));

		finish(tabbar, R.id.button_training_feeling3, "Gut gelaufen");
		assertEquals("5 km - Fortgeschritten", title(tabbar));
		assertTrue(shows(tabbar, String.format("Absolviert am %te.%<tm.%<tY", new Date()), "Gut gelaufen"));
		assertFalse(shows(tabbar, "Lauf mit GPS aufzeichnen"));
		ImageView feeling = (ImageView) tabbar.findViewById(R.id.imageView_training_step_feeling);
		assertEquals(R.drawable.s3, shadowOf(feeling.getDrawable()).getCreatedFromResId());

		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		ResolveInfo mail = new ResolveInfo();
		mail.nonLocalizedLabel = "Mail";
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.name = "de.example.mail.Compose";
		mail.activityInfo.packageName = "de.example.mail";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = "de.example.mail";
		shadowOf(tabbar.getPackageManager()).addResolveInfoForIntent(send, mail);
		tap(tabbar, "Teilen");
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertEquals("Trainingseinheit teilen", shadowOf(chooser).getTitle());
		tapRow((ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0), "Mail");
		String text = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("5 km - Fortgeschritten, Woche 1, Einheit 1:\n10 min Einlaufen, 20 min Dauerlauf"));
		HttpURLConnection link = (HttpURLConnection) new URL(text.substring(text.lastIndexOf('\n') + 1)).openConnection();
		link.setInstanceFollowRedirects(false);
		assertEquals(301, link.getResponseCode());
		assertEquals("https://market.android.com/details?id=de.ellazo", link.getHeaderField("Location"));
		chooser.dismiss();

		tap(tabbar, "Zurücksetzen");
		assertTrue(shows(tabbar, "Einheit absolviert"));
		// only the screen's opening counts here: the GPS run (issue 8) needs its service's GpsStatus
		// listener, which this host refuses, so the screen is left without its service
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(tabbar, GPSTrackingService.class));
		tap(tabbar, "Lauf mit GPS aufzeichnen");
		assertEquals("Freier Lauf", title(tabbar));
		assertTrue(tabbar.getSupportFragmentManager().findFragmentByTag("GPSTracking").isVisible());
	}

	/** the Training tab lists started plans with progress and next unit, and opens tips, about and calorie pages. */
	@Test
	public void trainingTabListsPlansAndOpensItsPages() {
		Tabbar tabbar = plan("5 km", "Ins Ziel kommen");
		tap(tabbar, "Training starten");
		tap(tabbar, "Nächste Trainingseinheit:");
		finish(tabbar, R.id.button_training_feeling1, "");
		tab(tabbar, R.id.imageButton_menu_training);
		assertTrue(shows(tabbar, "Meine Trainingspläne", "5 km - Einsteiger | 25%", "Gestartet am " + TODAY,
				"Nächste Trainingseinheit", "1. Woche | 2. Trainingseinheit", "Erste Gymnastik"));
		tap(tabbar, "Erste Gymnastik");
		assertTrue(shows(tabbar, "1. Woche 2. Trainingseinheit", "Einheit absolviert"));
		back(tabbar);
		tap(tabbar, "5 km - Einsteiger | 25%");
		assertTrue(shows(tabbar, "Training pausieren"));
		back(tabbar);

		tap(tabbar, "Lauftipps");
		assertEquals("Lauftipps", title(tabbar));
		assertTrue(page(tabbar, "lauftipps.html").contains("<h3>Lauftipps</h3>"));
		back(tabbar);
		tap(tabbar, "Über Nils Schumann");
		assertTrue(page(tabbar, "ueberNils.html").contains("Olympiasieger"));
		back(tabbar);
		tap(tabbar, "Kalorienrechner");
		assertEquals("Einstellungen Kalorienrechner", title(tabbar));
	}

	/** gender, age, weight and height are chosen and kept; the weight gives the kcal of a manual run. */
	@Test
	public void calorieSettingsAreKeptAndWeightGivesKcal() {
		Tabbar tabbar = AppDriver.start();
		tab(tabbar, R.id.imageButton_menu_training);
		tap(tabbar, "Kalorienrechner");
		choose(tabbar, "Geschlecht", 1);
		choose(tabbar, "Alter", 20);
		choose(tabbar, "Gewicht", 20);
		choose(tabbar, "Körpergröße", 50);
		back(tabbar);
		tap(tabbar, "Kalorienrechner");
		assertTrue(shows(tabbar, "weiblich", "30 Jahre", "60 kg", "170 cm"));
		TextView weight = (TextView) tabbar.findViewById(R.id.textView_training_kalorienrechner_gewicht);
		assertEquals(tabbar.getResources().getColor(R.color.orange), weight.getCurrentTextColor());
		back(tabbar);

		tap(tabbar, "Lauf Historie");
		tap(tabbar, "Lauf manuell eintragen");
		AppDriver.click(tabbar.findViewById(R.id.linearLayout_tracking_man_datum));
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.click(tabbar.findViewById(R.id.linearLayout_tracking_man_distanz));
		numbers(new int[] {2, 500});
		AppDriver.click(tabbar.findViewById(R.id.linearLayout_tracking_man_dauer));
		numbers(new int[] {0, 15, 0});
		tap(tabbar, "Weiter");
		tap(tabbar, "Weiter");
		AppDriver.click(tabbar.findViewById(R.id.button_training_save));
		settle();
		assertTrue(shows(tabbar, "150 kcal"));
	}

	/** starting beside a running plan asks: Ja pauses the other, Abbrechen keeps both, each with its next unit. */
	@Test
	public void anotherRunningPlanIsPausedOrKept() {
		Tabbar tabbar = plan("5 km", "Ins Ziel kommen");
		tap(tabbar, "Training starten");
		back(tabbar);
		plan(tabbar, "10 km", "Ins Ziel kommen");
		tap(tabbar, "Training starten");
		answer("Offenen Trainingsplan unterbrechen?", DialogInterface.BUTTON_POSITIVE);
		tab(tabbar, R.id.imageButton_menu_training);
		assertTrue(shows(tabbar, "Unterbrochen am " + TODAY, "Gestartet am " + TODAY, "Gehen und Laufen"));
		assertEquals(1, Collections.frequency(texts(tabbar), "1. Woche | 1. Trainingseinheit"));

		tap(tabbar, "10 km - Einsteiger | 0%");
		for (int i = 0; i < 4; i++) {
			tap(tabbar, "Nächste Trainingseinheit:");
			finish(tabbar, R.id.button_training_feeling2, "");
			back(tabbar);
		}
		back(tabbar);
		tap(tabbar, "5 km - Einsteiger | 0%");
		tap(tabbar, "Training wieder aufnehmen");
		answer("Offenen Trainingsplan unterbrechen?", DialogInterface.BUTTON_NEGATIVE);
		back(tabbar);
		assertTrue(shows(tabbar, "10 km - Einsteiger | 100%", "Nächste Trainingseinheit", "1. Woche | 1. Trainingseinheit"));
		assertFalse(shows(tabbar, "Unterbrochen am " + TODAY));
	}

	/** a later unit opens read-only; its Gymnastik row opens the exercises page. */
	@Test
	public void laterUnitIsReadOnlyAndGymnastikOpensItsPage() {
		Tabbar tabbar = plan("5 km", "Ins Ziel kommen");
		tapRow(tabbar, "2. Woche");
		tapRow(tabbar, "Lockerer Dauerlauf");
		assertTrue(shows(tabbar, "2. Woche 2. Trainingseinheit", "15 min Dauerlauf", "Dauerlauf", "Gymnastik"));
		assertFalse(shows(tabbar, "Einheit absolviert"));
		assertFalse(shows(tabbar, "Lauf mit GPS aufzeichnen"));
		tap(tabbar, "Gymnastik");
		assertEquals("Gymnastik", title(tabbar));
		assertTrue(page(tabbar, "training/gymnastik.html").contains("Kniebeugen"));
	}

	/** sharing without a network shows the no-connection dialog instead of the chooser. */
	@Test
	public void shareWithoutNetworkShowsNoConnection() {
		Tabbar tabbar = plan("5 km", "Ins Ziel kommen");
		tap(tabbar, "Training starten");
		tap(tabbar, "Nächste Trainingseinheit:");
		finish(tabbar, R.id.button_training_feeling1, "");
		ConnectivityManager cm = (ConnectivityManager) tabbar.getSystemService(Tabbar.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(tabbar, "Teilen");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Keine Verbindung", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(dialog.isShowing());
	}

	/** starts the app and opens Training → Trainingspläne. */
	private static Tabbar plans() {
		Tabbar tabbar = AppDriver.start();
		tab(tabbar, R.id.imageButton_menu_training);
		tap(tabbar, "Trainingspläne");
		return tabbar;
	}

	private static Tabbar plan(String run, String target) {
		Tabbar tabbar = plans();
		plan(tabbar, run, target);
		return tabbar;
	}

	private static void plan(Tabbar tabbar, String run, String target) {
		tap(tabbar, run);
		tap(tabbar, target);
		overview(tabbar);
	}

	/** waits until the chosen plan is imported and its overview shown. */
	private static void overview(Tabbar tabbar) {
		AppDriver.waitFor(() -> "Trainingsplan".equals(title(tabbar)));
		settle();
	}

	/** on a unit: "Einheit absolviert", a feeling, a note, Speichern. */
	private static void finish(Tabbar tabbar, int feeling, String note) {
		tap(tabbar, "Einheit absolviert");
		assertEquals("Trainingseinheit bearbeiten", title(tabbar));
		AppDriver.click(tabbar.findViewById(feeling));
		((TextView) tabbar.findViewById(R.id.editText_training_notiz)).setText(note);
		tap(tabbar, "Speichern");
	}

	/** picks an item of a calorie setting's list. */
	private static void choose(Tabbar tabbar, String setting, int item) {
		tap(tabbar, setting);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(setting, shadowOf(dialog).getTitle());
		shadowOf(dialog).clickOnItem(item);
		settle();
	}

	/** types the numbers into the open number dialog and saves. */
	private static void numbers(int[] values) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		int[] cols = {R.id.numberPicker_col_1, R.id.numberPicker_col_2, R.id.numberPicker_col_3};
		for (int i = 0; i < values.length; i++) {
			TextView input = (TextView) dialog.findViewById(cols[i]).findViewById(R.id.timepicker_input);
			input.requestFocus();
			input.setText(String.valueOf(values[i]));
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** presses a button of the latest alert dialog, which must have this title. */
	private static void answer(String title, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		dialog.getButton(button).performClick();
		settle();
	}

	/** the asset the shown web view loads, which must be the given one. */
	private static String page(Tabbar tabbar, String asset) {
		WebView web = (WebView) tabbar.findViewById(R.id.webview_content);
		assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
		try (InputStream in = tabbar.getAssets().open(asset)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static void tap(Tabbar tabbar, String text) {
		AppDriver.click(AppDriver.withText(tabbar, text));
		settle();
	}

	/** taps the list row showing the text, scrolling the list as a user would. */
	private static void tapRow(Tabbar tabbar, String text) {
		tapRow((ListView) tabbar.findViewById(R.id.listview_trainings), text);
	}

	private static void tapRow(ListView list, String text) {
		for (int first = 0; first < Math.max(1, list.getCount()); first++) {
			list.setSelection(first);
			settle();
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				if (AppDriver.texts(row).contains(text)) {
					int pos = list.getFirstVisiblePosition() + i;
					list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
					settle();
					return;
				}
			}
		}
		throw new AssertionError("no row \"" + text + "\" in " + AppDriver.texts(list));
	}

	private static void tab(Tabbar tabbar, int button) {
		AppDriver.click(tabbar.findViewById(R.id.imageButton_tabbar));
		AppDriver.click(tabbar.findViewById(button));
		settle();
	}

	private static void back(Tabbar tabbar) {
		tabbar.onBackPressed();
		settle();
	}

	private static boolean shows(Tabbar tabbar, String... texts) {
		return texts(tabbar).containsAll(List.of(texts));
	}

	private static List<String> texts(Tabbar tabbar) {
		return AppDriver.texts(tabbar.findViewById(R.id.frameLayout_tabbar_content));
	}

	/** lets animations, fragment transactions and background loads finish. */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String title(Tabbar tabbar) {
		return ((TextView) tabbar.findViewById(R.id.textView_tabbar_title)).getText().toString();
	}
}
