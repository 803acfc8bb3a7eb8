/*
 * Lays out one inflated card per issue, each a cover image with a title below it, in a grid whose
 * column count depends on the layout priority and the width in dp. setIssues rebuilds the child
 * cards. onMeasure then picks the columns and rows and computes every cover size, and onLayout
 * places the cards using those sizes, so mNumColumns, mNumRows and mCoverSizes must be filled by
 * measuring before layout reads them. When the height is not UNSPECIFIED, every issue goes into a
 * single row instead. Taps on a card report the issue and its cover image view to the Listener,
 * and getIssueViewHolder finds a card by issue URI.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.loader.IssueLoadInfo;
import fi.selbenix.maggio.library.ui.IssueViewHolder;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.maggio.reader.rendering.IntSize;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is a view that moves cover image views around in order to present all the issues as
 * large as possible given all constraints.
 * <p/>
 * The title is always below the cover, with 23dp left for it under each cover.
 */
public class LatestIssuesView extends ViewGroup implements View.OnClickListener, IssueViewHolderProvider {

    /**
     * These are the layout priorities accepted by setLayoutPriority, and each one maps to its own
     * column table in calculateNumColumnsForEffectiveWidth.
     */
    public static final int FILL_WIDTH = 0;
    public static final int REDUCED_HEIGHT = 1;
    public static final int FILL_WIDTH_EXTRA_HEIGHT = 2;
    public static final int LESS_REDUCED_HEIGHT = 3;
    /**
     * In LESS_REDUCED_HEIGHT mode, a portrait top container taller than 1.4 times its width gets 3
     * columns instead of 5.
     */
    private static final float NARROW_ASPECT_RATIO_LIMIT = 1.4f;
    /**
     * These are width breakpoints in dp. Widths below 450, below 800, below 1100 and anything
     * wider select successively larger column counts.
     */
    private static final int WIDTH_DP_HIGH = 1100;
    private static final int WIDTH_DP_MEDIUM = 800;
    private static final int WIDTH_DP_LOW = 450;
    private static final int SPACE_FOR_TITLE_DP = 23;
    private int mGravity = Gravity.CENTER_HORIZONTAL;
    private int mLayoutPriority = FILL_WIDTH;
    private List<IssueLoadInfo> mIssues;
    private Listener mListener;
    private List<View> mIssueViews;
    private LayoutInflater mInflater;
    /**
     * Holds one size per issue in issue order, filled by onMeasure and read by onLayout at the
     * same index as mIssueViews.
     */
    private List<IntSize> mCoverSizes;
    private int mIssuesTitleColor;
    /**
     * These are set in onMeasure, and onLayout places nothing while either of them is 0.
     */
    private int mNumColumns;
    private int mNumRows;
    private View mTopContainerView;

    public LatestIssuesView(Context context) {
        this(context, null);
    }

