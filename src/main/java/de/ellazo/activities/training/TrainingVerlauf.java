/*
 * Lists finished runs from the tracking content provider, oldest first, and lets the user open one
 * or add a run by hand. initializeUI wires a ListView to a cursor adapter built from a managed
 * query. Each row shows distance and duration as its title and the finish date as its subtitle. A
 * row click reads the tracking id and its step id from the cursor and pushes TrackingResult with
 * both; the add link pushes ManTracking1.
 */
package de.ellazo.activities.training;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.activities.tracking.ManTracking1;
import de.ellazo.activities.tracking.TrackingResult;
import de.ellazo.data.db.TrackingItem;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Training Verlauf
 */
public class TrainingVerlauf extends Fragment {
	public static final String ID = TrainingVerlauf.class.getSimpleName();
	public static final String TITLE = "Lauf Historie";

	private View mainview;

	private ListView verlaeufe;

	public static TrainingVerlauf newInstance() {
		TrainingVerlauf f = new TrainingVerlauf();
		Bundle args = new Bundle();
		args.putString("id", ID);
		args.putString("title", TITLE);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainview = inflater.inflate(R.layout.layout_training_verlauf,
				container, false);

		initializeUI();

		return mainview;
	}

	private View findViewById(int id) {
		return mainview.findViewById(id);
	}

	private void initializeUI() {
		verlaeufe = (ListView) findViewById(R.id.listView_training_verlauf);
		verlaeufe.setAdapter(getAdapter());
		verlaeufe.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem of a cursor adapter returns its cursor moved to the given row, so the
				// columns read below belong to the clicked run.
				Object obj = getAdapter().getItem(position);
				if (obj instanceof Cursor) {
					Cursor c = (Cursor) obj;

					long trackingid = c.getLong(c
							.getColumnIndex("_id"));
					long stepid = c.getLong(c
							.getColumnIndex("TRAININGSTEP_ID"));

					Fragment fragment = TrackingResult.newInstance();
					fragment.getArguments().putLong("trackingid", trackingid);
					fragment.getArguments().putLong("stepid", stepid);
					Tabbar.controller.replaceFragmentOnStack(fragment
							.getArguments().getString("title"), fragment
							.getArguments().getString("id"), fragment, true);
				}
			}
		});

		TextView add = (TextView) findViewById(R.id.textView_tracking_add_manuell);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Fragment fragment = ManTracking1.newInstance();
				Tabbar.controller.replaceFragmentOnStack(fragment.getArguments()
						.getString("title"),
						fragment.getArguments().getString("id"), fragment,
						true);
			}
		});
	}

	/**
	 * managedQuery ties the cursor to the activity lifecycle. Each call runs a new query over the
	 * "/finished" path of the tracking items, sorted by finish_date ascending.
	 */
	private ListAdapter getAdapter() {
		String[] PROJECTION = new String[] { "_id",
				"TRAININGSTEP_ID", "dauer",
				"distanz", "finish_date", };

		Cursor cursor = getActivity().managedQuery(
				Uri.parse("content://de.ellazo.trackingprovider/"
						+ TrackingItem.CONTENT_URI_PATH + "/finished"),
				PROJECTION, null, null, "finish_date ASC");

		// Layout id 0 is passed because newView is overridden and inflates the row layout itself.
		return new VerlaufListAdapter(getActivity(), 0, cursor);
	}

	public class VerlaufListAdapter extends ResourceCursorAdapter {

		public VerlaufListAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.layout_training_verlauf_child,
					parent, false);
			// The holder keeps both TextViews on the row, so bindView need not search for them
			// again when rows are reused.
			ViewHolder tag = new ViewHolder();
			tag.tv_title = (TextView) v
					.findViewById(R.id.tv_training_table_child_title);
			tag.tv_subtitle = (TextView) v
					.findViewById(R.id.tv_training_table_child_subtitle);
			v.setTag(tag);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			long dauer = cursor.getLong(cursor
					.getColumnIndex("dauer"));
			long distanz = cursor.getLong(cursor
					.getColumnIndex("distanz"));
			long date = cursor.getLong(cursor
					.getColumnIndex("finish_date"));

			// Each text view is filled only if it was found in the row layout.
			if (holder.tv_title != null) {
				Time time = new Time(Time.TIMEZONE_UTC);
				// dauer is in seconds. Time.set takes milliseconds and splits the value into UTC
				// clock fields, which are the duration's hours, minutes and seconds.
				time.set(dauer * 1000);

				// Splits the distance in meters into kilometers and remaining meters. For example,
				// 12345 gives km 12 and meter 345, shown as "12,345 km"; kilometers wrap at 1000.
				int meter = (int) distanz % 1000;
				int km = ((int) (distanz - meter) / 1000) % 1000;

				// Continuing the example, a dauer of 3725 seconds shows as 01:02:05 h.
				holder.tv_title.setText(String.format(
						"%d,%03d km | %02d:%02d:%02d h", km, meter,
						time.hour, time.minute, time.second));
			}
			if (holder.tv_subtitle != null) {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"EEEE, dd. MMMM yyyy");
				// finish_date is used as milliseconds. The pattern gives the weekday, day, month
				// name and year in the default locale.
				holder.tv_subtitle.setText(formatter.format(new Date(date)));
			}
		}
	}

	private class ViewHolder {
		public TextView tv_title;
		public TextView tv_subtitle;
	}
}
