package fi.selbenix.richiekit;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import fi.selbenix.richiekit.interfaces.UrlConnection;
import fi.selbenix.richiekit.interfaces.UrlConnectionProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;

/**
 * A single HTTP request, run by a {@link URLDownloadQueue}
 * <p>
 * A 2xx response body is written to the destination file when one is given; any other body is
 * kept in memory. An existing destination file is resumed with a Range request unless
 * {@link #setCanTryResume(boolean)} turns that off. Redirects are followed here, because
 * {@link HttpUrlConnection} turns the automatic ones off; a redirect from https to another scheme
 * is only followed after {@link #setAllowsUnsafeRedirects(boolean)}.
 * <p>
 * Listener callbacks are posted to the main looper in the order onStart, onReceivedResponse,
 * onDownloadProgress (any number of times) and onCompletion. onCompletion reports success when
 * the whole response was read, whatever its status. No callback runs after {@link #cancel()}. A
 * completed download can be queued again.
 */
public class URLDownload
{
    private static final int BUFFER_SIZE = 8192;
    private static final int MAX_REDIRECTS = 10;

    private static final int CALLBACK_START = 0;
    private static final int CALLBACK_RESPONSE = 1;
    private static final int CALLBACK_PROGRESS = 2;
    private static final int CALLBACK_COMPLETION = 3;

    /**
     * A URL that does not open an HttpURLConnection fails this cast, and the exception ends the
     * download as unsuccessful.
     */
    private static final UrlConnectionProvider CONNECTION_PROVIDER = new UrlConnectionProvider()
    {
        @Override
        public UrlConnection getConnection(URL url) throws IOException
        {
            return new HttpUrlConnection((HttpURLConnection) url.openConnection());
        }
    };

    public enum RequestMethod
    {
        GET,
        POST
    }

    private final URL mURL;
    private final File mDestinationFile;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mRequestHeaders = new HashMap<String, String>();
    private RequestMethod mRequestMethod = RequestMethod.GET;
    private byte[] mBytesToUpload;
    private int mConnectTimeout;
    private int mReadTimeout;
    private boolean mAllowsUnsafeRedirects;
    private boolean mCanTryResume = true;
    private Listener mListener;

    /**
     * cancel() may run on a different thread from doDownload, so these are volatile.
     */
    private volatile URLDownloadQueue mQueue;
    private volatile boolean mCancelled;
    /**
     * Set while a progress callback is waiting on the main looper, so a fast download posts one
     * at a time rather than one for every buffer.
     */
    private final AtomicBoolean mProgressPending = new AtomicBoolean();

    private volatile int mHttpStatusCode;
    private volatile String mEtag;
    private volatile long mRangeBeginValue;
    /**
     * -1 means unknown until a response sets it.
     */
    private volatile long mExpectedTotalContentLength = -1;
    private volatile long mReceivedTotalLength;
    private volatile byte[] mDownloadedBytes;

    /**
     * An invalid URL is logged here and makes the download complete unsuccessfully.
     */
    public URLDownload(String url)
    {
        this(toURL(url), null);
    }

    public URLDownload(URL url)
    {
        this(url, null);
    }

    /**
     * @param destinationFile receives a 2xx response body; null keeps the body in memory
     */
    public URLDownload(URL url, File destinationFile)
    {
        mURL = url;
        mDestinationFile = destinationFile;
    }

