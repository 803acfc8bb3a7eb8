/*
 * Forwards library analytics to the Localytics SDK through its static API. Setup integrates with
 * the given identifier, the only global attribute used sets the customer id, and each session
 * change is followed by an immediate upload. Events are tagged with string attributes: download
 * completions get a bucketed duration, other events a filtered copy of their attributes.
 */
package fi.selbenix.maggio.library.event;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.localytics.android.Localytics;

import fi.selbenix.richiekit.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalyticsEventLogger implements LibraryEventLogger {

    @Override
    public void onCreate(final Context context, final String shortId) {
        Localytics.integrate(context, shortId);
    }

    @Override
    public void setGlobalAttributes(final JSONObject globalAttributes) {
        // Only PublisherExternalUserId is used; other keys are ignored, and a null object does
        // nothing.
        if (globalAttributes != null) {
            if (globalAttributes.has("PublisherExternalUserId")) {
                try {
                    final String customerId = globalAttributes.getString("PublisherExternalUserId");
                    Localytics.setCustomerId(customerId);
                } catch (JSONException e) {
                    Log.error(e);
                }
            }
        }
    }

    @Override
    public void startSession() {
        Localytics.openSession();
        Localytics.upload();
    }

    @Override
    public void resumeSession() {
        Localytics.openSession();
        Localytics.upload();
    }

    @Override
    public void endSession() {
        Localytics.closeSession();
        Localytics.upload();
    }

    @Override
    public void onEvent(LibraryEvent event) {
        String eventName = event.name;
        if (TextUtils.isEmpty(eventName)) {
            Log.warn("cannot process event with empty name");
            return;
        }

        Map<String, String> attributes = null;
        // The attribute is in milliseconds, so 95000 becomes 95 seconds and then the bucket
        // "90-119 seconds"; no other attributes of this event are sent.
        if ("Download completed".equals(eventName)) {
            attributes = new HashMap<>(1);
            // Send the download duration in milliseconds as a 30-second range
            attributes.put(
                    "Duration",
                    formatDownloadDuration((int)(((Long)event.attributes.get("Duration")).longValue() / 1000)));

        } else {
            Log.debug("no custom processing logic for event: " + eventName);
            if (event.attributes != null) {
                attributes = copyAttributes(event);
            }
        }

        Localytics.tagEvent(eventName, attributes);
        Log.debug("tagged event: " + eventName + ", attributes: " + attributes);
    }

    private Map<String, String> copyAttributes(LibraryEvent event) {
        SimpleArrayMap<String, Object> attrs = event.attributes;
        // Null or empty attributes give null; a map whose every entry is filtered out is returned
        // empty.
        if (attrs == null || attrs.isEmpty()) {
            return null;
        }

        Map<String, String> copy = new HashMap<>(attrs.size());
        for (int i = 0; i < attrs.size(); i++) {
            String key = attrs.keyAt(i);
            Object value = attrs.get(key);
            // Null values and the ProductName key are dropped; other values are sent via toString.
            boolean valid = (value != null) && !key.equals("ProductName");
            if (valid) {
                copy.put(key, value.toString());
            }
        }

        return copy;
    }

    private static String formatDownloadDuration(int value) {
        final int mod = 30;
        // Integer division floors to a multiple of 30, e.g. 95 gives 90 and next 119; the max
        // keeps the lower bound from going negative, so -45 yields 0-29.
        int prev = Math.max(0, mod * (value / mod));
        int next = prev + mod - 1;
        return String.format(Locale.US, "%d-%d seconds", prev, next);
    }
}
