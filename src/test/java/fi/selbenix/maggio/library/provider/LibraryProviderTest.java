/*
 * Exercises LibraryProvider through the app's ContentResolver, using the URIs and helpers of
 * LibraryContract.RemoteIssues. Four issues in three products are inserted. They are then counted
 * all together, by one tag and by a set of tags, and aggregated per product. One issue is given a
 * key and a process state, and rows are deleted singly and in bulk. The single test depends on its
 * steps running in order, because each later count includes the rows that earlier inserts and
 * deletes left behind.
 */
package fi.selbenix.maggio.library.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import fi.selbenix.maggio.library.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The content provider job through the app's own ContentResolver calls and LibraryContract.
 */
@RunWith(AppTestRunner.class)
public class LibraryProviderTest {

    /**
     * Builds a complete issue row. The created, updated and published dates all take publishedAt,
     * and the product name is derived from the tag, so tag "a" gives "Product a". Every row is
     * marked published, with metadata and package version 1.
     */
    private static ContentValues issue(String guid, int id, String tag, String publishedAt) {
        ContentValues v = new ContentValues();
        v.put(RemoteIssues.GUID, guid);
        v.put(RemoteIssues.ID, id);
        v.put(RemoteIssues.CREATED_AT, publishedAt);
        v.put(RemoteIssues.UPDATED_AT, publishedAt);
        v.put(RemoteIssues.NAME, "Issue " + guid);
        v.put(RemoteIssues.PRODUCT_NAME, "Product " + tag);
        v.put(RemoteIssues.PRODUCT_TAG, tag);
        v.put(RemoteIssues.PUBLISHED, 1);
        v.put(RemoteIssues.PUBLISHED_AT, publishedAt);
        v.put(RemoteIssues.VARIANT_NAME, "android_webp_1080");
        v.put(RemoteIssues.METADATA_VERSION, 1);
        v.put(RemoteIssues.PACKAGE_VERSION, 1);
        return v;
    }

    /**
     * Returns the row count and closes the cursor, so each query in the test releases its cursor
     * within one expression.
     */
    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void insertsQueriesUpdatesAndDeletesIssues() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The tags are a, a, b and c: two issues share product a, which the per-tag count and the
        // products aggregate depend on.
        cr.insert(RemoteIssues.CONTENT_URI, issue("a1", 1, "a", "2024-01-01"));
        cr.insert(RemoteIssues.CONTENT_URI, issue("a2", 2, "a", "2024-02-01"));
        cr.insert(RemoteIssues.CONTENT_URI, issue("b1", 3, "b", "2024-03-01"));
        cr.insert(RemoteIssues.CONTENT_URI, issue("c1", 4, "c", "2024-04-01"));

        assertEquals(4, count(cr.query(RemoteIssues.CONTENT_URI, null, null, null, null)));
        // Tag "a" matches a1 and a2. The tags "a" and "b" together add b1, for a count of three.
        assertEquals(2, count(cr.query(RemoteIssues.buildByProductTagUri("a"), null, null, null, null)));
        assertEquals(3, count(cr.query(RemoteIssues.buildByProductsTagUri(new String[] { "a", "b" }), null, null, null, null)));
        assertTrue(RemoteIssues.issueExists(cr, "b1"));

        // The products aggregate lists each product once, with its latest issue.
        Cursor products = cr.query(RemoteIssues.PRODUCTS_URI, RemoteIssues.ProductsQuery.PROJECTION, null, null, "product_tag");
        // There are three products, sorted by product_tag, so the first row is "a". Its latest
        // publication is a2's 2024-02-01 rather than a1's 2024-01-01, and the GUID column comes
        // from that same issue.
        assertEquals(3, products.getCount());
        products.moveToFirst();
        assertEquals("a", products.getString(RemoteIssues.ProductsQuery.PRODUCT_TAG));
        assertEquals("2024-02-01", products.getString(RemoteIssues.ProductsQuery.LAST_PUBLISHED_AT));
        assertEquals("a2", products.getString(products.getColumnIndex(RemoteIssues.GUID)));
        products.close();

        // Updating the encryption key makes an issue authorized.
        Uri a1 = RemoteIssues.buildRemoteIssueUri("a1");
        // Inserted rows carry no encryption key, so a1 starts out unauthorized.
        assertFalse(RemoteIssues.isAuthorized(cr, a1));
        ContentValues key = new ContentValues();
        key.put(RemoteIssues.ENCRYPTION_KEY, "00ff");
        // An update through a single issue's URI touches exactly one row.
        assertEquals(1, cr.update(a1, key, null, null));
        assertTrue(RemoteIssues.isAuthorized(cr, a1));
        RemoteIssues.setProcessState(cr, a1, RemoteIssues.PROCESS_STATE_READY);
        ContentValues loaded = new ContentValues();
        // loadInto copies the requested column into the given ContentValues and returns true here.
        // It reads back the state that setProcessState wrote.
        assertTrue(RemoteIssues.loadInto(cr, a1, new String[] { RemoteIssues.PROCESS_STATE }, loaded));
        assertEquals("READY", loaded.getAsString(RemoteIssues.PROCESS_STATE));

        // Deleting through c1's issue URI removes that row only.
        assertEquals(1, cr.delete(RemoteIssues.buildRemoteIssueUri("c1"), null, null));
        assertFalse(RemoteIssues.issueExists(cr, "c1"));
        // LibraryContract.ALL clears every remaining issue, so the count drops to zero.
        cr.delete(LibraryContract.ALL, null, null);
        assertEquals(0, count(cr.query(RemoteIssues.CONTENT_URI, null, null, null, null)));
    }
}
