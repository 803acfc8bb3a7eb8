/*
 * Turns single taps on grid items into onIssueGridClick callbacks. Each intercepted event is
 * hit-tested against the RecyclerView's children, passed to a GestureDetector that confirms a
 * single tap, and reported with the item's adapter position. The event is consumed only when a
 * callback is made, and the item at position 0 never produces one.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class IssueRecyclerGridClickListener extends RecyclerView.SimpleOnItemTouchListener {
    private final OnIssueRecyclerGridClickListener mClickListener;
    /**
     * Its listener overrides only onSingleTapUp to return true, so onTouchEvent reports true
     * mainly when a tap ends.
     */
    private final GestureDetector mGestureDetector;

    public IssueRecyclerGridClickListener(Context context, OnIssueRecyclerGridClickListener listener) {
        mClickListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        boolean     result = false;

        final float x = e.getX();
        final float y = e.getY();
        View childViewUnder = null;

        // Children are scanned from last to first so that, where they overlap, the one drawn on
        // top wins. Translation is added so that moved or animated children are hit where they
        // appear; a child with left 100 and translationX 20 covers x from 120.
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            final View child = view.getChildAt(i);
            final float translationX = ViewCompat.getTranslationX(child);
            final float translationY = ViewCompat.getTranslationY(child);
            if (x >= child.getLeft() + translationX &&
                    x <= child.getRight() + translationX &&
                    y >= child.getTop() + translationY &&
                    y <= child.getBottom() + translationY) {
                childViewUnder = child;
                break;
            }
        }

        // Short-circuits, so the detector sees only events that land over a child.
        if (childViewUnder != null && mGestureDetector.onTouchEvent(e)) {
            // The item at adapter position 0 is not clickable
            int adapterPosition = view.getChildAdapterPosition(childViewUnder);
            // NO_POSITION means the child currently has no adapter position, so there is nothing
            // to report.
            if (adapterPosition != 0 && adapterPosition != RecyclerView.NO_POSITION) {
                mClickListener.onIssueGridClick(childViewUnder, view.getChildAdapterPosition(childViewUnder));
                result = true;
            }
        }

        // Returning true makes the RecyclerView claim the gesture instead of passing it on to its
        // children.
        return result;
    }

    public interface OnIssueRecyclerGridClickListener {
        void onIssueGridClick(View view, int position);
    }
}
