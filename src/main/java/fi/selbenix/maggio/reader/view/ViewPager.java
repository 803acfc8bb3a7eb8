/*
 * A horizontal pager that places the adapter's pages edge to edge, each page starting where the
 * widths of the pages before it end. Touches go through onInterceptTouchEvent and onTouchEvent,
 * which decide whether a drag starts and then scroll the pager within the range of the first and
 * last stop. On release, targetStop picks a stop and settleTo animates to it with a Scroller,
 * which mSettle steps on every animation frame. Every scroll goes through scrollToX, which reports
 * the page position to the listener and calls populate to instantiate or destroy pages. The
 * listener and the adapter are used without null checks, so both must be set before the pager is
 * laid out or scrolled.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A horizontal pager whose pages each have their own width, laid out edge to edge. Scrolling
 * settles on the adapter's scroll stops, which may also lie inside a page wider than the pager.
 * Pages within one pager width of the visible area are instantiated; a page that can still
 * scroll horizontally itself (a zoomed spread) takes the drag before the pager does.
 */
public class ViewPager extends ViewGroup {
    /**
     * The pager is IDLE when it is neither dragged nor animating, DRAGGING while it follows a
     * finger, and SETTLING while the Scroller moves it to a stop.
     */
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /**
     * Every callback is made on the UI thread from touch handling, layout or the settle loop.
     */
    public interface OnPageChangeListener {
        /** The scroll position is pixels into the page at position. */
        void onPageScrolled(ViewPager viewPager, int position, int pixels);

        /** Scrolling has begun to settle on a new stop index. */
        void onPageSelected(ViewPager viewPager, int index);

        /** @param state One of the SCROLL_STATE constants. */
        void onPageScrollStateChanged(ViewPager viewPager, int state);

        /** Scrolling by the user has settled on stopIndex. */
        void onScrollingFinished(ViewPager viewPager, int stopIndex);

        /** The pager has a new size; w is never 0. */
        void onSizeChanged(ViewPager viewPager, int w, int h);
    }

    /**
     * The adapter's key object for one instantiated page, with the page's left edge (measured from
     * the start of the content, before padding) and its width, both refreshed on each populate
     * pass.
     */
    private static class ItemInfo {
        final Object object;
        int left;
        int width;

        ItemInfo(Object object) {
            this.object = object;
        }
    }

    /**
     * Keyed by page position; it holds exactly the pages that are currently instantiated.
     */
    private final SparseArray<ItemInfo> mItems = new SparseArray<>();
    private PagerAdapter mAdapter;
    private OnPageChangeListener mListener;
    /**
     * The stop being settled on, or the last one settled on. It is changed by settleTo,
     * setCurrentStopPoint and the adapter observer.
     */
    private int mCurrentStop;
    private int mScrollState = SCROLL_STATE_IDLE;
    /**
     * While true, views added or removed go through the InLayout variants, so a page's view can be
     * added during layout without requesting another layout pass.
     */
    private boolean mInLayout;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private VelocityTracker mVelocityTracker;
    private boolean mIsBeingDragged;
    private float mInitialMotionX;
    private float mInitialMotionY;
    /**
     * Advanced by the integer part of each move. For example, if the last position was 100.0 and
     * the event is at 97.6, dx is 2 and this becomes 98.0, so the remaining 0.4 carries over to
     * the next move.
     */
    private float mLastMotionX;

