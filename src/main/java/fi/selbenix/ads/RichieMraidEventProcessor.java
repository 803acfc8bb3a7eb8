/*
 * Receives bridge messages sent by ad content, parses their JSON parameters and routes them by
 * base name to handlers. Most handlers stamp a notificationType on the parsed parameters and
 * forward them to analytics, then start a system action through MraidSystemEvents. The parameter
 * handlers read and write a KeyValueStore shared across ads. A get request is answered by building
 * a JavaScript statement and passing it to the CallbackHandler, so setCallbackHandler must be
 * called before such requests arrive. Parse failures and handler errors are logged and never
 * propagate to the caller.
 */
package fi.selbenix.ads;

import android.content.Context;

import fi.selbenix.ads.interfaces.IAnalyticsUploader;
import fi.selbenix.richiekit.Log;

import org.json.JSONException;
import org.json.JSONObject;

class RichieMraidEventProcessor {
    /**
     * Keys and notificationType values that the handlers write into the parameter object before it
     * reaches analytics.
     */
    static final String SUBMIT_FORM_EVENT_KEY      = "form";
    static final String RICHIE_OPEN_URL            = "fi.selbenix.openUrlNotification";
    static final String RICHIE_ANALYTICS_EVENT     = "richie.analyticsevent";
    static final String IMPRESSION_KEY             = "impression";
    static final String URL_KEY                    = "url";
    static final String NOTIFICATION_TYPE_KEY      = "notificationType";
    static final String PAYLOAD_KEY                = "payload";

    private static final String DATA_KEY           = "data";
    static final String DURATION_KEY               = "duration";
    private final AnalyticsMraidEventProcessor mAnalyticsMraidEventProcessor;
    private final KeyValueStore mGlobalParametersStore;
    private final MraidSystemEvents mMraidSystemEvents;
    /**
     * Until this is set, get-parameter requests are dropped without any reply to the page.
     */
    private CallbackHandler mCallbackHandler;

    /**
     * Receives a JavaScript statement to run in the ad's page, built by
     * handleGetGlobalPersistedParameter.
     */
    interface CallbackHandler {
        void onCallback(String callback);
    }

    RichieMraidEventProcessor(
        IAnalyticsUploader analyticsUploader,
        KeyValueStore globalParametersStore,
        MraidSystemEvents mraidSystemEvents
    ) {
        // Without an uploader the analytics processor stays null and sendEventToAnalytics does
        // nothing, while system actions still run.
        if (analyticsUploader != null) {
            mAnalyticsMraidEventProcessor = new AnalyticsMraidEventProcessor(analyticsUploader);
        } else {
            mAnalyticsMraidEventProcessor = null;
        }

        mGlobalParametersStore = globalParametersStore;
        mMraidSystemEvents = mraidSystemEvents;
    }

    void setCallbackHandler(CallbackHandler callbackHandler) {
        mCallbackHandler = callbackHandler;
    }

    MraidSystemEvents getMraidSystemEvents() {
        return mMraidSystemEvents;
    }

    /**
     * The parameters must be JSON object text. The same parsed object is mutated by the handlers
     * and then sent to analytics, so the keys they add (adIdentifier, notificationType, url)
     * appear in the uploaded event.
     */
    void handleEventMessage(
        String base,
        String parameters,
        String callback,
        String adIdentifier,
        Context context
    ) {
        Log.debug("Base: " + base);
        Log.debug("Parameters: " + parameters);
        Log.debug("Callback: " + callback);

        JSONObject params;
        JSONObject payload = null;

        // Any parse error, including a payload that is present but is not an object, drops the
        // whole message after logging.
        try {
            params = new JSONObject(parameters);
            if (adIdentifier != null) {
                params.put("adIdentifier", adIdentifier);
            }

            if (params.has(PAYLOAD_KEY)) {
                payload = params.getJSONObject(PAYLOAD_KEY);
            }
        } catch (Exception e) {
            Log.error(e.toString());
            return;
        }

        // Unknown bases fall through with no effect, and the callback argument is only logged
        // here.
        switch (base) {
            case "mraid.open":
                handleOpenUrl(context, params, payload);
                break;
            case "mraid.storePicture":
                handleStorePicture(context, params, payload);
                break;
            case "mraid.playVideo":
                handlePlayVideo(context, params, payload);
                break;
            case "mraid.createCalendarEvent":
                handleCalendarEvent(context, params, payload);
                break;
            case "richie.submitForm":
                handleSubmitForm(params);
                break;
            case "richie.setGlobalPersistedParameter":
                handleSetGlobalPersistedParameter(payload);
                break;
            case "richie.getGlobalPersistedParameter":
                handleGetGlobalPersistedParameter(params, payload);
                break;
            case RICHIE_ANALYTICS_EVENT:
                handleAnalyticsEvent(params);
                break;
            // Intentional no default. Ignore other events.
        }
    }

    /**
     * Builds the same message that ad content would send, so opens requested from native code also
     * produce an open-url analytics event. For example, url abc gives {"payload":{"url":"abc"}}.
     * JSONObject.quote escapes quotes and backslashes in the url.
     */
    void postMraidOpenUrl(String url, String adIdentifier, Context context) {
        String openParams = "{\"payload\":{\"url\":" + JSONObject.quote(url) + "}}";
        handleEventMessage("mraid.open", openParams, "", adIdentifier, context);
    }

