package fi.selbenix.maggio.reader.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a ViewPager. Every page has its own width in pixels, and the pager settles
 * on scroll stops, pixel scroll offsets that need not fall on page starts. Changes to widths or
 * stops are told to the pager through the notify methods.
 */
public abstract class PagerAdapter {
    private final PagerAdapterObservable mObservable = new PagerAdapterObservable();

    public abstract int getPageCount();

    /** @return Width of the page at position in pixels. */
    public abstract int getPageWidth(int position);

    /**
     * The pager reads stops 0 and count - 1 as its drag limits, so there must be at least one stop
     * while there are pages.
     */
    public abstract int getPageStopCount();

    /** @return Scroll offset of stop i in pixels. */
    public abstract int getPageStopPointOffset(int i);

    /** Creates the page at position, adding its view to the container, and returns its key object. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /**
     * Removes the page whose key object instantiateItem returned.
     */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /** Called when the pager has finished instantiating and destroying pages. */
    public abstract void finishUpdate(ViewGroup container);

    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * Only ViewPager registers, and it does so once for each adapter it is given.
     */
    void registerObserver(PagerAdapterObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void notifyScrollStopsChanged() {
        mObservable.notifyScrollStopsChanged();
    }

    public void notifyPageWidthsChanged() {
        mObservable.notifyPageWidthsChanged();
    }

    /**
     * Only the width of the page at index has changed.
     */
    public void notifyPageWidthChanged(int index) {
        mObservable.notifyPageWidthChanged(index);
    }
}
