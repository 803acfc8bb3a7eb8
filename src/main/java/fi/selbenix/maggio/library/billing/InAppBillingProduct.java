/*
 * Value object for one billing product's details, built directly or from a product-detail JSON
 * object in which every read field is required; a missing one makes JSONObject throw
 * JSONException. Only the bundle flag can change after construction, and equals, hashCode and
 * toString all leave it out, so two products differing only in that flag compare equal.
 */
package fi.selbenix.maggio.library.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingProduct {
    public final String identifier;
    public final String type;
    public final String price;
    /**
     * Price in millionths of the currency unit, so 990000 means 0.99.
     */
    public final long priceAmountMicros;
    public final String priceCurrencyCode;
    public final String title;
    public final String description;
    /**
     * Set after construction and never read from the JSON, so it starts false.
     */
    private boolean mIsBundleProduct;

    public InAppBillingProduct(String identifier, String type, String price, long priceAmountMicros, String priceCurrencyCode, String title, String description) {
        this.identifier = identifier;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
        this.description = description;
    }

    /**
     * price_amount_micros is read as a long, and the JSON key productId fills identifier.
     */
    public InAppBillingProduct(JSONObject jsonObject) throws JSONException {
        this(
                jsonObject.getString("productId"),
                jsonObject.getString("type"),
                jsonObject.getString("price"),
                jsonObject.getLong("price_amount_micros"),
                jsonObject.getString("price_currency_code"),
                jsonObject.getString("title"),
                jsonObject.getString("description")
        );
    }

    public boolean isBundleProduct() {
        return mIsBundleProduct;
    }

    public void setIsBundleProduct(boolean isBundleProduct) {
        this.mIsBundleProduct = isBundleProduct;
    }

    @Override
    public String toString() {
        return "InAppBillingProduct{" +
                "identifier='" + identifier + '\'' +
                ", type='" + type + '\'' +
                ", price='" + price + '\'' +
                ", priceAmountMicros='" + priceAmountMicros + '\'' +
                ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InAppBillingProduct that = (InAppBillingProduct) o;

        // Compares the primitive first, then each string; the string fields are dereferenced
        // directly, so they must be non-null.
        if (priceAmountMicros != that.priceAmountMicros) return false;
        if (!identifier.equals(that.identifier)) return false;
        if (!type.equals(that.type)) return false;
        if (!price.equals(that.price)) return false;
        if (!priceCurrencyCode.equals(that.priceCurrencyCode)) return false;
        if (!title.equals(that.title)) return false;
        return description.equals(that.description);

    }

    @Override
    public int hashCode() {
        int result = identifier.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + price.hashCode();
        // Folds the 64-bit micros into an int by XORing the high half into the low; for 990000 the
        // high half is zero, so the term is 990000.
        result = 31 * result + (int) (priceAmountMicros ^ (priceAmountMicros >>> 32));
        result = 31 * result + priceCurrencyCode.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + description.hashCode();
        return result;
    }
}