    private final PagerAdapterObserver mObserver = new PagerAdapterObserver() {
        @Override
        public void onScrollStopsChanged() {
            // If the stops shrink below the current one, it is clamped to the last stop: a current
            // stop of 5 with 4 stops becomes 3.
            mCurrentStop = Math.min(mCurrentStop, mAdapter.getPageStopCount() - 1);
            requestLayout();
        }

        @Override
        public void onPageWidthsChanged() {
            requestLayout();
        }

        @Override
        public void onPageWidthChanged(int index) {
            requestLayout();
        }

        @Override
        public void onRemovedPageStopAtIndex(int index) {
            // A stop removed before the current one shifts the indices down, so the index still
            // names the same stop. No scroll or layout is requested.
            if (index < mCurrentStop) {
                mCurrentStop--;
            }
        }

        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    private final Runnable mSettle = new Runnable() {
        @Override
        public void run() {
            // The loop stops itself once a catching touch or setCurrentStopPoint has changed the
            // state.
            if (mScrollState != SCROLL_STATE_SETTLING) {
                return;
            }
            if (mScroller.computeScrollOffset()) {
                scrollToX(mScroller.getCurrX());
            }
            if (mScroller.isFinished()) {
                setScrollState(SCROLL_STATE_IDLE);
                // This is reported only when the animation ends on its own, and it carries the
                // stop chosen by settleTo.
                mListener.onScrollingFinished(ViewPager.this, mCurrentStop);
            } else {
                postOnAnimation(this);
            }
        }
    };

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // These values are scaled to the display density.
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /** The adapter is not asked for widths or stops before the pager has been laid out. */
    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
        mAdapter.registerObserver(mObserver);
        requestLayout();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public int getCurrentStopPoint() {
        return mCurrentStop;
    }

    /** Jumps to the stop without animation and without telling the listener. */
    public void setCurrentStopPoint(int stop) {
        // The animation is aborted and the state made idle so that a pending settle callback
        // returns at its state check. onPageSelected is not called, but scrollToX still reports
        // onPageScrolled and repopulates.
        mScroller.abortAnimation();
        setScrollState(SCROLL_STATE_IDLE);
        mCurrentStop = stop;
        scrollToX(mAdapter.getPageStopPointOffset(stop));
    }

    /** @return The views of the instantiated pages. */
    public Iterable<View> getExistingViews() {
        ArrayList<View> views = new ArrayList<>();
        // The views are returned in child order, which follows the order they were added, not
        // their page positions.
        for (int i = 0; i < getChildCount(); i++) {
            views.add(getChildAt(i));
        }
        return views;
    }

    public boolean isDraggingOrScrolling() {
        return mScrollState != SCROLL_STATE_IDLE;
    }

    public int getClientWidth() {
        // Zero before the first measure, which makes populate do nothing.
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    /** This pager lays its pages edge to edge, without a margin. */
    public int getPageMargin() {
        return 0;
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        if (mInLayout) {
            addViewInLayout(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public void removeView(View view) {
        if (mInLayout) {
            removeViewInLayout(view);
        } else {
            super.removeView(view);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pages are measured in onLayout, once their widths are known.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The guard keeps the promise that the listener never sees a width of 0.
        if (w > 0) {
            // This runs inside layout(), just before onLayout lays out any page added meanwhile.
            mInLayout = true;
            mListener.onSizeChanged(this, w, h);
            mInLayout = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // populate runs first so that every page's left and width are current before the children
        // are measured.
        mInLayout = true;
        populate();
        int height = b - t - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo item = infoForChild(child);
            // A child that matches no item, such as a view not yet tied to an instantiated page,
            // is left unmeasured and where it was.
            if (item != null) {
                child.measure(MeasureSpec.makeMeasureSpec(item.width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                // Offsets are in content coordinates, and scrollTo shifts them on screen. A page
                // at item.left 2000 with 16 px of padding is laid out at 2016.
                int left = getPaddingLeft() + item.left;
                child.layout(left, getPaddingTop(), left + item.width, getPaddingTop() + height);
            }
        }
        mInLayout = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionX = mLastMotionX = ev.getX();
                mInitialMotionY = ev.getY();
                // A touch during settling catches the pages where they are.
                mIsBeingDragged = mScrollState == SCROLL_STATE_SETTLING;
                // The catching touch is kept as a drag, so returning true takes the gesture from
                // the page at once.
                if (mIsBeingDragged) {
                    mScroller.abortAnimation();
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once this starts a drag, returning true steals the rest of the gesture from the
                // child.
                startDragIfSlopPassed(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionX = mLastMotionX = ev.getX();
                mInitialMotionY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfSlopPassed(ev);
                }
                if (mIsBeingDragged) {
                    // When the finger moves left, dx is positive and the scroll moves right. The
                    // scroll is clamped to the first and last stop offsets: with stops 0 to 3000,
                    // scrollX 2990 and dx 20, the scroll becomes 3000.
                    int dx = (int) (mLastMotionX - ev.getX());
                    mLastMotionX -= dx;
                    int maxX = mAdapter.getPageStopPointOffset(mAdapter.getPageStopCount() - 1);
                    scrollToX(Math.max(mAdapter.getPageStopPointOffset(0), Math.min(maxX, getScrollX() + dx)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    // The velocity is in pixels per second, capped at the maximum fling speed.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    settleTo(targetStop(mVelocityTracker.getXVelocity()));
                }
                // After settleTo the state is SETTLING, so endDrag does not settle a second time.
                endDrag();
                break;
        }
        // The pager always returns true, so it receives the rest of the gesture even when no drag
        // starts.
        return true;
    }

    private void startDragIfSlopPassed(MotionEvent ev) {
        float x = ev.getX();
        float dx = x - mInitialMotionX;
        // Two fingers pinch the page; they do not drag the pager.
        if (ev.getPointerCount() == 1 && Math.abs(dx) > mTouchSlop
                && Math.abs(dx) > Math.abs(ev.getY() - mInitialMotionY)
                && !childCanScroll(dx < 0 ? 1 : -1, x)) {
            mIsBeingDragged = true;
            mLastMotionX = x;
            setScrollState(SCROLL_STATE_DRAGGING);
        }
    }

    private boolean childCanScroll(int direction, float x) {
        // Adding scrollX brings x into the same coordinates as the children's layout edges. The
        // first child that contains x decides, and a gap between children gives false.
        int scrolledX = (int) x + getScrollX();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (scrolledX >= child.getLeft() && scrolledX < child.getRight()) {
                return child.canScrollHorizontally(direction);
            }
        }
        return false;
    }

    private void endDrag() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        // A drag that ends without onTouchEvent settling it, such as a caught settle released
        // without moving, goes to the nearest stop.
        if (mScrollState == SCROLL_STATE_DRAGGING) {
            settleTo(targetStop(0));
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    /**
     * A fling moves to the next stop in its direction from the scroll position; otherwise the
     * nearest stop is taken.
     */
    private int targetStop(float velocity) {
        // The loops rely on the stop offsets rising with the index. Take stops at 0, 1000 and 2000
        // with x = 1300. A leftward fling gives stop 2, the first stop past x. A rightward fling
        // gives stop 1, the last stop before x. A slow release gives stop 1, since 300 < 700. With
        // no stops, 0 is returned.
        int x = getScrollX();
        int target = 0;
        for (int i = 0; i < mAdapter.getPageStopCount(); i++) {
            int offset = mAdapter.getPageStopPointOffset(i);
            if (velocity < -mMinimumVelocity) {
                target = i;
                if (offset > x) {
                    break;
                }
            } else if (velocity > mMinimumVelocity) {
                if (offset < x) {
                    target = i;
                }
            } else if (Math.abs(offset - x) < Math.abs(mAdapter.getPageStopPointOffset(target) - x)) {
                target = i;
            }
        }
        return target;
    }

    private void settleTo(int stop) {
        // The listener hears only of a new index, but the scroll still animates back when the stop
        // stays the same.
        if (stop != mCurrentStop) {
            mCurrentStop = stop;
            mListener.onPageSelected(this, stop);
        }
        mScroller.startScroll(getScrollX(), 0, mAdapter.getPageStopPointOffset(stop) - getScrollX(), 0);
        setScrollState(SCROLL_STATE_SETTLING);
        // The pending callback is removed first so that only one settle loop runs at a time.
        removeCallbacks(mSettle);
        postOnAnimation(mSettle);
    }

    private void setScrollState(int state) {
        if (mScrollState != state) {
            mScrollState = state;
            mListener.onPageScrollStateChanged(this, state);
        }
    }

    private void scrollToX(int x) {
        scrollTo(x, 0);
        int position = 0;
        int left = 0;
        // Widths are summed until x falls inside a page, and the last page takes any excess. With
        // widths 1080, 2160 and 1080 and x = 1500, this gives position 1 and 420 pixels.
        while (position < mAdapter.getPageCount() - 1 && left + mAdapter.getPageWidth(position) <= x) {
            left += mAdapter.getPageWidth(position++);
        }
        mListener.onPageScrolled(this, position, x - left);
        populate();
    }

    /** Instantiates the pages near the visible area and destroys the others. */
    private void populate() {
        int width = getClientWidth();
        if (width <= 0) {
            return;
        }
        // The window extends one client width beyond each side of the visible area. With a width
        // of 1080 and scrollX 2160, pages that overlap 1080 to 4320 are kept.
        int from = getScrollX() - width;
        int to = getScrollX() + 2 * width;
        int left = 0;
        for (int i = 0; i < mAdapter.getPageCount(); i++) {
            int pageWidth = mAdapter.getPageWidth(i);
            ItemInfo item = mItems.get(i);
            if (left < to && left + pageWidth > from) {
                if (item == null) {
                    item = new ItemInfo(mAdapter.instantiateItem(this, i));
                    mItems.put(i, item);
                }
                item.left = left;
                item.width = pageWidth;
            } else if (item != null) {
                mAdapter.destroyItem(this, i, item.object);
                mItems.remove(i);
            }
            left += pageWidth;
        }
        // Called once per pass, so the adapter can commit all the pages it added and removed
        // together.
        mAdapter.finishUpdate(this);
    }

    private ItemInfo infoForChild(View child) {
        // A linear search, because children and items are matched only through the adapter's
        // isViewFromObject.
        for (int i = 0; i < mItems.size(); i++) {
            if (mAdapter.isViewFromObject(child, mItems.valueAt(i).object)) {
                return mItems.valueAt(i);
            }
        }
        return null;
    }
}
