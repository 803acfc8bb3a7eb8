/*
 * Loads issues that belong to any of a set of product tags, newest published first, and delivers
 * them as IssueLoadInfo objects built by IssuesQuery. The constructor starts the load through
 * LoaderManager, a content observer on the products URI restarts it while registered between
 * resume and pause, and refresh restarts it on demand.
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

/**
 * Automatically refreshes when a new issue is synced or issue products changes
 */
public class SecondaryIssuesLoader implements LoaderManager.LoaderCallbacks<Cursor>, IssuesLoader {
    private final Context mContext;
    private final Fragment mFragment;
    private final LoaderManager mLoaderManager;
    private final String[] mProducts;
    private final int mLoaderId;
    private final ContentObserver mContentObserver;

    private IssuesLoaderListener mListener;

    public SecondaryIssuesLoader(Context context, Fragment fragment,
                                 LoaderManager loaderManager,
                                 String products[],
                                 int loaderId) {
        mContext = context;
        mFragment = fragment;
        mLoaderManager = loaderManager;
        mProducts = products;
        mLoaderId = loaderId;

        // The Handler binds onChange to the constructing thread's Looper.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Skipped while the fragment is not added, because onCreateLoader needs its
                // activity.
                if (mFragment.isAdded()) {
                    mLoaderManager.restartLoader(mLoaderId, Bundle.EMPTY, SecondaryIssuesLoader.this);
                }
            }
        };

        // Called before setListener can run, so a result delivered while mListener is null is
        // dropped.
        loaderManager.initLoader(mLoaderId, Bundle.EMPTY, SecondaryIssuesLoader.this);
    }

    @Override
    public void resume() {
        ContentResolver contentResolver = mContext.getContentResolver();
        // Watches the products URI, not the per-product issue URI queried below, so product
        // changes trigger a reload.
        contentResolver.registerContentObserver(LibraryContract.RemoteIssues.PRODUCTS_URI, true, mContentObserver);
    }

    @Override
    public void pause() {
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @Override
    public void refresh() {
        mLoaderManager.restartLoader(mLoaderId, Bundle.EMPTY, this);
    }

    @Override
    public void setListener(IssuesLoaderListener listener) {
        mListener = listener;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The tag array is read each time a loader is created, so changing its contents changes
        // the next query.
        Uri uri = LibraryContract.RemoteIssues.buildByProductsTagUri(mProducts);

        // Ordering comes from the query itself, with no regrouping by tag afterwards.
        return new CursorLoader(mFragment.getActivity(),
                uri,
                IssuesQuery.PROJECTION, null, null,
                "published_at DESC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mListener != null) {
            // One IssueLoadInfo per row, in cursor order.
            ArrayList<IssueLoadInfo> issues = new ArrayList<IssueLoadInfo>(cursor.getCount());

            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                IssueLoadInfo issue = IssuesQuery.issueFromCursor(cursor);
                issues.add(issue);
            }

            // Delivered even when empty.
            mListener.onIssuesLoaded(this, issues);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
