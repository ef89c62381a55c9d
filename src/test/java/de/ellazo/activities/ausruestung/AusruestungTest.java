package de.ellazo.activities.ausruestung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.ellazo.AppDriver;
import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AusruestungTest {

	/** the Ausrüstung tab shows its header, a button opening its link and parts opening nested screens. */
	@Test
	public void equipmentShowsHeaderButtonsAndNestedParts() {
		Tabbar tabbar = equipment();
		assertEquals("Ausrüstung", title(tabbar));
		assertEquals(R.drawable.ausruestung_ausruestung, headerImage(tabbar));
		assertTrue(text(tabbar, R.id.textView_ausruestung_header_text).contains("Mit passenden Schuhen und Kleidung"));
		assertTrue(shows(tabbar, "Zum Shop", "Laufschuhe", "Laufkleidung"));
		tap(tabbar, "Zum Shop");
		Intent view = shadowOf(tabbar).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://m.runner-store.example", view.getDataString());

		tap(tabbar, "Laufkleidung");
		assertEquals("Laufkleidung", title(tabbar));
		assertEquals(R.drawable.ausruestung_kleidung, headerImage(tabbar));
		tap(tabbar, "1. Schicht");
		assertEquals("1. Schicht", title(tabbar));
		assertEquals(R.drawable.ausruestung_1schicht, headerImage(tabbar));
		assertTrue(text(tabbar, R.id.textView_ausruestung_description).startsWith("Direkt auf der Haut."));
		back(tabbar);
		assertEquals("Laufkleidung", title(tabbar));
		assertTrue(shows(tabbar, "1. Schicht", "2. Schicht", "3. Schicht"));
	}

	/** an entry without buttons, description, header text or parts hides those parts. */
	@Test
	public void emptyPartsOfAnEntryAreHidden() {
		Tabbar tabbar = equipment();
		tap(tabbar, "Laufkleidung");
		assertEquals(View.INVISIBLE, tabbar.findViewById(R.id.linearLayout_ausruestung_buttons).getVisibility());
		assertEquals(View.GONE, tabbar.findViewById(R.id.textView_ausruestung_description).getVisibility());
		tap(tabbar, "3. Schicht");
		assertEquals(View.GONE, tabbar.findViewById(R.id.linearLayout_ausruestung_header).getVisibility());
		assertEquals(View.GONE, tabbar.findViewById(R.id.linearLayout_ausruestung_parts).getVisibility());
		assertTrue(text(tabbar, R.id.textView_ausruestung_description).startsWith("Eine d"));
	}

	/** starts the app and opens the Ausrüstung tab. */
	private static Tabbar equipment() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.click(tabbar.findViewById(R.id.imageButton_tabbar));
		AppDriver.click(tabbar.findViewById(R.id.imageButton_menu_ausruestung));
		settle();
		return tabbar;
	}

	private static int headerImage(Tabbar tabbar) {
		ImageView image = (ImageView) tabbar.findViewById(R.id.imageView_ausruestung_header_image);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static void tap(Tabbar tabbar, String text) {
		AppDriver.click(AppDriver.withText(tabbar, text));
		settle();
	}

	private static void back(Tabbar tabbar) {
		tabbar.onBackPressed();
		settle();
	}

	private static boolean shows(Tabbar tabbar, String... texts) {
		return AppDriver.texts(tabbar.findViewById(R.id.frameLayout_tabbar_content)).containsAll(List.of(texts));
	}

	private static String text(Tabbar tabbar, int id) {
		return ((TextView) tabbar.findViewById(id)).getText().toString();
	}

	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String title(Tabbar tabbar) {
		return ((TextView) tabbar.findViewById(R.id.textView_tabbar_title)).getText().toString();
	}
}
