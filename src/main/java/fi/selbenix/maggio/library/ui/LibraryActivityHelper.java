/*
 * Links a host Activity to two library flows: showing a configurable dialog when access to an
 * issue is refused, and launching a sign-in screen for a result. It keeps the Activity passed at
 * construction and reads the dialog texts through the shared LocaleContext. Whether the dialog is
 * on, and where its ok button leads, come from the Activity's resources instead. onResume and
 * onPause are empty hooks.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.preview.ui.AuthorLoginActivity;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;

public class LibraryActivityHelper {
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private Activity mActivity;

    public LibraryActivityHelper(Activity activity) {
        this.mActivity = activity;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Does nothing unless the m_config_no_auth_dialog_enabled resource is true. The close button
     * has no listener, so it only dismisses the dialog. The ok button opens the URI from
     * m_config_no_auth_dialog_ok_uri with ACTION_VIEW, and the system picks whatever handles it.
     */
    public void onAccessNotAuthorized() {
        final Resources res = mActivity.getResources();
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(res.getString(R.string.m_config_no_auth_dialog_ok_uri)));
                mActivity.startActivity(intent);
            }
        };
        if (res.getBoolean(R.bool.m_config_no_auth_dialog_enabled)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(mLocaleContext.getString(R.string.ui_no_issue_auth_dialog_title))
                .setMessage(mLocaleContext.getString(R.string.ui_no_issue_auth_dialog_message));

            builder.setNegativeButton(mLocaleContext.getString(R.string.ui_no_issue_auth_dialog_close_button), null);
            builder.setPositiveButton(mLocaleContext.getString(R.string.ui_no_issue_auth_dialog_ok_button), onClickListener);
            builder.show();
        }
    }

    public void startSignInForResult(int requestCode) {
        startSignInForResult(requestCode, null);
    }

    /**
     * Preview deployments sign in through AuthorLoginActivity, all others through LoginActivity.
     * uri, which may be null, travels as the intent data, and the outcome reaches the Activity's
     * onActivityResult under requestCode.
     */
    public void startSignInForResult(int requestCode, Uri uri) {
        Intent intent;
        if (LibraryDeployment.INSTANCE.isPreview()) {
            intent = new Intent(Intent.ACTION_VIEW, uri, mActivity, AuthorLoginActivity.class);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri, mActivity, LoginActivity.class);
        }

        mActivity.startActivityForResult(intent, requestCode);
    }
}
