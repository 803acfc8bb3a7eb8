/*
 * Carries out the actions behind the settings page's buttons for a single Activity. The
 * constructor binds a billing service connector, which doRestorePurchases later uses, and
 * onDestroy must be called to unbind it. Sign-in and account switching only start activities.
 * Sign-out clears the stored profile, the library content and the issue cache on a background
 * thread, then opens the author login screen in a preview deployment.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.BillingServiceConnector;
import fi.selbenix.maggio.library.billing.operations.RestorePurchases;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity;
import fi.selbenix.maggio.library.preview.ui.AuthorLoginActivity;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.LibrarySyncService;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;

public class SettingsPageHelper {

    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    private final Activity mActivity;
    private final BillingServiceConnector mBillingServiceConnector;

    public SettingsPageHelper(Activity activity) {
        mActivity = activity;
        // The connection callback is empty: restore requests go straight to the connector, and no
        // work waits for the connection.
        mBillingServiceConnector = new BillingServiceConnector(new BillingServiceConnector.ServiceConnectionListener() {
            @Override
            public void onServiceConnected() {
            }
        });
        mBillingServiceConnector.bind(mActivity);
    }

    /**
     * Matches the bind in the constructor and uses the same Activity that the binding was made
     * with.
     */
    public void onDestroy() {
        mBillingServiceConnector.unbind(mActivity);
    }

    public void doSignIn() {
        LibraryAnalytics.write(LibraryEvent.obtain("Sign in button touched"));
        // CLEAR_TOP brings an existing LibraryActivity in the task to the front and finishes
        // everything above it, instead of stacking another copy on top.
        Intent intent = new Intent(LibraryActivity.ACTION_SIGN_IN, null, mActivity, LibraryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivity(intent);
    }

    public void doSignOut(final UserProfile userProfile) {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Exception doInBackground(Void... voids) {
                // An exception from signOut is caught and returned instead of propagating on the
                // worker thread; onPostExecute runs on the UI thread either way.
                Exception exception = null;
                try {
                    signOut(userProfile);
                } catch (Exception e) {
                    exception = e;
                }
                return exception;
            }

            @Override
            protected void onPostExecute(Exception exception) {
                // A login screen is opened after sign-out only in a preview deployment; otherwise
                // nothing more happens on the UI thread.
                if(!LibraryDeployment.INSTANCE.isPreview()) {
                    return;
                }
                Intent signInIntent;
                if (LibraryDeployment.INSTANCE.isPreview()) {
                    signInIntent = new Intent(Intent.ACTION_VIEW, null, mActivity, AuthorLoginActivity.class);
                } else {
                    signInIntent = new Intent(Intent.ACTION_VIEW, null, mActivity, LoginActivity.class);
                }

                // The calling Activity receives request code 1 in onActivityResult when the login
                // screen finishes.
                mActivity.startActivityForResult(signInIntent, 1);
            }
        }.execute();
    }

    /**
     * Runs off the UI thread. It clears the profile first, then deletes every row under
     * LibraryContract.ALL, then the cached issue files; outside preview it then requests a forced
     * app-config sync.
     */
    private void signOut(UserProfile userProfile) {
        userProfile.clear();
        mActivity.getContentResolver().delete(LibraryContract.ALL, null, null);
        IOUtils.deleteDirQuietly(Librarian.getIssuesCacheDir(mActivity));
        if(!LibraryDeployment.INSTANCE.isPreview()) {
            Bundle extras = new Bundle();
            extras.putBoolean(LibrarySyncService.EXTRA_FORCE, true);
            Librarian.syncAppConfig(mActivity, null, extras);
        }
    }

    public void doSwitchAccounts() {
        mActivity.startActivity(new Intent(mActivity, AccountPickerActivity.class));
    }

    public void doRestorePurchases() {
        // On success the purchase info is handed to ProductDetailActivity; on failure a localized
        // long toast is shown.
        mBillingServiceConnector.restorePurchases(mActivity, new RestorePurchases.RestorePurchasesResult() {
            @Override
            public void restoredSuccessfully(String purchaseInfo) {
                ProductDetailActivity.sendRestoredPurchases(mActivity, purchaseInfo);
            }

            @Override
            public void restoreFailed() {
                Toast.makeText(mActivity, mLocaleContext.getString(R.string.ui_detail_error_restore), Toast.LENGTH_LONG).show();
            }
        });
    }
}
