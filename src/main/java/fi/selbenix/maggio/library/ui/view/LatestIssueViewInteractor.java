/*
 * Turns one issue into a list of action-button view models for a latest-issue view and routes
 * button and cover taps back to a listener. The host sets a view-model listener and an interaction
 * listener, then passes an issue to setIssue, which rebuilds the buttons at once and pushes them
 * to the view-model listener. A change in the user profile's app config triggers the same rebuild.
 * Which buttons appear depends on the issue's encryption IV, process state and product IDs,
 * together with the profile's login and in-app purchase settings.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.loader.IssueLoadInfo;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;

import java.util.ArrayList;

public class LatestIssueViewInteractor implements UserProfile.AppConfigListener {

    private final LocaleContext mLocaleContext;
    private final UserProfile mUserProfile;
    private LatestIssueViewInteractorViewModelListener mViewModelListener;
    private LatestIssueViewInteractionListener mInteractionListener;
    private IssueLoadInfo mIssue;

    /**
     * Registers with the profile as an app-config listener. From here on, config updates call
     * onAppConfigUpdated, which needs the view-model listener to be set by then.
     */
    public LatestIssueViewInteractor(Context context) {
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        mUserProfile = UserProfile.newInstance(context);
        mUserProfile.addAppConfigListener(this);
    }

    public void setViewModelListener(LatestIssueViewInteractorViewModelListener listener) {
        mViewModelListener = listener;
    }

    public void setInteractionListener(LatestIssueViewInteractionListener listener) {
        mInteractionListener = listener;
    }

    /**
     * Calls the view-model listener directly, so setViewModelListener must have been called first.
     */
    public void setIssue(IssueLoadInfo issue) {
        mIssue = issue;
        mViewModelListener.onViewModelUpdate(getViewModel());
    }

    /**
     * Builds the buttons from the current issue and profile on every call, and returns an empty
     * list when there is no issue. An issue with an encryption IV gets one read-or-download
     * button; an issue without one may get a sign-in button followed by a purchase button.
     */
    public LatestIssueButtonsViewModel getViewModel() {
        ArrayList<LatestIssueButtonViewModel> buttons = new ArrayList<>();
        if (mIssue == null) {
            return new LatestIssueButtonsViewModel(buttons);
        }

        // Show reading button if user can download magazine
        boolean encrypted = !TextUtils.isEmpty(mIssue.encryptionIV);
        // A non-empty encryption IV alone selects this branch. The title reads "read" only when
        // processState is exactly READY and "download" otherwise, but both titles route to
        // onReadOrDownloadIssue.
        if (encrypted) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mInteractionListener.onReadOrDownloadIssue(mIssue);
                }
            };
            String buttonTitle;
            if ("READY".equals(mIssue.processState)) {
                buttonTitle = mLocaleContext.getString(R.string.ui_read_issue_button_title);
            } else {
                buttonTitle = mLocaleContext.getString(R.string.ui_download_issue_button_title);
            }
            buttons.add(new LatestIssueButtonViewModel(buttonTitle, onClickListener, 0));

        } else {
            // Otherwise if user sign in is configured, show sign in button if user hasn't signed in
            if (mUserProfile.isUserLoginEnabled() && mUserProfile.hasLoginViewConfiguration() &&
                    !mUserProfile.isAuthenticated()) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mInteractionListener.onSignIn(mIssue);
                    }
                };
                String buttonTitle = mLocaleContext.getString(R.string.ui_library_menu_sign_in);
                buttons.add(new LatestIssueButtonViewModel(buttonTitle, onClickListener, 0));
            }

            // Show purchasing button if user can potentially purchase the magazine
            if (mUserProfile.isIapEnabled()) {
                View.OnClickListener onClickListener;
                // onlySubscriptionsOption holds when at least one product exists but neither a
                // single nor a bundle ID is set. For example, two subscription IDs and nothing
                // else give a count of 2, so both flags are true.
                int numProducts = getNumProducts();
                boolean variousPurchasesOptions = numProducts > 1;
                boolean onlySubscriptionsOption = numProducts > 0 &&
                        TextUtils.isEmpty(mIssue.singleProductId) && TextUtils.isEmpty(mIssue.bundleProductId);
                String buttonTitle = mLocaleContext.getString(R.string.ui_purchase_option_button_tittle);
                if (variousPurchasesOptions || onlySubscriptionsOption) {
                    // Show details page when some options
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mInteractionListener.onShowDetail(mIssue);
                        }
                    };
                } else {
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mInteractionListener.onShowDetail(mIssue);
                        }
                    };
                }
                // The purchase button carries 1 as its last argument, where the other buttons
                // carry 0.
                buttons.add(new LatestIssueButtonViewModel(buttonTitle, onClickListener, 1));
            }
        }

        return new LatestIssueButtonsViewModel(buttons);
    }

    /**
     * Passes the current issue, which is null until setIssue has been called.
     */
    public void defaultActionClick() {
        mInteractionListener.onCoverClick(mIssue);
    }

    @Override
    public void onAppConfigUpdated() {
        mViewModelListener.onViewModelUpdate(getViewModel());
    }

    /**
     * Example: a single ID, an empty bundle ID and two subscription IDs give 1 + 0 + 2 = 3. A null
     * issue or a null subscription array adds nothing.
     */
    private int getNumProducts() {
        int result = 0;
        if (mIssue != null) {
            if (!TextUtils.isEmpty(mIssue.singleProductId)) {
                result++;
            }
            if (!TextUtils.isEmpty(mIssue.bundleProductId)) {
                result++;
            }
            if (mIssue.subscriptionProductIds != null) {
                result += mIssue.subscriptionProductIds.length;
            }
        }
        return result;
    }

    public interface LatestIssueViewInteractorViewModelListener {

        void onViewModelUpdate(LatestIssueButtonsViewModel viewModel);

    }

    public interface LatestIssueViewInteractionListener {

        void onReadOrDownloadIssue(IssueLoadInfo issue);

        void onSignIn(IssueLoadInfo issue);

        void onShowDetail(IssueLoadInfo issue);

        void onCoverClick(IssueLoadInfo issue);

    }

}
