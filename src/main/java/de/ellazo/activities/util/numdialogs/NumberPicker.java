package de.ellazo.activities.util.numdialogs;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.R;

/**
 * A vertical picker for one number: a button to count up, a text field to type the value and a
 * button to count down. The buttons step by one and wrap around at the ends of the range; holding
 * a button repeats the step.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener, View.OnFocusChangeListener {

	/**
	 * The callback interface used to indicate the number value has been changed.
	 */
	public interface OnChangedListener {
		/**
		 * oldVal is the value before the change. setCurrent and setRange never call this.
		 */
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	/**
	 * Turns the value into the text shown in the input field.
	 */
	public interface Formatter {
		String toString(int value);
	}

	/**
	 * Shows the value with at least two digits, e.g. 7 as "07".
	 */
	public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		public String toString(int value) {
			return String.format("%02d", value);
		}
	};

	/**
	 * Shows the value with at least three digits, e.g. 50 as "050".
	 */
	public static final Formatter THREE_DIGIT_FORMATTER = new Formatter() {
		public String toString(int value) {
			return String.format("%03d", value);
		}
	};

	// milliseconds between two steps while a button is held down
	private static final long REPEAT_SPEED = 300;

	/**
	 * Bound to the thread that builds the picker, so the repeated steps run on the UI thread.
	 */
	private final Handler mHandler;
	private final EditText mText;
	private final ImageButton mIncrementButton;
	private final ImageButton mDecrementButton;

	private Formatter mFormatter;
	private OnChangedListener mListener;

	/**
	 * mStart to mEnd is an inclusive range. Both are 0 until setRange is called.
	 */
	private int mStart;
	private int mEnd;
	private int mCurrent;

	// which direction the long press repeats in
	private boolean mIncrement;
	/**
	 * At most one of mIncrement and mDecrement is true; stopRepeat clears both.
	 */
	private boolean mDecrement;

	/**
	 * Steps once and schedules itself again as long as a button is held down.
	 */
	private final Runnable mRunnable = new Runnable() {
		public void run() {
			if (mIncrement) {
				changeCurrent(mCurrent + 1);
				mHandler.postDelayed(this, REPEAT_SPEED);
			} else if (mDecrement) {
				changeCurrent(mCurrent - 1);
				mHandler.postDelayed(this, REPEAT_SPEED);
			}
		}
	};

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout has a merge root, so its three views become children of this picker.
		inflater.inflate(R.layout.number_picker, this, true);

		mHandler = new Handler();

		// Lifting the finger or leaving the button ends a repeating long press.
		final View.OnTouchListener stopRepeat = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					stopRepeat();
				}
				// not consumed, so the button still handles click and long press itself
				return false;
			}
		};

		mIncrementButton = (ImageButton) findViewById(R.id.increment);
		mIncrementButton.setOnClickListener(this);
		mIncrementButton.setOnLongClickListener(this);
		mIncrementButton.setOnTouchListener(stopRepeat);

		mDecrementButton = (ImageButton) findViewById(R.id.decrement);
		mDecrementButton.setOnClickListener(this);
		mDecrementButton.setOnLongClickListener(this);
		mDecrementButton.setOnTouchListener(stopRepeat);

		mText = (EditText) findViewById(R.id.timepicker_input);
		// A typed value is taken over when the field loses the focus ...
		mText.setOnFocusChangeListener(this);
		// ... or when the keyboard's done action is pressed.
		mText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					validateInput();
				}
				// not consumed, so the keyboard is still closed as usual
				return false;
			}
		});

		// Shows the initial 0 before any range is set.
		updateView();
	}

	public void setOnChangeListener(OnChangedListener listener) {
		// With a null listener, changes are made without any callback.
		mListener = listener;
	}

	/**
	 * @param formatter
	 *            how the value is shown; null shows the plain number
	 */
	public void setFormatter(Formatter formatter) {
		mFormatter = formatter;
		updateView();
	}

	/**
	 * Sets the smallest and the largest value; the current value becomes start.
	 */
	public void setRange(int start, int end) {
		// Neither the new range nor the reset to start calls the listener.
		mStart = start;
		mEnd = end;
		mCurrent = start;
		updateView();
	}

	/**
	 * Shows the given value without calling the listener.
	 */
	public void setCurrent(int current) {
		// The value is not checked against the range.
		mCurrent = current;
		updateView();
	}

	public void onClick(View v) {
		// a value typed before the click is taken over first, so the step starts from it
		validateInput();
		if (v == mIncrementButton) {
			changeCurrent(mCurrent + 1);
		} else if (v == mDecrementButton) {
			changeCurrent(mCurrent - 1);
		}
	}

	public boolean onLongClick(View v) {
		// a typed value is taken over before the repeating starts
		validateInput();

		if (v == mIncrementButton) {
			mIncrement = true;
			mDecrement = false;
		} else if (v == mDecrementButton) {
			mIncrement = false;
			mDecrement = true;
		}
		// Removing it first keeps a second long press from running two repeat loops at once.
		mHandler.removeCallbacks(mRunnable);
		mHandler.post(mRunnable);
		// Returning true consumes the long press, so no click follows it and the first step is not
		// doubled.
		return true;
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			validateInput();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// a closed dialog must not keep stepping
		stopRepeat();
		super.onDetachedFromWindow();
	}

	private void stopRepeat() {
		mIncrement = false;
		mDecrement = false;
		mHandler.removeCallbacks(mRunnable);
	}

	/**
	 * Sets a new value and tells the listener. Values past the end of the range wrap around to
	 * the other end, e.g. one above end gives start.
	 */
	private void changeCurrent(int current) {
		// E.g. with range 1..12, 13 becomes 1 and 0 becomes 12.
		if (current > mEnd) {
			current = mStart;
		} else if (current < mStart) {
			current = mEnd;
		}
		final int previous = mCurrent;
		mCurrent = current;
		updateView();
		// This is called even when wrapping leaves the value as it was, e.g. with a range of one
		// value.
		if (mListener != null) {
			mListener.onChanged(this, previous, mCurrent);
		}
	}

	/**
	 * Takes over the typed text. A number outside the range is set to the nearest end of it; an
	 * empty or unreadable text just shows the current value again.
	 */
	private void validateInput() {
		final String str = mText.getText().toString();
		int value;
		try {
			// trim allows surrounding spaces, and "+5" parses too. Empty or blank text fails.
			value = Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			updateView();
			return;
		}

		// Typed values are clamped, not wrapped like the buttons. E.g. with range 1..12, "30"
		// becomes 12 and "-4" becomes 1.
		value = Math.max(mStart, Math.min(mEnd, value));
		if (value != mCurrent) {
			changeCurrent(value);
		} else {
			// e.g. "7" typed while showing "07" is shown formatted again
			updateView();
		}
	}

	private void updateView() {
		final String text = formatNumber(mCurrent);
		// Only a differing text is set, so taking over an unchanged value does not touch the
		// cursor.
		if (!text.equals(mText.getText().toString())) {
			mText.setText(text);
			// The cursor goes to the end, so typing continues after the shown number.
			mText.setSelection(mText.getText().length());
		}
	}

	private String formatNumber(int value) {
		return (mFormatter != null) ? mFormatter.toString(value) : String.valueOf(value);
	}
}
