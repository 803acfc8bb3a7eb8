package fi.selbenix.maggio.library.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds a table and an AND-joined WHERE clause whose values travel as SQL parameters.
 */
public class SelectionBuilder {
    /**
     * Null until table() is called.
     */
    private String mTable;
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Adds a clause, wrapped in parentheses and AND-joined to the earlier ones. A null or empty
     * clause is ignored together with its arguments.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // The parentheses keep an OR inside one clause from binding across the AND. For example,
        // "a=1 OR b=2" and then "c=3" give "(a=1 OR b=2) AND (c=3)".
        mSelection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            // Arguments are appended in clause order, so the ? placeholders are matched in the
            // order the clauses were added.
            Collections.addAll(mSelectionArgs, selectionArgs);
        }
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String orderBy) {
        return db.query(mTable, projection, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }

    private String getSelection() {
        // A null selection means no WHERE clause, so query, update and delete then apply to every
        // row of the table.
        return mSelection.length() > 0 ? mSelection.toString() : null;
    }

    private String[] getSelectionArgs() {
        // An empty array when no clause had arguments.
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }
}
