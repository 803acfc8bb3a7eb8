/*
 * Serves the remote_issues SQLite table through the content provider interface. Each call turns
 * its URI into a numeric code with the shared static matcher. buildSelection then turns that code
 * into a table plus a where clause for update, delete and most queries, while insert and the
 * products query handle their URIs directly. insert and update post a change notification unless
 * the URI carries notify=false; delete always notifies. applyBatch runs operations that call back
 * into these methods, all inside one database transaction.
 */
package fi.selbenix.maggio.library.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues;
import fi.selbenix.maggio.library.util.SelectionBuilder;

import java.util.ArrayList;
import java.util.List;

public class LibraryProvider extends ContentProvider {
    /**
     * Codes returned by the matcher; only delete handles ALL_TABLES, and buildSelection rejects it
     * like any unknown code.
     */
    private static final int ALL_TABLES = 1;
    private static final int REMOTE_ISSUES = 100;
    private static final int REMOTE_ISSUES_ID = 101;
    private static final int REMOTE_ISSUES_PRODUCTS = 102;
    private static final int REMOTE_ISSUES_BY_TAG = 103;
    private static final int REMOTE_ISSUES_BY_TAGS = 104;

    private static final UriMatcher sUriMatcher = buildUriMatcher();
    private LibraryDatabase mDatabaseHelper;

    private SQLiteStatement sDistinctProducts;

