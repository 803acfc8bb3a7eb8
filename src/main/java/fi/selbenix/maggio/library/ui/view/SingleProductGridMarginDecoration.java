package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import fi.selbenix.maggio.library.R;

/**
 * Spaces the issue cells of a single-product grid evenly, edges included. The latest-issue
 * header at position 0 spans the full width and gets no offsets.
 */
public class SingleProductGridMarginDecoration extends RecyclerView.ItemDecoration {
    private final int mSpacing;

    public SingleProductGridMarginDecoration(Context context) {
        mSpacing = (int) context.getResources().getDimension(R.dimen.m_activity_horizontal_margin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        // The grid must use a GridLayoutManager, or this cast fails.
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int column = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
        // Each column gives up the same width, so the cells stay equal: spacing left of the first
        // column, right of the last, and spacing between neighbours.
        outRect.left = mSpacing - column * mSpacing / spanCount;
        // With spacing 24 and 3 columns, column 0 gets 24 left and 8 right, column 1 gets 16 and
        // 16, column 2 gets 8 and 24. Each cell gives up 32, and neighbours are 24 apart.
        outRect.right = (column + 1) * mSpacing / spanCount;
        // Only the top edge is spaced, so rows, the header row included, are one spacing apart.
        outRect.top = mSpacing;
        outRect.bottom = 0;
    }
}
