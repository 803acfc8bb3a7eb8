/*
 * Fetches a news feed through a shared download queue and parses the JSON into a NewsResponse with
 * Gson, using DateTypeDeserializer for Date fields. It keeps the ETag of the last parsed response
 * and sends it as If-None-Match on the next download. Each completion is reported to the Listener,
 * with null when the download failed, the status was not 200 or 206, or parsing threw.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;

import java.util.Date;

public class NewsFeedDownloader extends URLDownload.Listener {
    private final Gson mGson;
    private String mEtag;

    private final URLDownloadQueue mDownloadQueue;
    private final URLDownload mFeedDownload;
    private final Listener mListener;

    public NewsFeedDownloader(URLDownloadQueue downloadQueue, URLDownload feedDownload, Listener listener) {
        mDownloadQueue = downloadQueue;
        mFeedDownload = feedDownload;
        // The same URLDownload object is reused for every download and reports its completion back
        // here.
        mFeedDownload.setListener(this);
        mGson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeDeserializer())
                .create();
        mListener = listener;
    }

    public void download() {
        if (mEtag != null) {
            mFeedDownload.setRequestHeader("If-None-Match", mEtag);
        }
        mDownloadQueue.queueDownload(mFeedDownload);
    }

    @Override
    public void onCompletion(URLDownload download, boolean success, Exception error) {
        NewsResponse response = null;
        // A 304 Not Modified reply to the If-None-Match request falls through with a null
        // response, just like a failure. NewsFeedProvider then keeps its earlier data.
        if (success && (download.getHttpStatusCode() == 200 || download.getHttpStatusCode() == 206)) {
            try {
                response = mGson.fromJson(download.getResponseAsUTF8String(), NewsResponse.class);
                // Reached only when fromJson does not throw, so a body that failed to parse does
                // not have its ETag stored.
                mEtag = download.getEtag();
            } catch (Exception exception) {
                Log.error(exception);
            }
        }
        // The listener is called on every completion, whether the download succeeded or not.
        mListener.onNewsFeedDownloaded(response);
    }

    public interface Listener {
        void onNewsFeedDownloaded(NewsResponse newsResponse);
    }
}