    /**
     * Requires a payload with a key. A value that is absent or JSON null stores null under that
     * key. A missing key raises JSONException, which is logged, and nothing is stored. Without a
     * payload the call does nothing.
     */
    private void handleSetGlobalPersistedParameter(JSONObject payload) {
        if (payload != null) {
            try {
                String key = payload.getString("key");

                if (!payload.isNull("value")) {
                    String value = payload.getString("value");
                    mGlobalParametersStore.set(key, value);
                } else {
                    mGlobalParametersStore.set(key, null);
                }
            } catch (JSONException e) {
                Log.error(e);
            }
        }
    }

    /**
     * Replies only when both a payload and a callback handler exist. If the key or
     * requestIdentifier is missing, the error is logged and no reply is sent, so the page's
     * callback for that request never runs.
     */
    private void handleGetGlobalPersistedParameter(JSONObject parameters, JSONObject payload) {
        if (payload != null && mCallbackHandler != null) {
            String key;
            int callbackIdentifier;

            try {
                key = payload.getString("key");
                callbackIdentifier = parameters.getInt("requestIdentifier");
            } catch (JSONException e) {
                Log.error(e);
                return;
            }

            String value = mGlobalParametersStore.get(key);

            // A missing value is sent as JSON null. The result is quoted twice so the JavaScript
            // side receives a string. For example, identifier 3 and value a gives
            // richie.sdk.executeCallback(3, "{\"value\":\"a\"}").
            String valueJson = "{\"value\":" + (value == null ? "null" : JSONObject.quote(value)) + "}";
            String callbackPayload = JSONObject.quote(valueJson);
            String callbackParameters = callbackIdentifier + ", " + callbackPayload;
            String event = "richie.sdk.executeCallback(" + callbackParameters + ")";
            mCallbackHandler.onCallback(event);
        }
    }

    /**
     * Content may supply its own notificationType; the default event name is filled in only when
     * it is absent.
     */
    private void handleAnalyticsEvent(JSONObject parameters) {
        try {
            if (!parameters.has(NOTIFICATION_TYPE_KEY)) {
                parameters.put(NOTIFICATION_TYPE_KEY, RICHIE_ANALYTICS_EVENT);
            }
            sendEventToAnalytics(parameters);
        } catch (Exception e) {
            Log.warn(e.toString());
        }
    }

    /**
     * Unlike analytics events, the type here always overwrites any notificationType the content
     * sent.
     */
    private void handleSubmitForm(JSONObject parameters) {
        try {
            parameters.put(NOTIFICATION_TYPE_KEY, SUBMIT_FORM_EVENT_KEY);
            sendEventToAnalytics(parameters);
        } catch (Exception e) {
            Log.warn(e.toString());
        }
    }

    /**
     * The analytics event is sent even without a payload; only the calendar action depends on one.
     */
    private void handleCalendarEvent(
        Context context,
        JSONObject params,
        JSONObject payload
    ) {
        try {
            params.put(NOTIFICATION_TYPE_KEY, "addcalendarevent");
            sendEventToAnalytics(params);
        } catch (Exception e) {
            Log.error(e.toString());
        }

        if (payload == null) {
            Log.error("No payload received.");
        } else {
            mMraidSystemEvents.createCalendarEvent(payload, context);
        }
    }

    /**
     * Analytics is sent before data is read. A payload lacking data therefore still records
     * playvideo, but the exception skips playback.
     */
    private void handlePlayVideo(Context context, JSONObject params, JSONObject payload) {
        try {
            params.put(NOTIFICATION_TYPE_KEY, "playvideo");
            sendEventToAnalytics(params);

            if (payload != null) {
                String data = payload.getString(DATA_KEY);
                mMraidSystemEvents.playVideo(data, context);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    /**
     * Same order as playback: storepicture is recorded before data is read, so a missing data key
     * records the event but stores nothing.
     */
    private void handleStorePicture(Context context, JSONObject params, JSONObject payload) {
        try {
            params.put(NOTIFICATION_TYPE_KEY, "storepicture");
            sendEventToAnalytics(params);

            if (payload != null) {
                String data = payload.getString(DATA_KEY);
                mMraidSystemEvents.storePicture(data, context);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    /**
     * Nothing is recorded or opened without a payload. The url is copied to the top level of
     * params so the analytics event carries it.
     */
    private void handleOpenUrl(Context context, JSONObject params, JSONObject payload) {
        try {
            params.put(NOTIFICATION_TYPE_KEY, RICHIE_OPEN_URL);

            if (payload != null) {
                String url = payload.getString(URL_KEY);
                params.put(URL_KEY, url);
                sendEventToAnalytics(params);
                mMraidSystemEvents.openUrl(url, context);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    /**
     * Single gate for every analytics upload in this class.
     */
    private void sendEventToAnalytics(JSONObject params) {
        if (mAnalyticsMraidEventProcessor != null) {
            mAnalyticsMraidEventProcessor.processAnalyticsEvent(params);
        }
    }
}
