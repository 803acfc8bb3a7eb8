package fi.selbenix.maggio.library.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Service to handle Firebase Cloud Messaging.
 *
 * <ul>
 * <li>Supports message data payload strings: <code>task_id</code> and <code>issue_guid</code>.</li>
 * </ul>
 */
public class MaggioFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Built in onCreate so it has the service context; a message that arrives before that is
     * dropped by the null check.
     */
    private NotificationsManager mNotificationsManager;

    @Override
    public void onCreate() {
        mNotificationsManager = new NotificationsManager(this, getApplication());
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        if (mNotificationsManager != null) {
            mNotificationsManager.processMessage(remoteMessage);
        }
    }
}
