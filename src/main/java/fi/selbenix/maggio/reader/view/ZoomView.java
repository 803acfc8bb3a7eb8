/*
 * Scales and pans one designated child, the zoomed view, plus any registered auxiliary views, in
 * response to pinch, drag, fling and double tap, by writing scale and translation into those views
 * with a top-left pivot. Each touch event goes through ZoomViewOnTouchListener into a
 * ScaleGestureDetector and a GestureDetector, whose handlers update mCurrentScale and
 * mCurrentTranslateX/Y; updateContentTransform then pushes those values to the views, clamped by
 * constrainTranslation so the content rectangle stays inside the view or centred. The Zoom and
 * Fling runnables animate across frames, and mZoom and mFling each hold the one instance allowed
 * to keep running. Subclass hooks and a weakly held listener hear when zooming begins, pans,
 * settles and ends. Static helpers map points between ancestor and descendant coordinate systems,
 * so a focus point can be kept while listeners change layout.
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.OverScroller;

import fi.selbenix.richiekit.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressWarnings("unused")
public abstract class ZoomView extends ViewGroup {
    /**
     * Incremented by resetZoom and copied by ScaleListener in onScaleBegin; once the copy is
     * older, the rest of that pinch is ignored, so a reset during a gesture is not undone by its
     * remaining events.
     */
    private int mZoomGeneration = 0;

    /**
     * Pinches may overshoot the zoom limits by these factors before scaleWithFocus rejects a step;
     * onScaleEnd then animates back inside. With the defaults min 1 and max 3, the overshoot
     * bounds are 0.75 and 3.75.
     */
    private static final float SUPER_MIN_MULTIPLIER = .75f;
    private static final float SUPER_MAX_MULTIPLIER = 1.25f;

    /**
     * Allocates scratch objects and returns the topmost leaf under the point, or the deepest
     * ViewGroup that contains it. The recursive step calls back into this method, so each level of
     * nesting gets its own scratch objects.
     */
    static View findDeepestChild(ViewGroup parent, float targetX, float targetY) {
        Rect tmpChildRect = new Rect();
        float[] tmpTransformPoint = new float[2];
        Matrix tmpInverseMatrix = new Matrix();

        return findDeepestChildRecursive(parent, targetX, targetY, tmpChildRect, tmpTransformPoint,
                tmpInverseMatrix);
    }

    static View findDeepestChildRecursive(ViewGroup parent, float targetX, float targetY,
                                          Rect tmpChildRect, float[] tmpTransformPoint, Matrix tmpInverseMatrix) {
        // targetX/Y are in the parent's frame; adding its scroll moves them into the scrolled
        // content space that the children's hit rects use.
        float localX = targetX + parent.getScrollX();
        float localY = targetY + parent.getScrollY();

        // Assume that later added children are rendered on top so search from back of array
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            // Children that are not visible are skipped unless an animation is attached, because
            // an animating child can still be on screen.
            if (child.getVisibility() != View.VISIBLE && child.getAnimation() == null) continue;
            child.getHitRect(tmpChildRect);
            // The point is truncated to whole pixels before the test, so 10.9 is tested as 10.
            if (!tmpChildRect.contains((int) localX, (int) localY)) continue;
            // Only the first (topmost) child containing the point is used; if it is a ViewGroup
            // the search goes into it and never falls back to siblings below it.
            if (child instanceof ViewGroup) {
                // Coordinates relative to the child
                float childX = localX - child.getLeft();
                float childY = localY - child.getTop();

                // Convert coordinates to child's inverted matrix
                Matrix matrix = child.getMatrix();
                // The child's matrix maps its local coordinates to offsets from its left/top, so
                // the inverse turns the offset back into local coordinates; a child scaled 2x
                // about pivot 0 maps offset 100 to local 50.
                if (!matrix.isIdentity()) {
                    if (matrix.invert(tmpInverseMatrix)) {
                        tmpTransformPoint[0] = childX;
                        tmpTransformPoint[1] = childY;
                        tmpInverseMatrix.mapPoints(tmpTransformPoint);
                        childX = tmpTransformPoint[0];
                        childY = tmpTransformPoint[1];
                    } else {
                        // A singular matrix, for example scale 0, cannot be inverted; the point
                        // then stays untransformed for this level.
                        Log.error("Cannot invert matrix '" + matrix + "' for view '" + child + "'.");
                    }
                }

                return findDeepestChild((ViewGroup) child, childX, childY);
            } else {
                return child;
            }
        }
        // No child contains the point, so the parent itself is the deepest view.
        return parent;
    }

    /**
     * Convert coordinates that are relative to a child view to the coordinate system of an ancestor
     * view.
     *
     * @param child  The child view.
     * @param x      The x-coordinate that is relative to <code>child</code>.
     * @param y      The y-coordinate that is relative to <code>child</code>.
     * @param result An array of size 2 for the result data.
     * @return The ancestor view that is a parent of <code>child</code> and the coordinate system of
     * which the <code>child</code> coordinates were converted to.
     */
    static View convertPointFromChildView(View child, float x, float y, float[] result) {
        // Walks up while the parent is a View, applying each view's matrix and then its offset in
        // its parent minus its scroll. The loop stops at the topmost View, which is returned and
        // whose frame the result is expressed in.
        ViewParent parent;
        View currentView = child;
        float currentX = x;
        float currentY = y;
        float[] tmpTransformPoint = new float[2];

        while ((parent = currentView.getParent()) != null && parent instanceof View) {
            // Scale coordinates
            Matrix matrix = currentView.getMatrix();
            tmpTransformPoint[0] = currentX;
            tmpTransformPoint[1] = currentY;
            matrix.mapPoints(tmpTransformPoint);
            currentX = tmpTransformPoint[0];
            currentY = tmpTransformPoint[1];

            // Translate coordinates
            currentX = currentX + currentView.getLeft() - currentView.getScrollX();
            currentY = currentY + currentView.getTop() - currentView.getScrollY();

            currentView = (View) parent;
        }

        // The top view's own scroll is removed so the result is in that view's frame;
        // convertFromParentViewToChild adds the root scroll back, making the two helpers a round
        // trip.
        currentX = currentX - currentView.getScrollX();
        currentY = currentY - currentView.getScrollY();

        // Save result
        result[0] = currentX;
        result[1] = currentY;

        return currentView;
    }

    /**
     * Convert coordinates that are relative to a given root view to the coordinates of a view in
     * the descendant hierarchy of the given root.
     *
     * @param rootView                  The view whose coordinates the given x and y are from.
     * @param view                      The descendant view whose coordinate system the result should
     *                                  be converted to.
     * @param x                         The x-coordinate relative to the given root view.
     * @param y                         The y-coordinate relative to the given root view.
     * @param result                    An array for the resulting coordinates. Must be of length >= 2.
     * @param ignoreScrollForTargetView If true the scroll position of the descendant view is ignored.
     * @return Whether the resulting coordinates were successfully computed.
     */
    static boolean convertFromParentViewToChild(View rootView, View view, float x, float y,
                                                float[] result, boolean ignoreScrollForTargetView) {
        // Passing the root itself as view returns false, because only the parents of view, never
        // view itself, are compared with rootView.
        ViewParent parent;
        ArrayList<View> records = new ArrayList<>();
        View currentView = view;
        boolean foundOwnParent = false;

        // Traverse up view hierarchy (I.e. 'towards ancestors')
        while (true) {
            // Added before the parent check, so records ends with the direct child of rootView and
            // starts with view.
            records.add(currentView);
            parent = currentView.getParent();
            if (parent == null) {
                break;
            }
            if (parent instanceof View) {
                if (parent == rootView) {
                    foundOwnParent = true;
                    break;
                }
                currentView = (View) parent;
            } else {
                break;
            }
        }

        // On failure the result array keeps its previous contents.
        if (!foundOwnParent) {
            Log.error("Given treeRootView '" + rootView + "' not in view hierarchy '" + records + "'.");
            return false;
        } else {
            // Start by adding scroll of the root view
            float currentX = x + rootView.getScrollX();
            float currentY = y + rootView.getScrollY();

            // Go through found view hierarchy in reverse (I.e. 'towards descendant')
            float[] tmpTransformPoint = new float[2];
            Matrix tmpMatrix = new Matrix();
            // Walks from the root's direct child down to view, so each step works in the frame
            // produced by the step above.
            for (int i = records.size() - 1; i >= 0; i--) {
                View record = records.get(i);

                // Subtract location relative to parent and add children scroll
                float scrollX;
                float scrollY;
                // Without the target's scroll the result is in the target's own frame, as a touch
                // event delivered to it carries coordinates, rather than in its scrolled content.
                if (record == view && ignoreScrollForTargetView) {
                    scrollX = 0;
                    scrollY = 0;
                } else {
                    scrollX = record.getScrollX();
                    scrollY = record.getScrollY();
                }
                currentX = currentX - record.getLeft() + scrollX;
                currentY = currentY - record.getTop() + scrollY;

                // Convert coordinates to child's inverted matrix
                Matrix matrix = record.getMatrix();
                // When a matrix cannot be inverted the point is left untransformed for that level
                // and the walk continues.
                if (!matrix.isIdentity()) {
                    if (matrix.invert(tmpMatrix)) {
                        tmpTransformPoint[0] = currentX;
                        tmpTransformPoint[1] = currentY;
                        tmpMatrix.mapPoints(tmpTransformPoint);
                        currentX = tmpTransformPoint[0];
                        currentY = tmpTransformPoint[1];
                    } else {
                        Log.error("Cannot invert matrix '" + matrix + "' for view '" + rootView + "'.");
                    }
                }
            }

            // Save result
            result[0] = currentX;
            result[1] = currentY;

            return true;
        }
    }

    /**
     * Returns the translationX (or Y) that keeps the content rectangle in bounds, given a top-left
     * pivot so that content starts on screen at translation + origin*scale. If the scaled content
     * fits, the incoming translation is ignored and the content is kept centred on its unscaled
     * midpoint, pushed back inside the view at either edge; otherwise the content start is clamped
     * to [view - zoomedSize, 0].
     */
    private static float constrainTranslation(float scale, float translation, float originOfContent,
                                              float sizeOfContent, float sizeOfView) {
        float zoomedSizeOfContent = scale * sizeOfContent;
        float resultTranslation;

        // Example: origin 100, size 200, view 1000, scale 1.5 gives zoomed size 300 and midpoint
        // 200, so the edges are 50 and 350 and the result is -(300 - 200) = -100, putting the
        // content start at -100 + 150 = 50.
        if (zoomedSizeOfContent <= sizeOfView) {
            float zoomedMidPointOfContent = originOfContent + sizeOfContent / 2f;
            float contentLeftEdge = zoomedMidPointOfContent - zoomedSizeOfContent / 2f;
            float contentRightEdge = zoomedMidPointOfContent + zoomedSizeOfContent / 2f;
            float rightHiddenLeeway = sizeOfView - contentRightEdge;
            resultTranslation = -(zoomedMidPointOfContent * scale - zoomedMidPointOfContent);

            if (rightHiddenLeeway < 0) {
                resultTranslation += rightHiddenLeeway;
            }
            if (contentLeftEdge < 0) {
                resultTranslation -= contentLeftEdge;
            }
        } else {
            // Example: origin 0, size 1000, view 1000, scale 2 allows starts between -1000 and 0,
            // so translation 200 becomes 0 and -1500 becomes -1000.
            float contentStartPosition = translation + originOfContent * scale;
            if (contentStartPosition > 0) {
                contentStartPosition = 0;
            } else if (contentStartPosition < sizeOfView - zoomedSizeOfContent) {
                contentStartPosition = sizeOfView - zoomedSizeOfContent;
            }
            resultTranslation = contentStartPosition + -originOfContent * scale;
        }
        return resultTranslation;
    }

    /**
     * Logs the zoomed view, scale and stored translation that drive the transform.
     */
    public void debugPrintStuff() {
        Log.debug(this + " zoomedView " + mZoomedView + ", current scale " + mCurrentScale + ", current translate (" + mCurrentTranslateX + ", " + mCurrentTranslateY + ")");
    }

    /**
     * Converts pixel coordinate relative to view into PointF relative to content area
     */
    public PointF getContentPoint(float x, float y) {
        // Inverts the transform: subtracts the clamped translation, as updateContentTransform
        // applies it, and divides by the scale. With scale 2, clamped translation -300 and x 500
        // the result is 400. The result is in the zoomed view's unscaled coordinates; the content
        // origin is not subtracted, and an unzoomed view returns the input unchanged.
        if (mZoomed) {
            // While a pan waits for onLayout, the stored translation is not yet the one that will
            // be shown.
            if (mHasPendingTranslate) {
                throw new IllegalStateException("Pending translation not handled");
            }

            float actualTranslateX = constrainTranslation(mCurrentScale, mCurrentTranslateX, mContentOriginX, mContentWidth, mViewWidth);
            float actualTranslateY = constrainTranslation(mCurrentScale, mCurrentTranslateY, mContentOriginY, mContentHeight, mViewHeight);

            x += -actualTranslateX;
            y += -actualTranslateY;

            x /= mCurrentScale;
            y /= mCurrentScale;
        }
        return new PointF(x, y);
    }

    /**
     * Set by notifyZoomingBegan and cleared by notifyZoomingEnded; it gates the ended, will-end
     * and drag-pan notifications so they only follow a began notification.
     */
    private boolean mHasNotifiedZoomingBegan;

    /**
     * Only acts while zoomed. The point is in the zoomed view's unscaled coordinates and is
     * applied in onLayout, which sets translation = viewSize/2 - point*scale; until then
     * getContentPoint throws.
     */
    public void panContentPointToCenter(float x, float y) {
        if (mZoomed) {
            mHasPendingTranslate = true;
            requestLayout();

            mPendingTranslateX = x;
            mPendingTranslateY = y;
        }
    }

    /**
     * The rectangle is in the zoomed view's unscaled coordinates and bounds all panning through
     * constrainTranslation. Nothing is recomputed here; the bounds take effect on the next
     * transform update.
     */
    public void setContentRect(Rect rect) {
        mContentOriginX = rect.left;
        mContentOriginY = rect.top;
        mContentWidth = rect.width();
        mContentHeight = rect.height();
        mNeedsZoomedViewLayout = true;
    }

    /**
     * The child view that is to be scaled and translated based on the current zoom level. Should be
     * 'the main image view'/'the view with interactable content'.
     */
    public void setZoomedView(View zoomedView) {
        // The view must already be added as a child of this ZoomView, otherwise this throws.
        if (indexOfChild(zoomedView) == -1) {
            throw new UnsupportedOperationException("ZoomedView must be a child view of ZoomView");
        }
        mZoomedView = zoomedView;
        mNeedsZoomedViewLayout = true;
    }

    public int getContentOriginX() {
        return mContentOriginX;
    }

    public int getContentOriginY() {
        return mContentOriginY;
    }

    public int getContentWidth() {
        return mContentWidth;
    }

    public int getContentHeight() {
        return mContentHeight;
    }

    public float getCurrentScale() {
        return mCurrentScale;
    }

    public float getCurrentTranslateX() {
        return mCurrentTranslateX;
    }

    public float getCurrentTranslateY() {
        return mCurrentTranslateY;
    }

    /**
     * The listener is held only through a WeakReference (see setZoomViewListener), so the caller
     * must keep its own reference or the callbacks stop once it is collected.
     */
    public interface ZoomViewListener {
        /**
         * Called by ZoomView whenever the image is moved.
         */
        void onPan(ZoomView view);

        /**
         * Called by ZoomView when a zoom has settled to its final scale.
         */
        void onZoomed(ZoomView view, double scale);

        /**
         * Called when the view enters the zoomed state.
         */
        void onZoomingBegan(ZoomView view);

        /**
         * Called when zoom level is about to become 1.0 and zoom state is about to be cleared.
         */
        void onZoomingWillEnd(ZoomView view);

        /**
         * Called when zoom state has been fully cleared, also after onZoomingWillEnd has been called.
         */
        void onZoomingEnded(ZoomView view);

        /**
         * @param view The view that the ZoomViewListener method will be called for.
         * @return True if view is allowed to begin zooming.
         */
        boolean canBeginZooming(ZoomView view);
    }

    /**
     * NONE is idle, DRAG a one-finger pan, ZOOM a pinch, FLING a running Fling and ANIMATE_ZOOM a
     * running or pending Zoom. The touch listener pans only in NONE, DRAG or FLING, and
     * onDoubleTap acts only in NONE.
     */
    public enum State {
        NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM
    }

    /**
     * Each entry pairs a child view with its unzoomed scale and position; all entries are
     * transformed together with the zoomed view.
     */
    private ArrayList<AuxiliaryView> mAuxiliaryViews;
    private boolean mNeedsZoomedViewLayout;
    /**
     * True while in zoom mode. When false, updateContentTransform resets the views to identity
     * whatever mCurrentScale holds.
     */
    private boolean mZoomed;
    /**
     * Set by panContentPointToCenter and consumed by the next onLayout.
     */
    private boolean mHasPendingTranslate;
    private float mPendingTranslateX;
    private float mPendingTranslateY;
    /**
     * Stored scale and translation; during drags and pinches the translation may be out of bounds,
     * and only the values written to the views are clamped until fixTranslation stores the clamped
     * ones.
     */
    private float mCurrentScale = 1;
    private float mCurrentTranslateX = 0;
    private float mCurrentTranslateY = 0;
    private GestureDetector mGestureDetector;
    private Context mContext;
    private int mContentOriginX;
    private int mContentOriginY;
    private int mContentWidth;
    private int mContentHeight;
    private State mState;
    /**
     * The Super values are the overshoot bounds derived from the limits with the multipliers
     * above, and are recomputed by the setters.
     */
    private float mMinScale, mSuperMinScale;
    private float mMaxScale, mSuperMaxScale;
    private View mZoomedView;
    private ScaleGestureDetector mScaleDetector;
    /**
     * At most one Fling and one Zoom are current; each runnable checks it is still referenced here
     * before touching state.
     */
    private Fling mFling;
    private Zoom mZoom;
    // Measured dimensions of the view
    private int mViewWidth;
    private int mViewHeight;
    // Dimensions of the view saved on configuration change or restored from saved state.
    private int mPrevViewWidth;
    private int mPrevViewHeight;

    /**
     * Weak so this view does not keep its listener alive; null when no listener is set.
     */
    private WeakReference<ZoomViewListener> mZoomViewListener;

    public ZoomView(Context context) {
        super(context);
        sharedConstructing(context);
    }

    /**
     * Subclass hooks, each run just before the matching listener callback by the notify methods;
     * onPanEnded has no listener counterpart and is called when a drag or a fling ends.
     */
    protected void onZoomed() {
    }

    protected void onPan() {
    }

    protected void onPanEnded() {
    }

    protected void onZoomingBegan() {
    }

    protected void onZoomingWillEnd() {
    }

    protected void onZoomingEnded() {
    }

    /**
     * Ignored outside zoom mode, so a settle to scale 1 that already left zoom mode reports
     * nothing; the scale is passed to the listener widened to double.
     */
    private void notifyZoomed() {
        if (!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }

        onZoomed();

        ZoomViewListener zoomViewListener = getZoomViewListener();
        if (zoomViewListener != null) {
            zoomViewListener.onZoomed(this, getCurrentZoom());
        }
    }

    private void notifyListenerOnPan() {
        if (!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }

        onPan();

        ZoomViewListener zoomViewListener = getZoomViewListener();
        if (zoomViewListener != null) {
            zoomViewListener.onPan(this);
        }
    }

    /**
     * Returns early unless mZoomed is already true, so callers set mZoomed before calling. The
     * flag is set after the hook but before the listener runs, so the listener already sees
     * zooming as begun.
     */
    private void notifyZoomingBegan() {
        Log.debug("notifyZoomingBegan, mHasNotifiedZoomingBegan: " + mHasNotifiedZoomingBegan);

        if (!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }

        onZoomingBegan();
        mHasNotifiedZoomingBegan = true;

        ZoomViewListener zoomViewListener = getZoomViewListener();
        if (zoomViewListener != null) {
            zoomViewListener.onZoomingBegan(this);
        }
    }

    private void notifyZoomingWillEnd() {
        if (!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }

        onZoomingWillEnd();

        ZoomViewListener zoomViewListener = getZoomViewListener();
        if (zoomViewListener != null) {
            zoomViewListener.onZoomingWillEnd(this);
        }
    }

    /**
     * Not gated on mZoomed because it runs after zoom mode is cleared; callers check
     * mHasNotifiedZoomingBegan instead so ended only follows began.
     */
    private void notifyZoomingEnded() {
        Log.debug("notifyZoomingEnded, mHasNotifiedZoomingBegan: " + mHasNotifiedZoomingBegan);

        onZoomingEnded();
        mHasNotifiedZoomingBegan = false;

        ZoomViewListener zoomViewListener = getZoomViewListener();
        if (zoomViewListener != null) {
            zoomViewListener.onZoomingEnded(this);
        }
    }

    /**
     * Null when no listener was set, it was cleared, or it has been garbage collected.
     */
    private ZoomViewListener getZoomViewListener() {
        return mZoomViewListener == null ? null : mZoomViewListener.get();
    }

    /**
     * Passing null clears the listener.
     */
    public void setZoomViewListener(ZoomViewListener listener) {
        if (listener != null) {
            mZoomViewListener = new WeakReference<>(listener);
        } else {
            mZoomViewListener = null;
        }
    }

    /**
     * On platforms older than Jelly Bean a frame is approximated with a delay of 1000 / 60 = 16 ms
     * in integer arithmetic.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void compatPostOnAnimation(Runnable runnable) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            postOnAnimation(runnable);
        } else {
            postDelayed(runnable, 1000 / 60);
        }
    }

    /**
     * Animates the scale and translation of the content.
     */
    private class Zoom implements Runnable {
        /**
         * Animation length in milliseconds; interpolate divides the elapsed milliseconds by it.
         */
        private static final float ZOOM_TIME = 300;
        private long startTime;
        private float startZoom;
        private float targetZoom;
        private PointF startTranslate;
        private PointF endTranslate;
        private boolean cancelled;
        private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        /**
         * Sets ANIMATE_ZOOM at construction, so even a Zoom that is never posted blocks panning,
         * double taps and scale input. The focus in view coordinates is turned into an unscaled
         * content offset, clamped to the content rectangle, and the end translation places that
         * point at the view centre at the target zoom, then clamps it.
         */
        Zoom(float zoom, float focusX, float focusY) {
            setState(State.ANIMATE_ZOOM);

            startTime = System.currentTimeMillis();

            startZoom = mCurrentScale;
            targetZoom = zoom;
            // Example: view and content 1000 wide at origin 0, scale 1, translation 0, focus 800
            // and target 3 give targetX 800 and translateX -2400 + 500 = -1900, inside the allowed
            // [-2000, 0], so content point 800 ends at 2400 - 1900 = 500, the centre.
            float targetX = (focusX - mZoomedView.getTranslationX()) / mCurrentScale - mContentOriginX;
            float targetY = (focusY - mZoomedView.getTranslationY()) / mCurrentScale - mContentOriginY;

            targetX = Math.max(0, Math.min(targetX, mContentWidth));
            targetY = Math.max(0, Math.min(targetY, mContentHeight));

            float translateX = -(mContentOriginX + targetX) * zoom + (float) mViewWidth / 2.0f;
            float translateY = -(mContentOriginY + targetY) * zoom + (float) mViewHeight / 2.0f;
            translateX = constrainTranslation(targetZoom, translateX, mContentOriginX, mContentWidth, mViewWidth);
            translateY = constrainTranslation(targetZoom, translateY, mContentOriginY, mContentHeight, mViewHeight);

            startTranslate = new PointF(mZoomedView.getTranslationX(), mZoomedView.getTranslationY());
            endTranslate = new PointF(translateX, translateY);
        }

        /**
         * Only sets the flag; run then returns at its next frame without touching state, so the
         * caller must clear mZoom and set the state.
         */
        public void cancel() {
            cancelled = true;
        }

        /**
         * Called from onLayout: restarts the full duration from the current scale and translation
         * and clamps the end translation again against the possibly changed view and content
         * sizes.
         */
        public void updateTranslation() {
            startTime = System.currentTimeMillis();

            startZoom = mCurrentScale;

            startTranslate.x = mCurrentTranslateX;
            startTranslate.y = mCurrentTranslateY;

            endTranslate.x = constrainTranslation(targetZoom, endTranslate.x, mContentOriginX, mContentWidth,
                    mViewWidth);
            endTranslate.y = constrainTranslation(targetZoom, endTranslate.y, mContentOriginY, mContentHeight,
                    mViewHeight);
        }

        @Override
        public void run() {
            // Cancellation is checked first so a cancelled instance changes nothing.
            if (cancelled) {
                return;
            }

            float t = interpolate();
            t = Math.min(t, 1);
            // An instance that has been replaced in mZoom stops here instead of fighting the
            // current one.
            if (mZoom != this) {
                Log.error("Invalid instance running.");
                return;
            }
            // Leaving zoom mode mid-animation abandons the animation and frees mZoom.
            if (!mZoomed) {
                Log.error("Changing mCurrentScale while not zoomed.");
                mZoom = null;
                setState(State.NONE);
                return;
            }

            // Linear blend between start and target by the eased fraction; at t 0.5 with scale 1
            // to 3 the scale is 2.
            mCurrentScale = startZoom + t * (targetZoom - startZoom);
            mCurrentTranslateX = startTranslate.x + t * (endTranslate.x - startTranslate.x);
            mCurrentTranslateY = startTranslate.y + t * (endTranslate.y - startTranslate.y);

            // Written unclamped so the interpolated path is not bent at the bounds; both ends are
            // already clamped.
            updateContentTransform(false);

            // The animation continues only while the state is still ANIMATE_ZOOM; any other state
            // snaps it to its end values.
            if (t < 1f && mState == State.ANIMATE_ZOOM) {
                compatPostOnAnimation(this);
            } else {
                // Finishing snaps exactly to the target, stores clamped translation, writes it to
                // the views and reports the settled zoom.
                setState(State.NONE);
                mZoom = null;
                mCurrentScale = targetZoom;
                mCurrentTranslateX = endTranslate.x;
                mCurrentTranslateY = endTranslate.y;

                fixTranslation();
                updateContentTransform(true);

                notifyZoomed();

                // Settling at scale 1 or below leaves zoom mode and resets the views to identity;
                // ended is sent only if began was sent. While a pinch is in progress, zoom mode is
                // kept and the pinch continues from here.
                if (mCurrentScale <= 1f) {
                    if (mScaleDetector.isInProgress()) {
                        Log.error("Shouldn't be running animation and ending zooming while scale detector is in progress.");
                        return;
                    }
                    Log.debug("Zoom finished '" + ZoomView.this + "'.");
                    cancel();
                    mZoomed = false;
                    mCurrentScale = 1f;
                    mCurrentTranslateX = 0;
                    mCurrentTranslateY = 0;
                    updateContentTransform(true);
                    if (mHasNotifiedZoomingBegan) {
                        notifyZoomingEnded();
                    }
                } else {
                    // Settling above scale 1 is reported as a pan so listeners see the new
                    // position.
                    notifyListenerOnPan();
                }
            }
        }

        /**
         * Fraction of ZOOM_TIME elapsed, capped at 1, passed through an accelerate-decelerate
         * curve that is 0 at the start and 1 at the end; after 150 ms the fraction is 0.5 and so
         * is the curve value.
         */
        private float interpolate() {
            long now = System.currentTimeMillis();
            float elapsed = (now - startTime) / ZOOM_TIME;
            elapsed = Math.min(1f, elapsed);
            return interpolator.getInterpolation(elapsed);
        }
    }

    /**
     * Fling the real content view.
     */
    private class Fling implements Runnable {
        /**
         * The scroller runs in translation space: its positions are translation values, and
         * currX/currY hold the last one applied so only deltas are added to the stored
         * translation, keeping any unclamped remainder.
         */
        OverScroller scroller;
        int currX, currY;

        /**
         * Starts from the translation currently on the zoomed view, which is the clamped one, not
         * from the stored translation.
         */
        Fling(int velocityX, int velocityY) {
            setState(ZoomView.State.FLING);
            scroller = new OverScroller(mContext);
            // Velocities are clamped to ±8000 pixels per second on each axis.
            int maxV = 8000;
            if (velocityX < -maxV) velocityX = -maxV;
            if (velocityX > maxV) velocityX = maxV;
            if (velocityY < -maxV) velocityY = -maxV;
            if (velocityY > maxV) velocityY = maxV;
            int startX = (int) mZoomedView.getTranslationX();
            int startY = (int) mZoomedView.getTranslationY();
            // Clamping the extreme translations gives the ends of the allowed range; with scale 2,
            // content 0..1000 and view 1000 that is minX -1000 and maxX 0. When the content fits,
            // min equals max and that axis does not move.
            int minX = (int) constrainTranslation(mCurrentScale, -Integer.MAX_VALUE, mContentOriginX, mContentWidth,
                    mViewWidth);
            int maxX = (int) constrainTranslation(mCurrentScale, Integer.MAX_VALUE, mContentOriginX, mContentWidth,
                    mViewWidth);
            int minY = (int) constrainTranslation(mCurrentScale, -Integer.MAX_VALUE, mContentOriginY, mContentHeight,
                    mViewHeight);
            int maxY = (int) constrainTranslation(mCurrentScale, Integer.MAX_VALUE, mContentOriginY, mContentHeight,
                    mViewHeight);

            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY
            );
            currX = startX;
            currY = startY;
        }

        /**
         * After run has finished, scroller is null, so cancelling a completed fling changes
         * nothing; otherwise the state becomes NONE and the scroller stops at once.
         */
        public void cancel() {
            if (scroller != null) {
                if (mFling == this) {
                    mFling = null;
                }
                setState(ZoomView.State.NONE);
                scroller.forceFinished(true);
            }
        }

        @Override
        public void run() {
            // A fling no longer referenced by mFling does nothing and is not reposted.
            if (mFling == this) {
                // A zoom animation takes over: the fling drops out without changing the state,
                // which belongs to the Zoom.
                if (mZoom != null) {
                    mFling = null;
                } else if (scroller.isFinished()) {
                    if (mFling == this) {
                        mFling = null;
                    }
                    notifyListenerOnPan();
                    onPanEnded();
                    scroller = null;
                    setState(ZoomView.State.NONE);
                    fixTranslation();
                } else if (scroller.computeScrollOffset()) {
                    int newX = scroller.getCurrX();
                    int newY = scroller.getCurrY();

                    int translateX = newX - currX;
                    int translateY = newY - currY;
                    currX = newX;
                    currY = newY;

                    // Adds only the scroller's step since the last frame, e.g. from 120 to 95 adds
                    // -25.
                    mCurrentTranslateX += translateX;
                    mCurrentTranslateY += translateY;
                    // The clamped form keeps the shown position inside bounds even if the stored
                    // translation drifts beyond them.
                    updateContentTransform();

                    compatPostOnAnimation(this);
                }
            }
        }
    }

    /**
     * The view becomes a child and is transformed with the content. Set its original scale before
     * the next transform update, because an unset scale of 0 shrinks it to nothing.
     */
    public void addAuxiliaryView(AuxiliaryView auxiliaryView) {
        mAuxiliaryViews.add(auxiliaryView);
        addView(auxiliaryView.getView());
    }

    /**
     * Looked up by identity; an unregistered view only logs a warning.
     */
    public void removeAuxiliaryView(View view) {
        AuxiliaryView auxiliaryView = getAuxiliaryView(view);
        if (auxiliaryView == null) {
            Log.warn("Auxiliary view not found.");
            return;
        }

        removeView(view);
        mAuxiliaryViews.remove(auxiliaryView);
    }

    /**
     * Detaches every auxiliary child before forgetting them all.
     */
    public void removeAllAuxiliaryViews() {
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            removeView(auxiliaryView.getView());
        }
        mAuxiliaryViews.clear();
    }

    /**
     * Touch handling is tied to clickability: turning it off removes the listener and with it all
     * zoom and pan gestures.
     */
    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);

        if (isClickable()) {
            this.setOnTouchListener(new ZoomViewOnTouchListener());
        } else {
            this.setOnTouchListener(null);
        }
    }

    public boolean isZoomed() {
        return mZoomed;
    }

    private void savePreviousImageValues() {
        mPrevViewHeight = mViewHeight;
        mPrevViewWidth = mViewWidth;
    }

    /**
     * Wraps the superclass state with scale, translation and view size.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putFloat("saveScale", mCurrentScale);
        bundle.putFloat("translateX", mCurrentTranslateX);
        bundle.putFloat("translateY", mCurrentTranslateY);
        bundle.putInt("viewWidth", mViewWidth);
        bundle.putInt("viewHeight", mViewHeight);
        return bundle;
    }

    /**
     * The restored values are not applied to the views and no listener is told; they take effect
     * at the next transform update, such as the one in onMeasure.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mCurrentScale = bundle.getFloat("saveScale");
            // Zoom mode is derived from the restored scale alone.
            mZoomed = mCurrentScale != 1f;
            mCurrentTranslateX = bundle.getFloat("translateX");
            mCurrentTranslateY = bundle.getFloat("translateY");
            mPrevViewHeight = bundle.getInt("viewHeight");
            mPrevViewWidth = bundle.getInt("viewWidth");
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        savePreviousImageValues();
    }

    public float getMaxZoom() {
        return mMaxScale;
    }

    /**
     * Also moves the overshoot bound, e.g. max 4 gives 5; the current scale is not changed.
     */
    public void setMaxZoom(float max) {
        mMaxScale = max;
        mSuperMaxScale = SUPER_MAX_MULTIPLIER * mMaxScale;
    }

    public float getMinZoom() {
        return mMinScale;
    }

    /**
     * Also moves the overshoot bound, e.g. min 1 gives 0.75; the current scale is not changed.
     */
    public void setMinZoom(float min) {
        mMinScale = min;
        mSuperMinScale = SUPER_MIN_MULTIPLIER * mMinScale;
    }

    public float getCurrentZoom() {
        return mCurrentScale;
    }

    public float getCurrentContentWidth() {
        return mContentWidth * mCurrentScale;
    }

    public float getCurrentContentHeight() {
        return mContentHeight * mCurrentScale;
    }

    /**
     * Without a listener zooming is always allowed.
     */
    public boolean canBeZoomed() {
        ZoomViewListener listener = getZoomViewListener();
        return listener == null || listener.canBeginZooming(this);
    }

    public void resetZoom() {
        // Bumped first so a pinch in progress stops applying its remaining events.
        mZoomGeneration++;

        boolean wasZoomed = isZoomed();

        if (mScaleDetector.isInProgress()) {
            Log.debug("resetZoom invoked while ScaleDetector already in progress, scale will be ignored");
        }
        mCurrentScale = 1f;
        mCurrentTranslateX = 0;
        mCurrentTranslateY = 0;
        mZoomed = false;
        setState(State.NONE);
        mHasPendingTranslate = false;
        // Running animations are stopped and dropped so none restores the old zoom; the views are
        // then reset without animation.
        if (mZoom != null) {
            mZoom.cancel();
            mZoom = null;
        }
        if (mFling != null) {
            mFling.cancel();
            mFling = null;
        }
        updateContentTransform();

        // Ended is only sent when began was sent for the zoom being dropped.
        if (wasZoomed && mHasNotifiedZoomingBegan) {
            notifyZoomingEnded();
        }
    }

    /**
     * Focuses on the middle of the content size measured from 0, not from the content origin.
     */
    public void setZoom(float scale) {
        setZoom(scale, mContentWidth / 2f, mContentHeight / 2f);
    }

    public void setZoom(float scale, float focusX, float focusY) {
        // Both bounds are inclusive; a scale equal to the min or max is allowed.
        if (scale < mMinScale || scale > mMaxScale) {
            throw new UnsupportedOperationException("Scale must be greater than mMinScale and less than mMaxScale");
        }
        if (focusX < 0 || focusX > mContentWidth || focusY < 0 || focusY > mContentHeight) {
            throw new UnsupportedOperationException("focusX and focusY must range in value between 0 and mContent(Width|Height)");
        }
        // Starting from scale 1 and translation 0 makes scale / mCurrentScale equal scale below.
        resetZoom();

        // resetZoom has just cleared mZoomed, so began is sent for every scale other than 1.
        boolean oldZoomed = mZoomed;

        if (scale != 1.0) {
            mZoomed = true;
        }

        if (scale != 1.0 && !oldZoomed) {
            notifyZoomingBegan();
        }

        // With translation 0 this sets translation = focus*(1 - scale), keeping the point at the
        // focus in place: scale 2 and focus 500 give -500, and 500*2 - 500 = 500.
        scaleWithFocus(scale / mCurrentScale, focusX, focusY);
        mCurrentScale = scale;
        updateContentTransform();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken as this view's size whatever their mode, and no children are
        // measured here.
        mViewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(mViewWidth, mViewHeight);
        mNeedsZoomedViewLayout = false;
        updateContentTransform();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Applies panContentPointToCenter: view 1000, scale 2 and point 300 give 500 - 600 = -100.
        if (mHasPendingTranslate) {
            mHasPendingTranslate = false;
            mCurrentTranslateX = mViewWidth / 2f - mPendingTranslateX * mCurrentScale;
            mCurrentTranslateY = mViewHeight / 2f - mPendingTranslateY * mCurrentScale;
            // During a zoom animation the end translation is clamped again by updateTranslation
            // just below, so the stored value is left unclamped.
            if (mState != State.ANIMATE_ZOOM) {
                fixTranslation();
            }
            updateContentTransform();
        }

        // Any layout restarts a running zoom from the current values, so a resize does not leave
        // it aimed at stale bounds.
        if (mZoom != null) {
            mZoom.updateTranslation();
        }
    }

    private void setState(State state) {
        mState = state;
    }

    /**
     * Tells ancestors, through the standard View method, whether horizontal drags still have
     * content to reveal; unzoomed or without a zoomed view it never does, and during a zoom
     * animation it always does.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mZoomedView == null || !mZoomed) {
            return false;
        }
        if (mZoom != null) {
            return true;
        }
        // Screen position of the content's left edge; with origin 0, scale 2 and translation -300
        // it is -300.
        float translateX = mZoomedView.getTranslationX() + mContentOriginX * mCurrentScale;
        // Content narrower than the view cannot scroll.
        if (getCurrentContentWidth() < mViewWidth) { // Does not scroll if content width smaller than screen width even if zoomed
            return false;
        }
        // With view 1000, content 2000 wide and left edge -300, both directions return true: -300
        // < -1 and 1000 + 300 + 1 < 2000; the 1 pixel margin ignores sub-pixel leftovers.
        if (direction < 0) {
            // Content not yet at its left edge
            if (translateX < -1f) { // small margin
                return true;
            }
        } else if (direction > 0) {
            // Content not yet at its right edge
            if (mViewWidth + Math.abs(translateX) + 1f < getCurrentContentWidth()) { // small margin
                return true;
            }
        } else {
            // Direction 0 is treated as able to scroll.
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "ZoomView{" +
                "mContentOriginX=" + mContentOriginX +
                ", mContentOriginY=" + mContentOriginY +
                ", mContentWidth=" + mContentWidth +
                ", mContentHeight=" + mContentHeight +
                ", mZoomedView=" + mZoomedView +
                ", mNeedsZoomedViewLayout=" + mNeedsZoomedViewLayout +
                ", mZoomed=" + mZoomed +
                ", mHasNotifiedZoomingBegan=" + mHasNotifiedZoomingBegan +
                ", mCurrentScale=" + mCurrentScale +
                ", mCurrentTranslateX=" + mCurrentTranslateX +
                ", mCurrentTranslateY=" + mCurrentTranslateY +
                ", mHasPendingTranslate=" + mHasPendingTranslate +
                ", mPendingTranslateX=" + mPendingTranslateX +
                ", mPendingTranslateY=" + mPendingTranslateY +
                ", mState=" + mState +
                ", mMinScale=" + mMinScale +
                ", mMaxScale=" + mMaxScale +
                ", mSuperMinScale=" + mSuperMinScale +
                ", mSuperMaxScale=" + mSuperMaxScale +
                ", mFling=" + mFling +
                ", mZoom=" + mZoom +
                ", mViewWidth=" + mViewWidth +
                ", mViewHeight=" + mViewHeight +
                ", mPrevViewWidth=" + mPrevViewWidth +
                ", mPrevViewHeight=" + mPrevViewHeight +
                '}';
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Unzoomed single-finger touches go to the children; once zoomed every touch goes to this
        // view's listener, and auxiliary views only get taps re-dispatched by
        // onSingleTapConfirmed.
        return ev.getPointerCount() > 1 || mZoomed; // intercept if there is pinch zooming or zoomed, otherwise let the children handle touch
    }

    /**
     * Called from the constructor before any touch arrives.
     */
    private void sharedConstructing(Context context) {
        // The superclass setter avoids this class's override, whose listener would duplicate the
        // one installed at the end.
        super.setClickable(true);
        mContext = context;
        mAuxiliaryViews = new ArrayList<>();

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Quick scale is off so double-tap-and-drag does not scale and double taps reach
            // onDoubleTap.
            mScaleDetector.setQuickScaleEnabled(false);
        }

        mGestureDetector = new GestureDetector(context, new GestureListener());

        // Set defaults
        mMinScale = 1f;
        // Defaults give overshoot bounds 0.75 and 3.75.
        mMaxScale = 3f;
        mSuperMinScale = SUPER_MIN_MULTIPLIER * mMinScale;
        mSuperMaxScale = SUPER_MAX_MULTIPLIER * mMaxScale;
        setState(State.NONE);
        setOnTouchListener(new ZoomViewOnTouchListener());
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * mStartedZooming is true when this pinch switched zoom mode on; the previous focus turns
         * focus movement into panning; mScaleGeneration is the zoom generation at the start of the
         * pinch.
         */
        boolean mStartedZooming;
        float mPrevFocusX;
        float mPrevFocusY;
        int mScaleGeneration;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            setState(State.ZOOM);
            // Zoom mode starts at once so scaleWithFocus accepts steps; the began notification
            // waits until onScaleEnd.
            mStartedZooming = !mZoomed;
            mZoomed = true;

            mPrevFocusX = detector.getFocusX();
            mPrevFocusY = detector.getFocusY();

            // Compared with mZoomGeneration in onScale and onScaleEnd to ignore a pinch that
            // resetZoom interrupted.
            mScaleGeneration = mZoomGeneration;

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!mZoomed) {
                Log.error("onScale even tough mZoomed == false");
                return false;
            }

            // A reset since the pinch began stops further scaling for the rest of this pinch.
            if (mScaleGeneration < mZoomGeneration) {
                Log.debug("onScale while ZoomView generation increased, not scaling further");
                return false;
            }

            // The view is both scaled about the focus and panned by the focus movement. Example:
            // translation 0, focus moving from 400 to 410 and factor 1.1 give (0 - 410)*1.1 + 410
            // = -41, then -31 after the 10 pixel pan. The touch listener writes the result to the
            // views after this event.
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            float translateX = focusX - mPrevFocusX;
            float translateY = focusY - mPrevFocusY;

            float scale = detector.getScaleFactor();
            scaleWithFocus(scale, focusX, focusY);
            mCurrentTranslateX += translateX;
            mCurrentTranslateY += translateY;

            mPrevFocusX = focusX;
            mPrevFocusY = focusY;

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The generation check comes first so an interrupted pinch neither snaps nor notifies.
            if (mScaleGeneration < mZoomGeneration) {
                Log.warn("onScaleEnd while ZoomView reset, not scaling further");
                return;
            }

            if (!mZoomed) {
                Log.error("onScaleEnd even though mZoomed == false");
                return;
            }
            super.onScaleEnd(detector);
            setState(State.NONE);

            boolean alignContentToZoomBounds = false;
            float targetZoom = mCurrentScale;

            // The target is clamped into [min, max]; with max 3 an overshoot to 3.4 is animated
            // back to 3.
            if (mCurrentScale > mMaxScale) {
                targetZoom = mMaxScale;
                alignContentToZoomBounds = true;
            } else if (mCurrentScale < mMinScale) {
                targetZoom = mMinScale;
                alignContentToZoomBounds = true;
            }

            // Targets within 0.05 of 1 snap to 1, so 1.03 and 0.96 both animate to 1.
            if (Math.abs(targetZoom - 1f) < 0.05f) {
                targetZoom = 1f;
                alignContentToZoomBounds = true;
            }

            // Ending at or below the minimum means zoom mode is about to end, so began is skipped
            // and will-end is sent.
            final boolean targetIsNoZoom = targetZoom <= getMinZoom();

            // When zooming has just begun, store the focus point in the coordinate system of the
            // root view so that it can be mapped back once the zooming began listeners have run.
            final float[] resultCoordinates = new float[2];
            float targetX = mPrevFocusX;
            float targetY = mPrevFocusY;
            View rootView = null;
            boolean notifiedZoomingBegan = false;
            // Began is sent once, for a pinch that switched zoom mode on and does not end at the
            // minimum. The focus is first tied to the deepest child and re-expressed in the top
            // root's frame, so it can still be mapped into this view if began listeners change the
            // layout.
            if (mStartedZooming && !targetIsNoZoom) {
                mStartedZooming = false;
                View childView = findDeepestChild(ZoomView.this, targetX, targetY);
                convertFromParentViewToChild(ZoomView.this, childView, targetX, targetY, resultCoordinates,
                        false);
                targetX = resultCoordinates[0];
                targetY = resultCoordinates[1];
                rootView = convertPointFromChildView(childView, targetX, targetY, resultCoordinates);

                notifiedZoomingBegan = true;
                notifyZoomingBegan();
            }

            if (alignContentToZoomBounds) {
                // The old animation is only flagged; it is replaced in mZoom below and its next
                // run returns.
                if (mZoom != null)
                    mZoom.cancel();
                if (!mZoomed) {
                    Log.error("Starting zoom while not zoomed.");
                    return;
                }
                // Will-end is only sent when began was sent.
                if (targetIsNoZoom && mHasNotifiedZoomingBegan) {
                    notifyZoomingWillEnd();
                }
                // The placeholder Zoom is never posted; it holds ANIMATE_ZOOM and a non-null mZoom
                // for one 16 ms delay, which blocks panning and scale input. The real Zoom then
                // aims at the stored point mapped back into this view, or at the view centre if
                // the root no longer contains this view.
                if (notifiedZoomingBegan && rootView != null) {
                    // Start the animation one frame later, resolving the stored focus point then
                    final View finalRootView = rootView;
                    final float finalTargetZoom = targetZoom;
                    mZoom = new Zoom(1.0f, 0, 0);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Integer halves; a 1001 pixel wide view gives 500.
                            float parentRelativeX = mViewWidth / 2;
                            float parentRelativeY = mViewHeight / 2;
                            if (convertFromParentViewToChild(finalRootView, ZoomView.this,
                                    resultCoordinates[0], resultCoordinates[1], resultCoordinates, false)) {
                                parentRelativeX = resultCoordinates[0];
                                parentRelativeY = resultCoordinates[1];
                            }
                            mZoom = new Zoom(finalTargetZoom, parentRelativeX, parentRelativeY);
                            compatPostOnAnimation(mZoom);
                        }
                    }, 1000 / 60);
                } else {
                    // With the centre as focus, the content point currently at the centre stays at
                    // the centre while the scale animates.
                    mZoom = new Zoom(targetZoom, mViewWidth / 2, mViewHeight / 2);
                    compatPostOnAnimation(mZoom);
                }
            } else {
                // Within limits nothing is animated; only the clamped translation is written to
                // the views, and the stored translation is clamped by fixTranslation on the final
                // ACTION_UP.
                updateContentTransform();
                notifyZoomed();
            }
        }
    }

    /**
     * Writes the stored transform to the views with the translation clamped to the content bounds.
     */
    void updateContentTransform() {
        updateContentTransform(true);
    }

    /**
     * Converts the coordinates of an event received by an auxiliary view to the coordinate system
     * of this ZoomView. The event is returned unchanged if the view is not an auxiliary view.
     */
    protected MotionEvent convertAuxiliaryViewEventCoordinatesToZoomView(View auxiliaryView, MotionEvent event) {
        // Maps from the auxiliary view's unscaled coordinates to its unzoomed placement, ignoring
        // the current zoom; scale 0.5, position (100, 40) and event (20, 10) give (110, 45).
        AuxiliaryView aux = getAuxiliaryView(auxiliaryView);
        if (aux != null) {
            float auxX = event.getX();
            float auxY = event.getY();
            auxX *= aux.getOriginalScale();
            auxY *= aux.getOriginalScale();
            auxX += aux.getOriginalX();
            auxY += aux.getOriginalY();
            // The new event is a fresh single-pointer object; an unregistered view gets the
            // original event back.
            event = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(),
                    auxX, auxY, event.getMetaState());
        }
        return event;
    }

    /**
     * The flag only matters in zoom mode; unzoomed, the views are reset regardless.
     */
    private void updateContentTransform(boolean alignContentToZoomBounds) {
        if (isZoomed()) {
            updateContentTransformForZoomedState(alignContentToZoomBounds);
        } else {
            updateContentTransformForUnzoomedState();
        }
    }

    private void updateContentTransformForZoomedState(boolean alignContentToZoomBounds) {
        // The same uniform scale is used on both axes.
        float scaleX = mCurrentScale;
        float scaleY = mCurrentScale;
        float translateX = mCurrentTranslateX;
        float translateY = mCurrentTranslateY;

        // When true, only the values written to the views are clamped; the stored translation is
        // left as it is.
        if (alignContentToZoomBounds) {
            translateX = constrainTranslation(scaleX, translateX, mContentOriginX, mContentWidth, mViewWidth);
            translateY = constrainTranslation(scaleY, translateY, mContentOriginY, mContentHeight, mViewHeight);
        }

        // ZoomedView:
        setViewTransform(mZoomedView, scaleX, scaleY, translateX, translateY);

        // AuxiliaryViews:
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            View view = auxiliaryView.getView();
            float originalScale = auxiliaryView.getOriginalScale();
            int originalX = auxiliaryView.getOriginalX();
            int originalY = auxiliaryView.getOriginalY();

            // Auxiliary views combine the current zoom with their own scale, so scale 2 and
            // original scale 0.5 give 1.
            float auxScaleX = scaleX * originalScale;
            float auxScaleY = scaleY * originalScale;
            // Shifts the auxiliary view so it stays on the same content point: if it is laid out
            // at originalX 200, scale 2 and translation -100 put content point 200 at 300, and 200
            // + (-100 + 200) = 300 matches it.
            float extraTranslateX = originalX * (scaleX - 1.0f);
            float extraTranslateY = originalY * (scaleY - 1.0f);
            float auxTranslateX = translateX + extraTranslateX;
            float auxTranslateY = translateY + extraTranslateY;
            setViewTransform(view, auxScaleX, auxScaleY, auxTranslateX, auxTranslateY);
        }
    }

    /**
     * Unzoomed, the zoomed view is reset to identity and each auxiliary view keeps only its own
     * scale, with no translation.
     */
    private void updateContentTransformForUnzoomedState() {
        // ZoomedView:
        setViewTransform(mZoomedView, 1f, 1f, 0f, 0f);

        // AuxiliaryViews:
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            View view = auxiliaryView.getView();
            float originalScale = auxiliaryView.getOriginalScale();
            setViewTransform(view, originalScale, originalScale, 0f, 0f);
        }
    }

    private void setViewTransform(View view, float scaleX, float scaleY, float translateX, float translateY) {
        // Pivot 0 makes screen x = left + translation + local*scale, which all the translation
        // arithmetic in this class relies on.
        view.setPivotX(0f);
        view.setPivotY(0f);
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
        view.setTranslationX(translateX);
        view.setTranslationY(translateY);
    }

    /**
     * Multiplies the scale and moves the translation so the screen point at the focus stays put;
     * outside zoom mode nothing changes.
     */
    private void scaleWithFocus(float scale, float focusX, float focusY) {
        if (!mZoomed) {
            Log.error("Changing mCurrentScale while not zoomed.");
            return;
        }
        float origScale = mCurrentScale;
        mCurrentScale *= scale;
        // A step past the overshoot bounds is dropped whole, scale and translation alike, so
        // pinching beyond 3.75 with the defaults just stops.
        if (mCurrentScale < mSuperMinScale || mCurrentScale > mSuperMaxScale) {
            mCurrentScale = origScale;
        } else {
            // Example: translation 0, focus 400, factor 1.5 give (0 - 400)*1.5 + 400 = -200, and
            // local point 400 lands at 600 - 200 = 400.
            mCurrentTranslateX = (mCurrentTranslateX - focusX) * scale + focusX;
            mCurrentTranslateY = (mCurrentTranslateY - focusY) * scale + focusY;
        }
    }

    /**
     * Stores the clamped translation, unlike updateContentTransform(true), which only clamps what
     * it writes to the views; outside zoom mode translation returns to 0.
     */
    private void fixTranslation() {
        if (mZoomed) {
            mCurrentTranslateX = constrainTranslation(mCurrentScale, mCurrentTranslateX, mContentOriginX, mContentWidth,
                    mViewWidth);
            mCurrentTranslateY = constrainTranslation(mCurrentScale, mCurrentTranslateY, mContentOriginY, mContentHeight,
                    mViewHeight);
        } else {
            mCurrentTranslateX = 0;
            mCurrentTranslateY = 0;
        }
    }

    /**
     * Linear search by identity; null if the view was never registered.
     */
    AuxiliaryView getAuxiliaryView(View view) {
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            if (auxiliaryView.getView() == view) {
                return auxiliaryView;
            }
        }
        return null;
    }

    /**
     * Holds the unzoomed placement of an auxiliary view; scale and position are 0 until their
     * setters are called.
     */
    class AuxiliaryView {
        private View mView;
        private int mOriginalX;
        private int mOriginalY;
        private float mOriginalScale;

        public AuxiliaryView(View view) {
            mView = view;
        }

        public View getView() {
            return mView;
        }

        public float getOriginalScale() {
            return mOriginalScale;
        }

        public void setOriginalScale(float originalScale) {
            mOriginalScale = originalScale;
        }

        public int getOriginalX() {
            return mOriginalX;
        }

        public int getOriginalY() {
            return mOriginalY;
        }

        public void setOriginalPosition(int x, int y) {
            mOriginalX = x;
            mOriginalY = y;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Each registered auxiliary view receives a synthesized down and up at the tap point,
            // in its own unscrolled frame, whether or not the point lies inside it; its own
            // handling decides what to do.
            for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
                float[] coordinates = new float[2];
                convertFromParentViewToChild(ZoomView.this, auxiliaryView.getView(), e.getX(), e.getY(), coordinates, true);
                MotionEvent motionEvent = MotionEvent.obtain(e);
                motionEvent.setLocation(coordinates[0], coordinates[1]);
                // The copy keeps the action of the confirmed event, so it is delivered as the
                // down, and a second copy is then delivered as the up.
                auxiliaryView.getView().dispatchTouchEvent(motionEvent);
                MotionEvent upEvent = MotionEvent.obtain(motionEvent);
                upEvent.setAction(MotionEvent.ACTION_UP);
                auxiliaryView.getView().dispatchTouchEvent(upEvent);
            }

            // The tap is also reported as a click of this view.
            return performClick();
        }

        @Override
        public void onLongPress(MotionEvent e) {
            performLongClick();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any earlier fling is stopped first; while a zoom animates, no new fling starts.
            if (mFling != null) {
                mFling.cancel();
                mFling = null;
            }
            // The else covers only the assignment; the post below is reached only through it
            // because the other branch returns.
            if (mZoom != null) {
                return false;
            } else
                mFling = new Fling((int) velocityX, (int) velocityY);
            compatPostOnAnimation(mFling);

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return ZoomView.this.onDoubleTap(e);
        }
    }

    /**
     * Protected to enable overriding for custom actions.
     *
     * @param e The double tap event.
     * @return True if method starts zooming animation and consumes event in the process.
     */
    @SuppressWarnings("WeakerAccess")
    protected boolean onDoubleTap(MotionEvent e) {
        // Only acts when idle with no animation or fling pending, and only if zooming is allowed.
        // It toggles between the limits: at or below the minimum it zooms to the maximum,
        // otherwise to the minimum, so with the defaults scale 1 goes to 3 and scale 2 goes to 1.
        if (mState == State.NONE && mZoom == null && mFling == null) {
            if (!canBeZoomed()) {
                return false;
            }
            float zoom;
            if (mCurrentScale <= getMinZoom()) {
                zoom = getMaxZoom();
            } else {
                zoom = getMinZoom();
            }
            // At the target already, nothing happens and the tap is not consumed.
            if (mCurrentScale != zoom) {
                // Find the most nested view at (x, y) and store the point in the coordinate system
                // of the root view so that it can be mapped back when the animation starts.
                final float[] resultCoordinates = new float[2];
                float targetX = e.getX();
                float targetY = e.getY();
                // As in onScaleEnd, the tap point is tied to the deepest child and expressed in
                // the top root's frame, so it survives layout changes made by began listeners.
                View childView = findDeepestChild(ZoomView.this, targetX, targetY);
                convertFromParentViewToChild(ZoomView.this, childView, targetX, targetY, resultCoordinates,
                        false);
                targetX = resultCoordinates[0];
                targetY = resultCoordinates[1];
                final View rootView = convertPointFromChildView(childView, targetX, targetY, resultCoordinates);

                // Zooming in enters zoom mode and sends began if it was off; zooming out sends
                // will-end before the animation.
                if (zoom > getMinZoom()) {
                    boolean oldZoomed = mZoomed;
                    mZoomed = true;

                    if (!oldZoomed) {
                        notifyZoomingBegan();
                    }
                } else if (zoom <= getMinZoom()) {
                    notifyZoomingWillEnd();
                }
                if (!mZoomed) {
                    Log.warn("Starting zoom while not zoomed.");
                    return false;
                }
                // A pinch in progress owns the scale, so no animation starts.
                if (mScaleDetector.isInProgress()) {
                    Log.warn("Shouldn't start animating while being scaled by gesture.");
                    return false;
                }
                final float finalTargetX = targetX;
                final float finalTargetY = targetY;
                final float finalZoom = zoom;
                // Placeholder that holds ANIMATE_ZOOM and a non-null mZoom during the 16 ms delay;
                // it is never posted.
                mZoom = new Zoom(1.0f, 0, 0);
                // One frame later the stored point is mapped back into this view and the real Zoom
                // starts; if the root no longer contains this view, the values computed before the
                // root conversion are used as focus.
                ZoomView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        float parentRelativeX = finalTargetX;
                        float parentRelativeY = finalTargetY;
                        if (ZoomView.convertFromParentViewToChild(rootView, ZoomView.this,
                                resultCoordinates[0], resultCoordinates[1], resultCoordinates, false)) {
                            parentRelativeX = resultCoordinates[0];
                            parentRelativeY = resultCoordinates[1];
                        }
                        mZoom = new Zoom(finalZoom, parentRelativeX, parentRelativeY);
                        compatPostOnAnimation(mZoom);
                    }
                }, 1000 / 60);
                return true;
            }
        }
        return false;
    }

    private class ZoomViewOnTouchListener implements OnTouchListener {

        private PointF last = new PointF();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The scale detector only gets events while zooming is allowed and no zoom animation
            // exists, but always gets ACTION_CANCEL so its gesture state ends.
            boolean editIsCommencing = canBeZoomed() && mZoom == null;
            boolean cancelIsCommencing = event.getAction() == MotionEvent.ACTION_CANCEL;
            if (editIsCommencing || cancelIsCommencing) {
                // The gesture detector gets every event, so taps, long presses, flings and double
                // taps work in any state.
                mScaleDetector.onTouchEvent(event);
            }
            mGestureDetector.onTouchEvent(event);

            PointF curr = new PointF(event.getX(), event.getY());
            // Panning happens only while idle, dragging or flinging; pinches and zoom animations
            // take precedence.
            if (canBeZoomed() && (mState == State.NONE || mState == State.DRAG || mState == State.FLING)) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        last.set(curr);
                        // A new touch stops a fling; cancel sets NONE, which is then replaced by
                        // DRAG.
                        if (mFling != null) {
                            mFling.cancel();
                        }
                        setState(State.DRAG);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Only a move after a down pans; after a pinch the state is NONE, so a
                        // remaining finger does not pan until it is lifted and put down again.
                        if (mState == State.DRAG) {
                            float deltaX = curr.x - last.x;
                            float deltaY = curr.y - last.y;
                            last.set(curr.x, curr.y);
                            // The stored translation follows the finger without clamping; the
                            // shown position is clamped when the transform is written below.
                            mCurrentTranslateX += deltaX;
                            mCurrentTranslateY += deltaY;
                            // Pans are reported only after began was sent.
                            if (mHasNotifiedZoomingBegan) {
                                notifyListenerOnPan();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mState == State.DRAG) {
                            onPanEnded();
                        }
                        // Stores the clamped translation so the next drag starts from what is
                        // shown: with allowed range [-1000, 0], a drag to +150 shows 0 and stores
                        // 0. If this up produced a fling, the gesture detector above has already
                        // set FLING, and the state now returns to NONE while that fling keeps
                        // running.
                        fixTranslation();
                        setState(State.NONE);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting one finger of several ends the pinch or drag state.
                        setState(State.NONE);
                        break;
                }
            }

            // Runs after every event, so pinch steps from onScale and drag moves become visible at
            // once. Returning true consumes every event.
            updateContentTransform();
            return true;
        }
    }
}
