package de.ellazo.activities.util.numdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import de.ellazo.R;

/**
 * Two-column number picker dialog whose title is formatted from both current values.
 */
public class TwoColNumberDialogDialog extends AlertDialog implements
		DialogInterface.OnClickListener, NumberPicker.OnChangedListener {
	
	/**
	 * The callback interface used to indicate the user is done choosing
	 * the numbers (they clicked on the save button).
	 */
	public interface OnNumbersSetListener {
		void onNumbersSet(int col1, int col2);
	}
	
	private static final String COL1 = "COL1";
	private static final String COL2 = "COL2";
	
	private final NumberPicker mPickerCol1;
	private final NumberPicker mPickerCol2;
	private final OnNumbersSetListener mCallBack;
	private String mFormatString;
	
	// The current value of each column
	private int mCurrentCol1;
	private int mCurrentCol2;
	
	/**
	 * @param context
	 * @param callBack
	 *            The callback the listener want to notify when the numbers are set
	 * @param col1
	 *            The first column initial value
	 * @param col2
	 *            The second column initial value
	 * @param range1
	 *            Minimum and maximum of the first column
	 * @param range2
	 *            Minimum and maximum of the second column
	 * @param formatString
	 *            The format string for the title, taking the two columns.
	 */
	public TwoColNumberDialogDialog(Context context,
			OnNumbersSetListener callBack, int col1, int col2, 
			int[] range1, int[] range2,
			String formatString) {
		this(context, R.style.MyTheme_MyDialog_MyAlert, callBack, col1, col2, range1, range2,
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
	 * @param formatString
	 *            The format string for the title, taking the two columns.
	 */
	private TwoColNumberDialogDialog(Context context, int theme,
			OnNumbersSetListener callBack, int col1, int col2, int[] range1, int[] range2,
			String formatString) {
		super(context, theme);
		
		mCallBack = callBack;
		mCurrentCol1 = col1;
		mCurrentCol2 = col2;
		mFormatString = formatString;
		
		// Safe to call before the pickers exist because it reads only the fields. For "%d min
		// %03d" with 2 and 7 the title is "2 min 007".
		updateTitle();
		
		// set the button to use in the dialog and set listeners for button actions.
		setButton(BUTTON_POSITIVE, "Speichern", this);
		// A null listener makes Abbrechen just dismiss, so no callback is made.
		setButton(BUTTON_NEGATIVE, "Abbrechen", (DialogInterface.OnClickListener) null);
		setIcon(R.drawable.ic_dialog_time);
		
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.layout_2_col_num_dialog,
				null);
		setView(view);
		mPickerCol1 = (NumberPicker) view
				.findViewById(R.id.numberPicker_col_1);
		mPickerCol2 = (NumberPicker) view
				.findViewById(R.id.numberPicker_col_2);
		
		// set range, initial value and listener of each picker
		mPickerCol1.setRange(range1[0], range1[1]);
		mPickerCol1.setCurrent(col1);
		mPickerCol1.setOnChangeListener(this);
		
		mPickerCol2.setFormatter(NumberPicker.THREE_DIGIT_FORMATTER);
		// range2 must hold at least two elements, min at index 0 and max at index 1.
		mPickerCol2.setRange(range2[0], range2[1]);
		mPickerCol2.setCurrent(col2);
		mPickerCol2.setOnChangeListener(this);
	}
	
	public void onClick(DialogInterface dialog, int which) {
		if (mCallBack != null) {
			// take the focus to ensure that the inputs have been
			// included will be retained
			mPickerCol1.clearFocus();
			mPickerCol2.clearFocus();
			// Reports the values tracked through onChanged, not values read back from the pickers.
			mCallBack.onNumbersSet(mCurrentCol1, mCurrentCol2);
		}
	}
	
	public void onChanged(NumberPicker picker, int oldVal, int newVal) {
		if (picker == mPickerCol1) {
			mCurrentCol1 = newVal;
		} else if (picker == mPickerCol2) {
			mCurrentCol2 = newVal;
		}
		updateTitle();
	}
	
	private void updateTitle() {
		setTitle(String.format(mFormatString, mCurrentCol1, mCurrentCol2));
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt(COL1, mCurrentCol1);
		state.putInt(COL2, mCurrentCol2);
		return state;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Fields are restored before the pickers so the pickers and title agree.
		mCurrentCol1 = savedInstanceState.getInt(COL1);
		mCurrentCol2 = savedInstanceState.getInt(COL2);
		mPickerCol1.setCurrent(mCurrentCol1);
		mPickerCol2.setCurrent(mCurrentCol2);
		updateTitle();
	}
}
