/*
 * Loads the issues of one product tag, newest published first, and hands them to a listener as
 * IssueLoadInfo objects built by IssuesQuery. Nothing loads at construction: the first refresh
 * call, or an observer change while the observer is registered between resume and pause, starts or
 * restarts the loader.
 */
package fi.selbenix.maggio.library.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import fi.selbenix.maggio.library.provider.LibraryContract;

import java.util.ArrayList;

/**
 * Automatically refreshes when a new issue is synced or issues list changes
 */
public class ProductIssuesLoader implements LoaderManager.LoaderCallbacks<Cursor>, IssuesLoader {
    private final Context mContext;
    private final LoaderManager mLoaderManager;
    private final Uri mUri;
    private final int mLoaderId;
    private ContentObserver mContentObserver;

    private IssuesLoaderListener mListener;

    public ProductIssuesLoader(Context context,
                               LoaderManager loaderManager,
                               String product,
                               int loaderId) {
        mContext = context;
        mLoaderManager = loaderManager;
        // The product tag is fixed for this loader's life, and its URI is built once here.
        mUri = LibraryContract.RemoteIssues.buildByProductTagUri(product);
        mLoaderId = loaderId;

        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Restarts the load directly; the query uses mContext, so no fragment state is
                // checked.
                refresh();
            }
        };
    }

    @Override
    public void resume() {
        ContentResolver contentResolver = mContext.getContentResolver();
        // Observes the product's issue URI and its descendants; a later pause must unregister the
        // observer.
        contentResolver.registerContentObserver(mUri, true, mContentObserver);
    }

    @Override
    public void pause() {
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @Override
    public void refresh() {
        // Also serves as the first load, since the constructor never calls initLoader.
        mLoaderManager.restartLoader(mLoaderId, Bundle.EMPTY, this);
    }

    @Override
    public void setListener(IssuesLoaderListener listener) {
        mListener = listener;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(mContext, mUri, IssuesQuery.PROJECTION, null, null,
                "published_at DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mListener != null) {
            // Sized to the row count; rows arrive in published_at DESC order and keep that order.
            ArrayList<IssueLoadInfo> issues = new ArrayList<IssueLoadInfo>(cursor.getCount());

            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                IssueLoadInfo issue = IssuesQuery.issueFromCursor(cursor);
                issues.add(issue);
            }

            // An empty cursor yields an empty list, which is still delivered.
            mListener.onIssuesLoaded(this, issues);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
