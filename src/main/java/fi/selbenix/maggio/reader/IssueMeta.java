/*
 * Moves one issue through stages that live in fields: nothing started while mArchiveURL is null,
 * downloading until mDownloaded, processed once mIssue is set, and prepared once mIssueViewModel
 * is set; the is… predicates only read these fields. startDownload, continueDownload and
 * continueProcessing all go through startLoading, which builds an IssueLoadContext from the
 * Factory, saves state at key callbacks and relays each callback to the LoadDelegate. Files are
 * written on mFileSystemExecutor, so a write can land after the callback that asked for it. A
 * processed issue is prepared with startPreparingForPresentation, and intentForReadingActivity
 * then hands it to the reader.
 */
package fi.selbenix.maggio.reader;

import android.content.Context;
import android.content.Intent;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.loading.IssueLoadContext;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SlotAdProcessor;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.SpeedTracker;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One issue in its directory: its download, processing and preparation for the reading activity.
 * The download parameters are saved in download.json when the download starts, and the processed
 * issue in issue.json, so a later IssueMeta of the same directory continues where this one ended.
 * Used on the main thread, except loadMetadata, which runs on the file-system executor.
 */
public class IssueMeta {

    /**
     * The load listener calls the delegate directly, so it has to be set before a load starts.
     */
    public interface LoadDelegate {
        void issueMetaLoadSucceeded(IssueMeta meta);
        void issueMetaLoadFailed(IssueMeta meta, Exception error);
        void issueMetaLoadCancelled(IssueMeta meta);
        void issueMetaStartedDownload(IssueMeta meta);
        /**
         * forMetadataDownload passes on the load context's own flag unchanged.
         */
        DataProcessor dataProcessorForIssueMeta(IssueMeta meta, boolean forMetadataDownload);
        void issueMetaDownloadCompleted(IssueMeta meta);
        void issueMetaReceivedResponse(IssueMeta meta, boolean downloadResumed, long downloadedBytesBeforeResume);
        void issueMetaReceivedRequiredArchiveDownloadSize(IssueMeta meta, long requiredArchiveDownloadSize);
        void issueMetaDownloadProgressed(IssueMeta meta, long currentBytes, long totalBytes);
        void issueMetaProcessingProgressed(IssueMeta meta, float progress);
        void issueMetaReadyForPresentationPreparation(IssueMeta meta);
    }

    /**
     * Failure comes at once when the view model cannot be built; success comes only after slot ad
     * processing completes.
     */
    public interface PreparationListener {
        void onIssueMetaPrepared(IssueMeta meta);
        void onIssueMetaPreparationFailed(IssueMeta meta, Exception error);
    }

    /**
     * Not static, so it reads the speed tracker and download flag of its IssueMeta live;
     * getLoadState always hands out the same instance.
     */
    public class LoadState {
        /**
         * @return bytes per second over the last seconds of the archive download
         */
        public double getCurrentDownloadSpeed() {
            return mSpeedTracker.getCurrentSpeed();
        }

        public boolean isDoneDownloading() {
            return mDownloaded;
        }
    }

    private final String mIssueID;
    private final File mBasePath;
    private final AdManager mAdManager;
    private final Factory mFactory;
    private final Executor mFileSystemExecutor;
    private final String mUserAgent;
    /**
     * Reset when each load starts and fed the byte counts from download progress.
     */
    private final SpeedTracker mSpeedTracker = new SpeedTracker();
    private final LoadState mLoadState = new LoadState();

    // Download parameters, from startDownload or download.json; mArchiveURL is null before.
    private URL mArchiveURL;
    private URL mMetadataURL;
    private int mPackageVersion;
    private int mMetadataVersion;
    private long mArchiveSize;
    private long mMetadataSize;
    /**
     * Given to the load context twice, once for the archive and once for the metadata.
     */
    private boolean mDataNeedsProcessing;
    /**
     * Set when the load context reports completion and saved, so a later IssueMeta goes straight
     * to processing.
     */
    private boolean mDownloaded;

