package fi.selbenix.maggio.library.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryClient;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.loader.IssueLoadInfo;
import fi.selbenix.maggio.library.loader.IssuesLoader;
import fi.selbenix.maggio.library.loader.SingleIssueLoader;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.util.DetachableResultReceiver;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.richiekit.Log;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Started with an issue GUID extra; syncs issues, loads that single issue and, only if it is
 * locked, downloads it and posts a local notification when it is ready. Every path ends in
 * cleanAndClose, which goes on to the next pushed GUID or stops the service.
 */
public class IssueDownloadNotificationService extends Service implements LibraryClient.DownloadCallbacks, IssuesLoader.IssuesLoaderListener, DetachableResultReceiver.Receiver {

    /**
     * The key for the {@link Intent}
     */
    public static final String ISSUE_GUID = "issue_guid";

    private LibraryClient mLibraryClient;

    private IssueLoadInfo mIssueLoadInfo;

    private SingleIssueLoader mIssueLoader;

    private String mIssueGuid;

    /**
     * GUIDs pushed while another issue is in progress, handled in turn.
     */
    private final ArrayDeque<String> mIssueGuids = new ArrayDeque<>();

    /**
     * Result receiver for the issue sync; it is pointed at this service only in syncNextIssue,
     * after a GUID is known.
     */
    private DetachableResultReceiver mServiceReceiver = new DetachableResultReceiver(new SyncResultHandler());

    private final LocaleContext mLocaleContext;
    private final IBinder mBinder = new ServiceBinder();

    public IssueDownloadNotificationService() {
        super();
        // The locale context is taken at construction so the notification text uses the same
        // locale as the rest of the library.
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent arrives when the system restarts the service; it is treated the same as a
        // missing GUID.
        final String issueGuid = intent != null ? intent.getStringExtra(ISSUE_GUID) : null;

        if (issueGuid == null) {
            Log.warn("No issue GUID provided");
            cleanAndClose();
            return START_NOT_STICKY;
        } else {
            mIssueGuids.add(issueGuid);
            if (mIssueGuid == null) {
                syncNextIssue();
            }
            return super.onStartCommand(intent, flags, startId);
        }
    }

    private void syncNextIssue() {
        mIssueGuid = mIssueGuids.poll();
        // load issues
        mServiceReceiver.setReceiver(this);
        Librarian.syncIssues(this, mServiceReceiver, Bundle.EMPTY, true);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    @Override
    public void onReceiveResult(final int resultCode, final Bundle resultData) {
        // The sync result code is ignored; the issue is looked up even if the sync failed, and
        // nothing happens once the GUID has been cleared.
        if (mIssueGuid != null) {
            mIssueLoader = new SingleIssueLoader(this, mIssueGuid);
            mIssueLoader.setListener(this);
            mIssueLoader.refresh();
        }
    }

    @Override
    public void onIssuesLoaded(final IssuesLoader loader, final List<IssueLoadInfo> issueLoadInfoList) {
        // An empty list means the GUID matched no known issue, so there is nothing to download.
        if (issueLoadInfoList.isEmpty()) {
            cleanAndClose();
        } else {
            // SingleIssueLoader is created for one GUID, so only the first entry is used.
            mIssueLoadInfo = issueLoadInfoList.get(0);

            // only locked (encrypted) issues are downloaded
            if (TextUtils.isEmpty(mIssueLoadInfo.encryptionIV)) {
                cleanAndClose();
                return;
            }

            // issue was locked, so downloading it
            mLibraryClient = new LibraryClient(this, new LibraryClient.ConnectionCallbacksSupport());
            // The download is requested right after connect; LibraryClient is relied on to queue
            // it until the connection is up.
            mLibraryClient.connect();
            mLibraryClient.downloadIssue(mIssueLoadInfo.uri, this);

            // The loader is no longer needed once the download has started; closing it here stops
            // further onIssuesLoaded calls from starting a second download.
            closeIssueLoader();
        }
    }

    @Override
    public void onIssueReady(final Uri localIssueUri, final Intent openIssueIntent) {
        // mIssueLoadInfo is set only when a download was started, so this guards against a
        // callback that arrives without one.
        if (mIssueLoadInfo != null) {
            showDownloadedIssueLocalNotification(mIssueLoadInfo);
        }
        cleanAndClose();
    }

    /**
     * Shows a local notification
     */
    private void showDownloadedIssueLocalNotification(final IssueLoadInfo issueLoadInfo) {
        Intent intent = new Intent(this, LibraryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT: the intent can be used only once, and every
        // notification from this service shares the same request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // The app's label resource is used as the title, so labelRes must be a string resource and
        // not a literal label.
        final int appTitleId = getApplicationInfo().labelRes;
        final String appTitle = getString(appTitleId);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_announcement_white_24dp)
                .setContentTitle(appTitle)
                .setContentText(mLocaleContext.getString(R.string.ui_downloaded_issue_notification, issueLoadInfo.name));

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);

        final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is fixed, so a newer downloaded-issue notification replaces the
        // previous one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Safe to call on any path. The loader and client may still be null when the GUID is missing
     * or the issue list is empty.
     */
    private void cleanAndClose(){
        closeIssueLoader();
        if (mLibraryClient != null) {
            mLibraryClient.disconnect();
        }
        if (mIssueGuids.isEmpty()) {
            mIssueGuid = null;
            stopSelf();
        } else {
            syncNextIssue();
        }
    }

    private void closeIssueLoader(){
        if (mIssueLoader != null){
            mIssueLoader.close();
            // The listener is cleared after close so a late callback cannot reach a stopped
            // service.
            mIssueLoader.setListener(null);
        }
    }

    /**
     * The {@link Handler} on which the result receiver delivers the issue sync results.
     */
    private static class SyncResultHandler extends Handler {

        /**
         * Created on the thread that constructs the service, so sync results are delivered on that
         * thread's looper.
         */
        public SyncResultHandler() {

        }

    }

    /**
     * A class to provide access to service's elements
     */
    private class ServiceBinder extends Binder {

        /**
         * @return the service itself
         */
        public IssueDownloadNotificationService getService(){
            return IssueDownloadNotificationService.this;
        }
    }

}
