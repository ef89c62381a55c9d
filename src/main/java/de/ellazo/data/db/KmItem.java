/*
 * Defines the contract for km rows served by KmProvider: the provider authority, the column names
 * of its kms table, the default ordering, and the content URI and MIME types derived from them.
 * KmProvider registers its URI patterns under AUTHORITY and CONTENT_URI_PATH, so URIs built from
 * CONTENT_URI reach that matcher.
 */
package de.ellazo.data.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class KmItem implements BaseColumns {

    private KmItem() {

    }

    public static final String AUTHORITY = "de.ellazo.kmprovider";

    public static final String TRACKING_ID = "tracking_id";

    public static final String LAT = "lat";

    public static final String LNG = "lng";

    public static final String SPEED = "speed";

    public static final String TEMPO = "tempo";

    public static final String DISTANZ= "distanz";

    public static final String DAUER = "dauer";

    /**
     * KmProvider.query falls back to this when the caller passes an empty sort order.
     */
    public static final String DEFAULT_SORT_ORDER = DISTANZ +" ASC";


    public static String CONTENT_URI_PATH = "km";

    /**
     * Die content:// Style URL für diese Tabelle
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTENT_URI_PATH);

    /**
     * Der MIME Type für eine Liste von Einträgen
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.de.ellazo." + CONTENT_URI_PATH;

    /**
     * Der MIME Type für einen einzelnen Eintrag
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE+ "/vnd.de.ellazo." + CONTENT_URI_PATH;

  


}
