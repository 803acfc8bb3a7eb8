package fi.selbenix.maggio.library.login.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewItem;
import fi.selbenix.maggio.library.login.model.LoginViewItemButton;
import fi.selbenix.maggio.library.login.model.LoginViewItemField;
import fi.selbenix.maggio.library.login.network.AuthenticationResult;
import fi.selbenix.maggio.library.login.network.ForgotPasswordResponse;
import fi.selbenix.maggio.library.login.network.LoginViewServiceHelper;
import fi.selbenix.maggio.library.login.network.RegistrationResponse;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.UiStringMapper;
import fi.selbenix.richiekit.CommonIntentLauncher;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in, registration and forgotten password, built from the login view configuration: one item
 * is shown as a form, the others as links to it (an external reset-password item opens its URL).
 * Started for a result, optionally with the Uri of the issue the user wants; a successful sign-in
 * or registration returns RESULT_OK.
 */
public class LoginActivity extends AppCompatActivity {

    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    protected UserProfile mUserProfile;
    private LoginViewConfiguration mConfiguration;
    private final Map<String, EditText> mFields = new HashMap<>();
    private TextView mMessageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_login);
        mUserProfile = UserProfile.newInstance(this);
        mMessageView = (TextView) findViewById(R.id.m_login_message);

        mConfiguration = mUserProfile.getLoginViewConfiguration(mLocaleContext);
        if (mConfiguration == null) {
            mConfiguration = LoginViewConfiguration.createBasicLoginConfiguration(mLocaleContext);
        }
        showIssueName(getIntent().getData());
        showItem(mConfiguration.items[0]);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Blocking network call, run off the main thread; subclasses sign in elsewhere.
     */
    protected AuthenticationResult performAuthenticationRequest(String username, String password) {
        return LoginViewServiceHelper.performAuthentication(username, password, mUserProfile);
    }

    private void showIssueName(Uri issueUri) {
        if (issueUri != null) {
            Cursor cursor = getContentResolver().query(issueUri, new String[] { "name" }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                TextView issueName = (TextView) findViewById(R.id.m_login_issue_name);
                issueName.setText(cursor.getString(0));
                issueName.setVisibility(View.VISIBLE);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void showItem(final LoginViewItem item) {
        setTitle(label(item.title));
        // The styled bar keeps a title set on it, so each form sets its own there.
        getSupportActionBar().setTitle(getTitle());
        mUserProfile.getColorsConfiguration().setActionBarStyle(getSupportActionBar());
        ((TextView) findViewById(R.id.m_login_subtitle)).setText(label(item.subtitle));
        mMessageView.setText(null);

        ViewGroup form = (ViewGroup) findViewById(R.id.m_login_form);
        form.removeAllViews();
        mFields.clear();
        for (LoginViewItemField field : item.fields) {
            EditText editText = new EditText(this);
            editText.setHint(label(field.label));
            editText.setInputType(field.name.contains("password")
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            form.addView(editText);
            mFields.put(field.name, editText);
        }
        for (final LoginViewItemButton button : item.buttons) {
            // Buttons of an unknown action have nothing to do.
            if (button.getType() == LoginViewItem.Type.INVALID) {
                continue;
            }
            Button view = new Button(this);
            view.setText(label(button.label));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    perform(button.getType(), item);
                }
            });
            form.addView(view);
        }

        ViewGroup others = (ViewGroup) findViewById(R.id.m_login_other_items);
        others.removeAllViews();
        for (final LoginViewItem other : mConfiguration.items) {
            if (other != item && other.getResourceId() != -1) {
                Button link = new Button(this);
                link.setText(mLocaleContext.getString(other.getResourceId()));
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (other.getType() == LoginViewItem.Type.RESET_PASSWORD_EXTERNAL) {
                            CommonIntentLauncher.openUrl(other.url, LoginActivity.this);
                        } else {
                            showItem(other);
                        }
                    }
                });
                others.addView(link);
            }
        }
    }

    private String label(String apiString) {
        return UiStringMapper.INSTANCE.getResourceString(apiString);
    }

    private void perform(final LoginViewItem.Type type, final LoginViewItem item) {
        final HashMap<String, String> values = new HashMap<>();
        for (Map.Entry<String, EditText> field : mFields.entrySet()) {
            values.put(field.getKey(), field.getValue().getText().toString());
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return request(type, item, values);
            }

            @Override
            protected void onPostExecute(String message) {
                if (message != null) {
                    mMessageView.setText(message);
                } else {
                    setResult(RESULT_OK, new Intent(null, getIntent().getData()));
                    finish();
                }
            }
        }.execute();
    }

    /**
     * Runs on a background thread; returns the message to show, or null when signed in.
     */
    private String request(LoginViewItem.Type type, LoginViewItem item, HashMap<String, String> values) {
        String username = values.get("username");
        String password = values.get("password");
        if (type == LoginViewItem.Type.FORGOT_PASSWORD) {
            ForgotPasswordResponse response = LoginViewServiceHelper.getForgotPasswordResponse(values.get("email"), item.url, this);
            return response == null ? mLocaleContext.getString(R.string.ui_login_error_generic)
                    : response.isSuccess() ? mLocaleContext.getString(R.string.ui_login_forgot_password_sent) : response.getError();
        } else if (type == LoginViewItem.Type.REGISTER) {
            RegistrationResponse response = LoginViewServiceHelper.getRegistrationResponse(values, item.url, this);
            if (response == null || !response.isSuccess()) {
                return response == null ? mLocaleContext.getString(R.string.ui_login_error_generic) : response.getError();
            }
            // The server answers with the new account's credentials, which sign the user in.
            username = response.getUsername();
            password = response.getPassword();
        }
        AuthenticationResult result = performAuthenticationRequest(username, password);
        if (result.resultType == AuthenticationResult.ResultType.SUCCESS) {
            mUserProfile.setUserName(username);
            return null;
        }
        return mLocaleContext.getString(result.resultType == AuthenticationResult.ResultType.UNAUTHORIZED
                ? R.string.ui_login_error_unauthorized : R.string.ui_login_error_generic);
    }
}
