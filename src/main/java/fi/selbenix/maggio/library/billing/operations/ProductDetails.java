/*
 * Fetches store details for a list of product identifiers of one type, such as "inapp" or "subs",
 * off the main thread, then hands the parsed products back through UpdateProductsResult in the
 * order the identifiers were requested. The billing service call runs in an AsyncTask's background
 * step. The UI-thread step parses the returned Bundle with ParseProductDetails, reorders the
 * products with sortProducts and calls one of productsUpdated or productUpdateFailed.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

public class ProductDetails {

    public interface UpdateProductsResult {
        public void productsUpdated(ArrayList<InAppBillingProduct> product);
        public void productUpdateFailed();
    }

    /**
     * Returns at once and the result arrives later on the UI thread. A RemoteException, a null
     * reply, a non-zero response code, a missing detail list or any unparsable entry all end in
     * productUpdateFailed.
     */
    public static void updateProductDetails(final IInAppBillingService billingService, final Context context, final String type, final ArrayList<String> productIdentifiers, final UpdateProductsResult updateProductsResult) {
        // build the call for getting information about the products
        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", productIdentifiers);

        // do the call in an async task to avoid blocking the main thread
        Log.debug("Updating products:");

        for (String s: productIdentifiers) {
            Log.debug(s);
        }

        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected final Bundle doInBackground(Void... params) {
                Bundle response;
                try {
                    String packageName = context.getPackageName();
                    // Runs on the background thread, so this blocking binder call does not stall
                    // the UI. A RemoteException is logged and turned into a null Bundle, so
                    // onPostExecute reports failure.
                    response = billingService.getSkuDetails(3, packageName, type, querySkus);
                } catch (RemoteException remoteException) {
                    Log.error(remoteException);
                    response = null;
                }
                return response;
            }

            @Override
            protected final void onPostExecute(Bundle skuDetails) {
                if (skuDetails != null) {
                    ArrayList<InAppBillingProduct> products = ParseProductDetails.parseProductResult(skuDetails);

                    if (products != null) {
                        // Callers get products in request order, and details whose identifier was
                        // not requested are dropped here.
                        products = sortProducts(productIdentifiers, products);
                        updateProductsResult.productsUpdated(products);
                    } else {
                        updateProductsResult.productUpdateFailed();
                    }
                } else {
                    updateProductsResult.productUpdateFailed();
                }
            }
        }.execute(new Void[]{null});
    }

    /**
     * Wraps one identifier in a one-element list, so the same async flow and callbacks apply.
     */
    public static void updateSingleProductDetails(IInAppBillingService billingService, Context context, String type, String productIdentifier, final UpdateProductsResult updateProductsResult) {
        ArrayList<String> productIdentifiers = new ArrayList<>();
        productIdentifiers.add(productIdentifier);
        updateProductDetails(billingService, context, type, productIdentifiers, updateProductsResult);
    }

    // sort based on the order of the parameter product identifiers
    private static ArrayList<InAppBillingProduct> sortProducts(ArrayList<String> productIdentifiers, ArrayList<InAppBillingProduct> products) {
        ArrayList<InAppBillingProduct> sortedProducts = new ArrayList<>();

        // For each requested identifier, the first product with an equal identifier is appended.
        // For example, request [b, a] with returned [a, b] gives [b, a]. An identifier with no
        // match is skipped, and a repeated identifier adds its product again.
        for (String productId: productIdentifiers) {
            for (InAppBillingProduct product: products) {
                if (productId.equals(product.identifier)) {
                    sortedProducts.add(product);
                    break;
                }
            }
        }

        return sortedProducts;
    }
}
