/*
 * Gson-mapped push notification settings; each public field is filled from the JSON key in its
 * SerializedName annotation, so renaming a field does not change parsing.
 */
package fi.selbenix.maggio.library.notifications.config;

import com.google.gson.annotations.SerializedName;

public class PushNotificationsConfiguration {
    @SerializedName("are_push_notifications_enabled")
    public boolean arePushNotificationsEnabled;
    @SerializedName("app_id")
    public String appId;
    @SerializedName("registration_url")
    public String registrationUrl;
    @SerializedName("acknowledgement_url")
    public String acknowledgementUrl;
    @SerializedName("tags")
    public String[] tags;
}
