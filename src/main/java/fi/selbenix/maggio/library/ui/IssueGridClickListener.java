/*
 * Turns a tap on an issue grid cell into an IssueOpenMeta and hands it to a delegate. The delegate
 * also supplies the cursor adapter and the column indexes used to read the row. Text columns are
 * parsed along the way: the iv column becomes a flag, the subscription ids are split on commas,
 * and the large cover size is parsed from its text. After a handled tap, further taps are ignored
 * until a Handler clears a flag 500 ms later.
 */
package fi.selbenix.maggio.library.ui;

import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.reader.rendering.IntSize;

public class IssueGridClickListener implements AdapterView.OnItemClickListener {
    private final Delegate mDelegate;

    /**
     * Set after each handled click and cleared 500 ms later; while it is set, clicks are dropped.
     */
    private boolean mItemRecentlyClicked = false;

    /**
     * Constructs a new click listener with the given delegate.
     */
    public IssueGridClickListener(Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // don't do anything if an item has already been clicked
        if (!mItemRecentlyClicked) {
            BaseIssuesFragment.IssuesAdapter adapter = mDelegate.getIssuesAdapter();
            BaseIssuesFragment.IssueQuery query = mDelegate.getIssueQuery();

            Cursor cursor = adapter.getCursor();
            String guid = cursor.getString(query.guid);
            // True only when the iv column is neither null nor empty.
            boolean hasIv = !TextUtils.isEmpty(cursor.getString(query.iv));
            String productTag = cursor.getString(query.productTag);
            String singleProductIdentifier = cursor.getString(query.singleProductIdentifier);
            String bundleProductIdentifier = cursor.getString(query.bundleProductIdentifier);
            String[] subscriptionProductIds = getSubscriptionProductIds(cursor, query);
            String purchasesDescription = cursor.getString(query.purchasesDescription);
            String productName = cursor.getString(query.productName);
            String issueName = cursor.getString(query.name);
            String largeCoverURL = cursor.getString(query.largeCoverImageUrl);
            // Parsed from its text column the same way the grid cover size is.
            IntSize largeCoverSize = LibraryContract.RemoteIssues.parseImageSize(cursor.getString(query.largeCoverImageSize));
            String description = cursor.getString(query.description);
            
            IssueOpenMeta meta = new IssueOpenMeta(LibraryContract.RemoteIssues.buildRemoteIssueUri(guid), hasIv, productTag, singleProductIdentifier, bundleProductIdentifier, subscriptionProductIds,
                    purchasesDescription, productName, issueName, largeCoverURL, largeCoverSize, description);

            mDelegate.onIssueSelected(meta, view);

            mItemRecentlyClicked = true;
            // enable next grid click on a short delay
            delayNextClick();
        }
    }

    /**
     * Splits the comma-separated column: "a,b" gives [a, b], a trailing comma adds no empty entry,
     * and a null column gives null rather than an empty array.
     */
    private String[] getSubscriptionProductIds(Cursor cursor, BaseIssuesFragment.IssueQuery query) {
        final String csv = cursor.getString(query.subscriptionProductIds);
        if (csv == null) {
            return null;
        }

        return csv.split(",");
    }

    private void delayNextClick() {
        // Reset the recently-clicked flag after a short delay
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mItemRecentlyClicked = false;
            };
        };
        handler.postDelayed(runnable, 500);
    }

    /**
     * Implemented by the fragment, which gives its own adapter and query and forwards each
     * selection to its activity's callbacks.
     */
    public static interface Delegate {
        /**
         * Handles the newly opened issue meta.
         * 
         * @param meta
         * @param view
         */
        void onIssueSelected(IssueOpenMeta meta, View view);

        /**
         * Return the issues adapter used by the grid view.
         * 
         * @return the Library adapter
         */
        BaseIssuesFragment.IssuesAdapter getIssuesAdapter();

        /**
         * Return containing fragment's issue query.
         */
        BaseIssuesFragment.IssueQuery getIssueQuery();
    }
}
