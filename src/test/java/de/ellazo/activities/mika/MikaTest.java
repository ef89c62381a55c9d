package de.ellazo.activities.mika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.ellazo.AppDriver;
import de.ellazo.EllaZoApplication;
import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.Collator;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** the timing portal's jobs (account, registration, results, participants, own result), against the local server. */
@RunWith(RobolectricTestRunner.class)
public class MikaTest {

	/** Mehr → account: a wrong password is refused, the right one logs in, Abmelden logs off. */
	@Test
	public void loginRefusedThenAcceptedAndLoggedOff() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.tab(tabbar, R.id.imageButton_menu_mehr);
		AppDriver.tap(tabbar, "Event Account");
		assertEquals("Event Account", AppDriver.title(tabbar));

		type(tabbar, R.id.editText_mika_accountname, "max.muster");
		type(tabbar, R.id.editText_mika_password, "laufen12");
		AppDriver.tap(tabbar, "Anmelden");
		AppDriver.press(AppDriver.dialog("Anmeldung fehlgeschlagen", "Benutzername oder Passwort sind falsch."), "Okay");
		// A refused login leaves the stored login flag false.
		assertFalse(tabbar.getSharedPreferences("mika_pref", 0).getBoolean("mika_haslogin", false));

		type(tabbar, R.id.editText_mika_password, "laufen123");
		AppDriver.tap(tabbar, "Anmelden");
		AppDriver.press(AppDriver.dialog("Angemeldet", "Du bist jetzt mit deinem Event Account angemeldet."), "Okay");
		assertTrue(tabbar.getSharedPreferences("mika_pref", 0).getBoolean("mika_haslogin", false));
		assertFalse(AppDriver.shown(tabbar).contains("Anmelden"));

