package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid layout manager that calculates span count based on the column width,
 * instead of having a set span count.
 */
public class DynamicColumnsGridLayoutManager extends GridLayoutManager
{
	private static final int MIN_NUM_COLUMNS = 2;

	private int mMaxColumnWidth = 0;

	/**
	 * The {@code RecyclerView}'s orientation is always vertical and the reverse layout is never used.
	 *
	 * @param context Current context, will be used to access resources.
	 */
	public DynamicColumnsGridLayoutManager (final Context context)
	{
		super(context, MIN_NUM_COLUMNS);
	}

	public void setMaxColumnWidth (final int maxColumnWidth) {
		mMaxColumnWidth = maxColumnWidth;
	}

	@Override
	public void onLayoutChildren (final RecyclerView.Recycler recycler, final RecyclerView.State state) {
		// The span count is recomputed before every layout pass so it follows the current width,
		// such as after rotation.
		updateSpanCount();
		super.onLayoutChildren(recycler, state);
	}

	private void updateSpanCount()
	{
		// Zero means no maximum width was set, so the grid keeps the minimum column count.
		if (mMaxColumnWidth == 0) {
			setSpanCount(MIN_NUM_COLUMNS);
			return;
		}

		// Columns are rounded up so no column exceeds the maximum width; e.g. width 1000 px with
		// max 300 px gives ceil(3.33) = 4 columns of 250 px.
		int spanCount = (int) Math.ceil(((float)getWidth()) / ((float)mMaxColumnWidth));
		// Narrow widths still get at least two columns, even if they then end up narrower than the
		// maximum.
		spanCount = Math.max(MIN_NUM_COLUMNS, spanCount);
		setSpanCount(spanCount);
	}
}
