/*
 * Runs as a chain of callbacks. start reads any saved partial issue on the file-system executor,
 * then returns to the main thread to either start processing or download the metadata.
 * startProcessing then starts the ads and the archive download, and extraction begins with the
 * first response. Each extracted page file and each loaded ad queues a thumbnail operation with
 * the RuleEngine, counted in mPendingOperations. checkCompletion joins extraction, pending
 * operations and ads before reporting success, and mCancelled gates every posted callback, so the
 * listener hears of at most one failure.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.ContentDataLink;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.Operation;
import fi.selbenix.maggio.reader.rendering.PageOrientationProcessOperation;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.rendering.bitmaps.AdPageBitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.PageBitmapProvider;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownloadQueue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Downloads and processes one issue: the metadata (MetadataDownload) into an Issue, the archive
 * (IssueDownload) extracted while it downloads (ArchiveExtractor), the page links
 * (ContentDataLoader), the thumbnails (PageOrientationProcessOperation through the RuleEngine) and
 * the issue's ads (AdLoader). A partial issue JSON saved after the metadata lets a later context
 * resume without downloading the metadata again. Used on the main thread; the listener is called
 * there.
 */
public class IssueLoadContext implements MetadataDownload.Listener, ArchiveExtractor.Listener,
        AdLoader.Listener, Operation.Listener {

    /**
     * loadContextDataProcessor is the only callback that returns a value; start asks for it once
     * for each download that needs processing.
     */
    public interface Listener {
        DataProcessor loadContextDataProcessor(IssueLoadContext context, boolean forMetadata);
        void loadContextStartedDownload(IssueLoadContext context);
        void loadContextReceivedResponse(IssueLoadContext context, boolean resumed, long bytesBeforeResume);
        void loadContextReceivedRequiredArchiveSize(IssueLoadContext context, long size);
        void loadContextDownloadProgressed(IssueLoadContext context, long bytes, long totalBytes);
        void loadContextDownloadCompleted(IssueLoadContext context);
        void loadContextProcessingProgressed(IssueLoadContext context, float progress);
        void loadContextSucceeded(IssueLoadContext context, Issue issue);
        void loadContextFailed(IssueLoadContext context, Exception error);
    }

    private final RuleEngine mRuleEngine;
    private final AdManager mAdManager;
    private final String mIssueID;
    private final URL mArchiveURL;
    /**
     * Zero or less means the size is unknown. startProcessing gives it to the extractor only when
     * it is positive, and the required content length from the download can set it later.
     */
    private final long mArchiveDownloadSize;
    private final boolean mArchiveDataNeedsProcessing;
    private final URL mMetadataURL;
    private final long mMetadataDownloadSize;
    private final boolean mMetadataNeedsProcessing;
    private final File mMetadataXMLPath;
    private final File mPartialIssueJSONPath;
    private final File mArchiveFile;
    private final File mExtractionDirectory;
    private final File mAdsContainerDir;
    private final URLDownloadQueue mDownloadQueue;
    private final Executor mFileSystemExecutor;
    /**
     * Brings executor and RuleEngine callbacks back to the main thread, where the state below is
     * read and written.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final ContentDataLoader mContentDataLoader = new ContentDataLoader();

    private Listener mListener;
    /**
     * Set once by cancel. fail and the posted runnables check it, so nothing reaches the listener
     * after a cancel.
     */
    private boolean mCancelled;
    private String mUsername;
    private String mPassword;
    private HashMap<String, String> mRequestHeaders;
    /**
     * Null when the matching download needs no processing; filled from the listener in start.
     */
    private DataProcessor mMetadataProcessor;
    private DataProcessor mArchiveProcessor;
    private Issue mIssue;
    private MetadataDownload mMetadataDownload;
    private IssueDownload mIssueDownload;
    private ArchiveExtractor mArchiveExtractor;
    private AdLoader mAdLoader;
    /**
     * Success needs both flags to be set and no operations pending; see checkCompletion.
     */
    private boolean mExtractionDone;
    private boolean mAdsDone;
    /**
     * Thumbnail operations queued but not yet ended; addThumbnailOperation raises the count and
     * the main-thread step in operationEnded lowers it.
     */
    private int mPendingOperations;
    /**
     * Operations that have ended, whether they succeeded or failed without being required; used
     * only for the progress fraction.
     */
    private int mFinishedOperations;

    public IssueLoadContext(RuleEngine ruleEngine, AdManager adManager, String issueID,
                            URL archiveURL, long archiveDownloadSize, int archiveVersion,
                            boolean archiveDataNeedsProcessing, URL metadataURL,
                            long metadataDownloadSize, int metadataVersion,
                            boolean metadataNeedsProcessing, File metadataXMLPath,
                            File partialIssueJSONPath, File downloadDestinationDirectory,
                            File extractionDirectory, File adsContainerDir,
                            URLDownloadQueue downloadQueue, Executor fileSystemExecutor) {
        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mIssueID = issueID;
        mArchiveURL = archiveURL;
        mArchiveDownloadSize = archiveDownloadSize;
        mArchiveDataNeedsProcessing = archiveDataNeedsProcessing;
        mMetadataURL = metadataURL;
        mMetadataDownloadSize = metadataDownloadSize;
        mMetadataNeedsProcessing = metadataNeedsProcessing;
        mMetadataXMLPath = metadataXMLPath;
        mPartialIssueJSONPath = partialIssueJSONPath;
        // The archive always goes to a file named archive in the destination directory, which
        // start creates.
        mArchiveFile = new File(downloadDestinationDirectory, "archive");
        mExtractionDirectory = extractionDirectory;
        mAdsContainerDir = adsContainerDir;
        mDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
    }

    /**
     * Must be set before start, because start asks the listener for data processors straight away.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Starts from the partial issue of an earlier run when there is one, otherwise from the
     * metadata; the archive continues from its partial file. The data processors are asked for
     * here, so a refusal fails the load before any request.
     */
    public void start(String username, String password, HashMap<String, String> requestHeaders) {
        mUsername = username;
        mPassword = password;
        mRequestHeaders = requestHeaders;
        // Called before anything can fail, so that each exit, whether through cancel or
        // checkCompletion, is matched by a downloadDidEnd.
        mRuleEngine.downloadBegan(mIssueID);
        try {
            mMetadataProcessor = mMetadataNeedsProcessing ? mListener.loadContextDataProcessor(this, true) : null;
            mArchiveProcessor = mArchiveDataNeedsProcessing ? mListener.loadContextDataProcessor(this, false) : null;
        } catch (Exception e) {
            // If the listener cannot give a processor, the load fails here; downloadDidEnd is
            // still called through cancel.
            fail(e);
            return;
        }
        // The directories are made before any work is queued, so that the archive file and the ads
        // can be written under them.
        mArchiveFile.getParentFile().mkdirs();
        mAdsContainerDir.mkdirs();

        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Issue partialIssue = null;
                // A missing or unreadable partial issue leaves partialIssue null, and the
                // main-thread step then downloads the metadata instead.
                if (mPartialIssueJSONPath.exists()) {
                    try {
                        partialIssue = Issue.loadIssue(mPartialIssueJSONPath);
                    } catch (Exception e) {
                        Log.warn("partial issue unreadable, downloading metadata again", e);
                    }
                }
                final Issue issue = partialIssue;
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If cancel ran while the file was being read, the result is dropped.
                        if (mCancelled) {
                            return;
                        }
                        if (issue != null) {
                            startProcessing(issue);
                        } else {
                            // The download reports back through this object's
                            // MetadataDownload.Listener methods.
                            mMetadataDownload = new MetadataDownload(mDownloadQueue, mFileSystemExecutor);
                            mMetadataDownload.setListener(IssueLoadContext.this);
                            mMetadataDownload.startDownload(mMetadataURL, mMetadataDownloadSize, mUsername, mPassword);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops every step; queued thumbnail operations are dropped with the RuleEngine's
     * downloadDidEnd. No listener call follows.
     */
    public void cancel() {
        // Repeat calls return early, so every step is cancelled, and downloadDidEnd is called,
        // only once.
        if (mCancelled) {
            return;
        }
        mCancelled = true;
        if (mMetadataDownload != null) {
            mMetadataDownload.cancel();
        }
        if (mIssueDownload != null) {
            mIssueDownload.cancel();
        }
        if (mArchiveExtractor != null) {
            mArchiveExtractor.cancel();
        }
        if (mAdLoader != null) {
            mAdLoader.cancel();
        }
        mRuleEngine.downloadDidEnd(mIssueID);
    }

    /**
     * Does nothing after a cancel. Otherwise it cancels first, so the load has already stopped
     * when the listener hears of the error.
     */
    private void fail(Exception error) {
        if (!mCancelled) {
            cancel();
            mListener.loadContextFailed(this, error);
        }
    }

    // Metadata

    @Override
    public void metadataDownloadDidStart(MetadataDownload download) {
    }

    @Override
    public void metadataDownloadProgressed(MetadataDownload download, long receivedByteLength, long totalByteLength) {
    }

    @Override
    public DataProcessor metadataDownloadDataProcessor(MetadataDownload download) {
        return mMetadataProcessor;
    }

    @Override
    public void metadataDownloadDidFailWithError(MetadataDownload download, Exception error) {
        // A null error is replaced with one naming the URL, so the listener always receives an
        // exception.
        fail(error != null ? error : new Exception("Metadata download failed: " + mMetadataURL));
    }

    /**
     * The issue gets what the metadata lacks: its ID, the file format version and the thumbnails
     * of every page orientation, all sizes the page is shown in but the fullscreen one. The
     * metadata and the issue are saved before the archive is asked for.
     */
    @Override
    public void metadataDownloadDidSucceed(MetadataDownload download, final byte[] data, Issue issue) {
        issue.setID(mIssueID);
        issue.setFileFormatVersionNumber(Issue.CURRENT_FILE_FORMAT_VERSION);
        for (Page page : issue.getPages()) {
            for (PageOrientation pageOrientation : page.getPageOrientations()) {
                ArrayList<Size> sizes = page.getSpread().allImageSizes(page, pageOrientation.getOrientation());
                ArrayList<Thumbnail> thumbnails = new ArrayList<>();
                // Index 0 is skipped; with three sizes, page 4 gets two thumbnails whose files end
                // in -1.jpeg and -2.jpeg.
                for (int i = 1; i < sizes.size(); i++) {
                    PageFileReference fileReference = new PageFileReference();
                    fileReference.setType(PageFileReference.PageFileReferenceType.JPEG);
                    fileReference.setFilePath("thumbnails/" + page.getIndexInIssue() + "-"
                            + pageOrientation.getOrientation().toInt() + "-" + i + ".jpeg");
                    Thumbnail thumbnail = new Thumbnail();
                    thumbnail.setFileReference(fileReference);
                    thumbnail.setSize(sizes.get(i));
                    thumbnails.add(thumbnail);
                }
                pageOrientation.setThumbnails(thumbnails);
            }
        }

        final String json;
        try {
            // The JSON is built synchronously before startProcessing changes the issue; the
            // executor then only writes the finished string and bytes.
            json = issue.jsonRepresentation().toString();
        } catch (Exception e) {
            fail(e);
            return;
        }
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Helpers.saveBytesToDisk(mMetadataXMLPath, data);
                Helpers.saveStringToDisk(mPartialIssueJSONPath, json);
            }
        });
        // Processing starts without waiting for the saves to finish.
        startProcessing(issue);
    }

    // Archive

    /**
     * The issue gets its paths here, as the saved issue does not keep them.
     */
    private void startProcessing(Issue issue) {
        mIssue = issue;
        mIssue.setIssueBasePath(mExtractionDirectory);
        mIssue.setAdsContainerPath(mAdsContainerDir);
        // Ads are queued before the archive download so that both run at the same time;
        // startLoadingAds reads mIssue, so it must follow the assignment.
        startLoadingAds();

        mArchiveExtractor = new ArchiveExtractor();
        mArchiveExtractor.setListener(this);
        // An unknown size is left unset here; issueDownloadReceivedRequiredContentLength supplies
        // it later.
        if (mArchiveDownloadSize > 0) {
            mArchiveExtractor.setSourceFileSize(mArchiveDownloadSize);
        }

        mIssueDownload = new IssueDownload(mDownloadQueue, mFileSystemExecutor);
        mIssueDownload.configure(mArchiveURL, mArchiveFile, mArchiveDownloadSize, mUsername, mPassword);
        mIssueDownload.setRequestHeaders(mRequestHeaders);
        mIssueDownload.setListener(new IssueDownload.Listener() {
            @Override
            public void issueDownloadDidProcessExistingFile(IssueDownload issueDownload) {
                // Once the existing file has been processed, the download is continued at once,
                // without telling the listener.
                issueDownload.continueDownload();
            }

            @Override
            public void issueDownloadDidStart(IssueDownload issueDownload) {
                mListener.loadContextStartedDownload(IssueLoadContext.this);
            }

            @Override
            public void issueDownloadReceivedRequiredContentLength(IssueDownload issueDownload, long requiredContentLength) {
                // The size from the server replaces any size set from the constructor for
                // extraction, and it is also passed on to the listener.
                mArchiveExtractor.setSourceFileSize(requiredContentLength);
                mListener.loadContextReceivedRequiredArchiveSize(IssueLoadContext.this, requiredContentLength);
            }

            /**
             * The extraction reads the archive file while it grows, so it starts with the response.
             */
            @Override
            public void issueDownloadReceivedResponse(IssueDownload issueDownload, boolean downloadResumed, long downloadedBytesBeforeResume) {
                try {
                    // createNewFile leaves an existing file, as on a resume, untouched, and
                    // otherwise creates an empty one for the extractor to open.
                    mArchiveFile.createNewFile();
                } catch (IOException e) {
                    fail(e);
                    return;
                }
                mArchiveExtractor.startExtracting(mArchiveFile, mExtractionDirectory, mArchiveProcessor);
                mListener.loadContextReceivedResponse(IssueLoadContext.this, downloadResumed, downloadedBytesBeforeResume);
            }

            @Override
            public void issueDownloadBytesReceived(IssueDownload issueDownload, long totalBytesReceived, long expectedContentLength) {
                // Each received chunk tells the extractor that it may read further into the
                // growing file.
                mArchiveExtractor.noteBytesAreReadableFromSourceFile();
                mListener.loadContextDownloadProgressed(IssueLoadContext.this, totalBytesReceived, expectedContentLength);
            }

            @Override
            public void issueDownloadDidSucceed(IssueDownload issueDownload) {
                // The last bytes are signalled again on success, with no progress call.
                mArchiveExtractor.noteBytesAreReadableFromSourceFile();
                mListener.loadContextDownloadCompleted(IssueLoadContext.this);
            }

            @Override
            public void issueDownloadDidFailWithError(IssueDownload issueDownload, Exception error) {
                fail(error != null ? error : new Exception("Archive download failed: " + mArchiveURL));
            }
        });
        // When startProcessingExistingFile returns false, the download is started directly;
        // otherwise it goes on through issueDownloadDidProcessExistingFile.
        if (!mIssueDownload.startProcessingExistingFile()) {
            mIssueDownload.startDownload();
        }
    }

    /**
     * A page file marks its orientation's large image processed and gets its thumbnails made; a
     * content data file gives the orientation its links.
     */
    @Override
    public void onExtractedFile(ArchiveExtractor extractor, String relativeFilePath) {
        // Every page orientation is compared with the path, so one file may match several
        // orientations, and each match queues its own operation.
        for (Page page : mIssue.getPages()) {
            for (PageOrientation pageOrientation : page.getPageOrientations()) {
                PageFileReference fileReference = pageOrientation.getPageFileReference();
                // Ad pages are skipped even when the path matches; their thumbnails come from
                // onAdLoaded.
                if (relativeFilePath.equals(fileReference.getFilePath()) && page.getAdID() == null) {
                    pageOrientation.setLargeImageProcessed(true);
                    addThumbnailOperation(new PageOrientationProcessOperation(pageOrientation,
                            new PageBitmapProvider(pageOrientation), true));
                }
                if (relativeFilePath.equals(fileReference.getContentDataPath())) {
                    // The links are read synchronously, on this callback's thread, from the
                    // extracted file.
                    ArrayList<ContentDataLink> links = mContentDataLoader.loadContentDataLinks(
                            new File(mExtractionDirectory, relativeFilePath));
                    pageOrientation.setLinks(links);
                }
            }
        }
    }

    @Override
    public void onExtractionSucceeded(ArchiveExtractor extractor) {
        mExtractionDone = true;
        checkCompletion();
    }

    @Override
    public void onExtractionFailed(ArchiveExtractor extractor, Exception error) {
        fail(error != null ? error : new Exception("Archive extraction failed: " + mArchiveFile));
    }

    // Ads

    private void startLoadingAds() {
        mAdLoader = new AdLoader(mAdManager);
        mAdLoader.setListener(this);
        mAdLoader.prepareForLoadingAds(mAdsContainerDir);
        // Each ad identifier is queued with its package URL and byte size before loading starts.
        for (String identifier : mIssue.getAdIdentifiers()) {
            mAdLoader.queueAd(identifier, mIssue.getAdInfo(identifier).getPackageURL(),
                    mIssue.getAdInfo(identifier).getByteSize());
        }
        mAdLoader.startLoading();
    }

    /**
     * An ad page's thumbnails are made from the ad's placeholder image.
     */
    @Override
    public void onAdLoaded(AdLoader loader, String ad) {
        for (Page page : mIssue.getPages()) {
            // Several pages may carry the same ad ID; each matching page is marked loaded and gets
            // one operation per orientation.
            if (ad.equals(page.getAdID())) {
                page.setAdLoaded(true);
                for (PageOrientation pageOrientation : page.getPageOrientations()) {
                    addThumbnailOperation(new PageOrientationProcessOperation(pageOrientation,
                            new AdPageBitmapProvider(pageOrientation, mAdManager), false));
                }
            }
        }
    }

    @Override
    public void onAdLoadFailed(AdLoader loader, String ad) {
        // An ad failure is only logged, and completion still waits for onFinished.
        Log.warn("ad '" + ad + "' of issue " + mIssueID + " failed to load");
    }

    @Override
    public void onDownloadProgress(AdLoader loader, long downloaded, long expectedTotal) {
    }

    @Override
    public void onFinished(AdLoader loader, boolean hasErrors) {
        // Set whether or not hasErrors is true, so failed ads never hold back success.
        mAdsDone = true;
        checkCompletion();
    }

    // Thumbnails

    private void addThumbnailOperation(Operation operation) {
        // Counted before the RuleEngine receives the operation, so the count is already raised
        // when the operation ends and its decrement is posted.
        mPendingOperations++;
        operation.setListener(this);
        mRuleEngine.addOperation(operation);
    }

    @Override
    public void operationDidFinish(Operation operation, Object result) {
        operationEnded(operation, null);
    }

    @Override
    public void operationDidFailWithError(Operation operation, Exception error) {
        operationEnded(operation, error);
    }

    /**
     * Called on the RuleEngine's thread. A failed page thumbnail fails the load; a failed ad
     * thumbnail leaves only the ad page without one.
     */
    private void operationEnded(final Operation operation, final Exception error) {
        // Posting keeps the counters and listener calls on the main thread, even though the
        // operation ended on another thread.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }
                // Lowered only when the load is not cancelled; after a cancel the count is no
                // longer read.
                mPendingOperations--;
                if (error != null && operation.isRequired()) {
                    fail(error);
                    return;
                }
                // The total counts page orientations. For example, 10 pages with 2 orientations
                // each give 20, so the fifth finished operation reports 0.25.
                int all = 0;
                for (Page page : mIssue.getPages()) {
                    all += page.getPageOrientations().size();
                }
                mListener.loadContextProcessingProgressed(IssueLoadContext.this, (float) ++mFinishedOperations / all);
                checkCompletion();
            }
        });
    }

    /**
     * The mandatory pages are processed when the archive is extracted and the thumbnails made;
     * the load succeeds when the ads are loaded too. The archive is then deleted, after the
     * listener's saves on the file-system executor.
     */
    private void checkCompletion() {
        // Returns while extraction is still running or any thumbnail is pending; with extraction
        // done and 2 operations pending, it waits for both.
        if (!mExtractionDone || mPendingOperations > 0) {
            return;
        }
        // Guarded by the issue's own flag, so the RuleEngine hears mandatoryPagesProcessed only
        // once, even if this runs again while ads are still loading.
        if (!mIssue.areMandatoryPagesProcessed()) {
            mIssue.setMandatoryPagesProcessed(true);
            mRuleEngine.mandatoryPagesProcessed(mIssueID);
        }
        if (mAdsDone) {
            // Success ends the download in the RuleEngine before the listener is told.
            mRuleEngine.downloadDidEnd(mIssueID);
            mListener.loadContextSucceeded(this, mIssue);
            mFileSystemExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mArchiveFile.delete();
                }
            });
        }
    }
}
