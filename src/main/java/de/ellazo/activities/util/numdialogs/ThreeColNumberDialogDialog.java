package de.ellazo.activities.util.numdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import de.ellazo.R;

/**
 * Three-column number picker dialog. Every column is shown with two digits, and the title is
 * formatted from all three values.
 */
public class ThreeColNumberDialogDialog extends AlertDialog implements
		DialogInterface.OnClickListener, NumberPicker.OnChangedListener {
	
	/**
	 * The callback interface used to indicate the user is done Modifying
	 *
	 */
	public interface OnNumbersSetListener {
		void onNumbersSet(int col1, int col2, int col3);
	}
	
	private static final String COL1 = "COL1";
	private static final String COL2 = "COL2";
	private static final String COL3 = "COL3";
	
	private final NumberPicker mPickerCol1;
	private final NumberPicker mPickerCol2;
	private final NumberPicker mPickerCol3;
	private final OnNumbersSetListener mCallBack;
	private String mFormatString;
	
	// The current value of each column
	private int mCurrentCol1;
	private int mCurrentCol2;
	private int mCurrentCol3;
	
	/**
	 * @param context
	 * @param callBack
	 *            The callback the listener want to notify when the numbers are set
	 * @param col1
	 *            The first column initial value
	 * @param col2
	 *            The second column initial value
	 * @param col3
	 *            The third column initial value
	 * @param range1
	 *            Minimum and maximum of the first column
	 * @param range2
	 *            Minimum and maximum of the second column
	 * @param range3
	 *            Minimum and maximum of the third column
	 * @param formatString
	 *            The format string for the title, taking the three columns.
	 */
	public ThreeColNumberDialogDialog(Context context,
			OnNumbersSetListener callBack, int col1, int col2, int col3,
			int[] range1, int[] range2, int[] range3,
			String formatString) {
		this(context, R.style.MyTheme_MyDialog_MyAlert, callBack, col1, col2, col3, range1, range2,range3,
				formatString);
	}
	
	/**
	 * @param context
	 * @param theme
	 *            the theme to apply to this dialog
	 * @param callBack
	 *            How do the parent know number changes (via the
	 *            OnNumbersSetListener interface)
	 * @param col1
	 *            The first column initial opening
	 * @param col2
	 *            Second column initial opening
	 * @param col3
	 *            Third column initial opening
	 * @param formatString
	 *            The format string for the title, taking the three columns.
	 */
	private ThreeColNumberDialogDialog(Context context, int theme,
			OnNumbersSetListener callBack, int col1, int col2, int col3,
			int[] range1, int[] range2, int[] range3, String formatString) {
		super(context, theme);
		
		mCallBack = callBack;
		mCurrentCol1 = col1;
		mCurrentCol2 = col2;
		mCurrentCol3 = col3;
		mFormatString = formatString;
		
		// Uses only the fields, so it can run before the pickers exist. For "%02d:%02d:%02d" with
		// 1, 5, 9 the title is "01:05:09".
		updateTitle();
		
		// set the button to use in the dialog and set listeners for button actions.
		setButton(BUTTON_POSITIVE, "Speichern", this);
		// A null listener means Abbrechen only dismisses the dialog without calling back.
		setButton(BUTTON_NEGATIVE, "Abbrechen", (DialogInterface.OnClickListener) null);
		setIcon(R.drawable.ic_dialog_time);
		
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.layout_3_col_num_dialog,
				null);
		setView(view);
		mPickerCol1 = (NumberPicker) view
				.findViewById(R.id.numberPicker_col_1);
		mPickerCol2 = (NumberPicker) view
				.findViewById(R.id.numberPicker_col_2);
		mPickerCol3 = (NumberPicker) view
				.findViewById(R.id.numberPicker_col_3);
		
		// set format, range, initial value and listener of each picker
		mPickerCol1.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		// Each range array needs at least two elements, min at index 0 and max at index 1.
		// Otherwise an ArrayIndexOutOfBoundsException is thrown.
		mPickerCol1.setRange(range1[0], range1[1]);
		// Set the range before the current value so the value is placed within the new bounds.
		mPickerCol1.setCurrent(col1);
		mPickerCol1.setOnChangeListener(this);
		
		mPickerCol2.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		mPickerCol2.setRange(range2[0], range2[1]);
		mPickerCol2.setCurrent(col2);
		mPickerCol2.setOnChangeListener(this);
		
		mPickerCol3.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		mPickerCol3.setRange(range3[0], range3[1]);
		mPickerCol3.setCurrent(col3);
		mPickerCol3.setOnChangeListener(this);
	}
	
	public void onClick(DialogInterface dialog, int which) {
		if (mCallBack != null) {
			// take the focus to ensure that the inputs have been
			// included will be retained
			mPickerCol1.clearFocus();
			mPickerCol2.clearFocus();
			mPickerCol3.clearFocus();
			// The fields, not the pickers, are reported. They hold the latest value from each
			// picker because onChanged updates them.
			mCallBack.onNumbersSet(mCurrentCol1, mCurrentCol2, mCurrentCol3);
		}
	}
	
	/**
	 * The mCurrentCol fields track the current values after any change, and
	 * the title follows them.
	 */
	public void onChanged(NumberPicker picker, int oldVal, int newVal) {
		if (picker == mPickerCol1) {
			mCurrentCol1 = newVal;
		} else if (picker == mPickerCol2) {
			mCurrentCol2 = newVal;
		} else if (picker == mPickerCol3) {
			mCurrentCol3 = newVal;
		}
		updateTitle();
	}
	
	private void updateTitle() {
		setTitle(String.format(mFormatString, mCurrentCol1, mCurrentCol2, mCurrentCol3));
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		// Saved under fixed keys, so one instance state holds one dialog's columns.
		state.putInt(COL1, mCurrentCol1);
		state.putInt(COL2, mCurrentCol2);
		state.putInt(COL3, mCurrentCol3);
		return state;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore the fields first, then push them into the pickers, then refresh the title from
		// the same values.
		mCurrentCol1 = savedInstanceState.getInt(COL1);
		mCurrentCol2 = savedInstanceState.getInt(COL2);
		mCurrentCol3 = savedInstanceState.getInt(COL3);
		mPickerCol1.setCurrent(mCurrentCol1);
		mPickerCol2.setCurrent(mCurrentCol2);
		mPickerCol3.setCurrent(mCurrentCol3);
		updateTitle();
	}
}
