package fi.selbenix.ads;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.richiekit.ApplicationLifecycle;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.chromium.base.CommandLine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkPreferences;

/**
 * <p>Grants access to application-level Richie functionality and is used for
 * <em>accessing and manipulating already downloaded</em> ads.</p>
 *
 * <h2>Lifecycle and multiple AdManagers</h2>
 *
 * <p>It is possible to create multiple AdManagers, each working on its own
 * base directory.</p>
 *
 * <p>When you want to delete the ads cached by Richie, use
 * {@link #invalidate()}. Note that doing this will cause the ads to be
 * deleted for <em>all</em> AdManager instances that are using the same
 * base directory. The listeners set for AdManager will not be wiped.</p>
 *
 * <h2>Global persisted parameters</h2>
 *
 * <p>{@link #setGlobalPersistedParameter(String, String) setGlobalPersistedParameter}
 * lets you store a key-value pair that is persisted and made available to the
 * ad event processing. The stored value can be read back with
 * {@link #getGlobalPersistedParameter(String) getGlobalPersistedParameter}.</p>
 *
 * <h2>Listeners</h2>
 *
 * <p>AdManagers can inform two kinds of listeners. {@link SlotListener}s are
 * informed about ads that become available for slots. {@link PersistentListener}s
 * are informed about the loading of the ads.</p>
 *
 * <p>After a listener is added, it will be effective until it is removed.</p>
 */
