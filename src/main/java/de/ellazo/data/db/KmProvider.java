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
 * Exposes the "kms" table under KmItem.AUTHORITY; every write notifies the URI it touched so
 * cursors registered on it can requery.
 */
public class KmProvider extends ContentProvider {

    public static final String TABLE_NAME = "kms";


    // Mapping von Feldnamen, um zu vermeiden, dass man die Strings immer selbst angibt
    private static HashMap<String, String> projectionMap;

    // Uri matcher um URIs zu identifizieren
    private static final UriMatcher matcher;
  

   //Konstanten für den Matcher
    private static final int LIST_KMS = 1;

    /**
     * Matches km/allKmsForTracking/<number>; the trailing number is read as the tracking id, not
     * as a row id.
     */
    private static final int KMS_FOR_TRACKING_ID = 2;

    private static final int GET_KM_ITEM = 3;


    static {
        // NO_MATCH is what match() returns for the root and any unregistered path, which each
        // method turns into IllegalArgumentException.
        matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(KmItem.AUTHORITY, KmItem.CONTENT_URI_PATH, LIST_KMS);
        // Registered before km/#, and its extra literal segment keeps it from ever colliding with
        // the single-id pattern.
        matcher.addURI(KmItem.AUTHORITY, KmItem.CONTENT_URI_PATH + "/allKmsForTracking/#", KMS_FOR_TRACKING_ID);
        matcher.addURI(KmItem.AUTHORITY, KmItem.CONTENT_URI_PATH + "/#", GET_KM_ITEM);

        // With a projection map set, only these columns can be requested, so a new column must be
        // added here as well as to the schema.
        projectionMap = new HashMap<String, String>();
        projectionMap.put(KmItem._ID, KmItem._ID);
        projectionMap.put(KmItem.TRACKING_ID, KmItem.TRACKING_ID);
        projectionMap.put(KmItem.LAT, KmItem.LAT);
        projectionMap.put(KmItem.LNG, KmItem.LNG);
        projectionMap.put(KmItem.SPEED, KmItem.SPEED);
        projectionMap.put(KmItem.TEMPO, KmItem.TEMPO);
        projectionMap.put(KmItem.DISTANZ, KmItem.DISTANZ);
        projectionMap.put(KmItem.DAUER, KmItem.DAUER);
 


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
        
    	// All providers share this helper, so they use one database connection rather than opening
    	// their own.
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

        // A URI that matches nothing throws before any database work is done.
        switch (matcher.match(uri)) {
            case LIST_KMS:
                // Mache einfach nichts
                break;
            case KMS_FOR_TRACKING_ID:
                // Replaces any selection and arguments the caller passed, so a tracking query
                // cannot be narrowed further by the caller.
                selection = KmItem.TRACKING_ID + " = ? ";
                selectionArgs = new String[] { uri.getLastPathSegment() };
                break;
           
            case GET_KM_ITEM:
                // Füge die ID zum Suchfilter hinzu
                qb.appendWhere(KmItem._ID + " = " + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Wird keine Sortierung angeben, dann verwende die in der KmItem Klasse
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = KmItem.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        // A writable handle is used even for reads; the query builder only needs a database to run
        // against.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // Führe die Query aus
        c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        
        if (c != null) {
        	// Registers the cursor on the query URI, so notifyChange on that same URI, as insert
        	// sends for allKmsForTracking/<id>, refreshes it.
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
        // Stellen wir sicher das unsere Anfrage zulässig ist (nur LIST_KMS)
        if (matcher.match(uri) != LIST_KMS) {
            // Inserts are only accepted on the plain collection URI; km/<id> and the tracking URI
            // are rejected.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Untersuche die initialen Werte
        if (initialValues == null) {
            throw new IllegalArgumentException("ContentValues should never be NULL");
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        Uri lastKmUri = null;

        // Setzten wir eine SQLite Transaktion falls es zu Exceptions / Crashes kommt;
        db.beginTransaction();

        try {

            // Füge neuen Km-Eintrag hinzu
            long insertedId = db.insert(TABLE_NAME, KmItem.DISTANZ, initialValues);

            // db.insert returns -1 on failure; in that case no notification is sent and the method
            // throws after the transaction ends.
            if (insertedId > 0) {
                // Requires TRACKING_ID in the values; getAsInteger returns null when it is
                // missing, and unboxing that throws a NullPointerException inside the transaction.
                long t_id = initialValues.getAsInteger(KmItem.TRACKING_ID);
                Uri kmUri = Uri.withAppendedPath(KmItem.CONTENT_URI, "allKmsForTracking/" + t_id);
                getContext().getContentResolver().notifyChange(kmUri, null);
                // Ermittle die URI mit der ID des neuen Eintrags
                lastKmUri = ContentUris.withAppendedId(KmItem.CONTENT_URI, insertedId);
                getContext().getContentResolver().notifyChange(lastKmUri, null);
      
            }
            // Marked successful even when nothing was inserted; the null URI below still reports
            // the failure.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Thrown outside the try, so the transaction is already closed when the caller sees the
        // exception.
        if (lastKmUri == null) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        return lastKmUri;
       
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
            case LIST_KMS:
                rowsAffected = db.update(TABLE_NAME, values, where, whereArgs);
                break;
            case GET_KM_ITEM:
                // Nur den Eintrag mit der ID aus der URI
                String kmId = uri.getLastPathSegment();
                // The where clause is wrapped in parentheses so an OR inside it cannot escape the
                // id restriction; whereArgs bind only the placeholders in where.
                rowsAffected = db.update(TABLE_NAME, values, KmItem._ID + " = " + kmId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
             
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies even when zero rows changed. The list URI also reaches the cursors below it, e.g.
        // on a tracking's km list, which a changed km/<id> would miss.
        getContext().getContentResolver().notifyChange(KmItem.CONTENT_URI, null);

        return rowsAffected;
    }
    
    @Override
	public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int rowsDeleted = 0;

        switch (matcher.match(uri)) {
            case LIST_KMS:
                rowsDeleted = db.delete(TABLE_NAME, where, whereArgs);
                break;
            case GET_KM_ITEM:
                // Nur den Eintrag mit der ID aus der URI
                String kmId = uri.getLastPathSegment();
                // The same id-plus-parenthesised-where pattern as update, applied to delete.
                rowsDeleted = db.delete(TABLE_NAME, KmItem._ID + " = " + kmId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
             
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The list URI also reaches the cursors below it, e.g. on a tracking's km list.
        getContext().getContentResolver().notifyChange(KmItem.CONTENT_URI, null);

        return rowsDeleted;
	}
    
    @Override
	public String getType(Uri uri) {
        String type = null;

        // The allKmsForTracking URI is a list of km rows, as query serves it.
        switch (matcher.match(uri)) {
            case LIST_KMS:
            case KMS_FOR_TRACKING_ID:
                type = KmItem.CONTENT_TYPE;
                break;
           
            case GET_KM_ITEM:
                type = KmItem.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return type;
	}

  

  
   
}
