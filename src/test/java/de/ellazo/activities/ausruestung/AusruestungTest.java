/*
 * Drives the equipment tab the way a user would, through AppDriver, and checks what each screen
 * shows: its title, its header picture, its texts, which parts are hidden and which intent a
 * button starts. Each test starts the app and opens the tab through equipment(). headerImage()
 * turns the header's ImageView into the drawable resource id it was made from, so pictures can be
 * compared with R.drawable ids.
 */
package de.ellazo.activities.ausruestung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import de.ellazo.AppDriver;
import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AusruestungTest {

	/** the Ausrüstung tab shows its header, a button opening its link and parts opening nested screens. */
	@Test
	public void equipmentShowsHeaderButtonsAndNestedParts() {
		Tabbar tabbar = equipment();
		assertEquals("Ausrüstung", AppDriver.title(tabbar));
		assertEquals(R.drawable.ausruestung_ausruestung, headerImage(tabbar));
		assertTrue(AppDriver.text(tabbar, R.id.textView_ausruestung_header_text).contains("Mit passenden Schuhen und Kleidung"));
		assertTrue(AppDriver.shows(tabbar, "Zum Shop", "Laufschuhe", "Laufkleidung"));
		AppDriver.tap(tabbar, "Zum Shop");
		// Robolectric opens no browser, so the Intent the tap started is read from the activity's
		// shadow.
		Intent view = shadowOf(tabbar).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://m.runner-store.example", view.getDataString());

		// Tapping a part replaces the screen in place, so the title and header now belong to the
		// nested entry.
		AppDriver.tap(tabbar, "Laufkleidung");
		assertEquals("Laufkleidung", AppDriver.title(tabbar));
		assertEquals(R.drawable.ausruestung_kleidung, headerImage(tabbar));
		AppDriver.tap(tabbar, "1. Schicht");
		assertEquals("1. Schicht", AppDriver.title(tabbar));
		assertEquals(R.drawable.ausruestung_1schicht, headerImage(tabbar));
		assertTrue(AppDriver.text(tabbar, R.id.textView_ausruestung_description).startsWith("Direkt auf der Haut."));
		// Back pops only the innermost screen, so the parent "Laufkleidung" returns with its three
		// parts.
		AppDriver.back(tabbar);
		assertEquals("Laufkleidung", AppDriver.title(tabbar));
		assertTrue(AppDriver.shows(tabbar, "1. Schicht", "2. Schicht", "3. Schicht"));
	}

	/** an entry without buttons, description, header text or parts hides those parts. */
	@Test
	public void emptyPartsOfAnEntryAreHidden() {
		Tabbar tabbar = equipment();
		AppDriver.tap(tabbar, "Laufkleidung");
		// The button row is INVISIBLE, which keeps its space, while the missing description is
		// GONE and leaves none.
		assertEquals(View.INVISIBLE, tabbar.findViewById(R.id.linearLayout_ausruestung_buttons).getVisibility());
		assertEquals(View.GONE, tabbar.findViewById(R.id.textView_ausruestung_description).getVisibility());
		// "3. Schicht" has neither header text nor parts, so both of those layouts are GONE.
		AppDriver.tap(tabbar, "3. Schicht");
		assertEquals(View.GONE, tabbar.findViewById(R.id.linearLayout_ausruestung_header).getVisibility());
		assertEquals(View.GONE, tabbar.findViewById(R.id.linearLayout_ausruestung_parts).getVisibility());
		assertTrue(AppDriver.text(tabbar, R.id.textView_ausruestung_description).startsWith("Eine d"));
	}

	/** starts the app and opens the Ausrüstung tab. */
	private static Tabbar equipment() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.tab(tabbar, R.id.imageButton_menu_ausruestung);
		return tabbar;
	}

	private static int headerImage(Tabbar tabbar) {
		ImageView image = (ImageView) tabbar.findViewById(R.id.imageView_ausruestung_header_image);
		// getCreatedFromResId gives the resource id the drawable was loaded from.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}
