package de.ellazo.activities.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.ellazo.AppDriver;
import de.ellazo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

		AppDriver.click(tabbar.findViewById(R.id.imageButton_tabbar));
		AppDriver.back(tabbar);
		assertEquals(View.INVISIBLE, tabbar.findViewById(R.id.tableLayout_tabbar).getVisibility());
		assertEquals("Mehr", AppDriver.title(tabbar));

		AppDriver.back(tabbar);
		assertEquals("Start", AppDriver.title(tabbar));
		assertTrue(tabbar.getSupportFragmentManager().findFragmentByTag("StartActivity").isVisible());
	}

	private static void tab(Tabbar tabbar, int button) {
		AppDriver.click(tabbar.findViewById(R.id.imageButton_tabbar));
		assertEquals(View.VISIBLE, tabbar.findViewById(R.id.tableLayout_tabbar).getVisibility());
		AppDriver.click(tabbar.findViewById(button));
		AppDriver.settle();
		assertEquals(View.INVISIBLE, tabbar.findViewById(R.id.tableLayout_tabbar).getVisibility());
	}
}
