package fi.selbenix.maggio.library.notifications;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.reader.util.UserAgent;
import fi.selbenix.richiekit.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles receiving the Firebase cloud messaging payloads and it reacts to:
 * <li>the notification data</li>
 * <li>message data</li>
 */
public class NotificationsManager {

    /**
     * The issue_guid key matches IssueDownloadNotificationService.ISSUE_GUID, and task_id is both
     * the incoming message key and the acknowledgement field.
     */
    private static final String NEW_ISSUE_GUID_KEY = "issue_guid";
    private static final String REGISTRATION_ID_KEY = "firebase_registration_id";
    private static final String APP_ID_KEY = "app_id";
    private static final String TAGS_KEY = "tags";
    private static final String VERSION_KEY = "version";
    private static final String USER_AGENT_KEY = "user_agent";
    private static final String IDENTIFIER_KEY = "task_id";

    @NonNull
    private final Context mContext;

    @NonNull
    private final Application mApplication;

    @NonNull
    private final UserProfile mUserProfile;

    @NonNull
    private final SharedPreferences mPreferences;

    public NotificationsManager(@NonNull final Context context, @NonNull final Application app){
        mContext = context;
        mApplication = app;
        // A separate UserProfile instance per manager; the push configuration comes from it and
        // may be null before any config is loaded.
        mUserProfile = UserProfile.newInstance(context);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Does nothing until a push configuration exists. Even the pending old token stays stored
     * until then.
     */
    public void updateRegistration() {
        //gets the current stored token
        final String token = mPreferences.getString(MaggioFirebaseInstanceIDService.TOKEN_KEY, null);
        //gets the token pending to be deregistered
        final String oldToken = mPreferences.getString(MaggioFirebaseInstanceIDService.PENDING_FOR_DEREGISTER_TOKEN_KEY, null);

        final PushNotificationsConfiguration config = mUserProfile.getPushNotificationsConfiguration();
        if (config != null) {
            final String appId = config.appId;
            final String userAgent =  UserAgent.getUserAgent(mApplication);
            // A missing tags value is sent as an empty array, never omitted.
            final  String[] tags = config.tags != null ? config.tags : new String[0];
            final String appVersion = Librarian.getBuildVersion(mContext);
            final NotificationRequestHandler notificationRequestHandler = NotificationRequestHandler.INSTANCE;
            // A stored token is registered only while pushes are enabled in the config; otherwise
            // it is deregistered, so disabling the feature also unregisters the device.
            final boolean shouldRegister = token != null && config.arePushNotificationsEnabled;

            if (shouldRegister) {
                registerToken(token, appId, userAgent, tags, appVersion, notificationRequestHandler);
            } else if (token != null){
                deregisterToken(token, appId, notificationRequestHandler);
            }
            // The pending key is removed right after the request is handed off, so it does not
            // wait for the server's answer. A failed deregistration is not retried.
            if (oldToken != null) {
                //de-registers the old token
                deregisterToken(oldToken, appId, notificationRequestHandler);
                //removes it from the preferences
                mPreferences.edit().remove(MaggioFirebaseInstanceIDService.PENDING_FOR_DEREGISTER_TOKEN_KEY).apply();
            }
        }
    }

    /**
     * Processes the data message (converted in {@link Bundle} payload. Supports the message data payload for <code>task_id</code> and <code>issue_guid</code> keys.
     *
     * @param data the Firebase cloud messaging payload
     * @see #processData(Map)
     */
    public void processMessage(@Nullable final Bundle data) {
        if (data != null) {
            // Missing keys become null entries, and processData treats a null as an absent value.
            Map<String, String> map = new ArrayMap<>();
            map.put(IDENTIFIER_KEY, data.getString(IDENTIFIER_KEY));
            map.put(NEW_ISSUE_GUID_KEY, data.getString(NEW_ISSUE_GUID_KEY));
            processData(map);
        }
    }

    /**
     * Handles the Firebase cloud messaging payload, a {@link RemoteMessage}. <br/>
     * It gets the <i>notification</i> and <i>message</i> data and calls corresponding methods i.e. {@link #processData(Map)} and {@link #processNotification(RemoteMessage.Notification)}.
     *
     * @param message The message
     */
    public void processMessage(@NonNull final RemoteMessage message) {
        @Nullable final RemoteMessage.Notification notification = message.getNotification();
        // Process the user notification.
        processNotification(notification);

        // The application can either send messages with notification payload, data payload, or both.
        // So, here we are with a data message
        Map<String, String> data = message.getData();
        // Entries are logged before the null check below; a null map would throw here first.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Log.warn(key + value);
            System.out.println(entry.getKey() + "/" + entry.getValue());
        }

        if (data == null) {
            // Let's double check we are in the right place
            Log.warn("Data is missing from FCM message");
        } else {
            // Process the data payload.
            processData(data);
        }
    }

