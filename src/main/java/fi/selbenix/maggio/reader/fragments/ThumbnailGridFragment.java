/*
 * Builds the table of contents grid for the issue named in the arguments. It works out the
 * reader's orientation in the same way as the pages adapter, takes the issue's grid cell size and
 * spacing for that orientation, and fills a GridView through an inline adapter. Each cell holds
 * one PageView per page of a spread, placed at the frame the spread computes. Taps on pages go to
 * the listener given to setListener.
 */
package fi.selbenix.maggio.reader.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.maggio.reader.view.PageView;

/**
 * The table of contents grid: one cell a spread, in the issue's grid columns and spacing, scrolled
 * to the spread of the "currentPageIndex" argument. A tap on a page is told to the listener.
 */
public class ThumbnailGridFragment extends Fragment
{
    public interface Listener
    {
        void thumbnailGridFragmentOnTap(ThumbnailGridFragment sender, PageViewModel page);
    }

    /**
     * Built once from the thumbnail size and the grid target flag, and passed to every PageView's
     * setImageSize.
     */
    private static final int IMAGE_PURPOSE = ImagePurpose.withSizeThumbnail(ImagePurpose.FLAG_TARGET_GRID);

    private Listener mListener;

    /**
     * Must be set before any page is tapped, because the click handler calls it directly.
     */
    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final IssueViewModel issue = Maggio.getInstance().getPresentationInfo(
                getArguments().getString(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY)).getIssue();
        final Issue.Orientation orientation = PagesPagerAdapter.orientationForIssue(
                getActivity().getWindowManager().getDefaultDisplay(), getResources().getConfiguration(), issue);
        // The cell size depends on the orientation, so the grid is laid out for the orientation
        // current when the view is created.
        final Size cellSize = issue.sizeOfGridThumbnailInOrientation(orientation);
        final int spacing = issue.getGridCellSpacing();

        final GridView grid = (GridView) inflater.inflate(R.layout.fragment_thumbnail_grid, container, false);
        // The column count always comes from the portrait setting, whatever the orientation.
        grid.setNumColumns(issue.getGridPortraitColumns());
        grid.setHorizontalSpacing(spacing);
        grid.setVerticalSpacing(spacing);
        // The same spacing pads the grid's edges, so the outer margins match the gaps between
        // cells.
        grid.setPadding(spacing, spacing, spacing, spacing);
        grid.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return issue.spreadCount();
            }

            @Override
            public Object getItem(int position)
            {
                return issue.getSpread(position);
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                final SpreadViewModel spread = issue.getSpread(position);
                // A spread with a forced page orientation shows its pages in that orientation;
                // every other spread uses the reader's orientation.
                final Issue.Orientation pageOrientation = spread.hasForcedPageOrientation() ? spread.getForcedPageOrientation() : orientation;
                final FrameLayout cell = new FrameLayout(getActivity());
                // Each cell is as tall as the grid thumbnail size and fills its column's width.
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) cellSize.height));
                for (final PageViewModel page : spread.getPages()) {
                    // The frame is in the cell's coordinates; its left and top become the margins
                    // below, so the pages sit in the cell as they sit in the spread.
                    final Rect frame = spread.frameForPage(page, cellSize, orientation, true, false, true, false);
                    final PageView pageView = new PageView(getActivity(), Maggio.getInstance().getImageRenderer());
                    pageView.set(page, pageOrientation, orientation, false);
                    pageView.setImageSize(frame.width(), frame.height(), IMAGE_PURPOSE);
                    pageView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The page is captured separately for each view, so the listener
                            // receives the tapped page itself rather than its spread.
                            mListener.thumbnailGridFragmentOnTap(ThumbnailGridFragment.this, page);
                        }
                    });
                    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frame.width(), frame.height());
                    params.leftMargin = frame.left;
                    params.topMargin = frame.top;
                    cell.addView(pageView, params);
                }
                return cell;
            }
        });
        // Scrolls to the spread that holds the current page, with page index 0 when the argument
        // is missing. For example, if page 5 belongs to spread 3, grid item 3 is selected.
        grid.setSelection(issue.getPage(getArguments().getInt("currentPageIndex", 0)).getSpread().getIndexInIssue());
        return grid;
    }
}