    /**
     * Returns a builder already scoped to remote_issues plus the URI-derived filter, to which
     * callers add their own selection; ALL_TABLES, NO_MATCH (-1) and any unlisted code throw
     * IllegalArgumentException.
     */
    private static SelectionBuilder buildSelection(Uri uri, int match) {
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case REMOTE_ISSUES: {
                builder.table("remote_issues");
            } break;
            // No filter here; query handles the products code itself, so only update and delete
            // reach this case.
            case REMOTE_ISSUES_PRODUCTS: {
                builder.table("remote_issues");
            } break;
            case REMOTE_ISSUES_ID: {
                final String id = RemoteIssues.getGuid(uri);
                builder.table("remote_issues").where("guid=?", id);
            } break;
            case REMOTE_ISSUES_BY_TAG: {
                final String productTag = RemoteIssues.getTag(uri);
                builder.table("remote_issues").where("product_tag=?", productTag);
            } break;
            case REMOTE_ISSUES_BY_TAGS: {
                // Each product_tag query parameter adds one bound placeholder, OR-ed together:
                // ?product_tag=a&product_tag=b gives 'product_tag=? or product_tag=?' with args
                // [a, b], and the loop starts at 1 because the first placeholder is already in the
                // initial text.
                List<String> values = uri.getQueryParameters("product_tag");
                StringBuilder where = new StringBuilder("product_tag=?");
                for (int i = 1; i < values.size(); i++) {
                    where.append(" or ").append("product_tag").append("=?");
                }
                builder.table("remote_issues").where(where.toString(), values.toArray(new String[values.size()]));
            } break;
            default:
                throw new IllegalArgumentException("unsupported uri: " + uri);
        }
        return builder;
    }

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = LibraryContract.CONTENT_AUTHORITY;
        matcher.addURI(authority, "remote_issues", REMOTE_ISSUES);
        matcher.addURI(authority, "remote_issues/products", REMOTE_ISSUES_PRODUCTS);
        matcher.addURI(authority, "remote_issues/tag/*", REMOTE_ISSUES_BY_TAG);
        matcher.addURI(authority, "remote_issues/tags", REMOTE_ISSUES_BY_TAGS);
        matcher.addURI(authority, "remote_issues/*", REMOTE_ISSUES_ID);
        matcher.addURI(authority, "all", ALL_TABLES);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new LibraryDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only the collection and single-guid URIs have MIME types; tag, tags, products and all
        // URIs throw.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case REMOTE_ISSUES:
                return "vnd.android.cursor.dir/vnd.maggio.remote_issue";
            case REMOTE_ISSUES_ID:
                return "vnd.android.cursor.item/vnd.maggio.remote_issue";
            default:
                throw new IllegalArgumentException("unsupported uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        // Defaults to true when the parameter is absent; a caller passes notify=false to suppress
        // the notification for this write.
        final boolean notify = uri.getBooleanQueryParameter("notify", true);
        switch (match) {
            case REMOTE_ISSUES: {
                // insertOrThrow throws SQLException on a constraint violation instead of returning
                // -1, so nothing is notified and no URI is returned.
                db.insertOrThrow("remote_issues", null, values);
                if (notify) {
                    notifyChange(uri, false);
                }
                // The item URI is built from the guid in values, not from the SQLite row id.
                return RemoteIssues.buildRemoteIssueUri(values.getAsString("guid"));
            }
            default:
                throw new IllegalArgumentException("cannot insert, unsupported uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);
        Cursor cursor;
        final ContentResolver contentResolver = getContext().getContentResolver();
        switch (match) {
            case REMOTE_ISSUES_PRODUCTS: {
                // From Jelly Bean on, a grouped query gives one row per product_tag and
                // product_name pair using ProductsQuery.PROJECTION in place of the caller's
                // projection, ordered by the count column unless the caller gives an order.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    cursor = db.query(false, "remote_issues", RemoteIssues.ProductsQuery.PROJECTION, selection, selectionArgs,
                        "product_tag, product_name",
                        null, (sortOrder == null ? "count desc" : sortOrder), null);
                    cursor.setNotificationUri(contentResolver, uri);
                } else {
                    // Before Jelly Bean the result is built by hand: projection columns starting
                    // with count or max become the constant 1=1 to keep PROJECTION's column
                    // positions, others are read from the joined row i, and j.count is appended
                    // last; product_tag plus a count column gives 'SELECT i.product_tag,
                    // 1=1,j.count AS count'.
                    StringBuilder query = new StringBuilder("SELECT");
                    for (String s : RemoteIssues.ProductsQuery.PROJECTION) {
                        if (s.startsWith("count") || s.startsWith("max")) {
                            query.append(" 1=1,");
                        } else {
                            query.append(" i.").append(s).append(",");
                        }
                    }

                    // The subquery finds each product's newest published_at and row count; joining
                    // on that maximum keeps the newest issue per product, and the outer GROUP BY
                    // collapses ties to one row.
                    query.append("j.count AS count")
                        .append(" FROM remote_issues")
                        .append(" i INNER JOIN ")
                        .append("(SELECT product_tag, product_name")
                        .append(", MAX(published_at) AS maxpub")
                        .append(", COUNT(guid) AS count")
                        .append(" FROM remote_issues")
                        .append(" GROUP BY product_tag, product_name)")
                        .append(" j ON i.product_tag=j.product_tag")
                        .append(" AND i.product_name=j.product_name")
                        .append(" AND i.published_at=j.maxpub");

                    query.append(" GROUP BY i.product_tag, i.product_name")
                        .append(" ORDER BY count desc");
                    cursor = db.rawQuery(query.toString(), null);
                }
            } break;
            default: {
                // Every other code goes through buildSelection; the notification URI lets
                // observers re-query after a notifyChange on this URI.
                SelectionBuilder builder = buildSelection(uri, match).where(selection, selectionArgs);
                cursor = builder.query(db, projection, sortOrder);
                cursor.setNotificationUri(contentResolver, uri);
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        SystemClock.uptimeMillis();

        final SelectionBuilder builder = buildSelection(uri, match);
        final boolean notify = uri.getBooleanQueryParameter("notify", true);
        int count = 0;
        // The update commits only if it returns without throwing.
        db.beginTransaction();
        try {
            count = builder.where(selection, selectionArgs).update(db, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers hear of the update only when at least one row changed and notify was not set
        // to false.
        if ((count > 0) && notify)
            notifyChange(uri, false);

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int retVal = 0;
        // The 'all' URI re-enters delete for RemoteIssues.CONTENT_URI with no selection, so every
        // row goes, wrapped in one transaction; observers of that table URI are notified, not the
        // 'all' URI.
        if (ALL_TABLES == match) {   // special handling for deleting all tables
            db.beginTransaction();
            try {
                retVal += this.delete(RemoteIssues.CONTENT_URI, null, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            final SelectionBuilder builder = buildSelection(uri, match);
            retVal = builder.where(selection, selectionArgs).delete(db);
            // Unlike insert and update, this notifies even when no row was removed and ignores the
            // notify parameter.
            notifyChange(uri, false);
        }

        return retVal;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // If any operation throws, setTransactionSuccessful is skipped and endTransaction rolls
        // the whole batch back.
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Passing results and the index lets an operation back-reference results of
                // earlier operations; apply calls this provider's own insert, update or delete.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Every caller here passes false, so no notification asks for a network sync.
     */
    private void notifyChange(Uri uri, boolean syncToNetwork) {
        getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
    }
}