    public LatestIssuesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIssuesTitleColor = ContextCompat.getColor(context, R.color.m_card_issue_text_title);
        mInflater = LayoutInflater.from(getContext());
    }

    /**
     * Removes every existing card before creating new ones. Passing null leaves no children, and
     * onMeasure then reports a height of 0.
     */
    public void setIssues(List<IssueLoadInfo> issues) {
        mIssues = issues;
        removeAllViews();
        createViews();
        requestLayout();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
        requestLayout();
    }

    public void setLayoutPriority(int layoutPriority) {
        mLayoutPriority = layoutPriority;
        requestLayout();
    }

    public void setTopContainerView(View topContainerView) {
        mTopContainerView = topContainerView;
    }

    /**
     * Titles receive this color in createViews, so it reaches the cards built by the next
     * setIssues call.
     */
    public void setIssuesTitleColor(int issuesTitleColor) {
        mIssuesTitleColor = issuesTitleColor;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        if (mIssues == null || mIssueViews == null || mIssueViews.size() == 0) {
            setMeasuredDimension(width, 0);
        } else if(modeHeight == MeasureSpec.UNSPECIFIED) {
            // Optimise positioning and sizes for the given effective width
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // Example: 1080px at density 2.625 gives 411dp, so FILL_WIDTH picks 2 columns, and 7
            // issues need ceil(7 / 2) = 4 rows.
            int effectiveWidth = (int) (width / metrics.density);
            mNumColumns = calculateNumColumnsForEffectiveWidth(effectiveWidth);
            mNumRows = (int) Math.ceil(((float)mIssues.size()) / mNumColumns);
            // This must follow the column and row assignment, because calculateCoverSizes reads
            // both fields.
            mCoverSizes = calculateCoverSizes(width);
            setMeasuredDimension(width, calculateTotalHeight());
        } else {
            // With a bounded height, all issues share one row. The covers shrink to fit the width,
            // and the given height is reported unchanged.
            mNumColumns = mIssues.size();
            mNumRows = 1;
            mCoverSizes = calculateCoverSizes(width);
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mIssueViews == null || mIssueViews.size() == 0 || mNumColumns == 0 || mNumRows == 0) {
            // Do not layout anything
        } else {
            int containerWidth = r - l;
            int y = 0;
            int padding = (int) getContext().getResources().getDimension(R.dimen.m_latest_issues_views_spacing);
            int verticalPaddingDouble = 2 * padding;
            // Each card reserves 23dp, converted to pixels, below its cover for the title.
            int textDimension = (int) (SPACE_FOR_TITLE_DP * getContext().getResources().getDisplayMetrics().density);
            for (int rowIndex = 0; rowIndex < mNumRows; rowIndex++) {
                // The last row may be partial; for example, 7 issues in 3 columns leave 1 issue
                // for row index 2.
                int numIssuesInRow = Math.min(mIssueViews.size() - mNumColumns * rowIndex, mNumColumns);

                // Layout in a row
                int paddingBetweenIssues = padding;
                int paddingAtStart;
                // Centering applies only to partial rows under CENTER_HORIZONTAL. Full rows start
                // at x = 0 and use the standard spacing.
                boolean centerCover = mGravity == Gravity.CENTER_HORIZONTAL && numIssuesInRow < mNumColumns;
                if (centerCover) {
                    int minimumAccumulatedWidth = 0;
                    int globalIssueIndex = rowIndex * mNumColumns;
                    for (int issueIndex = globalIssueIndex; issueIndex < globalIssueIndex + numIssuesInRow; issueIndex++) {
                        IntSize intSize = mCoverSizes.get(issueIndex);
                        minimumAccumulatedWidth += intSize.width;
                    }
                    int availablePadding = containerWidth - ((numIssuesInRow - 1) * padding + minimumAccumulatedWidth);
                    if (numIssuesInRow > 1) {
                        // Example: with a 1000px container, 20px padding and two 320px covers,
                        // available = 1000 - (20 + 640) = 340. The gap is min(320, 340 / 3) = 113,
                        // and the start offset is (340 - 113) / 2 = 113.
                        paddingBetweenIssues = (int) Math.min(minimumAccumulatedWidth / ((float) numIssuesInRow), availablePadding / ((float) numIssuesInRow + 1));
                    } else {
                        // A lone cover gets no gap, so it starts at half the available padding.
                        paddingBetweenIssues = 0;
                    }
                    paddingAtStart = (availablePadding - paddingBetweenIssues) / 2;
                } else {
                    paddingAtStart = 0;
                }

                int x = paddingAtStart;

                for (int colIndex = 0; colIndex < mNumColumns; colIndex++) {

                    int issueIndex = mNumColumns * rowIndex + colIndex;
                    if (issueIndex >= mIssueViews.size()) {
                        break;
                    }

                    IntSize intSize = mCoverSizes.get(issueIndex);

                    View view = mIssueViews.get(issueIndex);
                    ImageView image = (ImageView) view.findViewById(R.id.m_image);
                    // The image's params are set to the computed size before the card is measured,
                    // so the cover fills exactly its slot.
                    ViewGroup.LayoutParams params = image.getLayoutParams();
                    params.width = intSize.width;
                    params.height = intSize.height;
                    image.setLayoutParams(params);

                    view.measure(intSize.width, intSize.height + textDimension);
                    view.layout(x, y, x + intSize.width, y + intSize.height + textDimension);

                    x += intSize.width + paddingBetweenIssues;
                }

                int firstElementIndexInRow = rowIndex * mNumColumns;
                // The row height comes from the row's first cover only, the same rule
                // calculateTotalHeight uses, and each row adds twice the spacing below it.
                y += mCoverSizes.get(firstElementIndexInRow).height + textDimension + verticalPaddingDouble;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the issue's index in mIssues, set in createViews.
        int index = (Integer) v.getTag();
        if (mListener != null && mIssues != null) {
            mListener.onIssueClicked(mIssues.get(index), v.findViewById(R.id.m_image));
        }
    }

    // IssueViewHolderProvider

    @Override
    public IssueViewHolder getIssueViewHolder(Uri issueUri) {
        // Matches by equals on each issue's uri and returns null when there are no issues or
        // nothing matches.
        if (mIssues != null) {
            for (int i = 0; i < mIssues.size(); i++) {
                if (mIssues.get(i).uri.equals(issueUri)) {
                    // The loader gives no null entries, so every issue got a view at its index.
                    View issueView = mIssueViews.get(i);
                    return new IssueViewHolder(issueView);
                }
            }
        }
        return null;
    }

    /**
     * Null entries in mIssues get no card. Each card's tag holds its index in mIssues, and cover
     * images load through Picasso into each card's image view.
     */
    private void createViews() {
        if (mIssues == null || mIssues.size() == 0) {
            return;
        }

        int numViews = mIssues.size();
        mIssueViews = new ArrayList<>();
        for (int i = 0; i < numViews; i++) {
            IssueLoadInfo issue = mIssues.get(i);
            if (issue != null) {
                View view = mInflater.inflate(R.layout.m_issue_view, this, false);
                TextView name = (TextView) view.findViewById(R.id.m_name);
                name.setText(issue.name);
                name.setTextColor(mIssuesTitleColor);

                ImageView image = (ImageView) view.findViewById(R.id.m_image);
                UIUtils.getPicasso(getContext()).load(issue.largeCoverImageUrl).into(image, null);
                mIssueViews.add(view);
                addView(view);
                view.setTag(i);
                view.setClickable(true);
                view.setOnClickListener(this);
            }
        }
    }

    private List<IntSize> calculateCoverSizes(int parentWidth) {
        // Calculate positions and scales for all the issues to appear in equal size and to fill
        // the parent space.

        if (mIssues == null) {
            // Cover sizes not yet available
            return new ArrayList<>();
        } else {

            // Start by taking the number of columns and calculate a desired width for each cover.
            // Use that width to find the largest cover height among all the issues.

            List<IntSize> coverSizes = new ArrayList<>(mIssues.size());
            int horizontalGaps = (int) getContext().getResources().getDimension(R.dimen.m_latest_issues_views_spacing);
            // Example: a width of 1000 with 3 columns and 20px gaps gives (1000 - 40) / 3 = 320
            // per cover. A 600x800 cover then needs floor(320 * 800 / 600) = 426, and the tallest
            // such value becomes the common height. Every issue needs a largeCoverImageSize with
            // non-zero sides.
            int practicalCoverWidth = (int) ((parentWidth - (mNumColumns - 1) * horizontalGaps) / ((float) mNumColumns));
            int commonCoverHeight = 0;
            for (IssueLoadInfo issue : mIssues) {
                int practicalCoverHeight = (int) Math.floor(practicalCoverWidth * issue.largeCoverImageSize.height / ((float) issue.largeCoverImageSize.width));
                commonCoverHeight = Math.max(commonCoverHeight, practicalCoverHeight);
            }

            // Find all sizes for each cover by calculating their natural aspect ratio with the
            // determined height. Then calculate an accumulated width for each row and find what
            // width each cover will need as a share of the full row width, with some added space
            // for the horizontal gaps. This is finally used as the actual cover width and height.
            for (int rowIndex = 0; rowIndex < mNumRows; rowIndex++) {
                int defaultRowWidth = 0;
                int actualElementsInRow = 0;
                for (int colIndex = 0; colIndex < mNumColumns; colIndex++) {
                    int issueIndex = mNumColumns * rowIndex + colIndex;
                    if (issueIndex >= mIssues.size()) {
                        break;
                    }

                    IssueLoadInfo issue = mIssues.get(issueIndex);
                    int coverWidth = (int) (commonCoverHeight * issue.largeCoverImageSize.width / ((float) issue.largeCoverImageSize.height));
                    defaultRowWidth += coverWidth;
                    actualElementsInRow++;
                }
                // This is the width the row really gets: the full width minus all gaps minus the
                // slots of missing covers. Continuing the example, a last row holding 2 of 3
                // covers gets 1000 - 40 - 320 = 640.
                int realRowWidth = parentWidth - (mNumColumns - 1) * horizontalGaps - (mNumColumns - actualElementsInRow) * practicalCoverWidth;
                for (int colIndex = 0; colIndex < mNumColumns; colIndex++) {
                    int issueIndex = mNumColumns * rowIndex + colIndex;
                    if (issueIndex >= mIssues.size()) {
                        break;
                    }

                    IssueLoadInfo issue = mIssues.get(issueIndex);
                    int standardWidth = (int) (commonCoverHeight * issue.largeCoverImageSize.width / ((float) issue.largeCoverImageSize.height));
                    // Each cover takes a share of realRowWidth in proportion to its width at the
                    // common height. Example: two 600x800 covers each measure 319 at height 426,
                    // so each gets ceil(319 / 638 * 640) = 320 and a height of ceil(320 * 800 /
                    // 600) = 427.
                    int preferredWidth = (int) Math.ceil(standardWidth / ((float) defaultRowWidth) * realRowWidth);
                    int preferredHeight = (int) Math.ceil((float) preferredWidth * issue.largeCoverImageSize.height / issue.largeCoverImageSize.width);

                    IntSize intSize = new IntSize(preferredWidth, preferredHeight);
                    coverSizes.add(intSize);
                }
            }

            return coverSizes;
        }
    }

    /**
     * setLayoutPriority accepts any int, so an unknown priority only throws here, at measure time.
     */
    private int calculateNumColumnsForEffectiveWidth(int effectiveWidth) {
        int numCols;
        switch (mLayoutPriority) {
            case FILL_WIDTH:
                numCols = calculateNumColumnsForFillWidthMode(effectiveWidth);
                break;
            case REDUCED_HEIGHT:
                numCols = calculateNumColumnsForReducedHeightMode(effectiveWidth);
                break;
            case FILL_WIDTH_EXTRA_HEIGHT:
                numCols = calculateNumColumnsForFillWidthModeExtraHeight(effectiveWidth);
                break;
            case LESS_REDUCED_HEIGHT:
                numCols = calculateNumColumnsForLessReducedHeightMode(effectiveWidth);
                break;
            default:
                throw new IllegalStateException("Unsuported LayoutPriority");
        }
        return numCols;
    }

    /**
     * Example: 600dp is at least 450 but below 800, so it gets 3 columns.
     */
    private int calculateNumColumnsForFillWidthMode(int effectiveWidth) {
        int numCols;
        if (effectiveWidth < WIDTH_DP_LOW) {
            numCols = 2;
        } else if (effectiveWidth < WIDTH_DP_MEDIUM) {
            numCols = 3;
        } else if (effectiveWidth < WIDTH_DP_HIGH) {
            numCols = 4;
        } else {
            numCols = 5;
        }
        return numCols;
    }

    /**
     * Uses the same breakpoints as fill-width mode, but with more columns per band, which gives
     * smaller covers.
     */
    private int calculateNumColumnsForReducedHeightMode(int effectiveWidth) {
        int numCols;
        if (effectiveWidth < WIDTH_DP_LOW) {
            numCols = 3;
        } else if (effectiveWidth < WIDTH_DP_MEDIUM) {
            numCols = 5;
        } else if (effectiveWidth < WIDTH_DP_HIGH) {
            numCols = 6;
        } else {
            numCols = 7;
        }
        return numCols;
    }

    /**
     * From 450dp up, a top container that is not wider than it is tall counts as portrait and gets
     * 2 columns. A container not yet laid out reports 0 by 0 and also lands in the portrait
     * branch.
     */
    private int calculateNumColumnsForFillWidthModeExtraHeight(int effectiveWidth) {
        int numCols;
        if (mTopContainerView == null || effectiveWidth < WIDTH_DP_LOW) {
            numCols = calculateNumColumnsForFillWidthMode(effectiveWidth);
        } else {
            int width = mTopContainerView.getWidth();
            int height = mTopContainerView.getHeight();
            if (width > height) { // Landscape
                numCols = calculateNumColumnsForFillWidthMode(effectiveWidth);
            } else { // Portrait
                numCols = 2;
            }
        }
        return numCols;
    }

    private int calculateNumColumnsForLessReducedHeightMode(int effectiveWidth) {
        int numCols;
        if (mTopContainerView == null || effectiveWidth < WIDTH_DP_LOW) {
            numCols = calculateNumColumnsForReducedHeightMode(effectiveWidth);
        } else {
            int width = mTopContainerView.getWidth();
            int height = mTopContainerView.getHeight();
            if (width > height) { // Landscape
                numCols = calculateNumColumnsForReducedHeightMode(effectiveWidth);
            } else { // Portrait
                // Example: a 1080x1920 container gives 1.78, which is above 1.4, so it gets 3
                // columns; a 1200x1500 container gives 1.25, so it gets 5.
                float ratio = ((float) height) / ((float) width);
                if (ratio > NARROW_ASPECT_RATIO_LIMIT) {
                    // Tall portrait containers get fewer columns
                    numCols = 3;
                } else {
                    numCols = 5;
                }
            }
        }
        return numCols;
    }

    /**
     * Sums each row's first cover height plus the title band, and adds twice the spacing between
     * rows only, not after the last one. Example: at density 2.625 the band is 60px, so two rows
     * of 427px covers with 20px spacing give 2 * 487 + 40 = 1014.
     */
    private int calculateTotalHeight() {
        int horizontalSpacing = (int) getContext().getResources().getDimension(R.dimen.m_latest_issues_views_spacing);
        int verticalSpacing = horizontalSpacing * 2;
        int totalCardHeight = 0;
        int textDimension = (int) (SPACE_FOR_TITLE_DP * getContext().getResources().getDisplayMetrics().density);
        for (int rowIndex = 0; rowIndex < mNumRows; rowIndex++) {
            // The height of the first issue in each row is used as the row height
            int issueIndex = rowIndex * mNumColumns;
            IntSize intSize = mCoverSizes.get(issueIndex);
            int cardHeight = intSize.height + textDimension;
            totalCardHeight += cardHeight;
        }
        return totalCardHeight + (mNumRows - 1) * verticalSpacing;
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FILL_WIDTH, REDUCED_HEIGHT, FILL_WIDTH_EXTRA_HEIGHT, LESS_REDUCED_HEIGHT})
    public @interface LayoutPriority {
    }

    public interface Listener {

        void onIssueClicked(IssueLoadInfo issue, View coverView);

    }
}
