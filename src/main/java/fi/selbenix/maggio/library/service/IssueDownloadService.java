/*
 * Runs issue downloads as an Android service, keeping one task per issue URI in a concurrent map
 * that doubles as the lock for starting, cancelling and finishing tasks. A download begins when a
 * bound client calls toggleIssueDownload: the issue row is read from the content provider, an
 * IssueMeta is loaded from an existing directory or created fresh, and a load delegate is attached
 * whose callbacks drive the rest. Those callbacks record process state on the issue row (QUEUED,
 * DOWNLOADING, COMPLETING, READY, or UNKNOWN on cancel) through an AsyncQueryHandler. They also
 * post local broadcasts and a per-issue progress notification, and call back the task's listeners
 * once the issue is ready to read. ensureMaggio must run before any download work, because it sets
 * the Maggio instance, the AdManager and the app config used later.
 */
package fi.selbenix.maggio.library.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.WindowManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.LibraryClient.DownloadCallbacks;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.util.AnalyticsEventWriter;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.maggio.library.util.LoadDelegateSupport;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.NoOpDataProcessor;
import fi.selbenix.maggio.reader.IssueMeta;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.util.StringUtils;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles ACTION_DELETE and ACTION_PAUSE intents through onStartCommand; every other operation
 * goes through the local binder, and all results reach the app as local broadcasts or listener
 * callbacks.
 */
public class IssueDownloadService extends Service {

    /**
     * All download notifications share this id; each is kept apart by its tag, the issue URI
     * string, so several issues can show progress at once.
     */
    private static final int NOTIFICATION_DOWNLOAD_PROGRESS = 10;
    /**
     * Sent as the progress extra when no percentage can be computed, for example before a download
     * starts or while the total size is unknown.
     */
    private static final int NO_PROGRESS = -1;

    /**
     * Process-state writes go through this handler so provider updates run off the calling thread;
     * no completion callbacks are overridden, so results are not observed.
     */
    private AsyncQueryHandler mQueryHandler;

    /**
     * Message what-code for the delayed state writes handled by ProcessStateChangeHandler.
     */
    private static final int MSG_CHANGE_PROCESS_STATE = 1;
    /**
     * Delay in milliseconds before a DOWNLOADING or COMPLETING state coming from a progress-type
     * callback is written to the row.
     */
    private static final long DEFAULT_PROCESS_STATE_CHANGE_DELAY = 500;

    private ContentValues mProgressValues;
    private ContentResolver mResolver;
    private Maggio mMaggio;
    /**
     * Active downloads keyed by issue URI; a task leaves the map when it is cancelled or becomes
     * ready, and the map also serves as the monitor for compound check-then-act sequences.
     */
    private ConcurrentHashMap<Uri, DownloadTask> mTasks;
    private NotificationManager mNotificationManager;
    /**
     * Source of localized strings for notifications and error messages.
     */
    private final LocaleContext mLocale = LocaleContextHolder.INSTANCE.getLocaleContext();

    private final AnalyticsEventWriter mAnalyticsListener = AnalyticsEventWriter.INSTANCE;

    /**
     * Built in a field initializer, so the handler binds to the looper of the thread that
     * constructs the service.
     */
    private Handler mProcessStateChangeHandler = new ProcessStateChangeHandler(this);
    private AppConfig mAppConfig;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Time in milliseconds of the last progress broadcast per issue, used to throttle posts;
     * entries are removed on cancel and on ready so a restarted download posts at once.
     */
    private Map<Uri, Long> mLastNotificationPostDates = new HashMap<>();
    /**
     * Set only by ensureMaggio; deleteIssueDirectory dereferences it, so directory deletion relies
     * on ensureMaggio having run earlier.
     */
    private AdManager mAdManager;

    /**
     * Action names get a deployment-specific prefix; ACTION_PAUSE is both an incoming command to
     * onStartCommand and an outgoing broadcast sent when a task is cancelled.
     */
    public static final String ACTION_PAUSE = LibraryDeployment.INSTANCE.getActionPrefix() + "PAUSE";
    public static final String ACTION_DOWNLOAD_PROGRESS_CHANGE = LibraryDeployment.INSTANCE.getActionPrefix() + "DOWNLOAD_PROGRESS_CHANGE";
    public static final String ACTION_PROCESSING_PROGRESS_CHANGE = LibraryDeployment.INSTANCE.getActionPrefix() + "PROCESSING_PROGRESS_CHANGE";
    public static final String ACTION_ERROR = LibraryDeployment.INSTANCE.getActionPrefix() + "ISSUE_OPEN_FAILED";
    public static final String ACTION_ISSUE_READY = LibraryDeployment.INSTANCE.getActionPrefix() + "ISSUE_READY";
    public static final String ACTION_DOWNLOAD_STARTING = LibraryDeployment.INSTANCE.getActionPrefix() + "DOWNLOAD_STARTING";

