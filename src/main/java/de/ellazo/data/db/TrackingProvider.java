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
 * Exposes the "tracking" table under TrackingItem.AUTHORITY.
 */
public class TrackingProvider extends ContentProvider {

    public static final String TABLE_NAME = "tracking";


    // Mapping von Feldnamen, um zu vermeiden, dass man die Strings immer selbst angibt
    private static HashMap<String, String> projectionMap;

    // Uri matcher um URIs zu identifizieren
    private static final UriMatcher matcher;
  
    
    

   //Konstanten für den Matcher
    private static final int LIST_TRACKINGS = 1;

    /**
     * The # wildcard matches only digits, so trackingitem/finished cannot be taken for an id.
     */
    private static final int GET_TRACKING_ITEM = 2;
    
    private static final int GET_FINISHED_TRAININGS = 3;

   

    

    static {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(TrackingItem.AUTHORITY, TrackingItem.CONTENT_URI_PATH, LIST_TRACKINGS);
        matcher.addURI(TrackingItem.AUTHORITY, TrackingItem.CONTENT_URI_PATH + "/#", GET_TRACKING_ITEM);
        // The finished filter is read-only: update and delete reject this URI.
        matcher.addURI(TrackingItem.AUTHORITY, TrackingItem.CONTENT_URI_PATH + "/finished", GET_FINISHED_TRAININGS);
        
        projectionMap = new HashMap<String, String>();
        // Only these keys are accepted in a projection; a column added to TrackingItem must also
        // be mapped here.
        projectionMap.put(TrackingItem._ID, TrackingItem._ID);
        projectionMap.put(TrackingItem.TRAININGSTEP_ID, TrackingItem.TRAININGSTEP_ID);
        projectionMap.put(TrackingItem.AVGSPEED, TrackingItem.AVGSPEED);
        projectionMap.put(TrackingItem.AVGTEMPO, TrackingItem.AVGTEMPO);
        projectionMap.put(TrackingItem.MAXSPEED, TrackingItem.MAXSPEED);
        projectionMap.put(TrackingItem.MAXTEMPO, TrackingItem.MAXTEMPO);
        projectionMap.put(TrackingItem.DAUER, TrackingItem.DAUER);
        projectionMap.put(TrackingItem.DISTANZ, TrackingItem.DISTANZ);
        projectionMap.put(TrackingItem.KCAL, TrackingItem.KCAL);
        projectionMap.put(TrackingItem.ISFINISHED, TrackingItem.ISFINISHED);
        projectionMap.put(TrackingItem.FINISHDATE, TrackingItem.FINISHDATE);
        projectionMap.put(TrackingItem.FEELING, TrackingItem.FEELING);
        projectionMap.put(TrackingItem.NOTICE, TrackingItem.NOTICE);
        projectionMap.put(TrackingItem.TITLE, TrackingItem.TITLE);
        projectionMap.put(TrackingItem.SUBTITLE, TrackingItem.SUBTITLE);
        projectionMap.put(TrackingItem.ISMANUELL, TrackingItem.ISMANUELL);




    }


    
    /**
     * Das DatabaseHelper Objekt, welches für die Verwaltung der Datenbankverbindungen verantwortlich ist
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Wird aufgerufen, wenn der Content Provider gestartet wird
     *
     * Wir holen uns die gemeinsame DatabaseHelper Instanz und geben TRUE zurück.
     *
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
    	// Shares one DatabaseHelper instance with the other providers.
    	mOpenHelper = DatabaseHelper.singleton(getContext());
        return true;
    }

    /**
     * Wird aufgerufen, um ein paar Daten von unserem Content Provider anzufordern.
     * Wir verwenden den SQLiteQueryBuilder um unsere Datenbankabfragen zu erstellen.
     * Dieser hat den Vorteil sich um eine Menge SQL Optionen kümmern zu können.
     * Beispielsweise können wir mit setProjectionMap() angeben welche Projektion verwendet werden soll.
     *
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c = null;
        String orderBy;

        // Setze die Tabelle und die Projection Map
        qb.setTables(TABLE_NAME);
        qb.setProjectionMap(projectionMap);

        switch (matcher.match(uri)) {
            case LIST_TRACKINGS:
                // Mache einfach nichts
                break;
           
            case GET_FINISHED_TRAININGS:
                // Added to the WHERE clause and combined by AND with any selection the caller
                // passes.
                qb.appendWhere(TrackingItem.ISFINISHED + " = 1");
                break;
            case GET_TRACKING_ITEM:
                // Füge die ID zum Suchfilter hinzu
                qb.appendWhere(TrackingItem._ID + " = " + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Wird keine Sortierung angeben, dann verwende die in der TrackingItem Klasse
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = TrackingItem.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        // A writable handle is used for reads as well.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // Führe die Query aus
        c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        if (c != null) {
            // The cursor listens on the exact URI it was queried with, so it only refreshes when
            // that URI is notified.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    /**
     * Diese Methode wird von der insert() Methode der ContentResolver Klasse aufgerufen
     * In diesem Fall erstellen wir einfach einen neuen Eintrag in der Datenbank
     *
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) throws IllegalArgumentException {
        // Stellen wir sicher das unsere Anfrage zulässig ist (nur LIST_TRACKINGS)
        if (matcher.match(uri) != LIST_TRACKINGS) {
            // Only the collection URI accepts inserts.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Untersuche die initialen Werte
        if (initialValues == null) {
            throw new IllegalArgumentException("ContentValues should never be NULL");
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        Uri lastTrackingUri = null;

        // Setzten wir eine SQLite Transaktion falls es zu Exceptions / Crashes kommt;
        db.beginTransaction();

        try {

            // Füge neues Tracking hinzu
            long insertedId = db.insert(TABLE_NAME, TrackingItem.NOTICE, initialValues);

            // An insert that fails returns -1, which leaves the URI null and leads to the
            // SQLException below.
            if (insertedId > 0) {
                // Ermittle die URI mit der ID des neuen Trackings
                lastTrackingUri = ContentUris.withAppendedId(TrackingItem.CONTENT_URI, insertedId);
                // The new row's URI reaches cursors on it and on the list; trackingitem/finished is a
                // sibling of the row and is notified itself.
                getContext().getContentResolver().notifyChange(lastTrackingUri, null);
                getContext().getContentResolver().notifyChange(Uri.withAppendedPath(TrackingItem.CONTENT_URI, "finished"), null);
            }
            // Commits even when nothing was inserted; the failure is reported by the null check
            // below.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (lastTrackingUri == null) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        return lastTrackingUri;
        
    }

    /**
     * Diese Methode sollte verwendet werden um Einträge der Datenbank zu verändern
     *
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int rowsAffected = 0;

        switch (matcher.match(uri)) {
            case LIST_TRACKINGS:
                rowsAffected = db.update(TABLE_NAME, values, where, whereArgs);
                break;
            case GET_TRACKING_ITEM:
                // Nur den Eintrag mit der ID aus der URI
                String trackingId = uri.getLastPathSegment();
                // The where clause is wrapped in parentheses so it can only narrow the selected
                // row, never widen it.
                rowsAffected = db.update(TABLE_NAME, values, TrackingItem._ID + " = " + trackingId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
             
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies the URI as it was called, even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsAffected;
    }
    
    
    @Override
	public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int rowsDeleted = 0;

        switch (matcher.match(uri)) {
            case LIST_TRACKINGS:
                rowsDeleted = db.delete(TABLE_NAME, where, whereArgs);
                break;
            case GET_TRACKING_ITEM:
                // Nur den Eintrag mit der ID aus der URI
                String trackingId = uri.getLastPathSegment();
                // Deletes only the id from the URI, narrowed further by any caller where clause.
                rowsDeleted = db.delete(TABLE_NAME, TrackingItem._ID + " = " + trackingId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
             
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
	}
    
    @Override
	public String getType(Uri uri) {
        String type = null;

        // trackingitem/finished is a list of trackings, as query serves it.
        switch (matcher.match(uri)) {
            case LIST_TRACKINGS:
            case GET_FINISHED_TRAININGS:
                type = TrackingItem.CONTENT_TYPE;
                break;
           
            case GET_TRACKING_ITEM:
                type = TrackingItem.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return type;
	}

  

  
   
}
