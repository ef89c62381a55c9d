/*
 * Defines the contract for tracking rows served by TrackingProvider: authority, column names,
 * default ordering, and the content URI and MIME types built from CONTENT_URI_PATH when the class
 * loads. TrackingProvider matches trackingitem, trackingitem/<id> and trackingitem/finished
 * beneath this authority.
 */
package de.ellazo.data.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class TrackingItem implements BaseColumns {

    private TrackingItem() {

    }

  

    public static final String AUTHORITY = "de.ellazo.trackingprovider";
   
    
    /**
     * TrackingProvider's trackingitem/finished query keeps only rows where this column equals 1.
     */
    public static final String ISFINISHED = "isFinished";
    public static final String TRAININGSTEP_ID = "TRAININGSTEP_ID";

    public static final String AVGSPEED = "speed_avg";
    public static final String AVGTEMPO = "tempo_avg";
    public static final String MAXSPEED = "speed_max";
    public static final String MAXTEMPO = "tempo_max";
    public static final String DISTANZ= "distanz";
    public static final String DAUER = "dauer";
    public static final String KCAL = "kcal";
    public static final String FINISHDATE = "finish_date";
    public static final String FEELING = "feeling";
    public static final String NOTICE = "notice";
    public static final String TITLE = "title";
    public static final String SUBTITLE = "subtitle";
    public static final String ISMANUELL = "isManuell";

    /**
     * Used by TrackingProvider.query when no sort order is given, so trackings come back oldest
     * finish_date first.
     */
    public static final String DEFAULT_SORT_ORDER = FINISHDATE +" ASC";


    /**
     * Read once to build CONTENT_URI and both MIME types; reassigning it later changes none of
     * them.
     */
    public static String CONTENT_URI_PATH = "trackingitem";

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
