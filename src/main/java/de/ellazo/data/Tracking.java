/*
 * Maps one row of the tracking table, reached through TrackingItem.CONTENT_URI, to an object and
 * back. getTracking reads a row by id, startNewTracking inserts a zeroed row so the provider
 * assigns an id, save writes every field back, and delete removes the row along with its
 * breadcrumb rows. All three paths name the same column strings, so renaming a column means
 * changing each of them.
 */
package de.ellazo.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.ellazo.data.db.DatabaseHelper;
import de.ellazo.data.db.TrackingItem;

import java.util.Date;

public class Tracking {
	private long id;
	private long trainingstep_id;
	private double speed_avg;
	private double tempo_avg;
	private double speed_max;
	private double tempo_max;
	private long dauer;
	private long distanz;
	private double kcal;
	private int isFinished;
	private Date finish_date;
	private int feeling;
	private String notice;
	private String title;
	private String subtitle;
	private int isManuell;

	public Tracking() {

	}

	/**
	 * Returns null when no row has this id. The cursor is closed on both the found and the
	 * not-found path.
	 */
	public static Tracking getTracking(long id, Context c) {
		Tracking ret = null;
		// Loading tracking
		Uri trackingUri = ContentUris.withAppendedId(TrackingItem.CONTENT_URI, id);
		Cursor cursor = c.getContentResolver().query(trackingUri, null, null, null, null);
		if (cursor.moveToFirst()) {
			ret = new Tracking();
			long rowid = cursor.getLong(cursor.getColumnIndex("_id"));
			long trainingstep_id = cursor.getLong(cursor.getColumnIndex("TRAININGSTEP_ID"));
			double speed_avg = cursor.getDouble(cursor.getColumnIndex("speed_avg"));
			double tempo_avg = cursor.getDouble(cursor.getColumnIndex("tempo_avg"));
			double speed_max = cursor.getDouble(cursor.getColumnIndex("speed_max"));
			double tempo_max = cursor.getDouble(cursor.getColumnIndex("tempo_max"));
			long dauer = cursor.getLong(cursor.getColumnIndex("dauer"));
			long distanz = cursor.getLong(cursor.getColumnIndex("distanz"));
			double kcal = cursor.getDouble(cursor.getColumnIndex("kcal"));
			int isFinished = cursor.getInt(cursor.getColumnIndex("isFinished"));
			long finishdate = cursor.getLong(cursor.getColumnIndex("finish_date"));
			int feeling = cursor.getInt(cursor.getColumnIndex("feeling"));
			String notice = cursor.getString(cursor.getColumnIndex("notice"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String subtitle = cursor.getString(cursor.getColumnIndex("subtitle"));
			int isManuell = cursor.getInt(cursor.getColumnIndex("isManuell"));

			ret.id = rowid;
			ret.trainingstep_id = trainingstep_id;
			ret.speed_avg = speed_avg;
			ret.tempo_avg = tempo_avg;
			ret.speed_max = speed_max;
			ret.tempo_max = tempo_max;
			ret.dauer = dauer;
			ret.distanz = distanz;
			ret.kcal = kcal;
			ret.isFinished = isFinished;
			// finish_date is stored as milliseconds, so the 0 written by startNewTracking loads
			// back as a Date at millisecond 0, not as null.
			ret.finish_date = new Date(finishdate);
			ret.feeling = feeling;
			ret.notice = notice;
			ret.title = title;
			ret.subtitle = subtitle;
			ret.isManuell = isManuell;
		}
		cursor.close();
		return ret;
	}

	/**
	 * The row starts with zeros and empty strings, but the returned object keeps Java defaults:
	 * zero numbers and null notice, title and subtitle. A save() before those are set therefore
	 * writes nulls in place of the empty strings. finish_date is the current time in the object
	 * but 0 in the row until save.
	 */
	public static Tracking startNewTracking(Context c) {
		ContentValues values = new ContentValues();
		values.put("TRAININGSTEP_ID", 0);
		values.put("speed_avg", 0);
		values.put("tempo_avg", 0);
		values.put("speed_max", 0);
		values.put("tempo_max", 0);
		values.put("dauer", 0);
		values.put("distanz", 0);
		values.put("kcal", 0);
		values.put("isFinished", 0);
		values.put("finish_date", 0);
		values.put("feeling", 0);
		values.put("notice", "");
		values.put("title", "");
		values.put("subtitle", "");
		values.put("isManuell", 0);

		Uri uri = c.getContentResolver().insert(TrackingItem.CONTENT_URI, values);
		// The new id is the last segment of the returned URI; for example, a URI ending in /12
		// gives 12. A non-numeric segment makes Long.valueOf throw NumberFormatException.
		long id = Long.valueOf(uri.getLastPathSegment()).longValue();

		Tracking ret = new Tracking();
		ret.id = id;
		ret.finish_date = new Date();

		return ret;
	}

	/**
	 * finish_date must be non-null, since getTime() is called on it; an object made with the bare
	 * constructor has it null.
	 */
	public void save(Context c) {
		ContentValues values = new ContentValues();
		values.put("TRAININGSTEP_ID", trainingstep_id);
		values.put("speed_avg", speed_avg);
		values.put("tempo_avg", tempo_avg);
		values.put("speed_max", speed_max);
		values.put("tempo_max", tempo_max);
		values.put("dauer", dauer);
		values.put("distanz", distanz);
		values.put("kcal", kcal);
		values.put("isFinished", isFinished);
		values.put("finish_date", finish_date.getTime());
		values.put("feeling", feeling);
		values.put("notice", notice);
		values.put("title", title);
		values.put("subtitle", subtitle);
		values.put("isManuell", isManuell);

		// The update targets the collection URI with an _id selection. If no row matches, for
		// example because it was deleted, a new row is inserted and this object takes its new id.
		int rows = c.getContentResolver().update(TrackingItem.CONTENT_URI, values, "_id = ?", new String[] { String.valueOf(id) });
		if (rows == 0) {
			Uri uri = c.getContentResolver().insert(TrackingItem.CONTENT_URI, values);
			id = Long.valueOf(uri.getLastPathSegment()).longValue();
		}
	}

	public void delete(Context c) {
		DatabaseHelper mOpenHelper = DatabaseHelper.singleton(c);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Breadcrumb rows are removed first, straight through the writable database rather than
		// the content provider, so none are left pointing at the tracking id once its row is gone.
		db.delete("breadcrumbs", "tracking_id = ?", new String[] { String.valueOf(this.id) });
		
		c.getContentResolver().delete(TrackingItem.CONTENT_URI, "_id = ?", new String[] { String.valueOf(id) });
	}

	public long getTrainingstep_id() {
		return trainingstep_id;
	}

	public void setTrainingstep_id(long trainingstep_id) {
		this.trainingstep_id = trainingstep_id;
	}

	public double getSpeed_avg() {
		return speed_avg;
	}

	public void setSpeed_avg(double speed_avg) {
		this.speed_avg = speed_avg;
	}

	public double getTempo_avg() {
		return tempo_avg;
	}

	public void setTempo_avg(double tempo_avg) {
		this.tempo_avg = tempo_avg;
	}

	public double getSpeed_max() {
		return speed_max;
	}

	public void setSpeed_max(double speed_max) {
		this.speed_max = speed_max;
	}

	public double getTempo_max() {
		return tempo_max;
	}

	public void setTempo_max(double tempo_max) {
		this.tempo_max = tempo_max;
	}

	public long getDauer() {
		return dauer;
	}

	public void setDauer(long dauer) {
		this.dauer = dauer;
	}

	public long getDistanz() {
		return distanz;
	}

	public void setDistanz(long distanz) {
		this.distanz = distanz;
	}

	public double getKcal() {
		return kcal;
	}

	public void setKcal(double kcal) {
		this.kcal = kcal;
	}

	public int getIsFinished() {
		return isFinished;
	}

	public void setIsFinished(int isFinished) {
		this.isFinished = isFinished;
	}

	public Date getFinish_date() {
		return finish_date;
	}

	public void setFinish_date(Date finish_date) {
		this.finish_date = finish_date;
	}

	public int getFeeling() {
		return feeling;
	}

	public void setFeeling(int feeling) {
		this.feeling = feeling;
	}

	public String getNotice() {
		return notice;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public int getIsManuell() {
		return isManuell;
	}

	public void setIsManuell(int isManuell) {
		this.isManuell = isManuell;
	}

	/**
	 * There is no setter for id. It is set only by getTracking, startNewTracking or the insert
	 * fallback in save.
	 */
	public long getId() {
		return id;
	}
}
