/*
 * Asks the billing service for a buy intent for one product in the background and, on the UI
 * thread, launches that intent from the given Activity. The developer payload sent with the
 * request comes from BillingServiceConnector for the product type. ProcessPurchase later reads the
 * developerPayload field back and uses it as the key of the purchase JSON. StartPurchaseResult
 * only tells whether the purchase screen was launched; the outcome arrives through the activity's
 * result callback.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.maggio.library.billing.BillingServiceConnector;
import fi.selbenix.richiekit.Log;

public class StartPurchase {

    public interface StartPurchaseResult {
        public void purchaseStarted();
        public void startPurchaseFailed();
    }

    public static void startPurchase(final IInAppBillingService billingService, final Activity activity, final String type, final String sku, final StartPurchaseResult startPurchaseResult) {
        // start the purchase in an async task
        final String packageName = activity.getPackageName();

        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected final Bundle doInBackground(Void... params) {
                Bundle response;
                try {
                    String devPayload = BillingServiceConnector.getDistKeyForType(type);
                    response = billingService.getBuyIntent(3, packageName, sku, type, devPayload);
                } catch (RemoteException remoteException) {
                    Log.error(remoteException);
                    response = null;
                }
                return response;
            }

            @Override
            protected final void onPostExecute(Bundle buyIntentBundle) {
                if (buyIntentBundle != null) {
                    // A reply without BUY_INTENT is treated as a start failure below.
                    PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");

                    if (pendingIntent == null) {
                        // something went wrong, log and cancel.
                        Log.error("Pending intent not received.");
                        startPurchaseResult.startPurchaseFailed();
                    } else {
                        // send in the intent
                        try {
                            // 5124 is the request code that the activity's onActivityResult
                            // receives for this flow, so the handler that passes the result on to
                            // ProcessPurchase must match it. The empty Intent adds no fill-in
                            // extras, and the three zeros leave the flags unchanged.
                            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 5124, new Intent(), 0, 0, 0);
                            startPurchaseResult.purchaseStarted();
                        } catch (IntentSender.SendIntentException sendIntentException) {
                            Log.error(sendIntentException);
                            startPurchaseResult.startPurchaseFailed();
                        }
                    }
                } else {
                    startPurchaseResult.startPurchaseFailed();
                }
            }
        }.execute(new Void[]{null});
    }
}
