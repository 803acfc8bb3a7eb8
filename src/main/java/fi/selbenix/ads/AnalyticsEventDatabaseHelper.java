/*
 * Opens a per-identifier SQLite file named "<identifier>.richie-events.db". On creation it makes
 * an EVENTS table, a TOKENSTORE table and a trigger that caps the event rows. recreateDatabase
 * discards the file and opens a new one with the same schema.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fi.selbenix.richiekit.Assertions;

import java.io.File;

class AnalyticsEventDatabaseHelper extends SQLiteOpenHelper {
  AnalyticsEventDatabaseHelper(String identifier, Context context) {
    super(context, identifier + ".richie-events.db", null, Versions.CURRENT);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    String createTable = "CREATE TABLE " + Event.TABLE_NAME + " ("
        + Event._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
        + Event.COLUMN_NAME + " TEXT NOT NULL,"
        + Event.COLUMN_DATE + " TIMESTAMP NOT NULL,"
        + Event.COLUMN_PARAMETERS + " TEXT,"
        + Event.COLUMN_TOKEN + " TEXT"
        + ")";
    db.execSQL(createTable);

    String createTokenTable = "CREATE TABLE " + Token.TABLE_NAME + " ("
        + Token.COLUMN_TOKEN + " TEXT PRIMARY KEY NOT NULL"
        + ")";
    db.execSQL(createTokenTable);

    // After each insert, rows with ids at least 10000 below the newest id are deleted; for
    // example, inserting id 10001 removes id 1. AUTOINCREMENT keeps ids from being reused, so the
    // cap follows insertion order.
    String createLimitTrigger = "create trigger events_limit after insert on " + Event.TABLE_NAME
        + " begin delete from " + Event.TABLE_NAME + " where " + Event._ID + " <= (select max(" + Event._ID + ") from " + Event.TABLE_NAME + ") - 10000; end;";
    db.execSQL(createLimitTrigger);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /**
   * Closes the given handle and deletes the file with its companion files; getWritableDatabase
   * then builds a new file through onCreate, and the assertion checks that a new handle was
   * returned.
   */
  SQLiteDatabase recreateDatabase(SQLiteDatabase database) {
    database.close();

    File databaseFile = new File(database.getPath());
    SQLiteDatabase.deleteDatabase(databaseFile);

    SQLiteDatabase newDatabase = getWritableDatabase();
    Assertions.assertTrue(database != newDatabase);
    return newDatabase;
  }

  static class Event implements BaseColumns {
    static final String TABLE_NAME = "EVENTS";
    static final String COLUMN_NAME = "NAME";
    static final String COLUMN_DATE = "DATE";
    static final String COLUMN_PARAMETERS = "PARAMETERS";
    static final String COLUMN_TOKEN = "TOKEN";
  }

  static class Token implements BaseColumns {
    static final String TABLE_NAME = "TOKENSTORE";
    static final String COLUMN_TOKEN = "TOKEN";
  }

  /**
   * CURRENT is the schema version passed to SQLiteOpenHelper, and it equals LAUNCH.
   */
  private interface Versions {
    int LAUNCH = 1;
    int CURRENT = LAUNCH;
  }
}
