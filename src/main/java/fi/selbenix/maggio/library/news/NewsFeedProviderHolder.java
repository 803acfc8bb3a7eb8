/*
 * Enum singleton that maps each feed URL to a single NewsFeedProvider, with all providers sharing
 * one download queue. The first request for a URL creates the provider, which starts downloading
 * at once, and later requests return that same instance.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;

import java.util.HashMap;
import java.util.Map;

public enum NewsFeedProviderHolder {
    INSTANCE;

    private final Map<String, NewsFeedProvider> mNewsFeedProviders = new HashMap<>();
    /**
     * A single queue, named after the NewsFeedProvider class, serves every provider.
     */
    private final URLDownloadQueue mDownloadQueue = new URLDownloadQueue(NewsFeedProvider.class.getName());

    public NewsFeedProvider getNewsFeedProvider(String feedUrl) {
        NewsFeedProvider newsFeedProvider;
        // The key is the exact URL string, so URLs that differ by even one character get separate
        // providers.
        if (mNewsFeedProviders.containsKey(feedUrl)) {
            newsFeedProvider = mNewsFeedProviders.get(feedUrl);
        } else {
            newsFeedProvider = new NewsFeedProvider(mDownloadQueue, new URLDownload(feedUrl));
            mNewsFeedProviders.put(feedUrl, newsFeedProvider);
        }
        return newsFeedProvider;
    }
}