		AppDriver.tap(tabbar, "Abmelden");
		assertTrue(AppDriver.shown(tabbar).contains("Anmelden"));
		// Abmelden also clears the typed account name.
		assertEquals("", ((EditText) tabbar.findViewById(R.id.editText_mika_accountname)).getText().toString());
		assertFalse(tabbar.getSharedPreferences("mika_pref", 0).getBoolean("mika_haslogin", false));
	}

	/** Passwort vergessen: a known account is told the mail is on its way, an unknown one the portal's message. */
	@Test
	public void lostPasswordAnswered() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.tap(tabbar, "Mit Event Account anmelden");
		String[][] answers = { { "niemand.hier", "Fehlerhafte Eingabe", "Zu diesem Benutzernamen ist kein Konto bekannt." },
				{ "max.muster", null, "Dein Passwort wird dir in kürze per E-Mail zugesendet." } };
		for (String[] a : answers) {
			AppDriver.tap(tabbar, "Passwort vergessen");
			AlertDialog ask = AppDriver.dialog("Passwort vergessen", null);
			((EditText) ask.findViewById(R.id.editText_mika_login_dialog_account)).setText(a[0]);
			AppDriver.press(ask, "anfordern");
			AppDriver.press(AppDriver.dialog(a[1], a[2]), "Okay");
		}
	}

	/** Registrieren: the portal's form; a missing field is answered at that field; the new account logs in. */
	@Test
	public void createAccountFromPortalForm() {
		Tabbar tabbar = accountForm();
		// The nanoTime suffix keeps the name new on every run. A name the portal already knows is
		// refused, as the next test shows.
		String user = "laeuferin" + System.nanoTime();
		((EditText) field(tabbar, "Benutzername*:")).setText(user);
		((EditText) field(tabbar, "Passwort*:")).setText("sonne2024");
		((EditText) field(tabbar, "E-Mail*:")).setText("erika@example.org");
		((EditText) field(tabbar, "Nachname*:")).setText("Mustermann");
		// Vorname is left out on purpose, to get the field error.
		submit(tabbar, "Registrieren");
		AppDriver.press(AppDriver.dialog("Fehlerhafte Eingabe", "Vorname ist ein Pflichtfeld."), "Okay");
		AppDriver.loaded();
		View vorname = (View) field(tabbar, "Vorname*:").getParent();
		ScrollView scroll = (ScrollView) tabbar.findViewById(R.id.scrollView_mika_event_registration);
		// A top above 0 makes the scroll check below mean something, since it would otherwise hold
		// at 0.
		assertTrue(vorname.getTop() > 0);
		// The form scrolls to the field, clamped to the largest possible scroll. For example, top
		// 900, content 1200 and view 800 give scroll 400.
		assertEquals(Math.min(vorname.getTop(), scroll.getChildAt(0).getHeight() - scroll.getHeight()), scroll.getScrollY());

		((EditText) field(tabbar, "Vorname*:")).setText("Erika");
		submit(tabbar, "Registrieren");
		AppDriver.press(AppDriver.dialog("Registrierung erfolgreich", null), "Okay");
		assertTrue(tabbar.getSupportFragmentManager().findFragmentByTag("MikaLoginActivity").isVisible());
		type(tabbar, R.id.editText_mika_accountname, user);
		type(tabbar, R.id.editText_mika_password, "sonne2024");
		AppDriver.tap(tabbar, "Anmelden");
		AppDriver.press(AppDriver.dialog("Angemeldet", null), "Okay");
	}

	/** the same user name twice is refused at the user name. */
	@Test
	public void takenUserNameRefused() {
		Tabbar tabbar = accountForm();
		((EditText) field(tabbar, "Benutzername*:")).setText("Max.Muster");
		((EditText) field(tabbar, "Passwort*:")).setText("geheim99");
		((EditText) field(tabbar, "E-Mail*:")).setText("max@example");
		((EditText) field(tabbar, "Vorname*:")).setText("Max");
		((EditText) field(tabbar, "Nachname*:")).setText("Muster");
		submit(tabbar, "Registrieren");
		// The mail address is checked before the user name. The name error only comes once the
		// mail is valid.
		AppDriver.press(AppDriver.dialog("Fehlerhafte Eingabe", "Bitte gib eine gültige E-Mail-Adresse an."), "Okay");
		((EditText) field(tabbar, "E-Mail*:")).setText("max@example.org");
		submit(tabbar, "Registrieren");
		AppDriver.press(AppDriver.dialog("Fehlerhafte Eingabe", "Dieser Benutzername ist bereits vergeben."), "Okay");
	}

	/**
	 * Anmeldung: log in in the wizard, participant data, extras, voucher, payment, overview, done; each step refuses bad data
	 * first; the registration is kept under the account logged in there.
	 */
	@Test
	public void registerForEvent() {
		Tabbar tabbar = registration();
		assertEquals("Herbst-Halbmarathon - Anmeldung", AppDriver.title(tabbar));
		// the account's data is filled in; the race is left to choose
		assertEquals("Sommer", ((TextView) field(tabbar, "Nachname*:")).getText().toString());
		assertEquals("Deutschland", ((TextView) field(tabbar, "Nationalität*:")).getText().toString());
		// Leaves Strecke unchosen to get its error.
		next(tabbar);
		AppDriver.press(AppDriver.dialog("Fehlerhafte Eingabe", "Strecke ist ein Pflichtfeld."), "Okay");
		choose(tabbar, "Strecke*:", "10 km");
		next(tabbar);

		assertTrue(AppDriver.shown(tabbar).contains("Buchbare Zusatzleistungen"));
		choose(tabbar, "Größe:", "M");
		next(tabbar);

		assertTrue(AppDriver.shown(tabbar).contains("Gutscheincode"));
		((EditText) field(tabbar, "Gutscheincode:")).setText("LAUF55");
		next(tabbar);
		AppDriver.press(AppDriver.dialog("Fehlerhafte Eingabe", "Der Gutscheincode ist ungültig."), "Okay");
		((EditText) field(tabbar, "Gutscheincode:")).setText("LAUF5");
		// LAUF5 is accepted and shows as -5,00 EUR in the overview.
		next(tabbar);
		assertTrue(AppDriver.shown(tabbar).contains("Gutscheincode")); // the payment step's title

		AppDriver.click(tabbar.findViewById(R.id.editText_mika_pay_paymethod));
		AppDriver.pick(AppDriver.dialog("Zahlungsart", null), "Kreditkarte");
		next(tabbar);
		// Kreditkarte without a card type is refused. The test then switches to Bankeinzug
		// instead.
		AppDriver.press(AppDriver.dialog("Fehlerhafte Eingabe", "Bitte wähle einen Kreditkartentyp."), "Okay");
		AppDriver.click(tabbar.findViewById(R.id.editText_mika_pay_paymethod));
		AppDriver.pick(AppDriver.dialog("Zahlungsart", null), "Bankeinzug");
		type(tabbar, R.id.editText_mika_pay_kontoinhaber, "Erika Sommer");
		type(tabbar, R.id.editText_mika_pay_kontonr, "1234567");
		type(tabbar, R.id.editText_mika_pay_blz, "10010010");
		next(tabbar);

		List<String> overview = AppDriver.shown(tabbar);
		// The total of 30,00 EUR already has the 15,00 EUR shirt added and the 5,00 EUR voucher
		// taken off.
		assertTrue(overview.toString(), overview.containsAll(List.of("Übersicht", "Strecke: ", "10 km", "Funktionsshirt: ",
				"Größe: M", "15,00 EUR", "Gutschein: ", "-5,00 EUR", "Gesamtbetrag: ", "30,00 EUR")));
		next(tabbar);
		AppDriver.press(AppDriver.dialog("Fehlerhafte Eingabe", "Bitte bestätige: Ich akzeptiere die Teilnahmebedingungen."), "Okay");
		View terms = (View) AppDriver.inContent(tabbar, "Ich akzeptiere die Teilnahmebedingungen.*:").getParent();
		terms.findViewById(R.id.checkBox_mika_booleanValue).performClick(); // a CheckBox reports no click listener
		next(tabbar);
		AppDriver.press(AppDriver.dialog("Anmeldung abgeschlossen", "Viel Erfolg bei deinem Stadtlauf."), "Okay");
		AppDriver.loaded();
		assertEquals("Herbst-Halbmarathon", AppDriver.title(tabbar));

		// the portal now lists the new participant in that race
		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_tlist));
		AppDriver.loaded();
		AppDriver.tap(tabbar, "10 km");
		AppDriver.loaded();
		// The new participant appears in sorted order among the race's existing ones.
		assertEquals(List.of("Franke, Michael", "Haas, Paul", "Sommer, Erika", "Thomas, Julia", "Vogel, Lisa"), rows(tabbar));

		// and under the account, which had no events before
		AppDriver.tab(tabbar, R.id.imageButton_menu_start);
		assertTrue(AppDriver.shows(tabbar, "Meine Events", "Herbst-Halbmarathon"));
	}

	/** Kreditkarte: the chosen card type is the one charged; the overview stays when the screen is made anew. */
	@Test
	public void payByCreditCard() {
		Tabbar tabbar = registration();
		choose(tabbar, "Strecke*:", "10 km");
		next(tabbar);
		// Extras and voucher pass with nothing entered. The third "weiter" reaches payment.
		next(tabbar);
		next(tabbar);
		AppDriver.click(tabbar.findViewById(R.id.editText_mika_pay_paymethod));
		AppDriver.pick(AppDriver.dialog("Zahlungsart", null), "Kreditkarte");
		AppDriver.click(tabbar.findViewById(R.id.editText_mika_pay_cardtype));
		AppDriver.pick(AppDriver.dialog("Kreditkartentyp", null), "MasterCard");
		type(tabbar, R.id.editText_mika_pay_karteninhaber, "Erika Sommer");
		type(tabbar, R.id.editText_mika_pay_kartennr, "5500000000000004");
		type(tabbar, R.id.editText_mika_pay_kreditsicherheitsnr, "123");
		type(tabbar, R.id.editText_mika_pay_month, "12");
		// Next year keeps the card unexpired whenever the test runs.
		type(tabbar, R.id.editText_mika_pay_year, String.valueOf(Year.now().getValue() + 1));
		next(tabbar);
		// "endet auf 0004" is the last four digits of the number typed above.
		String charged = "Der Betrag wird von der Kreditkarte (MasterCard, endet auf 0004) abgebucht.";
		assertTrue(AppDriver.shown(tabbar).toString(), AppDriver.shown(tabbar).contains(charged));

		tabbar.recreate();
		AppDriver.loaded();
		// Read through Tabbar.controller, because the tabbar reference is the instance that was
		// recreated.
		assertTrue(AppDriver.shown(Tabbar.controller).contains(charged));
	}

	/** Registrieren: the form stays when the screen is made anew. */
	@Test
	public void registrationFormKeptOnRecreate() {
		Tabbar tabbar = accountForm();
		tabbar.recreate();
		AppDriver.loaded();
		assertTrue(AppDriver.shown(Tabbar.controller).contains("Benutzername*:"));
	}

	/** Registrieren: a yes/no field that the portal sends as fixed cannot be ticked. */
	@Test
	public void fixedYesNoFieldNotTickable() {
		Tabbar tabbar = accountForm();
		// Labels of optional fields have no "*", only the ":".
		View row = (View) AppDriver.inContent(tabbar, "Es gelten die Nutzungsbedingungen des Portals.:").getParent();
		CheckBox box = (CheckBox) row.findViewById(R.id.checkBox_mika_booleanValue);
		assertTrue(box.isChecked());
		assertFalse(box.isEnabled());
	}

	/** Back while the login is still under way: the login screen is gone, the app goes on. */
	@Test
	public void backWhileLoggingIn() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.tap(tabbar, "Mit Event Account anmelden");
		type(tabbar, R.id.editText_mika_accountname, "max.muster");
		type(tabbar, R.id.editText_mika_password, "laufen123");
		List<Runnable> held = hold();
		AppDriver.click(AppDriver.withText(tabbar, "Anmelden"));
		// Back comes while the login is held, so the login finishes after its screen is gone.
		AppDriver.back(tabbar);
		release(held);
		assertTrue(AppDriver.shown(tabbar).contains("Mit Event Account anmelden"));
	}

	/** Back while the account form is still loading: the app goes on. */
	@Test
	public void backWhileRegistrationFormLoads() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.tap(tabbar, "Mit Event Account anmelden");
		List<Runnable> held = hold();
		AppDriver.tap(tabbar, "Registrieren");
		AppDriver.back(tabbar);
		release(held);
		assertEquals("Event Account", AppDriver.title(tabbar));
	}

	/** Start when logged in: the account box gives way to my coming events and my results. */
	@Test
	public void startShowsMyEventsAndResults() {
		Tabbar tabbar = AppDriver.start();
		assertTrue(AppDriver.shown(tabbar).contains("Mit Event Account anmelden"));
		AppDriver.tap(tabbar, "Mit Event Account anmelden");
		type(tabbar, R.id.editText_mika_accountname, "max.muster");
		type(tabbar, R.id.editText_mika_password, "laufen123");
		AppDriver.tap(tabbar, "Anmelden");
		AppDriver.press(AppDriver.dialog("Angemeldet", null), "Okay");
		tabbar.onBackPressed();
		AppDriver.loaded();

		List<String> start = AppDriver.shown(tabbar);
		assertFalse(start.contains("Mit Event Account anmelden"));
		int events = start.indexOf("Meine Events"), results = start.indexOf("Meine Ergebnisse");
		// Both sections are present, events above results.
		assertTrue(start.toString(), events >= 0 && results > events);
		// Only event titles are counted. Other texts in the events section are filtered out.
		assertEquals(List.of("Herbst-Halbmarathon"), start.subList(events + 1, results).stream()
				.filter(t -> t.contains("lauf") || t.contains("marathon")).toList());
		assertEquals("Stadtlauf im Frühling", start.get(results + 1));
		assertEquals("12. Platz, 00:45:12, 10 km", start.get(results + 2));
	}

	/** Ergebnisse: per race, 20 at a time with "mehr...", search by name. */
	@Test
	public void resultsPagedPerRaceAndSearched() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.event(tabbar, "Stadtlauf im Frühling", -45);
		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_ergebnisse));
		AppDriver.loaded();
		assertEquals("Stadtlauf im Frühling - Ergebnisse", AppDriver.title(tabbar));
		List<String> rows = rows(tabbar);
		// Pages hold 20 rows: 20, then 40, then the last 5 for 45 in all.
		assertEquals(20, rows.size());
		assertEquals("1. Scholz, Jana", rows.get(0));
		assertEquals("12. Muster, Max", rows.get(11));
		assertEquals("Zeit: 00:45:12, Startnr.: 815, AK: M35, Land: GER", line(tabbar, 11, R.id.textView_event_content_row2));
		more(tabbar);
		assertEquals(40, rows(tabbar).size());
		more(tabbar);
		assertEquals(45, rows(tabbar).size());
		// Ranks run on without gaps across pages: row 45 is "45.".
		assertEquals("45.", rows(tabbar).get(44).split(" ")[0]);

		search(tabbar, "muster");
		// The search ignores case and also matches "Mustermann".
		assertEquals(List.of("12. Muster, Max", "22. Mustermann, Erika"), rows(tabbar));
		search(tabbar, "erika muster");
		// Both words must match.
		assertEquals(List.of("22. Mustermann, Erika"), rows(tabbar));
		AppDriver.click(Tabbar.controller.getExtraButton()); // closing the search shows all again
		AppDriver.loaded();
		assertEquals(20, rows(tabbar).size());

		AppDriver.tap(tabbar, "5 km");
		AppDriver.loaded();
		rows = rows(tabbar);
		assertEquals(20, rows.size());
		assertTrue(rows.get(0).startsWith("1. ") && rows.get(19).startsWith("20. ") && !rows.contains("12. Muster, Max"));
		more(tabbar);
		// The 5 km race has 25 results: 20 plus 5.
		assertEquals(25, rows(tabbar).size());
	}

	/** Teilnehmer: per race by name, 20 at a time with "mehr...", search by name. */
	@Test
	public void participantsPagedPerRaceAndSearched() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.event(tabbar, "Herbst-Halbmarathon", 25);
		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_tlist));
		AppDriver.loaded();
		assertEquals("Herbst-Halbmarathon - Teilnehmer", AppDriver.title(tabbar));
		List<String> rows = rows(tabbar);
		assertEquals(20, rows.size());
		List<String> sorted = new ArrayList<String>(rows);
		// Participants are in German collation order, not plain string order.
		sorted.sort(Collator.getInstance(Locale.GERMAN));
		assertEquals(sorted, rows);
		more(tabbar);
		assertEquals(25, rows(tabbar).size());

		search(tabbar, "Muster");
		assertEquals(List.of("Muster, Max"), rows(tabbar));
		assertEquals("Jahrgang: 1988, Ort: Berlin", line(tabbar, 0, R.id.textView_event_content_row2));
		AppDriver.click(Tabbar.controller.getExtraButton());
		AppDriver.loaded();

		AppDriver.tap(tabbar, "10 km");
		AppDriver.loaded();
		assertTrue(rows(tabbar).containsAll(List.of("Franke, Michael", "Haas, Paul", "Thomas, Julia", "Vogel, Lisa")));
	}

	/**
	 * logged in, Ergebnisse opens the own result; the certificate downloads and shows; the result is mailed, once its
	 * links are shortened in the background, with its link on a line of its own; "Alle Ergebnisse" lists all.
	 */
	@Test
	public void ownResultWithCertificate() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.installShareApp("com.example.mail", "Mail");
		AppDriver.tap(tabbar, "Mit Event Account anmelden");
		((EditText) tabbar.findViewById(R.id.editText_mika_accountname)).setText("max.muster");
		((EditText) tabbar.findViewById(R.id.editText_mika_password)).setText("laufen123");
		AppDriver.tap(tabbar, "Anmelden");
		AppDriver.press(AppDriver.dialog("Angemeldet", null), "Okay");
		tabbar.onBackPressed();
		AppDriver.loaded();

		AppDriver.tap(tabbar, "12. Platz, 00:45:12, 10 km");
		AppDriver.loaded();
		assertEquals("Stadtlauf im Frühling", AppDriver.title(tabbar));
		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_ergebnisse));
		AppDriver.loaded();
		// The own result is titled "Ergebniss", unlike "Ergebnisse" for the full list.
		assertEquals("Stadtlauf im Frühling - Ergebniss", AppDriver.title(tabbar));
		assertEquals(List.of("Sie haben erfolgreich am Stadtlauf im Frühling teilgenommen", "Gesamtplatzierung: 12",
				"Lauf: 10 km", "Altersklasse: M35", "Platz: 3", "Zeit (netto): 00:45:12 Stunden",
				"Zeit (brutto): 00:45:45 Stunden"), AppDriver.shown(tabbar).subList(0, 7));

		AppDriver.tap(tabbar, "Urkunde anzeigen");
		ImageView urkunde = (ImageView) tabbar.findViewById(R.id.image_urkunde_content);
		AppDriver.waitFor(() -> urkunde.getVisibility() == View.VISIBLE);
		AppDriver.loaded();
		Drawable image = urkunde.getDrawable();
		// Height to width as 297:210 in integer percent: 29700 / 210 = 141, with a tolerance of 1.
		assertEquals(297 * 100 / 210, image.getIntrinsicHeight() * 100 / image.getIntrinsicWidth(), 1);
		AppDriver.click(urkunde);
		// Tapping the certificate hides it again.
		assertEquals(View.GONE, urkunde.getVisibility());

		Dialog before = ShadowDialog.getLatestDialog();
		List<Runnable> held = hold();
		AppDriver.tap(tabbar, "Ergebnis teilen");
		// While the shortening is held, no chooser opens.
		assertSame(before, ShadowDialog.getLatestDialog());
		release(held);
		AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != before);
		AppDriver.share(ShadowDialog.getLatestDialog(), "Mail");
		// Blank lines split the text. Part 1 is the short link alone, part 2 the footer.
		String[] mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).split("\n\n");
		assertTrue(mail[1], mail[1].matches(Pattern.quote(EllaZoApplication.BASEURL_TINYURL) + "\\w+"));
		assertTrue(mail[2], mail[2].startsWith("via Ellazo Laufsport App\n"));

		AppDriver.tap(tabbar, "Alle Ergebnisse");
		AppDriver.loaded();
		assertEquals("Stadtlauf im Frühling - Ergebnisse", AppDriver.title(tabbar));
		assertEquals(20, rows(tabbar).size());
	}

	// ------------------------------------------------------------------------
	// helpers
	// ------------------------------------------------------------------------

	/** opens the portal's account form from the start screen. */
	private static Tabbar accountForm() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.tap(tabbar, "Mit Event Account anmelden");
		AppDriver.tap(tabbar, "Registrieren");
		AppDriver.loaded();
		return tabbar;
	}

	/** opens Anmeldung of the Herbst-Halbmarathon and logs in there, in the wizard's own login dialog. */
	private static Tabbar registration() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.event(tabbar, "Herbst-Halbmarathon", 25);
		AppDriver.click(tabbar.findViewById(R.id.button_eventdetail_anmeldung));
		AlertDialog login = AppDriver.dialog("EllaZo WebLogin", null);
		((EditText) login.findViewById(R.id.editText_mika_login_dialog_account)).setText("erika.sommer");
		((EditText) login.findViewById(R.id.editText_mika_login_dialog_password)).setText("sonnig7");
		AppDriver.press(login, "speichern");
		AppDriver.loaded();
		return tabbar;
	}

	/** holds the app's background work until released, so that the user acts while it is still under way. */
	private static List<Runnable> hold() {
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** lets the held background work run and waits until it is done. */
	private static void release(List<Runnable> held) {
		// Resets the executor first, so work started after the release runs normally.
		ShadowPausedAsyncTask.reset();
		for (Runnable r : held) {
			new Thread(r).start();
		}
		AppDriver.loaded();
	}

	/** chooses an entry of the choice field with this title. */
	private static void choose(Tabbar tabbar, String title, String label) {
		AppDriver.click(field(tabbar, title));
		AppDriver.pick(AppDriver.dialog(title, null), label);
	}

	/** the input of the form field with this title. */
	private static TextView field(Tabbar tabbar, String title) {
		View row = (View) AppDriver.inContent(tabbar, title).getParent();
		return (TextView) row.findViewById(R.id.editText_mika_textfield_field);
	}

	/** the wizard's "weiter". */
	private static void next(Tabbar tabbar) {
		submit(tabbar, "weiter");
	}

	/** the form's button (the title bar may show the same word). */
	private static void submit(Tabbar tabbar, String label) {
		// inContent avoids the title bar, which may show the same word.
		AppDriver.click(AppDriver.inContent(tabbar, label));
		AppDriver.loaded();
	}

	private static void type(Tabbar tabbar, int id, String text) {
		((EditText) tabbar.findViewById(id)).setText(text);
	}

	/** taps the list's "mehr..." footer. */
	private static void more(Tabbar tabbar) {
		ListView list = (ListView) tabbar.findViewById(R.id.listView_event_content);
		// The footer is the adapter's last item. Building it with no convert view gives a fresh
		// view.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals("mehr...", ((TextView) footer).getText().toString());
		AppDriver.click(footer);
		AppDriver.loaded();
	}

	/** opens the search bar if needed and searches with the keyboard's search key. */
	private static void search(Tabbar tabbar, String term) {
		// Only opened when hidden: a second click on the extra button closes the search and shows
		// all again.
		if (tabbar.findViewById(R.id.linearLayout_event_searchbar).getVisibility() != View.VISIBLE) {
			AppDriver.click(Tabbar.controller.getExtraButton());
			AppDriver.loaded();
		}
		EditText field = (EditText) tabbar.findViewById(R.id.editText_event_search);
		field.setText(term);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppDriver.loaded();
	}

	/** the first line of every row of the shown list. */
	private static List<String> rows(Tabbar tabbar) {
		ListView list = (ListView) tabbar.findViewById(R.id.listView_event_content);
		List<String> out = new ArrayList<String>();
		// Footers are in the adapter count but are not rows.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			out.add(line(tabbar, i, R.id.textView_event_content_row1));
		}
		return out;
	}

	private static String line(Tabbar tabbar, int row, int line) {
		ListView list = (ListView) tabbar.findViewById(R.id.listView_event_content);
		// Building the row from the adapter reads rows that are not on screen.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(line)).getText().toString();
	}
}
