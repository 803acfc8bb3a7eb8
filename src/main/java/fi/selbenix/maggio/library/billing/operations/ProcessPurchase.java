package fi.selbenix.maggio.library.billing.operations;

import android.app.Activity;
import android.content.Intent;

import fi.selbenix.richiekit.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessPurchase {

    public interface ProcessPurchaseResult {
        public void purchaseProcessed(String purchaseInfo);
        public void purchaseCanceled();
        public void purchaseProcessingFailed();
    }

    public static void processPurchase(int resultCode, Intent data, ProcessPurchaseResult processPurchaseResult) {
        // -100 marks an absent RESPONSE_CODE extra; data must be non-null or this throws.
        int responseCode = data.getIntExtra("RESPONSE_CODE", -100);
        if (responseCode == -100) {
            processPurchaseResult.purchaseProcessingFailed();
            return;
        }

        // if the user has canceled the purchase (response code 1), just inform
        if (responseCode == 1 || resultCode == Activity.RESULT_CANCELED) {
            processPurchaseResult.purchaseCanceled();
        } else if (responseCode != 0) {
            // if the response code isn't 0, something went wrong
            Log.warn("Response code not 0, purchase has failed. (response code: " + responseCode + ")");
            processPurchaseResult.purchaseProcessingFailed();
        } else {
            // get the information about the purchase
            String purchaseInfo = null;
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (purchaseData != null) {
                JSONObject purchaseDataJson;

                try {
                    // convert purchase data to a json object and wrap it in an array
                    purchaseDataJson = new JSONObject(purchaseData);
                    JSONArray innerObject = new JSONArray();
                    innerObject.put(purchaseDataJson);

                    // build a single object json string using the developer payload as key
                    JSONObject singleProductPurchaseJsonObject = new JSONObject();
                    // The developer payload becomes the key of the output, e.g.
                    // {"<payload>":[{...purchase...}]}; a purchase without it throws and ends in
                    // failure.
                    String productId = purchaseDataJson.getString("developerPayload");
                    singleProductPurchaseJsonObject.put(productId, innerObject);

                    // build the parameter
                    purchaseInfo = singleProductPurchaseJsonObject.toString();
                } catch (JSONException e) {
                    Log.error(e);
                }
            }

            // if we've successfully parsed the purchase info, inform
            if (purchaseInfo != null && resultCode == Activity.RESULT_OK) {
                processPurchaseResult.purchaseProcessed(purchaseInfo);
            } else if (resultCode == Activity.RESULT_OK) {
                Log.warn("OK result, but no purchase data received.");
                processPurchaseResult.purchaseProcessingFailed();
            } else {
                Log.warn("Unknown result code: " + resultCode);
                processPurchaseResult.purchaseProcessingFailed();
            }
        }
    }

}
