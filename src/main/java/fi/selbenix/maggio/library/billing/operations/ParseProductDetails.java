package fi.selbenix.maggio.library.billing.operations;

import android.os.Bundle;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseProductDetails {

    /*
        The Bundle of SKU details returned by the billing service stores a StringArrayList
        under the key DETAILS_LIST. Each JSON string in the ArrayList corresponds to a single product SKU.
    */
    public static ArrayList<InAppBillingProduct> parseProductResult(Bundle skuDetails) {
        // build the get information about products result
        ArrayList<InAppBillingProduct> products = null;
        // Any code other than 0, including a missing key (read as -1), yields null rather than an
        // empty list.
        int response = skuDetails.getInt("RESPONSE_CODE", -1);

        if (response == 0) {
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

            // A successful response with no DETAILS_LIST also returns null, so callers see it as a
            // failure.
            if (responseList != null)
            {
                // load product information
                products = new ArrayList<InAppBillingProduct>();
                JSONObject object;
                InAppBillingProduct product;

                // One malformed entry discards the whole batch: the partially filled list is
                // replaced by null.
                try {
                    for (String thisResponse : responseList) {
                        object = new JSONObject(thisResponse);
                        product = new InAppBillingProduct(object);
                        products.add(product);
                    }
                } catch (JSONException e) {
                    Log.error(e);
                    products = null;
                }
            }
        }

        return products;
    }
}
