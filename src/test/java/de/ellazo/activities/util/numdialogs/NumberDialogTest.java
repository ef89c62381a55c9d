package de.ellazo.activities.util.numdialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.ellazo.AppDriver;
import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The number dialogs, as the manual run (Training → Lauf Historie → Lauf manuell eintragen) uses them. */
@RunWith(RobolectricTestRunner.class)
public class NumberDialogTest {

	private static final int[] COLS = {R.id.numberPicker_col_1, R.id.numberPicker_col_2, R.id.numberPicker_col_3};

	/** two and three columns; steps and typed values are reported by Speichern, not by Abbrechen. */
	@Test
	public void dialogsReportTheirNumbersOnSpeichern() {
		Tabbar tabbar = manualRun();
		AlertDialog dialog = open(tabbar, R.id.linearLayout_tracking_man_distanz);
		assertEquals("0,000 km", shadowOf(dialog).getTitle());
		assertNull(dialog.findViewById(R.id.numberPicker_col_3));
		step(dialog, 0, R.id.increment);
		step(dialog, 0, R.id.increment);
		type(dialog, 1, "250");
		assertEquals("2,000 km", shadowOf(dialog).getTitle());
		AppDriver.press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppDriver.shown(tabbar).contains("2,250 km"));

		dialog = open(tabbar, R.id.linearLayout_tracking_man_dauer);
		assertEquals("00:00:00 h", shadowOf(dialog).getTitle());
		step(dialog, 0, R.id.decrement);
		step(dialog, 1, R.id.increment);
		type(dialog, 2, "7");
		assertEquals("23:01:00 h", shadowOf(dialog).getTitle());
		AppDriver.press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("23:01:07 h", AppDriver.text(tabbar, R.id.textView_tracking_man_dauer));

		dialog = open(tabbar, R.id.linearLayout_tracking_man_distanz);
		assertEquals("2,250 km", shadowOf(dialog).getTitle());
		step(dialog, 0, R.id.increment);
		type(dialog, 1, "9");
		AppDriver.press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("2,250 km", AppDriver.text(tabbar, R.id.textView_tracking_man_distanz));
	}

	/** steps wrap at the range ends, typed values are held to the range, an empty one keeps the value, a held button repeats. */
	@Test
	public void pickersWrapClampAndRepeat() {
		Tabbar tabbar = manualRun();
		AlertDialog dialog = open(tabbar, R.id.linearLayout_tracking_man_distanz);
		type(dialog, 0, "100");
		type(dialog, 1, "1500");
		assertEquals("100,000 km", shadowOf(dialog).getTitle());
		step(dialog, 0, R.id.increment);
		AppDriver.press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("0,999 km", AppDriver.text(tabbar, R.id.textView_tracking_man_distanz));

		dialog = open(tabbar, R.id.linearLayout_tracking_man_distanz);
		type(dialog, 1, "");
		step(dialog, 1, R.id.decrement);
		assertEquals("0,998 km", shadowOf(dialog).getTitle());

		View up = dialog.findViewById(COLS[0]).findViewById(R.id.increment);
		up.performLongClick();
		AppDriver.settle();
		long now = SystemClock.uptimeMillis();
		up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		AppDriver.settle(2);
		assertEquals("4,998 km", shadowOf(dialog).getTitle());
		AppDriver.press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("4,998 km", AppDriver.text(tabbar, R.id.textView_tracking_man_distanz));
	}

	/** starts the app and opens the manual run's first screen. */
	private static Tabbar manualRun() {
		Tabbar tabbar = AppDriver.start();
		AppDriver.tab(tabbar, R.id.imageButton_menu_training);
		AppDriver.tap(tabbar, "Lauf Historie");
		AppDriver.tap(tabbar, "Lauf manuell eintragen");
		return tabbar;
	}

	private static AlertDialog open(Tabbar tabbar, int row) {
		AppDriver.click(tabbar.findViewById(row));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** taps the up or down button of a column. */
	private static void step(AlertDialog dialog, int col, int button) {
		AppDriver.click(dialog.findViewById(COLS[col]).findViewById(button));
	}

	/** types into a column's field; the picker takes the text when the field loses the focus. */
	private static void type(AlertDialog dialog, int col, String value) {
		TextView input = (TextView) dialog.findViewById(COLS[col]).findViewById(R.id.timepicker_input);
		assertTrue(input.requestFocus());
		input.setText(value);
	}
}