public class AdManager extends AdManagerInternal
        implements SlotAdManager.Listener, AdLoading, AdManagerListening, SlotAds, ApplicationLifecycle.Callbacks {
    /**
     * The server host of the MRAID script, the ad selector and analytics, unless the app's
     * {@code <application>} meta-data entry HOST_META_DATA names another one.
     */
    private static final String HOST = "https://appdata.adsvendor.example";
    private static final String HOST_META_DATA = "fi.selbenix.ads.host";

    private final String mApplicationIdentifier;
    /**
     * A single worker thread, so tasks given to the MRAID manager, analytics uploader, parameter
     * store and slot ad manager run one at a time in submission order.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final AdStates mAdStates = new AdStates();
    /**
     * Listener lists are plain ArrayLists guarded only by the main-thread assertions in add and
     * remove; callbacks iterate over a copy so a listener may remove itself while being notified.
     */
    private final List<PersistentListener> mPersistentListeners = new ArrayList<>();
    private final List<SlotListener> mSlotListeners = new ArrayList<>();

    private final Application mApplication;
    private final File mBaseDir;
    private final RichieMraidEventProcessor mEventProcessor;
    private final ApplicationLifecycle mApplicationLifecycle;

    /**
     * All listener callbacks are posted through this handler, so listeners run on the main thread
     * no matter which thread reported the event.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private SlotAdManager mSlotAdManager;
    /**
     * Volatile because it is set by the AdStates completion handler and polled by waitForInit on
     * other threads; without it a waiting thread might never see the change.
     */
    private volatile boolean mInitializationDone;
    private AdOperations mAdOperations;
    private final URLDownloadQueue mAdPackagesDownloadQueue;
    private final URLDownloadQueue mSmallDownloadsQueue;
    private final MraidFiles mMraidFiles;
    /**
     * Only set by the test constructor; isDownloadingSlotAds reports true whenever this is set.
     */
    private boolean mTesting_isDownloadingSlotAds;

    private final MraidManager mMraidManager;
    private String mBaseUrlString;

    private final AnalyticsUploader mAnalyticsUploader;

    private final ConnectivityManager mConnectivityManager;
    private final KeyValueStore mGlobalParametersStore;

    /**
     * Constructor for initializing the AdManager. The data is stored in the
     * application's cache directory.
     *
     * @param application An instance of your application class.
     * @param applicationIdentifier Your application's Richie application
     *                              identifier. Must not be empty.
     */
    public AdManager(Application application, String applicationIdentifier) {
        // The default base directory is "RichieData" inside the app cache directory, so the system
        // may clear it under storage pressure.
        this(application, applicationIdentifier, new File(application.getCacheDir(), "RichieData"));
    }

    AdManager(Application application, String applicationIdentifier, File baseDir) {
        System.out.println("Richie Ads version " + RichieConstants.SDK_VERSION);

        // Construction must happen on the main thread; the WebView created later for slot ads and
        // the lifecycle callbacks depend on it.
        Assertions.assertMainThread();

        if (TextUtils.isEmpty(applicationIdentifier)) {
            throw new IllegalArgumentException("Invalid application identifier.");
        }
        // A permission that is not granted fails fast here instead of at the first download.
        if (application.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Richie requires permission 'android.permission.INTERNET'.");
        }
        if (application.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Richie requires permission 'android.permission.ACCESS_NETWORK_STATE'.");
        }
        Log.debug("Starting Richie with application id '" + applicationIdentifier + "'.");
        mApplication = application;
        mApplicationIdentifier = applicationIdentifier;
        mBaseDir = baseDir;

        mApplicationLifecycle = new ApplicationLifecycle(application, this);

        mAdPackagesDownloadQueue = new URLDownloadQueue("fi.selbenix.ads.AdManager.packages");
        mSmallDownloadsQueue = new URLDownloadQueue("fi.selbenix.ads.AdManager.small");

        // Crosswalk settings are applied before any view is created, because the command line can
        // only be initialised once per process.
        if (WebViewWrapper.isCrosswalkInApp()) {
            disableCrosswalkPullToRefresh();
            setAnimatableCrosswalkView();
        }

        // The base directory must exist before AdStates and the files below are placed in it.
        configureDirectories();
        // Starts asynchronous loading of ad states; mAdOperations stays null and
        // mInitializationDone false until it completes.
        initializeAdOperations();

        // The SDK version printed above is passed here and to MraidManager.
        mMraidFiles = new MraidFiles(mBaseDir, RichieConstants.SDK_VERSION, ".mraid.js");

        String host = HOST;
        try {
            Bundle metaData = application.getPackageManager().getApplicationInfo(
                    application.getPackageName(), PackageManager.GET_META_DATA).metaData;
            host = metaData != null ? metaData.getString(HOST_META_DATA, HOST) : HOST;
        } catch (PackageManager.NameNotFoundException e) {
            Log.error(e);
        }
        mBaseUrlString = host + "/android/";
        mMraidManager = new MraidManager(mBaseUrlString, RichieConstants.SDK_VERSION, mBaseDir, mExecutor, mSmallDownloadsQueue, mMraidFiles);

        String analyticsBase = host + "/analytics-upload";
        IAnalyticsUserTokenDownloader tokenDownloader =
                new AnalyticsUserTokenDownloader(analyticsBase + "/v1/new-token", mSmallDownloadsQueue);

        File analyticsCacheFile = new File(mBaseDir, "analyticscache.json");
        LegacyEventMigrator legacyEventMigrator = new LegacyEventMigrator(analyticsCacheFile, application);
        mAnalyticsUploader = new AnalyticsUploader(
                mApplicationIdentifier, tokenDownloader, mExecutor, analyticsBase + "/v2/events",
                mSmallDownloadsQueue, legacyEventMigrator);
        // The uploader is started right away, before the global parameter store exists, so it
        // cannot depend on that store.
        mAnalyticsUploader.start(application);

        File globalParametersFile = new File(mBaseDir, "persisted_ad_parameters.json");
        Clock clock = new NormalClock();
        mGlobalParametersStore = new KeyValueStore(globalParametersFile, mExecutor, clock);
        // Persisted values are read before the event processor is built, so events from the first
        // moment see stored parameters.
        mGlobalParametersStore.readPersistedValues();
        mEventProcessor = new RichieMraidEventProcessor(mAnalyticsUploader, mGlobalParametersStore, new MraidSystemEvents());

        mConnectivityManager = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Test-only constructor: every dependency is null, so only isDownloadingSlotAds and the
     * listener methods can be used on such an instance.
     */
    AdManager(boolean isDownloadingSlotAds) {
        mAdPackagesDownloadQueue = null;
        mSmallDownloadsQueue = null;
        mBaseDir = null;
        mApplication = null;
        mApplicationIdentifier = null;
        mAnalyticsUploader = null;
        mEventProcessor = null;
        mConnectivityManager = null;
        mMraidManager = null;
        mMraidFiles = null;
        mGlobalParametersStore = null;
        mApplicationLifecycle = null;
        mTesting_isDownloadingSlotAds = isDownloadingSlotAds;
    }

    /**
     * Enables slot ads by starting the slot ad manager. If slot ads have
     * already been enabled, only a warning is logged.
     */
    public void setUsesSlotAds() {
        Assertions.assertMainThread();
        // Blocks until ad states are loaded, so a slot ad manager is never started against a
        // half-initialised AdManager.
        waitForInit();
        if (mSlotAdManager != null) {
            Log.warn("Slot ads have already been enabled.");
            return;
        }
        startSlotAdManager();
    }

    /**
     * Adds a slot listener. Slot listeners are informed about ads that
     * become available for slots and when all ads have been downloaded.
     *
     * @param slotListener a slot listener.
     */
    @Override
    public void addSlotListener(SlotListener slotListener) {
        Assertions.assertMainThread();
        mSlotListeners.add(slotListener);
    }

    /**
     * Removes a slot listener. If the listener was not present,
     * the method will do nothing.
     *
     * @param slotListener a slot listener.
     */
    @Override
    public void removeSlotListener(SlotListener slotListener) {
        Assertions.assertMainThread();
        // Checking first keeps a missing listener silent; the warning branch below is reached only
        // if remove fails for a present listener.
        if (!mSlotListeners.contains(slotListener)) {
            return;
        }
        if (mSlotListeners.remove(slotListener)) {
            Log.debug("Slot listener removed.");
        } else {
            Log.warn("Could not remove slot listener.");
        }
    }

    /**
     * Adds a {@link AdManager.PersistentListener}. Listeners
     * listen to events such as loading new ads being started and ending.
     * @param persistentListener a PersistentListener
     */
    @Override
    public void addPersistentListener(PersistentListener persistentListener) {
        Assertions.assertMainThread();
        mPersistentListeners.add(persistentListener);
    }

    /**
     * Removes a {@link AdManager.PersistentListener}. If the listener was not given in addPersistentListener(),
     * this method does nothing.
     * @param persistentListener what listener to remove
     */
    @Override
    public void removePersistentListener(PersistentListener persistentListener) {
        Assertions.assertMainThread();
        if (!mPersistentListeners.contains(persistentListener)) {
            return;
        }
        if (mPersistentListeners.remove(persistentListener)) {
            Log.debug("Persistent listener removed.");
        } else {
            Log.warn("Could not remove persistent listener.");
        }
    }

    /**
     * Indicates Richie that a page has been viewed by the user. Call this for
     * each page the user views. Enables slot ads if not done already.
     *
     * <p>This variant of the method uses the default slot name "page".</p>
     */
    @Override
    public void pageViewDidOccur() {
        pageViewDidOccur("page");
    }

    /**
     * Indicates Richie that a page has been viewed by the user. Call this for
     * each page the user views. Enables slot ads if not done already.
     *
     * @param slotName name of the slot where this ad is being shown.
     */
    @Override
    public void pageViewDidOccur(String slotName) {
        Assertions.assertMainThread();
        // Slot ads are enabled lazily on the first page view if the caller never called
        // setUsesSlotAds, so mSlotAdManager is non-null on the next line.
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }
        // The final flag tells the slot ad manager whether adSelectorInfo was supplied; here it is
        // false and the info null.
        mSlotAdManager.pageViewDidOccur(slotName, null, false);
    }

    /**
     * Indicates Richie that a page has been viewed by the user. Call this for
     * each page the user views. Enables slot ads if not done already.
     *
     * <p>You may pass extra information to the ad selector with the second argument. The data is passed
     * as the <code>adSelectorInfo</code> argument when the <code>onAdAvailable()</code>
     * method of a {@link AdManager.SlotListener} is called.</p>
     *
     * @param slotName name of the slot where this ad is being shown.
     * @param adSelectorInfo user info. Use a JSON object by passing the result of {@link JSONObject#toString()}.
     */
    @Override
    public void pageViewDidOccur(String slotName, String adSelectorInfo) {
        Assertions.assertMainThread();
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }
        mSlotAdManager.pageViewDidOccur(slotName, adSelectorInfo, true);
    }

    @Override
    public Ad getAd(String identifier, File containerDirectory) {
        waitForInit();
        // mAdOperations stays null if the completion handler ran but the AdOperations constructor
        // threw, so each call checks after waiting.
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return null;
        }
        return mAdOperations.getAd(identifier, containerDirectory);
    }

    @Override
    public void loadAd(String identifier, URL source, long approximateSize, File containerDirectory) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        mAdOperations.loadAd(identifier, source, approximateSize, containerDirectory);
    }

    @Override
    public void deleteAd(String identifier, File containerDirectory) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        mAdOperations.deleteAd(identifier, containerDirectory);
    }

    @Override
    public void deleteContainer(File containerDirectory) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        mAdOperations.deleteContainer(containerDirectory);
    }

    @Override
    public boolean hasLoadedAd(String identifier, File containerDirectory) {
        waitForInit();
        Ad ad = mAdStates.getAd(identifier, containerDirectory);
        // An ad counts as loaded only if its state is EXISTS and its local index file is still on
        // disk, since the directory may be deleted externally.
        return ad != null && ad.getState() == Ad.State.EXISTS && ad.getLocalIndex().exists();
    }

    @Override
    public boolean isLoadingAd(String identifier, File containerDirectory) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return false;
        }
        return mAdOperations.isLoadingAd(identifier, containerDirectory);
    }

    /**
     * Stores a persisted key-value pair.
     *
     * @param key the key to set.
     * @param value the value to set.
     */
    public void setGlobalPersistedParameter(String key, String value) {
        // Waiting here keeps writes from racing the initial read of persisted values, which ran in
        // the constructor.
        waitForInit();
        mGlobalParametersStore.set(key, value);
    }

    /**
     * Get a value set by setGlobalPersistedParameter.
     *
     * @param key the key to get.
     * @return the value stored for the key.
     */
    public String getGlobalPersistedParameter(String key) {
        waitForInit();
        return mGlobalParametersStore.get(key);
    }

    /**
     * Add a usage analytics event.
     * @param namePath Name of event this should be saved under. Must be an JSONArray with length >= 1. This
     *        is used to group similar events together, e.g. ["share", "twitter"] for an event occurred when
     *        the user shared something via Twitter.
     * @param parameters JSONObject of extra parameters describing the event, such as idUser or articleName.
     */
    public void addUsageAnalyticsEvent(JSONArray namePath, JSONObject parameters) {
        addAnalyticsEvent("usage", namePath, parameters);
    }

    /**
     * Add an error analytics event.
     * @param namePath Name of event this should be saved under. Must be an JSONArray with length >= 1. This
     *        is used to group similar events together.
     * @param parameters JSONObject of extra parameters describing the event.
     */
    public void addErrorAnalyticsEvent(JSONArray namePath, JSONObject parameters) {
        addAnalyticsEvent("error", namePath, parameters);
    }

    public void addAnalyticsEvent(String type, JSONArray namePath, JSONObject parameters) {
        Assertions.assertMainThread();
        waitForInit();
        // An empty path is rejected because the event name would hold only the type; a null
        // namePath throws NullPointerException here instead.
        if (namePath.length() == 0) {
            throw new IllegalArgumentException("Name path cannot be null or empty");
        }
        JSONObject event = new JSONObject();

        // The event type is the first element of the event name
        JSONArray realNamePath = new JSONArray().put(type);
        try {
            for (int i = 0; i < namePath.length(); ++i) {
                realNamePath.put(namePath.get(i));
            }
            event.put("name", realNamePath);
            event.put("parameters", parameters);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            return;
        }

        mAnalyticsUploader.addAnalyticsEvent(event);
    }

    public Bitmap getPlaceholderImage(String adIdentifier, File adContainerDirectory, boolean portrait) {
        return PlaceholderImages.getPlaceholderImage(adIdentifier, adContainerDirectory, portrait);
    }

    /**
     * Searches and returns a placeholder image for an ad.
     *
     * @see PlaceholderImages
     *
     * @param adFlight Ad for which you want to get a placeholder image.
     * @param portrait Whether the image for portrait orientation is wanted.
     *
     * @return The placeholder image of the ad.
     */
    public Bitmap getPlaceholderImage(SlotAdFlight adFlight, boolean portrait) {
        return getPlaceholderImage(
                adFlight.getAd().getIdentifier(), adFlight.getAd().getContainerDir(), portrait);
    }

    /**
     * Helper for drawing a placeholder image to a Canvas. Calculates the rectangle of the Canvas
     * where image should be drawn to.
     *
     * @see PlaceholderImages
     *
     * @param image Image to be drawn.
     * @param containingRect Rectangle enclosing the area where the image should be drawn.
     *
     * @return scaledRect Destination rectangle for the placeholder.
     */
    public Rect getRectForDrawingPlaceholderImage(Bitmap image, Rect containingRect) {
        return PlaceholderImages.getRectForDrawingPlaceholderImage(image, containingRect);
    }

    String getApplicationIdentifier() {
        return mApplicationIdentifier;
    }

    RichieMraidEventProcessor getEventProcessor() {
        return mEventProcessor;
    }

    boolean copyMraid(String adIdentifier, File folder) {
        Log.debug("Copying MRAID...");

        // The copy goes to folder/adIdentifier/mraid.js; returns false without throwing if the
        // copy fails.
        if (!Helpers.copyFile(mMraidFiles.getMraidFile(), new File(folder, adIdentifier + File.separator + "mraid.js"))) {
            Log.warn("Could not copy MRAID to " + folder.getPath());
            return false;
        }
        return true;
    }

    File getMraidFile() {
        return mMraidFiles.getMraidFile();
    }

    Executor getExecutor() {
        return mExecutor;
    }

    @Override
    List<String> getAdIdentifiers(File containerDirectory) {
        waitForInit();
        return mAdStates.getAdIdentifiers(containerDirectory);
    }

    /**
     * Property specifying whether an ad fetch is currently in progress.
     *
     * @return True if an ad fetch is in progress.
     */
    @Override
    public boolean isDownloadingSlotAds() {
        // The test flag is checked first so the test constructor works without a slot ad manager.
        return mTesting_isDownloadingSlotAds || (mSlotAdManager != null && mSlotAdManager.isDownloadingAds());
    }

    /**
     * The post methods may be called from any thread; delivery is queued on the main thread in
     * call order.
     */
    void postOnLoaded(final String identifier, final File directory) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener persistentListener : getPersistentListenersCopy()) {
                    persistentListener.onLoaded(identifier, directory);
                }
            }
        });
    }

    void postOnLoadStarted(final String identifier, final File directory) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener persistentListener : getPersistentListenersCopy()) {
                    persistentListener.onLoadStarted(identifier, directory);
                }
            }
        });
    }

    void postOnLocalCopyStarted(final String identifier, final File directory) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener persistentListener : getPersistentListenersCopy()) {
                    persistentListener.onLocalCopyStarted(identifier, directory);
                }
            }
        });
    }

    void postOnDownloadStarted(final String identifier, final File directory) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener persistentListener : getPersistentListenersCopy()) {
                    persistentListener.onDownloadStarted(identifier, directory);
                }
            }
        });
    }

    void postOnDownloadProgress(final String identifier, final File directory, final long downloadedBytes, final long totalBytes) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener persistentListener : getPersistentListenersCopy()) {
                    persistentListener.onDownloadProgress(identifier, directory, downloadedBytes, totalBytes);
                }
            }
        });
    }

    void postOnLoadFailed(final String identifier, final File directory) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener persistentListener : getPersistentListenersCopy()) {
                    persistentListener.onLoadFailed(identifier, directory);
                }
            }
        });
    }

    private void configureDirectories() {
        if (!mBaseDir.exists()) {
            Log.debug("Creating Richie directories...");
            // Only a single level is created; failure is only logged, and later file operations
            // under mBaseDir will then fail on their own.
            if (!mBaseDir.mkdir()) {
                Log.warn("Could not create base directory!");
            }
        }
    }

    private void initializeAdOperations() {
        Log.debug("Initializing ad states...");
        mAdStates.startManager(mBaseDir, this, new AdStates.StartCompletionHandler() {
            @Override
            public void loadingCompleted() {
                Log.debug("AdStates loading completed.");
                // AdOperations is assigned before the flag is set, so a thread leaving waitForInit
                // sees it whenever loading succeeded.
                mAdOperations = new AdOperations(AdManager.this, mAdStates, mAdPackagesDownloadQueue);
                mInitializationDone = true;
                Log.debug("Init completed");
            }
        });
    }

    /**
     * Polls every 100 ms with no timeout. Called on the main thread, this blocks the UI until ad
     * states finish loading; an interrupt is logged and waiting continues.
     */
    private void waitForInit() {
        while (mInitializationDone == false) {
            try {
                Thread.sleep(100);
                Log.debug("Waiting for init to complete");
            } catch (InterruptedException e) {
                Log.error(e.toString());
            }
        }
    }

    private void disableCrosswalkPullToRefresh() {
        // CommandLine can be initialised only once; if something else has done it first, the
        // pull-to-refresh flag is not applied.
        if (!CommandLine.isInitialized()) {
            CommandLine.init(new String[] {"Xwalk", "--disable-pull-to-refresh-effect"});
        }
    }

    private void setAnimatableCrosswalkView() {
        try {
            XWalkPreferences.setValue("animatable-xwalk-view", true);
        } catch (Throwable t) {
            Log.error(t);
        }
    }

    private File getFormCacheFile() {
        return new File(mBaseDir, "formcache.json");
    }

    private void startSlotAdManager() {
        // The selector script URL is per application, e.g. mBaseUrlString +
        // "myapp/adselector.js".
        URLDownload adSelectorDownload = new URLDownload(mBaseUrlString + mApplicationIdentifier + "/" + "adselector.js");
        SlotAdSelectorDownloader selectorDownloader = new SlotAdSelectorDownloader(mSmallDownloadsQueue, adSelectorDownload);

        // This AdManager is passed as every listener and collaborator the slot ad manager needs;
        // the WebView needs the main thread, which setUsesSlotAds asserts.
        mSlotAdManager = new SlotAdManager(
                new WebView(mApplication), mExecutor, selectorDownloader, new File(mBaseDir, "adselector.js"),
                new File(mBaseDir, "adselectorstate.json"), new File(mBaseDir, "ads"), this, this, this, this);
    }

    @Override
    public void onAdAvailable(final SlotAdFlight adFlight, final String adSelectorInfo) {
        postAdAvailable(adFlight, adSelectorInfo);
    }

    @Override
    public void onAllAdsComplete() {
        postAllAdsDownloaded();
    }

    @Override
    public void onAdSelectorInjected() {
    }

    private boolean isInternetConnectionAvailable() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return (info != null && info.isConnectedOrConnecting());
    }

    private void refresh() {
        // Refresh is skipped entirely when offline; it is tried again on the next return to
        // foreground.
        if (!isInternetConnectionAvailable()) {
            Log.debug("No Internet connection.");
            return;
        }
        mMraidManager.refresh();
        if (mSlotAdManager != null) {
            mSlotAdManager.refresh();
        }
    }

    /**
     * Delete all data downloaded by Richie for this AdManager.
     */
    public void invalidate() {
        // Deletes the directory for every AdManager sharing mBaseDir, but leaves in-memory state
        // such as mAdStates and listeners untouched.
        mAnalyticsUploader.invalidate();
        Helpers.deleteDirectory(mBaseDir);
    }

    private void postAdAvailable(final SlotAdFlight adFlight, final String userInfo) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SlotListener slotListener : getSlotListenersCopy()) {
                    slotListener.onAdAvailable(adFlight, userInfo);
                }
            }
        });
    }

    private void postAllAdsDownloaded() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SlotListener slotListener : getSlotListenersCopy()) {
                    slotListener.onAllAdsDownloaded();
                }
            }
        });
    }

    /**
     * Copies let listeners add or remove listeners during a callback without a
     * ConcurrentModificationException.
     */
    private List<SlotListener> getSlotListenersCopy() {
        return new ArrayList<>(mSlotListeners);
    }

    private List<PersistentListener> getPersistentListenersCopy() {
        return new ArrayList<>(mPersistentListeners);
    }

    @Override
    public void onAppToForeground() {
        Log.debug("");

        // Coming to the foreground both refreshes content, when online, and resumes analytics
        // uploads paused on backgrounding.
        refresh();
        mAnalyticsUploader.resume();
    }

    @Override
    public void onAppToBackground() {
        Log.debug("");
        mAnalyticsUploader.pause();
    }

    /**
     * <p>Listener for slot-related events. To receive information about
     * the loading of ads, use {@link PersistentListener} instead.</p>
     *
     * @see #addSlotListener(SlotListener)
     * @see #removeSlotListener(SlotListener)
     */
    public interface SlotListener {
        /**
         * Called on the main thread when an ad is available for a slot.
         *
         * @param adFlight An object providing informaton about the ad.
         * @param adSelectorInfo adSelectorInfo string passed to {@link AdManager#pageViewDidOccur}.
         */
        void onAdAvailable(SlotAdFlight adFlight, String adSelectorInfo);

        /**
         * Called on the main thread when the slot ad manager reports that all ads are complete.
         */
        void onAllAdsDownloaded();
    }

    /**
     * <p>This is the abstract base class for all persistent listeners. Your custom
     * listeners should inherit from this class. To receive information about
     * slot-related events, use {@link SlotListener} instead.</p>
     *
     * <p>All callbacks in this abstract base class have a default, empty
     * implementation.</p>
     *
     * @see #addPersistentListener(PersistentListener)
     * @see #removePersistentListener(PersistentListener)
     */
    public static abstract class PersistentListener {

        /**
         * Called after an ad has been loaded.
         *
         * @param identifier Identifier string of the ad.
         * @param directory Directory where the ad is located.
         */
        public void onLoaded(String identifier, File directory) {
        }

        /**
         * Called when an attempt to load the ad has been started.
         *
         * @param identifier Identifier string of the ad.
         * @param directory Directory where the ad is located.
         */
        public void onLoadStarted(String identifier, File directory) {
        }

        /**
         * Called when an attempt to load the ad has been started using a local copy.
         *
         * @param identifier Identifier string of the ad.
         * @param directory Directory where the ad is located.
         */
        public void onLocalCopyStarted(String identifier, File directory) {
        }

        /**
         * Called when an attempt to load the ad has resulted in a download of a new copy.
         *
         * @param identifier Identifier string of the ad.
         * @param directory Directory where the ad is located.
         */
        public void onDownloadStarted(String identifier, File directory) {
        }

        /**
         * Called to give information about ongoing downloads of ads.
         *
         * @param identifier Identifier string of the ad.
         * @param directory Directory where the ad is located.
         * @param bytesDownloaded Number of bytes downloaded.
         * @param bytesTotal Total number of bytes to be downloaded.
         */
        public void onDownloadProgress(String identifier, File directory, long bytesDownloaded, long bytesTotal) {
        }

        /**
         * Called when loading the ad fails.
         *
         * @param identifier Identifier string of the ad.
         * @param directory Directory where the ad is located.
         */
        public void onLoadFailed(String identifier, File directory) {
        }
    }
}
