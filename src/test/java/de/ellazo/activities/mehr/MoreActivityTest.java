/*
 * Robolectric tests for the More tab, each started through openMore, which launches the app and
 * switches to that tab. They check that the rows open the account screen, a feedback mail chooser,
 * market pages and asset pages, and that "App weiterempfehlen" works both online and offline. The
 * recommend test queues async tasks in a list instead of running them, checks that no dialog
 * appears yet, then runs the tasks on plain threads and polls for the chooser. The shortened link
 * is resolved against the server named by the ellazo.tinyurl property, and the Facebook post is
 * read back from the feed under facebook.graph.
 */
package de.ellazo.activities.mehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

	/** the account row opens the login, Lob & Kritik a mail, rate and shop app their market pages. */
	@Test
	public void rowsOpenAccountMailAndMarket() {
		Tabbar tabbar = openMore();
		AppDriver.tap(tabbar, "Event Account");
		assertEquals("Event Account", AppDriver.title(tabbar));
		AppDriver.back(tabbar);

		AppDriver.tap(tabbar, "Lob & Kritik");
		Intent chooser = shadowOf(tabbar).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent is wrapped inside the chooser intent as EXTRA_INTENT, so it is unpacked
		// before its fields are checked.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("service@shop.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("EllaZo Android Laufsport Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		AppDriver.tap(tabbar, "App bewerten");
		assertEquals("market://details?id=de.ellazo", shadowOf(tabbar).getNextStartedActivity().getDataString());
		// The shop app image has no text to tap, so it is clicked by its view id.
		AppDriver.click(tabbar.findViewById(R.id.imageView_more_shoppingapp));
		assertEquals("market://details?id=com.ellazo.shop.ellazo", shadowOf(tabbar).getNextStartedActivity().getDataString());
	}

	/** Über EllaZo, Impressum, AGB and Datenschutz show their pages from the app's assets. */
	@Test
	public void aboutAndLegalPagesShowTheirAssets() {
		Tabbar tabbar = openMore();
		AppDriver.tap(tabbar, "Über EllaZo");
		assertEquals("Über EllaZo", AppDriver.title(tabbar));
		assertTrue(AppDriver.page(tabbar, R.id.webview_about_header, "about_header.html").contains("Über EllaZo Laufsport"));
		assertTrue(AppDriver.page(tabbar, R.id.webview_about_content, "about_content.html").contains("Trainingspläne"));
		AppDriver.back(tabbar);

		// Each entry holds the row label (also the expected title), the asset file, and a word
		// that file must contain.
		String[][] pages = { { "Impressum", "impressum.html", "Impressum" }, { "AGB", "agb.html", "Geschäftsbedingungen" },
				{ "Datenschutz", "datenschutz.html", "Datenschutz" } };
		for (String[] page : pages) {
			AppDriver.tap(tabbar, page[0]);
			assertEquals(page[0], AppDriver.title(tabbar));
			// The asset name is the assertion message, so a failure names the page.
			assertTrue(page[1], AppDriver.page(tabbar, R.id.webview_content, page[1]).contains(page[2]));
			AppDriver.back(tabbar);
		}
	}

	/**
	 * App weiterempfehlen shortens the link in the background (the screen answers meanwhile) and shares it: mail gets
	 * it, Facebook posts it; it leads to the market page.
	 */
	@Test
	public void recommendSharesShortLink() throws Exception {
		AppDriver.installShareApp("de.example.post", "Mail");
		AppDriver.installShareApp("de.example.fb", "Facebook");
		Tabbar tabbar = openMore();
		List<Runnable> background = new ArrayList<Runnable>();
		// Tasks are collected instead of run, so the screen is checked while shortening is still
		// pending.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		AppDriver.tap(tabbar, "App weiterempfehlen");
		assertNull(ShadowDialog.getLatestDialog());
		// Each held task runs on its own thread, and the chooser is then awaited by polling.
		for (Runnable r : background) {
			new Thread(r).start();
		}
		AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertEquals("App weiterempfehlen", AppDriver.texts(chooser.getWindow().getDecorView()).get(0));

		AppDriver.share(chooser, "Mail");
		String text = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		// The short link is the last line of the mail text.
		String shortUrl = text.substring(text.lastIndexOf('\n') + 1);
		assertTrue(shortUrl.startsWith(System.getProperty("ellazo.tinyurl")));
		HttpURLConnection c = (HttpURLConnection) new URL(shortUrl).openConnection();
		// Redirects are not followed, so the 301 status and its Location header can be checked
		// directly.
		c.setInstanceFollowRedirects(false);
		assertEquals(301, c.getResponseCode());
		assertEquals("https://market.android.com/details?id=de.ellazo", c.getHeaderField("Location"));

		AppDriver.share(chooser, "Facebook");
		final String feed = System.getProperty("facebook.graph") + "me/feed?access_token=t";
		// The Facebook post happens asynchronously, so the feed is polled until its newest
		// attachment link equals the short link.
		AppDriver.waitFor(() -> shortUrl.equals(postedLink(feed)));
	}

	/** without a connection App weiterempfehlen says so instead of sharing. */
	@Test
	public void recommendOfflineSaysNoConnection() {
		Tabbar tabbar = openMore();
		// A null active network makes the app see no connection.
		shadowOf((ConnectivityManager) tabbar.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppDriver.tap(tabbar, "App weiterempfehlen");
		assertEquals("Keine Verbindung", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private static Tabbar openMore() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.tab(tabbar, R.id.imageButton_menu_mehr);
		return tabbar;
	}

	/** the link in the attachment of the newest post, or null. */
	private static String postedLink(String feed) {
		try {
			// optJSONObject returns null while the feed is still empty, so postedLink yields null
			// and the polling continues. The attachment is itself a JSON string and is parsed
			// again.
			JSONObject post = new JSONObject(AppDriver.get(feed)).getJSONArray("data").optJSONObject(0);
			return post == null ? null : new JSONObject(post.getString("attachment")).getString("href");
		} catch (JSONException e) {
			// postedLink is called inside a waitFor lambda, so the checked JSONException is
			// rethrown as an unchecked failure.
			throw new AssertionError(e);
		}
	}
}
