/*
 * Sends analytics events as configured HTTP requests. Each incoming event is first enriched in
 * place with the user token, the stored global attributes, orientation, timestamps and OS version.
 * Then, for every request configured under the event's name, the listed attributes are turned into
 * a string context, rendered into a body and queued on the URLDownloadQueue. onCreate must run
 * first for orientation to be injected, and setGlobalAttributes affects every later event.
 */
package fi.selbenix.maggio.library.event;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.util.AnalyticsUtils;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpEventLogger implements LibraryEventLogger {

    private final HttpAnalyticsConfiguration mAnalyticsConfiguration;
    /**
     * Added to each event as the advertising identifier attribute when it is not null.
     */
    private final String mUserIdentifierToken;
    private final URLDownloadQueue mDownloadQueue;

    private JSONObject mGlobalAttributes;

    /**
     * Both formats are applied to the same Date for each event; the second format adds a zone
     * offset.
     */
    private final SimpleDateFormat mTimestampFormatDefault = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US);
    private final SimpleDateFormat mTimestampFormatRFC3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);

    /**
     * Set in onCreate; while it is null, orientation is never injected.
     */
    private Display mDisplay;

    public HttpEventLogger(HttpAnalyticsConfiguration configuration,
                           String userIdentifierToken,
                           URLDownloadQueue downloadQueue) {
        mAnalyticsConfiguration = configuration;
        mUserIdentifierToken = userIdentifierToken;
        mDownloadQueue = downloadQueue;
    }

    @Override
    public void onCreate(Context context, String appName) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            mDisplay = windowManager.getDefaultDisplay();
        }
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void setGlobalAttributes(JSONObject globalAttributes) {
        // Move old global attribute Publisher.ExternalUserId to new HTTP-API compatible
        // PublisherExternalUserId.
        if (globalAttributes != null && globalAttributes.has(
                LibraryEvent.ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID_LEGACY)) {
            // The passed object itself is modified. On JSONException the method returns before the
            // assignment below, so the earlier global attributes stay in effect.
            try {
                globalAttributes.put(LibraryEvent.ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID,
                                     globalAttributes.get(
                                             LibraryEvent.ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID_LEGACY));
            } catch (JSONException e) {
                Log.error(e);
                return;
            }
            globalAttributes.remove(
                    LibraryEvent.ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID_LEGACY);
        }
        // Passing null clears the global attributes for all later events.
        mGlobalAttributes = globalAttributes;
    }

    public JSONObject getGlobalAttributes() {
        return mGlobalAttributes;
    }

    @Override
    public void startSession() {
        onEvent(LibraryEvent.obtain(LibraryEvent.EVENT_DID_START_SESSION));
    }

    @Override
    public void resumeSession() {
        onEvent(LibraryEvent.obtain(LibraryEvent.EVENT_DID_RESUME_SESSION));
    }

    @Override
    public void endSession() {
        onEvent(LibraryEvent.obtain(LibraryEvent.EVENT_DID_END_SESSION));
    }

    @Override
    public void onEvent(LibraryEvent event) {
        // Without a configuration or an events map, nothing is injected and nothing is sent.
        if (mAnalyticsConfiguration == null || mAnalyticsConfiguration.events == null) {
            return;
        }
        // Injection changes the caller's event, so the added attributes remain on it after this
        // call returns.
        injectExtraAttributes(event);
        // Send event to server if configured to do so
        if (mAnalyticsConfiguration.events.containsKey(event.name)) {
            HttpAnalyticsEvent[] events = mAnalyticsConfiguration.events.get(event.name);
            // One library event can lead to several requests, each rendered from the same enriched
            // attributes.
            for (HttpAnalyticsEvent httpEvent : events) {
                processAndSendHttpEvent(httpEvent, event);
            }
        }
    }

    private void injectExtraAttributes(LibraryEvent event) {
        // The order matters for shared keys: global attributes can overwrite the token, and the
        // later steps overwrite any global attribute with the same name. Orientation is only added
        // if no attribute has set it yet.
        injectUserIdentifierToken(event);
        injectGlobalAttributes(event);
        injectOrientation(event);
        injectTimestamp(event);
        injectSystemInfo(event);
    }

    private void injectUserIdentifierToken(LibraryEvent event) {
        if (mUserIdentifierToken != null) {
            event.setAttribute(LibraryEvent.ATTRIBUTE_ADVERTISING_IDENTIFIER, mUserIdentifierToken);
        }
    }

    private void injectGlobalAttributes(LibraryEvent event) {
        if (mGlobalAttributes != null) {
            // Keys are copied in the JSONObject's iteration order, and values keep their JSON
            // types until createEventContext turns them into strings.
            Iterator<String> keys = mGlobalAttributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value;
                try {
                    value = mGlobalAttributes.get(key);
                } catch (JSONException e) {
                    Log.error(e);
                    // A failed read stops the copy of the remaining keys; keys already copied stay
                    // on the event.
                    return;
                }
                event.setAttribute(key, value);
            }
        }
    }

    private void injectOrientation(LibraryEvent event) {
        // Inject current orientation if attribute is not yet set
        if (mDisplay != null &&
                (event.attributes == null ||
                        !event.attributes.containsKey(LibraryEvent.ATTRIBUTE_ORIENTATION))) {
            Issue.Orientation orientation = AnalyticsUtils.getOrientationFromResolution(mDisplay);
            String dataCollectionServiceOrientation = AnalyticsUtils.getAnalyticsOrientation(orientation);
            event.setAttribute(LibraryEvent.ATTRIBUTE_ORIENTATION, dataCollectionServiceOrientation);
        }
    }

    private void injectTimestamp(LibraryEvent event) {
        Date date = new Date();
        event.setAttribute(LibraryEvent.ATTRIBUTE_TIMESTAMP, mTimestampFormatDefault.format(date));
        event.setAttribute(LibraryEvent.ATTRIBUTE_TIMESTAMP_WITH_TZ, mTimestampFormatRFC3339.format(date));
    }

    private void injectSystemInfo(LibraryEvent event) {
        event.setAttribute(LibraryEvent.ATTRIBUTE_OS_VERSION, Build.VERSION.RELEASE);
    }

    private void processAndSendHttpEvent(HttpAnalyticsEvent httpEvent, LibraryEvent event) {
        if (mAnalyticsConfiguration == null) {
            return;
        }

        // Injection always sets the timestamp attributes first, so when this is reached through
        // onEvent the attribute map, and therefore the context, is not null.
        HashMap<String, String> eventContext = createEventContext(event);
        byte[] body = HttpEventBodyRenderer.renderEventBody(httpEvent, eventContext,
                                                     (mAnalyticsConfiguration.getRendererType() ==
                                                             HttpAnalyticsConfiguration.RENDERER_TYPE_MUSTACHE));
        URLDownload urlDownload = createUrlDownload(httpEvent, body);
        if (urlDownload != null) {
            mDownloadQueue.queueDownload(urlDownload);
        }
    }

    private HashMap<String, String> createEventContext(LibraryEvent event) {
        HashMap<String, String> eventContext = null;
        if (event.attributes != null) {
            eventContext = new HashMap<>();
            // Only names listed in LibraryEvent.getAllAttributes are copied, so templates cannot
            // refer to any other attribute, including global keys outside that list.
            String[] attributes = LibraryEvent.getAllAttributes();
            setEventContextFromAttributes(event, eventContext, attributes);
        }
        return eventContext;
    }

    private void setEventContextFromAttributes(LibraryEvent event,
                                               HashMap<String, String> eventContext,
                                               String[] attributes) {
        if (event.attributes != null) {
            for (String attribute : attributes) {
                if (event.attributes.containsKey(attribute)) {
                    Object attributeValue = event.attributes.get(attribute);
                    if (attributeValue != null) {
                        // Values are turned into strings with String.valueOf and trimmed. Null
                        // values are skipped, so their placeholders render as empty text.
                        eventContext.put(attribute, String.valueOf(attributeValue).trim());
                    }
                }
            }
        }
    }

    private URLDownload createUrlDownload(HttpAnalyticsEvent e, byte[] body) {
        URLDownload urlDownload = new URLDownload(e.url);
        urlDownload.setListener(new URLDownload.Listener() {
        }); // we won't handle result
        if (e.headers != null && e.headers.size() > 0) {
            for (String headerKey : e.headers.keySet()) {
                String headerValue = e.headers.get(headerKey);
                urlDownload.setRequestHeader(headerKey, headerValue);
            }
        }

        // The rendered body is attached whatever the method is, GET included.
        urlDownload.setBytesToUpload(body);
        URLDownload.RequestMethod requestMethod = getRequestMethod(e.method);
        // Any method other than exactly "GET" or "POST" drops the request: the match is
        // case-sensitive, so "post" also fails, null is returned and nothing is queued.
        if (requestMethod == null) {
            urlDownload = null;
        } else {
            urlDownload.setRequestMethod(requestMethod);
        }

        return urlDownload;
    }

    private URLDownload.RequestMethod getRequestMethod(String method) {
        URLDownload.RequestMethod requestMethod = null;
        switch (method) {
            case "GET":
                requestMethod = URLDownload.RequestMethod.GET;
                break;
            case "POST":
                requestMethod = URLDownload.RequestMethod.POST;
                break;
            default:
                Log.error("Unexpected method: " + method);
        }

        return requestMethod;
    }
}
