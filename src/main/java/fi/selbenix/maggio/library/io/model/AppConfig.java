/*
 * Holds app configuration read from JSON through Gson, which matches each annotated field to its
 * SerializedName key and the key and iv fields to their own names. Keys missing from the JSON
 * leave fields at Java defaults: null for objects and arrays, and false or 0 for primitives.
 */
package fi.selbenix.maggio.library.io.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.event.HttpAnalyticsConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.AlertConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;

public class AppConfig {
    @SerializedName("server_name")
    public String serverName;

    @SerializedName("products_type")
    public int productsType;

    @SerializedName("analytics_include_pageview_duration")
    public boolean analyticsPageViewIncludesDuration;

    @SerializedName("tabs_configuration")
    public TabConfiguration[] tabConfigurations;

    @SerializedName("localytics_session_identifier")
    public String localyticsIdentifier;

    @SerializedName("alert")
    public AlertConfiguration alertConfiguration;

    @SerializedName("push_notifications_configuration")
    public PushNotificationsConfiguration pushNotificationsConfiguration;

    @SerializedName("analytics_configuration")
    public HttpAnalyticsConfiguration httpAnalyticsConfiguration;

    @SerializedName("is_iap_enabled")
    public boolean isIapEnabled;

    @SerializedName("richie_app_id")
    public String richieAppId;

    /**
     * Static nested, so Gson can create it without an enclosing AppConfig instance.
     */
    public static class LibraryHeroConfiguration {
        @SerializedName("product_tags")
        public String[] productTags;
    }

    @SerializedName("loginview_configuration")
    public LoginViewConfiguration loginViewConfiguration;

    @SerializedName("is_user_login_enabled")
    public boolean isUserLoginEnabled;

    @SerializedName("library_hero_configuration")
    public LibraryHeroConfiguration libraryHeroConfiguration;

    public String key;

    public String iv;

    /**
     * Returns false when the JSON value was null or absent, and also when it was the literal text
     * "null", so both forms count as no id.
     */
    public boolean hasRichieAppId() {
        return ((richieAppId != null) && !"null".equals(richieAppId));
    }
}
