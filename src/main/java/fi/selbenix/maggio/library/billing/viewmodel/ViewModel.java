/*
 * Turns product-loading and purchase callbacks into one list of buttons and a set of UI events for
 * a purchase screen. The single-product load and the subscription load are tracked by separate
 * updating flags. Only when both have finished, and neither failed fatally, are their buttons
 * appended after the sign-in and restore buttons and passed to Events.onInitialLayout. Busy is
 * raised when the first load starts and cleared on layout or on a failure. Restore and purchase
 * callbacks are forwarded to Events, with busy toggled and error texts taken from the
 * StringProvider.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.List;

public class ViewModel implements ProductDetailManager.Events {
    /**
     * Buttons in display order: sign-in (only when login is shown) and restore come first, then
     * the single-product and subscription buttons once both loads have finished.
     */
    private final List<ButtonViewModel> mButtons;
    private final StringProvider mStringProvider;
    private final boolean mDisplayLogin;
    private final Events mEvents;

    /**
     * Each flag is true between its ...Updating callback and the matching received or failed
     * callback; the layout is posted only when both are false.
     */
    private boolean mSingleProductUpdating;
    private boolean mSubscriptionProductsUpdating;
    /**
     * Once either failure path sets this flag, checkUpdatingState no longer posts a layout;
     * nothing in this class clears it.
     */
    private boolean mFatalErrorDuringUpdate;

    /**
     * These lists stay null until the matching products arrive, so postInitialLayout skips any
     * list whose load never reported products.
     */
    private List<ButtonViewModel> mSingleButtons;
    private List<ButtonViewModel> mSubscriptionButtons;

    public interface Events {
        void onInitialLayout(String titleLabelStr, String issueDescriptionStr, String purchasesDescriptionStr, List<ButtonViewModel> buttons);
        void onNonFatalError(String errorMessage);
        void onFatalError(String errorMessage);;
        @SuppressWarnings("UnusedParameters")
        void onPurchase(String receipt);

        @SuppressWarnings("UnusedParameters")
        void onRestore(String receipt);

        void onBusy(boolean busy);
    }

    public ViewModel(StringProvider stringProvider, boolean displayLogin, Events events) {
        mButtons = new ArrayList<>();
        mStringProvider = stringProvider;
        mEvents = events;
        mDisplayLogin = displayLogin;
        createInitialButtons(stringProvider, displayLogin);
    }

    /**
     * The third constructor argument tags the button kind as this class uses it: 0 for sign-in, 1
     * for restore, 2 for a single purchase, 3 for a subscription.
     */
    private void createInitialButtons(StringProvider stringProvider, boolean displayLogin) {
        if (displayLogin) {
            mButtons.add(new ButtonViewModel(stringProvider.getSignInButtonTitle(), null, 0));
        }
        mButtons.add(new ButtonViewModel(stringProvider.getRestoreButtonTitle(), null, 1));
    }

    private void checkUpdatingState() {
        if (mFatalErrorDuringUpdate) {
            return;
        }

        if (!mSingleProductUpdating && !mSubscriptionProductsUpdating) {
            postInitialLayout();
        }
    }

    private void postInitialLayout() {
        if (mSingleButtons != null) {
            mButtons.addAll(mSingleButtons);
        }
        if (mSubscriptionButtons != null) {
            mButtons.addAll(mSubscriptionButtons);
        }
        mEvents.onInitialLayout(mStringProvider.getTitle(),
                                mStringProvider.getIssueDrescription(),
                                mStringProvider.getPurchasesDescription(),
                                mButtons);
        mEvents.onBusy(false);
    }

    @Override
    public void onSingleProductsUpdating() {
        mSingleProductUpdating = true;
        // Busy is raised only if the subscription load is not already running, so two overlapping
        // loads send a single onBusy(true).
        if (!mSubscriptionProductsUpdating) {
            mEvents.onBusy(true);
        }
    }

    @Override
    public void onSingleProductsReceived(List<InAppBillingProduct> products) {
        mSingleButtons = new ArrayList<>();
        if(products.size() > 0) {
            for (InAppBillingProduct product : products) {
                ButtonViewModel subscriptionButton = new ButtonViewModel(mStringProvider.getSinglePurchaseButtonTitle(product),
                                                                         product,
                                                                         2);
                mSingleButtons.add(subscriptionButton);
            }
        } else {
            // An empty product list is an error. With login shown it is reported as non-fatal and
            // the layout can still be posted with the other buttons; without login it takes the
            // fatal path.
            if (mDisplayLogin) {
                mEvents.onNonFatalError(mStringProvider.getSingleProductUpdateFailed());
            } else {
                onSingleProductsFailed();
            }
        }
        // The flag is cleared after the fatal path too. For an empty list without login:
        // onSingleProductsFailed sets the fatal flag and sends onFatalError, then
        // checkUpdatingState returns early and no layout is posted.
        mSingleProductUpdating = false;
        checkUpdatingState();
    }

    @Override
    public void onSingleProductsFailed() {
        mSingleProductUpdating = false;
        mFatalErrorDuringUpdate = true;
        mEvents.onBusy(false);
        mEvents.onFatalError(mStringProvider.getSingleProductUpdateFailed());
    }

    @Override
    public void onSubscriptionProductsUpdating() {
        mSubscriptionProductsUpdating = true;
        if (!mSingleProductUpdating) {
            mEvents.onBusy(true);
        }
    }

    @Override
    public void onSubscriptionProducts(ArrayList<InAppBillingProduct> subscriptionProducts) {
        mSubscriptionButtons = new ArrayList<>();
        // Mirrors onSingleProductsReceived, but uses subscription titles and button kind 3.
        if(subscriptionProducts.size() > 0) {
            for (InAppBillingProduct product : subscriptionProducts) {
                String title = mStringProvider.getSubscriptionProductButtonTitle(product);
                ButtonViewModel subscriptionButton = new ButtonViewModel(title,
                                                                         product,
                                                                         3);
                mSubscriptionButtons.add(subscriptionButton);
            }
        } else {
            if (mDisplayLogin) {
                mEvents.onNonFatalError(mStringProvider.getSubscriptionProductUpdateFailed());
            } else {
                onSubscriptionProductsFailed();
            }
        }
        mSubscriptionProductsUpdating = false;
        checkUpdatingState();
    }

    @Override
    public void onSubscriptionProductsFailed() {
        mSubscriptionProductsUpdating = false;
        mFatalErrorDuringUpdate = true;
        mEvents.onBusy(false);
        mEvents.onFatalError(mStringProvider.getSubscriptionProductUpdateFailed());
    }

    @Override
    public void onRestoreStarted() {
        mEvents.onBusy(true);
    }

    @Override
    public void onRestore(String receipt) {
        mEvents.onBusy(false);
        mEvents.onRestore(receipt);
    }

    @Override
    public void onRestoreFailed() {
        mEvents.onBusy(false);
        mEvents.onNonFatalError(mStringProvider.getRestoreFailed());
    }

    @Override
    public void onStartPurchase() {
        mEvents.onBusy(true);
    }

    @Override
    public void onPurchaseStarted() {
        // Busy is cleared once the purchase flow has started. The outcome arrives later through
        // onPurchaseProcessed or onPurchaseProcessingFailed, and neither of those changes busy.
        mEvents.onBusy(false);
    }

    @Override
    public void onStartPurchaseFailed() {
        mEvents.onBusy(false);
        mEvents.onNonFatalError(mStringProvider.getStartPurchaseFailed());
    }

    @Override
    public void onPurchaseProcessed(String receipt) {
        mEvents.onPurchase(receipt);
    }

    @Override
    public void onPurchaseProcessingFailed() {
        mEvents.onNonFatalError(mStringProvider.getPurchaseProcessingFailed());
    }
}
