/*
 * Loads ads into container directories and deletes them again, keeping each ad's state in AdStates
 * and reporting progress through AdManager's post callbacks. A requested ad is reused when it is
 * already on disk in that container. Otherwise it is copied from another ad with the same URL, or
 * downloaded as a zip through the download queue, unzipped and moved into place. State changes
 * happen on the main thread, while copies, unzips and directory deletions run one after another on
 * a private background HandlerThread, whose results are posted back to the main thread. A copy
 * whose source is still downloading is queued and retried after the next copy, download or unzip
 * finishes.
 */
package fi.selbenix.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;
import fi.selbenix.richiekit.Unzip;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class AdOperations {
    private final AdManager mAdManager;
    /**
     * Runs on its own HandlerThread, so every posted copy, unzip and delete runs in posting order,
     * one at a time.
     */
    private final Handler mBackgroundThreadHandler;
    private final AdStates mAdStates;
    private final URLDownloadQueue mDownloadQueue;
    /**
     * Background results are posted back through this handler because the AdStates methods they
     * call assert the main thread.
     */
    private final Handler mMainThreadHandler;
    /**
     * Ads whose copy waits for a source that was still DOWNLOADING. checkForDeferredAds takes them
     * one at a time from the front and reruns loadAd for each.
     */
    private final List<Ad> mDeferredCopyAds = new ArrayList<>();
    /**
     * Container whose files a background copy is reading. It is written on both threads, and
     * waitUntilContainerIsFree polls it.
     */
    private volatile File mBlockingContainerDir;

    AdOperations(AdManager adManager, AdStates adStates, URLDownloadQueue downloadQueue) {
        mAdManager = adManager;

        HandlerThread handlerThread = new HandlerThread("fi.selbenix.ads.adoperations");
        handlerThread.start();

        mBackgroundThreadHandler = new Handler(handlerThread.getLooper());
        // Process.setThreadPriority changes the calling thread, so it has to run inside the
        // background thread. Posting it first makes it run before any later task.
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            }
        });

        mAdStates = adStates;
        mDownloadQueue = downloadQueue;

        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the ad only when it is recorded, in EXISTS state and its directory is present. A
     * recorded EXISTS ad whose directory is gone makes all records get verified again, and the
     * caller still gets null.
     */
    Ad getAd(String adIdentifier, File container) {
        Assertions.assertMainThread();

        Ad ad = mAdStates.getAd(adIdentifier, container);

        if (ad == null) {
            Log.debug("Ad does not exist.");

            return null;
        }

        if (ad.getState() != Ad.State.EXISTS) {
            Log.debug("Ad does not exist on disk yet or has been deleted.");

            return null;
        }

        if (!ad.getDir().exists()) {
            verifyAllAds();

            return null;
        }

        return ad;
    }

    /**
     * Picks one path per request: copy from another ad with the same URL, keep an ad that is
     * present or in progress, or download. Each path ends, now or later, in a loaded or failed
     * callback through AdManager.
     */
    void loadAd(String adIdentifier, URL adRemoteURL, long adByteSize, File container) {
        Assertions.assertMainThread();

        Log.debug("Requesting load for ad '" + adIdentifier + "', url '" + adRemoteURL + "', " +
                "containerDir '" + container.getAbsolutePath() + "'.");

        // The ad being requested is excluded, so this only finds other ads with this URL that are
        // on disk or on their way there.
        Ad existingAd = mAdStates.getExistingAdWithUrlIgnoringDetails(adRemoteURL, adIdentifier,
                container);
        Ad newAd;

        if (existingAd != null) {
            // The new record is added to AdStates before the copy starts. When the source is still
            // downloading, the later rerun of loadAd finds the same source again and creates a
            // fresh record.
            newAd = createNewAd(adIdentifier, adRemoteURL, adByteSize, container);

            if (existingAd.getState() == Ad.State.DOWNLOADING) {
                Log.debug("Ad is still downloading, deferring copy.");

                mDeferredCopyAds.add(newAd);
            } else {
                copyExistingAd(existingAd, newAd);
            }

            // The copy path does not post postOnLoadStarted. copyExistingAd posts
            // postOnLocalCopyStarted instead.
            return;
        }

        newAd = mAdStates.getAd(adIdentifier, container);

        if (newAd == null) {
            newAd = createNewAd(adIdentifier, adRemoteURL, adByteSize, container);
        } else if (!newAd.getRemoteURL().equals(adRemoteURL)) {
            Log.debug("URL for ad '" + adIdentifier + "' has changed, deleting and " +
                    "re-downloading.");

            performDeleteAd(adIdentifier, container);
            newAd = createNewAd(adIdentifier, adRemoteURL, adByteSize, container);
        }

        mAdManager.postOnLoadStarted(newAd.getIdentifier(), newAd.getContainerDir());

        // When the ad is present or on its way, no download starts. Any state other than EXISTS
        // means a download or copy is running, and that work will post the result.
        if (newAd.isOrWillBeAvailableOnDisk()) {
            if (newAd.getState() != Ad.State.EXISTS) {
                Log.debug("Ad is already downloading or copying.");

                return;
            }

            // EXISTS with a directory on disk is reported as loaded at once. Without the
            // directory, records are verified again and the code falls through to a fresh
            // download.
            if (newAd.getDir().exists()) {
                mAdManager.postOnLoaded(newAd.getIdentifier(), newAd.getContainerDir());

                return;
            } else {
                verifyAllAds();
            }
        }

        downloadAd(newAd);
    }

    /**
     * Adds the ad to AdStates in memory only. Per AdStates.add, it is written to the disk map once
     * its state becomes EXISTS.
     */
    private Ad createNewAd(String adIdentifier, URL adRemoteURL, long adByteSize, File container) {
        Ad newAd = new Ad(adIdentifier, adRemoteURL, container, mAdManager);

        newAd.setByteSize(adByteSize);
        mAdStates.add(newAd);

        return newAd;
    }

    void deleteAd(final String adIdentifier, final File container) {
        Assertions.assertMainThread();

        performDeleteAd(adIdentifier, container);
    }

    /**
     * removeContainer asserts the main thread, so the wait for a running copy out of this
     * container also happens on the caller's thread.
     */
    void deleteContainer(final File container) {
        waitUntilContainerIsFree(container);
        mAdStates.removeContainer(container);
    }

    /**
     * Polls every 100 ms until the background copy clears mBlockingContainerDir or moves on to
     * another container. An interrupt is logged and the polling goes on.
     */
    private void waitUntilContainerIsFree(File container) {
        while (mBlockingContainerDir != null && mBlockingContainerDir.equals(container)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException exception) {
                Log.error(exception);
            }
        }
    }

    /**
     * Gives true only for DOWNLOADING or COPYING. An unknown ad gives a null state and therefore
     * false.
     */
    boolean isLoadingAd(String adIdentifier, File containerDir) {
        Ad.State state = mAdStates.getState(adIdentifier, containerDir);

        boolean adExists  = state != null;
        boolean adIsLoading = state == Ad.State.DOWNLOADING || state == Ad.State.COPYING;

        return adExists && adIsLoading;
    }

    private void copyExistingAd(final Ad existingAd, final Ad newAd) {
        // Set before the task is posted, so deleteContainer already waits while the copy is still
        // queued behind other background work.
        mBlockingContainerDir = existingAd.getContainerDir();

        Log.debug("Copying ad '" + existingAd.getIdentifier() + "' to '" +
                newAd.getIdentifier() + "'...");

        mAdStates.setState(Ad.State.COPYING, newAd.getIdentifier(), newAd.getContainerDir());
        mAdManager.postOnLocalCopyStarted(newAd.getIdentifier(), newAd.getContainerDir());

        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mBlockingContainerDir = existingAd.getContainerDir();
                final boolean copiedSuccessfully = performAdCopy(existingAd, newAd);
                // Cleared as soon as the files are copied, before the result reaches the main
                // thread, so a waiting deleteContainer can go on.
                mBlockingContainerDir = null;

                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the target ad was removed or replaced during the copy, its result is
                        // dropped and only the deferred queue moves on.
                        if (adHasBeenDeleted(newAd)) {
                            checkForDeferredAds();
                        } else {
                            if (copiedSuccessfully) {
                                mAdStates.setState(Ad.State.EXISTS, newAd.getIdentifier(),
                                        newAd.getContainerDir());
                                mAdManager.postOnLoaded(newAd.getIdentifier(),
                                        newAd.getContainerDir());
                            } else {
                                Log.error("Local copy failed for ad '" + newAd + "'.");
                                // A failed copy keeps the record and resets it to NEW, while a
                                // failed download or unzip removes the record.
                                mAdStates.setState(Ad.State.NEW, newAd.getIdentifier(),
                                        newAd.getContainerDir());
                                mAdManager.postOnLoadFailed(newAd.getIdentifier(),
                                        newAd.getContainerDir());
                            }

                            checkForDeferredAds();
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on the background thread. A partly copied target directory is deleted, so a failed copy
     * leaves no half-filled ad directory behind.
     */
    private boolean performAdCopy(Ad existingAd, Ad newAd) {
        Assertions.assertNotMainThread();

        boolean copiedSuccessfully = true;

        if (!Helpers.copyDirectory(existingAd.getDir(), newAd.getDir())) {
            Log.error("Error while copying '" + existingAd.getDir().getPath() +
                    "' to '" + newAd.getDir().getPath() + "', deleting target.");

            if (!Helpers.deleteDirectory(newAd.getDir())) {
                Log.error("Could not delete '" + newAd.getDir().getPath() + "'.");
            }

            copiedSuccessfully = false;
        }

        return copiedSuccessfully;
    }

    private void downloadAd(final Ad ad) {
        // DOWNLOADING is set before queuing, so loadAd and isLoadingAd treat the ad as in progress
        // from this point on.
        mAdStates.setState(Ad.State.DOWNLOADING, ad.getIdentifier(), ad.getContainerDir());

        File tempDir = ad.getTempDir();
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            Log.error("Could not create temp directory: " + tempDir.getAbsolutePath());
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
        } else {
            // The zip goes into the ad's temp directory, named after the identifier, for example
            // ad1.zip.
            File destinationFile = new File(ad.getTempDir(),
                    ad.getIdentifier() + ".zip");
            final URLDownload download = new URLDownload(ad.getRemoteURL(), destinationFile);

            download.setListener(new URLDownload.Listener() {
                // Makes sure the completion is handled only once per download, even if the
                // listener reports completion more than once.
                private boolean mDownloadCompleted = false;

                @Override
                public void onStart(URLDownload download) {
                    onAdDownloadStart(download, ad);
                }

                @Override
                public void onCompletion(URLDownload download, boolean succeeded, Exception exception) {
                    if (!mDownloadCompleted) {
                        mDownloadCompleted = true;

                        onAdDownloadCompletion(download, succeeded, ad);
                    }
                }

                @Override
                public void onDownloadProgress(URLDownload download) {
                    onAdDownloadProgress(download, ad);
                }
            });

            mDownloadQueue.queueDownload(download);
        }
    }

    /**
     * A download whose ad was deleted or replaced before it started is cancelled and reported as
     * failed.
     */
    private void onAdDownloadStart(URLDownload download, Ad ad) {
        Assertions.assertMainThread();

        if (cancelDownloadIfNeeded(download, ad)) {
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
        } else {
            mAdManager.postOnDownloadStarted(ad.getIdentifier(), ad.getContainerDir());
        }
    }

    /**
     * The download counts as failed if the transfer failed, the status is not 200 or 206, the size
     * is wrong or the ad was deleted meanwhile. A failure also moves the deferred queue on.
     */
    private void onAdDownloadCompletion(URLDownload download, boolean succeeded, Ad ad) {
        Assertions.assertMainThread();

        boolean adDeleted = adHasBeenDeleted(ad);
        if (adDeleted) {
            Log.debug("Ad no longer exists.");

            download.getDestinationFile().delete();
        }

        // A byte size of 0 or less accepts any length. With a byte size of 5000, receiving 4999
        // bytes fails the load.
        boolean adSizeMatches = ad.getByteSize() <= 0 ||
                download.getReceivedTotalLength() == ad.getByteSize();
        boolean okHTTPStatusCode = download.getHttpStatusCode() == 200 ||
                download.getHttpStatusCode() == 206;

        if (!succeeded || !okHTTPStatusCode || !adSizeMatches || adDeleted) {
            Log.error("Download from URL '" + download.getURL() + "' failed for ad '" + ad + "'.");
            Ad storedAd = mAdStates.getAd(ad.getIdentifier(), ad.getContainerDir());
            // The record is removed only if it still has this download's URL. A record that loadAd
            // has meanwhile replaced with another URL is left alone.
            if (storedAd == null || storedAd.getRemoteURL().equals(ad.getRemoteURL())) {
                mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
            }
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            checkForDeferredAds();
        } else {
            adDownloaded(ad, download);
        }
    }

    /**
     * Every progress event first checks for deletion, cancelling the download and posting a
     * failure if needed.
     */
    private void onAdDownloadProgress(URLDownload download, Ad ad) {
        Assertions.assertMainThread();

        if (cancelDownloadIfNeeded(download, ad)) {
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
        } else {
            // The total comes from the ad's byte size, then from the download's reported length,
            // and is otherwise -1. For example, sizes 0 and 8000 report 8000, while 0 and 0 report
            // -1.
            long expectedTotalContentLength = ad.getByteSize();

            if (expectedTotalContentLength <= 0) {
                expectedTotalContentLength = download.getExpectedTotalContentLength();
            }

            if (expectedTotalContentLength <= 0) {
                expectedTotalContentLength = -1; // Unknown progress.
            }

            mAdManager.postOnDownloadProgress(ad.getIdentifier(), ad.getContainerDir(),
                    download.getReceivedTotalLength(), expectedTotalContentLength);
        }
    }

    /**
     * Returns true after cancelling the download because its ad is gone, and the caller then posts
     * a failure.
     */
    private boolean cancelDownloadIfNeeded(URLDownload download, Ad ad) {
        if (adHasBeenDeleted(ad)) {
            Log.debug("Ad no longer exists.");

            download.cancel();

            return true;
        }

        return false;
    }

    /**
     * An ad counts as deleted if it is gone from the map, in DELETED state, or replaced by an ad
     * with another URL.
     */
    private boolean adHasBeenDeleted(Ad ad) {
        Ad downloadingAd = mAdStates.getAd(ad.getIdentifier(), ad.getContainerDir());
        return downloadingAd == null || downloadingAd.getState() == Ad.State.DELETED ||
                !downloadingAd.getRemoteURL().equals(ad.getRemoteURL());
    }

    /**
     * The unzip runs on the background thread and its result is applied on the main thread. The ad
     * stays DOWNLOADING until then.
     */
    private void adDownloaded(final Ad ad, final URLDownload download) {
        Log.debug("Downloaded file with length: " + download.getReceivedTotalLength());

        // Move unzip to other thread so we don't execute everything on main thread.
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean unzippedSuccessfully = unzipAd(download.getDestinationFile(), ad);

                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (unzippedSuccessfully) {
                            mAdStates.setState(Ad.State.EXISTS, ad.getIdentifier(),
                                    ad.getContainerDir());
                            mAdManager.postOnLoaded(ad.getIdentifier(), ad.getContainerDir());
                        } else {
                            Log.error("Unzip failed for ad '" + ad + "'.");
                            mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
                            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
                        }

                        checkForDeferredAds();
                    }
                });
            }
        });
    }

    /**
     * Takes only one deferred ad per call. Because every copy, download and unzip result calls
     * this method, the deferred ads are worked through one after another.
     */
    private void checkForDeferredAds() {
        if (mDeferredCopyAds.size() != 0) {
            Log.debug("Deferred ads exist.");

            Ad ad = mDeferredCopyAds.remove(0);
            loadAd(ad);
        }
    }

    /**
     * Reruns the whole loadAd with the stored details, so a deferred ad is judged again against
     * the states as they are now.
     */
    private void loadAd(Ad ad) {
        loadAd(ad.getIdentifier(), ad.getRemoteURL(), ad.getByteSize(), ad.getContainerDir());
    }

    /**
     * Runs on the background thread. It extracts into the temp directory, deletes the zip and
     * copies MRAID, then replaces any old ad directory in the container by renaming the extracted
     * one. It returns false only when extracting or renaming fails.
     */
    private boolean unzipAd(File zipFile, Ad ad) {
        Assertions.assertNotMainThread();

        File destinationDir = new File(ad.getTempDir(), ad.getIdentifier());
        Unzip unzipper = new Unzip();

        if (!unzipper.extract(zipFile, destinationDir)) {
            Log.error("Unzipping of ad failed: " + zipFile);

            return false;
        }

        // Remove the zip file once successfully extracted.
        if (!zipFile.delete()) {
            Log.error("Could not delete file: " + zipFile.getName());
        }

        // A failed MRAID copy is only logged, and the unzip still counts as successful.
        if (!mAdManager.copyMraid(ad.getIdentifier(), ad.getTempDir())) {
            Log.error("Could not copy MRAID to " + ad.getTempDir().getPath());
        }

        // Old contents are deleted first, and a directory that cannot be deleted only gets a
        // logged error before the rename is tried.
        File adDirAfterUnzip = new File(ad.getContainerDir(), ad.getIdentifier());

        if (adDirAfterUnzip.exists()) {
            Log.debug("Ad directory already exists, deleting.");

            if (!Helpers.deleteDirectory(adDirAfterUnzip)) {
                Log.error("Could not delete directory: " + adDirAfterUnzip.getName());
            }
        }

        if (!adDirAfterUnzip.getParentFile().exists()) {
            Log.debug("trying to rename to dir where parent dir does not exist, " +
                    "creating: " + adDirAfterUnzip.getParentFile());

            adDirAfterUnzip.getParentFile().mkdirs();
        }

        // Move to final ad container folder.
        boolean renamed = destinationDir.renameTo(adDirAfterUnzip);

        if (!renamed) {
            Log.error("Could not move ad from temp to container, failed to rename " +
                    "directory: " + destinationDir  + " to: " + adDirAfterUnzip);
            return false;
        }

        return true;
    }

    /**
     * The record is marked DELETED at once, so a running download or copy sees adHasBeenDeleted.
     * The directory is deleted later on the background thread, after any copy or unzip queued
     * before it.
     */
    private void performDeleteAd(final String adIdentifier, final File container) {
        Log.debug("Deleting ad '" + adIdentifier + "' from container: " + container.getPath());

        mAdStates.removeAd(adIdentifier, container);

        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                File adDir = new File(container, adIdentifier);

                if (!adDir.exists()) {
                    Log.warn("No ad with identifier '" + adIdentifier + "' found in container: " +
                            container.getPath());
                } else {
                    if (Helpers.deleteDirectory(adDir)) {
                        Log.debug("Ad '" + adIdentifier + "' deleted.");
                    } else {
                        Log.error("Could not delete " + adDir.getPath());
                    }
                }
            }
        });
    }

    /**
     * Asks AdStates to drop records whose container is gone and EXISTS ads whose directory or
     * local index is missing.
     */
    private void verifyAllAds() {
        Log.error("Ad state mismatch! Verifying all ad states. This has likely happened " +
                "because a container directory has been deleted without calling deleteContainer().");
        mAdStates.verifyAllAds();
    }
}
