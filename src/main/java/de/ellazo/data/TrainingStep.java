/*
 * Maps one row of the training step table to a Java object and back through the app's content
 * resolver. getStep builds an item URI from a row id, copies each column by name into a new
 * instance, and returns null when no row comes back. save writes every field except the id, first
 * as an update on the matching _id and, when nothing matched, as an insert, after which the object
 * takes the new row id. The getters and setters only hold values between these two calls.
 */
package de.ellazo.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.ellazo.data.db.TrainingStepItem;

import java.util.Date;

public class TrainingStep {

    /**
     * Row id. It stays at the default of 0 until getStep loads it or save inserts a row, and it is
     * the key save uses to decide between update and insert.
     */
    private long id;
    private long t_id;
    private long tracking_id;
    private int week_no;
    private String week_name;
    private int sort;
    private String title;
    private String descriptions;
    private String activities;
    private int isFinished;
    /**
     * Stored in the database as milliseconds since the epoch and rebuilt into a Date on load.
     */
    private Date date_finish;
    private int feeling;
    private String feelingNotice;
    private int trackable;

    public static TrainingStep getStep(long id, Context context) {
        TrainingStep ret = null;

        // Appending the id gives a single-row URI, for example id 42 yields the base content URI
        // followed by /42, so the query passes no selection of its own.
        Uri feedUri = ContentUris.withAppendedId(
                TrainingStepItem.CONTENT_URI,
                id);

        Cursor cursor = context.getContentResolver().query(
                feedUri,
                null,
                null,
                null,
                null);

        // moveToFirst is false on an empty cursor, so ret stays null and callers get null for an
        // unknown id; only the first row is read.
        if (cursor.moveToFirst()) {
            ret = new TrainingStep();
            // Columns are looked up by name, so their order in the cursor does not matter, but
            // each name must match the table schema, including description and feeling_notice,
            // which differ from the field names.
            long rowid = cursor.getLong(cursor.getColumnIndex("_id"));
            long t_id = cursor.getLong(cursor.getColumnIndex("t_id"));
            long tracking_id = cursor.getLong(cursor.getColumnIndex("tracking_id"));
            int week_no = cursor.getInt(cursor.getColumnIndex("week_no"));
            String week_name = cursor.getString(cursor.getColumnIndex("week_name"));
            int sort = cursor.getInt(cursor.getColumnIndex("sort"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String descriptions = cursor.getString(cursor.getColumnIndex("description"));
            String activities = cursor.getString(cursor.getColumnIndex("activities"));
            int isFinished = cursor.getInt(cursor.getColumnIndex("isFinished"));
            // A NULL date_finish reads as 0 here, which becomes the epoch date rather than a null
            // field.
            long date_finished = cursor.getLong(cursor.getColumnIndex("date_finish"));
            int feeling = cursor.getInt(cursor.getColumnIndex("feeling"));
            String feeling_notice = cursor.getString(cursor.getColumnIndex("feeling_notice"));
            int trackable = cursor.getInt(cursor.getColumnIndex("trackable"));

            ret.id = rowid;
            ret.t_id = t_id;
            ret.tracking_id = tracking_id;
            ret.week_no = week_no;
            ret.week_name = week_name;
            ret.sort = sort;
            ret.title = title;
            ret.descriptions = descriptions;
            ret.activities = activities;
            ret.isFinished = isFinished;
            ret.date_finish = new Date(date_finished);
            ret.feeling = feeling;
            ret.feelingNotice = feeling_notice;
            ret.trackable = trackable;
        }

        // Closed only after every value has been copied out, since the returned object keeps no
        // reference to the cursor.
        cursor.close();
        return ret;
    }

    public void save(Context context) {

        ContentValues values = new ContentValues();

        // The _id column is left out so the database chooses the key on insert.
        values.put("t_id", getTraining_ID());
        values.put("tracking_id", getTracking_ID());
        values.put("week_no", getWeek_no());
        values.put("week_name", getWeek_name());
        values.put("sort", getSort());
        values.put("title", getTitle());
        values.put("description", getDescriptions());
        values.put("activities", getActivities());
        values.put("isFinished", getIsFinished());
        // getTime turns the finish date back into the millisecond value that getStep reads.
        values.put("date_finish", getDate_finish().getTime());
        values.put("feeling", getFeeling());
        values.put("feeling_notice", getFeelingNotice());
        values.put("trackable", getTrackable());

        // The update runs first, narrowed to this _id; for a step never saved the id is 0, which
        // no AUTOINCREMENT row uses, so rows comes back 0.
        int rows = context.getContentResolver().update(TrainingStepItem.CONTENT_URI,
                values,
                "_id = ?",
                new String[]{String.valueOf(getID())});

        if (rows == 0) {
            // The returned URI is expected to end in the new row id; storing it sends later saves
            // down the update path instead of inserting another row.
            Uri uri = context.getContentResolver().insert(TrainingStepItem.CONTENT_URI, values);
            this.id = Long.valueOf(uri.getLastPathSegment());
        }
    }

    public long getID() {
        return id;
    }

    public long getTraining_ID() {
        return t_id;
    }

    public void setTraining_ID(long t_id) {
        this.t_id = t_id;
    }

    public long getTracking_ID() {
        return tracking_id;
    }

    public void setTracking_ID(long tracking_id) {
        this.tracking_id = tracking_id;
    }

    public int getWeek_no() {
        return week_no;
    }

    public void setWeek_no(int week_no) {
        this.week_no = week_no;
    }

    public String getWeek_name() {
        return week_name;
    }

    public void setWeek_name(String week_name) {
        this.week_name = week_name;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescriptions() {
        return descriptions;
    }

    public void setDescriptions(String descriptions) {
        this.descriptions = descriptions;
    }

    public String getActivities() {
        return activities;
    }

    public void setActivities(String activities) {
        this.activities = activities;
    }

    public int getIsFinished() {
        return isFinished;
    }

    public void setIsFinished(int isFinished) {
        this.isFinished = isFinished;
    }

    public Date getDate_finish() {
        return date_finish;
    }

    public void setDate_finish(Date date_finish) {
        this.date_finish = date_finish;
    }

    public int getFeeling() {
        return feeling;
    }

    public void setFeeling(int feeling) {
        this.feeling = feeling;
    }

    public String getFeelingNotice() {
        return feelingNotice;
    }

    public void setFeelingNotice(String feelingNotice) {
        this.feelingNotice = feelingNotice;
    }

    public int getTrackable() {
        return trackable;
    }

    public void setTrackable(int trackable) {
        this.trackable = trackable;
    }
}
