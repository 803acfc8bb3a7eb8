/*
 * Application subclass that sets up crash reporting, logging, locale, the user profile and
 * notification handling at startup, then runs a one-time initialization of analytics, news feeds
 * and the ad manager. That initialization is triggered by whichever comes first: a local broadcast
 * announcing the end of an app-config sync, or, when a stored config already exists, a post
 * delayed by APP_CONFIG_REQUEST_WAIT_TIME. Foreground and background callbacks from
 * ApplicationLifecycle resume or end the analytics session. Config updates from UserProfile
 * rebuild the ad manager when the configured app id changes.
 */
package fi.selbenix.maggio.library;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEventLoggerCreator;
import fi.selbenix.maggio.library.event.LibraryEventLoggersCreator;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.NewsFeedProviderHolder;
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.service.LibrarySyncService;
import fi.selbenix.maggio.library.util.AdsPrivateApi;
import fi.selbenix.maggio.library.util.AnalyticsEventWriter;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.richiekit.ApplicationLifecycle;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownloadQueue;

import java.util.Arrays;
import java.util.Locale;

public class LibraryApplication
    extends Application
    implements UserProfile.AppConfigListener,
               ApplicationLifecycle.Callbacks
{
    /**
     * Built lazily by getAdManager and cached; it stays null until the config carries an app id.
     */
    private AdManager                   mAdManager;
    /**
     * The app id the cached ad manager was built with; resetAdManagerIfNeeded compares it with the
     * current config.
     */
    private String                      mCurrentAppIdentifier;
    private final AppConfigUpdate       mAppConfigUpdate = AppConfigUpdate.INSTANCE;
    private UserProfile                 mUserProfile;
    private AppConfigListener           mAppConfigListener;

    /**
     * Set only while initialization is pending; initialize unregisters it and clears both fields.
     */
    private BroadcastReceiver           mAppConfigBroadcastReceiver;
    /**
     * A non-null value marks initialization as still pending, and initialize uses it as its
     * run-once guard.
     */
    private LocalBroadcastManager       mAppConfigSyncLocalBroadcastManager;
    private final Handler               mDelayedInitializationHandler = new Handler();
    /**
     * Delay in milliseconds, as postDelayed expects: 2500 ms, about 2.5 seconds after onCreate
     * when a config is already stored.
     */
    private static final long           APP_CONFIG_REQUEST_WAIT_TIME = 2500;

    private final NewsFeedProviderHolder    mNewsFeedProviderHolder = NewsFeedProviderHolder.INSTANCE;
    private final AnalyticsEventWriter      mAnalyticsEventWriter = AnalyticsEventWriter.INSTANCE;

    /**
     * Stays false until the first foreground callback, so the launch itself does not count as a
     * resume.
     */
    private boolean                     mAppLaunched = false;
    /**
     * Becomes true in initialize and never goes back to false.
     */
    private boolean                     mAppConfigReceived = false;
    private ApplicationLifecycle        mApplicationLifecycle;

    @Override
    public void onCreate()
    {
        super.onCreate();

        Librarian.setUpCrashReportSystem(this);

        mApplicationLifecycle = new ApplicationLifecycle(this, this);

        Log.level = getResources().getInteger(R.integer.m_richie_log_level);

        LibraryDeployment.INSTANCE.setAssertDebugMode();

        // getPreferredLocale also changes the JVM default locale as a side effect when an accepted
        // locale is configured.
        LocaleContextHolder.INSTANCE.configure(this, getPreferredLocale());

        mAppConfigUpdate.configure(this);
        mUserProfile = UserProfile.newInstance(this);
        // Registers this object so onAppConfigUpdated runs when the profile's config changes.
        mUserProfile.addAppConfigListener(this);

        NotificationRequestHandler.INSTANCE.configure(mUserProfile, new URLDownloadQueue("fi.selbenix.maggio.library.NotificationRequestHandler"));

        // initialize acts only while the broadcast manager is set, so the receiver must be
        // registered before any path can call it.
        configureAppConfigSyncListener();
        // Only schedules the delayed start when a config is already stored. Otherwise
        // initialization waits for the sync-end broadcast alone.
        configureDelayedInitializationHandler();
    }

    //region Interfaces
    public void setAppConfigListener(AppConfigListener listener)
    {
        // Only one listener is held; a new call replaces the previous one, and null removes it.
        mAppConfigListener = listener;
    }

    /**
     * A listener set after initialize has run is never called, so callers should check this flag
     * first.
     */
    public boolean isAppConfigReceived()
    {
        return mAppConfigReceived;
    }

    public interface AppConfigListener
    {
        void onAppConfigReceived();
    }

    public AdManager getAdManager()
    {
        // Returns the cached instance first, even if the config has changed since;
        // resetAdManagerIfNeeded drops a stale one.
        if (mAdManager != null) {
            return mAdManager;
        }
        if (mUserProfile == null) {
            // Must have App Config
            return null;
        }
        final AppConfig appConfig = mUserProfile.getAppConfig();
        // Returns null without caching when there is no config or no app id, so a later call can
        // still build the manager.
        if (appConfig == null || !appConfig.hasRichieAppId()) {
            return null;
        }

        mCurrentAppIdentifier = appConfig.richieAppId;
        mAdManager = new AdManager(this, mCurrentAppIdentifier);
        // Slot ads are enabled once, when the manager is first built.
        mAdManager.setUsesSlotAds();
        return mAdManager;
    }
    //endregion

    //region App Config
    private void configureAppConfigSyncListener()
    {
        final IntentFilter filter = new IntentFilter(LibrarySyncService.ACTION_SYNC_END);
        mAppConfigBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final String action = intent.getAction();
                final boolean isSyncEndedAction = LibrarySyncService.ACTION_SYNC_END.equals(action);
                final int syncType = intent.getIntExtra(LibrarySyncService.EXTRA_SYNC_TYPE, 0);
                // Intents without the extra read as 0 and are ignored.
                final boolean isAppConfigSync = syncType == LibrarySyncService.SYNC_TYPE_APP_CONFIG;
                // Only the end of an app-config sync starts initialization; the end of an issue
                // sync is ignored.
                if (isSyncEndedAction && isAppConfigSync) {
                    initialize();
                }
            }
        };
        mAppConfigSyncLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mAppConfigSyncLocalBroadcastManager.registerReceiver(mAppConfigBroadcastReceiver, filter);
    }

    private void configureDelayedInitializationHandler()
    {
        // If we have the App Config already, we start the delayed initialization without waiting the receiver's response
        if (mUserProfile != null && mUserProfile.hasAppConfig()) {
            // A stored config can be used at once, but the wait gives a running sync the chance to
            // finish first and trigger initialization through the broadcast.
            configureAppAfterDelay();
        }
    }

    private void configureAppAfterDelay()
    {
        mDelayedInitializationHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                initialize();
            }
        }, APP_CONFIG_REQUEST_WAIT_TIME);
    }

    private void initialize()
    {
        // The null check makes the body run once: whichever of the broadcast or the delayed post
        // arrives first clears the manager, and the later one finds it null.
        if (mAppConfigSyncLocalBroadcastManager != null) {

            mAppConfigSyncLocalBroadcastManager.unregisterReceiver(mAppConfigBroadcastReceiver);
            mAppConfigSyncLocalBroadcastManager = null;
            mAppConfigBroadcastReceiver = null;
            // Cancels a still-pending delayed run, e.g. when the broadcast arrives after 1 s of
            // the 2.5 s wait.
            mDelayedInitializationHandler.removeCallbacksAndMessages(null);

            configureAnalytics();
            updateNewsFeeds();
            // May still return null here if the config has no app id; the ad manager is then built
            // later from onAppConfigUpdated.
            getAdManager();

            mAppConfigReceived = true;
            // The flag is set before the listener is called, so the listener sees
            // isAppConfigReceived() return true.
            if (mAppConfigListener != null) {
                mAppConfigListener.onAppConfigReceived();
            }
        }
    }

    private void resetAdManagerIfNeeded()
    {
        // Does nothing when there is no manager or no id to compare against.
        if (mAdManager == null || mUserProfile == null || mUserProfile.getAppConfig() == null || mCurrentAppIdentifier == null) {
            return;
        }
        final AppConfig appConfig = mUserProfile.getAppConfig();
        // Example: manager built for "a" and config now holds "b", so the old manager is
        // invalidated and both fields are cleared, and the next getAdManager builds one for "b". A
        // config with a null app id also fails equals, so the manager is dropped and not rebuilt.
        if (!mCurrentAppIdentifier.equals(appConfig.richieAppId)) {
            AdsPrivateApi.invalidate(mAdManager);
            mCurrentAppIdentifier = null;
            mAdManager = null;
        }
    }
    //endregion

    private void configureAnalytics()
    {
        // Loggers are installed and the session started only once; later calls find logging
        // already configured and skip.
        if (!LibraryAnalytics.isEventLoggingConfigured() && mUserProfile != null) {
            LibraryAnalytics.setEventLoggers(
                    LibraryEventLoggersCreator.createLoggers(
                            this, new LibraryEventLoggerCreator(), mUserProfile));

            LibraryAnalytics.startSession();
            mAnalyticsEventWriter.configure(mUserProfile.getPageViewIncludesDuration());
        }
    }

    private void updateNewsFeeds() {
        if (mUserProfile != null) {
            final TabConfiguration[] tabConfigurations = mUserProfile.getTabConfigurations();
            if (tabConfigurations != null) {
                // Tabs without a feed config or URL are skipped. Each remaining URL gets its
                // provider from the holder, and that provider is asked to update.
                for (TabConfiguration tabConfiguration : tabConfigurations) {
                    final TabConfiguration.NewsFeedConfig feedConfig = tabConfiguration.newsFeedConfig;
                    if (feedConfig != null && feedConfig.url != null) {
                        mNewsFeedProviderHolder.getNewsFeedProvider(feedConfig.url).update();
                    }
                }
            }
        }
    }

    private Locale getPreferredLocale()
    {
        Locale locale = null;

        final String preferredLocaleString = getString(R.string.m_config_preferred_locale);
        // Returns null, leaving the system locale untouched, when the preferred locale resource is
        // empty.
        if(TextUtils.isEmpty(preferredLocaleString)) {
            Log.debug("No preferred locale found, skipping override.");

        } else {
            final String[] acceptedLocales = getResources().getStringArray(R.array.m_config_accepted_locales);
            if(acceptedLocales == null) {
                Log.warn("No list of accepted locales found, bailing out.");

            } else if(!(Arrays.asList(acceptedLocales).contains(preferredLocaleString))) {
                Log.warn("Locale '" + preferredLocaleString + "' not found in accepted locales, skipping override.");

            } else {
                Log.debug("Setting locale: " + preferredLocaleString);
                // The string is used as the language argument only, with no country part.
                locale = new Locale(preferredLocaleString);
                Locale.setDefault(locale);
            }
        }

        return locale;
    }

    @Override
    public void onAppToForeground() {
        // The first foreground event is the launch itself and only sets the flag. Each later one
        // resumes the analytics session and refreshes the news feeds.
        if(!mAppLaunched) {
            mAppLaunched = true;
        } else {
            LibraryAnalytics.resumeSession();
            updateNewsFeeds();
        }
    }

    @Override
    public void onAppToBackground() {
        // Pending events are written before the session is ended.
        mAnalyticsEventWriter.logPendingEvents();
        LibraryAnalytics.endSession();
    }

    @Override
    public void onAppConfigUpdated()
    {
        // The stale manager is dropped first so that getAdManager builds a new one for the updated
        // app id instead of returning the cached manager.
        resetAdManagerIfNeeded();
        getAdManager();
        // A push token that came before this config is registered (or deregistered) only now.
        new NotificationsManager(this, this).updateRegistration();
    }
}
