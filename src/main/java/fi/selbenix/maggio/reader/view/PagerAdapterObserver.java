package fi.selbenix.maggio.reader.view;

/**
 * Receives the events of a pager adapter through its PagerAdapterObservable.
 */
public interface PagerAdapterObserver {
    void onScrollStopsChanged();

    void onPageWidthsChanged();

    void onPageWidthChanged(int index);

    /**
     * Stops after index move down by one.
     */
    void onRemovedPageStopAtIndex(int index);

    void onChanged();

    void onInvalidated();
}
