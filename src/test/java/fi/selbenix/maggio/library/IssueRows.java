package fi.selbenix.maggio.library;

import android.content.ContentValues;

import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues;

/**
 * Reads an issue's row as the app stored it, through LibraryContract.
 */
public final class IssueRows {
    private IssueRows() {
    }

    /** The issue's encryption key; "missing" when the issue has no row. */
    public static String key(String guid) {
        return column(guid, RemoteIssues.ENCRYPTION_KEY);
    }

    /** The issue's process state; "missing" when the issue has no row. */
    public static String state(String guid) {
        return column(guid, RemoteIssues.PROCESS_STATE);
    }

    private static String column(String guid, String column) {
        ContentValues values = new ContentValues();
        // "missing" means the issue has no row, while null means a row without a value in the
        // column. The tests tell the two apart.
        return RemoteIssues.loadInto(AppHost.app().getContentResolver(), RemoteIssues.buildRemoteIssueUri(guid),
                new String[] { column }, values) ? values.getAsString(column) : "missing";
    }
}
