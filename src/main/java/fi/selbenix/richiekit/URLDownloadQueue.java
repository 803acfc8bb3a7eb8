package fi.selbenix.richiekit;

import android.os.Process;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Asynchronous URL download queue
 * <p>
 * This class manages queued downloads that happen on a background thread. Downloads are
 * processed in the order they were queued and only one at a time will be active. Queues can be
 * used to sequence a lot of related downloads and only consume one connection at a time.
 */
public class URLDownloadQueue
{
    /**
     * Single thread that runs the blocking downloads, one at a time.
     */
    private Executor mNetworkExecutor;
    /**
     * Single thread that owns mURLDownloads and mIsDownloading; both are only read or written from
     * tasks on this executor, which keeps them consistent without locks.
     */
    private Executor mInternalExecutor;

    private Deque<URLDownload> mURLDownloads;
    private boolean mIsDownloading;

    private String mName;

    /**
     * Constructs a download queue with an accompanying name
     *
     * @param name the name associated with the the download queue
     */
    public URLDownloadQueue(String name)
    {
        mName = name;

        // We need two queues. One for the network operations that will continuously be blocked when
        // downloading. We also need one for internal operations so we can continue queuing items
        // whilst the download is in progress.
        mInternalExecutor = Executors.newSingleThreadExecutor();
        mInternalExecutor.execute(new Runnable()
            {
                public void run()
                {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    Thread.currentThread().setName(mName + ".internal");
                    // The deque is created on the internal thread; every later access is also a
                    // task on this single thread executor, so it runs after this one and sees the
                    // deque.
                    mURLDownloads = new ArrayDeque<URLDownload>();
                }
            });


        mNetworkExecutor = Executors.newSingleThreadExecutor();
        mNetworkExecutor.execute(new Runnable()
            {
                public void run()
                {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    Thread.currentThread().setName(mName + ".network");
                }
            });
    }

    /**
     * Starts the next download if one is available
     */
    private void startNextDownload()
    {
        // Only one download may be in flight; the flag is cleared by the completion task posted
        // back from the network thread.
        if (mIsDownloading)
        {
            return;
        }

        final URLDownload download = mURLDownloads.pollFirst();
        if (download == null)
        {
            return;
        }

        mIsDownloading = true;

        mNetworkExecutor.execute(new Runnable()
            {
                public void run()
                {
                    // A download cancelled after dequeuing but before running is skipped, yet
                    // still goes through the completion step so the queue keeps advancing.
                    if (! download.isCancelled())
                    {
                        download.doDownload();
                    }

                    // Completion is handed back to the internal thread because mIsDownloading and
                    // the deque must only be touched there.
                    mInternalExecutor.execute(new Runnable()
                        {
                            public void run()
                            {
                                mIsDownloading = false;
                                startNextDownload();
                            }
                        });
                }
            });
    }

    /**
     * Queues a download asynchronously for processing
     *
     * @param download the download object to queue and start
     */
    public void queueDownload(final URLDownload download)
    {
        Log.debug("Will queue download: " + download);

        mInternalExecutor.execute(new Runnable()
            {
                public void run()
                {
                    // An already cancelled download is not queued, but startNextDownload still
                    // runs in case the queue is idle with pending items.
                    if (! download.isCancelled())
                    {
                        download.setQueue(URLDownloadQueue.this);
                        mURLDownloads.addLast(download);
                    }

                    startNextDownload();
                }
            });
    }

    /**
     * Asynchronously removes a download from the queue
     *
     * @param download the download to cancel
     */
    void cancelDownload(final URLDownload download)
    {
        mInternalExecutor.execute(new Runnable()
            {
                public void run()
                {
                    // Has no effect on a download already handed to the network thread; that one
                    // is only skipped through its own isCancelled check.
                    mURLDownloads.remove(download);
                    startNextDownload();
                }
            });
    }
}
