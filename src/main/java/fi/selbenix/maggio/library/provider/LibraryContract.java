/*
 * Defines the content provider contract for the library: the authority, URIs for remote issues and
 * their filtered views, column names and process-state values. Static helpers read and update
 * issue rows through a ContentResolver. Issue URIs are built from CONTENT_URI by appending a guid,
 * a product tag, or repeated product_tag query parameters. The helpers query those URIs with small
 * projections. ProductsQuery pairs a projection with fixed column indexes, so the two must change
 * together.
 */
package fi.selbenix.maggio.library.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.maggio.reader.rendering.IntSize;

public interface LibraryContract {
    /**
     * Read from LibraryDeployment when the interface is initialized, so every URI below depends on
     * that deployment instance.
     */
    String CONTENT_AUTHORITY = LibraryDeployment.INSTANCE.getAuthority();

    Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    String PATH_REMOTE_ISSUES = "remote_issues";
    String PATH_ALL = "all";
    String PATH_PRODUCTS = "products";
    String PATH_TAG = "tag";
    String PATH_TAGS = "tags";

    /**
     * AuthorUtils deletes through this URI to wipe every library row when the account changes.
     */
    Uri ALL = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ALL).build();
    
    /**
     * Query parameter that appendNotify sets to "true" or "false".
     */
    String QUERY_PARAM_NOTIFY = "notify";

    /**
     * Column names shared with LibraryDatabase's table definition. A new one needs a matching
     * column in onCreate and an upgrade step.
     */
    interface RemoteIssueColumns {
        String GUID = "guid";
        String ID = "id";
        String CREATED_AT = "created_at";
        String UPDATED_AT = "updated_at";
        String NAME = "name";
        String PRODUCT_NAME = "product_name";
        String PRODUCT_TAG = "product_tag";
        String LARGE_COVER_IMAGE_URL = "large_cover_image_url";
        String LARGE_COVER_IMAGE_SIZE = "large_cover_image_size";
        String SMALL_COVER_IMAGE_URL = "small_cover_image_url";
        String SMALL_COVER_IMAGE_SIZE = "small_cover_image_size";
        String PUBLISHED = "published";
        String PUBLISHED_AT = "published_at";
        String VARIANT_NAME = "variant_name";
        String ARCHIVE_SIZE = "archive_size";
        String ARCHIVE_URL = "archive_url";
        String ENCRYPTION_KEY = "encryption_key";
        String ENCRYPTION_IV = "encryption_iv";
        String METADATA_SIZE = "metadata_size";
        String METADATA_URL = "metadata_url";
        String METADATA_VERSION = "metadata_version";
        String PACKAGE_VERSION = "package_version";
        String SOURCE_HASH = "source_hash";
        String SOURCE_SIZE = "source_size";
        String PROCESS_PROGRESS = "process_progress";
        String PROCESS_MAX = "process_max";
        String PROCESS_STATE = "process_state";
        String BATCH_ID = "batch_id";
        String BUNDLE_PRODUCT_ID = "bundle_product";
        String SINGLE_PRODUCT_ID = "single_product_id";
        String ENCRYPTION_SOURCE_IV = "encryption_source_iv";
        String SUBSCRIPTION_PRODUCT_IDS = "subscription_product_ids";
        String PURCHASES_DESCRIPTION = "purchases_description";
        String DESCRIPTION = "description";
    }

    /**
     * Contains {@link RemoteIssueColumns} needed for content retrieval and authorization.
     */
    final class RemoteIssues implements BaseColumns, RemoteIssueColumns {
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.maggio.remote_issue";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.maggio.remote_issue";

        /**
         * Values written to PROCESS_STATE; clearProcessState writes null instead of any of these.
         */
        public static final String PROCESS_STATE_READY = "READY";
        public static final String PROCESS_STATE_UNKNOWN = "UNKNOWN";
        public static final String PROCESS_STATE_QUEUED = "QUEUED";
        public static final String PROCESS_STATE_DOWNLOADING = "DOWNLOADING";
        public static final String PROCESS_STATE_COMPLETING = "COMPLETING";
        public static final String PROCESS_STATE_PAUSED = "PAUSED";

        public static final String SORT_LAST_PUBLISHED_FIRST = "published_at DESC";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_REMOTE_ISSUES).build();

        /**
         * Gives remote_issues/products, built with the literal string rather than PATH_PRODUCTS,
         * which has the same value.
         */
        public static final Uri PRODUCTS_URI =
                CONTENT_URI.buildUpon().appendPath("products").build();

        /**
         * Appends the guid as a single path segment, so getGuid reads it back as the last segment.
         */
        public static Uri buildRemoteIssueUri(String guid) {
            return CONTENT_URI.buildUpon().appendPath(guid).build();
        }

        public static Uri appendNotify(Uri uri, boolean isNotify) {
            return uri.buildUpon()
                    .appendQueryParameter(QUERY_PARAM_NOTIFY, Boolean.toString(isNotify))
                    .build();
        }

        public static Uri buildByProductTagUri(String productTag) {
            return CONTENT_URI.buildUpon().appendPath("tag").appendPath(productTag).build();
        }

        /**
         * Each tag becomes a repeated product_tag query parameter on remote_issues/tags. For
         * example, {"a","b"} gives tags?product_tag=a&product_tag=b, and an empty array gives
         * none.
         */
        public static Uri buildByProductsTagUri(String[] productTags) {
            Uri.Builder builder = CONTENT_URI.buildUpon().appendPath("tags");
            for (String t : productTags) {
                builder = builder.appendQueryParameter(PRODUCT_TAG, t);
            }
            return builder.build();
        }

        /**
         * Returns the last path segment, which is the tag for URIs from buildByProductTagUri.
         */
        public static final String getTag(Uri issueUri) {
            return issueUri.getLastPathSegment();
        }

        /**
         * Same logic as getTag; for URIs from buildRemoteIssueUri the last segment is the guid.
         */
        public static final String getGuid(Uri issueUri) {
            return issueUri.getLastPathSegment();
        }

        /**
         * Updates only PROCESS_STATE, with no selection, on whatever rows issueUri addresses.
         */
        public static void setProcessState(ContentResolver cr, Uri issueUri, String processState) {
            ContentValues values = new ContentValues(1);
            values.put(PROCESS_STATE, processState);
            cr.update(issueUri, values, null, null);
        }

        /**
         * Expects the WIDTHxHEIGHT form that formatImageSize writes; for example, "640x480" gives
         * IntSize(640, 480). Text without an x throws ArrayIndexOutOfBoundsException, and
         * non-digits throw NumberFormatException.
         */
        public static IntSize parseImageSize(String formatted) {
            String[] split = formatted.split("x");
            return new IntSize(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
        }

        public static String formatImageSize(int x, int y) {
            return x + "x" + y;
        }

        public static void clearProcessState(ContentResolver cr, Uri issueUri) {
            ContentValues values = new ContentValues(1);
            // The cast picks the String overload of ContentValues.put, because a bare null would
            // be ambiguous; the column is set to SQL NULL.
            values.put(PROCESS_STATE, (String) null);
            cr.update(issueUri, values, null, null);
        }

        /**
         * Load the contents of an issue into the given ContentValues, or return false if missing.
         *
         * @param cr to query with.
         * @param issueUri to load.
         * @param projection of properties to load.
         * @param into content values that will be cleared and loaded.
         * @return true if the issue was loaded successfully.
         */
        public static boolean loadInto(ContentResolver cr, Uri issueUri, String[] projection,
                ContentValues into) {
            // Cleared first so a false return leaves no values from an earlier load.
            into.clear();

            Cursor cursor = null;
            try {
                cursor = cr.query(issueUri, projection, null, null, null);

                // An empty result returns false, and the finally block still closes the cursor.
                if (!cursor.moveToFirst()) {
                    return false;
                }

                // Copies only the projected columns of the first row; any further rows are
                // ignored.
                DatabaseUtils.cursorRowToContentValues(cursor, into);

                return true;

            } finally {
                IOUtils.close(cursor);
            }
        }

        /**
         * recycle is used as scratch space and is overwritten. Returns null when no row matches
         * the URI.
         */
        public static String getIssueIdFromUri(ContentResolver cr, Uri uri, ContentValues recycle) {
            if (!loadInto(cr, uri, new String[] { ID }, recycle)) {
                return null;
            }

            return recycle.getAsString(ID);
        }

        /**
         * An issue counts as authorized when its first row has a non-empty ENCRYPTION_KEY. No row,
         * or a null or empty key, gives false.
         */
        public static boolean isAuthorized(ContentResolver cr, Uri issueUri) {
            Cursor c = null;
            try {
                c = cr.query(issueUri, new String[] { ENCRYPTION_KEY }, null, null, null);
                if (!c.moveToFirst()) {
                    return false;
                }
                return !TextUtils.isEmpty(c.getString(0));
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * True only when exactly one row has that guid; the GUID column is unique, so a count of 0
         * means the issue is absent.
         */
        public static boolean issueExists(ContentResolver contentResolver, String issueGuid) {
            Cursor c = null;
            try {
                c = contentResolver.query(buildRemoteIssueUri(issueGuid), new String[] { _ID },
                        null, null, null);
                return c.getCount() == 1;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Each int constant is the position of its column in PROJECTION; for example, COUNT = 2
         * points at "count(*) as count". Inserting or reordering a projection entry shifts every
         * later index.
         */
        public interface ProductsQuery {
            String[] PROJECTION = {
                    "product_tag",
                    "product_name",
                    "count(*) as count",
                    "max(published_at)",
                    _ID,
                    "large_cover_image_url",
                    "large_cover_image_size",
                    "name",
                    "guid",
                    "process_max",
                    "process_progress",
                    "process_state",
                    "encryption_iv",
                    "single_product_id",
                    "bundle_product",
                    "encryption_source_iv",
                    "subscription_product_ids",
                    "purchases_description",
                    "small_cover_image_url",
                    "small_cover_image_size",
                    "description"
            };
            int PRODUCT_TAG = 0;
            int PRODUCT_NAME = 1;
            int COUNT = 2;
            int LAST_PUBLISHED_AT = 3;
            /**
             * Index 4 is the _ID column.
             */
            int PLACEHOLDER_VALUE = 4;
            int COVER_IMAGE_URL = 5;
            int COVER_IMAGE_SIZE = 6;
            int NAME = 7;
            int GUID = 8;
            int PROCESS_MAX = 9;
            /**
             * Reads the process_progress column.
             */
            int PROCESS_VALUE = 10;
            int PROCESS_STATE = 11;
            /**
             * IV reads encryption_iv, and SOURCE_IV below reads encryption_source_iv.
             */
            int IV = 12;
            int SINGLE_PRODUCT_ID = 13;
            int BUNDLE_PRODUCT_ID = 14;
            int SOURCE_IV = 15;
            int SUBSCRIPTION_PRODUCT_IDS = 16;
            int PURCHASES_DESCRIPTION = 17;
            int SMALL_COVER_IMAGE_URL = 18;
            int SMALL_COVER_IMAGE_SIZE = 19;
            int DESCRIPTION = 20;

            /**
             * Sorts by the count alias defined in the projection, largest first.
             */
            String DEFAULT_SORT = "count desc";
        }
    }
}
