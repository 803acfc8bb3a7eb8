/*
 * Schedules analytics uploads. start builds the event store in a background AsyncTask, migrating
 * the legacy token and events first. Back on the main thread it installs the store, replays events
 * queued in the meantime, and starts a timer that flushes every 60 seconds. A flush asks the store
 * for a batch, gzips it and POSTs it to the proxy URL. The response status then decides whether
 * the batch is deleted, the whole store is cleared and the token fetched again, or the rows are
 * kept for a retry. mEventStore, mPendingEvents and mUploadHandler are used without locking.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Process;

import fi.selbenix.ads.interfaces.IAnalyticsUploader;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsUploader implements IAnalyticsUploader
{
    /**
     * 1000 ms times 60 gives 60000 ms, the delay passed to Handler.postDelayed.
     */
    private final static long UPLOAD_TIMER_INTERVAL = 1000 * 60; //60 seconds

    private AnalyticsEventStore mEventStore;
    private Handler mUploadHandler;

    private final Executor mExecutor;
    /**
     * Holds events that arrive before the store exists; set to null once start has replayed them.
     */
    private List<JSONObject> mPendingEvents;
    private final URLDownloadQueue mUrlDownloadQueue;
    private final String mAnalyticsProxyURL;
    private final String mApplicationIdentifier;
    private final LegacyEventMigrator mLegacyEventMigrator;
    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;

    AnalyticsUploader(String applicationIdentifier, IAnalyticsUserTokenDownloader userTokenDownloader,
                             Executor executor, String analyticsProxyURL, URLDownloadQueue queue, LegacyEventMigrator legacyEventMigrator)
    {
        mApplicationIdentifier = applicationIdentifier;
        mUserTokenDownloader = userTokenDownloader;
        mExecutor = executor;
        mAnalyticsProxyURL = analyticsProxyURL;
        mUrlDownloadQueue = queue;
        mLegacyEventMigrator = legacyEventMigrator;
    }

    /**
     * The store is built on mExecutor because its constructor asserts it is not on the main
     * thread. onPostExecute runs on the main thread, which addEventInBackground and the timer's
     * flushes require.
     */
    void start(final Context context)
    {
        (new AsyncTask<Void,Void,AnalyticsEventStore>() {
            @Override
            protected AnalyticsEventStore doInBackground(Void... params) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                AnalyticsEventStore eventStore = new AnalyticsEventStore(context, mExecutor,
                        mApplicationIdentifier, mUserTokenDownloader,
                        mLegacyEventMigrator.getLegacyUserToken());

                // At this point the token has been safely migrated to the DB so we can clear it
                mLegacyEventMigrator.clearLegacyUserToken();

                addLegacyEvents(eventStore);
                // Runs after the legacy events have been inserted into the database.
                mLegacyEventMigrator.cleanUp();

                return eventStore;
            }

            @Override
            protected void onPostExecute(AnalyticsEventStore eventStore)
            {
                mEventStore = eventStore;

                if (mPendingEvents != null && mPendingEvents.size() > 0) {
                    for (JSONObject eventObject : mPendingEvents) {
                        addAnalyticsEvent(eventObject);
                    }
                }
                // Cleared so that later calls to addAnalyticsEvent go straight to the store.
                mPendingEvents = null;

                startHandler();
            }
        }).executeOnExecutor(mExecutor);
    }

    /**
     * Flushes the event queue and then pauses the upload handler.
     */
    void invalidate() {
        // flushEventQueue throws IllegalStateException if called before start has installed the
        // store.
        flushEventQueue();
        pause();
    }

    void resume()
    {
        // Does nothing when a timer is already running, because startHandler checks
        // mUploadHandler.
        startHandler();
    }

    void pause()
    {
        // Removing all callbacks cancels the pending repeat; setting the field to null lets
        // startHandler create a new timer later.
        if (mUploadHandler != null) {
            mUploadHandler.removeCallbacksAndMessages(null);
            mUploadHandler = null;
        }
    }

    private void addLegacyEvents(AnalyticsEventStore eventStore)
    {
        // Uses addEvent directly because this already runs on the background thread.
        Assertions.assertNotMainThread();

        //if there exists a previous non-SQLite cache, add the events from it into the database.
        List<AnalyticsEventStore.Event> events = mLegacyEventMigrator.getLegacyEvents();
        if (events != null) {
            for (AnalyticsEventStore.Event event : events) {
                eventStore.addEvent(event);
            }
        }
    }

    /**
     * Add a single analytics event, originating from a known format
     * @param eventObject An analytics event
     */
    @Override
    public void addAnalyticsEvent(final JSONObject eventObject)
    {
        //addEvent must be called on the main thread since we do a check to see if mEventStore already exists
        if (mEventStore == null) {
            if (mPendingEvents == null) {
                mPendingEvents = new ArrayList<>();
            }
            mPendingEvents.add(eventObject);
        }
        else {
            try {
                // An event without a name array throws JSONException here and is dropped after
                // logging.
                AnalyticsEventStore.Event event = new AnalyticsEventStore.Event(eventObject);
                mEventStore.addEventInBackground(event);
            } catch (JSONException e)
            {
                Log.error(e);
            }
        }
    }

    private void startHandler()
    {
        if (mUploadHandler == null) {
            // A Handler created this way is bound to the calling thread's looper, which is the
            // main thread when called from onPostExecute.
            mUploadHandler = new Handler();

            mUploadHandler.postDelayed(new Runnable() {
                public void run() {
                    flushEventQueue();
                    // The runnable reposts itself so flushes repeat every interval, starting one
                    // interval after startHandler, until pause removes it.
                    mUploadHandler.postDelayed(this, UPLOAD_TIMER_INTERVAL);
                }
            }, UPLOAD_TIMER_INTERVAL);
        }
    }

    private void flushEventQueue()
    {
        if (mEventStore == null) {
            throw new IllegalStateException("Event store does not exist");
        }

        mEventStore.getEvents(new AnalyticsEventStore.EventsResultListener() {
            @Override
            public void onResult(final AnalyticsEventStore.EventsResult result) {
                // NO_EVENTS covers a missing token and an empty table; a null events object means
                // building the JSON failed.
                if (result.highestEventNumber == AnalyticsEventStore.NO_EVENTS
                        || result.events == null) {
                    Log.debug("No events to send.");
                }
                else {
                    sendEvents(result.events, result.highestEventNumber);
                }
            }
        });
    }

    /**
     * The body is UTF-8 JSON compressed with gzip and sent with a 30-second read timeout.
     * highestEventNumber is captured so that only the sent rows are deleted after the response.
     */
    private void sendEvents(JSONObject eventsJSONObject, final long highestEventNumber)
    {
        URLDownload download = new URLDownload(mAnalyticsProxyURL);
        download.setRequestMethod(URLDownload.RequestMethod.POST);
        download.setContentType("application/json");

        byte[] utf8Bytes = eventsJSONObject.toString().getBytes(Charset.forName("UTF-8"));
        download.setBytesToUpload(Helpers.getGzippedBytes(utf8Bytes));
        download.setRequestHeader("Content-Encoding", "gzip");
        download.setReadTimeout(30000);

        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean hasCompleted, Exception exception) {
                onEventsSent(download.getHttpStatusCode(), highestEventNumber);
            }
        });

        mUrlDownloadQueue.queueDownload(download);
    }

    /**
     * The status code decides what happens to the batch. Codes 200 to 299 delete the sent rows.
     * 401 clears the whole store and fetches a new token. Any other 4xx also deletes the batch,
     * because a retry would fail again. Everything else keeps the rows for the next flush; for
     * example, 503 / 100 is 5, so the rows are kept, while 404 / 100 is 4, so they are deleted.
     */
    private void onEventsSent(int statusCode, final long highestEventNumber)
    {
        if (mEventStore == null) {
            throw new IllegalStateException("Event store does not exist.");
        }

        if (statusCode / 100 == 2) {  // Check for 2xx success or failure
            Log.debug("Events sent successfully.");
            mEventStore.deleteEvents(highestEventNumber);
        }
        else if (statusCode == 401) { // Unauthorized
            Log.warn("Unauthorized. Deleting all events and token.");

            // fetch a new token once the store has been cleared
            mEventStore.clearEventStore(new AnalyticsEventStore.CompletionListener() {
                @Override
                public void onComplete() {
                    // Requested only after the store has been recreated, so the new token is not
                    // wiped by the setUserToken(null) step in clearEventStore.
                    mUserTokenDownloader.fetchUserToken();
                }
            });
        }
        else if (statusCode / 100 == 4) // We consider all 4xxs bad requests that would only fail again if retried
        {
            Log.warn("Error sending data, status code: " + statusCode);
            mEventStore.deleteEvents(highestEventNumber);
        }
        else  //it was probably some random server error
        {
            Log.warn("Server error sending data, status code: " + statusCode);
        }
    }
}
