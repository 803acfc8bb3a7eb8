/*
 * Gson maps the "result" and "credentials" objects of the reply onto the nested classes. The outer
 * getters delegate to them, so callers read success, error, username and password without touching
 * the nested types.
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.annotations.SerializedName;

/**
 * Class for deserializing the registration response, for example:
 * { "result" : {"success": false, "error":"missing first name"}, "credentials" : { "username" :
 * "user@mail.example", "password" : "password"}}
 */
public class RegistrationResponse {
    @SerializedName("result")
    Result mResult;

    @SerializedName("credentials")
    Credentials mCredentials;

    /**
     * Throws NullPointerException when the reply has no "credentials" object; getPassword behaves
     * the same way.
     */
    public String getUsername() {
        return mCredentials.getUsername();
    }

    public String getPassword() {
        return mCredentials.getPassword();
    }

    /**
     * Throws NullPointerException when the reply has no "result" object; getError behaves the same
     * way.
     */
    public boolean isSuccess() {
        return mResult.isSuccess();
    }

    public String getError() {
        return mResult.getError();
    }

    public static class Result {
        /**
         * A missing "success" key leaves this at its default, false, so such a reply reads as a
         * failure.
         */
        @SerializedName("success")
        boolean mSuccess;

        @SerializedName("error")
        String mError;

        public boolean isSuccess() {
            return mSuccess;
        }

        public String getError() {
            return mError;
        }
    }

    public static class Credentials {
        @SerializedName("username")
        String mUsername;

        @SerializedName("password")
        String mPassword;

        public String getUsername() {
            return mUsername;
        }

        public String getPassword() {
            return mPassword;
        }
    }
}
