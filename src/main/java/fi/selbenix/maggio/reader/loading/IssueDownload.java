/*
 * Downloads one issue file to disk through a shared URL download queue, checking the HTTP status
 * and content length and passing progress and outcome to a Listener on the main thread. configure
 * builds the underlying URLDownload and must run before setRequestHeaders, startDownload or
 * startProcessingExistingFile. The listener must be set before any event fires, because it is
 * called without a null check. A file already on disk can be measured first on the file-system
 * executor; if its size equals the required length, continueDownload reports success without using
 * the network, and otherwise it starts a download. A cancelled flag silences the URLDownload
 * callbacks.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executor;

public class IssueDownload
{
    private static final int BUFFER_SIZE = 8192;

    private File mDestinationFile;
    private long mProcessedBytesCount;
    /**
     * A negative value means unknown and is filled in from the server's reported length. A
     * positive value must match the server's length or the download fails.
     */
    private long mRequiredContentLength;
    private boolean mCancelled;
    private boolean mIsDownloading;
    /**
     * Set by the existing-file check when the file on disk already has exactly the required
     * length.
     */
    private boolean mProcessingFoundFullFile;
    private URLDownloadQueue mURLDownloadQueue;
    private Handler mMainThreadHandler;
    private URLDownload mURLDownload;
    private Executor mFileSystemExecutor;
    private Listener mListener;

    public IssueDownload(URLDownloadQueue downloadQueue, Executor fileSystemExecutor)
    {
        mURLDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
        // Posts to the main looper so that results of work on the file-system executor reach the
        // listener on the main thread.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    public URL getURL()
    {
        return mURLDownload == null ? null : mURLDownload.getURL();
    }

    public void configure(final URL sourceURL,
                          final File destinationFile,
                          final long requiredContentLength
    )
    {
        configure(sourceURL, destinationFile, requiredContentLength, null, null);
    }

    public void configure(final URL sourceURL,
                          final File destinationFile,
                          final long requiredContentLength,
                          final String username,
                          final String password
    )
    {
        // Resets the cancelled and downloading flags and replaces any earlier URLDownload. This
        // lets one IssueDownload be configured again after cancel has dropped its old download.
        mRequiredContentLength = requiredContentLength;
        mDestinationFile = destinationFile;
        mCancelled = false;
        mIsDownloading = false;

        mURLDownload = new URLDownload(sourceURL, destinationFile);
        mURLDownload.setAllowsUnsafeRedirects(true);
        // Asks the server not to compress the body, so the reported content length counts the
        // file's own bytes and can be compared with the required length.
        mURLDownload.setRequestHeader("Accept-Encoding", "identity, *;q=0");
        mURLDownload.setConnectTimeout(1000 * 60);
        mURLDownload.setReadTimeout(1000 * 60);

        if (username != null && password != null)
        {
            mURLDownload.setBasicAuthentication(username, password);
        }

        mURLDownload.setListener(new URLDownload.Listener()
        {
            @Override
            public void onStart(URLDownload download)
            {
                Assertions.assertMainThread();

                if (!mCancelled)
                {
                    mListener.issueDownloadDidStart(IssueDownload.this);
                }
            }

            @Override
            public void onReceivedResponse(URLDownload download)
            {
                Assertions.assertMainThread();

                if (!mCancelled)
                {
                    int httpStatus = mURLDownload.getHttpStatusCode();

                    // Any status other than 200 OK or 206 Partial Content fails at once. The
                    // download is stopped and released before the listener hears of it, and every
                    // failure reported here passes a null error.
                    if (httpStatus != 200 && httpStatus != 206)
                    {
                        mCancelled = true;
                        mURLDownload.cancel();
                        mURLDownload = null;
                        mListener.issueDownloadDidFailWithError(IssueDownload.this, null);
                    }
                    else
                    {
                        boolean resumedDownload = httpStatus == 206;

                        // A range begin without a 206 response means the server didn't resume the download.
                        if (mURLDownload.getRangeBeginValue() > 0 && !resumedDownload)
                        {
                            Log.warn("Server didn't resume download for url " + mURLDownload.getURL());
                        }

                        if (httpStatus == 200 || httpStatus == 206)
                        {
                            long downloadLength = mURLDownload.getExpectedTotalContentLength();

                            if (downloadLength > 0)
                            {
                                // For example, a required length of -1 with a server length of
                                // 5000 makes 5000 the required length. A required 5000 with a
                                // server length of 4800 cancels with an error, and a required
                                // length of 0 is neither replaced nor compared.
                                if (mRequiredContentLength < 0)
                                {
                                    mRequiredContentLength = downloadLength;
                                    mListener.issueDownloadReceivedRequiredContentLength(IssueDownload.this, mRequiredContentLength);
                                }
                                else if (mRequiredContentLength != downloadLength)
                                {
                                    if (mRequiredContentLength > 0 && downloadLength > 0)
                                    {
                                        Log.error(String.format(Locale.US, "Received expected content length %d " +
                                                        "doesn't match required length %d for URL '%s'.",
                                                downloadLength, mRequiredContentLength, mURLDownload.getURL()
                                        ));

                                        mCancelled = true;
                                        mURLDownload.cancel();
                                        mURLDownload = null;
                                        mListener.issueDownloadDidFailWithError(IssueDownload.this, null);
                                        return;
                                    }
                                }
                            }

                            // For a 206 the range start is the byte count already on disk. A plain
                            // 200 restarts from zero, so 0 is reported.
                            long downloadedBytesOnResume = resumedDownload ? mURLDownload.getRangeBeginValue() : 0;
                            mListener.issueDownloadReceivedResponse(IssueDownload.this, resumedDownload, downloadedBytesOnResume);
                        }
                    }
                }
            }

            @Override
            public void onDownloadProgress(URLDownload download)
            {
                if (!mCancelled)
                {
                    mListener.issueDownloadBytesReceived(IssueDownload.this,
                            download.getReceivedTotalLength(),
                            download.getExpectedTotalContentLength()
                    );
                }
            }

            @Override
            public void onCompletion(URLDownload download, boolean success, Exception exception)
            {
                Assertions.assertMainThread();

                if (!mCancelled)
                {
                    // Clears the downloading flag before reporting, so listeners see isDownloading
                    // as false during the success or failure callback.
                    mIsDownloading = false;

                    if (!success)
                    {
                        mListener.issueDownloadDidFailWithError(IssueDownload.this, null);
                    }
                    else
                    {
                        int statusCode = mURLDownload.getHttpStatusCode();

                        // A transfer that completed but ended on a non-success status is still
                        // reported as a failure.
                        if (statusCode != 200 && statusCode != 206)
                        {
                            Log.error(String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.",
                                    mURLDownload.getURL(), statusCode
                            ));
                            mListener.issueDownloadDidFailWithError(IssueDownload.this, null);
                        }
                        else
                        {
                            mListener.issueDownloadDidSucceed(IssueDownload.this);
                        }
                    }
                }
            }
        });
    }

    public void setRequestHeaders(HashMap<String, String> requestHeaders)
    {
        if (requestHeaders != null)
        {
            for (String key : requestHeaders.keySet())
            {
                mURLDownload.setRequestHeader(key, requestHeaders.get(key));
            }
        }
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    public boolean isCancelled()
    {
        return mCancelled;
    }

    /**
     * A second call does nothing. The URLDownload is dropped, so getURL returns null afterwards
     * and configure is needed before starting again.
     */
    public void cancel()
    {
        if (!mCancelled)
        {
            mCancelled = true;
            mIsDownloading = false;

            if (mURLDownload != null)
            {
                mURLDownload.cancel();
                mURLDownload = null;
            }
        }
    }

    public boolean isDownloading()
    {
        return mIsDownloading;
    }

    /**
     * When a full existing file was found, this is its size. Otherwise it reads the live count
     * from the URLDownload, which needs configure to have run and no cancel since.
     */
    public long getTotalDownloadedLength()
    {
        return mProcessingFoundFullFile ? mProcessedBytesCount : mURLDownload.getReceivedTotalLength();
    }

    /**
     * Returns false and schedules nothing if the destination file is missing. Otherwise the check
     * runs on the file-system executor, and the listener's issueDownloadDidProcessExistingFile
     * follows on the main thread.
     */
    public boolean startProcessingExistingFile()
    {
        boolean result = false;

        if (mDestinationFile.exists())
        {
            result = true;
            mFileSystemExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    readAndNotifyDataForExistingFile();
                }
            });
        }

        return result;
    }

    /**
     * Clears the cancelled flag and hands the configured URLDownload to the shared queue; events
     * then arrive through the listener set up in configure.
     */
    public void startDownload()
    {
        mCancelled = false;
        mIsDownloading = true;
        queueDownload();
    }

    /**
     * Meant for use after the existing-file check. A complete file is reported as a resumed
     * response covering all its bytes, followed by success, with no network request. For example,
     * a required length of 10000 with a 10000-byte file succeeds at once, while a 6000-byte file
     * starts a download.
     */
    public void continueDownload()
    {
        if (mProcessingFoundFullFile)
        {
            mListener.issueDownloadReceivedResponse(this, true, mProcessedBytesCount);
            mListener.issueDownloadDidSucceed(this);
        }
        else
        {
            startDownload();
        }
    }

    private void queueDownload()
    {
        if (!mCancelled)
        {
            mURLDownloadQueue.queueDownload(mURLDownload);
        }
    }

    private void readAndNotifyDataForExistingFile()
    {
        Assertions.assertNotMainThread();

        // Only the file length is checked, not its contents. A required length of 0 or less never
        // counts as a full file.
        long bytesRead = mDestinationFile.length();

        mProcessedBytesCount = bytesRead;
        mProcessingFoundFullFile = mRequiredContentLength > 0 && mRequiredContentLength == bytesRead;

        // A cancel before this point suppresses the callback; the posted runnable does not recheck
        // the flag.
        if (!mCancelled)
        {
            mMainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mListener.issueDownloadDidProcessExistingFile(IssueDownload.this);
                }
            });
        }
    }

    /**
     * Every callback has an empty default, so implementations override only the events they need.
     */
    public abstract static class Listener
    {
        public void issueDownloadDidStart(final IssueDownload issueDownload) {}

        /**
         * @param downloadedBytesBeforeResume 0 if not resuming download.
         */
        public void issueDownloadReceivedResponse(final IssueDownload issueDownload, final boolean downloadResumed, final long downloadedBytesBeforeResume) {}

        public void issueDownloadReceivedRequiredContentLength(final IssueDownload issueDownload, final long requiredContentLength) {}

        public void issueDownloadBytesReceived(final IssueDownload issueDownload, final long totalBytesReceived, final long expectedContentLength) {}

        public void issueDownloadDidSucceed(final IssueDownload issueDownload) {}

        public void issueDownloadDidFailWithError(final IssueDownload issueDownload, final Exception error) {}

        public void issueDownloadDidProcessExistingFile(final IssueDownload issueDownload) {}
    }
}
