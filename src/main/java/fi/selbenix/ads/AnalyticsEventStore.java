/*
 * Stores analytics events in a SQLite database and turns them into upload batches for
 * AnalyticsUploader. Methods called on the main thread pass their database work to the background
 * executor. Results and completions return on the main thread through a UI-thread executor. The
 * user token comes from the TOKENSTORE table, or from a legacy token, when the store is built; if
 * there is none, a download is requested. The token listener callback later saves the token and
 * stamps events that were stored without one. Each batch carries its highest row id, so
 * deleteEvents removes exactly the rows that were sent and keeps newer ones.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.UiThreadExecutor;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsEventStore implements IAnalyticsUserTokenDownloader.TokenListener
{
    /**
     * Sentinel placed in EventsResult.highestEventNumber when there is no token, no stored row, or
     * building the batch failed; the uploader checks for it before sending anything.
     */
    final static int NO_EVENTS = -1;

    /**
     * Holds an event's name path array and optional parameters object as JSON strings, ready for
     * the NAME and PARAMETERS columns.
     */
    static class Event
    {
        final String parametersJSON;
        final String nameJSON;

        /**
         * getJSONArray throws JSONException when the name key is missing or is not an array, so
         * such events are never built; a missing parameters object becomes null and is stored as a
         * NULL column.
         */
        Event(JSONObject eventInfo) throws JSONException
        {
            nameJSON = eventInfo.getJSONArray(AnalyticsMraidEventProcessor.NAME_KEY).toString();

            if (eventInfo.has(AnalyticsMraidEventProcessor.PARAMETERS_KEY)) {
                parametersJSON = eventInfo.getJSONObject(AnalyticsMraidEventProcessor.PARAMETERS_KEY).toString();
            }
            else {
                parametersJSON = null;
            }
        }

        @Override
        public String toString() {
            return "Event{" +
                    "name='" + nameJSON + '\'' +
                    ", parameters='" + parametersJSON + '\'' +
                    '}';
        }
    }

    /**
     * events is an object of the form {"events": [...]} or null, and highestEventNumber is the _id
     * of the last event in that array.
     */
    static class EventsResult
    {
        final long highestEventNumber;
        final JSONObject events;

        EventsResult(JSONObject events, long highestEventNumber) {
            this.events = events;
            this.highestEventNumber = highestEventNumber;
        }
    }

    interface EventsResultListener
    {
        void onResult(EventsResult result);
    }

    interface CompletionListener
    {
        void onComplete();
    }

    //max number of events per single upload
    private final static int EVENT_LIMIT = 500;

    /**
     * Key under which each uploaded event carries its row _id; getEvents reads it back from the
     * last element to find the batch's highest number.
     */
    private final static String EVENT_NUMBER_KEY = "eventNumber";

    private final AnalyticsEventDatabaseHelper mDatabaseHelper;
    /**
     * Not final because clearEventStore replaces it with the handle returned by recreateDatabase.
     */
    private SQLiteDatabase mDatabase;

    private final String mClientIdentifier;
    private final String mClientVersionName;
    private final String mClientVersionNumber;
    private final String mRichieAppIdentifier;
    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;
    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;

    /**
     * Null until loaded or downloaded, and reset to null by clearEventStore; while null, getEvents
     * reports no events and addEvent stores rows with a NULL TOKEN.
     */
    private String mUserToken;

    /**
     * Must run off the main thread because it opens the database and may write the token. It
     * registers itself as token listener before any fetch can complete. It throws
     * IllegalStateException when package information cannot be read.
     */
    AnalyticsEventStore(Context context, Executor executor, String richieAppIdentifier,
                        IAnalyticsUserTokenDownloader userTokenDownloader, String legacyUserToken)
    {
        Assertions.assertNotMainThread();

        mDatabaseHelper = new AnalyticsEventDatabaseHelper(richieAppIdentifier, context);

        //this will create the database or reuse the existing one
        mDatabase = mDatabaseHelper.getWritableDatabase();

        mMainExecutor = new UiThreadExecutor();
        mBackgroundExecutor = executor;

        mRichieAppIdentifier = richieAppIdentifier;

        mUserTokenDownloader = userTokenDownloader;
        mUserTokenDownloader.setTokenListener(this);

        // get client information
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            mClientIdentifier = pInfo.packageName;
            mClientVersionName = pInfo.versionName;
            // versionCode is an int, so concatenating it with an empty string gives its decimal
            // text, e.g. 42 becomes "42".
            mClientVersionNumber = "" + pInfo.versionCode;
        } catch (Exception e) {
            Log.error("Could not get package information!");
            throw new IllegalStateException(e);
        }

        // A legacy token takes precedence over the stored one: saveUserToken replaces the
        // TOKENSTORE row and stamps tokenless events with it.
        if (legacyUserToken != null) {
            saveUserToken(legacyUserToken);
        }
        else {
            mUserToken = getUserTokenFromDatabase();
        }

        // The fetch is posted to the main executor, so the download is queued from the main thread
        // after this constructor has returned.
        if (mUserToken == null) {
            fetchUserToken();
        }
    }

    private String getUserToken() {
        Assertions.assertNotMainThread();

        return mUserToken;
    }

    private void setUserToken(String token) {
        Assertions.assertNotMainThread();

        mUserToken = token;
    }


    void addEventInBackground(final AnalyticsEventStore.Event event)
    {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                addEvent(event);
            }
        });
    }


    /**
     * Runs on the background thread, either through addEventInBackground or directly during legacy
     * migration. DATE is Unix seconds. TOKEN is null when no token is known yet, and saveUserToken
     * fills such rows in later.
     */
    void addEvent(Event event)
    {
        Assertions.assertNotMainThread();

        Log.debug("Event: " + event);

        ContentValues eventValues = new ContentValues();

        eventValues.put("NAME", event.nameJSON);
        eventValues.put("PARAMETERS", event.parametersJSON);
        eventValues.put("DATE", getCurrentDateAsSeconds());
        eventValues.put("TOKEN", getUserToken());

        mDatabase.insert("EVENTS", null, eventValues);
    }

    /**
     * Builds the batch on the background executor and always answers the listener on the main
     * thread, even when there is nothing to send.
     */
    void getEvents(final EventsResultListener resultListener)
    {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The rows stay in the table, so they are uploaded in a later batch once a token
                // exists.
                if (getUserToken() == null) {
                    //return no events if we don't have tokens yet
                    postEventsResult(new EventsResult(null, NO_EVENTS), resultListener);
                    return;
                }

                JSONArray eventArray = createEvents();
                JSONObject eventObject = new JSONObject();
                long highestEventNumber = NO_EVENTS;
                try {
                    if (eventArray.length() > 0) {
                        // Rows are read in ascending _id order, so the last element has the
                        // highest number; for rows 7 to 12 this gives 12. Rows that failed
                        // conversion are not in the array, so the value comes from the last
                        // converted row.
                        highestEventNumber = eventArray.getJSONObject(eventArray.length() - 1).getLong(EVENT_NUMBER_KEY);
                    }

                    eventObject.put("events", eventArray);
                } catch (JSONException e)
                {
                    Log.error(e);
                    eventObject = null;
                    highestEventNumber = NO_EVENTS;
                }

                EventsResult result = new EventsResult(eventObject, highestEventNumber);
                postEventsResult(result, resultListener);
            }
        });
    }

    /**
     * Deletes only rows with _id up to the sent number, so events inserted while the upload was in
     * flight survive. VACUUM then compacts the file after each deletion.
     */
    void deleteEvents(final long highestSentEventNumber)
    {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int deleted = mDatabase.delete("EVENTS",
                        "_id<= ?", new String[] { ""+highestSentEventNumber});
                Log.debug("Deleted row count: " + deleted);

                mDatabase.execSQL("VACUUM");
                Log.debug("Database cleanup done.");
            }
        });
    }

    void clearEventStore() {
        clearEventStore(null);
    }

    /**
     * The token is cleared before the database is recreated. The listener, when given, runs on the
     * main thread only after both steps have finished on the background executor.
     */
    void clearEventStore(final CompletionListener completionListener) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                setUserToken(null);
                mDatabase = mDatabaseHelper.recreateDatabase(mDatabase);

                if (completionListener != null) {
                    mMainExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            completionListener.onComplete();
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads at most one row, because of the limit "1", and returns null when the table is empty.
     */
    private String getUserTokenFromDatabase() {
        String token = null;

        Cursor cursor = mDatabase.query("TOKENSTORE",
                null, null, null, null, null, null, "1");
        if (cursor.moveToFirst()) {
            token = cursor.getString(cursor.getColumnIndex("TOKEN"));
        }
        cursor.close();

        return token;
    }

    private void postEventsResult(final EventsResult result, final EventsResultListener resultListener) {
        mMainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                resultListener.onResult(result);
            }
        });
    }

    /**
     * Posted to the main executor so the downloader is always started from the main thread, as it
     * is in AnalyticsUploader.
     */
    private void fetchUserToken() {
        mMainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mUserTokenDownloader.fetchUserToken();
            }
        });
    }

    /**
     * Reads at most EVENT_LIMIT rows, oldest first by _id. Rows that getEventFromDatabase cannot
     * convert are skipped, not added to the array.
     */
    private JSONArray createEvents()
    {
        JSONArray eventArray = new JSONArray();
        Cursor cursor = mDatabase.query("EVENTS", null, null, null, null, null, "_id", "" + EVENT_LIMIT);

        if (cursor.moveToFirst()) {
            JSONObject eventObject;
            while (!cursor.isAfterLast()) {
                eventObject = getEventFromDatabase(cursor);
                if (eventObject != null) {
                    eventArray.put(eventObject);
                }

                cursor.moveToNext();
            }
        }
        cursor.close();

        return eventArray;
    }

    /**
     * Combines the stored columns with client and SDK details. timestamp is when the event was
     * stored, while clientUploadTimestamp is the time this batch is built. Returns null when JSON
     * parsing of the stored strings fails.
     */
    private JSONObject getEventFromDatabase(Cursor cursor)
    {
        long eventNumber = cursor.getLong(cursor.getColumnIndex("_id"));
        String nameJSON = cursor.getString(cursor.getColumnIndex("NAME"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("DATE"));
        String parametersJSON = cursor.getString(cursor.getColumnIndex("PARAMETERS"));
        String userToken = cursor.getString(cursor.getColumnIndex("TOKEN"));

        // DB column data cannot be null
        Assertions.assertTrue(nameJSON != null);
        Assertions.assertTrue(userToken != null);

        //create the event object
        JSONObject eventObject = new JSONObject();

        try {
            eventObject.put("clientVersionName", mClientVersionName);
            eventObject.put("clientVersionNumber", mClientVersionNumber);
            eventObject.put("clientIdentifier", mClientIdentifier);
            eventObject.put("clientTimeZoneOffset", getTimeZoneOffset());
            eventObject.put("clientUploadTimestamp", getCurrentDateAsSeconds());

            eventObject.put("richieAppIdentifier", mRichieAppIdentifier);
            eventObject.put("richieUserToken", userToken);
            eventObject.put("eventNumber", eventNumber);

            eventObject.put("richieSDKVersion", RichieConstants.SDK_VERSION);
            eventObject.put("richieSDKPlatform", "android");

            eventObject.put("timestamp", timestamp);

            // The stored strings are parsed back so that name and parameters are embedded as JSON
            // values rather than as quoted strings.
            eventObject.put(AnalyticsMraidEventProcessor.NAME_KEY, new JSONArray(nameJSON));
            if (parametersJSON != null) {
                eventObject.put(AnalyticsMraidEventProcessor.PARAMETERS_KEY, new JSONObject(parametersJSON));
            }
        } catch (JSONException e) {
            Log.error(e);
            eventObject = null;
        }

        return eventObject;
    }

    /**
     * Integer division truncates to whole seconds, e.g. 1700000001999 ms becomes 1700000001.
     */
    private static long getCurrentDateAsSeconds() {
        return (new java.util.Date()).getTime() / 1000;
    }

    /**
     * Offset of the default time zone from UTC at the current instant, daylight saving included,
     * in seconds; UTC+2 gives 7200000 ms, which becomes 7200.
     */
    private static int getTimeZoneOffset()
    {
        TimeZone tz = TimeZone.getDefault();
        Date now = new java.util.Date();
        long offsetInMilliseconds = tz.getOffset(now.getTime());
        long offsetInSeconds = offsetInMilliseconds / 1000;
        return (int)offsetInSeconds;
    }

    /**
     * May be called from any thread; it moves to the background executor because saveUserToken
     * asserts it is not on the main thread.
     */
    @Override
    public void onReceivedToken(final String token) {
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                saveUserToken(token);
            }
        });
    }

    /**
     * Delete followed by insert keeps a single row in TOKENSTORE. The update then gives the token
     * to every event stored while there was none. On an exception the transaction is not marked
     * successful, so endTransaction rolls back all three writes.
     */
    private void saveUserToken(String token) {
        Assertions.assertNotMainThread();

        //Begin a transaction, so it all goes through as a whole or not at all
        mDatabase.beginTransaction();
        try {
            //insert or rather replace the user tokens with the recently downloaded ones
            ContentValues tokenValues = new ContentValues();
            tokenValues.put("TOKEN", token);
            mDatabase.delete("TOKENSTORE", null, null);
            mDatabase.insert("TOKENSTORE", null, tokenValues);

            ContentValues eventValues = new ContentValues();
            eventValues.put("TOKEN", token);
            int updated = mDatabase.update(
                    "EVENTS",
                    eventValues, "TOKEN IS NULL", null);
            Log.debug("Updated row count: " + updated);

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.error(e);
        } finally
        {
            mDatabase.endTransaction();

            // Runs in finally, so the cached token is set even when the database writes were
            // rolled back.
            setUserToken(token);
        }
    }
}
