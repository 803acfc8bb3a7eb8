package fi.selbenix.maggio.library.login.network;

import android.content.Context;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.richiekit.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Helper functions for LoginView related network activities
 */
public class LoginViewServiceHelper {

    private static final String MAGGIO_BEARER_TOKEN_KEY = "maggio_bearer_token";

    /**
     * Call authentication service to the given UserProfile object.
     *
     * Note: The actual network call should be done from background thread.
     *
     * @param sUsername: Username for login
     * @param sPassword: Password for login
     * @param userProfile: UserProfile object for logged in user.
     * @return: AuthenticationResult object containing login result type and exception in case of an error.
     */
    public static AuthenticationResult performAuthentication(String sUsername, String sPassword, UserProfile userProfile) {
        AuthenticationResult result;

        try {
            String sEncodedAuth = NetworkUtils.encodeBasicAuthorization(sUsername, sPassword);

            // Retrofit throws RetrofitError for non-2xx statuses, so 401 is handled in the catch
            // below rather than here.
            Response response = userProfile.newContentService(sEncodedAuth, null).authenticate();

            // Only exactly 200 stores credentials; any other 2xx still falls through to SUCCESS
            // without changing the profile.
            boolean bAuthSuccess = response.getStatus() == 200;
            if (bAuthSuccess) {
                // Authentication was successful
                String sToken = getAuthToken(getJSONResponse(response));
                LibraryAnalytics.write(LibraryEvent.obtain("Sign in successful"));

                if (sToken != null) {
                    userProfile.setTokenAuthorization(sToken);
                } else {
                    userProfile.setBasicAuthorization(sEncodedAuth);
                }
                // Stored after the authorization so the profile holds both once sign-in completes.
                userProfile.setUserName(sUsername);
            }
            // Reached for any status that did not throw, even when nothing was stored above.
            result = new AuthenticationResult(AuthenticationResult.ResultType.SUCCESS, null);
        } catch (RetrofitError e) {
            Response response = e.getResponse();
            // A response can be null for network failures, which count as ERROR.
            if (response != null && response.getStatus() == 401) {
                result = new AuthenticationResult(AuthenticationResult.ResultType.UNAUTHORIZED, e);
            } else {
                result = new AuthenticationResult(AuthenticationResult.ResultType.ERROR, e);
            }
        } catch (Exception e) {
            result = new AuthenticationResult(AuthenticationResult.ResultType.ERROR, e);
        }

        return result;
    }

    /**
     * Get ForgotPasswordResponse from the given URL
     *
     * Note: This is a blocking network call, it must not be executed on the main thread.
     *
     * @param email: Email address to send information about how to retrieve the
     *               password to.
     * @param url: URL to perform the request to.
     * @return ForgotPasswordResponse object with the result or null if the call
     * was not successful.
     *
     */
    public static ForgotPasswordResponse getForgotPasswordResponse(String email, String url, Context context) {
        LoginViewService forgotPasswordService = LoginViewServiceFactory.newService(url);
        // Stays null if the request throws; the error is only logged, so callers must handle null.
        ForgotPasswordResponse forgotPasswordResponse = null;
        try {
            // The analytics event is written before the call, so it is recorded even if the
            // request fails.
            LibraryEvent event = LibraryEvent.obtain("Forgot password request started");
            LibraryAnalytics.write(event);
            forgotPasswordResponse = forgotPasswordService.forgotPassword(new ForgotPasswordRequest(email));
        } catch (Exception e) {
            Log.error(e);
        }
        return forgotPasswordResponse;
    }

    /**
     * Execute the given registration request and get the response in a RegistrationResponse object.
     *
     * Note: This is a blocking network call, it must not be executed on the main thread.
     *
     * @param dataForRegistration: HashMap of the available data for registration
     * @param url: URL to send the request to.
     * @return RegistrationResponse object with the result or null if the call
     * was not successful.
     */
    public static RegistrationResponse getRegistrationResponse(HashMap<String, String> dataForRegistration, String url, Context context) {
        LoginViewService registrationService = LoginViewServiceFactory.newService(url);
        // Null on any failure, as with the forgot password request.
        RegistrationResponse registrationResponse = null;
        try {
            LibraryEvent registration = LibraryEvent.obtain("Registration request started");
            LibraryAnalytics.write(registration);
            registrationResponse = registrationService.register(dataForRegistration);
        } catch (Exception e) {
            Log.error(e);
        }
        return registrationResponse;
    }

    /**
     * Read the authentication JSON object to obtain the authentication token
     */
    private static String getAuthToken(JSONObject jsonObject) {
        String sToken = null;

        // Parse the token json object
        try {
            if (jsonObject != null) {
                // getString throws JSONException when the key is absent, which is caught and
                // leaves the token null.
                sToken = jsonObject.getString(MAGGIO_BEARER_TOKEN_KEY);
            }
        } catch (JSONException e) {
            // No token in the response
        }

        return sToken;
    }

    /**
     * Read the body of the given response as a JSON object, or null if it can't be read or parsed.
     */
    private static JSONObject getJSONResponse(Response response) {
        BufferedReader input = null;
        try {
            // The body is decoded as UTF-8 regardless of the response charset; a null body throws
            // NullPointerException, which this method does not catch.
            input = new BufferedReader(new InputStreamReader(response.getBody().in(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String str;
            // readLine drops line breaks; JSON parsing does not depend on them.
            while ((str = input.readLine()) != null) {
                sb.append(str);
            }
            return new JSONObject(sb.toString());
        } catch (IOException | JSONException e) {
        }
        return null;
    }
}
