package fi.selbenix.maggio.library.login.network;

import java.util.HashMap;

import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Interface definition for Retrofit service for LoginView related operations
 * All methods of this interface must be called from network thread.
 */
interface LoginViewService {
    /**
     * Both calls post to the endpoint root, so each service instance is bound to one URL by the
     * factory.
     */
    @POST("/")
    ForgotPasswordResponse forgotPassword(@Body ForgotPasswordRequest request);

    /**
     * The map is sent as a flat JSON object of its keys and values.
     */
    @POST("/")
    RegistrationResponse register(@Body HashMap<String, String> credentials);
}
