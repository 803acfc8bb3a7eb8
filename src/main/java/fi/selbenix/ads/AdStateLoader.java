/*
 * Rebuilds the ad records from the container maps that AdDiskMapper has saved, on a background
 * thread of its own. Every saved ad is marked EXISTS or DELETED depending on whether its directory
 * is still on disk, and entries that are no longer on disk are removed from the disk mapper. The
 * result goes to the completion handler on that background thread.
 */
package fi.selbenix.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class AdStateLoader {
    private final AdManager mAdManager;
    private final AdDiskMapper mAdDiskMapper;
    private final Handler mBackgroundThreadHandler;

    /**
     * Each loader starts a new HandlerThread, and loadState posts its work there.
     */
    AdStateLoader(AdManager adManager, AdDiskMapper adDiskMapper) {
        HandlerThread handlerThread = new HandlerThread("fi.selbenix.ads.AdStates");
        handlerThread.start();

        mBackgroundThreadHandler = new Handler(handlerThread.getLooper());

        mAdManager = adManager;
        mAdDiskMapper = adDiskMapper;
    }

    /**
     * The completion handler is called on the loader's background thread, not on the main thread.
     */
    void loadState(final File baseDir, final LoadCompletionHandler loadCompletionHandler) {
        Assertions.assertMainThread();

        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                Map<String, Properties> containers = mAdDiskMapper.loadContainers(baseDir);
                Map<String, Map<String, Ad>> adContainers = verifyAds(containers);

                loadCompletionHandler.loadingCompleted(adContainers);
            }
        });
    }

    /**
     * Builds the records, then checks the disk for each one. An ad with no directory stays in the
     * returned map in DELETED state and loses its saved entry.
     */
    private Map<String, Map<String, Ad>> verifyAds(Map<String, Properties> containers) {
        Assertions.assertNotMainThread();

        Map<String, Map<String, Ad>> adContainers = createAds(containers);

        for (String containerPath : adContainers.keySet()) {
            Map<String, Ad> ads = adContainers.get(containerPath);

            for (String adIdentifier : ads.keySet()) {
                Ad ad = ads.get(adIdentifier);
                File adDir = new File(ad.getContainerDir(), ad.getIdentifier());

                if (adDir.exists()) {
                    ad.setState(Ad.State.EXISTS);
                } else {
                    ad.setState(Ad.State.DELETED);
                    mAdDiskMapper.remove(ad.getIdentifier(), ad.getContainerDir());
                }

                // This check runs once per ad, so a missing container is removed from the disk
                // mapper once for each of its ads. A container without any ads is never checked
                // here.
                if (!ad.getContainerDir().exists()) {
                    mAdDiskMapper.remove(ad.getContainerDir());
                }
            }
        }

        return adContainers;
    }

    /**
     * Each container's Properties map identifiers to URL strings. An entry with a malformed URL is
     * logged and skipped, and its container can still end up with an empty map.
     */
    private Map<String, Map<String, Ad>> createAds(Map<String, Properties> containers) {
        Assertions.assertNotMainThread();

        Map<String, Map<String, Ad>> adContainers = new HashMap<>();

        for (String containerDirPath : containers.keySet()) {
            Properties adProperties = containers.get(containerDirPath);
            Map<String, Ad> ads = new HashMap<>();

            @SuppressWarnings("unchecked")
            Enumeration<String> identifiers = (Enumeration<String>) adProperties.propertyNames();

            while (identifiers.hasMoreElements()) {
                String adIdentifier = identifiers.nextElement();
                String adRemoteURLPath = adProperties.getProperty(adIdentifier);
                Ad ad;

                try {
                    ad = new Ad(adIdentifier, new URL(adRemoteURLPath), new File(containerDirPath),
                            mAdManager);
                } catch (MalformedURLException exception) {
                    Log.error(exception);
                    continue;
                }

                ads.put(adIdentifier, ad);
            }

            adContainers.put(containerDirPath, ads);
        }

        return adContainers;
    }

    interface LoadCompletionHandler {
        void loadingCompleted(Map<String, Map<String, Ad>> loadedContainers);
    }
}
