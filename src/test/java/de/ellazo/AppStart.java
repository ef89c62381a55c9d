package de.ellazo;

import de.ellazo.activities.tabbar.Tabbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under its host, Robolectric (not part of the plain test run):
 * mvn -q test -Dtest=AppStart
 * It launches the splash screen as a phone would, waits until it hands on to the tab bar, and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		// The driver waits for the splash screen to hand on, so what is printed is the tab bar's
		// first screen.
		Tabbar tabbar = AppDriver.start();
		System.out.println("Titel: " + AppDriver.title(tabbar));
		for (String text : AppDriver.shown(tabbar)) {
			System.out.println("  " + text);
		}
	}
}
