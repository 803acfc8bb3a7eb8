/*
 * Hosts the reading UI for one issue, named by a presentation identifier in the launching Intent.
 * onCreate resolves that identifier through the Maggio singleton to the issue view model, rule
 * engine and analytics listener. It then locks screen rotation to what the issue supports and adds
 * the pages fragment when the current display orientation is supported. Lifecycle callbacks empty
 * Maggio's image caches on pause, memory trim and configuration change, and onDestroy releases the
 * presentation info. The thumbnail grid replaces the pages fragment through a back-stack
 * transaction, and a tapped thumbnail returns to the pages by popping it.
 */
package fi.selbenix.maggio.reader;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.fragments.PagesFragment;
import fi.selbenix.maggio.reader.fragments.PagesPagerAdapter;
import fi.selbenix.maggio.reader.fragments.ThumbnailGridFragment;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.richiekit.Log;

public class IssueReadingActivity extends FragmentActivity {

    public static boolean DEBUG_COLOR_VIEWS = false;

    // Fragments.
    private static final String TAG_PAGES_FRAGMENT = "fragment_pages";

    // Current state.
    private PagesFragment mPagesFragment;
    /**
     * Created lazily by onShowGridTOC, reused on later openings and cleared in onDestroy.
     */
    private ThumbnailGridFragment mThumbnailGridFragment;
    /**
     * Stays null until the first updateOrientation call. That null is how updateOrientation tells
     * the initial setting apart from a real rotation.
     */
    private Issue.Orientation mOrientation;

