/*
 * Drives a JavaScript ad selector running in a WebView for one ad container. Once the blank page
 * has loaded, a cached selector script and its state are restored, and then a fresh script is
 * downloaded, injected and its state restored again. Each getAdList reply starts downloads of
 * missing ads and is followed by onAdSelectorInjected. Finished downloads enable their ads and,
 * once none are pending, trigger onAllAdsComplete. Page views ask the selector for an ad, whose
 * reply saves the state and hands a SlotAdFlight to the listener. The flight's display callbacks
 * feed back into the selector.
 */
package fi.selbenix.ads;

import android.webkit.WebView;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

class SlotAdManager implements SlotAdSelector.Listener, SlotAdSelectorDownloaderListener {
    interface Listener {
        void onAdSelectorInjected();
        void onAdAvailable(SlotAdFlight adFlight, String userData);
        void onAllAdsComplete();
    }

    /**
     * Identifiers whose downloads were started by ad lists and have not yet finished or failed.
     */
    private final Set<String> mDownloadingSlotAds = new HashSet<>();
    private final AdManagerInternal mAdManagerInternal;
    private final AdLoading mAdLoading;
    private final File mSlotAdContainer;
    private final SlotAdSelector mSlotAdSelector;
    private final SlotAdFiles mSlotAdFiles;
    private final ISlotAdSelectorDownloader mAdSelectorDownloader;
    private final Listener mListener;
    /**
     * True from the first started download until the pending set becomes empty.
     */
    private boolean mIsDownloadingAds;

    SlotAdManager(
        WebView webView,
        Executor executor,
        ISlotAdSelectorDownloader slotAdSelectorDownloader,
        File adSelectorFile,
        File stateFile,
        File slotAdContainer,
        AdManagerInternal adManagerInternal,
        AdLoading adLoading,
        AdManagerListening adManagerListening,
        Listener listener
    ) {
        mAdManagerInternal = adManagerInternal;
        mAdLoading = adLoading;
        mSlotAdContainer = slotAdContainer;
        mListener = listener;
        mSlotAdSelector = new SlotAdSelector(webView, this);
        mSlotAdFiles = new SlotAdFiles(executor, adSelectorFile, stateFile);
        mAdSelectorDownloader = slotAdSelectorDownloader;
        // The downloader reports back through onAdSelectorDownloaded.
        mAdSelectorDownloader.setListener(this);

        addPersistentListener(slotAdContainer, adManagerListening);
    }

    boolean isDownloadingAds() {
        return mIsDownloadingAds;
    }

    void pageViewDidOccur(String slot, String userInfo, boolean alwaysReturnAd) {
        mSlotAdSelector.getAd(slot, userInfo, alwaysReturnAd);
    }

    void refresh() {
        mAdSelectorDownloader.download();
    }

    /**
     * Events for other containers are ignored. A failed load clears its pending entry but does not
     * enable the ad.
     */
    private void addPersistentListener(final File slotAdContainer, AdManagerListening adManagerListening) {
        adManagerListening.addPersistentListener(new AdManager.PersistentListener() {
            @Override
            public void onLoaded(String identifier, File adContainer) {
                if (slotAdContainer.equals(adContainer)) {
                    mSlotAdSelector.enableAd(identifier);
                    updateDownloadingSlotAds(identifier);
                }
            }

            @Override
            public void onLoadFailed(String identifier, File containerDir) {
                if (slotAdContainer.equals(containerDir)) {
                    updateDownloadingSlotAds(identifier);
                }
            }
        });
    }

    /**
     * Untracked identifiers are ignored, so onAllAdsComplete fires only when a tracked download
     * empties the set. For example, with {a,b} pending, a loading and then b failing gives one
     * completion, after b.
     */
    private void updateDownloadingSlotAds(String identifier) {
        if (mDownloadingSlotAds.contains(identifier)) {
            mDownloadingSlotAds.remove(identifier);
            if (mDownloadingSlotAds.size() == 0) {
                mIsDownloadingAds = false;
                mListener.onAllAdsComplete();
            }
        }
    }

