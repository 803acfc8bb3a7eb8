/*
 * Login screen variant that authenticates against the author endpoint with HTTP basic credentials.
 * performAuthenticationRequest builds a DistributionService for that endpoint, calls authenticate
 * and maps the outcome to an AuthenticationResult. The result is SUCCESS when the JSON says
 * authenticated and holds at least one parsable account. It is UNAUTHORIZED when the JSON says not
 * authenticated or the server answers 401, and ERROR otherwise. On success the raw response and
 * encoded credentials are saved in mUserProfile, where AccountPickerActivity later reads the
 * accounts.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.os.Bundle;

import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.DistributionService;
import fi.selbenix.maggio.library.io.DistributionServiceFactory;
import fi.selbenix.maggio.library.login.network.AuthenticationResult;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.preview.PreviewConstants;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.richiekit.Log;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class AuthorLoginActivity extends LoginActivity {
    private final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override protected AuthenticationResult performAuthenticationRequest(String username, String password) {
        String encodedAuth = NetworkUtils.encodeBasicAuthorization(username, password);
        DistributionService service = DistributionServiceFactory.newService(PreviewConstants.AUTHOR_ENDPOINT, encodedAuth, null);
        AuthenticationResult result;
        try {
            Response response = service.authenticate();
            if (response.getStatus() == 200) {
                try {
                    // The body is cast to TypedByteArray and decoded with the platform default
                    // charset. Any other body type throws ClassCastException, which the outer
                    // catch turns into ERROR.
                    String json = new String(((TypedByteArray) response.getBody()).getBytes());
                    JSONObject authResponseJson = new JSONObject(json);
                    if (authResponseJson.getBoolean("authenticated")) {
                        // fails the login if the response has no accounts
                        getFirstAccount(authResponseJson);
                        // Stored only after the account check passes, so this method saves only
                        // responses with at least one parsable account.
                        mUserProfile.setString(PreviewConstants.KEY_AUTH_RESPONSE, json);
                        mUserProfile.setBasicAuthorization(encodedAuth);
                        result = new AuthenticationResult(AuthenticationResult.ResultType.SUCCESS, null);
                    } else {
                        result = new AuthenticationResult(AuthenticationResult.ResultType.UNAUTHORIZED, null);
                    }
                } catch (JSONException e) {
                    Log.error("parsing response to json failed", e);
                    result = new AuthenticationResult(AuthenticationResult.ResultType.ERROR, e);
                }
            } else {
                Log.warn("login to author failed: " + response.getStatus() + ", reason: " + response.getReason());
                result = new AuthenticationResult(AuthenticationResult.ResultType.ERROR, null);
            }
        } catch (RetrofitError error) {
            // Only an HTTP 401 counts as bad credentials. Failures with no response and all other
            // statuses become ERROR.
            result = ((error.getResponse() != null) && (error.getResponse().getStatus() == 401))
                    ? new AuthenticationResult(AuthenticationResult.ResultType.UNAUTHORIZED, error)
                    : new AuthenticationResult(AuthenticationResult.ResultType.ERROR, error);
        } catch (Exception e) {
            result = new AuthenticationResult(AuthenticationResult.ResultType.ERROR, e);
        }

        return result;
    }

    private Account getFirstAccount(JSONObject responseJson) throws JSONException {
        // get(0) throws IndexOutOfBoundsException on an empty accounts array, and the outer catch
        // maps it to ERROR. A missing key throws JSONException instead.
        return Account.accountsFrom(responseJson, this).get(0);
    }
}
