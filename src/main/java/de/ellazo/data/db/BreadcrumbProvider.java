/*
 * Serves the breadcrumbs table through a content provider, turning a few URI shapes into SQLite
 * queries on the shared database. query picks a selection, grouping and projection per route,
 * limits columns to a fixed map, and registers the request URI for change notification. insert
 * writes one row in a transaction and notifies the item URI and the per-tracking-and-part URI. The
 * first time this instance sees a part for a tracking id, it also notifies the parts-for-tracking
 * URI. update and delete accept only the list and single-item URIs.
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
import java.util.HashSet;
import java.util.List;

public class BreadcrumbProvider extends ContentProvider {

	private DatabaseHelper mOpenHelper;

	/**
	 * Route codes returned by the URI matcher; query, insert, update, delete and getType all
	 * switch on them.
	 */
	private static final int LIST_BREADCRUMBS = 1;
	private static final int BC_PARTS_FOR_TRACKING_ID = 2;
	private static final int BC_FOR_PART_ID = 3;
	private static final int BC_FOR_TRACKING_ID = 4;
	private static final int GET_BREADCRUMB_ITEM = 5;

	public static final String TABLE_NAME = "breadcrumbs";

	/**
	 * Remembers, per tracking id, which part numbers insert has already announced. It lives only
	 * in memory, so after a process restart the first insert for each part notifies again.
	 */
	private HashMap<Long, HashSet<Integer>> knownParts = new HashMap<Long, HashSet<Integer>>();

	private static final UriMatcher matcher;
	static {
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(BreadcrumbItem.AUTHORITY, BreadcrumbItem.CONTENT_URI_PATH, LIST_BREADCRUMBS);
		// # matches digits only, so .../partsForTracking/7 matches while a non-numeric id gets
		// NO_MATCH and is rejected.
		matcher.addURI(BreadcrumbItem.AUTHORITY, BreadcrumbItem.CONTENT_URI_PATH
				+ "/partsForTracking/#", BC_PARTS_FOR_TRACKING_ID);
		matcher.addURI(BreadcrumbItem.AUTHORITY, BreadcrumbItem.CONTENT_URI_PATH
				+ "/breadcrumbsForTracking/#/andPart/#", BC_FOR_PART_ID);
		matcher.addURI(BreadcrumbItem.AUTHORITY, BreadcrumbItem.CONTENT_URI_PATH
				+ "/allBreadcrumbsForTracking/#", BC_FOR_TRACKING_ID);
		matcher.addURI(BreadcrumbItem.AUTHORITY, BreadcrumbItem.CONTENT_URI_PATH + "/#",
				GET_BREADCRUMB_ITEM);
	}

	private static HashMap<String, String> map;
	static {
		map = new HashMap<String, String>();
		// Identity mapping: with a projection map set, the query builder rejects any requested
		// column not listed here, and a null projection selects all of them.
		map.put(BreadcrumbItem._ID, BreadcrumbItem._ID);
		map.put(BreadcrumbItem.TRACKING_ID, BreadcrumbItem.TRACKING_ID);
		map.put(BreadcrumbItem.LAT, BreadcrumbItem.LAT);
		map.put(BreadcrumbItem.LNG, BreadcrumbItem.LNG);
		map.put(BreadcrumbItem.TIMESTAMP, BreadcrumbItem.TIMESTAMP);
		map.put(BreadcrumbItem.PART, BreadcrumbItem.PART);
		map.put(BreadcrumbItem.SPEED, BreadcrumbItem.SPEED);
		map.put(BreadcrumbItem.TEMPO, BreadcrumbItem.TEMPO);
		map.put(BreadcrumbItem.DISTANZ, BreadcrumbItem.DISTANZ);
		map.put(BreadcrumbItem.DAUER, BreadcrumbItem.DAUER);
	}

	@Override
	public boolean onCreate() {
		// Shares the one helper instance from DatabaseHelper.singleton.
		mOpenHelper = DatabaseHelper.singleton(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		qb.setProjectionMap(map);

		String groupBy = null;

		// Generate the body of the query.
		int match = matcher.match(uri);
		switch (match) {
		case LIST_BREADCRUMBS:
			break;
		case BC_PARTS_FOR_TRACKING_ID:
			// Grouping and sorting by part, with a map that allows only the part column, turns
			// .../partsForTracking/7 into the sorted list of distinct part numbers for tracking 7.
			// Any selection and sort order from the caller are replaced.
			sortOrder = BreadcrumbItem.PART;
			groupBy = BreadcrumbItem.PART;
			HashMap<String, String> tmpMap = new HashMap<String, String>();
			tmpMap.put(BreadcrumbItem.PART, BreadcrumbItem.PART);
			qb.setProjectionMap(tmpMap);
			selection = BreadcrumbItem.TRACKING_ID + " = ? ";
			selectionArgs = new String[] { uri.getLastPathSegment() };
			break;
		case BC_FOR_TRACKING_ID:
			selection = BreadcrumbItem.TRACKING_ID + " = ? ";
			selectionArgs = new String[] { uri.getLastPathSegment() };
			break;
		case BC_FOR_PART_ID:
			// For .../breadcrumbsForTracking/7/andPart/2 the segments are breadcrumbitem,
			// breadcrumbsForTracking, 7, andPart, 2, so indices 2 and 4 hold the tracking id and
			// the part.
			List<String> pathSegments = uri.getPathSegments();
			selection = BreadcrumbItem.TRACKING_ID + " = ? and " + BreadcrumbItem.PART + " = ? ";
			selectionArgs = new String[] { pathSegments.get(2), pathSegments.get(4) };
			break;
		case GET_BREADCRUMB_ITEM:
			// The id goes into the builder's own where clause, so any selection from the caller is
			// combined with it rather than replaced.
			qb.appendWhere(BreadcrumbItem._ID + " = " + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String orderBy;
		// Covers both null and empty strings; the parts route never reaches the default because it
		// set sortOrder above.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = BreadcrumbItem.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		// Get the database and run the query
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// groupBy is non-null only on the parts route.
		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, orderBy);

		if (c != null) {
			// Tell the cursor what uri to watch, so it knows when its source
			// data changes
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) throws IllegalArgumentException {
		if (matcher.match(uri) != LIST_BREADCRUMBS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (values == null) {
			throw new IllegalArgumentException("ContentValues should never be NULL");
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId;

		Uri newUri = null;

		db.beginTransaction();
		try {
			// TIMESTAMP is the null-column hack: an empty values set still inserts a row, with a
			// NULL timestamp.
			rowId = db.insert(TABLE_NAME, BreadcrumbItem.TIMESTAMP, values);
			// db.insert returns -1 on failure, so notifications go out only for a stored row.
			if (rowId > 0) {
				long t_id = values.getAsInteger(BreadcrumbItem.TRACKING_ID);
				int part = values.getAsInteger(BreadcrumbItem.PART);

				// Example: the first row for tracking 7, part 2 creates the set for 7, adds 2 and
				// notifies .../partsForTracking/7; later rows for the same pair skip that
				// notification.
				if (!knownParts.containsKey(t_id)) {
					knownParts.put(t_id, new HashSet<Integer>());
				}

				if (!knownParts.get(t_id).contains(part)) {
					knownParts.get(t_id).add(part);
					Uri insertUri = ContentUris.withAppendedId(Uri.withAppendedPath(
							BreadcrumbItem.CONTENT_URI, "partsForTracking"), t_id);
					getContext().getContentResolver().notifyChange(insertUri, null);
				}

				// Sent for every stored row so the list for that tracking and part can refresh.
				Uri insertUri = Uri.withAppendedPath(BreadcrumbItem.CONTENT_URI,
						"breadcrumbsForTracking/" + t_id + "/andPart/" + part);
				getContext().getContentResolver().notifyChange(insertUri, null);

				newUri = ContentUris.withAppendedId(BreadcrumbItem.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(newUri, null);
			}
			// Marked successful even when insert returned -1; nothing was written then, and the
			// failure is raised below once the transaction has ended.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// newUri stays null only when no row was stored, which reaches the caller as an
		// SQLException.
		if (newUri == null) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		return newUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (matcher.match(uri)) {
		case LIST_BREADCRUMBS:
			count = db.update(TABLE_NAME, values, selection, selectionArgs);
			break;

		case GET_BREADCRUMB_ITEM:
			String id = uri.getLastPathSegment();
			// The id is joined with any caller condition; for example id 5 with where part = ?
			// gives _id = 5 AND (part = ?).
			count = db.update(
					TABLE_NAME,
					values,
					BreadcrumbItem._ID + " = " + id
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies the URI it was called with, whether or not any row changed.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (matcher.match(uri)) {
		case LIST_BREADCRUMBS:
			count = db.delete(TABLE_NAME, where, whereArgs);
			break;
		case GET_BREADCRUMB_ITEM:
			String id = uri.getLastPathSegment();
			count = db.delete(TABLE_NAME,
					BreadcrumbItem._ID + " = " + id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// As in update, the notification goes out even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		// Only the list and single-item routes have a MIME type; the tracking-specific URIs throw
		// here although query accepts them.
		switch (matcher.match(uri)) {
		case LIST_BREADCRUMBS:
			type = BreadcrumbItem.CONTENT_TYPE;
			break;
		case GET_BREADCRUMB_ITEM:
			type = BreadcrumbItem.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return type;
	}

}
