/*
 * Drives the in-app billing steps for one detail screen and reports each step's progress through
 * the Events listener. The constructor binds a BillingServiceConnector, and once the service
 * connects, it loads details for the single and bundle products ("inapp") and for the subscription
 * products ("subs"). restore, purchase and processPurchase forward to the connector and map each
 * operation's result callbacks onto Events, the first two firing a starting event before the
 * asynchronous work. unbind must be called when the owner is done, so the service binding is
 * released.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import fi.selbenix.maggio.library.billing.BillingServiceConnector;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;
import fi.selbenix.maggio.library.billing.operations.ProcessPurchase;
import fi.selbenix.maggio.library.billing.operations.ProductDetails;
import fi.selbenix.maggio.library.billing.operations.RestorePurchases;
import fi.selbenix.maggio.library.billing.operations.StartPurchase;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductDetailManager {

    private final Context mContext;
    /**
     * Either of the single and bundle identifiers may be null, and getSingleIdentifiers skips the
     * null ones.
     */
    private final String mSingleProductIdentifier;
    private final String mBundleProductIdentifier;
    /**
     * Null means no subscription lookup and no subscription events at all.
     */
    private final String[] mSubscriptionProductIdentifiers;
    private final Events mEvents;

    /**
     * Created and bound in the constructor and used by every operation below.
     */
    private final BillingServiceConnector mBillingServiceConnector;

    public interface Events {
        void onSingleProductsUpdating();
        void onSingleProductsReceived(List<InAppBillingProduct> products);
        void onSingleProductsFailed();

        void onSubscriptionProductsUpdating();
        void onSubscriptionProducts(ArrayList<InAppBillingProduct> products);
        void onSubscriptionProductsFailed();

        void onRestoreStarted();
        void onRestore(String purchaseInfo);
        void onRestoreFailed();

        void onStartPurchase();
        void onPurchaseStarted();
        void onStartPurchaseFailed();

        void onPurchaseProcessed(String purchaseInfo);
        void onPurchaseProcessingFailed();
    }

    public ProductDetailManager(Context context, String singleProductIdentifier, String bundleProductIdentifier, String[] subscriptionProductIdentifiers, Events events) {
        mContext = context;
        mSingleProductIdentifier = singleProductIdentifier;
        mBundleProductIdentifier = bundleProductIdentifier;
        mSubscriptionProductIdentifiers = subscriptionProductIdentifiers;
        mEvents = events;

        // Product lookups start only from this callback, not directly in the constructor, because
        // they go through the connected service.
        mBillingServiceConnector = new BillingServiceConnector(new BillingServiceConnector.ServiceConnectionListener() {
            @Override
            public void onServiceConnected() {
                updateSingleProducts();
                updateSubscriptionProducts();
            }
        });
        mBillingServiceConnector.bind(context);
    }

    // must be called to unbind from the in app billing service connector
    public void unbind(Context context) {
        mBillingServiceConnector.unbind(context);
    }

    private void updateSingleProducts() {
        ArrayList<String> identifiers = getSingleIdentifiers();

        // With neither identifier set, nothing is requested and no single-product event fires, not
        // even onSingleProductsUpdating.
        if (identifiers.size() > 0) {
            mEvents.onSingleProductsUpdating();

            mBillingServiceConnector.updateProductDetails(mContext, "inapp", identifiers, new ProductDetails.UpdateProductsResult() {
                @Override
                public void productsUpdated(ArrayList<InAppBillingProduct> products) {
                    // check if we have a product with bundle identifier, in which case, flag it
                    for (InAppBillingProduct product : products) {
                        // The bundle is found by identifier equality and flagged on the product
                        // object itself. StringProvider.getSinglePurchaseButtonTitle later checks
                        // this flag to build the label from the product's own title and price.
                        if (product.identifier.equals(mBundleProductIdentifier)) {
                            product.setIsBundleProduct(true);
                        }
                    }

                    mEvents.onSingleProductsReceived(products);
                }

                @Override
                public void productUpdateFailed() {
                    Log.error("Couldn't get info for product.");
                    mEvents.onSingleProductsFailed();
                }
            });
        }
    }

    /**
     * Builds the request list with the single identifier first and the bundle second. For example,
     * single "a" and bundle "b" give ["a", "b"], and the sorting in ProductDetails keeps that
     * order in the delivered list.
     */
    private ArrayList<String> getSingleIdentifiers() {
        ArrayList<String> identifiers = new ArrayList<>();

        if (mSingleProductIdentifier != null) {
            identifiers.add(mSingleProductIdentifier);
        }

        if (mBundleProductIdentifier != null) {
            identifiers.add(mBundleProductIdentifier);
        }

        return identifiers;
    }

    private void updateSubscriptionProducts() {
        if (mSubscriptionProductIdentifiers != null) {
            mEvents.onSubscriptionProductsUpdating();

            // Arrays.asList yields a plain List, so it is copied into the ArrayList that
            // ProductDetails takes. The array's order becomes the order of the products given to
            // onSubscriptionProducts.
            ArrayList<String> productIdentifiers = new ArrayList<>(Arrays.asList(mSubscriptionProductIdentifiers));
            mBillingServiceConnector.updateProductDetails(mContext, "subs", productIdentifiers, new ProductDetails.UpdateProductsResult() {
                @Override
                public void productsUpdated(ArrayList<InAppBillingProduct> products) {
                    mEvents.onSubscriptionProducts(products);
                }

                @Override
                public void productUpdateFailed() {
                    Log.error("Couldn't get info for subscription products.");
                    mEvents.onSubscriptionProductsFailed();
                }
            });
        }
    }

    /**
     * onRestoreStarted fires before the asynchronous restore. Then either onRestore, with the
     * {"singles", "subscriptions"} JSON string, or onRestoreFailed follows when the connector
     * reports back.
     */
    public void restore() {
        mEvents.onRestoreStarted();

        mBillingServiceConnector.restorePurchases(mContext, new RestorePurchases.RestorePurchasesResult() {
            @Override
            public void restoredSuccessfully(String purchaseInfo) {
                mEvents.onRestore(purchaseInfo);
            }

            @Override
            public void restoreFailed() {
                mEvents.onRestoreFailed();
            }
        });
    }

    public void purchase(final InAppBillingProduct product) {
        mEvents.onStartPurchase();

        // The Context given to the constructor must be an Activity here, otherwise the cast throws
        // ClassCastException. The product's own type and identifier select what the service is
        // asked to sell.
        mBillingServiceConnector.startPurchase((Activity) mContext, product.type, product.identifier, new StartPurchase.StartPurchaseResult() {
            @Override
            public void purchaseStarted() {
                Log.debug(product.identifier);
                mEvents.onPurchaseStarted();
            }

            @Override
            public void startPurchaseFailed() {
                Log.error("");
                mEvents.onStartPurchaseFailed();
            }
        });
    }

    /**
     * Takes the result code and Intent from the activity's result callback after a purchase. A
     * missing RESPONSE_CODE, a non-zero code, or purchase data that is missing or unparsable ends
     * in onPurchaseProcessingFailed.
     */
    public void processPurchase(int resultCode, Intent data) {
        mBillingServiceConnector.processPurchase(resultCode, data, new ProcessPurchase.ProcessPurchaseResult() {
            @Override
            public void purchaseProcessed(String purchaseInfo) {
                mEvents.onPurchaseProcessed(purchaseInfo);
            }

            @Override
            public void purchaseCanceled() {
                // A user cancel is only logged. No Events method fires for it, so listeners get
                // neither success nor failure.
                Log.debug("Purchase canceled.");
            }

            @Override
            public void purchaseProcessingFailed() {
                mEvents.onPurchaseProcessingFailed();
            }
        });
    }
}