    private LoadDelegate mLoadDelegate;
    /**
     * Set in startLoading; cleared on success, on failure and in cancel.
     */
    private IssueLoadContext mLoadContext;
    private Issue mIssue;
    /**
     * Set only once slot ads are processed.
     */
    private IssueViewModel mIssueViewModel;

    public IssueMeta(String issueID, File basePath, AdManager adManager, Factory factory,
                     Executor fileSystemExecutor, String userAgent) {
        mIssueID = issueID;
        mBasePath = basePath;
        mAdManager = adManager;
        mFactory = factory;
        mFileSystemExecutor = fileSystemExecutor;
        mUserAgent = userAgent;
    }

    /**
     * Reads what an earlier IssueMeta saved in the directory; nothing saved leaves the download
     * startable.
     *
     * @return null on success, otherwise the error
     */
    public Exception loadMetadata() {
        // Any failure, such as a missing key, a bad URL or unreadable JSON, is returned, not
        // thrown, and fields read before it keep their new values.
        try {
            File downloadFile = new File(mBasePath, "download.json");
            // Without download.json, mArchiveURL stays null and isDownloadStartable is true.
            if (downloadFile.exists()) {
                JSONObject json = new JSONObject(Helpers.loadStringFromDisk(downloadFile));
                mArchiveURL = new URL(json.getString("archiveURL"));
                mMetadataURL = new URL(json.getString("metadataURL"));
                mPackageVersion = json.getInt("packageVersion");
                mMetadataVersion = json.getInt("metadataVersion");
                mArchiveSize = json.getLong("archiveSize");
                mMetadataSize = json.getLong("metadataSize");
                mDataNeedsProcessing = json.getBoolean("dataNeedsProcessing");
                mDownloaded = json.getBoolean("downloaded");
            }
            File issueFile = new File(mBasePath, "issue.json");
            if (issueFile.exists()) {
                mIssue = Issue.loadIssue(issueFile);
                // The content and ads paths come from this directory and match the directories
                // startLoading gives the load context.
                mIssue.setIssueBasePath(new File(mBasePath, "content"));
                mIssue.setAdsContainerPath(new File(mBasePath, "ads"));
            }
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    public void setLoadDelegate(LoadDelegate loadDelegate) {
        mLoadDelegate = loadDelegate;
    }

    public LoadState getLoadState() {
        return mLoadState;
    }

    public boolean isLoading() {
        return mLoadContext != null;
    }

    public boolean isDownloadStartable() {
        return mArchiveURL == null;
    }

    public boolean isDownloadContinuable() {
        return mArchiveURL != null && !mDownloaded;
    }

    public boolean isProcessingContinuable() {
        return mDownloaded && mIssue == null;
    }

    public boolean isReadyToBePreparedForPresentation() {
        return mIssue != null && mIssueViewModel == null;
    }

    public boolean isPreparedForPresentation() {
        return mIssueViewModel != null;
    }

    /**
     * The download parameters are saved once the archive answers, so from then on a later
     * IssueMeta can continue the download after an interruption.
     */
    public void startDownload(URL archiveURL, URL metadataURL, int packageVersion,
                              int metadataVersion, String variantName, long archiveSize,
                              long metadataSize, String username, String password,
                              HashMap<String, String> requestHeaders, boolean dataNeedsProcessing) {
        // Replaces any loaded parameters; nothing reaches disk until the archive answers.
        mArchiveURL = archiveURL;
        mMetadataURL = metadataURL;
        mPackageVersion = packageVersion;
        mMetadataVersion = metadataVersion;
        mArchiveSize = archiveSize;
        mMetadataSize = metadataSize;
        mDataNeedsProcessing = dataNeedsProcessing;
        mDownloaded = false;
        startLoading(username, password, requestHeaders);
    }

    /**
     * Reuses the parameters from loadMetadata or startDownload; credentials and headers are never
     * saved, so the caller passes them again.
     */
    public void continueDownload(String username, String password, HashMap<String, String> requestHeaders) {
        startLoading(username, password, requestHeaders);
    }

    /**
     * The archive is on disk, so the load context finds it whole and asks for nothing.
     */
    public void continueProcessing() {
        startLoading(null, null, null);
    }

    private void startLoading(String username, String password, HashMap<String, String> requestHeaders) {
        // The caller's map stays unchanged; User-Agent is put last, so it replaces any User-Agent
        // the caller gave.
        HashMap<String, String> headers = new HashMap<>();
        if (requestHeaders != null) {
            headers.putAll(requestHeaders);
        }
        headers.put("User-Agent", mUserAgent);
        // Each load measures speed from zero, so bytes from before a resume are not counted.
        mSpeedTracker.reset();
        // All files stay inside the issue directory; the ads directory is the one willBeDeleted
        // removes.
        mLoadContext = mFactory.createIssueLoadContext(mIssueID, mArchiveURL, mArchiveSize,
                mPackageVersion, mDataNeedsProcessing, mMetadataURL, mMetadataSize,
                mMetadataVersion, mDataNeedsProcessing, new File(mBasePath, "metadata.xml"),
                new File(mBasePath, "issue.partial.json"), new File(mBasePath, "download"),
                new File(mBasePath, "content"), new File(mBasePath, "ads"));
        mLoadContext.setListener(new IssueLoadContext.Listener() {
            @Override
            public DataProcessor loadContextDataProcessor(IssueLoadContext context, boolean forMetadata) {
                return mLoadDelegate.dataProcessorForIssueMeta(IssueMeta.this, forMetadata);
            }

            @Override
            public void loadContextStartedDownload(IssueLoadContext context) {
                mLoadDelegate.issueMetaStartedDownload(IssueMeta.this);
            }

            @Override
            public void loadContextReceivedResponse(IssueLoadContext context, boolean resumed, long bytesBeforeResume) {
                // Saved now because the server has answered and a partial download may exist, so a
                // later IssueMeta can continue it.
                saveDownloadState();
                mLoadDelegate.issueMetaReceivedResponse(IssueMeta.this, resumed, bytesBeforeResume);
            }

            @Override
            public void loadContextReceivedRequiredArchiveSize(IssueLoadContext context, long size) {
                // Replaces the size from startDownload in memory; it reaches disk with the next
                // saveDownloadState.
                mArchiveSize = size;
                mLoadDelegate.issueMetaReceivedRequiredArchiveDownloadSize(IssueMeta.this, size);
            }

            @Override
            public void loadContextDownloadProgressed(IssueLoadContext context, long bytes, long totalBytes) {
                mSpeedTracker.addCurrentByteCount(bytes);
                mLoadDelegate.issueMetaDownloadProgressed(IssueMeta.this, bytes, totalBytes);
            }

            @Override
            public void loadContextDownloadCompleted(IssueLoadContext context) {
                // Set before saving, so download.json records the finished download.
                mDownloaded = true;
                saveDownloadState();
                mLoadDelegate.issueMetaDownloadCompleted(IssueMeta.this);
            }

            @Override
            public void loadContextProcessingProgressed(IssueLoadContext context, float progress) {
                mLoadDelegate.issueMetaProcessingProgressed(IssueMeta.this, progress);
            }

            @Override
            public void loadContextSucceeded(IssueLoadContext context, Issue issue) {
                // Cleared first, so isLoading is already false in the delegate callbacks below.
                mLoadContext = null;
                final String json;
                try {
                    // Serialised on this thread, so the background write gets a fixed string
                    // rather than the live Issue.
                    json = issue.jsonRepresentation().toString();
                } catch (JSONException e) {
                    // mIssue stays null, so after a completed download processing remains
                    // continuable.
                    mLoadDelegate.issueMetaLoadFailed(IssueMeta.this, e);
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Helpers.saveStringToDisk(new File(mBasePath, "issue.json"), json);
                    }
                });
                // Set without waiting for issue.json to be written.
                mIssue = issue;
                mLoadDelegate.issueMetaLoadSucceeded(IssueMeta.this);
                // Success is reported first, then the delegate hears that
                // startPreparingForPresentation may be called.
                mLoadDelegate.issueMetaReadyForPresentationPreparation(IssueMeta.this);
            }

            @Override
            public void loadContextFailed(IssueLoadContext context, Exception error) {
                mLoadContext = null;
                // mDownloaded keeps its value, so a download that fails midway stays continuable.
                mLoadDelegate.issueMetaLoadFailed(IssueMeta.this, error);
            }
        });
        mLoadContext.start(username, password, headers);
    }

