package de.ellazo.activities.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.ellazo.AppDriver;
import de.ellazo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TabbarTest {

	/** the launcher shows the splash screen, which hands on to the tab bar on its Start screen. */
	@Test
	public void appStartsOnStartScreen() {
		Tabbar tabbar = AppDriver.start();
		assertEquals("Start", title(tabbar));
		assertTrue(tabbar.getSupportFragmentManager().findFragmentByTag("StartActivity").isVisible());
		assertTrue(AppDriver.texts(content(tabbar)).contains("Training starten"));
	}

	/** tabs replace the content; Back first closes an open bar, then returns to Start. */
	@Test
	public void tabsSwitchAndBackReturns() {
		Tabbar tabbar = AppDriver.start();
		tab(tabbar, R.id.imageButton_menu_training);
		assertEquals("Training", title(tabbar));
		assertTrue(tabbar.getSupportFragmentManager().findFragmentByTag("TrainingActivity").isVisible());

		tab(tabbar, R.id.imageButton_menu_mehr);
		assertEquals("Mehr", title(tabbar));
		assertTrue(AppDriver.texts(content(tabbar)).contains("Impressum"));

		AppDriver.click(tabbar.findViewById(R.id.imageButton_tabbar));
		tabbar.onBackPressed();
		settle();
		assertEquals(View.INVISIBLE, tabbar.findViewById(R.id.tableLayout_tabbar).getVisibility());
		assertEquals("Mehr", title(tabbar));

		tabbar.onBackPressed();
		settle();
		assertEquals("Start", title(tabbar));
		assertTrue(tabbar.getSupportFragmentManager().findFragmentByTag("StartActivity").isVisible());
	}

	private static void tab(Tabbar tabbar, int button) {
		AppDriver.click(tabbar.findViewById(R.id.imageButton_tabbar));
		assertEquals(View.VISIBLE, tabbar.findViewById(R.id.tableLayout_tabbar).getVisibility());
		AppDriver.click(tabbar.findViewById(button));
		settle();
		assertEquals(View.INVISIBLE, tabbar.findViewById(R.id.tableLayout_tabbar).getVisibility());
	}

	/** lets animations and fragment transactions finish. */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String title(Tabbar tabbar) {
		return ((TextView) tabbar.findViewById(R.id.textView_tabbar_title)).getText().toString();
	}

	private static View content(Tabbar tabbar) {
		return tabbar.findViewById(R.id.frameLayout_tabbar_content);
	}
}
