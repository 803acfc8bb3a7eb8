/*
 * Fetches ad selector JavaScript through a shared download queue and passes the text to a
 * listener. download() queues the one reusable URLDownload, and only while no earlier request is
 * pending. onCompletion is called back by that download, clears the busy flag and reports a 200 or
 * 206 body. The ETag of the last delivered body is sent as If-None-Match on later requests, so an
 * unchanged selector gets any other status and no callback.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;

class SlotAdSelectorDownloader extends URLDownload.Listener implements ISlotAdSelectorDownloader {
    private SlotAdSelectorDownloaderListener mListener;
    private final URLDownloadQueue mDownloadQueue;
    private final URLDownload mAdSelectorDownload;
    /**
     * True from queueing until onCompletion, so the same download object is never queued twice at
     * once.
     */
    private boolean mIsDownloading = false;
    private String mEtag;

    SlotAdSelectorDownloader(final URLDownloadQueue downloadQueue, final URLDownload adSelectorDownload) {
        mDownloadQueue = downloadQueue;
        mAdSelectorDownload = adSelectorDownload;
        mAdSelectorDownload.setCanTryResume(false);
        mAdSelectorDownload.setListener(this);
        mAdSelectorDownload.setRequestHeader("Richie-SDK-Version", RichieConstants.SDK_VERSION);
    }

    @Override
    public void setListener(final SlotAdSelectorDownloaderListener listener) {
        mListener = listener;
    }

    @Override
    public void download() {
        if (!mIsDownloading) {

            if (mEtag != null) {
                mAdSelectorDownload.setRequestHeader("If-None-Match", mEtag);
            }

            mDownloadQueue.queueDownload(mAdSelectorDownload);
            mIsDownloading = true;
        }
    }

    @Override
    public void onCompletion(URLDownload download, boolean success, Exception completionException) {
        // setListener must be called before a download finishes, because this throw happens before
        // the busy flag is cleared.
        if (mListener == null) {
            throw new IllegalStateException("Listener has not been set");
        }

        mIsDownloading = false;

        final boolean isResponseOk = download.getHttpStatusCode() == 200;
        final boolean isResponsePartial = download.getHttpStatusCode() == 206;

        if (success && (isResponseOk || isResponsePartial)) {
            final String adSelectorJavascript = download.getResponseAsUTF8String();
            if (adSelectorJavascript != null) {
                mListener.onAdSelectorDownloaded(adSelectorJavascript);
                // The ETag is stored only after a body was delivered, so a null response body
                // keeps the previous ETag.
                mEtag = download.getEtag();
            }
        }
    }
}
