/*
 * Checks for an active network connection, and builds or reads HTTP Basic authorization header
 * values.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

public class NetworkUtils {
    private static final String BASIC_AUTH_PREFIX = "Basic ";

    public static boolean hasConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connectivity; having no active network
        // gives false.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * getBytes uses the platform default charset, and NO_WRAP keeps the encoded value on one line,
     * as a header value needs.
     */
    public static String encodeBasicAuthorization(String username, String password) {
        final String rawCredidentals = username + ":" + password;

        // Standard Base64, as HTTP Basic defines it. The decode below has to match it.
        return BASIC_AUTH_PREFIX + Base64.encodeToString(rawCredidentals.getBytes(), Base64.NO_WRAP);
    }

    public static String decodeBasicAuthorizationUserName(final String header) {
        // replace removes every occurrence of the prefix, not only a leading one.
        final String base64StringWithoutPrefex = header.replace(BASIC_AUTH_PREFIX, "");

        // Only the text before the first colon is returned, so a header built from user and pass
        // gives back user.
        return new String(Base64.decode(base64StringWithoutPrefex, Base64.NO_WRAP)).split(":")[0];
    }
}
