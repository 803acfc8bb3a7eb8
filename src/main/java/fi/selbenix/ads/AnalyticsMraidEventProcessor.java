/*
 * Converts ad notification objects into analytics event info and passes it to the uploader.
 * Notifications without an ad identifier are dropped. The notification type then chooses the
 * event's name path, and createEventInfo adds optional parameters. The resulting object uses the
 * same keys that AnalyticsEventStore.Event reads. Exceptions are logged here and never passed to
 * the caller.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.IAnalyticsUploader;
import fi.selbenix.richiekit.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsMraidEventProcessor
{
    /**
     * These keys are shared with AnalyticsEventStore, which reads them when building and
     * rebuilding events.
     */
    final static String NAME_KEY = "name";
    final static String PARAMETERS_KEY = "parameters";
    final static String AD_IDENTIFIER_KEY = "adIdentifier";

    private final IAnalyticsUploader mAnalyticsUploader;

    AnalyticsMraidEventProcessor(IAnalyticsUploader analyticsUploader) {
        mAnalyticsUploader = analyticsUploader;
    }

    /**
     * A missing notificationType makes getString throw, which is only logged. Example paths:
     * "fi.selbenix.openUrlNotification" gives ["click"], any other type T gives [T], and
     * "richie.analyticsevent" takes its path from the payload.
     */
    void processAnalyticsEvent(JSONObject event)
    {
        if (!event.has(AD_IDENTIFIER_KEY)) {
            //any ad events we care about will have this so just ignore events that don't
            Log.debug("Event does not have ad identifier, ignoring.");
            return;
        }

        try {
            String eventName = event.getString("notificationType");
            Log.debug("Received notification of type: " + eventName);
            switch (eventName) {
                case "richie.analyticsevent":
                    processCustomAnalyticsNotification(event);
                    break;
                case "fi.selbenix.openUrlNotification":
                    processAnalyticsNotification(event, "click");
                    break;
                default:
                    processAnalyticsNotification(event, eventName);
                    break;
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    /**
     * The path has exactly one element, the given name.
     */
    private void processAnalyticsNotification(JSONObject event, String eventName)
    {
        try {
            //this sets the analytics path
            JSONArray pathJsonArray = new JSONArray();
            pathJsonArray.put(eventName);

            JSONObject eventObject = createEventInfo(event, pathJsonArray);
            mAnalyticsUploader.addAnalyticsEvent(eventObject);
        } catch (Exception e)
        {
            Log.error(e.toString());
        }
    }

    /**
     * Without a payload, nothing is recorded. Otherwise the path is "script" followed by every
     * element of event_name_path, so ["video","play"] becomes ["script","video","play"].
     */
    private void processCustomAnalyticsNotification(JSONObject event)
    {
        try {
            if (event.has("payload")) {
                JSONObject payload = event.getJSONObject("payload");
                JSONArray originalPathJsonArray = payload.getJSONArray("event_name_path");

                JSONArray pathJsonArray = new JSONArray();
                // On an empty array, put at index 0 sets the first element, so later puts append
                // after it.
                pathJsonArray.put(0, "script"); //TODO: What about "system" and "user" ?
                for (int i = 0; i < originalPathJsonArray.length(); i++) {
                    Object pathElement = originalPathJsonArray.get(i);
                    pathJsonArray.put(pathElement);
                }

                JSONObject eventObject = createEventInfo(event, pathJsonArray);
                mAnalyticsUploader.addAnalyticsEvent(eventObject);
            }
        } catch (Exception e)
        {
            Log.error(e.toString());
        }
    }

    /**
     * Only adIdentifier, duration (read as a double) and url are copied into parameters; any other
     * field of the notification is dropped.
     */
    private JSONObject createEventInfo(JSONObject event, JSONArray pathJsonArray) throws JSONException
    {
        JSONObject eventInfo = new JSONObject();
        eventInfo.put(NAME_KEY, pathJsonArray);

        JSONObject parameters = new JSONObject();
        if (event.has(AD_IDENTIFIER_KEY))
        {
            String adIdentifier = event.getString(AD_IDENTIFIER_KEY);
            parameters.put(AD_IDENTIFIER_KEY, adIdentifier);
        }
        if (event.has("duration")) {
            double duration = event.getDouble("duration");
            parameters.put("duration", duration);
        }
        if (event.has("url")) {
            String url = event.getString("url");
            parameters.put("url", url);
        }

        // When none of the three fields is present, the parameters key is left out, and the stored
        // PARAMETERS column becomes NULL.
        if (parameters.length() > 0) {
            eventInfo.put(PARAMETERS_KEY, parameters);
        }

        return eventInfo;
    }
}