    private static URL toURL(String url)
    {
        try
        {
            return new URL(url);
        }
        catch (MalformedURLException e)
        {
            Log.error("Invalid URL '" + url + "'", e);
            return null;
        }
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    public void setRequestMethod(RequestMethod requestMethod)
    {
        mRequestMethod = requestMethod;
    }

    public void setContentType(String contentType)
    {
        setRequestHeader("Content-Type", contentType);
    }

    /**
     * The body is sent with POST requests only.
     */
    public void setBytesToUpload(byte[] bytesToUpload)
    {
        mBytesToUpload = bytesToUpload;
    }

    /**
     * Replaces an earlier value of the same header; headers are sent on every redirect too.
     */
    public void setRequestHeader(String field, String value)
    {
        synchronized (mRequestHeaders)
        {
            mRequestHeaders.put(field, value);
        }
    }

    public void setConnectTimeout(int timeoutMillis)
    {
        mConnectTimeout = timeoutMillis;
    }

    public void setReadTimeout(int timeoutMillis)
    {
        mReadTimeout = timeoutMillis;
    }

    /**
     * Allows following a redirect from https to a URL of another scheme.
     */
    public void setAllowsUnsafeRedirects(boolean allowsUnsafeRedirects)
    {
        mAllowsUnsafeRedirects = allowsUnsafeRedirects;
    }

    public void setBasicAuthentication(String username, String password)
    {
        String credentials = username + ":" + password;
        setRequestHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP));
    }

    /**
     * With resume on (the default), an existing destination file is continued from its length.
     */
    public void setCanTryResume(boolean canTryResume)
    {
        mCanTryResume = canTryResume;
    }

    public URL getURL()
    {
        return mURL;
    }

    public File getDestinationFile()
    {
        return mDestinationFile;
    }

    /**
     * @return the status of the final response, or 0 when none was received
     */
    public int getHttpStatusCode()
    {
        return mHttpStatusCode;
    }

    public String getEtag()
    {
        return mEtag;
    }

    /**
     * @return the first byte asked for with a Range header, 0 when the download did not try to
     * resume; the server resumed only if the status is 206
     */
    public long getRangeBeginValue()
    {
        return mRangeBeginValue;
    }

    /**
     * @return the length of the whole file (for a resumed 206 response too), or -1 if unknown
     */
    public long getExpectedTotalContentLength()
    {
        return mExpectedTotalContentLength;
    }

    /**
     * @return the bytes received so far, plus the bytes already on disk for a resumed 206 response
     */
    public long getReceivedTotalLength()
    {
        return mReceivedTotalLength;
    }

    /**
     * @return the response body when it was not written to the destination file, or null
     */
    public byte[] getDownloadedBytes()
    {
        return mDownloadedBytes;
    }

    public String getResponseAsUTF8String()
    {
        byte[] bytes = mDownloadedBytes;
        return bytes == null ? null : new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * Removes the download from its queue; a running download stops at its next buffer. No
     * listener callback runs after this call.
     */
    public void cancel()
    {
        mCancelled = true;

        URLDownloadQueue queue = mQueue;
        if (queue != null)
        {
            queue.cancelDownload(this);
        }
    }

    public boolean isCancelled()
    {
        return mCancelled;
    }

    void setQueue(URLDownloadQueue queue)
    {
        mQueue = queue;
    }

    /**
     * Runs the request, blocking; called on the network thread of the queue.
     */
    void doDownload()
    {
        // Reset first, so a download queued again reports nothing from its previous run.
        mHttpStatusCode = 0;
        mEtag = null;
        mRangeBeginValue = 0;
        mExpectedTotalContentLength = -1;
        mReceivedTotalLength = 0;
        mDownloadedBytes = null;

        // Posted before the URL check, so an invalid URL still gets onStart before its failed
        // onCompletion.
        postCallback(CALLBACK_START, false, null);

        UrlConnection connection = null;
        InputStream input = null;
        OutputStream output = null;

        try
        {
            if (mURL == null)
            {
                throw new MalformedURLException("Invalid URL");
            }

            Log.debug("Downloading " + mURL);

            URL url = mURL;
            String method = mRequestMethod.name();
            byte[] body = mRequestMethod == RequestMethod.POST ? mBytesToUpload : null;
            // A missing destination file has length 0, which sends no Range header.
            long rangeBegin = mDestinationFile != null && mCanTryResume ? mDestinationFile.length() : 0;
            int status;

            // Follows at most MAX_REDIRECTS (10) redirects; an eleventh 3xx response is kept as
            // the final response.
            for (int redirects = 0; ; redirects++)
            {
                connection = openConnection(url, method, body, rangeBegin);
                status = connection.getResponseCode();

                // A 3xx without Location, such as 304, is treated as the final response.
                String location = status / 100 == 3 ? connection.getHeaderField("Location") : null;
                if (location == null || redirects == MAX_REDIRECTS || mCancelled)
                {
                    break;
                }

                // A relative Location is resolved against the URL that returned it.
                URL redirectURL = new URL(url, location);
                if (! mAllowsUnsafeRedirects && "https".equals(url.getProtocol()) && ! "https".equals(redirectURL.getProtocol()))
                {
                    Log.warn("Not following unsafe redirect from " + url + " to " + redirectURL);
                    // The 3xx response itself then becomes the final one, and completion still
                    // reports success.
                    break;
                }

                // Each intermediate connection is closed here; the last one is closed in finally.
                connection.disconnect();
                url = redirectURL;

                // Only 307 and 308 repeat the request as it was; the others continue with a GET
                if (status != 307 && status != 308)
                {
                    // A POST answered with 301, 302 or 303 becomes a GET without a body; the Range
                    // header is kept on every hop.
                    method = RequestMethod.GET.name();
                    body = null;
                }
            }

            // A cancel during the redirects ends without onCompletion; finally still disconnects.
            if (mCancelled)
            {
                return;
            }

            // A 200 answer to a Range request carries the whole file, so it is not treated as
            // resumed and the file is rewritten from the start.
            boolean resumed = status == 206 && rangeBegin > 0;
            long contentLength = connection.getContentLength();
            long expectedLength = contentLength;
            if (status == 206)
            {
                // Content-Range is "bytes <first>-<last>/<whole length>"
                expectedLength = parseContentRangeTotal(connection.getHeaderField("Content-Range"));
                // With a total of "*", the total is the skipped bytes plus this body: resuming at
                // 1000 with 4000 bytes gives 5000.
                if (expectedLength < 0 && contentLength >= 0)
                {
                    expectedLength = rangeBegin + contentLength;
                }
            }

            mRangeBeginValue = rangeBegin;
            mExpectedTotalContentLength = expectedLength;
            // Counts the bytes already on disk, so progress can be compared with the whole length.
            mReceivedTotalLength = resumed ? rangeBegin : 0;
            mEtag = connection.getHeaderField("ETag");
            mHttpStatusCode = status;

            postCallback(CALLBACK_RESPONSE, false, null);

            ByteArrayOutputStream memoryOutput = null;
            // A non-2xx body never touches the destination file, so a partial file stays intact
            // for a later resume.
            if (mDestinationFile != null && status / 100 == 2)
            {
                output = new FileOutputStream(mDestinationFile, resumed);
            }
            else
            {
                output = memoryOutput = new ByteArrayOutputStream();
            }

            // A null stream, possible for an error without a body, leaves the body empty.
            input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input != null)
            {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = input.read(buffer)) != -1)
                {
                    // Checked after each read; bytes already written stay in the file, and no
                    // onCompletion is posted.
                    if (mCancelled)
                    {
                        return;
                    }

                    output.write(buffer, 0, count);
                    mReceivedTotalLength += count;

                    // At most one progress callback waits on the main looper; the runnable clears
                    // the flag before calling the listener.
                    if (mProgressPending.compareAndSet(false, true))
                    {
                        postCallback(CALLBACK_PROGRESS, false, null);
                    }
                }
            }

            // Closed before completion is posted, so the file is complete and the bytes are set
            // when onCompletion runs; the second close in finally is quiet.
            output.close();
            if (memoryOutput != null)
            {
                mDownloadedBytes = memoryOutput.toByteArray();
            }

            // Success means the response was read to the end, so a 404 or 500 also completes
            // successfully.
            postCallback(CALLBACK_COMPLETION, true, null);
        }
        catch (Exception e)
        {
            // Also catches the MalformedURLException for a null URL and a failed cast for a
            // non-HTTP URL; a partly written file is kept.
            Log.warn("Download from " + mURL + " failed", e);
            postCallback(CALLBACK_COMPLETION, false, e);
        }
        finally
        {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private UrlConnection openConnection(URL url, String method, byte[] body, long rangeBegin) throws IOException
    {
        UrlConnection connection = CONNECTION_PROVIDER.getConnection(url);
        connection.setRequestMethod(method);

        // Zero or a negative value leaves the connection's default timeout.
        if (mConnectTimeout > 0)
        {
            connection.setConnectTimeout(mConnectTimeout);
        }
        if (mReadTimeout > 0)
        {
            connection.setReadTimeout(mReadTimeout);
        }

        // Locked against setRequestHeader changing the map while it is copied onto the connection.
        synchronized (mRequestHeaders)
        {
            for (Map.Entry<String, String> header : mRequestHeaders.entrySet())
            {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        if (rangeBegin > 0)
        {
            connection.setRequestProperty("Range", "bytes=" + rangeBegin + "-");
        }

        // The body is sent while opening, before the response code is read; an empty array still
        // turns on output.
        if (body != null)
        {
            connection.setDoOutput(true);
            OutputStream output = connection.getOutputStream();
            try
            {
                output.write(body);
            }
            finally
            {
                output.close();
            }
        }

        return connection;
    }

    /**
     * Returns the whole length from a Content-Range, e.g. 5000 from "bytes 1000-4999/5000", or -1
     * when it is missing or not a number.
     */
    private static long parseContentRangeTotal(String contentRange)
    {
        int slash = contentRange == null ? -1 : contentRange.lastIndexOf('/');

        try
        {
            return slash < 0 ? -1 : Long.parseLong(contentRange.substring(slash + 1).trim());
        }
        catch (NumberFormatException e)
        {
            // The whole length may be given as "*"
            return -1;
        }
    }

    private void postCallback(final int callback, final boolean success, final Exception exception)
    {
        mMainThreadHandler.post(new Runnable()
            {
                public void run()
                {
                    // Cleared even when the listener is skipped, or no later progress would ever
                    // be posted.
                    if (callback == CALLBACK_PROGRESS)
                    {
                        mProgressPending.set(false);
                    }

                    // Checked here, on the main thread, so nothing reaches the listener after a
                    // cancel() made on the main thread.
                    if (mCancelled || mListener == null)
                    {
                        return;
                    }

                    switch (callback)
                    {
                        case CALLBACK_START:
                            mListener.onStart(URLDownload.this);
                            break;
                        case CALLBACK_RESPONSE:
                            mListener.onReceivedResponse(URLDownload.this);
                            break;
                        case CALLBACK_PROGRESS:
                            mListener.onDownloadProgress(URLDownload.this);
                            break;
                        // Only CALLBACK_COMPLETION reaches this branch.
                        default:
                            mListener.onCompletion(URLDownload.this, success, exception);
                            break;
                    }
                }
            });
    }

    /**
     * Receives the download's events on the main thread; override the ones needed.
     */
    public abstract static class Listener
    {
        public void onStart(URLDownload download)
        {
        }

        public void onReceivedResponse(URLDownload download)
        {
        }

        public void onDownloadProgress(URLDownload download)
        {
        }

        public void onCompletion(URLDownload download, boolean success, Exception exception)
        {
        }
    }
}
