/*
 * Holds the URI, MIME types and column names for breadcrumb rows, shared by the provider and the
 * table schema.
 */
package de.ellazo.data.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class BreadcrumbItem implements BaseColumns {

	/**
	 * Private so the class serves only as a holder of constants.
	 */
	private BreadcrumbItem() {
	}

	public static final String AUTHORITY = "de.ellazo.breadcrumbprovider";
	public static String CONTENT_URI_PATH = "breadcrumbitem";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
			+ CONTENT_URI_PATH);

	// Returned for the list URI.
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
			+ "de.ellazo" + "." + CONTENT_URI_PATH;

	// Returned for a single item URI.
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd." + "de.ellazo" + "." + CONTENT_URI_PATH;

	// default sort order ascending
	public static final String DEFAULT_SORT_ORDER = "timestamp ASC";

	/**
	 * Each name is both a table column in DatabaseHelper and a key in the provider's projection
	 * map, so a rename must keep both in step.
	 */
	public static final String TRACKING_ID = "tracking_id";
	public static final String LAT = "lat";
	public static final String LNG = "lng";
	public static final String TIMESTAMP = "timestamp";
	public static final String PART = "part";
	public static final String SPEED = "speed";
	public static final String TEMPO = "tempo";
	public static final String DISTANZ = "distanz";
	public static final String DAUER = "dauer";

}
