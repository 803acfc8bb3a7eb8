package fi.selbenix.maggio.library.notifications;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Handles the requests for registering firebase cloud messaging token, unregistering it (when it changes or the feature is disabled within the configuration json
 * file) or acknowledging the processing of a displayed push notification and its task id.
 * <p>
 * The instance of {@link URLDownloadQueue} and {@link UserProfile} must be set using {@link #configure(UserProfile, URLDownloadQueue)} method. Also it acts as
 * {@link UserProfile.AppConfigListener} in order to get the new configuration urls such as registration and acknowledgement from {@link UserProfile}.
 * Requests made before the urls are available are deferred until the app configuration is updated.
 */
public enum NotificationRequestHandler implements UserProfile.AppConfigListener {
    /**
     * A single enum instance, so deferred requests and configuration are shared process-wide.
     */
    INSTANCE;

    public static final int REQUEST_TYPE_REGISTER = 0;
    public static final int REQUEST_TYPE_DEREGISTER = 1;
    public static final int REQUEST_TYPE_ACKNOWLEDGE = 2;

    @IntDef({REQUEST_TYPE_REGISTER, REQUEST_TYPE_DEREGISTER, REQUEST_TYPE_ACKNOWLEDGE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestType {}

    private UserProfile mUserProfile;
    private URLDownloadQueue mDownloadQueue;
    private final List<Request> mDeferredRequests = new ArrayList<>();

    /**
     * Configures the instance to: <ul>
     *     <li>Listener for new config json (which may eventually contain the new push notifications urls: registration - deregistration and acknowledge),</li>
     *     <li>Url downloader queue.</li>
     *     </ul>
     *
     * @param appInfo the {@link UserProfile} instance
     * @param downloadQueue {@link URLDownloadQueue} instance
     * @see #registerToken(JSONObject)
     * @see #deregisterToken(JSONObject)
     * @see #acknowledge(JSONObject)
     */
    public final void configure(@NonNull final UserProfile appInfo, @NonNull final URLDownloadQueue downloadQueue) {
        // Only the first configure call takes effect; later calls are ignored with a warning and
        // add no second listener.
        if (mUserProfile != null && mDownloadQueue != null) {
            Log.warn("Instance has already been configured.");
        } else {
            mUserProfile = appInfo;
            mUserProfile.addAppConfigListener(this);
            mDownloadQueue = downloadQueue;
        }
    }

    /**
     * Registers Firebase cloud messaging token at the configured registration url.
     *
     * @param payload a {@link JSONObject} payload
     * @see #configure(UserProfile, URLDownloadQueue)
     */
    public final void registerToken(@NonNull final JSONObject payload) {
        if (mUserProfile == null || mDownloadQueue == null) {
            throw new IllegalStateException("Instance has not been configured");
        }
        Log.debug("");
        final Request request = new Request(REQUEST_TYPE_REGISTER, payload);
        sendRequest(request);
    }

    /**
     * Deregisters Firebase cloud messaging token at the configured registration url.
     *
     * @see #configure(UserProfile, URLDownloadQueue)
     * @param payload a {@link JSONObject} payload
     */
    public final void deregisterToken(@NonNull final JSONObject payload) {
        if (mUserProfile == null || mDownloadQueue == null) {
            throw new IllegalStateException("Instance has not been configured");
        }
        Log.debug("");
        final Request request = new Request(REQUEST_TYPE_DEREGISTER, payload);
        sendRequest(request);
    }

    /**
     * Acknowledges that a push notification has been processed. It reports the task identifier to the configured acknowledgement url.
     *
     * @see #configure(UserProfile, URLDownloadQueue)
     * @param payload a {@link JSONObject} payload
     */
    public final void acknowledge(@NonNull final JSONObject payload) {
        if (mUserProfile == null || mDownloadQueue == null) {
            throw new IllegalStateException("Instance has not been configured");
        }
        Log.debug("");
        final Request request = new Request(REQUEST_TYPE_ACKNOWLEDGE, payload);
        sendRequest(request);
    }

    /**
     * With no URL for the request's type, the request is kept until the next app config update
     * instead of being dropped.
     */
    private void sendRequest(@NonNull final Request request) {
        final String url = getRequestUrl(request.getRequestType());
        if (url != null) {
            queueDownload(request, url);
        } else {
            deferRequestUntilUserProfileUpdate(request);
        }
    }

    @Nullable
    private String getRequestUrl(@RequestType final int requestType) {
        String url = null;

        if (mUserProfile == null) {
            throw new IllegalStateException("Instance has not been configured");
        }
        final PushNotificationsConfiguration pushNotificationsConfiguration = mUserProfile.getPushNotificationsConfiguration();
        if (pushNotificationsConfiguration != null) {
            switch (requestType) {
                case REQUEST_TYPE_REGISTER:
                    url = pushNotificationsConfiguration.registrationUrl;
                    break;
                case REQUEST_TYPE_DEREGISTER:
                    // Register and deregister use the same endpoint; the server tells them apart
                    // by the payload, where deregistration sends empty tags.
                    url = pushNotificationsConfiguration.registrationUrl;
                    break;
                case REQUEST_TYPE_ACKNOWLEDGE:
                    url = pushNotificationsConfiguration.acknowledgementUrl;
                    break;
                default:
                    break;
            }
        }
        return url;
    }

    private void queueDownload(@NonNull final Request request, @NonNull final String url) {
        if (mDownloadQueue == null) {
            throw new IllegalStateException("Instance has not been configured");
        }
        Log.debug("Queueing request: " + request);
        // The download is built and queued on the main looper, so the URLDownloadQueue is only
        // touched from the main thread whichever thread called.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final URLDownload download = new URLDownload(url);
                download.setRequestMethod(URLDownload.RequestMethod.POST);
                download.setContentType("application/json");
                // The payload is serialized when the post runs, not when it is queued, so later
                // changes to the JSONObject would still be sent.
                download.setBytesToUpload(request.getBody().toString().getBytes(Charset.forName("UTF-8")));
                download.setListener(new URLDownload.Listener() {
                    @Override
                    public void onCompletion(@NonNull final URLDownload urlDownload, final boolean success, @Nullable Exception exception) {
                        final int statusCode = urlDownload.getHttpStatusCode();
                        // Only 200, 201 and 206 count as success. A failed request is logged but
                        // not retried or deferred again.
                        if (success && (statusCode == 200 || statusCode == 201 || statusCode == 206)) {
                            Log.debug("Request sent successfully: " + String.valueOf(request));
                        } else {
                            Log.debug("Sending request failed: " + String.valueOf(request));
                        }
                    }
                });
                mDownloadQueue.queueDownload(download);
            }
        });
    }

    /**
     * The list is unbounded and has no duplicate check, so repeated calls before a config arrives
     * queue repeated requests.
     */
    private void deferRequestUntilUserProfileUpdate(@NonNull final Request request) {
        Log.debug("Deferring request: " + request);
        mDeferredRequests.add(request);
    }

    @Override
    public final void onAppConfigUpdated() {
        Log.debug("");
        if (mDeferredRequests.size() > 0) {
            Log.debug("Sending deferred requests.");
            // requests that still have no url are deferred again while sending
            final List<Request> deferredRequests = new ArrayList<>(mDeferredRequests);
            mDeferredRequests.clear();
            for (Request request : deferredRequests) {
                sendRequest(request);
            }
        }
    }

    /**
     * An immutable pair of request type and JSON body, so a request can be sent later with the
     * body it was created with.
     */
    private static class Request {

        private final JSONObject mBody;
        @RequestType
        private final int mRequestType;

        public Request(@RequestType final int requestType, @NonNull final JSONObject body){
            mRequestType = requestType;
            mBody = body;
        }
        @NonNull
        public JSONObject getBody() {
            return mBody;
        }

        @RequestType
        public int getRequestType() {
            return mRequestType;
        }

        @Override
        public String toString() {
            return "Request{" +
                    "mBody=" + mBody +
                    ", mRequestType=" + mRequestType +
                    '}';
        }
    }
}
