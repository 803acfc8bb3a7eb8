/*
 * Shows the issues of one product, chosen by the product tag passed in its arguments, as a grid
 * led by a full-width latest-issue card. A ProductIssuesLoader delivers issue lists to
 * onIssuesLoaded, which stores them, toggles the empty text, caps the grid's column width from
 * cover widths and feeds the adapter. Clicks from the grid and from the latest-issue card are
 * turned into an IssueOpenMeta and passed to the host activity, which must implement
 * IssueCallbacks and SignInCallbacks. While the fragment is resumed, a local broadcast receiver
 * for progress changes is registered and the loader runs; onPause undoes both.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.loader.IssueLoadInfo;
import fi.selbenix.maggio.library.loader.IssuesLoader;
import fi.selbenix.maggio.library.loader.ProductIssuesLoader;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;
import fi.selbenix.maggio.library.ui.view.LatestIssueView;
import fi.selbenix.maggio.library.ui.view.LatestIssueViewInteractor;
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;

import java.util.List;

public class SingleProductFragment extends Fragment implements IssuesLoader.IssuesLoaderListener, IssueRecyclerGridClickListener.OnIssueRecyclerGridClickListener, TabConfigEquality, IssueViewHolderProvider, LatestIssueViewInteractor.LatestIssueViewInteractionListener {
    /**
     * Loader id within this fragment's LoaderManager, passed to the ProductIssuesLoader.
     */
    private static final int ISSUES_LOADER_ID = 0;

    private static final String KEY_PRODUCT_TAG = "productTag";
    private static final String KEY_POSITION = "position";

    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    private RecyclerView mRecyclerGridView;
    private LocalBroadcastManager mBroadcastManager;
    private ProductIssuesLoader mIssuesLoader;
    /**
     * The last list from the loader; grid click positions index into it, so it stays null until
     * the first load arrives.
     */
    private List<IssueLoadInfo> mIssues;
    private IssueCallbacks mIssueCallbacks;
    private SignInCallbacks mSignInCallbacks;
    private SingleProductIssuesAdapter mIssuesAdapter;
    private TextView mEmptyText;
    private String mProductTag;
    /**
     * Tab position from the arguments, -1 when absent; returned by getPosition.
     */
    private int mPageIndex;
    /**
     * Built with this fragment; registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver mProgressChangeReceiver = new ProgressChangeHandler(this);
    private LatestIssueView mLastestIssueView;
    private DynamicColumnsGridLayoutManager mLayoutManager;

    /**
     * The tag and position go into the arguments Bundle, which Android restores when it recreates
     * the fragment.
     */
    public static SingleProductFragment newInstance(String productTag, int position) {
        Bundle args = new Bundle();
        args.putString(KEY_PRODUCT_TAG, productTag);
        args.putInt(KEY_POSITION, position);

        SingleProductFragment fragment = new SingleProductFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are required here; newInstance always sets them, and a fragment created any
        // other way gets null and fails on the next line.
        Bundle args = getArguments();
        mProductTag = args.getString(KEY_PRODUCT_TAG);
        mPageIndex = args.getInt(KEY_POSITION, -1);

        LatestIssueViewInteractor latestIssueViewInteractor = new LatestIssueViewInteractor(getContext());
        latestIssueViewInteractor.setInteractionListener(this);

        // The latest-issue card is created once per fragment with its own theme and shared with
        // the adapter; the card click handlers below take the cover image from it.
        mLastestIssueView = new LatestIssueView(new ContextThemeWrapper(getContext(), R.style.Maggio_LatestIssueCard), latestIssueViewInteractor);

        mIssuesAdapter = new SingleProductIssuesAdapter(getContext(), mLastestIssueView);
        mIssuesLoader = new ProductIssuesLoader(getContext(), getLoaderManager(), mProductTag, ISSUES_LOADER_ID);
        mIssuesLoader.setListener(this);
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.m_fragment_issues_recycler_grid, container, false);

        mRecyclerGridView = (RecyclerView) rootView.findViewById(R.id.m_recycler_grid);
        mRecyclerGridView.addItemDecoration(new SingleProductGridMarginDecoration(getContext()));
        mRecyclerGridView.setAdapter(mIssuesAdapter);
        mRecyclerGridView.addOnItemTouchListener(new IssueRecyclerGridClickListener(getContext(), this));
        mEmptyText = (TextView) rootView.findViewById(android.R.id.empty);
        mEmptyText.setText(mLocaleContext.getString(R.string.ui_issues_empty_text));
        mLayoutManager = new DynamicColumnsGridLayoutManager(getContext());
        // The latest-issue card spans the whole row and every issue cell spans 1; for example,
        // with 3 columns the card takes span 3.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mIssuesAdapter.isLatestIssueView(position) ? mLayoutManager.getSpanCount() : 1;
            }
        });
        mRecyclerGridView.setLayoutManager(mLayoutManager);

        // Starts loading as soon as the view exists; onResume refreshes again.
        mIssuesLoader.refresh();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, and matched by the unregister and the loader pause in
        // onPause.
        mBroadcastManager.registerReceiver(mProgressChangeReceiver, ProgressChangeHandler.getProgressFilter());
        mIssuesLoader.resume();
        mIssuesLoader.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        mBroadcastManager.unregisterReceiver(mProgressChangeReceiver);
        mIssuesLoader.pause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();

        // Both host interfaces are checked on attach, so a host that lacks one fails with
        // IllegalStateException at once rather than on the first click.
        if (!(activity instanceof IssueCallbacks)) {
            throw new IllegalStateException(activity + " does not implement " + IssueCallbacks.class);
        }
        mIssueCallbacks = (IssueCallbacks) activity;

        if (!(activity instanceof SignInCallbacks)) {
            throw new IllegalStateException(activity + " does not implement " + SignInCallbacks.class);
        }
        mSignInCallbacks = (SignInCallbacks) activity;
    }

    @Override
    public void onDetach() {
        // Cleared so the detached fragment keeps no reference to the activity.
        super.onDetach();
        mIssueCallbacks = null;
        mSignInCallbacks = null;
    }

    @Override
    public void onIssuesLoaded(IssuesLoader loader, List<IssueLoadInfo> issues) {
        mIssues = issues;

        if (issues.isEmpty()) {
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mEmptyText.setVisibility(View.GONE);
        }

        // Caps the column width at the average small-cover width of the loaded issues before the
        // adapter gets the new list.
        int maximumColumnWidth = calculateMaximumColumnWidth(issues);
        mLayoutManager.setMaxColumnWidth(maximumColumnWidth);
        mIssuesAdapter.setIssues(issues);
    }

    @Override
    public void onIssueGridClick(View view, int position) {
        // The click position is used directly as an index into the list from the last load.
        ImageView coverView = (ImageView) view.findViewById(R.id.m_image);

        IssueLoadInfo issueLoadInfo = mIssues.get(position);

        issueSelectedCallback(issueLoadInfo, coverView);
    }

    @Override
    public IssueViewHolder getIssueViewHolder(Uri issueUri) {

        IssueViewHolder result = null;
        // Only attached child views are searched, so an issue scrolled off screen yields null.
        // Each child's holder is cast to IssueViewHolder.
        int childCount = mRecyclerGridView.getChildCount();

        for (int index = 0; index < childCount; index++) {

            View childView = mRecyclerGridView.getChildAt(index);
            IssueViewHolder currentIssueViewHolder = (IssueViewHolder) mRecyclerGridView.getChildViewHolder(childView);

            if (issueUri.equals(currentIssueViewHolder.getIssueUri())) {
                result = currentIssueViewHolder;
                break;
            }
        }

        return result;
    }

    @Override
    public void onCoverClick(IssueLoadInfo issue) {
        // The card's click handlers use the latest-issue card's cover image as the view handed to
        // the host.
        issueSelectedCallback(issue, (ImageView)mLastestIssueView.findViewById(R.id.m_image));
    }

    @Override
    public void onReadOrDownloadIssue(IssueLoadInfo issue) {
        issueSelectedCallback(issue, (ImageView)mLastestIssueView.findViewById(R.id.m_image));
    }

    @Override
    public void onSignIn(IssueLoadInfo issue) {
        // Only the issue's URI is passed on to the host activity's sign-in callback.
        mSignInCallbacks.onSignIn(issue.uri);
    }

    @Override
    public void onShowDetail(IssueLoadInfo issue) {
        issueSelectedCallback(issue, (ImageView)mLastestIssueView.findViewById(R.id.m_image));
    }

    private void issueSelectedCallback(IssueLoadInfo issueLoadInfo, ImageView coverView) {
        // Builds the open request with the remote issue URI derived from the guid; the issue is
        // flagged as encrypted when its encryption IV is non-empty.
        IssueOpenMeta issueOpenMeta = new IssueOpenMeta(
                LibraryContract.RemoteIssues.buildRemoteIssueUri(issueLoadInfo.guid),
                !TextUtils.isEmpty(issueLoadInfo.encryptionIV), issueLoadInfo.productTag,
                issueLoadInfo.singleProductId, issueLoadInfo.bundleProductId,
                issueLoadInfo.subscriptionProductIds, issueLoadInfo.purchasesDescription, issueLoadInfo.productName,
                issueLoadInfo.name, issueLoadInfo.largeCoverImageUrl, issueLoadInfo.largeCoverImageSize,
                issueLoadInfo.description);
        mIssueCallbacks.onIssueSelected(issueOpenMeta, coverView);
    }

    /**
     * Averages the small-cover widths of at most the first 24 issues. For example, widths 100, 120
     * and 140 give 360 / 3 = 120; with 30 issues only the first 24 are summed and divided by 24.
     * An empty list gives 0f / 0f, which is NaN and casts to 0.
     */
    private int calculateMaximumColumnWidth(List<IssueLoadInfo> issues) {
        final int iterationNumber = 24;

        int sum = 0;
        int i = 0;

        for (IssueLoadInfo issueLoadInfo : issues) {
            if (i >= iterationNumber) {
                break;
            }
            sum += issueLoadInfo.smallCoverImageSize.width;
            i++;
        }

        return (int) ((float) sum / (float) Math.min(iterationNumber, issues.size()));
    }

    @Override
    public int getPosition() {
        return mPageIndex;
    }

    @Override
    public boolean matches(TabConfiguration tabConfiguration) {
        String productTag = tabConfiguration.productTag;
        // A tab with a null product tag never matches.
        return productTag != null && productTag.equals(mProductTag);
    }
}
