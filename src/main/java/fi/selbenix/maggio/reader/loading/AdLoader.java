/*
 * Loads a batch of ads into one container directory through an AdManager, and reports per-ad
 * results, combined byte progress and one finished call to a Listener. The expected order is
 * prepareForLoadingAds, then queueAd for each ad, setListener, and startLoading on the main
 * thread. Each queued ad has an AdState in a map keyed by identifier. AdManager events for that
 * directory and a queued identifier move its state from UNKNOWN through copying or downloading to
 * LOADED or FAILED. Completion is reported once every ad has reached one of those last two states.
 */
package fi.selbenix.maggio.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

public class AdLoader {


    /**
     * Mutable record of one queued ad; expected size zero or less means the size is not known yet.
     */
    public static class AdState {
        private String mIdentifier;
        private URL mPackageURL;
        private long mExpectedSize;
        private long mDownloadedBytes;
        private State mState;

        public enum State {
            UNKNOWN,
            LOCAL_COPYING,
            WAITING_DOWNLOAD_START,
            DOWNLOADING,
            LOADED,
            FAILED
        }

        @Override
        public String toString() {
            // The hex part is the identity-based hash from Object, which tells apart records with
            // the same identifier.
            return "AdInfo@"
                    + Integer.toHexString(super.hashCode())
                    + "{ identifier='" + mIdentifier + "', url='" + mPackageURL + "', size=" + mExpectedSize
                    + ", state=" + mState + " }";
        }

        public String getIdentifier() {
            return mIdentifier;
        }

        public void setIdentifier(String identifier) {
            mIdentifier = identifier;
        }

        public URL getPackageURL() {
            return mPackageURL;
        }

        public void setPackageURL(URL packageURL) {
            mPackageURL = packageURL;
        }

        public long getExpectedSize() {
            return mExpectedSize;
        }

        public void setExpectedSize(long expectedSize) {
            mExpectedSize = expectedSize;
        }

        public long getDownloadedBytes() {
            return mDownloadedBytes;
        }

        public void setDownloadedBytes(long downloadedBytes) {
            mDownloadedBytes = downloadedBytes;
        }

        public State getState() {
            return mState;
        }

        public void setState(State state) {
            mState = state;
        }
    }

    public interface Listener {
        void onFinished(AdLoader loader, boolean hasErrors);
        void onAdLoaded(AdLoader loader, String ad);
        void onAdLoadFailed(AdLoader loader, String ad);
        void onDownloadProgress(AdLoader loader, long downloaded, long expectedTotal);
    }

    private AdManager mAdManager;
    private AdManager.PersistentListener mPersistentListener;

    private File mContainerDir;
    /**
     * Stays null until prepareForLoadingAds, which is why queueAd demands that call first; since
     * preparing twice throws, a loader handles one batch.
     */
    private HashMap<String, AdState> mAdStates;
    /**
     * Set by startLoading and cleared by cancel; queueAd is refused while it is set.
     */
    private boolean mIsLoading;
    private boolean mCancelled;
    /**
     * Cleared by cancel, which turns every post method into a no-op afterwards.
     */
    private Listener mListener;

