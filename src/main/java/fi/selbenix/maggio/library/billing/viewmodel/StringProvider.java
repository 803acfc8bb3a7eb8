/*
 * Supplies the text shown on the billing detail screen. The two descriptions and a title are built
 * from the values given to the constructor, while button labels and error messages are looked up
 * as string resources through LocaleContext. Single-purchase labels depend on whether the product
 * is flagged as a bundle and on the products type: PRODUCT_TYPE_MAGAZINE, PRODUCT_TYPE_BOOK, or
 * any other value.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;
import fi.selbenix.maggio.library.util.LocaleContext;

public class StringProvider {

    private final String mIssueDescription;
    private final String mPurchasesDescription;
    private final String mProductName;
    private final String mName;
    /**
     * Compared only against the two PRODUCT_TYPE_ constants. Any other value picks the generic
     * wording in getSinglePurchaseButtonTitle.
     */
    private final int mProductsType;

    public static final int PRODUCT_TYPE_MAGAZINE = 1;
    public static final int PRODUCT_TYPE_BOOK = 2;

    private final LocaleContext mLocaleContext;

    public StringProvider(LocaleContext localeContext, String issueDescription, String purchasesDescription, String productName, String name, int productsType) {
        mLocaleContext = localeContext;
        mIssueDescription = issueDescription;
        mPurchasesDescription = purchasesDescription;
        mProductName = productName;
        mName = name;
        mProductsType = productsType;
    }

    public String getIssueDrescription() {
        return mIssueDescription;
    }

    public String getPurchasesDescription() {
        return mPurchasesDescription;
    }

    /**
     * Combines the product name and the name so that the product name appears once. With product
     * name "Weekly", the name "Weekly Issue 5" is returned as is, while "Issue 5" becomes "Weekly
     * Issue 5". The prefix check is case-sensitive.
     */
    public String getTitle() {
        if (mProductName == null && mName == null) {
            // no title to show
            return null;
        } else if (mProductName == null) {
            // no product name, just return the actual name
            return mName;
        } else if (mName == null) {
            // no actual name given, just return the product name as title
            return mProductName;
        } else if (mName.startsWith(mProductName)) {
            // name starts with the product name, it's probably good as a title
            return mName;
        }

        // "postfix" the product name to the actual title, a bit iffy but can't be helped. This needs to be the last result
        return mProductName + " " + mName;
    }

    public String getSignInButtonTitle() {
        return mLocaleContext.getString(R.string.ui_library_menu_sign_in);
    }

    public String getRestoreButtonTitle() {
        return mLocaleContext.getString(R.string.ui_restore_purchases);
    }

    public String getSinglePurchaseButtonTitle(InAppBillingProduct product) {
        // The bundle check comes first, so a bundle is labelled with its own title and price
        // whatever mProductsType is. For example, title "Bundle" and price "4,99 €" give "Bundle
        // 4,99 €".
        if (product.isBundleProduct()) {
            return product.title + " " + product.price;
        } else if (mProductsType == PRODUCT_TYPE_MAGAZINE) {
            // The price is passed as an argument to the type-specific resource string.
            return mLocaleContext.getString(R.string.ui_iap_buy_single_magazine, product.price);
        } else if (mProductsType == PRODUCT_TYPE_BOOK) {
            return mLocaleContext.getString(R.string.ui_iap_buy_single_book, product.price);
        } else {
            return mLocaleContext.getString(R.string.ui_iap_buy_single_unknown, product.price);
        }
    }

    public String getSingleProductUpdateFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_single_update);
    }

    public String getSubscriptionProductButtonTitle(InAppBillingProduct product) {
        // The subscription's title and price are both passed to the resource string, in that
        // order.
        return mLocaleContext.getString(R.string.ui_iap_buy_subscription, product.title, product.price);
    }

    public String getSubscriptionProductUpdateFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_subscription_products);
    }

    public String getRestoreFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_restore);
    }

    public String getStartPurchaseFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_purchase);
    }

    public String getPurchaseProcessingFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_processing);
    }
}
