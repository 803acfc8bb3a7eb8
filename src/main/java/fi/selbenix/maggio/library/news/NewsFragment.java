/*
 * Shows one news feed as a swipe-to-refresh list of articles. onCreate reads the feed URL,
 * position and big-first-item flag set by newInstance and looks up the feed's provider.
 * onCreateView builds the list and adapter, then onActivityCreated attaches a ViewModelUpdater
 * that pushes loading, failed or loaded states into onViewModelUpdate. Swiping, becoming visible
 * and creating the updater each ask the provider to update.
 */
package fi.selbenix.maggio.library.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.ui.TabConfigEquality;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.richiekit.Log;

/**
 *  A fragment to display the News articles as a list.
 */
public class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, ViewModelUpdater.Listener, TabConfigEquality {

    /**
     * Shared by newInstance and onCreate; renaming a key on only one side loses that argument.
     */
    private static final String KEY_FEED_URL = "feedurl";
    private static final String KEY_BIG_FIRST_ITEM_ENABLED = "enable_big_first_item";
    private static final String KEY_POSITION = "position";

    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private NewsFeedProviderHolder mNewsFeedProviderHolder = NewsFeedProviderHolder.INSTANCE;

    private SwipeRefreshLayout mNewsListContainer;
    private TextView mLoadingFailedView;
    private ProgressBar mProgressBar;
    private NewsListAdapter mNewsListAdapter;
    private String mFeedUrl;
    private NewsFeedProvider mNewsFeedProvider;
    private boolean mIsBigFirstItemEnabled;
    private int mPosition;
    private ViewModelUpdater mViewModelUpdater;

    /**
     * Constructs a new instance of {@link NewsFragment}.
     * @param feedUrl URL of the feed being displayed.
     * @param position Position of the feed in the all tabs.
     * @param isBigFirstItemEnabled Indicates if the first item is displayed in a big view.
     * @return Fragment
     */
    public static NewsFragment newInstance(String feedUrl, int position,
            boolean isBigFirstItemEnabled) {
        Bundle arguments = new Bundle();
        arguments.putString(KEY_FEED_URL, feedUrl);
        arguments.putInt(KEY_POSITION, position);
        arguments.putBoolean(KEY_BIG_FIRST_ITEM_ENABLED, isBigFirstItemEnabled);
        NewsFragment newsFragment = new NewsFragment();
        newsFragment.setArguments(arguments);
        return newsFragment;
    }

    /**
     * Returns the position of the feed.
     * @return Position that was provided on creation.
     */
    @Override
    public int getPosition() {
        return mPosition;
    }

    /**
     * True only when the tab has a news feed config whose URL equals this fragment's URL; a
     * missing config or URL gives false. The tab configuration itself must not be null.
     */
    @Override
    public boolean matches(TabConfiguration tabConfiguration) {
        TabConfiguration.NewsFeedConfig newsFeedConfig = tabConfiguration.newsFeedConfig;
        String feedUrl = newsFeedConfig != null ? newsFeedConfig.url : null;
        return feedUrl != null && feedUrl.equals(mFeedUrl);
    }

    /**
     * Needs the bundle from newInstance, since a missing URL throws. Position falls back to -1 and
     * the big first item to false. The provider may be null, and every later use checks it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        String feedUrl = arguments.getString(KEY_FEED_URL);
        if (feedUrl == null) {
            throw new IllegalStateException("No feed URL received.");
        }
        mFeedUrl = feedUrl;
        mNewsFeedProvider = mNewsFeedProviderHolder.getNewsFeedProvider(feedUrl);
        mPosition = arguments.getInt(KEY_POSITION, -1);
        mIsBigFirstItemEnabled = arguments.getBoolean(KEY_BIG_FIRST_ITEM_ENABLED, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.m_fragment_news_list, container, false);

        mNewsListContainer = (SwipeRefreshLayout) view.findViewById(
                R.id.m_news_list_refresh_container);
        mNewsListContainer.setOnRefreshListener(this);

        ListView newsList = (ListView) view.findViewById(R.id.m_news_list);

        mProgressBar = (ProgressBar) view.findViewById(R.id.m_news_progressbar);

        mLoadingFailedView = (TextView) view.findViewById(R.id.m_news_loading_failed);
        if (mLoadingFailedView == null) {
            throw new IllegalStateException("Loading failed view is missing");
        }
        mLoadingFailedView.setText(mLocaleContext.getString(R.string.ui_news_loading_failed_text));

        mNewsListAdapter = new NewsListAdapter(getContext());
        // Set before the adapter is attached so the first row gets the right item view type.
        mNewsListAdapter.setBigFirstItemEnabled(mIsBigFirstItemEnabled);
        newsList.setAdapter(mNewsListAdapter);
        newsList.setOnItemClickListener(this);

        return view;
    }

    /**
     * Runs after onCreateView, so the view fields are ready when the updater's constructor posts
     * its first model straight away. Any earlier updater is destroyed first so that it stops
     * listening to the provider and only one updater feeds this fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mNewsFeedProvider != null) {
            if (mViewModelUpdater != null) {
                mViewModelUpdater.onDestroy();
            }
            mViewModelUpdater = new ViewModelUpdater(mNewsFeedProvider, this);
        }
    }

    /**
     * Unregisters from the provider so that no further view models arrive.
     */
    @Override
    public void onDestroy() {
        if (mViewModelUpdater != null) {
            mViewModelUpdater.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * The pager can call this before onCreate, while the provider is still null, so that call is
     * skipped.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && mNewsFeedProvider != null) {
            mNewsFeedProvider.update();
        }
    }

    /**
     * Row i is article i in the adapter, so the tapped position is also the article index passed
     * on. Without loaded articles only a log entry is written.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mNewsListAdapter == null) {
            return;
        }
        NewsResponse newsResponse = mNewsListAdapter.getNewsResponse();
        if (newsResponse == null || newsResponse.articles == null) {
            Log.error("No articles.");
            return;
        }
        Intent intent = new Intent(getActivity(), NewsArticleActivity.class);
        intent.putExtra("response", newsResponse);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    /**
     * Skipped while any view field is unset. Each model shows exactly one of progress bar, failure
     * text and list; for example a loaded model hides the other two and stops the refresh spinner.
     */
    @Override
    public void onViewModelUpdate(ViewModel viewModel) {
        if (mProgressBar == null || mLoadingFailedView == null || mNewsListContainer == null
                || mNewsListAdapter == null) {
            return;
        }
        mProgressBar.setVisibility(viewModel.isProgressBarVisible() ? View.VISIBLE : View.INVISIBLE);
        mLoadingFailedView.setVisibility(viewModel.isLoadingFailedViewVisible() ? View.VISIBLE : View.INVISIBLE);
        mNewsListContainer.setVisibility(viewModel.isGridViewVisible() ? View.VISIBLE : View.INVISIBLE);

        mNewsListContainer.setRefreshing(viewModel.isProgressBarVisible());

        // Loading and failed models carry no response, so the list keeps its current articles.
        NewsResponse response = viewModel.getNewsResponse();
        if (response != null) {
            if (response.configuration != null) {
                // Set before the articles because setArticlesWithResponse calls
                // notifyDataSetChanged, which redraws the rows with this scale type.
                mNewsListAdapter.setCropImagesToFill(response.configuration.cropImagesToFill);
            }
            mNewsListAdapter.setArticlesWithResponse(response);
        }
    }

    /**
     * Results come back through the updater into onViewModelUpdate.
     */
    @Override
    public void onRefresh() {
        if (mNewsFeedProvider != null) {
            mNewsFeedProvider.update();
        }
    }
}