    /**
     * Startup path: a cached selector is injected and its state restored before the fresh
     * download. Without a cache, only the download runs.
     */
    private void loadAdSelector() {
        mSlotAdFiles.loadAdSelector(new SlotAdFiles.StringLoadCompletion() {
            @Override
            public void onComplete(String adSelectorJavascript) {
                if (adSelectorJavascript != null) {
                    mSlotAdSelector.injectAdSelector(adSelectorJavascript);
                    loadState(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                } else {
                    refresh();
                }
            }
        });
    }

    /**
     * setState has to follow injection, because it calls the selector object that injection
     * creates. getAdList then produces the getAdList message that processAdList handles.
     */
    private void loadState(final Runnable completion) {
        mSlotAdFiles.loadState(new SlotAdFiles.StringLoadCompletion() {
            @Override
            public void onComplete(String state) {
                if (state != null) {
                    mSlotAdSelector.setState(state);
                }
                mSlotAdSelector.getAdList();
                if (completion != null) {
                    completion.run();
                }
            }
        });
    }

    /**
     * A flight is built only when both the ad and the slot name exist; otherwise the listener gets
     * null along with the user info.
     */
    private void postAdToListener(
        final Ad ad,
        final String slotName,
        String userInfo,
        Listener listener
    ) {
        SlotAdFlight slotAdFlight = null;
        if (ad != null && slotName != null) {
            Runnable viewDidDisplayCallback = new Runnable() {
                @Override
                public void run() {
                    mSlotAdSelector.adDidDisplay(ad.getIdentifier(), slotName);
                }
            };
            Runnable viewDidNotDisplayCallback = new Runnable() {
                @Override
                public void run() {
                    mSlotAdSelector.adDidNotDisplay(ad.getIdentifier(), slotName);
                }
            };
            slotAdFlight = new SlotAdFlight(
                ad, slotName, viewDidDisplayCallback, viewDidNotDisplayCallback
            );
        }

        listener.onAdAvailable(slotAdFlight, userInfo);
    }

    private void receivedAd(String parameters) {
        SlotAdJsonProcessor.receivedAd(parameters, mAdLoading, mSlotAdContainer, new SlotAdJsonProcessor.ReceivedAdCallbacks() {
            @Override
            public void onSaveState(String state) {
                mSlotAdFiles.saveState(state);
            }

            @Override
            public void onPostAd(Ad ad, String slotName, String userInfo) {
                postAdToListener(ad, slotName, userInfo, mListener);
            }
        });
    }

    private void processAdList(String parameters) {
        SlotAdJsonProcessor.processAdList(parameters, mAdManagerInternal, mAdLoading, mSlotAdContainer, new SlotAdJsonProcessor.ProcessAdListCallback() {
            @Override
            public void onDownloadAd(String identifier) {
                mDownloadingSlotAds.add(identifier);
                mIsDownloadingAds = true;
            }

            @Override
            public void onEnableAd(String identifier) {
                mSlotAdSelector.enableAd(identifier);
            }
        });
        // Called after every ad list, even one that failed to parse, since processAdList catches
        // its own errors.
        mListener.onAdSelectorInjected();
    }

    // Interface SlotAdSelector.Listener

    @Override
    public void onMessageReceived(String base, String parameters) {
        // Messages come from the page through the richieAndroid interface. getState replies follow
        // adDidDisplay and are saved as they are.
        switch (base) {
            case "getAdList":
                processAdList(parameters);
                break;

            case "getAd":
                receivedAd(parameters);
                break;

            case "getState":
                mSlotAdFiles.saveState(parameters);
                break;

            default:
                Log.warn("Unknown base '" + base + "' received from ad selector.");
                break;
        }
    }

    @Override
    public void onFirstLoadFinished(SlotAdSelector slotAdSelector) {
        loadAdSelector();
    }

    // Interface SlotAdSelectorDownloaderListener

    @Override
    public void onAdSelectorDownloaded(String adSelectorJavascript) {
        // Save, inject, then restore state, so the newly downloaded selector starts from the last
        // saved state.
        mSlotAdFiles.saveAdSelector(adSelectorJavascript);
        mSlotAdSelector.injectAdSelector(adSelectorJavascript);
        loadState(null);
    }
}