    private void saveDownloadState() {
        final String json;
        try {
            // Only the download parameters go to disk; credentials and headers never do.
            json = new JSONObject()
                    .put("archiveURL", mArchiveURL.toString())
                    .put("metadataURL", mMetadataURL.toString())
                    .put("packageVersion", mPackageVersion)
                    .put("metadataVersion", mMetadataVersion)
                    .put("archiveSize", mArchiveSize)
                    .put("metadataSize", mMetadataSize)
                    .put("dataNeedsProcessing", mDataNeedsProcessing)
                    .put("downloaded", mDownloaded)
                    .toString();
        } catch (JSONException e) {
            // The keys are literals and the values are strings, whole numbers and booleans, so a
            // JSONException is not expected and surfaces unchecked.
            throw new IllegalStateException(e);
        }
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Helpers.saveStringToDisk(new File(mBasePath, "download.json"), json);
            }
        });
    }

    /**
     * Stops a running load; the files stay, so the download can be continued.
     */
    public void cancel() {
        // With no load running nothing is cancelled and nothing is reported.
        if (mLoadContext != null) {
            mLoadContext.cancel();
            mLoadContext = null;
            // Reported after mLoadContext is cleared, so isLoading is false in the callback.
            mLoadDelegate.issueMetaLoadCancelled(this);
        }
    }

    /**
     * The issue directory is about to be deleted: the issue's ads leave the AdManager.
     */
    public void willBeDeleted() {
        mAdManager.deleteContainer(new File(mBasePath, "ads"));
    }

    /**
     * After this the IssueMeta reports nothing more.
     */
    public void invalidate() {
        // Cancels while the delegate is still set, so a running load still reports its
        // cancellation.
        cancel();
        mLoadDelegate = null;
    }

    /**
     * Builds the view model of the processed issue and inserts the slot ads it gets before
     * reporting.
     */
    public void startPreparingForPresentation(final PreparationListener listener) {
        final IssueViewModel issueViewModel;
        try {
            // Any failure while building goes to the listener, not the caller.
            issueViewModel = new IssueViewModel(mIssue);
        } catch (Exception e) {
            listener.onIssueMetaPreparationFailed(this, e);
            return;
        }
        // mIssueViewModel is set only on completion, so isPreparedForPresentation stays false
        // until the slot ads are in.
        SlotAdProcessor.processAdSlot(mAdManager, issueViewModel, new SlotAdProcessor.CompletionListener() {
            @Override
            public void onComplete() {
                mIssueViewModel = issueViewModel;
                listener.onIssueMetaPrepared(IssueMeta.this);
            }
        });
    }

    /**
     * Registers a presentation of the prepared issue with Maggio and returns the intent that opens
     * it in IssueReadingActivity.
     */
    public Intent intentForReadingActivity(Context context, AnalyticsListener analyticsListener) {
        Maggio.IssuePresentationInfo info = new Maggio.IssuePresentationInfo();
        info.setIssue(mIssueViewModel);
        info.setAnalyticsListener(analyticsListener);
        // Maggio keeps the info under a generated identifier, and only that identifier goes into
        // the intent.
        String identifier = Maggio.getInstance().insertNewPresentationInfo(info);
        return new Intent(context, IssueReadingActivity.class)
                .putExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY, identifier);
    }

    @Override
    public String toString() {
        // Shows the identity hash, the issue and directory, and the stage flags.
        return "IssueMeta@" + Integer.toHexString(hashCode()) + "{ issueID=" + mIssueID
                + ", basePath=" + mBasePath + ", loading=" + isLoading() + ", downloaded="
                + mDownloaded + ", processed=" + (mIssue != null) + ", prepared="
                + isPreparedForPresentation() + " }";
    }
}
