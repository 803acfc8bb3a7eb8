/*
 * Broadcasts pager adapter events to the PagerAdapterObserver instances registered through the
 * inherited Observable methods, each notify method calling the matching callback on every observer
 * in list order.
 */
package fi.selbenix.maggio.reader.view;

import android.database.Observable;

public class PagerAdapterObservable extends Observable<PagerAdapterObserver> {

    public void notifyScrollStopsChanged() {
        for (PagerAdapterObserver observer : mObservers) {
            observer.onScrollStopsChanged();
        }
    }

    public void notifyPageWidthsChanged() {
        for (PagerAdapterObserver observer : mObservers) {
            observer.onPageWidthsChanged();
        }
    }

    /**
     * The index is passed to each observer unchanged, with no range check here.
     */
    public void notifyPageWidthChanged(int index) {
        for (PagerAdapterObserver observer : mObservers) {
            observer.onPageWidthChanged(index);
        }
    }

    public void notifyRemovedPageStopAtIndex(int index) {
        for (PagerAdapterObserver observer : mObservers) {
            observer.onRemovedPageStopAtIndex(index);
        }
    }

    public void notifyChanged() {
        for (PagerAdapterObserver observer : mObservers) {
            observer.onChanged();
        }
    }

    public void notifyInvalidated() {
        for (PagerAdapterObserver observer : mObservers) {
            observer.onInvalidated();
        }
    }
}
