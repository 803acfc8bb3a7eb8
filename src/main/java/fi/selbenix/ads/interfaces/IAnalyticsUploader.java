package fi.selbenix.ads.interfaces;

import org.json.JSONObject;

/**
 * Takes analytics events for upload.
 */
public interface IAnalyticsUploader {
    void addAnalyticsEvent(JSONObject eventObject);
}
