/*
 * Shows events in an expandable list, with one group per Month of a chosen Year and one child row
 * per event in that month. The group list starts empty and is replaced only by setSelectedYear,
 * which takes the months of the matching Year from the application. addEvent and clear change the
 * application's store and leave the shown groups and the list view as they are. Child rows reuse
 * views through a holder and decode each event's thumbnail bytes into its icon.
 */
package de.ellazo.data.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.EllaZoApplication;
import de.ellazo.data.Event;
import de.ellazo.data.Month;
import de.ellazo.data.Year;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class ExpandableEventsListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Starts empty, so every count is zero until setSelectedYear finds a matching year.
	 */
	private List<Month> groups;
	private EllaZoApplication application;

	public ExpandableEventsListAdapter(Context ctx, EllaZoApplication app) {
		context = ctx;
		application = app;
		inflater = LayoutInflater.from(context);
		groups = new ArrayList<Month>();
	}

	/**
	 * Only adds to the application's store; groups and the list view are not refreshed here.
	 */
	public void addEvent(Event event) {
		application.addEvent(event);
	}

	/**
	 * Scans every year without stopping; if several match, the last one wins, and if none match
	 * the previous groups stay.
	 */
	public void setSelectedYear(int selYear) {
		ArrayList<Year> allYears = application.getYears();
		for (int i = 0; i < allYears.size(); i++) {
			Year year = allYears.get(i);
			if (year.equalsToYear(selYear)) {
				// Holds the list getMonths returns, then invalidates so the view rebuilds from it.
				groups = year.getMonths();
				notifyDataSetInvalidated();
			}
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Clears the application's events only; the months already shown stay until setSelectedYear
	 * runs again.
	 */
	public void clear() {
		application.clearEvents();
	}

	@Override
	public boolean isEmpty() {
		return groups.isEmpty();
	}

	@Override
	public Event getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getEvent(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions within the group.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		Event child = getChild(groupPosition, childPosition);

		ChildViewHolder holder;

		if (convertView == null) {
			// Inflated without a parent; the holder stored as the tag lets recycled rows skip
			// findViewById.
			convertView = inflater.inflate(R.layout.layout_events_table_child,
					null);
			holder = new ChildViewHolder();

			holder.eventname = (TextView) convertView
					.findViewById(R.id.tv_events_table_child_eventname);
			holder.eventdate = (TextView) convertView
					.findViewById(R.id.tv_events_table_child_eventdate);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.image_events_table_child);
			holder.progressbar = (ProgressBar) convertView
					.findViewById(R.id.progressBar_events_table_child);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		// The last child gets its own background, and both branches always set one, so a recycled
		// row never keeps the wrong background.
		if (isLastChild) {
			Drawable bg_table_child = context.getResources().getDrawable(
					R.drawable.bg_table_child_last_white);
			convertView.setBackgroundDrawable(bg_table_child);
		} else {
			Drawable bg_table_child = context.getResources().getDrawable(
					R.drawable.bg_table_child);
			convertView.setBackgroundDrawable(bg_table_child);
		}

		holder.eventname.setText(child.getTitle());
		holder.eventdate.setText(child.getDateFormated());

		// Always hidden here, whatever the recycled row showed before.
		holder.progressbar.setVisibility(View.GONE);

		Drawable drw = null;
		byte[] image = child.getThumbnail();
		// Null or empty thumbnails leave drw null.
		if (image != null && image.length > 0) {
			ByteArrayInputStream is = new ByteArrayInputStream(image);
			drw = Drawable.createFromStream(is, child.getTitle());
		}

		// Set even when null, so a recycled view drops the previous event's icon when this event
		// has no decodable image.
		if (drw != null) {
			drw.setBounds(0, 0, drw.getIntrinsicWidth(), drw
					.getIntrinsicHeight());
		}
		holder.icon.setImageDrawable(drw);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Out-of-range positions and null months count as zero children instead of throwing.
		if (groupPosition < groups.size() && groups.get(groupPosition) != null) {
			return groups.get(groupPosition).getEvents().size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		View resultView = null;

		Object obj = getGroup(groupPosition);

		// A null entry in the month list is drawn as a separator row instead of a month header.
		if (obj == null) {
			// Show the seperator
			resultView = inflater.inflate(
					R.layout.layout_events_table_group_seperator, null);
		} else {

			if (obj instanceof Month) {
				// A fresh header is inflated on every call and convertView is ignored, because
				// expanded and collapsed headers use different layouts.
				if (isExpanded) {
					convertView = inflater.inflate(
							R.layout.layout_events_table_group_selected, null);
				} else {
					convertView = inflater.inflate(
							R.layout.layout_events_table_group_unselected, null);
				}

				TextView textView = (TextView) convertView
						.findViewById(R.id.tv_events_table_group);
				// The name is set only if the inflated layout holds that TextView.
				if (textView != null) {
					textView.setText(((Month) obj).getName());
				}
			}
			resultView = convertView;

		}

		return resultView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private static class ChildViewHolder {
		public TextView eventname;
		public TextView eventdate;
		public ImageView icon;
		public ProgressBar progressbar;
	}

}
