/*
 * Loads one issue by GUID with a CursorLoader that it drives itself, without a LoaderManager, and
 * delivers the rows as IssueLoadInfo objects. Nothing loads until refresh calls startLoading, and
 * close must be called to cancel work and release the cursor.
 */
package fi.selbenix.maggio.library.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import fi.selbenix.maggio.library.provider.LibraryContract;

import java.util.ArrayList;

public class SingleIssueLoader implements Loader.OnLoadCompleteListener<Cursor>, IssuesLoader {
    private static final int LOADER_ID = 1;

    private final CursorLoader mCursorLoader;

    private IssuesLoaderListener mListener;

    public SingleIssueLoader(Context context, String issueGUID) {
        mCursorLoader = new CursorLoader(context, LibraryContract.RemoteIssues.buildRemoteIssueUri(issueGUID),
                IssuesQuery.PROJECTION, null, null, null);
        // The loader reports completed loads to onLoadComplete under LOADER_ID.
        mCursorLoader.registerListener(LOADER_ID, this);
    }

    @Override
    public void setListener(IssuesLoaderListener listener) {
        mListener = listener;
    }

    /**
     * No observer is registered, so provider changes do not trigger a reload; only refresh does.
     */
    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void refresh() {
        mCursorLoader.startLoading();
    }

    public void close() {
        // Cancel first so an in-flight query is not delivered, then stop further loads and close
        // the delivered cursor.
        mCursorLoader.cancelLoad();
        mCursorLoader.stopLoading();
        mCursorLoader.reset();
    }

    // Loader.OnLoadCompleteListener

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        if (mListener != null) {
            // The list holds one entry per row returned for the GUID's URI, and is empty if there
            // are none.
            ArrayList<IssueLoadInfo> issues = new ArrayList<IssueLoadInfo>(cursor.getCount());

            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                IssueLoadInfo issue = IssuesQuery.issueFromCursor(cursor);
                issues.add(issue);
            }

            mListener.onIssuesLoaded(this, issues);
        }
    }
}
