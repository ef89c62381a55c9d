/*
 * Feeds an expandable list from cursors, with one group per row of a caller-supplied cursor that
 * must carry t_id and week_no columns. Each group is labelled "N. Woche" and styled as expanded or
 * collapsed. getChildrenCursor queries the training step provider for that plan's steps in that
 * week, through Activity.managedQuery so the activity manages the child cursors. Child rows show
 * the step number, title, a finished mark and, once a step is finished, a feeling icon.
 */
package de.ellazo.data.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.data.db.TrainingStepItem;

public class ExpandableTrainingsListAdapter extends CursorTreeAdapter {

	/**
	 * Kept as an Activity because managedQuery needs one; the overridden methods' own "context"
	 * parameters shadow it, hence this.context.
	 */
	private Activity context;

	public ExpandableTrainingsListAdapter(Cursor cursor, Activity context) {
		super(cursor, context);
		this.context = context;
	}

	public ExpandableTrainingsListAdapter(Cursor cursor, Activity context,
			boolean autoRequery) {
		super(cursor, context, autoRequery);
		this.context = context;
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor,
			boolean isExpanded, ViewGroup parent) {
		
		LayoutInflater infalInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView;
		
		// The layout is chosen only when the view is created; bindGroupView restyles it each time,
		// so a reused view still shows the current state.
		if(isExpanded){
		convertView = infalInflater.inflate(R.layout.layout_events_table_group_selected, null);
		}
		else{
			convertView = infalInflater.inflate(R.layout.layout_events_table_group_unselected, null);		
		}
		
		return convertView;
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor,
			boolean isExpanded) {
		// Week 3, for example, is labelled "3. Woche".
		int week = cursor.getInt(cursor.getColumnIndex("week_no"));
		String group = String.format("%d. Woche", week);

		LinearLayout layout = (LinearLayout) view.findViewById(R.id.LinearLayout01);

		TextView text = (TextView) view
				.findViewById(R.id.tv_events_table_group);

		ImageView imageView = (ImageView) view
				.findViewById(R.id.image_events_table_group);

		text.setText(group);

		// Expanded headers get the orange background, white text and the "pfeil_hoch" arrow;
		// collapsed ones get the white background, orange text and "pfeil_runter".
		if (isExpanded) {
			layout.setBackgroundDrawable(this.context.getResources().getDrawable(
					R.drawable.bg_table_groups_expanded_orange));
			text.setTextColor(this.context.getResources().getColor(R.color.white));
			imageView.setImageDrawable(this.context.getResources().getDrawable(
					R.drawable.pfeil_hoch));
		} else {
			layout.setBackgroundDrawable(this.context.getResources().getDrawable(
					R.drawable.bg_table_groups_collapsed_white));
			text.setTextColor(this.context.getResources().getColor(R.color.orange));
			imageView.setImageDrawable(this.context.getResources().getDrawable(
					R.drawable.pfeil_runter));
		}

	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// Reads the plan and week from the group row; the group cursor must include both columns.
		long training = groupCursor.getLong(groupCursor
				.getColumnIndex("t_id"));
		int week = groupCursor.getInt(groupCursor.getColumnIndex("week_no"));

		// Plan 4, week 2, for example, gives {"4", "2"} for the two placeholders.
		String args[] = { String.valueOf(training), String.valueOf(week) };

		// Includes _id, which CursorTreeAdapter needs, plus the columns bindChildView reads; every
		// name is in the provider's projection map.
		String projection[] = { "_id",
				"sort",
				"title",
				"feeling",
				"isFinished"};

		// Goes through the list URI, so the provider adds no grouping and the steps come back in
		// the order given here.
		return context.managedQuery(TrainingStepItem.CONTENT_URI,
				projection,
				"t_id = ? AND week_no = ?", args,
				"week_no ASC, sort ASC");

	}

	@Override
	protected View newChildView(Context context, Cursor cursor,
			boolean isLastChild, ViewGroup parent) {

		// handle view here to avoid findViewById in bindView(...)
		LayoutInflater infalInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = infalInflater.inflate(
				R.layout.layout_training_table_child, null);

		// The holder stored as the tag is what bindChildView reads back, so every child view must
		// come from this method.
		ChildViewHolder holder = new ChildViewHolder();

		holder.title = (TextView) convertView
				.findViewById(R.id.tv_training_table_child_title);
		holder.subtitle = (TextView) convertView
				.findViewById(R.id.tv_training_table_child_subtitle);
		holder.feeling_icon = (ImageView) convertView
				.findViewById(R.id.imageView_training_step_feeling);
		holder.next_icon = (ImageView) convertView
				.findViewById(R.id.imageView_training_step_next);

		convertView.setTag(holder);

		return convertView;
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor,
			boolean isLastChild) {

		// These columns come from the projection in getChildrenCursor, so the two must stay in
		// step.
		int order = cursor.getInt(cursor
				.getColumnIndex("sort"));
		String name = cursor.getString(cursor
				.getColumnIndex("title"));
		int feeling = cursor.getInt(cursor
				.getColumnIndex("feeling"));
		int isFinished = cursor.getInt(cursor
				.getColumnIndex("isFinished"));

		ChildViewHolder holder = (ChildViewHolder) view.getTag();

		// Sort value 2, for example, shows as "2. Trainingseinheit", with the step title below it.
		holder.title.setText(String.format("%d. Trainingseinheit", order));
		holder.subtitle.setText(name);

		if (isLastChild) {
			Drawable bg_table_child = this.context.getResources().getDrawable(
					R.drawable.bg_table_child_last_white);
			view.setBackgroundDrawable(bg_table_child);
		} else {
			Drawable bg_table_child = this.context.getResources().getDrawable(
					R.drawable.bg_table_child);
			view.setBackgroundDrawable(bg_table_child);
		}

		// Only a value of exactly 1 counts as finished; anything else shows the forward arrow and
		// hides the feeling icon.
		if (isFinished == 1) {
			holder.next_icon.setImageDrawable(this.context.getResources()
					.getDrawable(R.drawable.ok_green));
			// Feelings 1 to 3 pick s1 to s3; any other value leaves the icon's current drawable
			// unchanged, but still visible.
			switch (feeling) {
			case 1:
				holder.feeling_icon.setImageDrawable(this.context
						.getResources().getDrawable(R.drawable.s1));
				break;
			case 2:
				holder.feeling_icon.setImageDrawable(this.context
						.getResources().getDrawable(R.drawable.s2));
				break;
			case 3:
				holder.feeling_icon.setImageDrawable(this.context
						.getResources().getDrawable(R.drawable.s3));
				break;
			}
			holder.feeling_icon.setVisibility(View.VISIBLE);
		} else {
			holder.next_icon.setImageDrawable(this.context.getResources()
					.getDrawable(R.drawable.pfeil_rechts));
			holder.feeling_icon.setVisibility(View.GONE);
		}
	}

	private static class ChildViewHolder {
		public TextView title;
		public TextView subtitle;
		public ImageView feeling_icon;
		public ImageView next_icon;
	}

}
