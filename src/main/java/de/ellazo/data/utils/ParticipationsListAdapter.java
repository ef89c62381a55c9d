/*
 * Holds Result entries in an in-memory list and shows each as a row with the person's name and
 * birth year, plus the city when one is set. Callers fill it with addItem and empty it with reset,
 * and each change notifies the list view.
 */
package de.ellazo.data.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.data.Result;

import java.util.ArrayList;

public class ParticipationsListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Owned by the adapter and changed only by addItem and reset, each of which notifies the view.
	 */
	private ArrayList<Result> results;

	public ParticipationsListAdapter(Context c) {
		context = c;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		results = new ArrayList<Result>();
	}

	public void addItem(Result res) {
		results.add(res);
		notifyDataSetChanged();
	}

	public void reset() {
		results.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the ListView ask isEnabled per row, which BaseAdapter answers with true.
		return false;
	}

	@Override
	public Result getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout result;

		// Every row uses one layout, so any recycled view can be rebound as it is.
		if (convertView != null) {
			result = (LinearLayout) convertView;
		} else {
			result = createView(parent);
		}

		bindView(result, results.get(position));

		return result;
	}

	private LinearLayout createView(ViewGroup parent) {
		// Passing the parent with attach false gives the row the parent's layout params without
		// adding it to the parent.
		return (LinearLayout) inflater.inflate(
				R.layout.layout_event_lists_row, parent, false);
	}

	protected void bindView(LinearLayout view, Result res) {
		TextView text1 = (TextView) view
				.findViewById(R.id.textView_event_content_row1);
		TextView text2 = (TextView) view
				.findViewById(R.id.textView_event_content_row2);

		text1.setText(String.format("%s, %s", res.getLastname(),
				res.getFirstname()));
		// A null city or the literal text "null" in any case counts as missing, so birth year 1980
		// shows as "Jahrgang: 1980" with no "Ort" part.
		if (res.getAddressCity() == null || res.getAddressCity().equalsIgnoreCase("null")) {
			text2.setText(String.format("Jahrgang: %d", res.getBirthYear()));
		} else {
			text2.setText(String.format("Jahrgang: %d, Ort: %s",
					res.getBirthYear(), res.getAddressCity()));
		}
	}
}
