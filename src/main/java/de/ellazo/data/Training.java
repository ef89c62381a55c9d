/*
 * Wraps one row of the training table, reached through TrainingItem.CONTENT_URI, together with the
 * training steps linked to it by the t_id column. startNewTraining inserts the row and imports
 * steps from a CSV asset, getTraining loads it, and save updates or re-inserts it. delete removes
 * the steps before the row, while getAllSteps, getNextStep and getPercent read the steps through
 * TrainingStepItem.CONTENT_URI.
 */
package de.ellazo.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.ellazo.data.db.TrainingItem;
import de.ellazo.data.db.TrainingStepItem;
import de.ellazo.data.training.TrainingsPlan;
import de.ellazo.utils.training.CSVImporter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

public class Training {
	private long id;
	private String title;
	private Date date_start;
	private Date date_pause;
	private Date date_end;
	private int isStarted;
	private int isActive;
	private int isFinished;
	private String typeid;

	public Training() {
	}

	/**
	 * Returns null when no row matches. Every stored date, including 0, becomes a non-null Date,
	 * so a loaded training can be saved straight away.
	 */
	public static Training getTraining(long id, Context c) {
		Training ret = null;
		// Training laden
		Uri feedUri = ContentUris.withAppendedId(TrainingItem.CONTENT_URI, id);
		Cursor cursor = c.getContentResolver().query(feedUri, null, null, null, null);
		if (cursor.moveToFirst()) {
			ret = new Training();
			long rowid = cursor.getLong(cursor.getColumnIndex("_id"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			long date_start = cursor.getLong(cursor.getColumnIndex("date_start"));
			long date_pause = cursor.getLong(cursor.getColumnIndex("date_pause"));
			long date_end = cursor.getLong(cursor.getColumnIndex("date_end"));
			int started = cursor.getInt(cursor.getColumnIndex("isStarted"));
			int active = cursor.getInt(cursor.getColumnIndex("isActive"));
			int finished = cursor.getInt(cursor.getColumnIndex("isFinished"));
			// The column is named typ but fills the typeid field, which is reached through
			// getTypeID.
			String typ = cursor.getString(cursor.getColumnIndex("typ"));

			ret.id = rowid;
			ret.title = title;
			ret.date_start = new Date(date_start);
			ret.date_pause = new Date(date_pause);
			ret.date_end = new Date(date_end);
			ret.isActive = active;
			ret.isStarted = started;
			ret.isFinished = finished;
			ret.typeid = typ;
		}
		cursor.close();
		return ret;
	}

	/**
	 * The row is inserted before the steps are imported so the CSV steps can be tied to its new
	 * id. An unreadable plan file is ignored, leaving a training without steps. The returned
	 * object holds only title, id and type, so its dates are null until set.
	 */
	public static Training startNewTraining(TrainingsPlan plan, Context c) {
		ContentValues values = new ContentValues();
		values.put("title", plan.getName());
		values.put("date_start", 0);
		values.put("date_pause", 0);
		values.put("date_end", 0);
		values.put("isStarted", 0);
		values.put("isActive", 0);
		values.put("isFinished", 0);
		values.put("typ", plan.getTypeID());

		Uri uri = c.getContentResolver().insert(TrainingItem.CONTENT_URI, values);

		long id = Long.valueOf(uri.getLastPathSegment()).longValue();

		Training ret = new Training();
		ret.setTitle(plan.getName());
		ret.setTypeID(plan.getTypeID());
		ret.id = id;
		try {
			InputStream inputStream = c.getResources().getAssets().open(plan.getFilename());
			CSVImporter.importCSVFile(inputStream, id, c);
		} catch (IOException e) {

		}

		return ret;
	}

	/**
	 * All three dates must be non-null, because getTime() is called on each. A training from
	 * startNewTraining needs its dates set before it is saved.
	 */
	public void save(Context c) {
		ContentValues values = new ContentValues();
		values.put("title", this.getTitle());
		values.put("date_start", this.getDate_start().getTime());
		values.put("date_pause", this.getDate_pause().getTime());
		values.put("date_end", this.getDate_end().getTime());
		values.put("isStarted", this.getIsStarted());
		values.put("isActive", this.getIsActive());
		values.put("isFinished", this.getIsFinished());
		values.put("typ", this.getTypeID());

		// The row is matched by _id. When nothing matches, the values are inserted as a new row
		// and this object adopts the new id.
		int rows = c.getContentResolver().update(TrainingItem.CONTENT_URI, values, "_id = ?", new String[] { String.valueOf(this.getID()) });
		if (rows == 0) {
			Uri uri = c.getContentResolver().insert(TrainingItem.CONTENT_URI, values);
			id = Long.valueOf(uri.getLastPathSegment()).longValue();
		}
	}

	public void delete(Context c) {
		// Steps are deleted before the training row, so no step is left with a t_id whose training
		// no longer exists.
		c.getContentResolver().delete(TrainingStepItem.CONTENT_URI, "t_id = ?", new String[] { String.valueOf(this.getID()) });
		c.getContentResolver().delete(TrainingItem.CONTENT_URI, "_id = ?", new String[] { String.valueOf(this.getID()) });
	}

	/**
	 * Runs one query for the step ids and then one TrainingStep.getStep lookup per id. Steps that
	 * getStep returns as null are skipped, and the order is whatever the provider returns, since
	 * no sort order is given.
	 */
	public static ArrayList<TrainingStep> getAllSteps(long id, Context c) {
		Cursor cursor = c.getContentResolver().query(TrainingStepItem.CONTENT_URI, null, "t_id = ?", new String[] { String.valueOf(id) }, null);
		ArrayList<TrainingStep> ret = new ArrayList<TrainingStep>();
		// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop does not run
		// and an empty list is returned.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			long rowid = cursor.getLong(cursor.getColumnIndex("_id"));
			TrainingStep tmp = TrainingStep.getStep(rowid, c);
			if (tmp != null)
				ret.add(tmp);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Returns the first unfinished step in the provider's default order, or null when every step
	 * is finished or the training has none.
	 */
	public static TrainingStep getNextStep(long id, Context c) {
		Cursor cursor = c.getContentResolver().query(TrainingStepItem.CONTENT_URI, null, "t_id = ? AND isFinished = 0", new String[] { String.valueOf(id) }, null);
		TrainingStep ret = null;
		if (cursor.moveToFirst()) {
			long rowid = cursor.getLong(cursor.getColumnIndex("_id"));
			ret = TrainingStep.getStep(rowid, c);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Gives the rounded-down integer share of steps whose isFinished is exactly 1; for example, 2
	 * done of 3 gives 200 / 3 = 66. With no steps it returns 0, avoiding division by zero.
	 */
	public int getPercent(Context c) {
		ArrayList<TrainingStep> all = getAllSteps(this.getID(), c);
		int count = all.size();
		if (count == 0)
			return 0;
		int done = 0;
		for (int i = 0; i < count; i++) {
			if (all.get(i).getIsFinished() == 1)
				done++;
		}
		return (done * 100) / count;
	}

	/**
	 * There is no setter for id. It comes from getTraining, startNewTraining or the insert
	 * fallback in save.
	 */
	public long getID() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getDate_start() {
		return date_start;
	}

	public void setDate_start(Date date_start) {
		this.date_start = date_start;
	}

	public Date getDate_pause() {
		return date_pause;
	}

	public void setDate_pause(Date date_pause) {
		this.date_pause = date_pause;
	}

	public Date getDate_end() {
		return date_end;
	}

	public void setDate_end(Date date_end) {
		this.date_end = date_end;
	}

	public int getIsStarted() {
		return isStarted;
	}

	public void setIsStarted(int isStarted) {
		this.isStarted = isStarted;
	}

	public int getIsActive() {
		return isActive;
	}

	public void setIsActive(int isActive) {
		this.isActive = isActive;
	}

	public int getIsFinished() {
		return isFinished;
	}

	public void setIsFinished(int isFinished) {
		this.isFinished = isFinished;
	}

	public String getTypeID() {
		return typeid;
	}

	public void setTypeID(String typeID) {
		this.typeid = typeID;
	}
}
