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
 * Exposes the "training" table under TrainingItem.AUTHORITY, with started and active filter URIs.
 */
public class TrainingProvider extends ContentProvider {

    public static final String TABLE_NAME = "training";


    // Mapping von Feldnamen, um zu vermeiden, dass man die Strings immer selbst angibt
    private static HashMap<String, String> projectionMap;

    // Uri matcher um URIs zu identifizieren
    private static final UriMatcher matcher;
  
    
    

   //Konstanten für den Matcher
    private static final int LIST_TRAININGS = 1;

    /**
     * The number wildcard only matches digits, so the literal started and active paths never reach
     * this case.
     */
    private static final int GET_TRAINING_ITEM = 2;
    
    private static final int GET_STARTED_TRAININGS = 3;
    
    private static final int GET_ACTIVE_TRAININGS = 4;


    static {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(TrainingItem.AUTHORITY, TrainingItem.CONTENT_URI_PATH, LIST_TRAININGS);
        matcher.addURI(TrainingItem.AUTHORITY, TrainingItem.CONTENT_URI_PATH + "/#", GET_TRAINING_ITEM);
        // The started and active filters are query-only; update, delete and getType throw for
        // them.
        matcher.addURI(TrainingItem.AUTHORITY, TrainingItem.CONTENT_URI_PATH + "/started", GET_STARTED_TRAININGS);
        matcher.addURI(TrainingItem.AUTHORITY, TrainingItem.CONTENT_URI_PATH + "/active", GET_ACTIVE_TRAININGS);

        // A training column must be mapped here too, or it cannot be included in a projection.
        projectionMap = new HashMap<String, String>();
        projectionMap.put(TrainingItem._ID, TrainingItem._ID);
        projectionMap.put(TrainingItem.TITLE, TrainingItem.TITLE);
        projectionMap.put(TrainingItem.DATESTART, TrainingItem.DATESTART);
        projectionMap.put(TrainingItem.DATEPAUSE, TrainingItem.DATEPAUSE);
        projectionMap.put(TrainingItem.DATEEND, TrainingItem.DATEEND);
        projectionMap.put(TrainingItem.ISSTARTED, TrainingItem.ISSTARTED);
        projectionMap.put(TrainingItem.ISACTIVE, TrainingItem.ISACTIVE);
        projectionMap.put(TrainingItem.ISFINISHED, TrainingItem.ISFINISHED);
        projectionMap.put(TrainingItem.TYP, TrainingItem.TYP);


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
            case LIST_TRAININGS:
                // Mache einfach nichts
                break;
           
            case GET_STARTED_TRAININGS:
                // Combined by AND with any selection the caller passes; the flag is compared
                // against the integer 1.
                qb.appendWhere(TrainingItem.ISSTARTED + " = 1");
                break;
            case GET_ACTIVE_TRAININGS:
                qb.appendWhere(TrainingItem.ISACTIVE + " = 1");
                break;
            case GET_TRAINING_ITEM:
                // Füge die ID zum Suchfilter hinzu
                qb.appendWhere(TrainingItem._ID + " = " + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Wird keine Sortierung angeben, dann verwende die in der TrainingItem Klasse
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = TrainingItem.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        // A writable handle is used for reads as well.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // Führe die Query aus
        c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        if (c != null) {
        	// Register for changes on the URI that was queried.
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
        // Stellen wir sicher das unsere Anfrage zulässig ist (nur LIST_TRAININGS)
        if (matcher.match(uri) != LIST_TRAININGS) {
            // Only the collection URI accepts inserts.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Untersuche die initialen Werte
        if (initialValues == null) {
            throw new IllegalArgumentException("ContentValues should never be NULL");
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        

            // Füge neues Training hinzu
            long insertedId = db.insert(TABLE_NAME, TrainingItem.TITLE, initialValues);

          

            // Ermittle die URI mit der ID des neuen Trainings
             Uri insertedTrainingUri = ContentUris.withAppendedId(TrainingItem.CONTENT_URI, insertedId);
             // On failure the id is -1; the URI has already been built with it but is never
             // returned, because the method throws.
             if(insertedId > 0){
            	 getContext().getContentResolver().notifyChange(uri, null);
             }else{
            	 throw new SQLException("Failed to insert row into " + uri);
             }
            
            return insertedTrainingUri;
       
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
            case LIST_TRAININGS:
                rowsAffected = db.update(TABLE_NAME, values, where, whereArgs);
                break;
            case GET_TRAINING_ITEM:
                // Nur den Eintrag mit der ID aus der URI
                String trainingId = uri.getLastPathSegment();
                // The where clause is wrapped in parentheses so it stays limited to the row with
                // this id.
                rowsAffected = db.update(TABLE_NAME, values, TrainingItem._ID + " = " + trainingId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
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
            case LIST_TRAININGS:
                rowsDeleted = db.delete(TABLE_NAME, where, whereArgs);
                break;
            case GET_TRAINING_ITEM:
                // Nur den Eintrag mit der ID aus der URI
                String trainingId = uri.getLastPathSegment();
                // Deletes only the id from the URI, narrowed further by any caller where clause.
                rowsDeleted = db.delete(TABLE_NAME, TrainingItem._ID + " = " + trainingId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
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

        // The started and active URIs throw here, although query accepts them.
        switch (matcher.match(uri)) {
            case LIST_TRAININGS:
                type = TrainingItem.CONTENT_TYPE;
                break;
           
            case GET_TRAINING_ITEM:
                type = TrainingItem.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return type;
	}

  

  
   
}
