/*
 * Defines the contract for training rows served by TrainingProvider: authority, column names,
 * default ordering, and the content URI and MIME types built from CONTENT_URI_PATH.
 */
package de.ellazo.data.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class TrainingItem implements BaseColumns {

    private TrainingItem() {

    }

  

    public static final String AUTHORITY = "de.ellazo.trainingprovider";

    public static final String TITLE = "title";
    public static final String DATESTART = "date_start";
    public static final String DATEPAUSE = "date_pause";
    public static final String DATEEND = "date_end";
    /**
     * TrainingProvider's trainingitem/started and trainingitem/active queries filter on this
     * column and ISACTIVE, each keeping rows where the value equals 1.
     */
    public static final String ISSTARTED = "isStarted";
    public static final String ISACTIVE = "isActive";
    public static final String ISFINISHED = "isFinished";
    public static final String TYP = "typ";


    /**
     * TrainingProvider.query uses this when the caller gives an empty sort order, listing
     * trainings by date_start ascending.
     */
    public static final String DEFAULT_SORT_ORDER = DATESTART +" ASC";


    public static String CONTENT_URI_PATH = "trainingitem";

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
