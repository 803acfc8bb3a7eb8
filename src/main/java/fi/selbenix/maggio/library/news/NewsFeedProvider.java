/*
 * Keeps the latest successfully parsed feed for one URL and passes each download completion on to
 * the registered listeners. update() starts a download unless one is already running, and the
 * constructor starts the first one. Listeners always receive the last good response, which is null
 * until the first success and does not change when a download fails.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedProvider implements NewsFeedDownloader.Listener {
    public interface NewsFeedUpdateListener {
        void onNewsFeedUpdated(NewsResponse lastSuccessfulUpdate);
    }

    private NewsResponse mLastSuccessfulUpdate;
    /**
     * Set while a download is pending and cleared in onNewsFeedDownloaded.
     */
    private boolean mUpdating;
    private final List<NewsFeedUpdateListener> mNewsFeedUpdateListeners = new ArrayList<>();
    private final NewsFeedDownloader mNewsFeedDownloader;

    public NewsFeedProvider(URLDownloadQueue downloadQueue, URLDownload feedDownload) {
        mNewsFeedDownloader = new NewsFeedDownloader(downloadQueue, feedDownload, this);
        update();
    }

    public NewsResponse getLastSuccessfulUpdate() {
        return mLastSuccessfulUpdate;
    }

    public void update() {
        // update() calls made while a download is pending are dropped, not queued.
        if (!mUpdating) {
            mUpdating = true;
            mNewsFeedDownloader.download();
        }
    }

    public void addListener(NewsFeedUpdateListener listener) {
        // There is no duplicate check, so a listener added twice is notified twice. removeListener
        // removes one occurrence.
        mNewsFeedUpdateListeners.add(listener);
    }

    public void removeListener(NewsFeedUpdateListener listener) {
        mNewsFeedUpdateListeners.remove(listener);
    }

    private void postResponse(NewsResponse response) {
        // The loop walks the live list, so a listener must not add or remove listeners from inside
        // its callback.
        for (NewsFeedUpdateListener listener : mNewsFeedUpdateListeners) {
            listener.onNewsFeedUpdated(response);
        }
    }

    @Override
    public void onNewsFeedDownloaded(NewsResponse newsResponse) {
        // Cleared before listeners are notified, so a listener can call update() from its callback
        // and start a new download.
        mUpdating = false;
        if (newsResponse != null) {
            mLastSuccessfulUpdate = newsResponse;
        }
        postResponse(mLastSuccessfulUpdate);
    }
}
