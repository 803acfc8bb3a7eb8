package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderer;
import fi.selbenix.maggio.reader.util.ImagePurpose;

import java.util.List;

/**
 * Shows one spread: the zoomed child lays out a PageView for each page of the spread at the frame
 * the spread model gives for the view size. While zoomed the layout is kept, so when the pager
 * narrows a zoomed two-page spread to one stop, its pages can be panned across. Page images are
 * asked for at the size they are shown, zoom included, and touches are passed on to the pages for
 * their links.
 */
@SuppressLint("ViewConstructor")
public class SpreadView extends ZoomView {
    private static final int IMAGE_PURPOSE = ImagePurpose.withSizeNormal(ImagePurpose.FLAG_TARGET_PAGE);

    private final SpreadViewModel mSpread;
    private final PageView[] mPageViews;
    private final Rect[] mPageFrames;
    private final ViewGroup mPagesLayout;
    /**
     * INVALID until setLayout is called; until then onMeasure leaves every frame empty.
     */
    private Issue.Orientation mOrientation = Issue.Orientation.INVALID;
    private boolean mForceOnePageLayout;
    private int mLayoutWidth;
    private int mLayoutHeight;

    public SpreadView(Context context, ImageRenderer imageRenderer, SpreadViewModel spread) {
        super(context);
        mSpread = spread;
        mPageViews = new PageView[spread.getPageCount()];
        mPageFrames = new Rect[mPageViews.length];
        // Pages go to the frames worked out in onMeasure, not to this layout's own bounds.
        mPagesLayout = new ViewGroup(context) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                for (int i = 0; i < mPageViews.length; i++) {
                    Rect frame = mPageFrames[i];
                    mPageViews[i].layout(frame.left, frame.top, frame.right, frame.bottom);
                }
            }
        };
        addView(mPagesLayout);
        for (int i = 0; i < mPageViews.length; i++) {
            mPageViews[i] = new PageView(context, imageRenderer);
            mPageFrames[i] = new Rect();
            mPagesLayout.addView(mPageViews[i]);
        }
        // The pages layout is the view that is scaled and panned; this view keeps its own size.
        setZoomedView(mPagesLayout);

        Issue issue = spread.getFirstPage().getPage().getIssue();
        // An issue without zooming gets a maximum zoom of 1.
        setMaxZoom(issue.isSupportsZooming() ? issue.getMaximumZoomFactor() : 1f);
    }

    public SpreadViewModel getSpread() {
        return mSpread;
    }

    /**
     * Binds the pages in the orientation of the spread, or in the one the spread forces on its
     * pages. With forceOnePageLayout a lone page is centred instead of kept on its side.
     */
    public void setLayout(Issue.Orientation orientation, boolean forceOnePageLayout) {
        mOrientation = orientation;
        mForceOnePageLayout = forceOnePageLayout;
        // A forced page orientation applies only to the pages; the spread's frames still use the
        // given orientation.
        Issue.Orientation pageOrientation = mSpread.hasForcedPageOrientation() ? mSpread.getForcedPageOrientation() : orientation;
        List<PageViewModel> pages = mSpread.getPages();
        for (int i = 0; i < mPageViews.length; i++) {
            mPageViews[i].set(pages.get(i), pageOrientation, orientation, true);
        }
        mPagesLayout.requestLayout();
    }

    /** @return The page view whose centre is nearest to the centre of this view. */
    public PageView getCentermostPageView() {
        // Distances are compared with a strict <, so on a tie the earlier page wins.
        PageView centermost = mPageViews[0];
        float nearest = Float.MAX_VALUE;
        for (PageView pageView : mPageViews) {
            // The page centre in this view's coordinates, with the pages layout's translation and
            // scale applied.
            float centerX = mPagesLayout.getTranslationX() + (pageView.getLeft() + pageView.getWidth() / 2f) * mPagesLayout.getScaleX();
            float distance = Math.abs(centerX - getWidth() / 2f);
            if (distance < nearest) {
                nearest = distance;
                centermost = pageView;
            }
        }
        return centermost;
    }

    public void didAppear() {
        for (PageView pageView : mPageViews) {
            pageView.didAppear();
        }
    }

    public void didDisappear() {
        for (PageView pageView : mPageViews) {
            pageView.didDisappear();
        }
    }

    public void recycle() {
        for (PageView pageView : mPageViews) {
            pageView.recycle();
        }
    }

    public void dispose() {
        for (PageView pageView : mPageViews) {
            pageView.dispose();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching released the page images, so a view attached again renders them anew.
        for (PageView pageView : mPageViews) {
            pageView.updateImage();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Frames are recomputed only when not zoomed, and never for a zero size. While zoomed, the
        // last unzoomed frames and layout size are kept.
        if (!isZoomed() && mOrientation.isValid() && width > 0 && height > 0) {
            mLayoutWidth = width;
            mLayoutHeight = height;
            Size size = new Size(width, height);
            Rect content = new Rect();
            List<PageViewModel> pages = mSpread.getPages();
            for (int i = 0; i < mPageViews.length; i++) {
                mPageFrames[i].set(mSpread.frameForPage(pages.get(i), size, mOrientation, !mForceOnePageLayout, mForceOnePageLayout, true, false));
                // The union of the frames is the content that zooming and panning are bounded by.
                content.union(mPageFrames[i]);
            }
            setContentRect(content);
        }
        // Runs after setContentRect, so the zoom code sees the new content.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < mPageViews.length; i++) {
            // Pages are measured exactly at their frames, which while zoomed may belong to an
            // earlier size.
            mPageViews[i].measure(MeasureSpec.makeMeasureSpec(mPageFrames[i].width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mPageFrames[i].height(), MeasureSpec.EXACTLY));
        }
        // Measured at the last unzoomed size rather than this view's size, so the pages keep their
        // layout when the view is narrowed.
        mPagesLayout.measure(MeasureSpec.makeMeasureSpec(mLayoutWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mLayoutHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mPagesLayout.layout(0, 0, mLayoutWidth, mLayoutHeight);
        // Called after layout because the image sizes come from the frames.
        updateImageSizes();
    }

    @Override
    protected void onZoomed() {
        updateImageSizes();
    }

    @Override
    protected void onZoomingEnded() {
        updateImageSizes();
    }

    /**
     * Page coordinates of each touch go to the pages that have links; a touch that falls off a page
     * cancels that page's tap, so only touches on a page open its links.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float[] point = new float[2];
        for (PageView pageView : mPageViews) {
            if (pageView.handlesLinks() && convertFromParentViewToChild(this, pageView, event.getX(), event.getY(), point, false)) {
                // A copy, since the page keeps the down event while the framework reuses this one.
                MotionEvent pageEvent = MotionEvent.obtain(event);
                pageEvent.setLocation(point[0], point[1]);
                // A point outside the page's bounds turns the copy into a cancel.
                if (point[0] < 0 || point[1] < 0 || point[0] >= pageView.getWidth() || point[1] >= pageView.getHeight()) {
                    pageEvent.setAction(MotionEvent.ACTION_CANCEL);
                }
                pageView.onSpreadViewTouchEvent(pageEvent);
            }
        }
        // The pages see the touch as well; the zoom handling still gets the event.
        return super.dispatchTouchEvent(event);
    }

    private void updateImageSizes() {
        // A zoom below 1 counts as 1, so an image is never asked for smaller than its frame. A
        // 500x700 frame at zoom 2.5 asks for 1250x1750.
        float zoom = Math.max(1f, getCurrentZoom());
        for (int i = 0; i < mPageViews.length; i++) {
            Rect frame = mPageFrames[i];
            // Frames stay empty until the first measure with a valid orientation.
            if (!frame.isEmpty()) {
                mPageViews[i].setImageSize(Math.round(frame.width() * zoom), Math.round(frame.height() * zoom), IMAGE_PURPOSE);
            }
        }
    }
}
