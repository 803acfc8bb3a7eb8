/*
 * Implements IssueMeta.LoadDelegate with logging only. Each loading, download and processing
 * callback writes its arguments to the debug log. A load failure goes to the warning log with the
 * error attached, and nothing else changes. A subclass that overrides only some callbacks keeps
 * this logging for the rest.
 */
package fi.selbenix.maggio.library.util;

import fi.selbenix.maggio.reader.IssueMeta;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.richiekit.Log;

public class LoadDelegateSupport implements IssueMeta.LoadDelegate {
    @Override
    public void issueMetaLoadSucceeded(IssueMeta meta) {
        Log.debug("issueMetaLoadSucceeded: " + meta);
    }

    @Override
    public void issueMetaLoadFailed(IssueMeta meta, Exception error) {
        Log.warn("issueMetaLoadFailed: " + meta, error);
    }

    @Override
    public void issueMetaLoadCancelled(IssueMeta meta) {
        Log.debug("issueMetaLoadCancelled: " + meta);
    }

    @Override
    public void issueMetaStartedDownload(IssueMeta meta) {
        Log.debug("issueMetaStartedDownload: " + meta);
    }

    @Override
    public DataProcessor dataProcessorForIssueMeta(IssueMeta meta, boolean forMetadataDownload) {
        // Returns null for metadata and full downloads alike, since forMetadataDownload is not
        // consulted. A caller asking for a processor gets none; NoOpDataProcessor.INSTANCE is the
        // pass-through option when the bytes need no processing.
        Log.warn("dataProcessorForIssueMeta, returning null DataProcessor");

        return null;
    }

    @Override
    public void issueMetaDownloadCompleted(IssueMeta meta) {
        Log.debug("issueMetaDownloadCompleted: " + meta);
    }

    @Override
    public void issueMetaReceivedResponse(IssueMeta meta, boolean downloadResumed, long downloadedBytesBeforeResume) {
        Log.debug("issueMetaReceivedResponse: " + meta + ", downloadResumed: " + downloadResumed + ", downloadedBytesBeforeResume: " + downloadedBytesBeforeResume);
    }

    @Override
    public void issueMetaReceivedRequiredArchiveDownloadSize(IssueMeta meta, long requredArchiveDownloadSize) {
        Log.debug("issueMetaReceivedRequiredArchiveDownloadSize: " + meta + ", requredArchiveDownloadSize: " + requredArchiveDownloadSize);
    }

    @Override
    public void issueMetaDownloadProgressed(IssueMeta meta, long currentBytes, long totalBytes) {
        Log.debug("issueMetaDownloadProgressed: " + meta + ", downloadedBytes: " + currentBytes + "/" + totalBytes);
    }

    @Override
    public void issueMetaProcessingProgressed(IssueMeta meta, float progress) {
        Log.debug("issueMetaProcessingProgressed: " + meta + ", processingProgress: " + progress);
    }

    @Override
    public void issueMetaReadyForPresentationPreparation(IssueMeta meta) {
        Log.debug("issueMetaReadyForPresentationPreparation: " + meta);
    }
}
