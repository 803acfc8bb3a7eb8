/*
 * Drives a SpreadPager for one issue. It creates one fragment per spread, gives the pager item
 * widths and the pixel offset of each scroll stop, and keeps track of the current page.
 * Orientation requests are held as pending and applied in onSizeChanged once the pager's aspect
 * ratio matches. Page requests made before the first layout are stored and applied in a global
 * layout listener. Zoom callbacks from spread views go through startZooming and endZooming. In one
 * page portrait mode these collapse a zoomed two page spread into a single stop and later expand
 * it again. onMoveToPageStop turns the stop the pager lands on into the current page, marks spread
 * views as appeared or disappeared, tells the rule engine which pages are visible, and reports
 * page changes to analytics.
 */
package fi.selbenix.maggio.reader.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import fi.selbenix.maggio.reader.AnalyticsListener;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.AnalyticsUtils;
import fi.selbenix.maggio.reader.view.FragmentStatePagerAdapter;
import fi.selbenix.maggio.reader.view.PageView;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.ViewPager;
import fi.selbenix.maggio.reader.view.ZoomView;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

/** Pager adapter for an issue.
 *
 *  Tracks which page is current, updated both by paging and by other events such
 *  as zooming.
 *
 *  This adapter also handles the one page portrait mode for issues that use spread layout.
 *  In that mode every page of a spread is a scroll stop of its own. While a multi page
 *  spread is zoomed, its stops are collapsed into a single one.
 */
