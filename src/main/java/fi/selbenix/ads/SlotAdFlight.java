/*
 * Pairs one ad chosen for a slot with two callbacks that report back whether it was shown. The
 * callbacks can be fetched only after setUsedInAdView. invalidate reports not-displayed only for a
 * flight that was never marked as used.
 */
package fi.selbenix.ads;

public class SlotAdFlight {
    private final Ad mAd;
    private final String mSlotName;
    private final Runnable mViewDidDisplayCallback;
    private final Runnable mViewDidNotDisplayCallback;
    private boolean mUsedInAdView;

    SlotAdFlight(Ad ad, String slotName, Runnable viewDidDisplayCallback, Runnable viewDidNotDisplayCallback) {
        mAd = ad;
        mSlotName = slotName;
        mViewDidDisplayCallback = viewDidDisplayCallback;
        mViewDidNotDisplayCallback = viewDidNotDisplayCallback;
    }

    Ad getAd() {
        return mAd;
    }

    public String getSlotName() {
        return mSlotName;
    }

    Runnable getViewDidDisplayCallback() {
        verifyAdUsedInAdView();
        return mViewDidDisplayCallback;
    }

    Runnable getViewDidNotDisplayCallback() {
        verifyAdUsedInAdView();
        return mViewDidNotDisplayCallback;
    }

    /**
     * Once a flight is marked used, this does nothing, leaving the reporting to whoever took the
     * callbacks.
     */
    public void invalidate() {
        if (!mUsedInAdView) {
            mViewDidNotDisplayCallback.run();
        }
    }

    void setUsedInAdView() {
        mUsedInAdView = true;
    }

    /**
     * Throws IllegalStateException, so a getter called before setUsedInAdView fails immediately
     * instead of returning a callback.
     */
    private void verifyAdUsedInAdView() {
        if (!mUsedInAdView) {
            throw new IllegalStateException("Call setUsedInAdView() first.");
        }
    }
}
