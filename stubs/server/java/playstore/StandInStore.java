/*
 * Stand-in for the Play Store app's in-app billing service (billing API v3), which the test host binds as
 * com.android.vending's service. It answers from the stand-in server's Play backend: the product details, the
 * user's purchases (none until a test's own StandInServer.pay call), and a buy intent to the store's buy screen.
 * The host plays that screen with buyScreenResult: the purchase when the user has paid for the product, otherwise
 * the answer that a cancelled purchase gets. It lives in the app's sandbox (outside package standin), so it talks
 * to the server in JDK types only.
 */
package playstore;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer;

public class StandInStore extends IInAppBillingService.Stub {
    public static final String PACKAGE = "com.android.vending";
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private final Context mContext;
    private final StandInServer mServer;

    public StandInStore(Context context, StandInServer server) {
        mContext = context;
        mServer = server;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle response = response(RESULT_OK);
        response.putStringArrayList("DETAILS_LIST",
                new ArrayList<>(mServer.productDetails(type, skusBundle.getStringArrayList("ITEM_ID_LIST"))));
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // An already owned product is not refused here, unlike in the Play Store.
        if (mServer.productDetails(type, Collections.singletonList(sku)).isEmpty()) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE)
                .putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
        Bundle response = response(RESULT_OK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, flags));
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle response = response(RESULT_OK);
        // Only the data list here; the Play Store also gives item and signature lists.
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mServer.purchases(type)));
        return response;
    }

    /** The buy screen's answer to a buy intent: the user's purchase with the buyer's payload, or a cancel. */
    public Instrumentation.ActivityResult buyScreenResult(Intent buy) throws JSONException {
        for (String purchase : mServer.purchases(buy.getStringExtra("type"))) {
            JSONObject bought = new JSONObject(purchase);
            if (bought.getString("productId").equals(buy.getStringExtra("sku"))) {
                bought.put("developerPayload", buy.getStringExtra("developerPayload"));
                // No INAPP_DATA_SIGNATURE here, which the Play Store adds to a purchase.
                Intent data = new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                        .putExtra("INAPP_PURCHASE_DATA", bought.toString());
                return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
            }
        }
        Intent cancel = new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, cancel);
    }

    private static Bundle response(int code) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", code);
        return response;
    }
}
