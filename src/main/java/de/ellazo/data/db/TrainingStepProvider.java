/*
 * Serves the TrainingStep table to other components through the ContentProvider calls, picking the
 * action from the code the static UriMatcher returns for each URI. Each call uses the one
 * DatabaseHelper set in onCreate, so onCreate must run before any query or write. Reads add a row
 * filter, a week grouping or a default sort on top of the caller's arguments, and register the
 * cursor for change notices. Writes notify the resolver so that such cursors learn of the change.
 */
package de.ellazo.data.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Content provider over the TrainingStep table, reached under the authority
 * de.ellazo.activityprovider with three URI shapes: the list, one row by numeric id, and a
 * per-week grouping.
 */
public class TrainingStepProvider extends ContentProvider {

	/**
	 * Codes the matcher returns for the list URI, the single-row URI and the per-week URI; every
	 * method switches on them.
	 */
	private static final int LIST_ACTIVITIES = 1;
	private static final int GET_ACTIVITY_ITEM = 2;
	private static final int GET_TRAININGS_ITEM = 3;
	private DatabaseHelper mOpenHelper;
	public static final String TABLE_NAME = "TrainingStep";
	/**
	 * Built once per process in the static block and shared by every instance, since the routes
	 * never change.
	 */
	private static final UriMatcher matcher;
	/**
	 * Maps each column name to itself; query hands it to SQLiteQueryBuilder, so a null projection
	 * selects every listed column, and a requested column that is not listed makes the builder
	 * throw.
	 */
	private static HashMap<String, String> map;
	static {
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI("de.ellazo.activityprovider",
				TrainingStepItem.CONTENT_URI_PATH, LIST_ACTIVITIES);
		matcher.addURI("de.ellazo.activityprovider",
				TrainingStepItem.CONTENT_URI_PATH + "/#", GET_ACTIVITY_ITEM);
		matcher.addURI("de.ellazo.activityprovider",
				TrainingStepItem.CONTENT_URI_PATH + "/training", GET_TRAININGS_ITEM);

		// Initialize the projection map with the columns in the training step table
		map = new HashMap<String, String>();
		map.put("_id", "_id");
		map.put("t_id", "t_id");
		map.put("tracking_id", "tracking_id");
		map.put("week_no", "week_no");
		map.put("week_name", "week_name");
		map.put("sort", "sort");
		map.put("title", "title");
		map.put("description", "description");
		map.put("activities", "activities");
		map.put("isFinished", "isFinished");
		map.put("date_finish", "date_finish");
		map.put("feeling", "feeling");
		map.put("feeling_notice", "feeling_notice");
		map.put("trackable", "trackable");
	}

	@Override
	public boolean onCreate() {
		// Every instance uses the shared helper from DatabaseHelper.singleton, so all of them
		// reach the same database.
		mOpenHelper = DatabaseHelper.singleton(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		qb.setProjectionMap(map);

		String groupBy = null;
		String having = null;

		switch (matcher.match(uri)) {
		case LIST_ACTIVITIES:
			break;
		case GET_ACTIVITY_ITEM:
			// The matcher only lets digits through, so the id pasted here is numeric; any caller
			// selection is added to it with AND.
			qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
			break;
		case GET_TRAININGS_ITEM:
			// Grouping by week_no turns the steps into one row per week, for example steps spread
			// over weeks 1 to 8 give 8 rows.
			groupBy = "week_no";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy = "";
		// A missing or empty sortOrder falls back to week order, then step order inside a week.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "week_no ASC, sort ASC";
		} else {
			orderBy = sortOrder;
		}

		// Reads also use the writable handle, the same one insert, update and delete use.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, having, orderBy);

		if (c == null) {
			return null;
		}
		// Lets the cursor hear notifyChange calls for this URI, so views built on it can refresh
		// after writes.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
			throws IllegalArgumentException {
		// Only the list URI accepts inserts; an id URI or the per-week URI throws.
		if (matcher.match(uri) != LIST_ACTIVITIES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		if (values == null) {
			throw new IllegalArgumentException("ContentValues should never be NULL");
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// "title" is the null-column hack, so an empty ContentValues still produces a valid
		// INSERT.
		long rowId = db.insert(TABLE_NAME, "title", values);

		// SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
		// success.
		if (rowId > 0) {
			// The returned URI is built on TrainingStepItem.CONTENT_URI with the new id, not on
			// the URI passed in.
			Uri url = ContentUris.withAppendedId(TrainingStepItem.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(url, null);
			return url;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		switch (matcher.match(uri)) {
		case LIST_ACTIVITIES:
			count = db.update(TABLE_NAME, values, selection, selectionArgs);
			break;
		case GET_ACTIVITY_ITEM:
			String id = uri.getLastPathSegment();
			// Combines the id with the caller's clause, for example id 5 and "isFinished = ?" give
			// "_id = 5 AND (isFinished = ?)", and selectionArgs fill that clause.
			count = db.update(TABLE_NAME, values, "_id"
					+ " = " + id + (!TextUtils.isEmpty(selection) ? " AND ("
					+ selection + ')' : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers are told of the change even when no row matched and count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		switch (matcher.match(uri)) {
		case LIST_ACTIVITIES:
			count = db.delete(TABLE_NAME, where, whereArgs);
			break;
		case GET_ACTIVITY_ITEM:
			String id = uri.getLastPathSegment();
			// Same id-plus-clause build as in update, so "where" can only narrow the delete to
			// that one row.
			count = db.delete(TABLE_NAME, "_id"
					+ " = " + id + (!TextUtils.isEmpty(where) ? " AND ("
					+ where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		// Only the list and single-row codes have a type; the per-week URI and unknown URIs throw.
		switch (matcher.match(uri)) {
		case LIST_ACTIVITIES:
			type = TrainingStepItem.CONTENT_TYPE;
			break;
		case GET_ACTIVITY_ITEM:
			type = TrainingStepItem.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return type;
	}
}
