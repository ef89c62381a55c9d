package de.ellazo.data.utils;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.data.Result;

/**
 * Flat list of race results showing place and name, then net time, start number, age group and
 * country.
 */
public class ResultsListAdapter extends ParticipationsListAdapter {

	public ResultsListAdapter(Context c) {
		super(c);
	}

	@Override
	protected void bindView(LinearLayout view, Result res) {
		TextView text1 = (TextView) view
				.findViewById(R.id.textView_event_content_row1);
		TextView text2 = (TextView) view
				.findViewById(R.id.textView_event_content_row2);

		// Example: "12. Muster, Max"
		text1.setText(String.format("%d. %s, %s", res.getPlace(),
				res.getLastname(), res.getFirstname()));

		// Example: "Zeit: 01:02:03, Startnr.: 456, AK: M35, Land: GER"; a start number of 0
		// means none.
		StringBuilder info = new StringBuilder();
		info.append(String.format("Zeit: %s",
				getFT(res.getFinishTimeNetSeconds())));
		// Negative start numbers are left out as well, not only 0.
		if (res.getStartNo() > 0) {
			info.append(String.format(", Startnr.: %d", res.getStartNo()));
		}
		if (isSet(res.getAgeGroup())) {
			info.append(String.format(", AK: %s", res.getAgeGroup()));
		}
		// The country holds the JSON "nationality" (see EventResults).
		if (isSet(res.getAddressCountry())) {
			info.append(String.format(", Land: %s", res.getAddressCountry()));
		}
		text2.setText(info.toString());
	}

	/**
	 * A value stored as the literal text "null" is treated like a missing one.
	 */
	private boolean isSet(String value) {
		// The null check must come first. The comparison ignores case, so "NULL" and "Null" also
		// count as missing.
		return value != null && value.length() > 0
				&& !value.equalsIgnoreCase("null");
	}

	/**
	 * @param time seconds
	 * @return the time as hh:mm:ss
	 */
	private String getFT(long time) {
		// For example, 3723 seconds gives 1 hour, then 123 left gives 2 minutes and 3 seconds, so
		// "01:02:03". Hours do not wrap at 24: 90000 gives "25:00:00".
		long hours = time / 3600;
		time = time % 3600;
		long minutes = time / 60;
		long seconds = time % 60;

		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}
}