    /**
     * Processes the notification data. A notification has a title, a body, an icon url, and a sound. <br/>
     * Shows a toast when push notifications are enabled in the configuration.
     *
     * @param notification the notification data
     * @see #showNotificationToast(RemoteMessage.Notification)
     */
    private void processNotification(@Nullable final RemoteMessage.Notification notification) {
        final PushNotificationsConfiguration config = mUserProfile.getPushNotificationsConfiguration();
        // The toast is shown only for messages with a notification payload and only while pushes
        // are enabled.
        if (notification != null && config != null && config.arePushNotificationsEnabled) {
            showNotificationToast(notification);
        }
    }

    /**
     * Processes the messages which contains data.<br/>
     * This allows for more logic to run behind the scenes. <br/>
     * The message data contains:
     * <li>a notification identifier, </li>
     * <li>a guid of the issue that needs to be downloaded instantly,</li>
     *
     * @param data the data message
     */
    private void processData(@Nullable final Map<String, String> data) {
        if (data == null) {
            Log.warn("Wrong data in FCM message");
        } else {
            final PushNotificationsConfiguration config = mUserProfile.getPushNotificationsConfiguration();
            if (config != null && config.arePushNotificationsEnabled) {

                // The notification has a specific identifier,
                final String notificationId = data.get(IDENTIFIER_KEY);

                // Don't forget to send acknowledgement.

                // if a new issue download is required
                final String newIssueGUID = data.get(NEW_ISSUE_GUID_KEY);
                // The download starts even if the acknowledgement below is skipped for lack of a
                // token or task id.
                if (newIssueGUID != null) {
                    downloadIssue(newIssueGUID);
                }

                final NotificationRequestHandler notificationRequestHandler = NotificationRequestHandler.INSTANCE;
                final String appId = config.appId;
                final String token = mPreferences.getString(MaggioFirebaseInstanceIDService.TOKEN_KEY, null);
                // Acknowledgement needs both the stored token and the task id. With either
                // missing, a warning is logged and nothing is sent.
                if (token != null && notificationId != null) {
                    acknowledgeNotification(notificationRequestHandler, appId, token, notificationId);
                } else {
                    // sanity check - just in case
                    if (token == null) {
                        Log.warn("No token stored available.");
                    }
                    if (notificationId == null) {
                        Log.warn("Notification id is missing from  message");
                    }
                }
            }
        }
    }

