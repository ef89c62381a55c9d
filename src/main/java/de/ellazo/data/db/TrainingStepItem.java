package de.ellazo.data.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and URI constants for training steps; the SQL column for ORDER is "sort".
 */
public class TrainingStepItem implements BaseColumns {

    private TrainingStepItem() {

    }

  

    public static final String AUTHORITY = "de.ellazo.activityprovider";

    public static final String TITLE = "title";
    public static final String ACTIVITIES = "activities";
    /**
     * The training reference is stored in the t_id column, not under a name derived from the
     * constant.
     */
    public static final String TRAINING_ID = "t_id";
    public static final String DESCRIPTION = "description";
    public static final String FEELING = "feeling";
    public static final String FEELINGNOTICE = "feeling_notice";  
    public static final String WEEKNAME = "week_name";
    public static final String WEEKNO = "week_no";
    public static final String ORDER = "sort";
    public static final String ISFINISHED = "isFinished";
    public static final String TRACKABLE = "trackable";
    public static final String DATEFINISH = "date_finish";
    public static final String TRACKING_ID = "tracking_id";

    /**
     * Orders by week first and then by the in-week "sort" value. For example, week 1 sort 3 comes
     * before week 2 sort 1.
     */
    public static final String DEFAULT_SORT_ORDER = WEEKNO +" ASC, " + ORDER+ " ASC";


    /**
     * The path is "activity", so the MIME types end in vnd.de.ellazo.activity. It is not
     * final, and changing it after load would not update them.
     */
    public static String CONTENT_URI_PATH = "activity";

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
