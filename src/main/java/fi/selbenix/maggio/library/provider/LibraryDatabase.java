/*
 * SQLite helper that creates and upgrades the single remote_issues table behind the library
 * provider. onCreate builds the full current schema with GUID unique, so inserting an existing
 * guid replaces the old row. onUpgrade adds the columns introduced since the stored version, one
 * ALTER TABLE at a time, and keeps existing data. The drop-and-recreate branch runs only when the
 * version reached after that step still differs from CURRENT.
 */
package fi.selbenix.maggio.library.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssueColumns;
import fi.selbenix.richiekit.Log;

public class LibraryDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "maggio-library.db";

    /**
     * Schema version numbers; onUpgrade compares the stored version with each one to decide which
     * columns are missing. CURRENT must equal the newest entry. A new column needs a new constant,
     * a raised CURRENT, a line in onCreate and an addColumn step.
     */
    interface Versions {
        int LAUNCH = 10;

        int BATCH_ID = 11;

        int WEBSTORE = 14;

        int IV_UPDATE = 15;

        int IAP = 16;

        int BUNDLE_PRODUCTS = 17;

        int ISSUE_DESCRIPTION = 18;

        int CURRENT = 18;
    }

    /**
     * SQLite type used for every column added during upgrade.
     */
    private static final String TEXT = "TEXT";

    interface Tables {
        String REMOTE_ISSUES = "remote_issues";

        /**
         * Tables dropped when the schema is rebuilt from scratch in onUpgrade.
         */
        String[] ALL = {
                REMOTE_ISSUES
        };
    }

    public LibraryDatabase(Context context) {
        // SQLiteOpenHelper compares Versions.CURRENT with the stored version. A new database runs
        // onCreate, and a lower stored version runs onUpgrade.
        super(context, DATABASE_NAME, null, Versions.CURRENT);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        Log.debug("");

        // Must list every RemoteIssueColumns column so a new install matches an upgraded one. ON
        // CONFLICT REPLACE makes an insert with an existing guid delete the old row and insert the
        // new one, which then gets a new _ID.
        db.execSQL("CREATE TABLE " + Tables.REMOTE_ISSUES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + RemoteIssueColumns.GUID + " TEXT NOT NULL,"
                + RemoteIssueColumns.ID + " INTEGER NOT NULL,"
                + RemoteIssueColumns.CREATED_AT + " TEXT NOT NULL,"
                + RemoteIssueColumns.UPDATED_AT + " TEXT NOT NULL,"
                + RemoteIssueColumns.NAME + " TEXT NOT NULL,"
                + RemoteIssueColumns.PRODUCT_NAME + " TEXT NOT NULL,"
                + RemoteIssueColumns.PRODUCT_TAG + " TEXT NOT NULL,"
                + RemoteIssueColumns.LARGE_COVER_IMAGE_URL + " TEXT,"
                + RemoteIssueColumns.LARGE_COVER_IMAGE_SIZE + " TEXT,"
                + RemoteIssueColumns.SMALL_COVER_IMAGE_URL + " TEXT,"
                + RemoteIssueColumns.SMALL_COVER_IMAGE_SIZE + " TEXT,"
                + RemoteIssueColumns.PUBLISHED + " INTEGER NOT NULL,"
                + RemoteIssueColumns.PUBLISHED_AT + " TEXT NOT NULL,"
                + RemoteIssueColumns.VARIANT_NAME + " TEXT NOT NULL,"
                + RemoteIssueColumns.ARCHIVE_SIZE + " INTEGER,"
                + RemoteIssueColumns.ARCHIVE_URL + " TEXT,"
                + RemoteIssueColumns.ENCRYPTION_IV + " TEXT,"
                + RemoteIssueColumns.ENCRYPTION_KEY + " TEXT,"
                + RemoteIssueColumns.METADATA_SIZE + " INTEGER,"
                + RemoteIssueColumns.METADATA_URL + " TEXT,"
                + RemoteIssueColumns.SOURCE_HASH + " TEXT,"
                + RemoteIssueColumns.SOURCE_SIZE + " INTEGER,"
                + RemoteIssueColumns.METADATA_VERSION + " INTEGER NOT NULL,"
                + RemoteIssueColumns.PACKAGE_VERSION + " INTEGER NOT NULL,"
                + RemoteIssueColumns.PROCESS_PROGRESS + " INTEGER,"
                + RemoteIssueColumns.PROCESS_MAX + " INTEGER,"
                + RemoteIssueColumns.PROCESS_STATE + " TEXT,"
                + RemoteIssueColumns.BATCH_ID + " TEXT, "
                + RemoteIssueColumns.SINGLE_PRODUCT_ID + " TEXT,"
                + RemoteIssueColumns.BUNDLE_PRODUCT_ID + " TEXT,"
                + RemoteIssueColumns.ENCRYPTION_SOURCE_IV + " TEXT,"
                + RemoteIssueColumns.SUBSCRIPTION_PRODUCT_IDS + " TEXT,"
                + RemoteIssueColumns.PURCHASES_DESCRIPTION + " TEXT,"
                + RemoteIssueColumns.DESCRIPTION + " TEXT,"
                + "UNIQUE (" + RemoteIssueColumns.GUID + ") ON CONFLICT REPLACE)");

    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.debug("upgrading library database from: " + oldVersion + " to " + newVersion);

        int previousVersion = oldVersion;
        // Each step checks oldVersion on its own. A database at version 10 gets all seven columns
        // in order, while one at 16 gets only purchases_description and description.
        if (previousVersion < Versions.CURRENT) {
            //Alter fields instead of dropping database

            if (oldVersion < Versions.BATCH_ID) {
                addColumn(db, RemoteIssueColumns.BATCH_ID, TEXT);
            }

            if (oldVersion < Versions.WEBSTORE) {
                addColumn(db, RemoteIssueColumns.SINGLE_PRODUCT_ID, TEXT);
                addColumn(db, RemoteIssueColumns.BUNDLE_PRODUCT_ID, TEXT);
            }

            if (oldVersion < Versions.IV_UPDATE) {
                addColumn(db, RemoteIssueColumns.ENCRYPTION_SOURCE_IV, TEXT);
            }

            if (oldVersion < Versions.IAP) {
                addColumn(db, RemoteIssueColumns.SUBSCRIPTION_PRODUCT_IDS, TEXT);
            }

            if (oldVersion < Versions.BUNDLE_PRODUCTS) {
                addColumn(db, RemoteIssueColumns.PURCHASES_DESCRIPTION, TEXT);
            }

            if (oldVersion < Versions.ISSUE_DESCRIPTION) {
                addColumn(db, RemoteIssueColumns.DESCRIPTION, TEXT);
            }

            // Marks the incremental path as done so the rebuild below is skipped.
            previousVersion = Versions.CURRENT;
        }

        // Drops every table in Tables.ALL and recreates the schema, losing all issue rows.
        if (previousVersion != Versions.CURRENT) {
            Log.debug("database not upgraded to current version, re-creating");
            for (String table : Tables.ALL) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }

    private void addColumn(SQLiteDatabase database, String name, String type) {
        Log.debug(name + ", " + type);
        // Existing rows get NULL in the new column, so added columns carry no NOT NULL constraint.
        // Running a step twice fails because the column already exists.
        database.execSQL("ALTER TABLE " + Tables.REMOTE_ISSUES  + " ADD COLUMN " + name + " " + type);
    }
}