public class PagesPagerAdapter
        extends FragmentStatePagerAdapter
        implements ViewPager.OnPageChangeListener, ZoomView.ZoomViewListener
{
    /**
     * Takes the device orientation from the configuration, or from the display size when the
     * configuration leaves it undefined, and maps it to an orientation the issue supports. If no
     * match is found, it falls back to portrait when the issue supports it and to landscape
     * otherwise. Example: a landscape device with a portrait-only issue that has no spread layout
     * maps to INVALID, so the fallback returns PORTRAIT.
     */
    public static Issue.Orientation orientationForIssue(Display display,
                                                        Configuration configuration,
                                                        IssueViewModel issue)
    {
        int orientation = getDeviceOrientation(display, configuration);
        Issue.Orientation issueOrientation = getIssueOrientation(issue, orientation);

        if (issueOrientation == Issue.Orientation.INVALID) {
            issueOrientation = getAnyOrientation(issue);
        }

        return issueOrientation;
    }

    private SpreadPager mSpreadPager;
    private IssueViewModel mIssue;
    private Maggio.IssuePresentationInfo mIssuePresentationInfo;

    /**
     * Stop index the pager was last moved to or last finished scrolling at. onScrollingFinished
     * compares against it to tell a real move from a repeat and to pick the swipe direction.
     */
    private int mLastStopIndex;
    /**
     * Cached pixel offset of each scroll stop. Null means the offsets are recomputed on the next
     * getPageStopPointOffset call. It is cleared whenever the stop count or the item widths
     * change.
     */
    private int[] mStopOffsets;

    private RuleEngine mRuleEngine;
    private PageViewModel mCurrentPage;
    /**
     * Orientation requested through onOrientationChange. It is copied into mOrientation only by
     * updateOrientation: at once when no orientation was set yet, otherwise in onSizeChanged after
     * the pager's shape matches.
     */
    private Issue.Orientation mPendingOrientation = Issue.Orientation.INVALID;
    private Issue.Orientation mOrientation = Issue.Orientation.INVALID;
    /**
     * Stays true until a global layout happens while the pager has a window token. While it is
     * true, setCurrentPage only stores the page and getCurrentPage returns the stored page.
     */
    private boolean mFirstLayout;
    /**
     * Page to show once the first layout happens. setPagerPage also stores a page here while an
     * orientation change is still pending.
     */
    private PageViewModel mPendingCurrentPage;
    private String mPendingCurrentPageGesture;
    /**
     * While true, onMoveToPageStop returns at once, so stop changes made to re-seat the pager are
     * not treated as navigation.
     */
    private boolean mInOnSizeChanged;

    /**
     * True while startZooming or endZooming runs. onMoveToPageStop ignores stop changes during
     * that time, and a nested endZooming throws.
     */
    private boolean mManagingZoom;
    private SpreadView mStartingZoomingSpreadView;
    /**
     * Spread view whose zoom this adapter is tracking. It is set by startZooming and cleared by
     * endZooming.
     */
    private SpreadView mCurrentZoomedSpreadView;
    /**
     * Multi page spread zoomed in one page portrait mode. While it is non-null, its page stops are
     * collapsed into one, getPageWidth gives it a single pager width and getPageStopCount is one
     * lower.
     */
    private SpreadViewModel mCurrentZoomedPortraitSpread;
    /**
     * Stop index of the collapsed spread, or -1 when nothing is collapsed. Stop indices at or
     * above it map to page index plus one.
     */
    private int mBeforeZoomStopIndex = -1;

    /** @param fragmentManager Fragment manager that is used to manage spread's fragments.
     *                         Must not be null.
     *  @param ruleEngine Rule engine that is notified when this pager adapter indicates that user
     *                    is viewing pages.
     *  @param issuePresentationIdentifier Issue presentation identifier the issue was prepared with.
     *                                     Must not be null.
     *  @param issue Issue that is presented in this pager. Must not be null.
     *  @param pager Spread pager this adapter controls. Must not be null.
     */
    public PagesPagerAdapter(FragmentManager fragmentManager,
                             RuleEngine ruleEngine,
                             String issuePresentationIdentifier,
                             IssueViewModel issue,
                             SpreadPager pager)
    {
        super(fragmentManager);

        mRuleEngine = ruleEngine;
        mIssue = issue;
        mSpreadPager = pager;
        // The presentation info supplies the identifier passed to each fragment and the analytics
        // listener used for navigation events.
        mIssuePresentationInfo = Maggio.getInstance().getPresentationInfo(issuePresentationIdentifier);
        mFirstLayout = true;

        // Registering as adapter and page change listener routes the pager's onSizeChanged and
        // onScrollingFinished callbacks here.
        mSpreadPager.setAdapter(this);
        mSpreadPager.setOnPageChangeListener(this);
        // The listener runs on every global layout, but the flag limits its work to the first
        // layout that has a window token. The flag is re-armed by viewRemovedFromWindow.
        mSpreadPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout ()
            {
                if (mFirstLayout && mSpreadPager.getWindowToken() != null) {
                    mFirstLayout = false;

                    if (mPendingCurrentPage != null) {
                        // First layout might've dispatched other events to here.
                        // We ignore them and use our last known state.
                        final boolean oldInOnSizeChanged = mInOnSizeChanged;
                        mInOnSizeChanged = true;
                        // mInOnSizeChanged is raised around this call so that stop changes it
                        // causes do not reach onMoveToPageStop. The previous value is then
                        // restored.
                        setPagerPage(mPendingCurrentPage);
                        mInOnSizeChanged = oldInOnSizeChanged;
                        mPendingCurrentPage = null;
                    }

                    // The resulting stop is reported exactly once, with the gesture saved by
                    // setCurrentPage. The gesture is null if none was saved.
                    onMoveToPageStop(mSpreadPager.getCurrentStopPoint(), mPendingCurrentPageGesture);
                    mPendingCurrentPageGesture = null;
                }
            }
        });
    }

    /** Called when the pager view has been removed from its window. */
    public void viewRemovedFromWindow ()
    {
        // Re-arming makes the next attach apply any page stored by setCurrentPage after it has
        // been laid out again.
        mFirstLayout = true;
    }

    /** Set current page.
     * @param page Page to be made the current page. Must not be null.
     * @param trigger Gesture trigger string that triggered this (for analytics).
     */
    public void setCurrentPage (PageViewModel page, final String trigger)
    {
        // Zoom is ended first so that collapsed stops are expanded before the page is mapped to a
        // stop index.
        endZooming();

        if (mFirstLayout) {
            // Wait until we are first layed out.
            mPendingCurrentPage = page;
            // A later call before the first layout overwrites the stored page and trigger.
            mPendingCurrentPageGesture = trigger;
            return;
        }

        // The comparison is by identity, so asking for the current page again neither moves the
        // pager nor logs analytics.
        if (mCurrentPage != page) {
            setPagerPage(page);
            onMoveToPageStop(mSpreadPager.getCurrentStopPoint(), trigger);
        }
    }

    /** @returns Current page having the current focus. */
    public PageViewModel getCurrentPage ()
    {
        // Before the first layout there is no mCurrentPage yet, so the stored page is returned, or
        // the issue's first page when nothing is stored.
        if (mFirstLayout) {
            return mPendingCurrentPage != null ? mPendingCurrentPage : mIssue.getPage(0);
        }

        return mCurrentPage;
    }

    /** Update current orientation of this pager.
     *  It gets "pending" until next @see onSizeChanged.
     *  @param orientation Orientation in which the pages are layed out in. Must be valid.
     */
    public void onOrientationChange (Issue.Orientation orientation)
    {
        if (mIssue == null) {
            throw new IllegalStateException("Must have issue");
        }

        if (!orientation.isValid()) {
            throw new IllegalArgumentException("Invalid orientation");
        }

        // Repeating the pending orientation does nothing, so zoom is not ended needlessly.
        if (mPendingOrientation != orientation) {
            mPendingOrientation = orientation;

            // If no orientation has been set yet, apply it immediately.
            if (mOrientation == Issue.Orientation.INVALID) {
                // The first orientation is applied right away so that useOnePagePortraitMode and
                // updateSpreadFragment have a valid orientation before any size change arrives.
                updateOrientation();
            }

            // Ending the zoom matters because the stop layout and item widths depend on the
            // orientation.
            endZooming();
        }
    }

    public void onAppear()
    {
        // While a page is still waiting for the first layout, nothing is marked as appeared.
        // Otherwise only views showing the current page's spread get didAppear.
        if (mPendingCurrentPage == null) {
            // We are on screen now, tell currently active views they've appeared.
            for (View view : mSpreadPager.getExistingViews()) {
                if (view instanceof SpreadView) {
                    final SpreadView spreadView = (SpreadView)view;
                    if (spreadView.getSpread() == mCurrentPage.getSpread()) {
                        spreadView.didAppear();
                    }
                }
            }
        }
    }

    public void onStop ()
    {
        // Every existing spread view is told it disappeared, including the current one.
        for (View view : mSpreadPager.getExistingViews()) {
            if (view instanceof SpreadView) {
                final SpreadView spreadView = (SpreadView)view;
                spreadView.didDisappear();
            }
        }
    }

    public void onDestroy ()
    {
        // Disposes every spread view the pager still holds.
        for (View view : mSpreadPager.getExistingViews()) {
            if (view instanceof SpreadView) {
                final SpreadView spreadView = (SpreadView)view;
                spreadView.dispose();
            }
        }
    }

    @Override
    public void destroyItem (ViewGroup container, int position, Object object)
    {
        // The fragment is recycled first. The check then requires that the base adapter stores
        // this same fragment at the position; on a mismatch it throws before the base class
        // removes it.
        final SpreadFragment pageViewFragment = (SpreadFragment)object;
        pageViewFragment.recycle();

        final SpreadFragment storedFragment = (SpreadFragment)super.getFragment(position);
        if (storedFragment != pageViewFragment) {
            throw new IllegalStateException(
                "Internal state mismatch for index " + position + ", stored " + storedFragment + ", but got back " + pageViewFragment);
        }

        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem (int position)
    {
        // One fragment is created per spread index. Registering this adapter as its zoom listener
        // routes the spread's zoom and pan callbacks here, and updateSpreadFragment sets its
        // layout mode and orientation.
        final SpreadViewModel spread = mIssue.getSpread(position);
        final SpreadFragment spreadFragment = SpreadFragment.newInstance(position, mIssuePresentationInfo.getIdentifier());
        spreadFragment.setZoomViewListener(this);

        updateSpreadFragment(spread, spreadFragment);

        return spreadFragment;
    }

    @Override
    public int getPageCount ()
    {
        // Items are always spreads, even in one page portrait mode, where stops are per page
        // instead.
        return mIssue.spreadCount();
    }

    @Override
    public void notifyScrollStopsChanged ()
    {
        // Dropping the cache makes the next offset query recompute it with the current stop count
        // and widths.
        mStopOffsets = null;
        super.notifyScrollStopsChanged();
    }

    @Override
    public int getPageWidth (int position)
    {
        // In one page portrait mode a spread is as wide as its page count times the pager width,
        // so each page fills the pager at its own stop. Example: a two page spread with client
        // width 800 is 1600 wide, but only 800 while it is the zoomed collapsed spread.
        if (useOnePagePortraitMode()) {
            final SpreadViewModel spread = mIssue.getSpread(position);
            if (spread != mCurrentZoomedPortraitSpread) {
                return getSpreadPagerWidth() * spread.getPageCount();
            }
        }
        return getSpreadPagerWidth();
    }

    @Override
    public int getPageStopCount ()
    {
        // Example: an issue with 10 pages in 6 spreads has 10 stops in one page portrait mode and
        // 6 otherwise. While a spread is collapsed the count drops to 9 or 5.
        final int rawCount = useOnePagePortraitMode() ? mIssue.pageCount() : mIssue.spreadCount();
        return mCurrentZoomedPortraitSpread != null ? rawCount - 1 : rawCount;
    }

    @Override
    public int getPageStopPointOffset (int i)
    {
        if (mStopOffsets == null) {
            // Computed lazily because notifyScrollStopsChanged and the zoom code drop the cache.
            precalcPageStopOffsets();
        }
        return mStopOffsets[i];
    }

    /**
     * Page tracking is driven by onScrollingFinished, not by these callbacks.
     */
    @Override
    public void onPageScrolled (ViewPager viewPager, int i, int pixels)
    {
    }

    @Override
    public void onPageSelected (ViewPager viewPager, int pageIndex)
    {
    }

    @Override
    public void onPageScrollStateChanged (ViewPager viewPager, int i)
    {
    }

    @Override
    public void onScrollingFinished (ViewPager viewPager, int stopIndex)
    {
        // A higher stop index is reported as a left swipe and a lower one as a right swipe.
        // Example: going from stop 3 to stop 4 reports GESTURE_LEFTSWIPE.
        if (mLastStopIndex != stopIndex) {
            // Actual scrolling has made us move the page.
            String trigger = mLastStopIndex < stopIndex ? AnalyticsListener.GESTURE_LEFTSWIPE : AnalyticsListener.GESTURE_RIGHTSWIPE;

            mLastStopIndex = stopIndex;
            onMoveToPageStop(stopIndex, trigger);
        }
    }

    @Override
    public void onSizeChanged (ViewPager viewPager, int w, int h)
    {
        if (mPendingOrientation == Issue.Orientation.PORTRAIT && mSpreadPager.getWidth() > mSpreadPager.getHeight()) {
            // Prevent weird layouts while changing orientations by
            // ignoring this onSizeChanged until we've properly been laid out.
            return;
        }

        // Same guard for landscape: the size change is ignored while the pager is still taller
        // than it is wide.
        if (mPendingOrientation == Issue.Orientation.LANDSCAPE && mSpreadPager.getWidth() < mSpreadPager.getHeight()) {
            return;
        }

        // Read before updateOrientation, which makes the two fields equal.
        final boolean orientationDidChange = mOrientation != mPendingOrientation;
        updateOrientation();

        Log.debug("SectionsPagerAdapter onSizeChanged (" + w + ", " + h + "), orientation "  + mOrientation);
        Log.debug("......getSpreadPagerWidth = " + getSpreadPagerWidth());
        Log.debug("......mSpreadPager.layoutParams " + mSpreadPager.getLayoutParams());

        // The guards above let only a matching aspect ratio through, so a mismatch here means the
        // orientation fields and the pager disagree.
        if (mOrientation == Issue.Orientation.PORTRAIT) {
            if (mSpreadPager.getWidth() > mSpreadPager.getHeight()) {
                throw new IllegalStateException("SpreadPager has invalid aspect ratio " + mSpreadPager);
            }
        } else if (mSpreadPager.getWidth() < mSpreadPager.getHeight()) {
            throw new IllegalStateException("SpreadPager has invalid aspect ratio " + mSpreadPager);
        }

        precalcPageStopOffsets();
        notifyScrollStopsChanged();
        // After an orientation change the stop for the current page changes between page index and
        // spread index, so the pager is moved to it again.
        if (orientationDidChange && mCurrentPage != null) {
            setPagerPage(mCurrentPage);
        }
        notifyPageWidthsChanged();

        // Update our spread fragments so that they know the current orientation.
        final int fragmentCount = getFragmentCount();
        for (int i = 0; i < fragmentCount; ++i) {
            final SpreadFragment spreadFragment = (SpreadFragment)super.getFragment(i);
            // Positions whose fragment has not been created are skipped. They get their settings
            // in getItem.
            if (spreadFragment != null) {
                updateSpreadFragment(spreadFragment.getSpread(), spreadFragment);
            }
        }

        // Re-make sure page is still current.
        if (mCurrentPage != null) {
            // A nested call would reset the flag early and let stop changes through, so it throws
            // instead.
            if (mInOnSizeChanged) {
                throw new IllegalStateException("Is already in onSizeChanged.");
            }
            // The flag keeps this re-seat from counting as navigation in onMoveToPageStop.
            mInOnSizeChanged = true;
            setPagerPage(mCurrentPage);
            mInOnSizeChanged = false;
        }
    }

    /* ZoomView.ZoomViewListener */

    @Override
    public boolean canBeginZooming (ZoomView zoomView)
    {
        // Zooming is refused while the pager is being dragged or scrolled, so a pinch does not
        // start during a page swipe.
        return !mSpreadPager.isDraggingOrScrolling();
    }

    @Override
    public void onZoomingBegan (ZoomView zoomView)
    {
        // Each guard ends the current zoom before throwing so that the adapter's zoom state is
        // reset.
        if (mCurrentZoomedSpreadView != null) {
            endZooming();
            throw new IllegalStateException("Can't start zooming while has currently zoomed spreadView.");
        }
        if (mCurrentZoomedPortraitSpread != null) {
            endZooming();
            throw new IllegalStateException("Can't start zooming while has currently zoomed spread.");
        }
        if (mStartingZoomingSpreadView != null) {
            endZooming();
            throw new IllegalStateException("Can't be start zooming while is waiting for zooming start for previous spread view.");
        }

        final SpreadView spreadView = (SpreadView)zoomView;
        Log.debug("onZoomingBegan for spread " + spreadView.getSpread());
        Log.debug("-     mCurrentPage " + mCurrentPage);
        Log.debug("-     currentScrollStop " + mSpreadPager.getCurrentStopPoint());

        // In one page portrait mode the stop should equal the current page's index. A mismatch is
        // only logged here, but startZooming throws on it for multi page spreads.
        if (useOnePagePortraitMode()) {
            if (mCurrentPage.getIndexInIssue() != mSpreadPager.getCurrentStopPoint()) {
                Log.warn("StopPoint vs currentPage mismatch");
            }
        }

        // Only the spread holding the current page may zoom, because the stop collapse is computed
        // from mCurrentPage.
        if (mCurrentPage.getSpread() != spreadView.getSpread()) {
            throw new IllegalStateException("Current page's spread doesn't match zooming spreadView.");
        }
        startZooming(spreadView);
        return;
    }

    @Override
    public void onZoomed (ZoomView zoomView, double zoomFactor)
    {
        final SpreadView spreadView = (SpreadView)zoomView;
        Log.debug("onZoomed " + zoomView + " to " + zoomFactor + ", mManagingZoom " + mManagingZoom);
        // Zoom changes made while this adapter is itself starting or ending a zoom are ignored.
        if (!mManagingZoom) {
            if (mStartingZoomingSpreadView != null && mStartingZoomingSpreadView != spreadView) {
                endZooming();
                throw new IllegalStateException("Can't be zooming other spreadViews than the one that just began zooming.");
            }
            if (mStartingZoomingSpreadView != null) {
                mStartingZoomingSpreadView = null;
                startZooming(spreadView);
            }
        }

        return;
    }

    /** Called when the specified SpreadView's contents changed such that it should be considered as a pan */
    @Override
    public void onPan (ZoomView zoomView)
    {
        // The page nearest the center of the panned spread becomes current without moving the
        // pager. Analytics gets a GESTURE_PAN event only when that page differs from the previous
        // current page.
        final PageView centermostPage = ((SpreadView)zoomView).getCentermostPageView();
        if (mCurrentPage != centermostPage.getPage()) {
            mIssuePresentationInfo.getAnalyticsListener().onNavigatedToPage(
                    null,
                    centermostPage.getPage().getIndexInIssue(),
                    centermostPage.getPage().getTitle(),
                    centermostPage.getPage().getKicker(),
                    centermostPage.getPage().getAnalyticsID(),
                    AnalyticsListener.GESTURE_PAN,
                    AnalyticsUtils.getAnalyticsOrientation(mOrientation)
            );
        }
        mCurrentPage = centermostPage.getPage();
    }

    @Override
    public void onZoomingWillEnd (ZoomView zoomView)
    {
        final SpreadView spreadView = (SpreadView)zoomView;
        Log.debug("onZoomingWillEnd for spread " + spreadView.getSpread());

        // The stops are expanded here, while the spread view still has its zoom, because the
        // content point shift in endZoomingOnePagePortraitMode divides by the current zoom.
        // endZooming then finds no collapsed spread and skips that step.
        if (mCurrentZoomedPortraitSpread != null) {
            endZoomingOnePagePortraitMode(spreadView);
        }

        return;
    }

    @Override
    public void onZoomingEnded (ZoomView zoomView)
    {
        final SpreadView spreadView = (SpreadView)zoomView;
        Log.debug("onZoomingEnded for spread " + spreadView.getSpread());

        // When this adapter ends the zoom itself, mManagingZoom is set. If resetZoom reports back
        // here, returning avoids a nested endZooming, which would throw.
        if (mManagingZoom && mCurrentZoomedSpreadView == zoomView) {
            return;
        }

        // A zoom ended by the user is finished here. endZooming throws if the view is not the
        // tracked one.
        endZooming(spreadView);
        return;
    }

    /* Internals */

    private void setPagerPage (PageViewModel page)
    {
        // While an orientation is pending the stop mapping would use the old mode, so the page is
        // only stored and the pager is left where it is.
        if (mPendingOrientation != mOrientation) {
            mPendingCurrentPage = page;
        } else if (useOnePagePortraitMode()) {
            // The stop is the page index in one page portrait mode and the spread index otherwise.
            // Example: page 5 in spread 3 gives stop 5 or stop 3.
            mSpreadPager.setCurrentStopPoint(page.getIndexInIssue());

        } else {
            mSpreadPager.setCurrentStopPoint(page.getSpread().getIndexInIssue());
        }
        // Recording the stop keeps a later onScrollingFinished at the same index from being
        // counted as a swipe.
        mLastStopIndex = mSpreadPager.getCurrentStopPoint();
    }

    private static int getDeviceOrientation (Display display, Configuration configuration)
    {
        // The configuration value wins. The display is measured only when the orientation is
        // ORIENTATION_UNDEFINED.
        return configuration.orientation != Configuration.ORIENTATION_UNDEFINED ? configuration.orientation : getDeviceOrientationFromDisplay(display);
    }

    private static int getDeviceOrientationFromDisplay (Display display)
    {
        final Point dimensions = new Point();
        display.getSize(dimensions);

        // A square display counts as portrait, because only a strictly wider display is landscape.
        return dimensions.x > dimensions.y ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    private static Issue.Orientation getIssueOrientation (IssueViewModel issue, int deviceOrientation)
    {
        Issue.Orientation prescribedOrientation = Issue.Orientation.INVALID;

        if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT && issue.supportsPortrait()) {
            prescribedOrientation = Issue.Orientation.PORTRAIT;

        } else if ((deviceOrientation == Configuration.ORIENTATION_LANDSCAPE && issue.supportsLandscape()) || (issue.supportsPortrait() && issue.usesSpreadLayout())) {
            // We tolerate missing support for landscape orientation if the issue makes use of spread layouts
            prescribedOrientation = Issue.Orientation.LANDSCAPE;
        }

        return prescribedOrientation;
    }

    private static Issue.Orientation getAnyOrientation (IssueViewModel issue)
    {
        // Fallback used by orientationForIssue when getIssueOrientation gives INVALID.
        return issue.supportsPortrait() ? Issue.Orientation.PORTRAIT: Issue.Orientation.LANDSCAPE;
    }

    /**
     * Collects the views from the descendant up to the ancestor, excluding the ancestor. The point
     * is offset by the ancestor's scroll, then each view from the outermost inward subtracts its
     * position and scroll and divides by its scale. It returns false, leaving viewPointOut
     * untouched, when the ancestor is not found. Example: for a direct child at x 1600 with scale
     * 1, and an ancestor scrolled to 1600, point 400 maps to 400.
     */
    private static boolean convertPointFromAncestorViewToChildView(PointF viewPointIn, View descendant, View ancestor, PointF viewPointOut)
    {
        final ArrayList<View> chain = new ArrayList<View>();

        View v = (View)descendant.getParent(); // Skip first parent
        chain.add(descendant);
        while (v != null && v instanceof View) {
            if (v != ancestor) {
                chain.add(v);
                v = (View)v.getParent();
                continue;
            }

            final PointF p = viewPointOut;
            p.x = viewPointIn.x + ancestor.getScrollX();
            p.y = viewPointIn.y + ancestor.getScrollY();

            // The chain holds the innermost view first, so iterating backwards applies the
            // outermost transform first.
            for (int i = chain.size() - 1; i >= 0; --i) {
                final View h = chain.get(i);
                p.x = (p.x - h.getX() - h.getScrollX()) / h.getScaleX();
                p.y = (p.y - h.getY() - h.getScrollY()) / h.getScaleY();
            }

            return true;
        }

        return false;
    }

    private void updateOrientation()
    {
        // mOrientation is changed only here, and the rule engine is told every time.
        mOrientation = mPendingOrientation;
        mRuleEngine.setCurrentOrientation(mOrientation);
    }

    private void updateSpreadFragment(SpreadViewModel spread, SpreadFragment spreadFragment)
    {
        // Single page spreads are forced to a one page layout in one page portrait mode. Other
        // spreads keep their normal layout.
        spreadFragment.setForceOnePageLayout(shouldForceOnePageLayout(spread));
        spreadFragment.setOrientation(mOrientation);
    }

    private void startZooming(SpreadView spreadView)
    {
        if (mCurrentZoomedSpreadView != null) {
            // This is only logged; the tracked view is replaced anyway.
            Log.error("mCurrentZoomedSpreadView is not null '" + mCurrentZoomedSpreadView + "'.");
        }

        mManagingZoom = true;
        mCurrentZoomedSpreadView = spreadView;
        Log.debug("Start zooming SpreadView: " + mCurrentZoomedSpreadView);

        // Only multi page spreads in one page portrait mode collapse their stops. Other zooms just
        // record the zoomed view.
        if (useOnePagePortraitMode() && spreadView.getSpread().getPageCount() > 1) {
            if (mCurrentPage.getIndexInIssue() != mSpreadPager.getCurrentStopPoint()) {
                Log.error("Current stopPoint " + mSpreadPager.getCurrentStopPoint() + " doesn't match current page " + mCurrentPage + ".");
                throw new IllegalStateException("Current stopPoint doesn't match current page.");
            }

            // Setting this changes getPageWidth and getPageStopCount for the spread. That is why
            // the caches and notifications below follow.
            mCurrentZoomedPortraitSpread = spreadView.getSpread();

            final PointF target = new PointF();
            // The pager center is converted into the spread view's coordinates and then into a
            // content point. That point is panned back to the center after the width change.
            final PointF center = new PointF(mSpreadPager.getWidth() / 2, mSpreadPager.getHeight() / 2);
            if (!convertPointFromAncestorViewToChildView(center, spreadView, mSpreadPager, target)) {
                Log.warn("Couldn't get targetCenter in spreadView '" + spreadView + "' from viewCenter " + center + " in mSpreadPager '" + mSpreadPager + "'.");
            }
            spreadView.debugPrintStuff();
            final PointF contentPoint = spreadView.getContentPoint(target.x, target.y);

            int currentScrollStop = mSpreadPager.getCurrentStopPoint();

            // If the current page is the right one of the spread, we need to jump to previous stopPoint.
            if (mCurrentPage.getSpread().getPageCount() > 1 && mCurrentPage.getSpread().getRightPage() == mCurrentPage) {
                // Example: when the current page is the right page at stop 7, the collapsed spread
                // takes stop 6, the stop its left page had.
                currentScrollStop -= 1;
            }

            // From now on, onMoveToPageStop and precalcPageStopOffsets add one to every stop at or
            // above this index.
            mBeforeZoomStopIndex = currentScrollStop;

            mStopOffsets = null;
            notifyPageWidthChanged(spreadView.getSpread().getIndexInIssue());
            notifyScrollStopsChanged();

            // Moving the pager and setting mLastStopIndex together keeps the collapse from being
            // reported as a swipe.
            mSpreadPager.setCurrentStopPoint(currentScrollStop);
            mLastStopIndex = currentScrollStop;

            // Try pan the spread point to center.
            spreadView.panContentPointToCenter(contentPoint.x, contentPoint.y);
        }

        mManagingZoom = false;
    }

    private void endZoomingOnePagePortraitMode(SpreadView spreadView)
    {
        Log.debug("endZoomingOnePagePortraitMode " + spreadView);

        if (spreadView.getSpread() != mCurrentZoomedPortraitSpread) {
            Log.error("Ending zooming SpreadView doesn't match: spreadView '" + spreadView + "' spread '" + spreadView.getSpread() + "', mCurrentZoomedPortraitSpread '" + mCurrentZoomedPortraitSpread + "'.");
            throw new IllegalStateException("Ending zooming SpreadView doesn't match.");
        }
        // Only two page spreads can be expanded, since the stop arithmetic assumes exactly one
        // hidden stop.
        if (mCurrentZoomedPortraitSpread.getPageCount() != 2) {
            Log.error("Ending portrait spread mode zooming for spread that doesn't have two pages " + mCurrentZoomedPortraitSpread);
            throw new IllegalStateException("Ending portrait spread mode zooming for spread that doesn't have two pages.");
        }

        // Once expanded, stops are per page again, so the current page's index is its stop. onPan
        // may have moved the current page to the other half of the spread.
        final int lastStopIndexWithoutCurrentSpread = mCurrentPage.getIndexInIssue();

        mCurrentZoomedPortraitSpread = null;
        // Clearing the collapse restores the full stop count and the spread's multi page width.
        mBeforeZoomStopIndex = -1;

        mStopOffsets = null;

        final PointF target = new PointF();
        final PointF center = new PointF(mSpreadPager.getWidth() / 2, mSpreadPager.getHeight() / 2);
        if (!convertPointFromAncestorViewToChildView(center, spreadView, mSpreadPager, target)) {
            Log.warn("Couldn't get targetCenter in spreadView '" + spreadView + "' from viewCenter " + center + " in mSpreadPager '" + mSpreadPager + "'.");
        }
        final PointF contentPoint = spreadView.getContentPoint(target.x, target.y);

        // Shift the content point by the x offset caused by the page size change.
        contentPoint.x -= center.x / spreadView.getCurrentZoom();

        notifyPageWidthChanged(spreadView.getSpread().getIndexInIssue());
        notifyScrollStopsChanged();

        mSpreadPager.setCurrentStopPoint(lastStopIndexWithoutCurrentSpread);
        mLastStopIndex = lastStopIndexWithoutCurrentSpread;
        // The layout request makes the spread view lay itself out at the restored width.
        spreadView.requestLayout();

        // If the current page is the right one of the spread, we need to pan to new content point.
        if (mCurrentPage.getSpread().getRightPage() == mCurrentPage) {
            // Try pan the spread point to center.
            spreadView.panContentPointToCenter(contentPoint.x, contentPoint.y);
        }
    }

    private void endZooming(SpreadView spreadView)
    {
        if (mManagingZoom) {
            // Don't allow recursive calls for these.
            Log.error("Invalid internal state: mManagingZoom == true in endZooming.");
            throw new IllegalStateException("Invalid internal state");
        }
        // Only the tracked zoomed view can be ended here.
        if (spreadView != mCurrentZoomedSpreadView) {
            throw new IllegalStateException("Ending zooming SpreadView doesn't match.");
        }

        // The flag makes onMoveToPageStop ignore stop changes made by the expansion below, and
        // makes onZoomingEnded return during resetZoom.
        mManagingZoom = true;

        Log.debug("Ending zooming for spreadView " + spreadView);
        Log.debug(".    currentStopPoint " + mSpreadPager.getCurrentStopPoint());
        Log.debug(".    mCurrentPage " + mCurrentPage);
        Log.debug(".    mBeforeZoomStopIndex " + mBeforeZoomStopIndex);

        spreadView.resetZoom();

        // This is skipped when onZoomingWillEnd has already expanded the stops.
        if (mCurrentZoomedPortraitSpread != null) {
            endZoomingOnePagePortraitMode(spreadView);
        }

        mCurrentZoomedSpreadView = null;

        mManagingZoom = false;
    }

    private void endZooming()
    {
        // Does nothing when no spread view is zoomed.
        if (mCurrentZoomedSpreadView != null) {
            endZooming(mCurrentZoomedSpreadView);
        }
    }

    /** @param index Scroll point index in the currently used paging mode.
     *  @param trigger Event trigger (for analytics). */
    private void onMoveToPageStop(final int index, final String trigger)
    {
        // Stop changes caused by zoom handling or by re-seating in onSizeChanged are not
        // navigation.
        if (mManagingZoom) {
            return;
        }

        if (mInOnSizeChanged) {
            return;
        }

        Log.info("onMoveToPageStop " + index);

        // A collapsed stop or collapsed spread requires a tracked zoomed view, and a collapsed
        // spread requires a recorded stop index. Any other combination throws.
        if (mCurrentZoomedSpreadView == null && (mBeforeZoomStopIndex != -1 || mCurrentZoomedPortraitSpread != null)) {
            Log.error("Illegal state \"mCurrentZoomedSpreadView == null && (mBeforeZoomStopIndex != -1 || mCurrentZoomedPortraitSpread != null)\", mCurrentZoomedSpreadView '" + mCurrentZoomedSpreadView + "', mBeforeZoomStopIndex " + mBeforeZoomStopIndex + ", mCurrentZoomedPortraitSpread '" + mCurrentZoomedPortraitSpread + "'.");
            throw new IllegalStateException("mCurrentZoomedSpreadView == null && (mBeforeZoomStopIndex != -1 || mCurrentZoomedPortraitSpread != null)");
        } else if (mCurrentZoomedPortraitSpread != null && mBeforeZoomStopIndex == -1) {
            Log.error("Illegal state \"mCurrentZoomedPortraitSpread != null && mBeforeZoomStopIndex == -1\", mBeforeZoomStopIndex " + mBeforeZoomStopIndex + ", mCurrentZoomedPortraitSpread '" + mCurrentZoomedPortraitSpread + "'.");
            throw new IllegalStateException("mCurrentZoomedPortraitSpread != null && mBeforeZoomStopIndex == -1");
        }

        int newPageIndex = index;
        // Example: with the collapsed spread at stop 6, stop 5 maps to page 5, stop 6 to page 7
        // (its right page) and stop 8 to page 9.
        if (mBeforeZoomStopIndex != -1 && index >= mBeforeZoomStopIndex) {
            newPageIndex += 1;
        }

        final PageViewModel page = getPageAtStopIndex(newPageIndex);

        // Landing on the collapsed spread while the current page is already in it keeps the
        // current page that onPan tracks.
        if (page.getSpread() == mCurrentZoomedPortraitSpread && mCurrentPage.getSpread() == mCurrentZoomedPortraitSpread) {
            return;
        }

        final boolean pageChanged = mCurrentPage != page;
        mCurrentPage = page;

        Log.info(".     onMoveToPageStop new currentPage " + mCurrentPage + ", spreadIndex=" + mCurrentPage.getSpread().getIndexInIssue());

        // Moving to another page ends any zoom on the previous spread.
        if (pageChanged) {
            endZooming();
        }

        for (View view : mSpreadPager.getExistingViews()) {
            if (view instanceof SpreadView) {
                final SpreadView spreadView = (SpreadView)view;
                if (spreadView.getSpread() == mCurrentPage.getSpread()) {
                    spreadView.didAppear();
                } else {
                    spreadView.didDisappear();
                }
            }
        }

        final SpreadViewModel currentSpread = page.getSpread();

        final int[] visiblePageIndices;

        // One page is visible in one page portrait mode or on a single page spread. Otherwise the
        // first and last pages of the spread are visible, for example {4, 5}.
        if (useOnePagePortraitMode() || currentSpread.getPageCount() == 1) {
            visiblePageIndices = new int[]{ page.getIndexInIssue() };
        } else {
            int indexStart = currentSpread.getFirstPage().getIndexInIssue();
            int indexEnd = currentSpread.getLastPage().getIndexInIssue();

            visiblePageIndices = new int[]{ indexStart, indexEnd };
        }


        // The rule engine is updated on every accepted stop. Analytics gets one event per visible
        // page, with the trigger, only when the page changed.
        mRuleEngine.setVisiblePages(visiblePageIndices);

        if (pageChanged) {
            for (int i = 0, count = visiblePageIndices.length; i < count; ++i) {
                final int pageIndex = visiblePageIndices[i];
                final PageViewModel pageViewModel = mIssue.getPage(pageIndex);

                mIssuePresentationInfo.getAnalyticsListener().onNavigatedToPage(
                        null,
                        pageIndex,
                        pageViewModel.getTitle(),
                        pageViewModel.getKicker(),
                        pageViewModel.getAnalyticsID(),
                        trigger,
                        AnalyticsUtils.getAnalyticsOrientation(mOrientation)
                );
            }
        }
    }

    private PageViewModel getPageAtStopIndex (int stopIndex)
    {
        if (useOnePagePortraitMode()) {
            // In spread mode a stop stands for its spread's first page. Example: stop 3 gives the
            // first page of spread 3.
            return mIssue.getPage(stopIndex);
        }

        return mIssue.getSpread(stopIndex).getFirstPage();
    }

    private boolean shouldForceOnePageLayout (SpreadViewModel spread)
    {
        return useOnePagePortraitMode() && spread.getPageCount() == 1;
    }

    private int getSpreadPagerWidth ()
    {
        final int clientWidth = mSpreadPager.getClientWidth();
        // A pager that has not been measured has no usable width, so width and offset queries
        // throw until layout has happened.
        if (clientWidth <= 0) {
            throw new IllegalStateException("Invalid " + "mSpreadPager width");
        }

        return clientWidth;
    }

    private void precalcPageStopOffsets ()
    {
        final int stopCount = getPageStopCount();
        mStopOffsets = new int[stopCount];

        // Each stop is one pager width after the previous one, plus the page margin after a
        // spread's last page. Example: width 800, margin 20, spreads of 1 and 2 pages give offsets
        // 0, 820 and 1620.
        if (useOnePagePortraitMode()) {
            int offset = 0;
            final int spreadPagerWidth = getSpreadPagerWidth();

            for (int i = 0; i < stopCount; ++i) {
                int pageIndex = i;
                boolean isLastPageForced = false;
                // From the collapsed stop onward, each stop maps to the next page index, so the
                // collapsed stop stands for the spread's right page.
                if (mBeforeZoomStopIndex != -1 && pageIndex >= mBeforeZoomStopIndex) {
                    pageIndex += 1;
                    isLastPageForced = true;
                }
                final PageViewModel page = mIssue.getPage(pageIndex);
                final SpreadViewModel spread = page.getSpread();
                mStopOffsets[i] = offset;
                offset += spreadPagerWidth;
                if (page == spread.getLastPage() || isLastPageForced) {
                    offset += mSpreadPager.getPageMargin();
                }
            }
        } else {
            for (int i = 0; i < stopCount; ++i) {
                // One stop per spread, spaced by the pager width plus margin. Example: width 800
                // and margin 20 put stop 3 at 2460.
                int offset = i * (mSpreadPager.getWidth() + mSpreadPager.getPageMargin());
                mStopOffsets[i] = offset;
            }
        }
    }

    /** @returns True if this should use one page portrait mode.
     * @throws IllegalStateException If orientation is invalid.
     */
    private boolean useOnePagePortraitMode ()
    {
        // Throws until an orientation has been applied through onOrientationChange or
        // onSizeChanged. Width, stop and fragment queries all depend on it.
        if (!mOrientation.isValid()) {
            throw new IllegalStateException("Invalid orientation");
        }
        return mIssue.usesSpreadLayout() && mOrientation == Issue.Orientation.PORTRAIT;
    }
}
