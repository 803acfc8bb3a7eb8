/*
 * Immutable description of one billing button: its title, the product it acts on and which of four
 * kinds of action it stands for.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import android.support.annotation.IntDef;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ButtonViewModel {

    public final static int TYPE_SIGN_IN = 0;
    public final static int TYPE_RESTORE = 1;
    public final static int TYPE_SINGLE = 2;
    public final static int TYPE_SUBSCRIPTION = 3;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_SIGN_IN, TYPE_RESTORE, TYPE_SINGLE, TYPE_SUBSCRIPTION})
    public @interface ButtonType {}

    private final String mTitle;
    private final InAppBillingProduct mProduct;
    private final @ButtonType int mType;

    /**
     * Package-private, so only classes in this viewmodel package create button models.
     */
    ButtonViewModel(String title, InAppBillingProduct product, @ButtonType int type) {
        mTitle = title;
        mProduct = product;
        mType = type;
    }

    public String getTitle() {
        return mTitle;
    }

    public InAppBillingProduct getProduct() {
        return mProduct;
    }

    public @ButtonType int getType() {
        return mType;
    }
}