    /**
     * Extra keys use the deployment's extra prefix; EXTRA_URI is present in every broadcast this
     * service sends.
     */
    public static final String EXTRA_PROGRESS = LibraryDeployment.INSTANCE.getExtraPrefix() + "PROGRESS";
    public static final String EXTRA_MESSAGE = LibraryDeployment.INSTANCE.getExtraPrefix() + "MESSAGE";
    public static final String EXTRA_URI = LibraryDeployment.INSTANCE.getExtraPrefix() + "URI";
    public static final String EXTRA_DOWNLOAD_SPEED_STRING = LibraryDeployment.INSTANCE.getExtraPrefix() + "DOWNLOAD_SPEED_STRING";
    public static final String EXTRA_PREPARED_FOR_PRESENTATION = LibraryDeployment.INSTANCE.getExtraPrefix() + "PREPARED_FOR_PRESENTATION";

    /**
     * Payload of a delayed state-change message: the target task plus the state to write when the
     * message fires.
     */
    final class ChangeStateData {
        final DownloadTask task;
        final String newState;

        private ChangeStateData(DownloadTask task, String newState) {
            this.task = task;
            this.newState = newState;
        }

        /**
         * Equality and the hash use only newState, so two payloads for different tasks with the
         * same state compare equal.
         */
        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ChangeStateData that = (ChangeStateData) o;

            if (newState != null ? !newState.equals(that.newState) : that.newState != null) return false;

            return true;
        }

