/*
 * Opens and versions the single SQLite database that holds the training, training step, tracking,
 * breadcrumb and km tables. A synchronized singleton hands every caller the same helper. onCreate
 * builds all five tables, and onUpgrade applies only the steps an older version still needs. Each
 * create method drops its table before creating it, so calling one again wipes that table's rows.
 */
package de.ellazo.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade on installed databases, where the branches compare the old
	 * version against fixed earlier numbers.
	 */
	private static final int DATABASE_VERSION = 22;

	private static final String DATABASE_NAME = "de.ellazo.db";

	private static DatabaseHelper instance;

	public static synchronized DatabaseHelper singleton(Context context) {
		if (instance == null) {
			// The application context is kept so the long-lived singleton holds no reference to an
			// activity or other short-lived context.
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Private so instances come only from singleton.
	 */
	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		createTrainingTable(db);
		createTrainingStepTable(db);
		createTrackingTable(db);
		createBreadcrumbTable(db);
		createKmTable(db);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Example: a database at version 10 gets both new columns and a fresh km table, one at 15
		// gets only the km table, and one at 22 is not upgraded at all.
		if (oldVersion <= 12) {
			// neue spalten trackable und tracking_id
			db.execSQL("ALTER TABLE ".concat(TrainingStepProvider.TABLE_NAME).concat(" ADD COLUMN ")
					.concat(TrainingStepItem.TRACKABLE).concat(" NUMERIC;"));
			db.execSQL("ALTER TABLE ".concat(TrainingStepProvider.TABLE_NAME).concat(" ADD COLUMN ")
					.concat(TrainingStepItem.TRACKING_ID).concat(" INTEGER;"));
		}

		if (oldVersion <= 21) {
			// createKmTable drops any existing km table first, so an upgrade from version 21 or
			// lower loses stored km rows.
			createKmTable(db);
		}
	}

	/**
	 * Table names come from the providers' TABLE_NAME constants, so the schema and the provider
	 * queries use the same name.
	 */
	private void createTrainingTable(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS ".concat(TrainingProvider.TABLE_NAME);
		sql += ";";
		db.execSQL(sql);

		sql = "CREATE TABLE ".concat(TrainingProvider.TABLE_NAME).concat(" (");
		sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
		sql += "title TEXT, ";
		sql += "date_start NUMERIC, ";
		sql += "date_pause NUMERIC, ";
		sql += "date_end NUMERIC, ";
		sql += "isStarted NUMERIC, ";
		sql += "isActive NUMERIC, ";
		sql += "isFinished NUMERIC, ";
		sql += "typ TEXT";
		sql += ");";
		db.execSQL(sql);
	}

	/**
	 * Column names here must match the strings TrainingStep reads and writes, such as description
	 * and feeling_notice.
	 */
	private void createTrainingStepTable(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS ".concat(TrainingStepProvider.TABLE_NAME);
		sql += ";";
		db.execSQL(sql);

		sql = "CREATE TABLE ".concat(TrainingStepProvider.TABLE_NAME).concat(" (");
		sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
		sql += "t_id INTEGER, ";
		sql += "tracking_id INTEGER, ";
		sql += "week_no NUMERIC, ";
		sql += "week_name TEXT, ";
		sql += "sort NUMERIC, ";
		sql += "title TEXT, ";
		sql += "description TEXT, ";
		sql += "activities TEXT, ";
		sql += "isFinished INTEGER, ";
		sql += "date_finish NUMERIC, ";
		sql += "feeling NUMERIC, ";
		sql += "feeling_notice TEXT, ";
		sql += "trackable NUMERIC";
		sql += ");";
		db.execSQL(sql);
	}

	private void createTrackingTable(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS ".concat(TrackingProvider.TABLE_NAME);
		sql += ";";
		db.execSQL(sql);

		sql = "CREATE TABLE ".concat(TrackingProvider.TABLE_NAME).concat(" (");
		sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
		sql += "TRAININGSTEP_ID INTEGER, ";
		sql += "speed_avg NUMERIC, ";
		sql += "tempo_avg NUMERIC, ";
		sql += "speed_max NUMERIC, ";
		sql += "tempo_max NUMERIC, ";
		sql += "dauer NUMERIC, ";
		sql += "distanz NUMERIC, ";
		sql += "kcal NUMERIC, ";
		sql += "isFinished INTEGER, ";
		sql += "finish_date NUMERIC, ";
		sql += "feeling NUMERIC, ";
		sql += "notice TEXT, ";
		sql += "title TEXT, ";
		sql += "subtitle TEXT, ";
		sql += "isManuell NUMERIC";
		sql += ");";
		db.execSQL(sql);
	}

	private void createBreadcrumbTable(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS ".concat(BreadcrumbProvider.TABLE_NAME);
		sql += ";";
		db.execSQL(sql);

		sql = "CREATE TABLE ".concat(BreadcrumbProvider.TABLE_NAME).concat(" (");
		// Column names come from BreadcrumbItem, the same constants the provider's projection map
		// uses.
		sql += BreadcrumbItem._ID.concat(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sql += BreadcrumbItem.TRACKING_ID.concat(" INTEGER, ");
		sql += BreadcrumbItem.LAT.concat(" NUMERIC, ");
		sql += BreadcrumbItem.LNG.concat(" NUMERIC, ");
		sql += BreadcrumbItem.TIMESTAMP.concat(" NUMERIC, ");
		sql += BreadcrumbItem.PART.concat(" NUMERIC, ");
		sql += BreadcrumbItem.SPEED.concat(" NUMERIC, ");
		sql += BreadcrumbItem.TEMPO.concat(" NUMERIC, ");
		sql += BreadcrumbItem.DISTANZ.concat(" NUMERIC, ");
		sql += BreadcrumbItem.DAUER.concat(" NUMERIC");
		sql += ");";
		db.execSQL(sql);
	}

	/**
	 * Each row carries a tracking_id with lat, lng, speed, tempo, distanz and dauer values; the
	 * table is also rebuilt by onUpgrade.
	 */
	private void createKmTable(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS ".concat(KmProvider.TABLE_NAME);
		sql += ";";
		db.execSQL(sql);

		sql = "CREATE TABLE ".concat(KmProvider.TABLE_NAME).concat(" (");
		sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
		sql += "tracking_id INTEGER, ";

		sql += "lat NUMERIC, ";
		sql += "lng NUMERIC, ";
		sql += "speed NUMERIC, ";
		sql += "tempo NUMERIC, ";
		sql += "distanz NUMERIC, ";
		sql += "dauer NUMERIC";
		sql += ");";
		db.execSQL(sql);
	}

}
