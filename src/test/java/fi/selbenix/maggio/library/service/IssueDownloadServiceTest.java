/*
 * Runs issue downloads through App's helpers and watches them in two ways. A ContentObserver on
 * the free issue's row records that row's process state at each change. A LocalBroadcastManager
 * receiver records the last segment of each download broadcast's action. setUp starts the app with
 * IssueDownloadService and syncs the config before every test, so the issue rows exist. The tests
 * check the sequence of states, a pause and a resume sent with a Range header, and the files
 * written under the issue's download directory. They also check failures, which leave the issue
 * UNKNOWN and remove its directory.
 */
package fi.selbenix.maggio.library.service;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fi.selbenix.maggio.library.App;
import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.AppTestRunner;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import standin.StandInServer;

import static fi.selbenix.maggio.library.IssueRows.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The issue download job as the library screen runs it: LibraryClient.downloadIssue toggles the
 * download in IssueDownloadService, which downloads, decrypts and processes the issue through
 * Maggio's IssueMeta and hands over the intent for the reading activity.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueDownloadServiceTest {
    private static final String GUID = "SAMPLE-2024-01";
    /**
     * The row the observer watches. The failure test also edits its archive size through this URI.
     */
    private static final Uri FREE_ISSUE = RemoteIssues.buildRemoteIssueUri(GUID);
    /**
     * The server path of the archive. Tests throttle it, make it fail, and read the headers of
     * requests sent to it.
     */
    private static final String ARCHIVE = "/issues/SAMPLE-2024-01/archive";

    private StandInServer mServer;
    private File mIssueDir;
    /**
     * Holds the action suffixes, for example "PAUSE", appended in the order the broadcasts arrive.
     */
    private final List<String> mBroadcasts = new ArrayList<>();
    /**
     * Synchronized because onChange may run on whatever thread changes the row. It collects states
     * such as QUEUED, DOWNLOADING and READY in order.
     */
    private final List<String> mStates = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.start(IssueDownloadService.class);
        App.syncConfig();

        // The download directory is keyed by the issue id "101", not by its GUID.
        mIssueDir = Librarian.getIssueDownloadDir(AppHost.app(), "101");
        // Observes only this exact URI, with descendants excluded, and reads the current state at
        // each change.
        AppHost.app().getContentResolver().registerContentObserver(FREE_ISSUE, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                mStates.add(state(GUID));
            }
        });
        IntentFilter filter = new IntentFilter(IssueDownloadService.ACTION_DOWNLOAD_PROGRESS_CHANGE);
        filter.addAction(IssueDownloadService.ACTION_PAUSE);
        filter.addAction(IssueDownloadService.ACTION_ERROR);
        filter.addAction(IssueDownloadService.ACTION_ISSUE_READY);
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps what follows the last dot, so an action ending in ".PAUSE" is stored as
                // "PAUSE".
                mBroadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @Test
    public void downloadsTheFreeIssueThenOpensItFromDisk() throws Exception {
        // App.download returns the intent the service hands over once the issue is ready.
        Intent intent = App.download(GUID);

        // The observer saw exactly three changes, with no repeats and nothing after READY.
        assertEquals("[QUEUED, DOWNLOADING, READY]", mStates.toString());
        assertTrue(mBroadcasts.contains("DOWNLOAD_PROGRESS_CHANGE"));
        // The archive request carries an X-MAGGIO-TOKEN header. Only its presence is checked.
        assertNotNull(mServer.requests(ARCHIVE).get(0).header("X-MAGGIO-TOKEN"));
        // Decrypted and extracted, with the links and thumbnails made and the issue saved.
        assertArrayEquals(FileUtils.readFileToByteArray(new File("stubs/server/data/issues/sample-2024-01/pages/p2.png")),
                FileUtils.readFileToByteArray(new File(mIssueDir, "content/pages/p2.png")));
        Issue saved = Issue.loadIssue(new File(mIssueDir, "issue.json"));
        // The first page's portrait layout holds exactly one link.
        assertEquals(1, saved.getPages().get(0).getPortraitPageOrientation().getLinks().size());
        // For each of the first three pages, the thumbnails and the large image are marked
        // processed, and every thumbnail file under content/ is non-empty.
        for (int i = 0; i < 3; i++) {
            PageOrientation portrait = saved.getPages().get(i).getPortraitPageOrientation();
            assertTrue(portrait.areThumbnailsProcessed() && portrait.isLargeImageProcessed());
            for (Thumbnail thumbnail : portrait.getThumbnails()) {
                assertTrue(new File(mIssueDir, "content/" + thumbnail.getFileReference().getFilePath()).length() > 0);
            }
        }

        assertEquals("fi.selbenix.maggio.reader.IssueReadingActivity", intent.getComponent().getClassName());
        // The intent carries an identifier that Maggio resolves to presentation info. Its issue
        // has id "101" and four pages.
        IssueViewModel issue = Maggio.getInstance().getPresentationInfo(
                intent.getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY)).getIssue();
        assertEquals("101", issue.getID());
        assertEquals(4, issue.pageCount());

        // Tapped again, the issue is read back from its directory and opens without a download.
        mServer.clearRequests();
        App.download(GUID);
        assertTrue(mServer.requests("/issues/").isEmpty());
        assertEquals("READY", state(GUID));
    }

    @Test
    public void secondTapPausesTheDownloadAndAThirdResumesIt() throws Exception {
        // Slows the archive, so the download is still running when the extra tap arrives.
        mServer.throttle(ARCHIVE, 100);
        // A second receiver taps again on each progress broadcast until a PAUSE has been recorded.
        // That turns a progress update into the pausing second tap.
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!mBroadcasts.contains("PAUSE")) {
                    App.startDownload(GUID);
                }
            }
        }, new IntentFilter(IssueDownloadService.ACTION_DOWNLOAD_PROGRESS_CHANGE));
        App.startDownload(GUID);
        AppHost.waitFor("download paused", () -> mBroadcasts.contains("PAUSE"));

        // A paused download leaves the row UNKNOWN, while the partial archive stays on disk.
        assertEquals("UNKNOWN", state(GUID));
        long partial = new File(mIssueDir, "download/archive").length();
        assertTrue(partial > 0);

        // The third tap resumes the download. The last archive request asks for the bytes from the
        // partial length onward: a 4096-byte partial file gives "bytes=4096-". Across both
        // attempts, the metadata was fetched only once.
        App.download(GUID);
        List<StandInServer.Request> archiveRequests = mServer.requests(ARCHIVE);
        assertEquals("bytes=" + partial + "-", archiveRequests.get(archiveRequests.size() - 1).header("Range"));
        assertEquals(1, mServer.requests("/issues/SAMPLE-2024-01/metadata").size());
        assertEquals("READY", state(GUID));
    }

    @Test
    public void refusesAWrongArchiveSizeAServerErrorAndAnIssueWithoutKeys() throws Exception {
        ContentValues values = new ContentValues();
        // Reads the stored archive size and writes it back 16 bytes larger, so the downloaded
        // archive no longer matches it.
        RemoteIssues.loadInto(AppHost.app().getContentResolver(), FREE_ISSUE, new String[] { RemoteIssues.ARCHIVE_SIZE }, values);
        long size = values.getAsLong(RemoteIssues.ARCHIVE_SIZE);
        values.put(RemoteIssues.ARCHIVE_SIZE, size + 16);
        AppHost.app().getContentResolver().update(FREE_ISSUE, values, null, null);
        List<Intent> ready = App.startDownload(GUID);
        // The mismatch ends in a broadcast whose suffix is ISSUE_OPEN_FAILED, and the issue
        // directory is removed.
        AppHost.waitFor("wrong size refused", () -> mBroadcasts.contains("ISSUE_OPEN_FAILED") && !mIssueDir.exists());
        assertEquals("UNKNOWN", state(GUID));

        // Restores the real size, so the next failure comes only from the server's 500.
        values.put(RemoteIssues.ARCHIVE_SIZE, size);
        AppHost.app().getContentResolver().update(FREE_ISSUE, values, null, null);
        mServer.failRequests(ARCHIVE, 500);
        // Cleared so the wait below cannot match the earlier failure.
        mBroadcasts.clear();
        App.startDownload(GUID);
        AppHost.waitFor("server error reported", () -> mBroadcasts.contains("ISSUE_OPEN_FAILED") && !mIssueDir.exists());
        assertEquals("UNKNOWN", state(GUID));

        mBroadcasts.clear();
        // SAMPLE-2024-02 has no key while signed out, so it fails before any request for it
        // reaches the server.
        App.startDownload("SAMPLE-2024-02");
        AppHost.waitFor("issue without keys refused", () -> mBroadcasts.contains("ISSUE_OPEN_FAILED"));
        assertTrue(mServer.requests("/issues/SAMPLE-2024-02/").isEmpty());
        // The list returned by the first start stays empty: none of the failed attempts handed
        // over a reading intent.
        assertTrue(ready.isEmpty());
    }
}
