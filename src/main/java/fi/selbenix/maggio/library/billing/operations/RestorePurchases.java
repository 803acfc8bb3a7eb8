/*
 * Collects the purchases the billing service lists for both the "inapp" and "subs" types in the
 * background and reports them as one JSON string of the form {"singles": [...], "subscriptions":
 * [...]}. restorePurchases runs getPurchases once per type inside an AsyncTask. The UI-thread step
 * then calls restoredSuccessfully with the combined JSON, or restoreFailed when no result was
 * built.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestorePurchases {

    public interface RestorePurchasesResult {
        public void restoredSuccessfully(String purchaseInfo);
        public void restoreFailed();
    }
    
    public static void restorePurchases(final IInAppBillingService billingService, final String packageName, final RestorePurchasesResult restorePurchasesResult) {
        // get purchase information in an async task
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected final JSONObject doInBackground(Void... params) {
                JSONObject finalResult = null;

                try {
                    JSONArray inappTokens = getPurchases(billingService, packageName, "inapp");
                    JSONArray subsTokens = getPurchases(billingService, packageName, "subs");

                    // Both types must succeed. If either getPurchases returns null, the whole
                    // restore reports failure rather than a partial result.
                    if (inappTokens != null && subsTokens != null) {
                        finalResult = new JSONObject();
                        finalResult.put("singles", inappTokens);
                        finalResult.put("subscriptions", subsTokens);
                    }
                } catch (Exception exception) {
                    Log.error(exception);
                }

                return finalResult;
            }

            @Override
            protected final void onPostExecute(JSONObject data) {
                if (data != null) {
                    // run on the UI thread
                    restorePurchasesResult.restoredSuccessfully(data.toString());
                } else {
                    // run in the UI thread
                    restorePurchasesResult.restoreFailed();
                }
            }
        }.execute(new Void[]{null});
    }

    private static JSONArray getPurchases(IInAppBillingService billingService, String packageName, String type) throws RemoteException {
        // to support paging, we have to request until the continuationToken is null
        JSONArray results = new JSONArray();
        String continuationToken = null;

        // Each call passes the previous reply's INAPP_CONTINUATION_TOKEN. The first call passes
        // null, and the loop ends when a reply carries no token.
        do {
            // get purchases for the current continuation token
            Bundle inappProductsBundle = billingService.getPurchases(3, packageName, type, continuationToken);

            // if no response at all, cancel
            if (inappProductsBundle == null) {
                // A missing reply on any page also discards the pages already gathered, so the
                // caller sees null and fails the restore.
                results = null;
                break;
            }

            ArrayList<String> inAppPurchases = inappProductsBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

            // A page without a data list adds nothing, but paging still continues.
            if (inAppPurchases != null) {
                // plow through the purchases and parse the JSON strings into a JSON object array
                for (String data : inAppPurchases) {
                    try {
                        JSONObject object = new JSONObject(data);
                        results.put(object);
                    } catch (JSONException e) {
                        // One unparsable entry is only logged and skipped, so the type can still
                        // succeed with its remaining purchases.
                        Log.error(e);
                    }
                }
            }

            // get the next continuation token
            continuationToken = inappProductsBundle.getString("INAPP_CONTINUATION_TOKEN");
        } while(continuationToken != null);

        return results;
    }
}