    public AdLoader(AdManager adManager) {
        mAdManager = adManager;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The directory is compared with equals against the directory of each AdManager event, so
     * later events must carry an equal File.
     */
    public void prepareForLoadingAds(File containerDir) {
        if (containerDir == null) {
            throw new IllegalArgumentException("containerDir must not be null");
        }
        if (!containerDir.exists()) {
            throw new IllegalArgumentException("containerDir must exist");
        }
        if (mIsLoading) {
            throw new IllegalStateException("Is already loading");
        }
        if (mAdStates != null) {
            throw new IllegalStateException("Loading already prepared");
        }
        mContainerDir = containerDir;
        mAdStates = new HashMap<String, AdState>();
    }


    /**
     * A duplicate identifier throws instead of replacing the earlier entry. The size may be zero
     * or less, and onDownloadProgress fills it in from the first positive total it reports.
     */
    public void queueAd(String identifier, URL packageURL, long size) {
        if (mIsLoading) {
            throw new IllegalStateException("Is already loading, can't add ads");
        }
        if (mAdStates == null) {
            throw new IllegalStateException("Prepare must be called first");
        }
        if (mAdStates.get(identifier) != null) {
            throw new IllegalStateException("Already queued ad with identifier");
        }
        AdState adState = new AdState();
        adState.setIdentifier(identifier);
        adState.setPackageURL(packageURL);
        adState.setDownloadedBytes(0);
        adState.setExpectedSize(size);
        adState.setState(AdState.State.UNKNOWN);
        mAdStates.put(identifier, adState);
    }

    public void startLoading() {
        Assertions.assertMainThread();
        if (mIsLoading) {
            throw new IllegalStateException("Is already loading");
        }
        if (mListener == null) {
            throw new IllegalStateException("Listener must not be null");
        }
        // Set before any loadAd call, so queueAd is refused from here on.
        mIsLoading = true;

        mPersistentListener = new AdManager.PersistentListener() {

            @Override
            public void onLoaded(String identifier, File containerDir) {
                // Events for another directory or an identifier not queued here are ignored; the
                // same filter guards every callback below.
                if (mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null) {
                    Log.info("onLoaded " + identifier);
                    AdState adState = mAdStates.get(identifier);
                    adState.setState(AdState.State.LOADED);
                    // For an ad with expected size 500 this sets downloaded to 500, so a finished
                    // ad counts as complete even if the last progress event reported fewer bytes.
                    if (adState.getExpectedSize() > 0) {
                        adState.setDownloadedBytes(adState.getExpectedSize());
                    }
                    postOnAdLoaded(identifier);
                    checkForCompletion();
                }
            }

            @Override
            public void onLoadFailed(String identifier, File containerDir) {
                if (mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null) {
                    Log.warn("onLoadFailed " + identifier);
                    mAdStates.get(identifier).setState(AdState.State.FAILED);
                    postOnAdLoadFailed(identifier);
                    checkForCompletion();
                }
            }

            @Override
            public void onLoadStarted(String identifier, File containerDir) {
                if (mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null) {
                    AdState adState = mAdStates.get(identifier);
                    Log.info("onLoadStarted " + identifier + ", expected size " + (adState.getExpectedSize() / 1024) + " kB");
                    adState.setState(AdState.State.WAITING_DOWNLOAD_START);
                }
            }

            @Override
            public void onLocalCopyStarted(String identifier, File containerDir) {
                if (mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null) {
                    Log.debug("onLocalCopyStarted " + identifier);
                    mAdStates.get(identifier).setState(AdState.State.LOCAL_COPYING);
                }
            }

            @Override
            public void onDownloadStarted(String identifier, File containerDir) {
                if (mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null) {
                    Log.debug("onDownloadStarted " + identifier);
                    mAdStates.get(identifier).setState(AdState.State.DOWNLOADING);
                }
            }

            @Override
            public void onDownloadProgress(String identifier, File containerDir, long downloadedBytes, long expectedTotalBytes) {
                if (mContainerDir.equals(containerDir) && mAdStates.get(identifier) != null) {
                    Log.debug("onDownloadProgress " + identifier + ": " + downloadedBytes + "/" + expectedTotalBytes);
                    AdState adState = mAdStates.get(identifier);
                    adState.setDownloadedBytes(downloadedBytes);
                    // A size passed to queueAd wins; the reported total is used only when none was
                    // known. Example: queued with 0, reported 0/800, the ad's expected size
                    // becomes 800.
                    if (expectedTotalBytes > 0 && adState.getExpectedSize() <= 0) {
                        adState.setExpectedSize(expectedTotalBytes);
                    }
                    // Progress is held back while any ad is still UNKNOWN, because such ads add
                    // nothing to the total yet.
                    postOnDownloadProgressIfAllAdStatesAreKnown();
                }
            }
        };
        // Registered before the loadAd calls below, so events the AdManager raises during those
        // calls are caught.
        mAdManager.addPersistentListener(mPersistentListener);

        for (AdState adState : mAdStates.values()) {
            // loadAd takes the size as an int, so a larger size is only logged here.
            if (adState.getExpectedSize() > Integer.MAX_VALUE) {
                Log.error("Ad size is larger than Integer.MAX_VALUE, ad '" + adState + "'.");
            }
            // Ads already present in the directory are marked LOADED without a download; their
            // downloaded bytes stay at their queued value.
            if (mAdManager.hasLoadedAd(adState.getIdentifier(), mContainerDir)) {
                adState.setState(AdState.State.LOADED);
                postOnAdLoaded(adState.getIdentifier());
            }
            else {
                mAdManager.loadAd(adState.getIdentifier(), adState.getPackageURL(), (int) adState.getExpectedSize(), mContainerDir);
            }
        }

        // Covers batches with nothing left to fetch: an empty queue, or one where every ad was
        // already loaded, reaches onFinished before startLoading returns.
        checkForCompletion();
    }

    public void cancel() {
        Assertions.assertMainThread();
        mIsLoading = false;
        mCancelled = true;
        mListener = null;
        // The listener is removed before deleting, so events from the deletes are not processed
        // here.
        mAdManager.removePersistentListener(mPersistentListener);
        mPersistentListener = null;

        for (AdState adState : mAdStates.values()) {
            // Only ads still being loaded are deleted; ads already loaded stay in the container
            // directory.
            if (mAdManager.isLoadingAd(adState.getIdentifier(), mContainerDir)) {
                mAdManager.deleteAd(adState.getIdentifier(), mContainerDir);
            }
        }
    }

    /**
     * With no queued ads the loop does not run and the result is true.
     */
    private boolean isAllDone() {
        for (AdState adState : mAdStates.values()) {
            if (adState.getState() == AdState.State.LOADED || adState.getState() == AdState.State.FAILED) {
                continue;
            }
            return false;
        }
        return true;
    }

    private void checkForCompletion() {
        if (isAllDone()) {
            // A final progress call comes before onFinished, so listeners see the last totals
            // first.
            postOnDownloadProgress();
            postOnFinished();
        }
    }

    private void postOnFinished() {
        // hasErrors is true if at least one ad ended FAILED, even when others loaded.
        boolean hasFailed = false;
        for (AdState adState : mAdStates.values()) {
            if (adState.getState() == AdState.State.FAILED) {
                hasFailed = true;
                break;
            }
        }
        if (mListener != null) {
            mListener.onFinished(this, hasFailed);
        }
    }

    private void postOnAdLoaded(String identifier) {
        if (mListener != null) {
            mListener.onAdLoaded(this, identifier);
        }
    }

    private void postOnAdLoadFailed(String identifier) {
        if (mListener != null) {
            mListener.onAdLoadFailed(this, identifier);
        }
    }

    private void postOnDownloadProgressIfAllAdStatesAreKnown() {
        for (AdState adState : mAdStates.values()) {
            if (adState.getState() == AdState.State.UNKNOWN) {
                return;
            }
        }
        postOnDownloadProgress();
    }

    /**
     * Ads in UNKNOWN or LOCAL_COPYING add nothing, and neither do ads with unknown size. Example:
     * a LOADED ad of 100, a FAILED ad of 50 and a DOWNLOADING ad at 30 of 200 give 180 downloaded
     * of 350.
     */
    private void postOnDownloadProgress() {
        long downloaded = 0;
        long total = 0;
        for (AdState adState : mAdStates.values()) {
            AdState.State state = adState.getState();
            if (state == AdState.State.LOADED || state == AdState.State.DOWNLOADING || state == AdState.State.WAITING_DOWNLOAD_START) {
                if (adState.getExpectedSize() > 0) {
                    downloaded += adState.getDownloadedBytes();
                    total += adState.getExpectedSize();
                }
            }
            else if (state == AdState.State.FAILED) {
                // Failed ads count as fully progressed so the total can still reach completion
                if (adState.getExpectedSize() > 0) {
                    downloaded += adState.getExpectedSize();
                    total += adState.getExpectedSize();
                }
            }
        }
        if (mListener != null) {
            mListener.onDownloadProgress(this, downloaded, total);
        }
    }

}
