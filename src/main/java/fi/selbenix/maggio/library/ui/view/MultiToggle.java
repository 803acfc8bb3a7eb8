/*
 * A horizontal row of text buttons that acts as a selector, with one selected button at a time
 * marked by a thin bar drawn under its title. setToggleButtons creates the buttons once, with
 * equal weights and dividers between them. Clicks update the selected index, notify the
 * SelectionListener and redraw. onDraw places the bar using the selected button's position and its
 * title's measured width.
 */
package fi.selbenix.maggio.library.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import fi.selbenix.maggio.library.R;
import fi.selbenix.richiekit.Helpers;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class MultiToggle extends LinearLayout implements View.OnClickListener {

    private final static int TITLES_TEXT_COLOR = 0xff595959;
    private static final int SELECTED_INDICATOR_DEFAULT_COLOR = 0xff595959;
    /**
     * Serves as the buttons' text size in sp and, unscaled, as the paint size when measuring the
     * title for the bar.
     */
    private static final float TITLES_TEXT_SIZE = 16.0f;
    /**
     * The bar height, the padding on each side of the title and the divider padding are in dp, and
     * each is scaled by density where it is used.
     */
    private static final float SELECTED_INDICATOR_HEIGHT = 1.0f;
    private static final float SELECTED_INDICATOR_PADDING = 18.0f;
    private static final float DIVIDER_PADDING = 14.0f;
    /**
     * This is an index into mButtons, and it starts at 0 so the first button is selected before
     * any click.
     */
    private int mSelected = 0;
    private final List<Button> mButtons = new ArrayList<>();
    private final Paint mSelectedIndicatorPaint = new Paint();
    private SelectionListener mSelectionListener;

    public MultiToggle(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mSelectedIndicatorPaint.setColor(SELECTED_INDICATOR_DEFAULT_COLOR);
        // Dividers appear only between buttons, not at either end.
        setShowDividers(SHOW_DIVIDER_MIDDLE);
        setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.m_multi_toggle_separator));
        setDividerPadding(Math.round(DIVIDER_PADDING * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Get the selected button
        Button selectedButton = mButtons.get(mSelected);

        // Calculate selected indicator geometry
        mSelectedIndicatorPaint.setTextSize(TITLES_TEXT_SIZE);
        // Width = text size + 2 * padding (padding declared in dp)
        float width = Math.round(mSelectedIndicatorPaint.measureText(selectedButton.getText().toString()) * getResources().getDisplayMetrics().density) +
                SELECTED_INDICATOR_PADDING * getResources().getDisplayMetrics().density * 2;
        // Example: at density 2, a title measuring 40 at size 16 gives round(80) + 2 * 36 = 152px.
        // In a 300px button, the bar then starts 74px in from the button's left edge.
        float indicatorSideMargin = (selectedButton.getWidth() - width) / 2;
        float left = selectedButton.getLeft() + indicatorSideMargin;
        // The bar is 1dp tall and sits flush with the bottom edge.
        float top = getHeight() - SELECTED_INDICATOR_HEIGHT * getResources().getDisplayMetrics().density;
        float right = left + width;
        float bottom = getHeight();
        // Paint indicator
        canvas.drawRect(left, top, right, bottom, mSelectedIndicatorPaint);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < mButtons.size(); i++) {
            // Clicking the already selected button sends no notification, though the view still
            // redraws.
            boolean isSelectionChanged = mButtons.get(i) == v && mSelected != i;
            if (isSelectionChanged) {
                mSelected = i;
                if (mSelectionListener != null) {
                    mSelectionListener.selectionChanged(i);
                }
            }
        }
        invalidate();
    }

    /**
     * @param toggleText Specify the set of buttons, this can only be done once ever and need to
     *                   happen before any layout or drawing is done since it uses layouting.
     */
    public void setToggleButtons(String... toggleText) {
        if (mButtons.size() > 0) {
            throw new IllegalStateException("Buttons can only be set once.");
        }

        if (toggleText.length == 0) {
            throw new IllegalStateException("Title list cannot be empty.");
        }

        for (String title : toggleText) {
            Button button = new Button(getContext());
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setTextColor(TITLES_TEXT_COLOR);
            button.setTextSize(TITLES_TEXT_SIZE);
            // Each button gets a weight of 1/n, so all of them share the row's width equally.
            button.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f / toggleText.length));
            button.setText(title);
            button.setOnClickListener(this);
            button.setMinimumWidth((int) Helpers.convertDpToPixels(getContext(), 150));
            addView(button);
            mButtons.add(button);
        }
    }

    /**
     * Let the user set a custom indicator color for the active tab
     *
     * @param color The color of the indicator as an ARGB int
     */
    public void setSelectedIndicatorColor(@ColorInt int color) {
        mSelectedIndicatorPaint.setColor(color);
        invalidate();
    }

    /**
     * Listen to selection changes with this interface.
     *
     * @param selectionListener Listener notified when the selection changes.
     */
    public void setSelectionListener(SelectionListener selectionListener) {
        mSelectionListener = selectionListener;
    }

    public interface SelectionListener {

        void selectionChanged(int selected);

    }
}
