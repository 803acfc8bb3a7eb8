/*
 * Shows one tab with two lists of latest issues (main and secondary products) and an optional card
 * of news headlines, all filled asynchronously. onCreate reads the product id arrays, feed URL and
 * position from the arguments that newInstance stores, creates one loader per product list, and,
 * when a feed URL is given, subscribes to the shared news feed provider and starts an update.
 * Loader results arrive in onIssuesLoaded, are cached in fields and pushed into the matching view,
 * so views inflated later can be filled from the cache. News results are shown only once the view
 * exists. Issue clicks go to the host activity, which must implement IssueCallbacks, and headline
 * clicks open NewsArticleActivity.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.loader.IssueLoadInfo;
import fi.selbenix.maggio.library.loader.IssuesLoader;
import fi.selbenix.maggio.library.loader.LatestIssuesLoader;
import fi.selbenix.maggio.library.loader.SecondaryIssuesLoader;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.NewsArticleActivity;
import fi.selbenix.maggio.library.news.NewsFeedProvider;
import fi.selbenix.maggio.library.news.NewsFeedProviderHolder;
import fi.selbenix.maggio.library.news.NewsResponse;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.view.HeadlinesView;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;
import fi.selbenix.maggio.library.ui.view.LatestIssuesView;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;

import java.util.List;

public class LatestIssuesFragment extends Fragment
        implements IssuesLoader.IssuesLoaderListener, NewsFeedProvider.NewsFeedUpdateListener,
        TabConfigEquality, HeadlinesView.Listener, IssueViewHolderProvider, LatestIssuesView.Listener {

    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * key for each value.
     */
    private static final String KEY_MAIN_PRODUCTS_IDS = "main_products_ids";
    private static final String KEY_SECONDARY_PRODUCTS_IDS = "secondary_products_ids";
    private static final String KEY_FEED_URL = "feedurl";
    private static final String KEY_POSITION = "position";
    /**
     * The two loaders share the fragment's LoaderManager, so their ids must differ or one loader
     * would take over the other's slot.
     */
    private static final int LATEST_ISSUES_LOADER_ID = 1;
    private static final int SECONDARY_ISSUES_LOADER_ID = 2;
    private String[] mMainProducts;
    private String[] mSecondaryProducts;
    private String mFeedUrl;
    private NewsFeedProvider mNewsFeedProvider;
    private LatestIssuesLoader mLatestIssuesLoader;
    private SecondaryIssuesLoader mSecondaryIssuesLoader;
    private View mMainProductsCardView;
    private View mSecondaryProductsCardView;
    private LatestIssuesView mMainIssuesView;
    private LatestIssuesView mSecondaryIssuesView;
    private HeadlinesView mHeadlinesView;
    private View mNewsCardView;
    private LocalBroadcastManager mBroadcastManager;
    private UserProfile mUserProfile;
    /**
     * Registered in onResume and unregistered in onPause, so progress broadcasts are handled only
     * while the fragment is resumed.
     */
    private BroadcastReceiver mProgressChangeReceiver = new ProgressChangeHandler(this);
    private int mPosition;
    /**
     * Last lists delivered by the loaders, kept so onCreateView can fill freshly inflated views;
     * both are null until the first load.
     */
    private List<IssueLoadInfo> mMainIssues;
    private List<IssueLoadInfo> mSecondaryIssues;
    private IssueCallbacks mCallbacks;
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    /**
     * Values go into the arguments bundle rather than fields because the bundle is kept when the
     * system recreates the fragment.
     */
    public static LatestIssuesFragment newInstance(String[] mainProducts, String[] secondaryProducts, String feedUrl, int position) {
        LatestIssuesFragment f = new LatestIssuesFragment();
        Bundle b = new Bundle();
        b.putStringArray(KEY_MAIN_PRODUCTS_IDS, mainProducts);
        b.putStringArray(KEY_SECONDARY_PRODUCTS_IDS, secondaryProducts);
        b.putString(KEY_FEED_URL, feedUrl);
        b.putInt(KEY_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        mUserProfile = UserProfile.newInstance(getContext());

        mMainProducts = args.getStringArray(KEY_MAIN_PRODUCTS_IDS);
        mSecondaryProducts = args.getStringArray(KEY_SECONDARY_PRODUCTS_IDS);

        mFeedUrl = args.getString(KEY_FEED_URL);
        // Without a feed URL no provider is fetched, so mNewsFeedProvider stays null and every
        // later news path checks for null.
        if (mFeedUrl != null) {
            NewsFeedProviderHolder newsFeedProviderHolder = NewsFeedProviderHolder.INSTANCE;
            mNewsFeedProvider = newsFeedProviderHolder.getNewsFeedProvider(mFeedUrl);
            // Removed again in onDestroy. The update's result comes back through
            // onNewsFeedUpdated, possibly before onCreateView has run.
            mNewsFeedProvider.addListener(this);
            mNewsFeedProvider.update();
        }

        // Falls back to -1 when the position argument is missing.
        mPosition = args.getInt(KEY_POSITION, -1);

        // Both loaders report to this fragment; onIssuesLoaded tells them apart by comparing the
        // loader reference with mLatestIssuesLoader.
        mLatestIssuesLoader = new LatestIssuesLoader(getContext(), this, getLoaderManager(),
                mMainProducts, LATEST_ISSUES_LOADER_ID);
        mLatestIssuesLoader.setListener(this);

        mSecondaryIssuesLoader = new SecondaryIssuesLoader(getContext(), this, getLoaderManager(),
                mSecondaryProducts, SECONDARY_ISSUES_LOADER_ID);
        mSecondaryIssuesLoader.setListener(this);

        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loaders are resumed before they are refreshed, mirroring the pause in onPause;
        // refreshing here reloads both lists each time the fragment comes back to the foreground.
        mBroadcastManager.registerReceiver(mProgressChangeReceiver, ProgressChangeHandler.getProgressFilter());
        mLatestIssuesLoader.resume();
        mSecondaryIssuesLoader.resume();
        mLatestIssuesLoader.refresh();
        mSecondaryIssuesLoader.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        mBroadcastManager.unregisterReceiver(mProgressChangeReceiver);
        mLatestIssuesLoader.pause();
        mSecondaryIssuesLoader.pause();
    }

    @Override
    public void onDestroy() {
        if (mNewsFeedProvider != null) {
            mNewsFeedProvider.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        // The host must implement IssueCallbacks. Any other activity fails here with
        // IllegalStateException rather than later, when an issue is clicked.
        if (!(activity instanceof IssueCallbacks)) {
            throw new IllegalStateException(activity + " does not implement " + IssueCallbacks.class);
        }
        mCallbacks = (IssueCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to its former activity.
        mCallbacks = null;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean matches(TabConfiguration tabConfiguration) {
        // Any configuration with non-null main product tags matches, whatever the tags are.
        return tabConfiguration.mainProductTags != null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Fetches the news feed again each time the tab becomes visible, but only when a feed URL
        // was given.
        if (isVisibleToUser && mNewsFeedProvider != null) {
            mNewsFeedProvider.update();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.m_fragment_latest_issues, container, false);

        ColorsConfiguration colorsConfiguration = mUserProfile.getColorsConfiguration();

        mMainProductsCardView = view.findViewById(R.id.main_issues_card_view);
        mSecondaryProductsCardView = view.findViewById(R.id.secondary_issues_card_view);

        // A null or empty secondary array hides the card from the start; onIssuesLoaded later
        // shows or hides it by the size of each delivered list.
        boolean noSecondaryProducts = mSecondaryProducts == null || mSecondaryProducts.length == 0;
        if (noSecondaryProducts) {
            mSecondaryProductsCardView.setVisibility(View.GONE);
        }

        // From API 21 the cards get drawable backgrounds. Older versions get a solid colour, which
        // requires both card views to be CardView in the layout, or the casts fail.
        if (Build.VERSION.SDK_INT >= 21) {
            mMainProductsCardView.setBackground(colorsConfiguration.getMainLatestIssuesBackground());
            mSecondaryProductsCardView.setBackground(colorsConfiguration.getSecondaryLatestIssuesBackground());
        } else {
            ((CardView)mMainProductsCardView).setCardBackgroundColor(colorsConfiguration.getMainLatestIssuesSolidBackgroundColor());
            ((CardView)mSecondaryProductsCardView).setCardBackgroundColor(colorsConfiguration.getSecondaryLatestIssuesSolidBackgroundColor());
        }

        TextView secondaryIssuesTitle = (TextView) view.findViewById(R.id.secondary_issues_title);
        secondaryIssuesTitle.setText(mLocaleContext.getString(R.string.ui_latest_issues_supplements_title));
        secondaryIssuesTitle.setTextColor(colorsConfiguration.getSecondaryLatestIssuesTitleColor());

        TextView newsTitle = (TextView) view.findViewById(R.id.news_title);
        newsTitle.setText(mLocaleContext.getString(R.string.ui_latest_issues_news_title));
        newsTitle.setTextColor(colorsConfiguration.getLatestIssuesNewsTitleColor());

        mMainIssuesView = (LatestIssuesView) view.findViewById(R.id.main_issues_view);
        mMainIssuesView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Fills the new view from the cached list, which is still null if no load has finished
        // yet.
        mMainIssuesView.setIssues(mMainIssues);
        mMainIssuesView.setListener(this);
        mMainIssuesView.setIssuesTitleColor(colorsConfiguration.getMainLatestIssuesIssueTitleColor());

        mSecondaryIssuesView = (LatestIssuesView) view.findViewById(R.id.secondary_issues_view);
        mSecondaryIssuesView.setGravity(Gravity.START);
        mSecondaryIssuesView.setIssues(mSecondaryIssues);
        mSecondaryIssuesView.setListener(this);
        mSecondaryIssuesView.setIssuesTitleColor(colorsConfiguration.getSecondaryLatestIssuesIssueTitleColor());

        // With a feed, the main list fills the width and the secondary list uses reduced height.
        // Without one, both views measure against the whole fragment view and use the taller
        // variants.
        boolean hasFeedUrl = mFeedUrl != null;
        if (hasFeedUrl) {
            mMainIssuesView.setLayoutPriority(LatestIssuesView.FILL_WIDTH);
            mSecondaryIssuesView.setLayoutPriority(LatestIssuesView.REDUCED_HEIGHT);
        } else {
            mMainIssuesView.setTopContainerView(view);
            mSecondaryIssuesView.setTopContainerView(view);
            mMainIssuesView.setLayoutPriority(LatestIssuesView.FILL_WIDTH_EXTRA_HEIGHT);
            mSecondaryIssuesView.setLayoutPriority(LatestIssuesView.LESS_REDUCED_HEIGHT);
        }

        mNewsCardView = view.findViewById(R.id.news_card_view);
        // Stays hidden until onNewsFeedUpdated delivers at least one article, so a feed without
        // articles never shows the card.
        mNewsCardView.setVisibility(View.GONE);
        mHeadlinesView = (HeadlinesView) view.findViewById(R.id.headlines_view);
        mHeadlinesView.setListener(this);

        // Refreshes again so the newly inflated views receive current data.
        mLatestIssuesLoader.refresh();
        mSecondaryIssuesLoader.refresh();

        return view;
    }

    @Override
    public void onIssuesLoaded(IssuesLoader loader, List<IssueLoadInfo> issues) {
        // Any loader other than mLatestIssuesLoader is treated as the secondary one.
        if (loader == mLatestIssuesLoader) {
            mMainIssues = issues;
            mMainIssuesView.setIssues(issues);
        } else {
            mSecondaryIssues = issues;

            // If there are no secondary issues, hide the whole view.
            if (issues.size() == 0) {
                mSecondaryProductsCardView.setVisibility(View.GONE);
            } else {
                mSecondaryProductsCardView.setVisibility(View.VISIBLE);
            }

            mSecondaryIssuesView.setIssues(issues);
        }
    }

    // NewsFeedProvider.NewsFeedUpdateListener

    @Override
    public void onNewsFeedUpdated(NewsResponse response) {
        // Updates that arrive before onCreateView are dropped because mNewsCardView is still null;
        // the card then waits for a later update, such as the one setUserVisibleHint triggers.
        boolean viewCreated = mNewsCardView != null;
        if (viewCreated && responseContainsArticles(response)) {
            boolean cropImagesToFill;
            // Images are cropped to fill by default when the response carries no configuration.
            if (response.configuration != null) {
                cropImagesToFill = response.configuration.cropImagesToFill;
            } else {
                cropImagesToFill = true;
            }
            mNewsCardView.setVisibility(View.VISIBLE);
            mHeadlinesView.setArticles(response.articles, cropImagesToFill);
        }
    }

    // LatestIssuesView.Listener

    @Override
    public void onIssueClicked(IssueLoadInfo issue, View coverView) {
        // The issue counts as encrypted when its encryptionIV is non-empty, and the remote issue
        // URI is built from its guid.
        IssueOpenMeta issueOpenMeta = new IssueOpenMeta(
                LibraryContract.RemoteIssues.buildRemoteIssueUri(issue.guid),
                !TextUtils.isEmpty(issue.encryptionIV),
                issue.productTag,
                issue.singleProductId,
                issue.bundleProductId,
                issue.subscriptionProductIds,
                issue.purchasesDescription,
                issue.productName,
                issue.name,
                issue.largeCoverImageUrl,
                issue.largeCoverImageSize,
                issue.description
        );

        // mCallbacks is set only between onAttach and onDetach.
        mCallbacks.onIssueSelected(issueOpenMeta, coverView);
    }

    // IssueViewHolderProvider

    @Override
    public IssueViewHolder getIssueViewHolder(Uri issueUri) {
        // The main list is searched first, and the secondary list only when main has no holder for
        // the URI; the result is null if neither has one.
        IssueViewHolder holder = mMainIssuesView.getIssueViewHolder(issueUri);
        if (holder == null) {
            holder = mSecondaryIssuesView.getIssueViewHolder(issueUri);
        }
        return holder;
    }

    // HeadlinesView.Listener

    @Override
    public void onHeadlineClicked(int index) {
        if (mNewsFeedProvider != null) {
            // Uses the provider's last successful update rather than the articles shown, and
            // passes the clicked index unchanged as the article position.
            NewsResponse response = mNewsFeedProvider.getLastSuccessfulUpdate();
            if (response != null
                    && response.articles != null
                    && response.articles.length != 0) {
                Intent i = new Intent(getActivity(), NewsArticleActivity.class);
                i.putExtra("response", response);
                i.putExtra("position", index);
                startActivity(i);
            }
        }
    }

    // Utilities

    private boolean responseContainsArticles(NewsResponse response) {
        return response != null
                && response.articles != null
                && response.articles.length > 0;
    }
}
