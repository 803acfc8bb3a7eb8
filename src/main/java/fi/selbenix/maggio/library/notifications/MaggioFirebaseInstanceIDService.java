package fi.selbenix.maggio.library.notifications;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Stores each refreshed token and the one it replaced, then asks NotificationsManager to register
 * the new token and deregister the old one.
 */
public class MaggioFirebaseInstanceIDService extends FirebaseInstanceIdService {

    public static final String TOKEN_KEY = "push_instance_token";

    /**
     * The key which stores the token that is pending to be deregistered on the next {@code updateRegistration()} call
     */
    public static final String PENDING_FOR_DEREGISTER_TOKEN_KEY = "pending_token";

    private NotificationsManager mNotificationsManager;

    @Override
    public void onCreate() {
        // Created in onCreate and not in a field initializer, because the service context and
        // application are not available before onCreate.
        mNotificationsManager = new NotificationsManager(this, getApplication());
    }

    @Override
    public void onTokenRefresh() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        //gets the current stored token
        final String existingToken = preferences.getString(TOKEN_KEY, null);

        //gets the new token from the FirebaseInstanceId
        final FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
        // May be null if no token is available yet; a null is stored as is, and updateRegistration
        // then skips registration.
        String newToken = firebaseInstanceId.getToken();

        //stores the new token
        preferences.edit()
                .putString(TOKEN_KEY, newToken)
                .apply();

        //stores the token that needs to be de-registered by the next token update
        preferences.edit()
                .putString(PENDING_FOR_DEREGISTER_TOKEN_KEY, existingToken)
                .apply();

        // Notify the app about the token's update
        if (mNotificationsManager != null) {
            // Runs after both values are written; apply() updates the in-memory preferences at
            // once, so updateRegistration already reads them.
            mNotificationsManager.updateRegistration();
        }
    }
}
