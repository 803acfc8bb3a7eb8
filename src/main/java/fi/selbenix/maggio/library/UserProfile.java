/*
 * Keeps a user's persisted state in the app's default SharedPreferences: the app configuration
 * JSON, credentials, user name and entity tags. The configuration is parsed lazily into a cached
 * AppConfig, which the many getters read, each with a fixed default when no config is stored. The
 * cache is re-parsed whenever the shared AppConfigUpdate instance calls onAppConfigUpdated, which
 * may also offer the config's alert to a single AlertNotificationListener and then notifies weakly
 * held AppConfigListeners. The DistributionService factories pick an endpoint, either the
 * configured server or a resource string, and attach the stored authorization and an etag when
 * present.
 */
package fi.selbenix.maggio.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import fi.selbenix.maggio.library.event.HttpAnalyticsConfiguration;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.DistributionService;
import fi.selbenix.maggio.library.io.DistributionServiceFactory;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.AlertConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.config.UIConfiguration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.ParseUtils;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UserProfile implements AppConfigUpdate.Listener {

    /**
     * Put before a token by setTokenAuthorization, so a stored token reads "MaggioBearer abc" for
     * the input "abc".
     */
    private static final String MAGGIO_BEARER_KEY = "MaggioBearer";

    /**
     * Receives the config's alert; returning true records it as shown, so it is not offered again
     * unless its nag type is always or a new identifier arrives.
     */
    public interface AlertNotificationListener {
        boolean onAlert(AlertConfiguration alertConfiguration);
    }

    // Keys

    private static final String KEY_PREFIX = "fi.selbenix.maggio.library.UserProfile.";
    
    /**
     * Holds the raw config JSON that getAppConfig parses; the key is public and lives in the same
     * default preferences.
     */
    public static final String KEY_APP_CONFIG = KEY_PREFIX + "WHO_AM_I";
    public static final String KEY_APP_CONFIG_ETAG = KEY_PREFIX + "WHO_AM_I_ETAG";

    /**
     * Basic authorization value, read only when no token is stored under KEY_AUTH_TOKEN.
     */
    private static final String KEY_AUTHORIZATION = KEY_PREFIX + "AUTH";
    private static final String KEY_AUTH_TOKEN = KEY_PREFIX + "AUTH_TOKEN";
    private static final String KEY_USERNAME = KEY_PREFIX + "USERNAME";
    private static final String KEY_ISSUES_ETAG = KEY_PREFIX + "ISSUES_ETAG";

    // Listener for configuration updates
    public interface AppConfigListener {
        void onAppConfigUpdated();
    }

    // Static factory methods

    public static UserProfile newInstance(Context context) {
        // A null context gives null instead of throwing, so callers must check the result.
        return context == null ? null : new UserProfile(
            PreferenceManager.getDefaultSharedPreferences(context),
            context.getResources(),
            context
        );
    }

    // Members

    private final SharedPreferences mPrefs;
    /**
     * One editor shared by all writers; each write ends with apply(), so changes show in mPrefs at
     * once and reach disk asynchronously.
     */
    private final SharedPreferences.Editor mEdit;
    private final Resources mResources;
    private final Context mContext;
    private final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;
    /**
     * Weak references, so registering does not keep a listener alive; cleared entries are skipped
     * when notifying but stay in the list.
     */
    private final List<WeakReference<AppConfigListener>> mAppConfigListeners = new ArrayList<>();
    /**
     * Parsed cache of KEY_APP_CONFIG; null until the first read that finds stored JSON.
     */
    private AppConfig mAppConfig;
    private AlertNotificationListener mAlertNotificationListener;

    // Construction

    @SuppressLint("CommitPrefEdits")
    private UserProfile(SharedPreferences prefs, Resources res, Context context) {
        mPrefs = prefs;
        mResources = res;
        mEdit = mPrefs.edit();
        mContext = context;
        // Registers with the shared AppConfigUpdate so changes to the stored config reach
        // onAppConfigUpdated.
        mAppConfigUpdate.addUpdateListener(this);
    }

    // App configuration

    public boolean hasAppConfig() {
        // Tests only that the JSON key exists; it does not parse it.
        return mPrefs.contains(KEY_APP_CONFIG);
    }

    public AppConfig getAppConfig() {
        // With no stored JSON this stays null and each call reads the preferences again; once
        // parsed, the cache is reused until onAppConfigUpdated.
        if (mAppConfig == null) {
            updateAppConfig(false);
        }

        return mAppConfig;
    }

    private void updateAppConfig(boolean showAlertNotifications) {
        // When no JSON is stored, the previous mAppConfig is kept rather than set to null.
        String json = mPrefs.getString(KEY_APP_CONFIG, null);
        if (json != null) {
            mAppConfig = ParseUtils.parseFromJSON(json, AppConfig.class);
            // Only the update callback passes true; the lazy getter never triggers alerts.
            if (showAlertNotifications) {
                showAlertNotification(mAppConfig.alertConfiguration);
            }
        }
    }

    private void showAlertNotification(AlertConfiguration alertConfiguration) {
        final String lastAlertIdentifierKey = "lastAlertIdentifierKey";
        final String lastAlertIdentifier = mPrefs.getString(lastAlertIdentifierKey, null);
        // An alert lacking a title or an identifier is dropped with a warning, and the remembered
        // identifier is left unchanged.
        if (alertConfiguration != null && (alertConfiguration.title == null || alertConfiguration.identifier == null)) {
            Log.warn("Alert configuration is missing required information.");
            return;
        }
        // Offered when the nag type is always, nothing was remembered yet, or the identifier
        // changed; with "a" remembered, a new "a" of another nag type is skipped while "b" is
        // offered.
        if (alertConfiguration != null
                && (alertConfiguration.getNagType() == AlertConfiguration.NAG_TYPE_ALWAYS
                || lastAlertIdentifier == null
                || !alertConfiguration.identifier.equals(lastAlertIdentifier))) {
            if (mAlertNotificationListener != null && mAlertNotificationListener.onAlert(alertConfiguration)) {
                // Remembered only when the listener accepts, so an alert that is declined, or
                // arrives with no listener set, is offered again on the next update.
                mEdit.putString(lastAlertIdentifierKey, alertConfiguration.identifier).apply();
            }
        } else if (alertConfiguration == null || alertConfiguration.identifier == null) {
            // With no alert in the config the remembered identifier is removed, so a later alert
            // reusing an old identifier shows again.
            mEdit.remove(lastAlertIdentifierKey).apply();
        }
    }

    // Network services

    public DistributionService newContentService(String authorization, String etag) {
        AppConfig appConfig = getAppConfig();
        if (appConfig == null) {
            // Content services need the configured server name, so this throws when no config JSON
            // is stored.
            throw new IllegalStateException("who-am-i data not stored");
        }

        // Null or empty authorization gives a plain service, and the etag is dropped along with
        // it.
        if (TextUtils.isEmpty(authorization)) {
            return DistributionServiceFactory.newService(appConfig.serverName);
        } else {
            return DistributionServiceFactory.newService(appConfig.serverName, authorization, etag);
        }
    }

    public DistributionService newAuthenticationService(String authorization) {
        // Uses the authentication endpoint from resources, not the configured server, and never
        // sends an etag.
        return DistributionServiceFactory.newService(resolveAuthenticationEndpoint(), authorization, null);
    }

    public DistributionService newPublicService(String eTag) {
        // Works without stored config: the endpoint comes from resources, and the stored
        // authorization, token first, is attached with the etag when present.
        String authorization = getAuthorization();

        if (!TextUtils.isEmpty(authorization)) {
            return DistributionServiceFactory.newService(resolveServiceEndpoint(), authorization, eTag);
        } else {
            return DistributionServiceFactory.newService(resolveServiceEndpoint());
        }
    }

    public boolean hasLoginViewConfiguration() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null && appConfig.loginViewConfiguration != null;
    }

    public LoginViewConfiguration getLoginViewConfiguration(LocaleContext localeContext) {
        AppConfig appConfig = getAppConfig();
        // The basic configuration is used only when no config is stored; a config without a login
        // view gives null, so check hasLoginViewConfiguration first.
        return (appConfig == null) ? LoginViewConfiguration.createBasicLoginConfiguration(localeContext) : appConfig.loginViewConfiguration;
    }

    public HttpAnalyticsConfiguration getHttpAnalyticsConfiguration() {
        AppConfig appConfig = getAppConfig();
        return (appConfig == null) ? null : appConfig.httpAnalyticsConfiguration;
    }

    public boolean isUserLoginEnabled() {
        AppConfig appConfig = getAppConfig();
        return (appConfig == null) ? false : appConfig.isUserLoginEnabled;
    }

    public boolean isIapEnabled() {
        AppConfig appConfig = getAppConfig();
        return (appConfig != null) ? appConfig.isIapEnabled : false;
    }

    // Getters

    public String getLocalyticsIdentifier() {
        AppConfig appConfig = getAppConfig();
        return (appConfig != null && appConfig.localyticsIdentifier != null) ? appConfig.localyticsIdentifier : null;
    }

    public int getProductsType() {
        AppConfig appConfig = getAppConfig();
        return (appConfig != null) ? appConfig.productsType : 0;
    }

    public TabConfiguration[] getTabConfigurations() {
        AppConfig appConfig = getAppConfig();
        // An empty array is returned as null, so callers need only check for null.
        if (appConfig != null && appConfig.tabConfigurations != null && appConfig.tabConfigurations.length > 0) {
            return appConfig.tabConfigurations;
        }
        return null;
    }

    private String resolveServiceEndpoint() {
        return mResources.getString(R.string.m_distribution_service_endpoint);
    }

    private String resolveAuthenticationEndpoint() {
        return mResources.getString(R.string.m_authentication_service_endpoint);
    }

    public PushNotificationsConfiguration getPushNotificationsConfiguration() {
        AppConfig appConfig = getAppConfig();
        return (appConfig == null) ? null : appConfig.pushNotificationsConfiguration;
    }

    public DistributionService newAuthorizedService(String eTag) {
        String authorization = getAuthorization();
        // Throws instead of falling back to anonymous access, and also throws through
        // newContentService when no config is stored.
        if (TextUtils.isEmpty(authorization)) {
            throw new IllegalStateException("user not authorized, use isAuthenticated to check");
        }

        return newContentService(authorization, eTag);
    }

    public DistributionService newAnonymousService(String eTag) {
        // A null authorization makes newContentService drop the etag as well.
        return newContentService(null, eTag);
    }

    // Authentication state

    public boolean isAuthenticated() {
        // Either a token or a basic authorization counts.
        return mPrefs.contains(KEY_AUTH_TOKEN) || mPrefs.contains(KEY_AUTHORIZATION);
    }

    public String getAuthorization() {
        // A stored token wins over basic authorization when both exist.
        return mPrefs.contains(KEY_AUTH_TOKEN) ? mPrefs.getString(KEY_AUTH_TOKEN, null) : mPrefs.getString(KEY_AUTHORIZATION, null);
    }

    public void setBasicAuthorization(String authorization) {
        mEdit.putString(KEY_AUTHORIZATION, authorization).apply();
    }

    public void setTokenAuthorization(String authorization) {
        // Null removes only the token, after which getAuthorization falls back to any basic value.
        if (authorization != null) {
            mEdit.putString(KEY_AUTH_TOKEN, MAGGIO_BEARER_KEY + " " + authorization).apply();
        } else {
            mEdit.remove(KEY_AUTH_TOKEN).apply();
        }
    }

    public void setUserName(String userName) {
        mEdit.putString(KEY_USERNAME, userName).apply();
    }

    public String getUserName() {
        // A stored name is returned only while some authorization is stored.
        return isAuthenticated() ? mPrefs.getString(KEY_USERNAME, null) : null;
    }

    // Saved etags

    public String getAppConfigETag() {
        return mPrefs.getString(KEY_APP_CONFIG_ETAG, null);
    }

    public String getIssuesETag() {
        return mPrefs.getString(KEY_ISSUES_ETAG, null);
    }

    public void setIssuesETag(String etag) {
        mEdit.putString(KEY_ISSUES_ETAG, etag).apply();
    }

    // State control

    public void clear() {
        // Removes this class's keys only; other values in the default preferences (the push
        // token, the alert identifier) stay.
        mEdit.remove(KEY_AUTHORIZATION).remove(KEY_AUTH_TOKEN).remove(KEY_USERNAME).remove(KEY_APP_CONFIG)
                .remove(KEY_APP_CONFIG_ETAG).remove(KEY_ISSUES_ETAG).apply();
    }

    /**
     * Stores a custom value under the supplied key.
     *
     * @param key       the key of the value
     * @param value     the value
     */
    public void setString(String key, String value) {
        // Writes into the same preferences as this class's keys, so a matching key overwrites one
        // of them; keys other than those clear() removes survive clear().
        mEdit.putString(key, value).apply();
    }

    // Issue listing sort order

    public String[] getProductSortOrder() {
        AppConfig config = getAppConfig();
        // Null when there is no config or no hero configuration; otherwise the tags array is
        // returned as stored.
        return (config == null || config.libraryHeroConfiguration == null) ? null : config.libraryHeroConfiguration.productTags;
    }

    // Theming

    public ColorsConfiguration getColorsConfiguration() {
        // Builds a new instance from resources on each call; the stored config plays no part.
        return new ColorsConfiguration(mContext.getResources());
    }

    public UIConfiguration getUIConfiguration() {
        return new UIConfiguration(mContext.getResources());
    }

    // Analytics

    public boolean getPageViewIncludesDuration() {
        AppConfig appConfig = getAppConfig();
        return (appConfig == null) ? false : appConfig.analyticsPageViewIncludesDuration;
    }

    public String getString(String key) {
        return mPrefs.getString(key, null);
    }

    // App config listeners

    public void addAppConfigListener(AppConfigListener appConfigListener) {
        // Adding the same listener twice holds it twice and notifies it twice; there is no
        // removal.
        mAppConfigListeners.add(new WeakReference<>(appConfigListener));
    }

    // Alert notification listener

    public void setAlertNotificationListener(AlertNotificationListener alertNotificationListener) {
        mAlertNotificationListener = alertNotificationListener;
    }

    @Override
    public void onAppConfigUpdated() {
        // Must run on the main thread, which the assertion checks.
        Assertions.assertMainThread();
        // Re-parses first so listeners that call getAppConfig see the new config; the alert is
        // offered before listeners are notified.
        updateAppConfig(true);
        for (WeakReference<AppConfigListener> reference : mAppConfigListeners) {
            AppConfigListener listener = reference.get();
            if (listener != null) {
                listener.onAppConfigUpdated();
            }
        }
    }
}
