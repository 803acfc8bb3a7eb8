/*
 * Outcome of performAuthentication: the exception is null for SUCCESS and holds the caught error
 * for UNAUTHORIZED or ERROR.
 */
package fi.selbenix.maggio.library.login.network;

public class AuthenticationResult {
    public final ResultType resultType;
    public final Exception exception;

    public enum ResultType { SUCCESS, UNAUTHORIZED, ERROR }

    public AuthenticationResult(ResultType resultType, Exception exception) {
        this.resultType = resultType;
        this.exception = exception;
    }
}
