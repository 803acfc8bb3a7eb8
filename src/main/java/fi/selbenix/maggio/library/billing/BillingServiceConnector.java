/*
 * Binds to the Google Play in-app billing service and forwards product-detail, purchase-start and
 * restore requests to the operations classes, plus purchase results to ProcessPurchase. The
 * service handle arrives asynchronously through a ServiceConnection, so bind must be called first,
 * and the handle is usable only after the listener's onServiceConnected fires and until a
 * disconnect clears it. While it is missing, each service-backed request reports failure to its
 * callback at once instead of reaching the service.
 */
package fi.selbenix.maggio.library.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.maggio.library.billing.operations.ProcessPurchase;
import fi.selbenix.maggio.library.billing.operations.ProductDetails;
import fi.selbenix.maggio.library.billing.operations.RestorePurchases;
import fi.selbenix.maggio.library.billing.operations.StartPurchase;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

public class BillingServiceConnector {
    public static final int API_VERSION = 3;
    public static final String TYPE_INAPP = "inapp";
    public static final String TYPE_SUBS = "subs";

    public final static String DIST_KEY_SINGLES = "singles";
    public final static String DIST_KEY_SUBSCRIPTIONS = "subscriptions";

    public final static int REQUEST_INAPP_BILLING_PURCHASE = 0x1404;

    public interface ServiceConnectionListener {
        void onServiceConnected();
    }

    /**
     * Null until the service connects and again after a disconnect; each service-backed request
     * checks it before use.
     */
    private IInAppBillingService mBillingService;
    private ServiceConnection mServiceConnection;

    /**
     * The listener is called only after mBillingService has been set, so it may issue requests
     * right away.
     */
    public BillingServiceConnector(final ServiceConnectionListener serviceConnectionListener) {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mBillingService = IInAppBillingService.Stub.asInterface(service);
                serviceConnectionListener.onServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBillingService = null;
            }
        };
    }

    public void bind(Context context) {
        // Service intents must name a package, so the store package is set explicitly;
        // BIND_AUTO_CREATE starts the service if it is not running.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind(Context context) {
        // Call only after bind, with the same context, since the same ServiceConnection is
        // unregistered.
        context.unbindService(mServiceConnection);
    }

    /**
     * When the service is not bound, the failure callback is invoked at once, so a flow always
     * finishes.
     */
    public void updateProductDetails(Context context, String paymentType, ArrayList<String> skusList, ProductDetails.UpdateProductsResult updateProductsResult) {
        if (mBillingService == null) {
            Log.warn("Billing service not active.");
            updateProductsResult.productUpdateFailed();
        } else {
            ProductDetails.updateProductDetails(mBillingService, context, paymentType, skusList, updateProductsResult);
        }
    }

    /**
     * Same guard as updateProductDetails, for a single SKU.
     */
    public void updateSingleProductDetails(Context context, String paymentType, String sku, ProductDetails.UpdateProductsResult updateProductsResult) {
        if (mBillingService == null) {
            Log.warn("Billing service not active.");
            updateProductsResult.productUpdateFailed();
        } else {
            ProductDetails.updateSingleProductDetails(mBillingService, context, paymentType, sku, updateProductsResult);
        }
    }

    public void startPurchase(Activity activity, String paymentType, String sku, StartPurchase.StartPurchaseResult startPurchaseResult) {
        if (mBillingService == null) {
            Log.warn("Billing service not active.");
            // Fails at once through startPurchaseFailed when the service is not bound.
            startPurchaseResult.startPurchaseFailed();
        } else {
            StartPurchase.startPurchase(mBillingService, activity, paymentType, sku, startPurchaseResult);
        }
    }

    public void processPurchase(int resultCode, Intent data, ProcessPurchase.ProcessPurchaseResult processPurchaseResult) {
        // The result is processed even when the billing service is not active.
        ProcessPurchase.processPurchase(resultCode, data, processPurchaseResult);
    }

    public void restorePurchases(Context context, RestorePurchases.RestorePurchasesResult restorePurchasesResult) {
        if (mBillingService == null) {
            Log.warn("Billing service not active.");
            restorePurchasesResult.restoreFailed();
        } else {
            // Only the package name is passed on, not the context.
            RestorePurchases.restorePurchases(mBillingService, context.getPackageName(), restorePurchasesResult);
        }
    }

    /**
     * Maps a billing type to its distribution key: "subs" returns "subscriptions" and "inapp"
     * returns "singles", while any other string logs a warning and returns null, so callers must
     * handle null.
     */
    public static String getDistKeyForType(String paymentType) {
        String distKey = null;
        switch (paymentType) {
            case TYPE_INAPP:
                distKey = DIST_KEY_SINGLES;
                break;
            case TYPE_SUBS:
                distKey = DIST_KEY_SUBSCRIPTIONS;
                break;
            default:
                Log.warn("Unknown type: " + paymentType);
        }
        return distKey;
    }
}
