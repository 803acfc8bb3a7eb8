/*
 * Request body for the forgot-password call: Gson serializes mEmail under the key "email".
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.annotations.SerializedName;

class ForgotPasswordRequest {
    @SerializedName("email")
    public String mEmail;

    public ForgotPasswordRequest(String email) {
        mEmail = email;
    }
}
