package de.ellazo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.ellazo.activities.SplashScreen;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.data.db.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as a phone would: launcher intent, install-time permissions,
 * a location, and the main looper turned while background work goes on.
 */
public final class AppDriver {

	/** the app of the phone set up last: Robolectric gives each test a new one. */
	private static Application installed;

	private AppDriver() {
	}

	/** what a phone gives an app of this target at install, and a GPS receiver with a fix. */
	public static void phone() {
		// The database reset must come before the app can open its helper.
		newPhone();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE);
		LocationManager lm = location();
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Only the network provider has a last known location. GPS is enabled but has no fix. The
		// time is now, so the fix does not look stale.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(52.5163);
		fix.setLongitude(13.3777);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
	}

	/** a new phone: Robolectric's new app of each test starts empty, but the app's static database helper outlives it. */
	private static void newPhone() {
		// Runs once per test: calling phone() again in the same test does not reset the database a
		// second time.
		if (installed == RuntimeEnvironment.getApplication()) {
			return;
		}
		try {
			// Found by field name; renaming DatabaseHelper's instance field makes every test fail
			// here.
			Field helper = DatabaseHelper.class.getDeclaredField("instance");
			helper.setAccessible(true);
			// The field is static, so the target object is null.
			helper.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		installed = RuntimeEnvironment.getApplication();
	}

	/** launches the app from the launcher and returns the tab bar once the splash screen hands on. */
	public static Tabbar start() {
		phone();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashScreen.class.getName());
		// setup brings the splash screen to resumed and visible.
		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		final Intent[] next = new Intent[1];
		// The splash screen may hand on after background work, so the looper is turned until it
		// starts an activity. getNextStartedActivity consumes that intent.
		waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		// Built from the splash screen's intent, so its extras carry over.
		return Robolectric.buildActivity(Tabbar.class, next[0]).setup().get();
	}

	/** the phone's location manager. */
	public static LocationManager location() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
	}

	/** turns the main looper until the condition holds, letting background threads work. */
	public static void waitFor(BooleanSupplier condition) {
		// 30 s of real time, not of the phone's clock.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// The looper is turned before each check, so a condition that already holds still sees
			// posted work run once.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// The real sleep lets background threads progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** turns the main looper once: what is due now runs. */
	public static void idle() {
		// Only tasks already due run; the phone's clock does not advance.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** lets a second pass on the phone's clock: timers, animations, fragment changes. */
	public static void settle() {
		settle(1);
	}

	/** lets the seconds pass on the phone's clock. */
	public static void settle(int seconds) {
		// Advances the phone's clock and runs everything that falls due until then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** lets half a second pass at a time until no progress dialog shows: requests and loads are done. */
	public static void loaded() {
		waitFor(() -> {
			// Each check advances the phone's clock by 0.5 s, so the 30 s real-time limit can
			// cover much more phone time. Having no progress dialog showing counts as loaded,
			// whether or not one was ever opened.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof ProgressDialog && d.isShowing()) {
					return false;
				}
			}
			return true;
		});
	}

	/** the texts of all shown TextViews (buttons included) under the view, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// isShown also checks the ancestors, so hidden subtrees are skipped whole.
		if (!v.isShown()) {
			return;
		}
		// Empty texts are skipped. EditTexts and Buttons count, since they are TextViews.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** the tab bar's content, below its title. */
	public static View content(Activity a) {
		return a.findViewById(R.id.frameLayout_tabbar_content);
	}

	/** the texts shown in the tab bar's content. */
	public static List<String> shown(Activity a) {
		return texts(content(a));
	}

	/** whether the tab bar's content shows all the texts. */
	public static boolean shows(Activity a, String... texts) {
		// Order and duplicates are ignored.
		return shown(a).containsAll(List.of(texts));
	}

	/** the tab bar's title. */
	public static String title(Activity a) {
		return text(a, R.id.textView_tabbar_title);
	}

	/** the text of the TextView with this id. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** the shown TextView with exactly this text, or its nearest clickable parent. */
	public static View withText(Activity a, String text) {
		// The whole window is searched, title bar included. The first match in depth-first order
		// wins.
		View v = find(a.getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("no view shows \"" + text + "\" in " + texts(a.getWindow().getDecorView()));
		}
		// Climbs to the nearest clickable ancestor. If none is clickable, the topmost view is
		// returned and click then fails.
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** the shown TextView with exactly this text in the tab bar's content (the title bar may show the same word). */
	public static TextView inContent(Activity a, String text) {
		View v = find(content(a), text);
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" in " + shown(a));
		}
		return (TextView) v;
	}

	private static View find(View v, String text) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** taps the view and lets the app react. */
	public static void click(View v) {
		// performClick returns false when the view has no click listener.
		if (!v.performClick()) {
			throw new AssertionError("not clickable: " + v);
		}
		idle();
	}

	/** taps the view that shows the text and lets a second pass. */
	public static void tap(Activity a, String text) {
		click(withText(a, text));
		settle();
	}

	/** opens the tab bar and taps the tab's button. */
	public static void tab(Tabbar tabbar, int button) {
		// The menu button must be clicked first so the tab buttons become reachable.
		click(tabbar.findViewById(R.id.imageButton_tabbar));
		click(tabbar.findViewById(button));
		settle();
	}

	/** presses Back and lets a second pass. */
	public static void back(Activity a) {
		a.onBackPressed();
		settle();
	}

	/** the list row showing the text, scrolled into view as a user would. */
	public static View row(ListView list, String text) {
		// Math.max(1, count) checks an empty list once before failing. Each selection is followed
		// by a settle, so a long list costs one phone second per row.
		for (int first = 0; first < Math.max(1, list.getCount()); first++) {
			list.setSelection(first);
			settle();
			for (int i = 0; i < list.getChildCount(); i++) {
				if (texts(list.getChildAt(i)).contains(text)) {
					return list.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no row \"" + text + "\" in " + texts(list));
	}

	/** taps the list row showing the text. */
	public static void tapRow(ListView list, String text) {
		View row = row(list, text);
		// getChildAt counts visible rows only, so the adapter position is the first visible
		// position plus the child index: first visible 5 and child 2 give 7.
		int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	/** waits for the shown alert dialog with this title and message (null: any). */
	public static AlertDialog dialog(String title, String message) {
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// ProgressDialog is an AlertDialog, so it is excluded explicitly. String.valueOf
				// turns a null title or message into "null".
				if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)
						&& (title == null || title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
						&& (message == null || message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) {
					found[0] = (AlertDialog) d;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** presses the dialog's button (DialogInterface.BUTTON_…) and lets a second pass. */
	public static void press(AlertDialog d, int button) {
		click(d.getButton(button));
		settle();
	}

	/** presses the dialog's button with this label and lets a second pass. */
	public static void press(AlertDialog d, String label) {
		// Buttons are checked in positive, negative, neutral order; the first with the label is
		// pressed.
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			Button b = d.getButton(which);
			if (b != null && b.getText().toString().equals(label)) {
				press(d, which);
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** taps the entry with this label in a list dialog. */
	public static void pick(AlertDialog d, String label) {
		List<CharSequence> items = List.of(shadowOf(d).getItems());
		if (!items.contains(label)) {
			throw new AssertionError("no entry " + label + " in " + items);
		}
		shadowOf(d).clickOnItem(items.indexOf(label));
		settle();
	}

	/** types the values into the columns of the shown number dialog and saves it. */
	public static void numbers(String... values) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		int[] columns = { R.id.numberPicker_col_1, R.id.numberPicker_col_2, R.id.numberPicker_col_3 };
		for (int i = 0; i < values.length; i++) {
			// Values fill the columns left to right; more than three values throws.
			EditText input = (EditText) dialog.findViewById(columns[i]).findViewById(R.id.timepicker_input);
			input.setText(values[i]);
			// The editor action makes the picker take the typed value before saving.
			input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/** installs an app that takes shared text, under this label. */
	public static void installShareApp(String pkg, String label) {
		ComponentName c = new ComponentName(pkg, pkg + ".Share");
		// The label is set on the activity info the package manager now holds.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c).nonLocalizedLabel = label;
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		try {
			f.addDataType("text/plain");
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** the share chooser's list of apps. */
	public static ListView apps(Dialog chooser) {
		// The list is the first child of the chooser's content view.
		return (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** taps the app with this label in the share chooser. */
	public static void share(Dialog chooser, String label) {
		tapRow(apps(chooser), label);
	}

	/** the asset the web view has loaded, which must be this one, as text. */
	public static String page(Activity a, int webview, String asset) {
		String url = shadowOf((WebView) a.findViewById(webview)).getLastLoadedUrl();
		if (!("file:///android_asset/" + asset).equals(url)) {
			throw new AssertionError("the web view shows " + url + ", not " + asset);
		}
		try (InputStream in = a.getAssets().open(asset)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** what the URL answers, as text. */
	public static String get(String url) {
		// This is a real network read outside the emulated phone.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** how many rows the app's provider answers for the URI. */
	public static int count(Uri uri) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** the day so many days from today, in the pattern. */
	public static String date(String pattern, int days) {
		// Midnight of that day in the device's zone. Month names follow the default locale: with
		// days 0, "yyyy" gives the current year.
		return new SimpleDateFormat(pattern).format(Date.from(LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant()));
	}

	/** opens the event's detail as a user would: Events tab, its year, its month, its row; waits for its text. */
	public static void event(Tabbar tabbar, String title, int days) {
		tab(tabbar, R.id.imageButton_menu_events);
		tap(tabbar, date("yyyy", days));
		ListView list = (ListView) tabbar.findViewById(R.id.listview_events);
		tapRow(list, date("MMMM", days));
		tapRow(list, title);
		// A non-empty description means the event detail has loaded.
		waitFor(() -> ((TextView) tabbar.findViewById(R.id.tv_eventdetail_description)).length() > 0);
		settle();
	}
}
