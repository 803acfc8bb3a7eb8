/*
 * Keeps a row of tab views in step with a ViewPager. setTabTitleProvider must be called first,
 * then setViewPager, which hooks a page change listener to the pager and a data set observer to
 * its adapter, then builds the tabs. The page change listener saves the page and swipe fraction in
 * mScrollPosition and mScrollOffset, scrolls the strip and asks for a redraw. dispatchDraw paints
 * the dividers and the indicator from those two fields, so the indicator moves with the finger,
 * while title colours change only on selection or a rebuild.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.config.UIConfiguration;
import fi.selbenix.richiekit.Helpers;

/**
 * A scrolling strip of tabs bound to a ViewPager: one tab per page, a tap selects its page and an
 * indicator under the tabs follows the pager. Tab views come from a {@link TabTitleProvider}; a
 * TextView tab gets the adapter's page title. The tabs are rebuilt whenever the adapter notifies
 * a data set change.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * getTitleView is asked again for every page on every rebuild, and its view goes straight into
     * the strip, so it must not already have a parent; only a TextView gets its text, gravity and
     * single line set here.
     */
    public interface TabTitleProvider {
        View getTitleView(int position);

        /**
         * Whether a divider sets this tab apart from the tabs before it.
         */
        boolean isSeparated(int position);
    }

    /**
     * Applied to all four sides of every tab and converted to pixels on each rebuild.
     */
    private static final int TAB_PADDING_DP = 16;

    /**
     * The only child of the scroll view; child i is the tab of page i, which clicks, colours and
     * drawing all rely on.
     */
    private final LinearLayout mTabStrip;
    private final ColorsConfiguration mColors;
    private final Paint mIndicatorPaint = new Paint();
    /**
     * Dividers share the unselected title colour.
     */
    private final Paint mDividerPaint = new Paint();
    /**
     * Thickness in pixels of the indicator bar along the bottom edge.
     */
    private final float mIndicatorHeight;
    private final float mDividerWidth;
    private TabTitleProvider mTabTitleProvider;
    private ViewPager mViewPager;
    /**
     * Page at the left of the current swipe and the fraction from 0 towards the next page, as
     * onPageScrolled reports them; dispatchDraw reads both.
     */
    private int mScrollPosition;
    private float mScrollOffset;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the scroll view's width when its tabs are narrower in total.
        setFillViewport(true);
        mColors = new ColorsConfiguration(getResources());
        setBackgroundColor(mColors.getColorTabBarBackground());
        mIndicatorPaint.setColor(mColors.getColorTabBarIndicator());
        mDividerPaint.setColor(mColors.getColorTabBarNonSelectedTitles());
        mIndicatorHeight = new UIConfiguration(getResources()).getTabBarSelectedIndicatorHeight();
        // Dividers are 1 dp wide.
        mDividerWidth = Helpers.convertDpToPixels(context, 1);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Must be set before {@link #setViewPager(ViewPager)}.
     */
    public void setTabTitleProvider(TabTitleProvider tabTitleProvider) {
        mTabTitleProvider = tabTitleProvider;
    }

    /**
     * Binds the strip to the pager and its current adapter; call once, after setAdapter.
     */
    public void setViewPager(ViewPager viewPager) {
        // Kept because tab clicks and every rebuild read the adapter and current item through it.
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mScrollPosition = position;
                mScrollOffset = positionOffset;
                View tab = mTabStrip.getChildAt(position);
                if (tab != null) {
                    // Keeps the tab under the indicator in the middle of the strip where it can.
                    int x = tab.getLeft() + (int) (positionOffset * tab.getWidth());
                    // scrollTo clamps to the scroll range. Example: tab left 300, width 100,
                    // offset 0.5 and strip width 400 give x = 350 and a scroll to 350 + (100 -
                    // 400) / 2 = 200.
                    scrollTo(x + (tab.getWidth() - getWidth()) / 2, 0);
                }
                // Redraws even when the strip could not scroll, so the indicator still moves.
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                // Title colours change only when a page becomes selected, not during the swipe.
                updateTabColors(position);
            }
        });
        // Needs the adapter to be set on the pager already; only this adapter is observed.
        viewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                populateTabStrip();
            }
        });
        // First build; later builds come from the observer.
        populateTabStrip();
    }

    private void populateTabStrip() {
        // Every tab view is dropped and requested again from the provider.
        mTabStrip.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        int padding = (int) Helpers.convertDpToPixels(getContext(), TAB_PADDING_DP);
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = mTabTitleProvider.getTitleView(i);
            if (tab instanceof TextView) {
                TextView title = (TextView) tab;
                title.setText(adapter.getPageTitle(i));
                title.setGravity(Gravity.CENTER);
                title.setSingleLine(true);
            }
            // Overwrites any padding the provider's view had.
            tab.setPadding(padding, padding, padding, padding);
            // A final copy for the click listener, since i keeps changing.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Tabs wrap their content, so widths differ; the indicator uses each tab's own bounds.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // The indicator restarts on the pager's current page with no offset, because the old
        // position may point past the new tabs.
        mScrollPosition = mViewPager.getCurrentItem();
        mScrollOffset = 0f;
        updateTabColors(mScrollPosition);
        invalidate();
    }

    /**
     * A selected index outside the tabs leaves every tab in the unselected colour.
     */
    private void updateTabColors(int selected) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            int color = i == selected ? mColors.getColorTabBarSelectedTitle() : mColors.getColorTabBarNonSelectedTitles();
            View tab = mTabStrip.getChildAt(i);
            if (tab instanceof TextView) {
                ((TextView) tab).setTextColor(color);
            } else if (tab instanceof ImageView) {
                ((ImageView) tab).setColorFilter(color);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the dividers and indicator lie on top of them.
        super.dispatchDraw(canvas);
        // The canvas is already scrolled, so the strip's own coordinates apply.
        int height = getHeight();
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            if (mTabTitleProvider.isSeparated(i)) {
                float x = mTabStrip.getLeft() + mTabStrip.getChildAt(i).getLeft();
                // Divider at the left edge of tab i over the middle half of the height: for height
                // 48 it runs from 12 to 36.
                canvas.drawRect(x, height / 4, x + mDividerWidth, height * 3 / 4, mDividerPaint);
            }
        }
        View tab = mTabStrip.getChildAt(mScrollPosition);
        // No tab at the saved position, as with an empty adapter, means no indicator.
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = mTabStrip.getChildAt(mScrollPosition + 1);
        // On the last tab there is no next one, so the indicator keeps that tab's bounds.
        if (next != null) {
            // Mid-swipe, the indicator slides and stretches towards the next tab.
            left += mScrollOffset * (next.getLeft() - left);
            // Example: tab 0 to 100, next tab 100 to 180, offset 0.25 give left 25 and right 100 +
            // 0.25 × 80 = 120.
            right += mScrollOffset * (next.getRight() - right);
        }
        // Tab bounds are relative to the strip, so its left edge is added, as for the dividers.
        canvas.drawRect(mTabStrip.getLeft() + left, height - mIndicatorHeight, mTabStrip.getLeft() + right, height, mIndicatorPaint);
    }
}
