/*
 * Robolectric tests that launch the app through the splash screen and drive the tab bar, checking
 * its title, its visible fragment and the texts shown while tabs switch, Back is pressed and the
 * activity is recreated. The local tab helper opens the bar, clicks one of its buttons and checks
 * the bar hides again; the local start helper returns the activity controller so a test can call
 * recreate on it.
 */
package de.ellazo.activities.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import de.ellazo.AppDriver;
import de.ellazo.R;
import de.ellazo.activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TabbarTest {

	/** the launcher shows the splash screen, which hands on to the tab bar on its Start screen. */
	@Test
	public void appStartsOnStartScreen() {
		Tabbar tabbar = AppDriver.start();
		assertEquals("Start", AppDriver.title(tabbar));
		assertTrue(tabbar.getSupportFragmentManager().findFragmentByTag("StartActivity").isVisible());
		assertTrue(AppDriver.shown(tabbar).contains("Training starten"));
	}

	/** tabs replace the content; Back first closes an open bar, then returns to Start. */
	@Test
	public void tabsSwitchAndBackReturns() {
		Tabbar tabbar = AppDriver.start();
		tab(tabbar, R.id.imageButton_menu_training);
		assertEquals("Training", AppDriver.title(tabbar));
		assertTrue(tabbar.getSupportFragmentManager().findFragmentByTag("TrainingActivity").isVisible());

		tab(tabbar, R.id.imageButton_menu_mehr);
		assertEquals("Mehr", AppDriver.title(tabbar));
		assertTrue(AppDriver.shown(tabbar).contains("Impressum"));

		// the bar is opened here so the first Back has an open bar to close; the asserts below
		// check it hides while the title stays Mehr.
		AppDriver.click(tabbar.findViewById(R.id.imageButton_tabbar));
		AppDriver.back(tabbar);
		assertEquals(View.INVISIBLE, tabbar.findViewById(R.id.tableLayout_tabbar).getVisibility());
		assertEquals("Mehr", AppDriver.title(tabbar));

		AppDriver.back(tabbar);
		assertEquals("Start", AppDriver.title(tabbar));
		assertTrue(tabbar.getSupportFragmentManager().findFragmentByTag("StartActivity").isVisible());
	}

	/** turned while on Mehr: one Start screen below, the title stays, Back returns to Start. */
	@Test
	public void turnedTabbarKeepsItsScreens() {
		ActivityController<Tabbar> turned = start();
		tab(turned.get(), R.id.imageButton_menu_mehr);
		// recreate destroys and rebuilds the activity from its saved state, as a screen turn does.
		Tabbar tabbar = turned.recreate().get();
		AppDriver.settle();
		assertEquals("Mehr", AppDriver.title(tabbar));
		assertTrue(AppDriver.shown(tabbar).contains("Impressum"));

		AppDriver.back(tabbar);
		assertEquals("Start", AppDriver.title(tabbar));
		// exactly one "Training starten" shows that the rebuilt activity did not stack a second
		// Start screen below Mehr.
		assertEquals(1, AppDriver.shown(tabbar).stream().filter("Training starten"::equals).count());
	}

	/** as AppDriver.start, keeping the tab bar's controller to turn it. */
	private static ActivityController<Tabbar> start() {
		AppDriver.phone();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashScreen.class.getName());
		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		// a one-element array, because the lambda may only capture effectively final locals but
		// must hand back the intent it finds.
		final Intent[] next = new Intent[1];
		// polls until the splash screen has started its next activity; that intent then builds the
		// tab bar.
		AppDriver.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(Tabbar.class, next[0]).setup();
	}

	private static void tab(Tabbar tabbar, int button) {
		AppDriver.click(tabbar.findViewById(R.id.imageButton_tabbar));
		// the bar must be open before the tab button can be clicked.
		assertEquals(View.VISIBLE, tabbar.findViewById(R.id.tableLayout_tabbar).getVisibility());
		AppDriver.click(tabbar.findViewById(button));
		AppDriver.settle();
		assertEquals(View.INVISIBLE, tabbar.findViewById(R.id.tableLayout_tabbar).getVisibility());
	}
}
