package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.BillingServiceConnector;
import fi.selbenix.maggio.library.billing.viewmodel.ButtonViewModel;
import fi.selbenix.maggio.library.billing.viewmodel.ProductDetailManager;
import fi.selbenix.maggio.library.billing.viewmodel.StringProvider;
import fi.selbenix.maggio.library.billing.viewmodel.ViewModel;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.richiekit.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purchase screen of an issue, started with its IssueOpenMeta: cover, title, descriptions and the sign-in,
 * restore and buy buttons of the billing view model. Receipts of purchases and restores go to the server with an
 * issues sync, which then brings the keys they pay for.
 */
public class ProductDetailActivity extends AppCompatActivity implements ViewModel.Events {
    public static final String EXTRA_META = "issue_meta";

    private ProductDetailManager mProductDetailManager;
    private LinearLayout mButtons;
    private View mProgress;
    private TextView mError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_product_detail);
        mButtons = (LinearLayout) findViewById(R.id.m_detail_buttons);
        mProgress = findViewById(R.id.m_detail_progress);
        mError = (TextView) findViewById(R.id.m_detail_error);

        IssueOpenMeta meta = getIntent().getParcelableExtra(EXTRA_META);
        UIUtils.getPicasso(this).load(meta.largeCoverImageUrl).into((ImageView) findViewById(R.id.m_detail_cover));
        UserProfile userProfile = UserProfile.newInstance(this);
        StringProvider stringProvider = new StringProvider(LocaleContextHolder.INSTANCE.getLocaleContext(),
                meta.description, meta.purchasesDescription, meta.productName, meta.name,
                userProfile.getProductsType());
        boolean displayLogin = userProfile.isUserLoginEnabled() && !userProfile.isAuthenticated();
        ViewModel viewModel = new ViewModel(stringProvider, displayLogin, this);
        mProductDetailManager = new ProductDetailManager(this, meta.singleProductIdentifier,
                meta.bundleProductIdentifier, meta.subscriptionProductIdentifiers, viewModel);
    }

    @Override
    protected void onDestroy() {
        mProductDetailManager.unbind(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BillingServiceConnector.REQUEST_INAPP_BILLING_PURCHASE) {
            mProductDetailManager.processPurchase(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onInitialLayout(String titleLabelStr, String issueDescriptionStr, String purchasesDescriptionStr,
                                List<ButtonViewModel> buttons) {
        ((TextView) findViewById(R.id.m_detail_title)).setText(titleLabelStr);
        ((TextView) findViewById(R.id.m_detail_description)).setText(issueDescriptionStr);
        ((TextView) findViewById(R.id.m_detail_purchases_description)).setText(purchasesDescriptionStr);

        UserProfile userProfile = UserProfile.newInstance(this);
        ColorsConfiguration colorsConfig = userProfile.getColorsConfiguration();
        int buttonStyle = userProfile.getUIConfiguration().getButtonStyle();
        for (final ButtonViewModel buttonViewModel : buttons) {
            Button button = new Button(new ContextThemeWrapper(this, R.style.Maggio_Button));
            // Buy buttons get the special style, sign-in and restore the normal one.
            if (buttonViewModel.getProduct() != null) {
                colorsConfig.setButtonSpecialStyle(button, buttonStyle);
            } else {
                colorsConfig.setButtonStyleNormal(button, buttonStyle);
            }
            button.setText(buttonViewModel.getTitle());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onButtonClicked(buttonViewModel);
                }
            });
            mButtons.addView(button);
        }
    }

    private void onButtonClicked(ButtonViewModel buttonViewModel) {
        mError.setVisibility(View.GONE);
        switch (buttonViewModel.getType()) {
            case ButtonViewModel.TYPE_SIGN_IN:
                // The library screen signs in, as from the settings; this screen closes on its way there.
                startActivity(new Intent(LibraryActivity.ACTION_SIGN_IN, null, this, LibraryActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case ButtonViewModel.TYPE_RESTORE:
                mProductDetailManager.restore();
                break;
            default:
                mProductDetailManager.purchase(buttonViewModel.getProduct());
        }
    }

    @Override
    public void onNonFatalError(String errorMessage) {
        mError.setText(errorMessage);
        mError.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFatalError(String errorMessage) {
        onNonFatalError(errorMessage);
    }

    @Override
    public void onPurchase(String receipt) {
        sendReceipt(this, receipt);
        finish();
    }

    @Override
    public void onRestore(String receipt) {
        sendRestoredPurchases(this, receipt);
    }

    @Override
    public void onBusy(boolean busy) {
        mProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends a receipt, {"singles"|"subscriptions": [purchase, ...]}, to the server with an issues sync.
     */
    static void sendReceipt(Context context, String receipt) {
        Bundle extras = new Bundle();
        extras.putString("purchase_details", receipt);
        Librarian.syncIssues(context, null, extras);
    }

    /**
     * Sends the purchases that a restore found and says they were restored.
     */
    static void sendRestoredPurchases(Context context, String purchaseInfo) {
        boolean found = false;
        try {
            JSONObject purchases = new JSONObject(purchaseInfo);
            found = purchases.getJSONArray(BillingServiceConnector.DIST_KEY_SINGLES).length() > 0
                    || purchases.getJSONArray(BillingServiceConnector.DIST_KEY_SUBSCRIPTIONS).length() > 0;
        } catch (JSONException e) {
            Log.error(e);
        }
        if (found) {
            sendReceipt(context, purchaseInfo);
        }
        String text = LocaleContextHolder.INSTANCE.getLocaleContext().getString(R.string.ui_restore_successful);
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
