package de.ellazo.activities.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import de.ellazo.AppDriver;
import de.ellazo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TabbarShopAndRatingTest {

	/** the shop button in the tab bar opens the shop's web page. */
	@Test
	public void shopButtonOpensWebPage() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.tab(tabbar, R.id.imageButton_menu_shop);
		Intent shop = shadowOf(tabbar).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("http://m.runner-store.example", shop.getDataString());
	}

	/** the fifth launch asks for a rating; Ja opens the market page and it is not asked again. */
	@Test
	public void fifthLaunchAsksForRatingJaOpensMarket() {
		// launches one to four count up without asking; only the fifth shows the prompt.
		for (int i = 1; i < 5; i++) {
			AppDriver.start();
			assertFalse(asked());
		}
		Tabbar tabbar = AppDriver.start();
		assertTrue(asked());
		AppDriver.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(tabbar).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=de.ellazo", market.getDataString());
		// after Ja no later launch asks, not even the tenth, which asks after Später.
		for (int i = 6; i <= 10; i++) {
			AppDriver.start();
			assertFalse(asked());
		}
	}

	/** Später asks again five launches on, Nein ends it; a new version asks again on its fifth launch. */
	@Test
	public void laterAsksAgainNoEndsNewVersionCountsAnew() {
		for (int i = 1; i <= 15; i++) {
			AppDriver.start();
			// Später on the fifth launch asks again on the tenth; Nein there keeps launches 11 to
			// 15 silent.
			assertEquals("launch " + i, i == 5 || i == 10, asked());
			if (i == 5) {
				AppDriver.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
			} else if (i == 10) {
				AppDriver.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
			}
		}
		// a new version name makes the next launches count from one again.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.1";
		for (int i = 1; i <= 5; i++) {
			AppDriver.start();
			assertEquals("launch " + i + " of 1.1", i == 5, asked());
		}
	}

	/** whether the launch shows the rating prompt. */
	private static boolean asked() {
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// the latest dialog may be one answered on an earlier launch, so only a showing one with
		// the rating title counts.
		return prompt != null && prompt.isShowing() && "Streckenwerk Laufsport bewerten".equals(shadowOf(prompt).getTitle());
	}
}
