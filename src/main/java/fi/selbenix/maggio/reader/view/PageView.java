/*
 * Shows one page of an issue either as a rendered page image or, for interactive ad pages, as an
 * ad view that takes the image view's place. set binds a page model and orientation, registers
 * this view as a listener on that PageOrientation and, when the page or orientation changes, drops
 * every held bitmap and pending render. setImageSize, didAppear, updateImage and the processing
 * callbacks all lead to startRenderingImage, which asks the ImageRenderer for a thumbnail and/or
 * normal-size image; results arrive in onRenderImage, which retains accepted reference-counted
 * bitmaps and releases the ones they replace. Touch events forwarded from the spread view are
 * tracked to detect a single-finger tap on a link, which opens the link's URL.
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;

import fi.selbenix.ads.Ad;
import fi.selbenix.ads.AdView;
import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.model.ContentDataLink;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderer;
import fi.selbenix.maggio.reader.rendering.IntSize;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

@SuppressLint("ViewConstructor")
public class PageView extends ViewGroup implements PageOrientation.Listener, ImageRenderer.RenderListener {
    /**
     * Normal-size whole-page bitmap currently held; retained in onRenderImage and released when
     * replaced, detached, recycled, disposed or finalized.
     */
    private ReferenceCount<Bitmap> mBitmapHolder;
    /**
     * Thumbnail bitmap held apart from the normal one so didDisappear can switch the image view
     * back to it.
     */
    private ReferenceCount<Bitmap> mThumbnailBitmapHolder;
    /**
     * Pixel width of the last whole bitmap shown; set to -1 on a page or orientation change so any
     * arriving image counts as wider.
     */
    private int mCurrentImageWidth;
    private TilingImageView mImageView;
    private Issue.Orientation mSpreadOrientation;
    private Issue.Orientation mPageOrientation;
    private boolean mCanHandleLinkTap;
    private ImageRenderer mImageRenderer;
    /**
     * Purpose flags for the current request; ImagePurpose decides from them whether the request is
     * thumbnail-sized.
     */
    private int mImagePurpose;
    private IntSize mImageSize;
    /**
     * True once takeBitmap has shown a bitmap; cleared on rebinding and on detach, and most
     * re-render checks start from it.
     */
    private boolean mHasImage;
    /**
     * ACTION_DOWN event used as the origin when measuring how far a later move has travelled.
     */
    private MotionEvent mInitialSpreadViewTouchEvent;
    private int mMaxCanvasBitmapWidth;
    private int mMaxCanvasBitmapHeight;
    // Views.
    private AdView mAdView;
    private static long sInstanceCount = 0;
    private PageViewModel mPage;
    private IssueViewModel mIssue;
    private boolean mAppeared;
    private boolean mInteractive;
    private boolean mHandleLinks;
    private ArrayList<MraidWebViewWrapper> mWebViewWrappers;
    /**
     * Tile bitmaps retained in onRenderImage; they stay retained until clearImageViewTiles
     * releases all of them together.
     */
    private Set<ReferenceCount<Bitmap>> mTiles = new HashSet<>();

    /**
     * Set by dispose; onRenderImage drops every later result once it is true.
     */
    private boolean mDisposed = false;
    /**
     * Tracked by the attach/detach callbacks; results arriving while detached are dropped.
     */
    private boolean mAttachedToWindow = false;
    private final DisplayMetrics mDisplayMetrics;

    /**
     * Starts with a white background, meaning no bitmap yet, and adds the full-size image view as
     * the only child; the renderer is kept for both requests and cancellation.
     */
    public PageView(Context context, ImageRenderer imageRenderer) {
        super(context);
        updateBackgroundColor(false);

        mImageRenderer = imageRenderer;

        mImageView = new TilingImageView(context);
        mImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            mImageView.setBackgroundColor(0x88000000);
        }
        addView(mImageView);

        mDisplayMetrics = getResources().getDisplayMetrics();
    }


    /**
     * Last-resort release of bitmap references when the view is collected without detach, dispose
     * or recycle; super.finalize runs even if releasing throws.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            releaseAllBitmaps();
        } finally {
            super.finalize();
        }
    }

    // Large images are only shown for appeared pages before Jelly Bean.
    private static boolean showLargeImageOnlyWhenAppeared(){
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN);
    }

    public ArrayList<MraidWebViewWrapper> getWebViewWrappers(){
        return mWebViewWrappers;
    }
    public void setWebViewWrappers(ArrayList<MraidWebViewWrapper> listOfWebViews){
        mWebViewWrappers = listOfWebViews;
    }

    /**
     * Rebinds only when the page, page orientation or interactive flag differ, so a call that
     * differs only in orientationOnSpread changes nothing; must precede any call that renders,
     * because startRenderingImage reads mPage and mIssue.
     */
    public void set(PageViewModel page, Issue.Orientation pageOrientation, Issue.Orientation orientationOnSpread, boolean interactive) {
        if(mPage != page || mPageOrientation != pageOrientation
            || mInteractive != interactive) {
            // busted means the page object itself changed.
            boolean busted = mPage != page;

            // A new page or orientation makes the held image, tiles and queued renders
            // meaningless, so all are dropped and the background goes back to white.
            if(busted || mPageOrientation != pageOrientation) {
                clearImageViewImage();
                clearImageViewTiles(true);
                releaseBitmapHolder();
                releaseThumbnailBitmapHolder();
                mHasImage = false;
                mImageSize = null;
                mCurrentImageWidth = -1;
                updateBackgroundColor(false);
                if (Log.isDebug()) {
                    Log.debug("size changed, cancelling jobs on renderer: " + mImageRenderer);
                }
                if (mImageRenderer != null) {
                    mImageRenderer.cancelRenderings(this);
                }
            }

            // The ad view also goes when the new page is not an ad page; for the same ad page with
            // only the interactive flag changed, an existing ad view is kept.
            busted = busted || !page.isAdPage();
            if (busted) {
                removeAdView();
            }

            mInteractive = interactive;

            // Stop listening to the previous orientation.
            if(mPage != null) clearThumbnailProcessingListening();

            // The previous orientation listener has already been removed above, because
            // clearThumbnailProcessingListening reads mPage and mPageOrientation before they are
            // overwritten here.
            mPage = page;
            mIssue = page.getIssue();
            mPageOrientation = pageOrientation;
            mSpreadOrientation = orientationOnSpread;

            // Listen to the orientation.
            mPage.getPageOrientation(mPageOrientation).addListener(this);

            // Add ad view for interactive ad pages.
            if (mPage.isAdPage() && mInteractive && mAdView == null) {
                // Created only when no ad view exists yet, so rebinding the same ad page does not
                // stack ad views.
                createAdView();
            }

            // See if we need to listen for links.
            mHandleLinks = mInteractive && mPage.getPageOrientation(mPageOrientation).getLinks() != null && mPage.getPageOrientation(mPageOrientation).getLinks().size() > 0;
        }
    }

    private void clearImageViewImage() {
        mImageView.setImageDrawable(null);
    }

    /**
     * The image view is removed because an ad page shows only the ad. If no ad is found, the image
     * view stays and shows the page's placeholder or thumbnail.
     */
    private void createAdView() {
        // A page with an ad ID is looked up through the ad manager first; the slot ad flight is
        // used only when there is no ad ID.
        AdView adView = null;

        AdView.Listener adViewListener = new AdView.Listener() {
            @Override
            public void onAdLoaded(Ad ad) {
                Log.debug("AdView for page '" + PageView.this.mPage + "' loaded ad.");
            }
        };

        if(mPage.getAdID() != null){
            Ad ad = Maggio.getInstance().getAdManager().getAd(mPage.getAdID(), mPage.getIssue().getAdsContainerPath());
            if(ad != null) {
                adView = new AdView(getContext());
                adView.configure(ad, adViewListener);
            }
        } else if(mPage.getSlotAdFlight() != null){
            adView = new AdView(getContext());
            adView.configure(mPage.getSlotAdFlight(), adViewListener);
        }

        if (adView != null) {
            removeView(mImageView);
            mAdView = adView;
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            boolean addedInLayout = false;
            // isInLayout exists only from JELLY_BEAN_MR2; during a layout pass addViewInLayout
            // adds the child without requesting another layout, otherwise the normal addView path
            // runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && isInLayout()) {
                addViewInLayout(mAdView, -1, params);
                addedInLayout = true;
            }
            if (!addedInLayout) {
                mAdView.setLayoutParams(params);
                addView(mAdView);
            }
        }
    }

    public PageViewModel getPage(){
        return mPage;
    }

    public Issue.Orientation getPageOrientation(){
        return mPageOrientation;
    }
    public Issue.Orientation getSpreadOrientation(){
        return mSpreadOrientation;
    }

    public boolean handlesLinks(){
        return mHandleLinks;
    }

    /**
     * Must run on the main thread; cancels and drops the renderer, releases both whole-image
     * bitmaps, removes any ad view and stops listening to the page orientation.
     */
    public void recycle() {
        Log.verbose(this.toString());
        Assertions.assertMainThread();
        if(mImageRenderer != null) {
            mImageRenderer.cancelRenderings(this);
            mImageRenderer = null;
        }
        releaseBitmapHolder();
        releaseThumbnailBitmapHolder();
        removeAdView();
        if(mImageView != null) clearImageViewImage();
        clearThumbnailProcessingListening();
    }

    public void setImageSize(int width, int height, int purpose) {
        setImageSize(new IntSize(width, height), purpose);
    }

    /**
     * Restarts rendering when size or purpose change or nothing is shown yet; repeating the same
     * 800x600 size and purpose while an image is shown does nothing. The debug line logs the
     * purpose from before the update.
     */
    public void setImageSize(IntSize imageSize, int purpose) {
        if (Log.isDebug()) {
            Log.debug("setImageSize: " + imageSize + ", imagePurpose: " + ImagePurpose.toString(mImagePurpose));
        }
        if (mImageSize == null || !mImageSize.equals(imageSize) || mImagePurpose != purpose || mHasImage == false) {
            mImageRenderer.cancelRenderings(this);
            mImagePurpose = purpose;
            mImageSize = imageSize;
            startRenderingImage();
        }
    }

    public IntSize getImageSize() {
        return mImageSize;
    }

    /**
     * Sized from the spread orientation rather than the page orientation; the assertions require
     * set to have run first.
     */
    public Size optimalThumbnailSize() {
        Assertions.assertTrue(mSpreadOrientation.isValid());
        Assertions.assertTrue(getPage() != null);
        return getPage().thumbnailSizeForSpreadOrientation(getSpreadOrientation());
    }

    @Override
    public void onPageOrientationThumbnailsProcessed(PageOrientation pageOrientation) {
        if (mPage != null && mPageOrientation != null) {
            PageOrientation localPageOrientation = mPage.getPageOrientation(mPageOrientation);
            if(pageOrientation == localPageOrientation) {
                if(ImagePurpose.isSizeThumbnail(mImagePurpose) && !mHasImage) {
                    startRenderingImage();
                }
            }
        }
    }

    /**
     * Hands the canvas to the shared MaggioGlobals.CANVAS before the normal drawing.
     */
    protected void onDraw(Canvas canvas) {
        MaggioGlobals.CANVAS.init(canvas);
        super.onDraw(canvas);
    }

    @Override
    public void onPageOrientationLargeImageProcessed(PageOrientation pageOrientation) {
        if (mPage != null && mPageOrientation != null) {
            PageOrientation localPageOrientation = mPage.getPageOrientation(mPageOrientation);
            if(pageOrientation == localPageOrientation) {
                // Re-renders when nothing is shown or the shown image is narrower than requested,
                // e.g. a 400-wide thumbnail on screen with a 1200-wide target.
                if(!mHasImage || mCurrentImageWidth < mImageSize.width) {
                    startRenderingImage();
                }
            }
        }
    }

    /**
     * Renders only when nothing is shown but a target size is already known.
     */
    void updateImage() {
        if (!mHasImage && mImageSize != null) {
            startRenderingImage();
        }
    }

    /**
     * Releases bitmaps and removes the ad view but leaves renderer cancellation and listener
     * removal to recycle; mDisposed makes onRenderImage ignore results that still arrive.
     */
    public void dispose() {
        Log.verbose(this.toString());
        releaseAllBitmaps();
        removeAdView();
        mDisposed = true;
    }

    /**
     * Tiles are cleared without invalidation, as this also runs from finalize and detach.
     */
    private void releaseAllBitmaps() {
        if(mImageView != null) clearImageViewTiles(false);
        releaseBitmapHolder();
        releaseThumbnailBitmapHolder();
    }
    /**
     * Nulling after release makes a repeated call a no-op, so the several release paths can
     * overlap.
     */
    private void releaseBitmapHolder() {
        if(mBitmapHolder != null) {
            Log.verbose("Releasing bitmap holder "+mBitmapHolder.getObject().toString()+", "+toString());
            mBitmapHolder.release();
            mBitmapHolder = null;
        }
    }
    private void releaseThumbnailBitmapHolder() {
        if(mThumbnailBitmapHolder != null) {
            Log.verbose("Releasing thumbnail bitmap holder "+mThumbnailBitmapHolder.getObject().toString()+", "+toString());
            mThumbnailBitmapHolder.release();
            mThumbnailBitmapHolder = null;
        }
    }
    /**
     * Only the first call after a disappearance acts; rendering restarts because on older
     * platforms large images wait for appearance. mPage must be set.
     */
    public void didAppear() {
        if(!mAppeared) {
            mAppeared = true;

            if(mAdView != null) mAdView.didAppear();
            Log.debug("APPEARANCE: PageView with page index "+ mPage.getIndexInIssue() +" did appear, '"+this+"'.");
            startRenderingImage();
        }
    }

    public void didDisappear() {
        if(mAppeared) {
            mAppeared = false;
            Log.debug("APPEARANCE: PageView with page index "+mPage.getIndexInIssue()+" did disappear, '"+this+"'.");
            if(mAdView != null) mAdView.didDisappear();
            // On older platforms the view falls back to the held thumbnail; mBitmapHolder stays
            // retained until the next accepted image or a release path.
            if (showLargeImageOnlyWhenAppeared()) {
                if(mThumbnailBitmapHolder != null) {
                    takeBitmap(mThumbnailBitmapHolder, null);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;

        clearImageViewImage();

        Log.verbose(this.toString());
        releaseAllBitmaps();
        mHasImage = false;
    }

    /**
     * DOWN records the origin and allows a tap only for one pointer; a second pointer, a move of
     * more than 10 pixels on either axis, or CANCEL disqualifies it; UP hit-tests the page's
     * links.
     */
    public void onSpreadViewTouchEvent(MotionEvent event) {
        // Reset. Forget about Links if multiple fingers touch the screen.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mInitialSpreadViewTouchEvent = event;

            // Set tappable.
            mCanHandleLinkTap = event.getPointerCount() <= 1;

        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            if (event.getPointerCount() > 1) mCanHandleLinkTap = false;

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The flag stays set only for small moves.
            if(mCanHandleLinkTap) mCanHandleLinkTap = isLinkTapStillValidAfterMove(event, mInitialSpreadViewTouchEvent);

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mInitialSpreadViewTouchEvent = null;

            if (mCanHandleLinkTap) {
                // Check links.
                PageOrientation pageOrientationInfo = mPage.getPageOrientation(mPageOrientation);
                List<ContentDataLink> links = pageOrientationInfo.getLinks();
                if (links != null) {
                    Size pageSize = pageOrientationInfo.getPageSize();
                    // Maps page-space link rectangles to view pixels by width alone; a 1080-wide
                    // view showing a 540-wide page gives 2, so a link at left 100 starts at pixel
                    // 200.
                    float scaleFactor = getWidth() / pageSize.width;

                    // Search from an end -> touch 'on' top of page is resolved first.
                    ListIterator<ContentDataLink> listIterator = links.listIterator(links.size());
                    // Walking from the end resolves later links first, and the break means one tap
                    // opens at most one link.
                    while (listIterator.hasPrevious()) {
                        ContentDataLink link = listIterator.previous();

                        RectF area = link.getArea();
                        float left = area.left * scaleFactor;
                        float top = area.top * scaleFactor;
                        float right = area.right * scaleFactor;
                        float bottom = area.bottom * scaleFactor;
                        float x0 = event.getX();
                        float y0 = event.getY();

                        // Edges are inclusive, so a touch exactly on a link's border counts as a
                        // hit.
                        if (left <= x0 && x0 <= right && top <= y0 && y0 <= bottom) {
                            openLink(link);
                            break;
                        }
                    }
                }
            }
        } else if(event.getAction() == MotionEvent.ACTION_CANCEL){
            mInitialSpreadViewTouchEvent = null;
            mCanHandleLinkTap = false;
        }
    }

    private void openLink(ContentDataLink link){
        Log.info("Hit link '"+link+"'.");

        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the view's context is not an
        // Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getURL().toString()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * The ad is told it disappeared and disposed before removal; the image view goes back at index
     * 0, the place it had before createAdView removed it.
     */
    private void removeAdView() {
        if (mAdView != null) {
            mAdView.didDisappear();
            mAdView.dispose();
            removeView(mAdView);
            mAdView = null;
            addView(mImageView, 0);
        }
    }

    // Returns true while the tap is still valid, i.e. the move stayed within a small 'jiggle'.
    private boolean isLinkTapStillValidAfterMove(MotionEvent moveEvent, MotionEvent initialEvent){
        // Distances are raw event coordinates, so dx 8 and dy 12 invalidate the tap while exactly
        // 10 on both axes keeps it.
        final float maxDistance = 10;
        boolean tapStillValid = false;
        if(initialEvent != null){
            float dx = Math.abs(initialEvent.getX() - moveEvent.getX());
            float dy = Math.abs(initialEvent.getY() - moveEvent.getY());
            tapStillValid = !(dx > maxDistance || dy > maxDistance);
        }
        return tapStillValid;
    }


    /**
     * Takes the spec sizes whatever the mode and forces both children to exactly that size.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
        if(mImageView != null) mImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        if(mAdView != null) mAdView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Both children fill the whole bounds; only one is attached at a time.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (mImageView != null) mImageView.layout(0, 0, width, height);
        if (mAdView != null) mAdView.layout(0, 0, width, height);
    }

    /**
     * Renderer callback. Results are dropped when there is no issue or bitmap, or when the view is
     * disposed or detached; otherwise the holder is retained first and every later branch either
     * keeps that reference or releases it.
     */
    public void onRenderImage(PageOrientation pageOrientation, int width, int height, ReferenceCount<Bitmap> bitmapHolder, int imagePurpose, boolean isFromCache, Rect tileRect) {
        if (mIssue == null || bitmapHolder == null) {
            Log.error("no issue or bitmap null, skipping, mIssue: " + mIssue);
        } else {
            if(mDisposed) {
                Log.debug("View has been disposed: " + this.toString());
            } else if(!mAttachedToWindow){
                Log.debug("View isn't attached to window, ignoring: " + this.toString());
            } else {
                bitmapHolder.retain();
                Log.verbose("Retain image "+bitmapHolder.getObject().toString()+", "+toString());
                Bitmap bitmap = bitmapHolder.getObject();
                if (Log.isDebug()) {
                    Log.debug("onRenderImage, , pageIndex: " + pageOrientation.getPage().getIndexInIssue() + ", rect: " + tileRect + ", imagePurpose: " + ImagePurpose.toString(imagePurpose) + ", width: " + width + ", height: " + height + ", bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", isFromCache: " + isFromCache);
                }

                // Guards against results requested for an earlier binding by comparing the
                // underlying page and the orientation.
                if(pageOrientation.getPage() == getPage().getPage() && pageOrientation.getOrientation() == mPageOrientation) {
                    // A tile result records the full image size and stays retained in mTiles until
                    // clearImageViewTiles.
                    if (tileRect != null) {
                        mImageView.setFullSize(width, height);
                        mImageView.addTile(tileRect, bitmap, true);
                        mTiles.add(bitmapHolder);
                    } else {
                        int currentImageWidth = bitmap.getWidth();
                        int currentImageHeight = bitmap.getHeight();

                        // Check expected image size.
                        if (mHasImage && (mCurrentImageWidth >= currentImageWidth) && !mImageSize.equals(currentImageWidth, currentImageHeight)) {
                            if (Log.isDebug()) {
                                Log.warn("image received not of expected size, not using this image, pageIndex: " + mPage.getIndexInIssue() + ", mCurrentImageWidth: " + mCurrentImageWidth + ", mImageSize: " + mImageSize + ", new size: " + currentImageWidth + "x" + currentImageHeight);
                            }
                            bitmapHolder.release();
                        } else {
                            boolean currentImageIsThumbnail = ImagePurpose.isSizeThumbnail(mImagePurpose);
                            boolean newBitmapIsThumbnail = ImagePurpose.isSizeThumbnail(imagePurpose);

                            // Two normal-size images on an unappeared page on an older platform:
                            // the new one is released instead of shown.
                            if (!(currentImageIsThumbnail || newBitmapIsThumbnail) && (!mAppeared && showLargeImageOnlyWhenAppeared())) {
                                Log.debug("not using this image, 'not appeared'");
                                Log.verbose("Releasing because not appeared "+this.toString());
                                bitmapHolder.release();
                            } else {
                                // The previous normal-size holder is released either way, so an
                                // accepted thumbnail also replaces a larger image.
                                releaseBitmapHolder();
                                if (newBitmapIsThumbnail) {
                                    releaseThumbnailBitmapHolder();
                                    mThumbnailBitmapHolder = bitmapHolder;
                                } else {
                                    mBitmapHolder = bitmapHolder;
                                }
                                takeBitmap(bitmapHolder, null);
                                // A whole image supersedes any tiles, whose references are
                                // released here.
                                clearImageViewTiles(true);
                            }
                        }
                    }
                } else {
                    Log.verbose("Not using image: "+this.toString());
                    bitmapHolder.release();
                    if(Log.isDebug()) {
                        Log.debug("page or orientation changed, not using this image");
                    }
                }

            }
        }
    }

    /**
     * Clears the image view's tiles, then releases each reference this view retained for them.
     */
    private void clearImageViewTiles(boolean invalidate) {
        mImageView.clearTiles(invalidate);
        for(ReferenceCount<Bitmap> ref : mTiles) {
            ref.release();
        }
        mTiles.clear();
    }

    /**
     * Records the shown width and marks an image as present, then switches the background to
     * black.
     */
    private void takeBitmap(final ReferenceCount<Bitmap> bitmapHolder, final Rect rect) {
        Bitmap bitmap = bitmapHolder.getObject();
        mCurrentImageWidth = bitmap.getWidth();
        mHasImage = true;

        if(rect == null) {

            mImageView.setImageBitmap(bitmap);
        } else {
            mTiles.add(bitmapHolder);
            mImageView.addTile(rect, bitmap, true);
        }
        updateBackgroundColor(true);
    }


    /**
     * Looks up the orientation through the issue by page index; requires set first, and does
     * nothing until a target size is known.
     */
    private void startRenderingImage() {
        PageOrientation pageOrientation = mIssue.getPage(mPage.getIndexInIssue()).getPageOrientation(mPageOrientation);

        if (mImageSize != null) {
            boolean isThumbnail = ImagePurpose.isSizeThumbnail(mImagePurpose);
            // An ad ID marks a persistent ad page and a slot ad flight marks a slot ad page.
            boolean isPersistentPage = mPage.getAdID() != null;
            boolean isSlotAdPage = mPage.getSlotAdFlight() != null;
            renderThumbnailIfNeeded(pageOrientation, isThumbnail, isPersistentPage, isSlotAdPage);
            renderPageIfNeeded(pageOrientation, isThumbnail, isPersistentPage || isSlotAdPage);
        }
    }

    /**
     * For non-thumbnail requests, a thumbnail is only a placeholder until the first image arrives.
     */
    private void renderThumbnailIfNeeded(PageOrientation pageOrientation, boolean isThumbnail, boolean isPersistentPage, boolean isSlotAdPage) {
        // A thumbnail-purpose request renders here only for persistent ad pages that are not slot
        // ad pages; a normal request gets a thumbnail placeholder only while nothing is shown and
        // thumbnails are processed.
        boolean shouldRenderThumbnail = (isThumbnail && isPersistentPage && !isSlotAdPage) ||
                                                                    (!isThumbnail && !mHasImage && pageOrientation.areThumbnailsProcessed());

        if (shouldRenderThumbnail) {
            Log.debug("render thumbnail size image for pageIndex: "+mPage.getIndexInIssue());

            IntSize thumbnailSize = optimalThumbnailSize().getIntSize();
            mImageRenderer.renderImage(this, pageOrientation, thumbnailSize, ImagePurpose.withSizeThumbnail(mImagePurpose));
        }
    }

    private void renderPageIfNeeded(PageOrientation pageOrientation, boolean isThumbnail, boolean isAdPage) {
        // No normal-size render for any ad page; thumbnail-purpose requests wait for processed
        // thumbnails, others for the processed large image and, on older platforms, appearance.
        // The processing callbacks call back here once work finishes.
        boolean pageAppeared = mAppeared || !showLargeImageOnlyWhenAppeared();
        boolean largeImageProcessed = !isThumbnail && pageOrientation.isLargeImageProcessed() && pageAppeared;
        boolean thumbnailsProcessed = isThumbnail && pageOrientation.areThumbnailsProcessed();
        boolean shouldRenderNormalSize = !isAdPage && (thumbnailsProcessed || largeImageProcessed);


        if(shouldRenderNormalSize) {
            Log.debug("render normal size image for pageIndex: "+mPage.getIndexInIssue());
            mImageRenderer.renderImage(this, pageOrientation, mImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
        }
    }

    /**
     * White while no bitmap is shown, black once one is.
     */
    private void updateBackgroundColor(boolean hasBitmap){
        if(hasBitmap) {
            setBackgroundColor(Color.BLACK);
        } else {
            setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Must run before mPage or mPageOrientation change, or the old orientation keeps this view as
     * a listener.
     */
    private void clearThumbnailProcessingListening(){
        if (mPage != null && mPageOrientation != null) {
            mPage.getPageOrientation(mPageOrientation).removeListener(this);
        }
    }
}