        @Override
        public final int hashCode() {
            return newState != null ? newState.hashCode() : 0;
        }
    }

    /**
     * Columns read from the remote issue row into the task's ContentValues; every later lookup
     * such as "id", "archive_url" or "encryption_key" depends on the column being listed here.
     */
    private interface IssueQuery {
        String[] PROJECTION = {
                "id",
                "archive_url",
                "metadata_url",
                "package_version",
                "metadata_version",
                "variant_name",
                "archive_size",
                "metadata_size",
                "encryption_iv",
                "encryption_key",
                "encryption_source_iv",
                "name",
                "product_name",
                "product_tag"};
    }

    /**
     * Returned from onBind so in-process clients can get the service object and call
     * toggleIssueDownload directly.
     */
    public class ServiceBinder extends Binder {
        public IssueDownloadService getService() {
            return IssueDownloadService.this;
        }
    }

    private final IBinder mBinder = new ServiceBinder();

    /**
     * Besides setting up collaborators, onCreate resets every issue row still marked COMPLETING to
     * READY, because no task in this new service instance could finish them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mTasks = new ConcurrentHashMap<Uri, DownloadTask>();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mResolver = getContentResolver();
        mProgressValues = new ContentValues(2);
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        mQueryHandler = new DownloadServiceAsyncQueryHandler(mResolver);
        startClearCompletingStateUpdate(null);

        Log.debug("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug("number of tasks left: " + mTasks.size());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * ACTION_DELETE, which the notification's cancel action sends, cancels and deletes the issue's
     * data; ACTION_PAUSE cancels but keeps partial data so the download can be continued. A null
     * intent or any other action does nothing beyond the default handling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.debug(String.valueOf(intent));

        if (intent != null) {
            String action = intent.getAction();
            Uri issueUri = intent.getData();

            if (Intent.ACTION_DELETE.equals(action)) {
                cancelDownload(issueUri, true);
            }
            else if (ACTION_PAUSE.equals(action)) {
                cancelDownload(issueUri, false);

                LibraryAnalytics.write(LibraryEvent.obtain("Stopped download"));
            }
        }

        // The return value comes from Service.onStartCommand, so restart behavior after the
        // process is killed is the platform default for this service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancelling an unknown URI only logs a warning; broadcasting PAUSE, removing the task and the
     * optional deletion all require a live task.
     */
    public void cancelDownload(Uri issueUri, boolean delete) {
        synchronized (mTasks) {
            // Clearing the throttle timestamp lets the first progress update of a restarted
            // download post immediately.
            mLastNotificationPostDates.remove(issueUri);

            DownloadTask task = mTasks.get(issueUri);
            if (task != null) {
                // The task is cancelled and set to UNKNOWN before it leaves the map; once it is
                // gone, any pending delayed state message for it is dropped by
                // ProcessStateChangeHandler, so UNKNOWN is not overwritten.
                cancelDownload(task);
                notifyDownloadPaused(issueUri);
                mTasks.remove(issueUri);
                if (delete) {
                    // Deletion runs in the background here because this path runs inside the lock
                    // on mTasks.
                    deleteIssueDirectory(task, true);
                }
            } else {
                Log.warn("could not find task to be cancelled, uri: " + issueUri);
            }
        }
    }

    /**
     * Removes the ads container inside the issue directory through the AdManager, then the
     * directory itself, in the background or on the calling thread depending on async.
     */
    private void deleteIssueDirectory(DownloadTask task, boolean async) {
        String issueId = task.issueValues.getAsString("id");
        File issueDownloadPath = Librarian.getIssueDownloadDir(this, issueId);
        mAdManager.deleteContainer(new File(issueDownloadPath, "ads"));

        if (async) {
            IOUtils.deleteDirQuietlyInBackground(issueDownloadPath);
        }
        else {
            IOUtils.deleteDirQuietly(issueDownloadPath);
        }
    }

    /**
     * Removes the task's progress notification if one was ever posted, stops the IssueMeta, and
     * records UNKNOWN; an exception from IssueMeta.cancel is logged so the state update still
     * happens.
     */
    private void cancelDownload(DownloadTask task) {
        if (task.notificationBuilder != null) {
            mNotificationManager.cancel(task.notificationTag, NOTIFICATION_DOWNLOAD_PROGRESS);
        }

        IssueMeta meta = task.issueMeta;
        if (meta != null) {
            try {
                meta.cancel();
            } catch (Exception e) {
                Log.error("unexpected error while cancelling IssueMeta", e);
            }
        }

        setIssueProcessState(task, "UNKNOWN");
    }

    /**
     * Acts as a toggle: an issue with a running task is paused and keeps its data, and an issue
     * without one starts downloading. The lock makes the lookup and the start or cancel one step
     * against other callers.
     */
    public void toggleIssueDownload(Uri issueUri, DownloadCallbacks listener) {
        ensureMaggio();
        Log.debug("uri: " + issueUri + ", listener: " + listener);

        synchronized (mTasks) {
            DownloadTask task = mTasks.get(issueUri);
            if (task != null) {
                cancelDownload(issueUri, false);
            } else {
                startDownload(issueUri, listener);
            }
        }
    }

    /**
     * Reads the issue row with the IssueQuery projection; nothing starts when the URI has no row,
     * and only an error is logged.
     */
    private void startDownload(Uri issueUri, DownloadCallbacks listener) {
        ContentValues values = new ContentValues();
        boolean exist = LibraryContract.RemoteIssues.loadInto(getContentResolver(), issueUri, IssueQuery.PROJECTION, values);

        if (exist) {
            notifyDownloadStarting(issueUri);
            // Tasks started here always show a notification; the constructor throws if listener is
            // null.
            DownloadTask task = new DownloadTask(issueUri, values, listener, true);
            // The task must be in the map before submitDownload, because onIssueMeta looks it up
            // by URI and ignores metadata for a URI that has no task.
            mTasks.put(issueUri, task);
            submitDownload(task);
        } else {
            Log.error("no such issue to download, uri: " + issueUri);
        }
    }

    private void notifyDownloadStarting(Uri issueUri) {
        Intent intent = new Intent(ACTION_DOWNLOAD_STARTING)
                .putExtra(EXTRA_URI, issueUri)
                .putExtra(EXTRA_PROGRESS, NO_PROGRESS);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloadPaused(Uri issueUri) {
        Intent intent = new Intent(ACTION_PAUSE)
                .putExtra(EXTRA_URI, issueUri);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Chooses between resuming from an existing issue directory and creating a fresh one; both
     * paths end in onIssueMeta.
     */
    private void submitDownload(final DownloadTask task) {
        final Uri issueUri = task.issueUri;
        final ContentValues values = task.issueValues;
        final String issueId = values.getAsString("id");
        final File issueDownloadPath = Librarian.getIssueDownloadDir(this, issueId);

        // Counts how many times the task has been submitted, and QUEUED is recorded before any
        // loading begins.
        ++task.timesStarted;
        setIssueProcessState(task, "QUEUED");

        if (issueDownloadPath.exists()) {
            Log.debug("loading issueMeta from existing data");
            // Existing data is loaded asynchronously; when it cannot be read, the directory is
            // wiped and the issue is downloaded from scratch.
            mMaggio.loadIssueMeta(issueId, issueDownloadPath, new Maggio.IssueMetaAdditionListener() {
                @Override
                public void onLoadedIssueMeta(Maggio maggio, IssueMeta issueMeta, File dataDir) {
                    onIssueMeta(issueUri, issueMeta, values);
                }

                @Override
                public void onFailedLoadingIssueMeta(
                    Maggio maggio, String issueID, File dataDir, Exception e
                ) {
                    Log.error("loading issue meta failed, issueID: " + issueID
                            + ", filePath: " + dataDir, e);
                    // Deleted synchronously so the old directory is fully gone before
                    // downloadNewIssue recreates it with mkdirs; a background delete could remove
                    // the new directory.
                    deleteIssueDirectory(task, false);
                    downloadNewIssue(issueDownloadPath, issueUri, issueId, values);
                }
            });
        } else {
            Log.debug("no previous issue directory, create");
            downloadNewIssue(issueDownloadPath, issueUri, issueId, values);
        }
    }

    /**
     * Creates the issue directory and a new IssueMeta in it, then passes it to the same handler
     * used for loaded metadata.
     */
    private void downloadNewIssue(File issueDownloadPath, Uri issueUri, String issueId, ContentValues
            values) {
        issueDownloadPath.mkdirs();

        IssueMeta meta = mMaggio.createIssueMeta(issueId, issueDownloadPath);
        onIssueMeta(issueUri, meta, values);
    }

    /**
     * Writes the state only when it differs from the task's cached processState, so a repeated
     * DOWNLOADING from many callbacks causes one provider update.
     */
    private void setIssueProcessState(DownloadTask task, String processState) {
        if (!processState.equals(task.processState)) {
            ContentValues values = new ContentValues(1);
            values.put("process_state", processState);

            mQueryHandler.startUpdate(0, task, task.issueUri, values, null, null);
            // The cache is updated as soon as the asynchronous update is queued, not when it
            // completes, so the next comparison already sees the new state.
            task.processState = processState;
            Log.debug("process state updated to: " + processState + " for " + task.issueUri);
        }
    }

    /**
     * Delayed variant of the state update. The comparison with task.processState is made now, but
     * the write happens after delayMillis, and only while the task is still running.
     */
    private void setIssueProcessState(DownloadTask task, String processState, long delayMillis) {
        // Because task.processState changes only when the message fires, repeated calls with the
        // same new state keep rescheduling: callbacks arriving every 100 ms push the write back
        // until 500 ms after the last one.
        if (!processState.equals(task.processState)) {
            ChangeStateData data = new ChangeStateData(task, processState);
            // One delayed state change is pending per task: a newer request replaces the task's
            // older one, so rapid progress callbacks collapse into a single database write.
            if (task.pendingStateChange != null) {
                mProcessStateChangeHandler.removeMessages(MSG_CHANGE_PROCESS_STATE, task.pendingStateChange);
            }
            task.pendingStateChange = data;
            mProcessStateChangeHandler.sendMessageDelayed(
                    mProcessStateChangeHandler.obtainMessage(MSG_CHANGE_PROCESS_STATE, data),
                    delayMillis
            );
        }
    }

    /**
     * Sets process_state to READY only on rows currently COMPLETING; a null URI targets the whole
     * remote issues table and a given URI only that issue.
     */
    private void startClearCompletingStateUpdate(Uri issueUri) {
        ContentValues values = new ContentValues(1);
        values.put("process_state", "READY");
        mQueryHandler.startUpdate(
                0,
                null,
                issueUri != null ? issueUri : LibraryContract.RemoteIssues.CONTENT_URI,
                values,
                "process_state=?",
                new String[]{"COMPLETING"}
        );
    }

    /**
     * Finishes a task: throttle entry cleared, analytics written, READY recorded, live listeners
     * given an intent for the reading activity, ISSUE_READY broadcast, then the task removed from
     * the map.
     */
    private void notifyIssueReady(Uri uri, IssueMeta issueMeta) {
        Log.debug("notifyIssueReady for " + uri);
        synchronized (mTasks) {
            mLastNotificationPostDates.remove(uri);

            DownloadTask task = mTasks.get(uri);
            if (task != null) {
                writeEventIssueReady(task);

                // A pending delayed DOWNLOADING or COMPLETING change of the task is dropped when
                // it fires, as the task is gone by then, so it cannot move the row out of READY.
                setIssueProcessState(task, "READY");
                Log.debug("notifying " + task.listeners.size() + " listeners");
                // Listeners are weak references, so a listener collected since registering is
                // skipped with a warning.
                for (WeakReference<DownloadCallbacks> ref : task.listeners) {
                    DownloadCallbacks l = ref.get();
                    if (l != null) {
                        // The intent comes from the IssueMeta and carries the issue's product tag
                        // for analytics.
                        l.onIssueReady(uri, issueMeta.intentForReadingActivity(this, mAnalyticsListener)
                                .putExtra(Maggio.ANALYTICS_PRODUCT_TAG, task.issueValues.getAsString("product_tag")));
                    } else {
                        Log.warn("not notifying about issue ready, listener already released");
                    }
                }

                Intent intent = new Intent(ACTION_ISSUE_READY)
                        .putExtra(EXTRA_URI, task.issueUri);
                mBroadcastManager.sendBroadcast(intent);
                // Removal comes last so the task is still in the map while listeners and receivers
                // react.
                mTasks.remove(uri);
            } else {
                Log.warn("there was no task for uri: " + uri);
            }
        }
    }

    /**
     * Runs without the mTasks lock; a task missing from the map means it was cancelled or
     * finished, and the progress is dropped.
     */
    private void notifyDownloadProgressed(Uri issueUri, long downloaded, long total, double downloadSpeed, boolean isPreparedForPresentation) {
        final DownloadTask task = mTasks.get(issueUri);
        if (task != null) {
            // A total of zero or less means the size is unknown, which gives indeterminate
            // progress.
            final boolean fileSizeKnown = total > 0;
            setIssueProcessState(task, "DOWNLOADING", DEFAULT_PROCESS_STATE_CHANGE_DELAY);

            // With no earlier post the last time is 0, so the first progress update always posts.
            final long lastProgressPostTime = mLastNotificationPostDates.containsKey(issueUri) ? mLastNotificationPostDates.get(issueUri) : 0;
            long now = System.currentTimeMillis();

            // Posts at most once every 250 ms per issue: with the last post at 10,000 ms, updates
            // at 10,100 and 10,200 are skipped and the one at 10,260 posts.
            if (now - lastProgressPostTime >= 250) {
                if (task.showNotification) {
                    // Byte counts are cast to int for the notification's progress bar.
                    postDownloadProgressNotification(issueUri, (int) downloaded, (int) total, task, fileSizeKnown);
                }
                postDownloadProgressBroadcast(issueUri, downloaded, total, downloadSpeed, isPreparedForPresentation, fileSizeKnown);

                mLastNotificationPostDates.put(issueUri, now);
            }
        }
    }

    /**
     * Progress is a whole percentage: downloaded 512 of total 2048 gives 0.25 * 100 = 25, and an
     * unknown size sends NO_PROGRESS.
     */
    private void postDownloadProgressBroadcast(Uri issueUri, float downloaded, float total, double downloadSpeed, boolean isPreparedForPresentation, boolean fileSizeKnown) {
        final Intent progressChangeIntent = new Intent(ACTION_DOWNLOAD_PROGRESS_CHANGE);

        int progress = fileSizeKnown ? (int) (downloaded / total * 100) : NO_PROGRESS;
        progressChangeIntent.putExtra(EXTRA_PROGRESS, progress);
        progressChangeIntent.putExtra(EXTRA_URI, issueUri);
        progressChangeIntent.putExtra(EXTRA_DOWNLOAD_SPEED_STRING, getDownloadSpeedString(downloadSpeed));
        progressChangeIntent.putExtra(EXTRA_PREPARED_FOR_PRESENTATION, isPreparedForPresentation);

        mBroadcastManager.sendBroadcast(progressChangeIntent);
    }

    /**
     * The builder, tag, texts, tap intent and cancel action are created once per task on the first
     * post; later posts only change the progress and re-notify.
     */
    private void postDownloadProgressNotification(Uri issueUri, int downloaded, int total, DownloadTask task, boolean fileSizeKnown) {
        NotificationCompat.Builder builder = task.notificationBuilder;
        if (builder == null) {
            builder = new NotificationCompat.Builder(IssueDownloadService.this);
            builder.setContentTitle(mLocale.getString(R.string.ui_notif_download_progress_content_title));
            String productName = task.issueValues.getAsString("product_name");
            String issueName = task.issueValues.getAsString("name");
            builder.setContentText(mLocale.getString(R.string.ui_notif_download_progress_content_text, productName, issueName));
            builder.setSmallIcon(R.drawable.m_ic_stat_av_download);
            builder.setOngoing(true);
            // Tapping the notification brings LibraryActivity to the front, reusing an existing
            // instance instead of stacking a new one.
            Intent openIntent = new Intent(IssueDownloadService.this, LibraryActivity.class);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(IssueDownloadService.this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // The cancel button sends ACTION_DELETE with the issue URI back to this service, which
            // cancels the download and deletes its data in onStartCommand.
            final Intent cancelIntent = new Intent(Intent.ACTION_DELETE, issueUri, IssueDownloadService.this, IssueDownloadService.class);
            builder.addAction(R.drawable.m_ic_stat_navigation_cancel, mLocale.getString(R.string.ui_notif_download_action_cancel), PendingIntent.getService(IssueDownloadService.this, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            task.notificationBuilder = builder;
            task.notificationTag = issueUri.toString();
        }

        // An unknown size shows an indeterminate bar; otherwise the bar is downloaded out of
        // total, for example 512 of 2048.
        builder.setProgress(total, downloaded, !fileSizeKnown);
        mNotificationManager.notify(task.notificationTag, NOTIFICATION_DOWNLOAD_PROGRESS, builder.build());
    }

    /**
     * Formats the speed by dividing by 1024 once or twice: 3,145,728 gives kb 3072, which is over
     * 1024, so "3.0 MB/s"; 512,000 gives "500 kB/s"; zero or a negative value gives an empty
     * string.
     */
    private String getDownloadSpeedString(double downloadSpeed) {
        String text = "";
        if (downloadSpeed > 0) {
            double kb = downloadSpeed / 1024;
            if (kb > 1024) {
                double mb = kb / 1024;
                text = String.format(Locale.US, "%.1f", mb) + " MB/s";
            }
            else {
                text = String.format(Locale.US, "%.0f", kb) + " kB/s";
            }
        }
        return text;
    }

    /**
     * Nothing is broadcast for progress of zero or less; otherwise a fraction becomes a
     * percentage, so 0.42 is sent as 42.
     */
    private void notifyProcessingProgressed(final Uri issueUri, float progress, boolean isPreparedForPresentation) {
        if (!(progress <= 0)) {
            final Intent intent = new Intent(ACTION_PROCESSING_PROGRESS_CHANGE);
            intent.putExtra(EXTRA_PROGRESS, (int) (progress * 100));
            intent.putExtra(EXTRA_URI, issueUri);
            intent.putExtra(EXTRA_PREPARED_FOR_PRESENTATION, isPreparedForPresentation);
            mBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Records completion analytics with the time since the task was created, schedules COMPLETING
     * with the usual delay, and removes the progress notification, since processing follows
     * without byte progress.
     */
    private void notifyDownloadCompleted(Uri issueUri) {
        Log.debug("download completed for: " + issueUri);
        synchronized (mTasks) {
            DownloadTask task = mTasks.get(issueUri);

            if (task != null) {
                writeEventDownloadCompleted(task);

                setIssueProcessState(task, "COMPLETING", DEFAULT_PROCESS_STATE_CHANGE_DELAY);
            }
            if (task != null && task.notificationBuilder != null) {
                mNotificationManager.cancel(task.notificationTag, NOTIFICATION_DOWNLOAD_PROGRESS);
            }
        }
    }

    /**
     * Sends the generic localized open-error message.
     */
    private void notifyError(DownloadTask task, Exception error) {
        notifyError(task, mLocale.getString(R.string.ui_error_generic_issue_open_error, ""), error);
    }

    /**
     * Broadcasts ACTION_ERROR with the message and the task's URI; the exception argument is not
     * included in the broadcast.
     */
    private void notifyError(DownloadTask task, String error, Exception ex) {
        Intent intent = new Intent(ACTION_ERROR)
                .putExtra(EXTRA_MESSAGE, error)
                .putExtra(EXTRA_URI, task.issueUri);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Schedules COMPLETING and asks the IssueMeta to prepare for presentation; success finishes
     * the task as ready, while failure reports the exception, broadcasts an error and cancels the
     * download with its data deleted.
     */
    private void startPreparingForPresentation(final DownloadTask task, final Uri issueUri, final IssueMeta issueMeta) {
        Log.verbose("startPreparingForPresentation, uri: " + issueUri);
        setIssueProcessState(task, "COMPLETING", DEFAULT_PROCESS_STATE_CHANGE_DELAY);
        issueMeta.startPreparingForPresentation(new IssueMeta.PreparationListener() {
            @Override
            public void onIssueMetaPrepared(IssueMeta issueMeta) {
                notifyIssueReady(issueUri, issueMeta);
            }

            @Override
            public void onIssueMetaPreparationFailed(IssueMeta meta, Exception e) {
                Librarian.reportException("issueMetaPreparationFailed, meta: " + meta, e);
                notifyError(task, e);
                cancelDownload(issueUri, true);
            }
        });
    }

    /**
     * Attaches the load delegate that connects IssueMeta callbacks to this service, then picks the
     * next step from the meta's current state.
     */
    private void onIssueMeta(final Uri issueUri, IssueMeta issueMeta, final ContentValues issueValues) {
        Log.debug("onIssueMeta: " + issueMeta + ", issue id: " + issueValues.getAsString("id"));
        // The task may have been cancelled while the metadata loaded; then the meta is ignored.
        DownloadTask task = mTasks.get(issueUri);
        if (task != null) {
            task.issueMeta = issueMeta;
            issueMeta.setLoadDelegate(new LoadDelegateSupport() {
                @Override
                public DataProcessor dataProcessorForIssueMeta(IssueMeta issueMeta, boolean forMetadata) {
                    DataProcessor processor;
                    String issueEncryptionKey = issueValues.getAsString("encryption_key");
                    String issueEncryptionIV = issueValues.getAsString("encryption_iv");
                    boolean hasKeys = !TextUtils.isEmpty(issueEncryptionKey) && !TextUtils.isEmpty(issueEncryptionIV);

                    if (hasKeys) {
                        String dataKey = getDataEncryptionKey();
                        String dataIv = getDataEncryptionIv(issueValues);
                        if (!TextUtils.isEmpty(dataIv) && !TextUtils.isEmpty(dataKey)) {
                            // The issue's key comes hex-encoded and encrypted: it is decrypted
                            // with the data key and the issue's own IV, then turned back into hex
                            // for the decryptor, which uses the data IV.
                            byte[] encryptionKeyRawBytes = StringUtils.hexStringToByteArray(issueEncryptionKey);
                            byte[] keyBytes = StringUtils.decryptBytes(encryptionKeyRawBytes, dataKey, issueEncryptionIV);
                            String encryptionKeyHex = StringUtils.byteArrayToHexString(keyBytes);
                            processor = CryptorDataProcessor.newAESNoPaddingDecryptor(dataIv, encryptionKeyHex);
                        } else {
                            throw new IllegalStateException("no encryption keys in who-am-i data");
                        }
                    } else {
                        if (LibraryDeployment.INSTANCE.isPreview()) {
                            processor = NoOpDataProcessor.INSTANCE;
                        } else {
                            throw new IllegalStateException("no encryption keys in issue data for non preview app");
                        }
                    }
                    return processor;
                }

                @Override
                public void issueMetaDownloadCompleted(IssueMeta meta) {
                    notifyDownloadCompleted(issueUri);
                }

                @Override
                public void issueMetaDownloadProgressed(IssueMeta meta, long downloaded, long total) {
                    Log.verbose("issueMetaDownloadProgressed: " + downloaded + "/" + total);
                    notifyDownloadProgressed(issueUri, downloaded, total, meta.getLoadState().getCurrentDownloadSpeed(), meta.isPreparedForPresentation());
                }

                @Override
                public void issueMetaProcessingProgressed(IssueMeta meta, float progress) {
                    Log.debug("issueMetaProcessingProgressed: " + progress);
                    if (meta.getLoadState().isDoneDownloading()) {
                        notifyProcessingProgressed(issueUri, progress, meta.isPreparedForPresentation());
                    }
                    // Analytics record processing completion only when progress reaches exactly 1.
                    if (progress == 1) {
                        LibraryAnalytics.write(LibraryEvent.obtain("Processing completed"));
                    }
                }

                @Override
                public void issueMetaStartedDownload(IssueMeta meta) {
                    Log.debug("issueMetaStartedDownload");
                    // The start of a download is recorded at once, without the delay used for
                    // progress callbacks.
                    setIssueProcessState(task, "DOWNLOADING");
                    LibraryAnalytics.write(LibraryEvent.obtain("Download began"));
                }

                @Override
                public void issueMetaReadyForPresentationPreparation(IssueMeta meta) {
                    startPreparingForPresentation(task, issueUri, meta);
                }

                // Resets this issue's row from COMPLETING to READY first. A failure before the
                // download finished deletes the partial data; a failure after it keeps the
                // downloaded data. Both cases cancel the task and broadcast an error.
                @Override
                public void issueMetaLoadFailed(IssueMeta meta, Exception e) {
                    startClearCompletingStateUpdate(task.issueUri);
                    if (!meta.getLoadState().isDoneDownloading()) {
                        Librarian.reportException("issueMetaLoadFailed, not downloaded, deleting data, issueMeta: " + meta, e);
                        cancelDownload(issueUri, true);
                    } else {
                        Log.warn("issueMetaLoadFailed, already downloaded, ignoring error, issueMeta: " + meta, e);
                        cancelDownload(issueUri, false);
                    }

                    notifyError(task, e);
                }
            });

            // Checked in this order: already prepared finishes at once, ready to prepare starts
            // preparation, and otherwise a meta that is not loading is started, continued or
            // resumed in processing. A meta that is already loading is only logged.
            if (issueMeta.isPreparedForPresentation()) {
                Log.debug("onIssueMeta: isPreparedForPresentation == true");
                notifyIssueReady(issueUri, issueMeta);
            } else if (issueMeta.isReadyToBePreparedForPresentation()) {
                Log.debug("onIssueMeta: isReadyToBePreparedForPresentation");
                startPreparingForPresentation(task, issueUri, issueMeta);
            } else if (!issueMeta.isLoading()) {
                if (issueMeta.isDownloadStartable()) {
                    startDownload(task);
                } else if (issueMeta.isDownloadContinuable()) {
                    HashMap<String, String> headers = getBasicHeaders();
                    // Continuing a download passes only the request headers; the other two
                    // arguments are null.
                    issueMeta.continueDownload(null, null, headers);
                } else if (issueMeta.isProcessingContinuable()) {
                    issueMeta.continueProcessing();
                } else {
                    Log.error("no options to process issueMeta: " + issueMeta);
                }
            } else {
                Log.error("onIssueMeta: other state, issueMeta: " + issueMeta);
            }
        } else {
            Log.warn("issueMeta received but task already removed, issueUri: " + issueUri);
        }
    }

    /**
     * Preview deployments use the key from string resources; all others use the key from the app
     * config loaded by ensureUser.
     */
    private String getDataEncryptionKey() {
        String dataKey;
        if (LibraryDeployment.INSTANCE.isPreview()) {
            dataKey = getString(R.string.m_config_encryption_key);
        } else {
            dataKey = mAppConfig.key;
        }
        return dataKey;
    }

    /**
     * An IV stored on the issue row takes precedence; the app config IV is used when the row's
     * value is null or empty.
     */
    private String getDataEncryptionIv(ContentValues issueValues) {
        String dataIv = issueValues.getAsString("encryption_source_iv");
        if (TextUtils.isEmpty(dataIv)) {
            dataIv = mAppConfig.iv;
        }
        return dataIv;
    }

    /**
     * Builds the download request from the issue row's URLs, versions, variant and sizes; a
     * malformed archive or metadata URL is reported and the task is cancelled with its data
     * deleted.
     */
    private void startDownload(DownloadTask task) {
        final ContentValues issueValues = task.issueValues;
        final IssueMeta issueMeta = task.issueMeta;
        try {
            URL archiveUrl = new URL(issueValues.getAsString("archive_url"));
            URL metadataUrl = new URL(issueValues.getAsString("metadata_url"));
            int packageVersion = issueValues.getAsInteger("package_version");
            int metadataVersion = issueValues.getAsInteger("metadata_version");
            String variantName = issueValues.getAsString("variant_name");
            long archiveSize = issueValues.getAsLong("archive_size");
            long metadataSize = issueValues.getAsLong("metadata_size");
            HashMap<String, String> headers = getBasicHeaders();
            issueMeta.startDownload(
                archiveUrl,
                metadataUrl,
                packageVersion,
                metadataVersion,
                variantName,
                archiveSize,
                metadataSize,
                null,
                null,
                headers,
                true);
        } catch (MalformedURLException e) {
            Librarian.reportException("bad issue url(s), archive_url: " + issueValues.getAsString("archive_url")
                    + ", metadata_url: " + issueValues.getAsString("metadata_url"), e);
            cancelDownload(task.issueUri, true);
        }
    }

    /**
     * Returns null, not an empty map, when no token is saved in the default shared preferences;
     * otherwise the only header is X-MAGGIO-TOKEN with the stored token.
     */
    private HashMap<String, String> getBasicHeaders() {
        HashMap<String, String> headers = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IssueDownloadService.this);
        String maggioToken = prefs.getString("maggio-token", null);
        if (maggioToken != null) {
            headers = new HashMap<>();
            headers.put("X-MAGGIO-TOKEN", maggioToken);
        }
        return headers;
    }

    /**
     * Loads the app config, then on first call gets the AdManager from the application, throwing
     * if there is none, and configures the Maggio singleton with the default display only if
     * nothing configured it before.
     */
    private void ensureMaggio() {
        ensureUser();

        if (mMaggio == null) {
            LibraryApplication app = (LibraryApplication) getApplicationContext();

            mAdManager = app.getAdManager();
            if (mAdManager == null) {
                throw new IllegalStateException("AdManager could not be created");
            }
            if (!Maggio.isInstanceConfigured()) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Maggio.configureInstance(mAdManager, wm.getDefaultDisplay(), getApplication());
            }
            mMaggio = Maggio.getInstance();
        }
    }

    /**
     * The app config is read once per service instance and kept for key and IV lookups.
     */
    private void ensureUser() {
        if (mAppConfig == null) {
            mAppConfig = UserProfile.newInstance(this).getAppConfig();
        }
    }

    private static class DownloadServiceAsyncQueryHandler extends AsyncQueryHandler {
        public DownloadServiceAsyncQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }
    }

    /**
     * Applies delayed state changes on the handler's looper, writing through the immediate
     * setIssueProcessState.
     */
    private static class ProcessStateChangeHandler extends Handler {

        private final WeakReference<IssueDownloadService> mService;

        public ProcessStateChangeHandler(IssueDownloadService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHANGE_PROCESS_STATE) {
                ChangeStateData data = (ChangeStateData) msg.obj;
                // The service is held weakly so pending messages do not keep it alive. A task
                // cancelled or finished in the meantime keeps the state it was given then.
                IssueDownloadService service = mService.get();
                // Identity comparison ensures a message for an older task object of the same URI,
                // for example one paused and restarted, is not applied to the new task.
                if (service != null && service.mTasks.get(data.task.issueUri) == data.task) {
                    service.setIssueProcessState(data.task, data.newState);
                }
            }
        }
    }

    /**
     * Mutable per-download record held in mTasks and owned by the service; its fields are read and
     * written directly by the service methods.
     */
    static class DownloadTask {
        String notificationTag;
        NotificationCompat.Builder notificationBuilder;
        boolean showNotification;
        int timesStarted;
        /**
         * Both timestamps are taken at construction; startMillis gives the duration reported when
         * the download completes.
         */
        long startMillis;
        boolean canceled;
        long submitted;
        ArrayList<WeakReference<DownloadCallbacks>> listeners;
        Uri issueUri;
        ContentValues issueValues;
        IssueMeta issueMeta;
        /**
         * Last state requested for the row, cached to skip duplicate writes; null until the first
         * update.
         */
        String processState;
        /**
         * Payload of the task's latest delayed state message, so a newer request can remove it
         * from the handler's queue.
         */
        ChangeStateData pendingStateChange;

        public DownloadTask(Uri issueUri, ContentValues issueValues, DownloadCallbacks listener, boolean showNotification) {
            this.startMillis = System.currentTimeMillis();
            this.submitted = System.currentTimeMillis();
            this.listeners = new ArrayList<WeakReference<DownloadCallbacks>>();
            this.issueUri = issueUri;
            this.issueValues = issueValues;
            this.showNotification = showNotification;
            addListener(listener);
        }

        /**
         * Null listeners are rejected, duplicates by identity are ignored, and references whose
         * listener was collected are pruned while scanning.
         */
        public void addListener(DownloadCallbacks listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener must be non null");
            }

            Iterator<WeakReference<DownloadCallbacks>> i = listeners.iterator();
            while (i.hasNext()) {
                DownloadCallbacks l = i.next().get();
                if (l == null) {
                    Log.warn("existing listener already detached, removing entry");
                    i.remove();
                    continue;
                } else if (l == listener) {
                    Log.debug("listener already registered: " + listener);
                    return;
                }
            }

            listeners.add(new WeakReference<DownloadCallbacks>(listener));
        }

        /**
         * Only sets the flag; it does not stop the IssueMeta.
         */
        public void cancel() {
            canceled = true;
        }
    }

    /**
     * The Duration attribute is the time in milliseconds since the task was constructed, for
     * example 42,000 for a download that finished 42 seconds after it started.
     */
    private void writeEventDownloadCompleted(DownloadTask task) {
        LibraryEvent event = LibraryEvent.obtain("Download completed");
        event.withAttribute("Duration", System.currentTimeMillis() - task.startMillis);
        LibraryAnalytics.write(event);
    }

    /**
     * Writes a ready-to-read analytics event with no attributes.
     */
    private void writeEventIssueReady(DownloadTask task) {
        LibraryEvent event = LibraryEvent.obtain("Downloaded issue ready to read");
        LibraryAnalytics.write(event);
    }
}
