package de.ellazo.activities.mehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import de.ellazo.AppDriver;
import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

	/** the account row opens the login, Lob & Kritik a mail, rate and shop app their market pages. */
	@Test
	public void rowsOpenAccountMailAndMarket() {
		Tabbar tabbar = openMore();
		AppDriver.click(AppDriver.withText(tabbar, "Event Account"));
		settle();
		assertEquals("Event Account", title(tabbar));
		tabbar.onBackPressed();
		settle();

		AppDriver.click(AppDriver.withText(tabbar, "Lob & Kritik"));
		Intent chooser = shadowOf(tabbar).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("service@shop.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("EllaZo Android Laufsport Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		AppDriver.click(AppDriver.withText(tabbar, "App bewerten"));
		assertEquals("market://details?id=de.ellazo", shadowOf(tabbar).getNextStartedActivity().getDataString());
		AppDriver.click(tabbar.findViewById(R.id.imageView_more_shoppingapp));
		assertEquals("market://details?id=com.ellazo.shop.ellazo", shadowOf(tabbar).getNextStartedActivity().getDataString());
	}

	/** Über EllaZo, Impressum, AGB and Datenschutz show their pages from the app's assets. */
	@Test
	public void aboutAndLegalPagesShowTheirAssets() throws Exception {
		Tabbar tabbar = openMore();
		AppDriver.click(AppDriver.withText(tabbar, "Über EllaZo"));
		settle();
		assertEquals("Über EllaZo", title(tabbar));
		assertPage(tabbar, R.id.webview_about_header, "about_header.html", "Über EllaZo Laufsport");
		assertPage(tabbar, R.id.webview_about_content, "about_content.html", "Trainingspläne");
		tabbar.onBackPressed();
		settle();

		String[][] pages = { { "Impressum", "impressum.html", "Impressum" }, { "AGB", "agb.html", "Geschäftsbedingungen" },
				{ "Datenschutz", "datenschutz.html", "Datenschutz" } };
		for (String[] page : pages) {
			AppDriver.click(AppDriver.withText(tabbar, page[0]));
			settle();
			assertEquals(page[0], title(tabbar));
			assertPage(tabbar, R.id.webview_content, page[1], page[2]);
			tabbar.onBackPressed();
			settle();
		}
	}

	/** App weiterempfehlen shares the short link: mail gets it, Facebook posts it; it leads to the market page. */
	@Test
	public void recommendSharesShortLink() throws Exception {
		installShareApp("de.example.post", "Mail");
		installShareApp("de.example.fb", "Facebook");
		Tabbar tabbar = openMore();
		AppDriver.click(AppDriver.withText(tabbar, "App weiterempfehlen"));
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertEquals("App weiterempfehlen", AppDriver.texts(chooser.getWindow().getDecorView()).get(0));

		pick(chooser, "Mail");
		String text = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		String shortUrl = text.substring(text.lastIndexOf('\n') + 1);
		assertTrue(shortUrl.startsWith(System.getProperty("ellazo.tinyurl")));
		HttpURLConnection c = (HttpURLConnection) new URL(shortUrl).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(301, c.getResponseCode());
		assertEquals("https://market.android.com/details?id=de.ellazo", c.getHeaderField("Location"));

		pick(chooser, "Facebook");
		final String feed = System.getProperty("facebook.graph") + "me/feed?access_token=t";
		AppDriver.waitFor(() -> shortUrl.equals(postedLink(feed)));
	}

	/** without a connection App weiterempfehlen says so instead of sharing. */
	@Test
	public void recommendOfflineSaysNoConnection() {
		Tabbar tabbar = openMore();
		shadowOf((ConnectivityManager) tabbar.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppDriver.click(AppDriver.withText(tabbar, "App weiterempfehlen"));
		assertEquals("Keine Verbindung", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private static Tabbar openMore() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.click(tabbar.findViewById(R.id.imageButton_tabbar));
		AppDriver.click(tabbar.findViewById(R.id.imageButton_menu_mehr));
		settle();
		return tabbar;
	}

	/** the web view loads the asset, and the asset holds the text. */
	private static void assertPage(Tabbar tabbar, int webview, String asset, String text) throws Exception {
		assertEquals("file:///android_asset/" + asset, shadowOf((WebView) tabbar.findViewById(webview)).getLastLoadedUrl());
		try (InputStream in = tabbar.getAssets().open(asset)) {
			assertTrue(asset, new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(text));
		}
	}

	/** an app that takes shared text, under this label. */
	private static void installShareApp(String pkg, String label) throws Exception {
		ComponentName c = new ComponentName(pkg, pkg + ".Share");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c).nonLocalizedLabel = label;
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		f.addDataType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
	}

	/** taps the app with this label in the share chooser. */
	private static void pick(Dialog chooser, String label) {
		ListView apps = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < apps.getChildCount(); i++) {
			if (AppDriver.texts(apps.getChildAt(i)).contains(label)) {
				apps.performItemClick(apps.getChildAt(i), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no app " + label);
	}

	/** the link in the attachment of the newest post, or null. */
	private static String postedLink(String feed) {
		try {
			JSONObject post = new JSONObject(get(feed)).getJSONArray("data").optJSONObject(0);
			return post == null ? null : new JSONObject(post.getString("attachment")).getString("href");
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	private static String get(String url) {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String title(Tabbar tabbar) {
		return ((TextView) tabbar.findViewById(R.id.textView_tabbar_title)).getText().toString();
	}

	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
