/*
 * Shows one page of the library grid: remote issues for a single product tag, loaded through a
 * CursorLoader and sorted newest first. The tag and page index arrive as arguments from
 * newInstance. After each load, the fragment asks LibraryActivity for its page's current tag and
 * restarts the loader only if that tag has changed. MyQuery supplies the projection, together with
 * matching column indexes, to BaseIssuesFragment.
 */
package fi.selbenix.maggio.library.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.richiekit.Log;

public class IssuesGridFragment
    extends BaseIssuesFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String KEY_PRODUCT_TAG = "productTag";
    private static final String KEY_POSITION = "position";
    /**
     * A single instance shared by every page; its loaderId is the one restarted in setProductTag.
     */
    private static final BaseIssuesFragment.IssueQuery ISSUE_QUERY = new MyQuery();

    private String mProductTag;
    private int mPageIndex;

    /**
     * A null tag is rejected here because the tag is what the query URI is built from.
     */
    public static IssuesGridFragment newInstance(String productTag, int position) {

        if (productTag == null) {
            throw new IllegalArgumentException("productTag must be non null");
        }

        Bundle args = new Bundle();
        args.putString(IssuesGridFragment.KEY_PRODUCT_TAG, productTag);
        args.putInt(IssuesGridFragment.KEY_POSITION, position);
        IssuesGridFragment fragment = new IssuesGridFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mProductTag = args.getString(IssuesGridFragment.KEY_PRODUCT_TAG);
        // Falls back to -1 when no position argument is present.
        mPageIndex = args.getInt(IssuesGridFragment.KEY_POSITION, -1);
        Log.debug("mProductTag: " + mProductTag);
        // The arguments are read first, so the fields are set before any base-class onCreate code
        // runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    BaseIssuesFragment.IssueQuery createIssuesQuery() {
        return ISSUE_QUERY;
    }

    int getPageIndex() {
        return mPageIndex;
    }

    void setProductTag(String productTag) {
        Log.verbose(productTag + ", was: " + mProductTag + " at index: " + mPageIndex);

        // Restarting only on a change ends the loop in which onLoadFinished calls this method: a
        // restart loads, the next onLoadFinished finds the same tag, and nothing more happens. A
        // null productTag would throw here, because equals is called on it.
        if (!productTag.equals(mProductTag)) {
            mProductTag = productTag;
            // getLoaderManager needs the fragment to be attached; when it is not, only the new tag
            // is stored, and it is used the next time a loader is created.
            if (isAdded()) {
                getLoaderManager().restartLoader(ISSUE_QUERY.loaderId, Bundle.EMPTY, this);
            }
        } else {
            Log.verbose("already using same tag: " + productTag);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The URI is built from the tag current at creation time, which is why a restart is enough
        // to switch the query.
        Uri issuesQueryUri = LibraryContract.RemoteIssues.buildByProductTagUri(mProductTag);
        Log.debug("create cursor loader for uri: " + issuesQueryUri);
        return new CursorLoader(getActivity(), issuesQueryUri, MyQuery.PROJECTION,
                null, null, "published_at DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        if (isAdded()) {
            Log.verbose("onLoadFinished, checking if product tag has changed");
            // Assumes the host activity is a LibraryActivity; any other host causes a
            // ClassCastException.
            setProductTag(((LibraryActivity)getActivity()).getPageProductTag(mPageIndex));
        }
    }

    static class MyQuery extends BaseIssuesFragment.IssueQuery {
        /**
         * The order of this array defines the column indexes below, so adding or moving a column
         * means updating those constants.
         */
        static final String[] PROJECTION = {
                "_id",
                "name",
                "small_cover_image_url",
                "small_cover_image_size",
                "guid",
                "process_max",
                "process_progress",
                "process_state",
                "encryption_iv",
                "single_product_id",
                "bundle_product",
                "product_tag",
                "subscription_product_ids",
                "purchases_description",
                "product_name",
                "large_cover_image_url",
                "large_cover_image_size",
                "description",
        };

        /**
         * Each constant is a position in PROJECTION; for example, GUID = 4 points to "guid" and
         * DESCRIPTION = 17 to "description".
         */
        static int ID = 0;
        static int NAME = 1;
        static int SMALL_COVER_IMAGE_URL = 2;
        static int SMALL_COVER_IMAGE_SIZE = 3;
        static int GUID = 4;
        static int PROCESS_MAX = 5;
        static int PROCESS_PROGRESS = 6;
        static int PROCESS_STATE = 7;
        static int ENCRYPTION_IV = 8;
        static int SINGLE_PRODUCT_ID = 9;
        static int BUNDLE_PRODUCT_ID = 10;
        static int PRODUCT_TAG = 11;
        static int SUBSCRIPTION_PRODUCT_IDS = 12;
        static int PURCHASES_DESCRIPTION = 13;
        static int PRODUCT_NAME = 14;
        static int LARGE_COVER_IMAGE_URL = 15;
        static int LARGE_COVER_IMAGE_SIZE = 16;
        static int DESCRIPTION = 17;

        MyQuery() {
            // The indexes are passed in the order the base IssueQuery constructor takes them, so
            // the base class can read cursor columns without knowing the projection.
            super(ID, NAME, SMALL_COVER_IMAGE_URL, SMALL_COVER_IMAGE_SIZE, GUID, PROCESS_MAX,
                    PROCESS_PROGRESS, PROCESS_STATE, ENCRYPTION_IV, SINGLE_PRODUCT_ID,
                    BUNDLE_PRODUCT_ID, PRODUCT_TAG, SUBSCRIPTION_PRODUCT_IDS, PURCHASES_DESCRIPTION,
                    PRODUCT_NAME, LARGE_COVER_IMAGE_URL, LARGE_COVER_IMAGE_SIZE, DESCRIPTION);
        }
    }
}
