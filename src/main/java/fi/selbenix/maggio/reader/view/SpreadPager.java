package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager of an issue's spreads, driven by PagesPagerAdapter.
 */
public class SpreadPager extends ViewPager {
    /**
     * This is the constructor used when the pager is inflated from XML.
     */
    public SpreadPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