    /**
     * Displays a toast message for the notification. The notification data contains:
     * <li>a title</li>
     * <li>a body</li>
     * <li>an icon url</li>
     * <li>a sound</li>
     *
     * @param notification the notification data
     */
    private void showNotificationToast(@NonNull final RemoteMessage.Notification notification) {
        // Posted to the main looper because Toast must be shown from a looper thread, and FCM
        // callbacks run on a background thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, notification.getTitle(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Creates an {@link Intent} and starts the {@link IssueDownloadNotificationService} service to download the new issue.
     *
     * @param newIssueGUID the new issue guid
     */
    private void downloadIssue(final String newIssueGUID) {
        final Intent issueDownloadIntent = new Intent(mContext, IssueDownloadNotificationService.class);
        issueDownloadIntent.putExtra(IssueDownloadNotificationService.ISSUE_GUID, newIssueGUID);
        // A plain startService; IssueDownloadNotificationService reads the GUID from this extra.
        mContext.startService(issueDownloadIntent);
    }

    /**
     * Sends a request to acknowledge that the message has been processed by the app.
     * The payload is in JSON format and it contains:
     * <li>the <code>app id</code></li>
     * <li>the <code>registration id</code></li>
     * <li>the <code>task id</code></li>
     *
     * @param notificationRequestHandler the {@link NotificationRequestHandler} instance which handles the actual request to the backend
     * @param appId the app id from json
     * @param token the token associated with a device
     * @param notificationId the notification identifier sent by the backend
     */
    private static void acknowledgeNotification(@NonNull final NotificationRequestHandler notificationRequestHandler,
                                                @NonNull final String appId,
                                                @NonNull final String token,
                                                @NonNull final String notificationId) {
        final JSONObject payload = new JSONObject();
        try {
            payload.put(APP_ID_KEY, appId);
            payload.put(REGISTRATION_ID_KEY, token);
            payload.put(IDENTIFIER_KEY, notificationId);
        } catch (JSONException e) {
            Log.error(e);
            // If the payload cannot be built, nothing is sent and the error is only logged.
            return;
        }
        notificationRequestHandler.acknowledge(payload);
    }

    /**
     * Sends a request to register a <code>firebase_registration_id</code> to the backend.
     * The payload is in JSON format and it contains:
     * <li>the <code>app_id</code></li>
     * <li>the <code>firebase_registration_id</code></li>
     * <li>the <code>user_agent</code></li>
     * <li>the <code>tags</code></li>
     * <li>the <code>version</code></li>
     *
     * @param notificationRequestHandler the {@link NotificationRequestHandler} instance which handles the actual request to the backend
     * @param appId the app id from json
     * @param token the token associated with a device
     * @param tags the tag list which determines the user's segment
     * @param appVersion the app version (build version), i.e. {@link Librarian#getBuildVersion(Context)}
     * @param userAgent the User Agent string
     */
    private static void registerToken( @NonNull final String token,
                                       @NonNull final String appId,
                                       @Nullable final String userAgent,
                                       @NonNull final String[] tags,
                                       @NonNull final String appVersion,
                                       @NonNull final NotificationRequestHandler notificationRequestHandler) {
        final JSONObject payload = new JSONObject();
        try {
            payload.put(APP_ID_KEY, appId);
            payload.put(REGISTRATION_ID_KEY, token);
            // The user_agent field is left out when there is no value, while tags and version are
            // always sent.
            if (userAgent != null) {
                payload.put(USER_AGENT_KEY, userAgent);
            }
            JSONArray jsonArray = new JSONArray();
            for (String tag : tags) {
                jsonArray.put(tag);
            }
            payload.put(TAGS_KEY, jsonArray);
            payload.put(VERSION_KEY, appVersion);

        } catch (JSONException e) {
            Log.error(e);
            return;
        }
        notificationRequestHandler.registerToken(payload);
    }

    /**
     * Sends a request to deregister a <code>firebase_registration_id</code> to the backend.
     * The payload is in JSON format and it contains:
     * <li>the <code>app_id</code></li>
     * <li>the <code>firebase_registration_id</code></li>
     * <li>an empty <code>tags</code> array</li>
     *
     * @param token the token associated with a device
     * @param appId the app id from json
     * @param notificationRequestHandler  the {@link NotificationRequestHandler} instance which handles the actual request to the backend
     */
    private static void deregisterToken(@NonNull final String token,
                                        @NonNull final String appId,
                                        @NonNull final NotificationRequestHandler notificationRequestHandler) {
        final JSONObject payload = new JSONObject();
        try {
            payload.put(APP_ID_KEY, appId);
            payload.put(REGISTRATION_ID_KEY, token);
            // Tags is an empty json array
            payload.put(TAGS_KEY, new JSONArray());
        } catch (JSONException e) {
            Log.error(e);
            return;
        }
        notificationRequestHandler.deregisterToken(payload);
    }
}
