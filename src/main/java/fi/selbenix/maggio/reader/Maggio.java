/*
 * Holds the process-wide reader singleton built by configureInstance. Construction checks
 * permissions, records heap size and screen sizes, configures canvas and Issue sizing, and creates
 * the shared rule engine, loading factory, image renderer and image caches. getInstance throws
 * until configureInstance has run, and invalidateInstance drops the singleton again. Issue
 * metadata is built directly by createIssueMeta, or loaded on a single-thread file-system executor
 * by loadIssueMeta, which posts its result back to the main looper. Presentation infos pair an
 * issue view model with analytics state under random UUID keys; the reading activity receives the
 * key in its Intent and deletes the entry when destroyed.
 */
package fi.selbenix.maggio.reader;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ImageCacheManager;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderer;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.DisplayResolution;
import fi.selbenix.maggio.reader.util.UserAgent;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownloadQueue;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Maggio {

    /**
     * Intent extra key that IssueReadingActivity reads to get the analytics product tag.
     */
    public static final String ANALYTICS_PRODUCT_TAG = "ProductTag";

    public final static String MAGGIO_TOKEN_KEY = "maggio-token";
    public final static String MAGGIO_TOKEN_HEADER = "X-MAGGIO-TOKEN";

    /**
     * Intent extra key carrying the identifier returned by insertNewPresentationInfo.
     */
    public static String MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY
            = "MaggioReaderIssuePresentationIdentifier";

    // Instance object.
    private static @Nullable
    Maggio INSTANCE;

    // Dependencies.
    private AdManager mAdManager;
    private ImageCacheManager mImageCacheManager;
    private Factory mFactory;
    /**
     * The single-thread executor created in configureInstance. loadIssueMeta runs its work here,
     * and every IssueMeta built by this class receives the same executor.
     */
    private Executor mFileSystemExecutor;
    private String mUserAgent;

    // State.
    private HashMap<String, IssuePresentationInfo> mIssuePresentationInfoMap;

    // Helper objects.
    private RuleEngine mRuleEngine;
    private ImageRenderer mImageRenderer;

    /**
     * Per-presentation state: the issue view model, the product tag and the analytics wiring. The
     * identifier starts null and is assigned once by insertNewPresentationInfo.
     */
    public static class IssuePresentationInfo {

        private String mIdentifier;

        public @Nullable
        String getIdentifier() {
            return mIdentifier;
        }

        void setIdentifier(String identifier) {
            mIdentifier = identifier;
        }

        private IssueViewModel mIssue;
        private @Nullable
        String mProductTag;
        /**
         * Built by setIssue. The facade passes it to the client listener in place of whatever info
         * its caller supplied.
         */
        private AnalyticsListener.AnalyticsInfo mAnalyticsInfo;
        /**
         * Set by setAnalyticsListener. While it is null, the facade drops every event.
         */
        private AnalyticsListener mClientAnalyticsListener;
        /**
         * Created on the first getAnalyticsListener call, after which the same object is returned
         * each time.
         */
        @SuppressWarnings("FieldCanBeLocal")
        private AnalyticsListener mAnalyticsListenerFacade;

        public @Nullable
        String getProductTag() {
            return mProductTag;
        }

        void setProductTag(String productTag) {
            mProductTag = productTag;
        }

        public @Nullable
        IssueViewModel getIssue() {
            return mIssue;
        }

        /**
         * The anonymous AnalyticsInfo reads mIssue and mProductTag each time a getter is called,
         * so later changes, such as the setProductTag call in IssueReadingActivity.onCreate, are
         * seen without rebuilding it.
         */
        void setIssue(IssueViewModel issue) {
            mIssue = issue;
            mAnalyticsInfo = new AnalyticsListener.AnalyticsInfo() {
                @Override
                public String getIssueID() {
                    return mIssue.getID();
                }

                @Override
                public String getIssueTitle() {
                    return mIssue.getTitle();
                }

                @Override
                public String getProductName() {
                    return mIssue.getProductName();
                }

                @Override
                public String getProductTag() {
                    return mProductTag;
                }

                @Override
                public Date getPublishDate() {
                    return mIssue.getPublishDate();
                }
            };
        }

        /**
         * This returns the lazily created facade, never null. The facade ignores the info argument
         * and forwards mAnalyticsInfo instead. It reads mClientAnalyticsListener at event time, so
         * the client listener can be set before or after the facade is handed out.
         */
        public @Nullable
        AnalyticsListener getAnalyticsListener() {
            if (mAnalyticsListenerFacade == null) {
                mAnalyticsListenerFacade = new AnalyticsListener() {
                    @Override
                    public void onNavigatedToPage(final AnalyticsInfo analyticsInfo,
                                                  int pageNumberInIssue, String pageTitle,
                                                  String pageCategory, String pageAnalyticsID,
                                                  String gesture, String orientation) {
                        if (mClientAnalyticsListener != null) {
                            mClientAnalyticsListener.onNavigatedToPage(mAnalyticsInfo,
                                    pageNumberInIssue, pageTitle, pageCategory, pageAnalyticsID,
                                    gesture, orientation);
                        }
                    }

                    @Override
                    public void onNavigatedToThumbnailGrid(AnalyticsInfo analyticsInfo,
                                                           String gesture, String orientation) {
                        if (mClientAnalyticsListener != null) {
                            mClientAnalyticsListener.onNavigatedToThumbnailGrid(mAnalyticsInfo,
                                    gesture, orientation);
                        }
                    }

                    @Override
                    public void onRotated(AnalyticsInfo analyticsInfo, String orientation) {
                        if (mClientAnalyticsListener != null) {
                            mClientAnalyticsListener.onRotated(mAnalyticsInfo, orientation);
                        }
                    }

                    @Override
                    public void onIssueReadingActivityDestroy(AnalyticsInfo analyticsInfo) {
                        if (mClientAnalyticsListener != null) {
                            mClientAnalyticsListener.onIssueReadingActivityDestroy(mAnalyticsInfo);
                        }
                    }
                };
            }
            return mAnalyticsListenerFacade;
        }

        void setAnalyticsListener(AnalyticsListener analyticsListener) {
            mClientAnalyticsListener = analyticsListener;
        }
    }

    /**
     * Must run on the main thread. It throws without a context or without the INTERNET and
     * ACCESS_NETWORK_STATE permissions. Device sizing is configured first, and the rule engine
     * must exist before the factory and renderer that take it. Analytics are sent last through the
     * ad manager.
     */
    private Maggio(AdManager adManager, Executor fileSystemExecutor, Display display, Application context) {

        System.out.println("Maggio version 62");
        Assertions.assertMainThread();

        // Verify dependencies.
        if (context == null) {
            throw new IllegalArgumentException("A reference to the application context is required.");
        }

        // Verify permissions.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Maggio requires permission 'android.permission.INTERNET'.");
        }

        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Maggio requires permission 'android.permission.ACCESS_NETWORK_STATE'.");
        }

        // Determine device information and cache for later.
        // MB of memory available to this application on the default heap on this device.
        int defaultMemoryMB = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);

        // Portrait and landscape screen sizes of this device.
        DisplayResolution resolution = new DisplayResolution(display, context);
        // The heap limit is truncated to whole MB, e.g. 201326592 bytes gives 192. Anything under
        // 256 makes setDeviceInfo's first argument true for the canvas.
        int portraitScreenWidth = resolution.portraitScreenWidth;
        int portraitScreenHeight = resolution.portraitScreenHeight;
        int landscapeScreenWidth = resolution.landscapeScreenWidth;
        int landscapeScreenHeight = resolution.landscapeScreenHeight;

        // Configure.
        MaggioGlobals.CANVAS.setDeviceInfo(defaultMemoryMB < 256, resolution);
        Issue.configure(portraitScreenWidth, portraitScreenHeight, landscapeScreenWidth, landscapeScreenHeight);

        mAdManager = adManager;
        mAdManager.setUsesSlotAds();

        mFileSystemExecutor = fileSystemExecutor;


        // Initialize image caches.
        initImageCaches();

        // Initialize helper objects.
        mRuleEngine = new RuleEngine();

        // One download queue is created per Maggio instance and handed to the factory.
        URLDownloadQueue downloadQueue = new URLDownloadQueue("fi.selbenix.Maggio.downloadQueue");
        mFactory = new Factory(mRuleEngine, mAdManager, downloadQueue, fileSystemExecutor);

        mImageRenderer = new ImageRenderer(mRuleEngine);

        // Initialize state .
        mIssuePresentationInfoMap = new HashMap<>();
        // Initialize the user agent.
        mUserAgent = UserAgent.getUserAgent(context);

        // Send analytics.
        JSONObject analytics = new JSONObject();
        // A JSON failure is only logged, so construction still completes and the instance remains
        // usable.
        try {
            analytics.put("portraitWidth", portraitScreenWidth);
            analytics.put("portraitHeight", portraitScreenHeight);
            analytics.put("landscapeWidth", landscapeScreenWidth);
            analytics.put("landscapeHeight", landscapeScreenHeight);
            analytics.put("osSDK", Build.VERSION.SDK_INT);
            analytics.put("osVersion", Build.VERSION.RELEASE);
            analytics.put("deviceModel", Build.MODEL);
            analytics.put("deviceManufacturer", Build.MANUFACTURER);
            analytics.put("maxHeap", defaultMemoryMB);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Density is truncated to an int, e.g. 2.625 becomes 2 and 1.5 becomes 1.
            analytics.put("logicalDensity", (int) metrics.density);
            analytics.put("screenDPI", metrics.densityDpi);
            // MemoryInfo.totalMem exists only from API 16, so older devices send no ram value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Application.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                long totalRAM = memoryInfo.totalMem;
                // Two divisions convert bytes to MB, e.g. 3221225472 bytes gives 3072.
                totalRAM /= 1024L;
                totalRAM /= 1024L;
                analytics.put("ram", (int) totalRAM);
            }

            mAdManager.addUsageAnalyticsEvent(new JSONArray().put("maggio").put("screeninfo"), analytics);
        } catch (JSONException e) {
            Log.error("Couldn't create analytics JSON.", e);
        }
    }

    /**
     * Throws before configureInstance has run and after invalidateInstance.
     */
    public static Maggio getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("Instance not configured");
        }

        return INSTANCE;
    }

    public static boolean isInstanceConfigured() {
        return (INSTANCE != null);
    }

    /**
     * A second call throws unless invalidateInstance ran first. Each successful call creates a new
     * single-thread executor for file-system work.
     */
    public static void configureInstance(AdManager adManager, Display defaultDisplay, Application context) {
        if (INSTANCE != null) {
            throw new IllegalStateException("Instance already configured");
        }

        Executor fileSystemExecutor = Executors.newSingleThreadExecutor();
        INSTANCE = new Maggio(adManager, fileSystemExecutor, defaultDisplay, context);
    }

    /**
     * After this, getInstance throws and isInstanceConfigured returns false until
     * configureInstance runs again.
     */
    public static void invalidateInstance() {
        INSTANCE = null;
    }

    /**
     * Rejects a null or empty issue ID and a null path. It builds an IssueMeta wired to this
     * instance's dependencies and, unlike loadIssueMeta, does not call loadMetadata.
     */
    public IssueMeta createIssueMeta(final String issueID, final File basePath) {
        if (issueID == null || issueID.length() == 0) {
            throw new IllegalArgumentException("IssueID must not be null or empty");
        }

        if (basePath == null) {
            throw new IllegalArgumentException("basePath must not be null");
        }
        return new IssueMeta(issueID, basePath, mAdManager, mFactory, mFileSystemExecutor, mUserAgent);
    }

    /**
     * Builds the IssueMeta and calls loadMetadata on the file-system executor, then posts the
     * outcome to the main looper so the listener runs on the main thread. A null return from
     * loadMetadata means success. Otherwise the meta is cancelled, marked for deletion and
     * invalidated, in that order, before the failure callback receives the error.
     */
    public void loadIssueMeta(final @NonNull String issueID,
                              final @NonNull File issuePath,
                              final @NonNull IssueMetaAdditionListener listener) {

        mFileSystemExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        final IssueMeta issueMeta =
                                new IssueMeta(issueID, issuePath, mAdManager, mFactory,
                                        mFileSystemExecutor, mUserAgent);
                        final Exception error = issueMeta.loadMetadata();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Assertions.assertMainThread();
                                if (error == null) {
                                    listener.onLoadedIssueMeta(Maggio.this, issueMeta, issuePath);
                                } else {
                                    issueMeta.cancel();
                                    issueMeta.willBeDeleted();
                                    issueMeta.invalidate();
                                    listener.onFailedLoadingIssueMeta(Maggio.this, issueID,
                                            issuePath, error);
                                }
                            }
                        });
                    }
                });
    }

    public RuleEngine getRuleEngine() {
        return mRuleEngine;
    }

    public ImageRenderer getImageRenderer() {
        return mImageRenderer;
    }

    public ImageCache getImageCache(int cacheId) {
        return mImageCacheManager.getCache(cacheId);
    }

    public ImageCacheManager getImageCacheManager() {
        return mImageCacheManager;
    }

    public AdManager getAdManager() {
        return mAdManager;
    }

    /**
     * Rejects an info without an issue or one that already has an identifier, so an info is
     * registered at most once. A random UUID becomes both the map key and the value returned for
     * the Intent extra.
     */
    String insertNewPresentationInfo(IssuePresentationInfo info) {
        if (info.getIssue() == null) {
            throw new IllegalArgumentException("Presentation info doesn't have issue");
        }

        if (info.getIdentifier() != null) {
            throw new IllegalArgumentException("Presentation info already has identifier");
        }

        String identifier = UUID.randomUUID().toString();
        info.setIdentifier(identifier);

        mIssuePresentationInfoMap.put(identifier, info);

        return identifier;
    }

    /**
     * Removing an unknown or null identifier leaves the map unchanged.
     */
    void deletePresentationInfo(String identifier) {
        mIssuePresentationInfoMap.remove(identifier);
    }

    /**
     * An unknown identifier is logged at error level and null is returned, so callers must check
     * the result.
     */
    public @Nullable
    IssuePresentationInfo getPresentationInfo(String identifier) {
        IssuePresentationInfo info = mIssuePresentationInfoMap.get(identifier);
        if (info == null) {
            Log.error("No IssuePresentationInfo for identifier '" + identifier + "'.");
        }

        return info;
    }

    /**
     * Creates a manager for two caches and sets up IDs 1 and 2, which getImageCache then looks up
     * by ID.
     */
    private void initImageCaches() {
        // Content image caches.
        mImageCacheManager = new ImageCacheManager(2);
        mImageCacheManager.setUpCache(1, 0.5f);
        mImageCacheManager.setUpCache(2, 0.3f);
    }

    /**
     * loadIssueMeta delivers these callbacks on the main thread, calling one of the two per load
     * once loadMetadata returns.
     */
    public interface IssueMetaAdditionListener {
        void onLoadedIssueMeta(Maggio maggio, IssueMeta issueMeta, File localPath);
        void onFailedLoadingIssueMeta(Maggio maggio, String issueID, File localPath, Exception error);
    }
}
