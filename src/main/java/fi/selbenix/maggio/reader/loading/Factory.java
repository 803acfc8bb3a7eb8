/*
 * Holds the services shared by all issue loads and passes them into each new IssueLoadContext
 * together with that issue's download and file settings.
 */
package fi.selbenix.maggio.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.richiekit.URLDownloadQueue;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

public class Factory
{
    private RuleEngine mRuleEngine;
    private AdManager mAdManager;
    private URLDownloadQueue mDownloadQueue;
    private Executor mFileSystemExecutor;

    /**
     * The four services are stored as given, with no null checks, and reused for every context
     * this factory creates.
     */
    public Factory(
            RuleEngine ruleEngine,
            AdManager adManager,
            URLDownloadQueue downloadQueue,
            Executor fileSystemExecutor
    )
    {
        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
    }

    /**
     * The per-issue values describe two downloads, the archive and the metadata. Each has a URL,
     * expected size, version and processing flag, and there are also the local files and
     * directories used while loading.
     */
    public IssueLoadContext createIssueLoadContext(
            String issueID,
            URL archiveURL,
            long archiveDownloadSize,
            int archiveVersion,
            boolean archiveDataNeedsProcessing,
            URL metadataURL,
            long metadataDownloadSize,
            int metadataVersion,
            boolean metadataNeedsProcessing,
            File metadataXMLPath,
            File partialIssueJSONPath,
            File downloadDestinationDirectory,
            File extractionDirectory,
            File adsContainerDir
    )
    {
        // The shared rule engine and ad manager lead the argument list and the download queue and
        // file-system executor close it, around the per-issue values.
        return new IssueLoadContext(
                mRuleEngine,
                mAdManager,
                issueID,
                archiveURL,
                archiveDownloadSize,
                archiveVersion,
                archiveDataNeedsProcessing,
                metadataURL,
                metadataDownloadSize,
                metadataVersion,
                metadataNeedsProcessing,
                metadataXMLPath,
                partialIssueJSONPath,
                downloadDestinationDirectory,
                extractionDirectory,
                adsContainerDir,
                mDownloadQueue,
                mFileSystemExecutor
        );
    }
}
