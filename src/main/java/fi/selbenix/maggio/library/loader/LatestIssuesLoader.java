/*
 * Loads the product list from the provider's products URI and turns each row whose product tag is
 * in a given list into an IssueLoadInfo, delivering them to a listener in that list's order. The
 * constructor starts the load through LoaderManager, a content observer restarts it on changes
 * under the products URI while registered between resume and pause, and refresh restarts it on
 * demand. onLoadFinished reads columns by fixed position, so it depends on the layout of
 * ProductsQuery.PROJECTION rather than on IssuesQuery.
 */
package fi.selbenix.maggio.library.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import fi.selbenix.maggio.library.provider.LibraryContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Automatically refreshes when a new issue is synced or issue products changes
 */
public class LatestIssuesLoader implements LoaderManager.LoaderCallbacks<Cursor>, IssuesLoader {
    private final Context mContext;
    private final Fragment mFragment;
    private final LoaderManager mLoaderManager;
    private final String[] mProducts;
    private final int mLoaderId;
    private final ContentObserver mContentObserver;

    private IssuesLoaderListener mListener;

    public LatestIssuesLoader(Context context, Fragment fragment,
                              LoaderManager loaderManager,
                              String products[],
                              int loaderId) {
        mContext = context;
        mFragment = fragment;
        mLoaderManager = loaderManager;
        mProducts = products;
        mLoaderId = loaderId;

        // The Handler is created on the constructing thread's Looper, so onChange runs on that
        // thread, which must have a Looper.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Restarting is skipped while the fragment is not added, since onCreateLoader asks
                // the fragment for its activity.
                if (mFragment.isAdded()) {
                    mLoaderManager.restartLoader(mLoaderId, Bundle.EMPTY, LatestIssuesLoader.this);
                }
            }
        };

        // Runs before setListener can be called; a result delivered while mListener is null is
        // dropped, not kept for later.
        loaderManager.initLoader(mLoaderId, Bundle.EMPTY, LatestIssuesLoader.this);
    }

    @Override
    public void resume() {
        ContentResolver contentResolver = mContext.getContentResolver();
        // The second argument makes changes to any URI below PRODUCTS_URI trigger the observer as
        // well; each resume needs a matching pause to unregister it.
        contentResolver.registerContentObserver(LibraryContract.RemoteIssues.PRODUCTS_URI, true, mContentObserver);
    }

    @Override
    public void pause() {
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @Override
    public void refresh() {
        // Restarting discards the current loader's data and queries again, so a new cursor reaches
        // onLoadFinished.
        mLoaderManager.restartLoader(mLoaderId, Bundle.EMPTY, this);
    }

    @Override
    public void setListener(IssuesLoaderListener listener) {
        mListener = listener;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Uses the provider's default sort order, since the output order is set afterwards from
        // mProducts.
        return new CursorLoader(mFragment.getActivity(),
                LibraryContract.RemoteIssues.PRODUCTS_URI,
                LibraryContract.RemoteIssues.ProductsQuery.PROJECTION,
                null, null, null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mListener != null) {
            // Keyed by product tag; if several rows share a tag, put keeps the last one read.
            Map<String, IssueLoadInfo> issues = new HashMap<>();
            List<String> products = Arrays.asList(mProducts);

            // Column indexes follow LibraryContract.RemoteIssues.ProductsQuery.PROJECTION
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String productTag = cursor.getString(0);
                // Rows whose tag is not in mProducts are skipped; contains scans the list once for
                // each row.
                if (products.contains(productTag)) {
                    IssueLoadInfo issue = new IssueLoadInfo();
                    issue.guid = cursor.getString(8);
                    issue.uri = LibraryContract.RemoteIssues.buildRemoteIssueUri(issue.guid);

                    issue.name = cursor.getString(7);
                    issue.productTag = productTag;
                    issue.productName =  cursor.getString(1);
                    issue.largeCoverImageUrl = cursor.getString(5);

                    String coverSize = cursor.getString(6);
                    if (coverSize != null) {
                        issue.largeCoverImageSize = LibraryContract.RemoteIssues.parseImageSize(
                                coverSize);
                    }

                    issue.smallCoverImageUrl = cursor.getString(18);
                    coverSize = cursor.getString(19);
                    if (coverSize != null) {
                        issue.smallCoverImageSize = LibraryContract.RemoteIssues.parseImageSize(
                                coverSize);
                    }

                    issue.singleProductId = cursor.getString(13);
                    issue.bundleProductId = cursor.getString(14);

                    String subscriptionIds = cursor.getString(16);
                    if (subscriptionIds != null) {
                        issue.subscriptionProductIds = subscriptionIds.split(",");
                    }

                    issue.purchasesDescription = cursor.getString(17);

                    issue.encryptionIV = cursor.getString(12);

                    issue.description = cursor.getString(20);

                    issues.put(productTag, issue);
                }
            }

            // The output keeps the order of mProducts. A tag with no matching row is left out.
            List<IssueLoadInfo> sortedIssues = new ArrayList<IssueLoadInfo>();
            // For example, mProducts {"b","a","c"} with rows for a and b yields [b's issue, a's
            // issue]; a tag listed twice adds the same issue twice.
            for (String productTag : products) {
                if (issues.get(productTag) != null) {
                    sortedIssues.add(issues.get(productTag));
                }
            }
            // The list may be empty when no row matches any tag.
            mListener.onIssuesLoaded(this, sortedIssues);
        }
    }

    /**
     * Nothing is released here; onLoadFinished keeps no reference to the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