    // Current presentation info.
    private String mIssuePresentationIdentifier;
    private IssueViewModel mIssue;
    private RuleEngine mRuleEngine;
    private AnalyticsListener mAnalyticsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance or an unconfigured singleton makes the activity finish.
        // super.onCreate must still run, since Android throws if an activity's onCreate skips it.
        // The isFinishing check then returns before any state is loaded.
        if (savedInstanceState != null || !Maggio.isInstanceConfigured()) {
            // TODO: We should be able to check for the existence of, and reuse, fragments properly so this won't be necessary.
            Log.debug("restored from previous instance (not yet supported) or Maggio not configured, finishing");
            finish();
        }

        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        // Load issue information.
        mIssuePresentationIdentifier = getIntent().getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY);
        // Without this Intent extra no presentation info can be looked up, so a launch that lacks
        // it fails immediately.
        if (mIssuePresentationIdentifier == null) {
            throw new IllegalArgumentException("Presentation info identifier is null");
        }

        Maggio.IssuePresentationInfo presentationInfo =
                Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        // getPresentationInfo returns null for unknown identifiers, including one already removed
        // by deletePresentationInfo in an earlier activity's onDestroy.
        if (presentationInfo == null) {
            throw new IllegalArgumentException("Cannot find presentation info for identifier '" +
                    mIssuePresentationIdentifier + "'");
        }

        mIssue = presentationInfo.getIssue();
        mRuleEngine = Maggio.getInstance().getRuleEngine();
        mAnalyticsListener = presentationInfo.getAnalyticsListener();

        // The tag is stored on the presentation info. The AnalyticsInfo built in setIssue reads it
        // on every getProductTag call, so it takes effect without rebuilding anything.
        String productTag = getIntent().getStringExtra(Maggio.ANALYTICS_PRODUCT_TAG);
        presentationInfo.setProductTag(productTag);

        if (mIssue == null) {
            throw new IllegalStateException("Issue is null");
        }

        // Configure screen orientation.
        int requestedOrientation;
        // Rotation is left free for issues that support both orientations, or portrait plus a
        // spread layout. Otherwise it is locked to the single supported orientation, either way up
        // via the sensor. For example, supportsPortrait true, supportsLandscape false and
        // usesSpreadLayout true gives UNSPECIFIED, while the same issue without spreads gives
        // SENSOR_PORTRAIT.
        if ((mIssue.supportsPortrait() && mIssue.supportsLandscape()) ||
                mIssue.supportsPortrait() && mIssue.usesSpreadLayout()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else if (mIssue.supportsPortrait()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if (mIssue.supportsLandscape()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            System.out.println("Issue doesn't seem to support any orientation '" + mIssue + "'.");
            throw new IllegalStateException("Issue doesn't support any orientation");
        }
        setRequestedOrientation(requestedOrientation);

        // Configure UI.
        setContentView(R.layout.activity_issue_reading);

        // Create fragment.
        checkForCreatingFragment();
        // mOrientation is still null here, so this only records the starting orientation and
        // reports no rotation.
        updateOrientation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The null checks cover an onCreate that finished early without loading anything. The
        // issue is marked as being read each time the activity starts, and onDestroy resets it to
        // null.
        if (mRuleEngine != null && mIssue != null) {
            mRuleEngine.setCurrentlyReadingIssue(mIssue.getID());
        }
        // This is retried on every start because onCreate adds the pages fragment only if the
        // display orientation was supported at that moment.
        checkForCreatingFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Explicitly clear out all image caches on pause.
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.warn("onTrimMemory, level: " + level);

        super.onTrimMemory(level);

        // Every trim level empties all caches, whereas onLowMemory below only logs.
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.warn("onLowMemory");
    }

    @Override
    protected void onDestroy() {
        mPagesFragment = null;
        mThumbnailGridFragment = null;

        // Invalidate all slot ad flights.
        if (mIssue != null) {
            mIssue.invalidateSlotAdFlights();
        }

        // Like the other null checks here, this covers an onCreate that finished before the fields
        // were set. The null info is replaced by the facade's own AnalyticsInfo before it reaches
        // the client.
        if (mAnalyticsListener != null) {
            mAnalyticsListener.onIssueReadingActivityDestroy(null);
        }

        // This is guarded because invalidateInstance may already have cleared the singleton. Once
        // the info is removed, getPresentationInfo returns null for this identifier.
        if (Maggio.isInstanceConfigured()) {
            Maggio.getInstance().deletePresentationInfo(mIssuePresentationIdentifier);
            Maggio.getInstance().getImageCacheManager().clearAllCaches();
        }

        if (mRuleEngine != null) {
            mRuleEngine.setCurrentlyReadingIssue(null);
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Log.info("onConfigurationChanged to orientation " + configuration.orientation);
        super.onConfigurationChanged(configuration);

        // A rotation can bring the display into a supported orientation, so fragment creation is
        // retried. Nothing is added if a pages fragment already exists.
        checkForCreatingFragment();

        Maggio.getInstance().getImageCacheManager().clearAllCaches();
        // onRotated is reported only when the computed orientation differs from the stored one.
        updateOrientation();
    }

    /**
     * The tag lookup in the fragment manager, not mPagesFragment, decides whether to create a
     * fragment. Calls from onCreate, onStart and onConfigurationChanged therefore skip creation
     * once a tagged fragment is registered. Nothing is added while orientationForIssue reports
     * INVALID.
     */
    private void checkForCreatingFragment() {
        if (isInSupportedOrientation()) {
            PagesFragment pagesFragment =
                    (PagesFragment) getSupportFragmentManager().findFragmentByTag(TAG_PAGES_FRAGMENT);
            if (pagesFragment == null) {
                pagesFragment = PagesFragment.newInstance(getIntent().
                        getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY));
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.maggioReaderIssueReadingActivityLayout, pagesFragment, TAG_PAGES_FRAGMENT)
                        .commit();
                mPagesFragment = pagesFragment;
            }
        }
    }

    public void onShowGridTOC(View sender) {
        Log.info("Tapped '" + sender + "'.");

        FragmentManager supportFragmentManager = getSupportFragmentManager();

        Fragment existingThumbnailsFragment = supportFragmentManager.findFragmentById(R.id.maggioReaderIssueReadingActivityLayout);
        // Opening the grid while it already fills the container would push a second copy, so that
        // case is an error.
        if (existingThumbnailsFragment instanceof ThumbnailGridFragment) {
            throw new IllegalStateException("Thumbnail grid fragment already exists");
        }

        if (mThumbnailGridFragment == null) {
            mThumbnailGridFragment = new ThumbnailGridFragment();
        }

        // When the pager reports no current page, the first page is used instead. If neither is
        // available, the currentPageIndex argument is left out.
        PageViewModel currentPage = mPagesFragment.getCurrentPage();
        if (currentPage == null && mIssue != null) {
            currentPage = mIssue.getPage(0);
        }

        Bundle thumbnailGridFragmentArguments = new Bundle();
        thumbnailGridFragmentArguments.putString(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY,
                getIntent().getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY));

        if (currentPage != null) {
            thumbnailGridFragmentArguments.putInt("currentPageIndex", currentPage.getIndexInIssue());
        }

        // The grid fragment object is reused, so each opening gives it fresh arguments carrying
        // the page that is current at that time.
        mThumbnailGridFragment.setArguments(thumbnailGridFragmentArguments);

        mThumbnailGridFragment.setListener(new ThumbnailGridFragment.Listener() {
            @Override
            public void thumbnailGridFragmentOnTap(ThumbnailGridFragment sender,
                                                   PageViewModel page) {
                // The pager moves to the chosen page and reports it as a tap gesture. Popping the
                // back stack then undoes the replace, which brings the pages fragment back.
                mPagesFragment.setCurrentPage(page, AnalyticsListener.GESTURE_TAP);
                getSupportFragmentManager().popBackStackImmediate();
            }
        });

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.maggioReaderIssueReadingActivityLayout, mThumbnailGridFragment, "thumbnails")
                .addToBackStack("Thumbnails")
                .commit();
        // This resolves to the same facade as mAnalyticsListener, because the presentation info
        // creates it once and returns it on every call.
        getAnalyticsListener().onNavigatedToThumbnailGrid(null, AnalyticsListener.GESTURE_TAP,
                getAnalyticsOrientation());
    }

    /**
     * PORTRAIT and LANDSCAPE map to their strings. INVALID or a null orientation both give
     * unknown.
     */
    private String getAnalyticsOrientation() {
        return (mOrientation == Issue.Orientation.PORTRAIT)
                ? AnalyticsListener.ORIENTATION_PORTRAIT
                : ((mOrientation == Issue.Orientation.LANDSCAPE)
                ? AnalyticsListener.ORIENTATION_LANDSCAPE
                : AnalyticsListener.ORIENTATION_UNKNOWN);
    }

    /**
     * The presentation info is looked up again by the Intent's identifier on each call instead of
     * using the stored field.
     */
    private AnalyticsListener getAnalyticsListener() {
        return Maggio.getInstance().getPresentationInfo(
                getIntent().
                        getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY)).
                getAnalyticsListener();
    }

    private void updateOrientation() {
        Issue.Orientation newOrientation = orientationForIssue();
        if (mOrientation != newOrientation) {
            boolean firstSetting = (mOrientation == null);
            mOrientation = newOrientation;
            if (!firstSetting) {
                getAnalyticsListener().
                        onRotated(null, getAnalyticsOrientation());
            }
        }
    }

    /**
     * Returns null when no issue is loaded. Otherwise it delegates to PagesPagerAdapter with the
     * default display, the current configuration and the issue.
     */
    private Issue.Orientation orientationForIssue() {
        Issue.Orientation result = null;
        if (mIssue != null) {
            result = PagesPagerAdapter.orientationForIssue(getWindowManager().getDefaultDisplay(),
                    getResources().getConfiguration(), mIssue);
        }
        return result;
    }

    private boolean isInSupportedOrientation() {
        // Only INVALID is rejected, so a null result (no issue loaded) counts as supported.
        return orientationForIssue() != Issue.Orientation.INVALID;
    }
}
