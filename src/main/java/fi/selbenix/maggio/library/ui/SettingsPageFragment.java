/*
 * Shows a settings page with a purchases card, a sign-in card, an account card and an app version
 * line. onCreateView inflates the layout, sets its titles from the shared LocaleContext, and hands
 * the layout to an inner Controller. The Controller finds the cards, sets itself as click listener
 * on every touchable view, and sets which cards are visible from the UserProfile. It re-runs that
 * visibility logic whenever the profile reports an app-config update, and passes button clicks to
 * a SettingsPageHelper, which carries out sign-in, sign-out, account switching and purchase
 * restore. Each Controller's helper binds a billing service, so every Controller must be matched
 * by an onDestroy call.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.config.UIConfiguration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.richiekit.Log;

import java.util.List;

import org.json.JSONException;

public class SettingsPageFragment extends Fragment {

    /**
     * Replaced on each onCreateView; the previous one is destroyed first so its helper's billing
     * binding is released.
     */
    private Controller mController;
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    public static SettingsPageFragment newInstance() {
        return new SettingsPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.m_fragment_settings_page, container, false);
        // onCreateView can run again for the same fragment when its view is recreated; destroying
        // the old controller first unbinds its helper's billing service before the new helper
        // binds another.
        if (mController != null) {
            mController.onDestroy();
        }
        mController = new Controller(layout, getActivity());
        // Runs after the Controller has styled the buttons, and replaces their texts with strings
        // from the locale context.
        translate(layout);
        return layout;
    }

    @Override
    public void onDestroy() {
        if (mController != null) {
            mController.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Expects the inflated layout to contain all six ids; a missing one makes findViewById return
     * null and the setText call throw a NullPointerException.
     */
    private void translate(View view) {
        ((TextView) view.findViewById(R.id.purchases_title)).setText(mLocaleContext.getString(R.string.ui_purchases_card_title));
        ((Button) view.findViewById(R.id.restore_button)).setText(mLocaleContext.getString(R.string.ui_restore_button_title));
        ((TextView) view.findViewById(R.id.sign_in_title)).setText(mLocaleContext.getString(R.string.ui_sign_in_card_title));
        ((Button) view.findViewById(R.id.sign_in_button)).setText(mLocaleContext.getString(R.string.ui_sign_in_button_title));
        ((Button) view.findViewById(R.id.switch_account_button)).setText(mLocaleContext.getString(R.string.ui_switch_organizations_button_title));
        ((Button) view.findViewById(R.id.sign_out_button)).setText(mLocaleContext.getString(R.string.ui_sign_out_button_title));
    }


    /**
     * One instance handles both the button clicks and the profile's config-update callbacks, so
     * both paths act on the same cards and helper.
     */
    private static class Controller implements View.OnClickListener, UserProfile.AppConfigListener {

        private final SettingsPageHelper mSettingsPageHelper;

        private final UserProfile mUserProfile;
        private final View mPurchasesCardView;
        private final View mSignInCardView;
        private final View mAccountCardView;
        private final List<View> mButtons;
        private final Context mContext;

        /**
         * Throws IllegalArgumentException on null inputs and IllegalStateException when a card or
         * the version text is missing from the layout, so a wrong layout id fails here rather than
         * on first use.
         */
        public Controller(View layout, Activity activity) {
            if(layout == null || activity == null) {
                throw new IllegalArgumentException("no parameters can be null");
            }

            mSettingsPageHelper = new SettingsPageHelper(activity);

            mUserProfile = UserProfile.newInstance(activity);

            View purchasesCardView = layout.findViewById(R.id.purchases_card_view);
            if(purchasesCardView == null) {
                throw new IllegalStateException("purchasesCardView cannot be null");
            } else {
                mPurchasesCardView = purchasesCardView;
            }

            View signInCardView = layout.findViewById(R.id.sign_in_card_view);
            if(signInCardView == null) {
                throw new IllegalStateException("signInCardView cannot be null");
            } else {
                mSignInCardView = signInCardView;
            }

            View accountCardView = layout.findViewById(R.id.account_card_view);
            if(accountCardView == null) {
                throw new IllegalStateException("signInCardView cannot be null");
            } else {
                mAccountCardView = accountCardView;
            }

            TextView appVersionTextView = (TextView) layout.findViewById(R.id.app_version_text_view);
            if(appVersionTextView == null) {
                throw new IllegalStateException("appVersionTextView cannot be null");
            } else {
                try {
                    // Reads this app's own package info; if the lookup fails, the error is logged
                    // and the version text keeps whatever the layout gave it.
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    String versionName = packageInfo.versionName;
                    int versionCode = packageInfo.versionCode;
                    appVersionTextView.setText("Version " + versionName + " (" + versionCode + ".62.60)");
                } catch (PackageManager.NameNotFoundException e) {
                    Log.error(e);
                }
            }

            // getTouchables returns every touchable descendant, not only Buttons, so each one gets
            // this controller as its click listener; onClick ignores ids it does not handle.
            mButtons = layout.getTouchables();

            for (View button : mButtons) {
                button.setOnClickListener(this);
            }

            mContext = activity;
            // Lays out the cards from the current profile once; the listener registered next makes
            // later config updates re-run the same method.
            configureSubviews();
            mUserProfile.addAppConfigListener(this);
        }

        public void onDestroy() {
            mSettingsPageHelper.onDestroy();
        }

        /**
         * Sets every visibility explicitly in each branch, so repeated calls on config updates
         * leave no stale state. Button styling is reapplied each time from the profile's colors
         * and UI configuration.
         */
        private void configureSubviews() {
            ColorsConfiguration colorsConfiguration = mUserProfile.getColorsConfiguration();

            for (View button : mButtons) {
                if (button instanceof Button) {
                    UIConfiguration uiConfiguration = mUserProfile.getUIConfiguration();
                    colorsConfiguration.setButtonStyleNormal((Button) button, uiConfiguration.getButtonStyle());
                }
            }

            boolean isIapEnabled = mUserProfile.isIapEnabled();

            if(!isIapEnabled) {
                mPurchasesCardView.setVisibility(View.GONE);
            } else {
                mPurchasesCardView.setVisibility(View.VISIBLE);
            }

            // The sign-in and account cards are both hidden only when login is disabled and the
            // deployment is not preview; a preview deployment always shows one of them.
            boolean authenticationDisabled = !mUserProfile.isUserLoginEnabled() && !LibraryDeployment.INSTANCE.isPreview();

            if(authenticationDisabled) {
                mSignInCardView.setVisibility(View.GONE);
                mAccountCardView.setVisibility(View.GONE);
            } else if (mUserProfile.isAuthenticated()) {
                mSignInCardView.setVisibility(View.GONE);
                mAccountCardView.setVisibility(View.VISIBLE);
                TextView accountTextView = ((TextView) mAccountCardView.findViewById(R.id.account_title));
                accountTextView.setText(mUserProfile.getUserName());

                View switchAccountButton = mAccountCardView.findViewById(R.id.switch_account_button);

                // Outside preview the switch button is hidden and the method returns early,
                // skipping the account count check.
                if(!LibraryDeployment.INSTANCE.isPreview()) {
                    switchAccountButton.setVisibility(View.GONE);
                    return;
                }

                // In preview, switching is offered only when the stored auth response lists at
                // least two accounts.
                boolean profileHasMoreThanOneAccount = userProfileHasMoreThanOneAccount(mUserProfile);
                if (profileHasMoreThanOneAccount) {
                    switchAccountButton.setVisibility(View.VISIBLE);
                } else {
                    switchAccountButton.setVisibility(View.GONE);
                }
            } else {
                mSignInCardView.setVisibility(View.VISIBLE);
                mAccountCardView.setVisibility(View.GONE);
            }
        }

        /**
         * Parses the account list from the stored preview auth response. A JSON parse failure or a
         * null list counts as false, and so do zero or one accounts; only a size of 2 or more
         * returns true.
         */
        private boolean userProfileHasMoreThanOneAccount(UserProfile userProfile) {
            String authResponse = userProfile.getString("preview.authResponse");
            List<Account> accountList;
            try {
                accountList = Account.accountsFrom(authResponse, mContext);
            } catch (JSONException e) {
                return false;
            }
            return accountList != null && accountList.size() > 1;
        }

        @Override
        public void onClick(View v) {
            // Dispatches by view id; touchable views with any other id do nothing.
            int id = v.getId();
            if(id == R.id.restore_button) {
                mSettingsPageHelper.doRestorePurchases();
            } else if (id == R.id.sign_out_button) {
                mSettingsPageHelper.doSignOut(mUserProfile);
            } else if (id == R.id.sign_in_button) {
                mSettingsPageHelper.doSignIn();
            } else if (id == R.id.switch_account_button) {
                mSettingsPageHelper.doSwitchAccounts();
            }
        }

        @Override
        public void onAppConfigUpdated() {
            configureSubviews();
        }
    }
}
