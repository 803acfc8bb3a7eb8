/*
 * Gson fills mResult from the "result" object of the reply, and both outer getters delegate to it.
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.annotations.SerializedName;

/**
 * Class for deserializing the forgot password response, for example:
 * { "result" : {"success": false, "error":"missing email"}}
 */
public class ForgotPasswordResponse {
    @SerializedName("result")
    Result mResult;

    /**
     * If the reply has no "result" key, mResult stays null and this throws NullPointerException.
     */
    public boolean isSuccess() {
        return mResult.isSuccess();
    }

    public String getError() {
        return mResult.getError();
    }

    public static class Result {
        /**
         * A missing "success" key leaves this at its default, false.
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
}
