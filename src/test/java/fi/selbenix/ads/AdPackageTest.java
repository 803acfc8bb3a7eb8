/*
 * Runs the app through its test runner against a local HTTP server to check ad packages end to
 * end. Each test starts the host and ads, then loads an ad through an issue download or straight
 * through AdManager.loadAd into per-issue ads containers. The record helper attaches a persistent
 * listener that appends one "event container;" token per callback to mEvents, so a test can assert
 * the exact order of start, copy, download, loaded and failed events across containers. The
 * server's request log for the package path counts real downloads.
 */
package fi.selbenix.ads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URL;

import fi.selbenix.maggio.library.App;
import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.AppTestRunner;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.Screen;
import fi.selbenix.maggio.library.service.IssueDownloadService;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ad packages: an issue's ad downloaded with the issue into its ads container and shown on its ad
 * page, and a package already loaded in one container copied into another instead of downloaded
 * again.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdPackageTest {
    /**
     * Every loadAd call below uses this URL, and server.requests on its path shows how many times
     * the package was really fetched.
     */
    private static final String NATIVE_AD = StandInServer.BASE_URL + "/ads/native-1.zip";
    /**
     * Filled only by the listener from record; JUnit makes a new instance for each test, so each
     * test starts with an empty log.
     */
    private final StringBuilder mEvents = new StringBuilder();

    /**
     * Each token names the container through directory.getParentFile().getName(): the container
     * filesDir/issue-2/ads gives "issue-2", so a copy into it is logged as "copy issue-2;".
     */
    private void record(AdManager adManager) {
        adManager.addPersistentListener(new AdManager.PersistentListener() {
            @Override
            public void onLoadStarted(String identifier, File directory) {
                mEvents.append("start ").append(directory.getParentFile().getName()).append(';');
            }

            // Logged in place of a download, which is how the copy test tells a copied package
            // from a fetched one.
            @Override
            public void onLocalCopyStarted(String identifier, File directory) {
                mEvents.append("copy ").append(directory.getParentFile().getName()).append(';');
            }

            @Override
            public void onDownloadStarted(String identifier, File directory) {
                mEvents.append("download ").append(directory.getParentFile().getName()).append(';');
            }

            @Override
            public void onLoaded(String identifier, File directory) {
                mEvents.append("loaded ").append(directory.getParentFile().getName()).append(';');
            }

            @Override
            public void onLoadFailed(String identifier, File directory) {
                mEvents.append("failed ").append(directory.getParentFile().getName()).append(';');
            }
        });
    }

    @Test
    public void anIssueAdComesWithTheIssueAndShowsOnItsAdPage() throws Exception {
        // Only this test starts the host with IssueDownloadService, since here the ad arrives with
        // an issue download rather than through loadAd.
        StandInServer server = AppHost.start(IssueDownloadService.class);
        Ads.installBrowser();
        Ads.start();
        Intent issue = App.download("SAMPLE-2024-01");

        // The download job loaded the package of the issue's ad page into the issue's ads container,
        // and made the page's thumbnails from the ad's portrait placeholder.
        File issueDir = Librarian.getIssueDownloadDir(AppHost.app(), "101");
        // The package is unpacked into a folder named by the ad identifier under the issue's ads
        // directory.
        File ad = new File(issueDir, "ads/native-1");
        assertArrayEquals(FileUtils.readFileToByteArray(new File("stubs/server/data/ads/native-1/richiead-index.json")),
                FileUtils.readFileToByteArray(new File(ad, "richiead-index.json")));
        assertTrue(new File(ad, "mraid.js").length() > 0);
        // The temporary zip under ads/.tmp must not remain once the package is unpacked.
        assertFalse(new File(issueDir, "ads/.tmp/native-1.zip").exists());
        assertEquals(1, server.requests("/ads/native-1.zip").size());
        // Page index 3 is the ad page; the same index is passed to Ads.read below.
        PageOrientation adPage = Issue.loadIssue(new File(issueDir, "issue.json")).getPages().get(3)
                .getPortraitPageOrientation();
        Bitmap thumbnail = BitmapFactory.decodeFile(new File(issueDir, "content/"
                + adPage.getThumbnails().get(0).getFileReference().getFilePath()).getPath());
        // The centre pixel of the first portrait thumbnail is compared with Screen.near, not with
        // exact equality.
        assertTrue(Screen.near(0xff1e968c, thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2)));

        // The ad page shows the native ad's image layer; a tap opens its link once.
        IssueReadingActivity activity = Ads.read(issue, 3);
        Screen.waitForColour("creative shown", activity, 0xffe67814);
        NativeView nativeView = Screen.first(activity.getWindow().getDecorView(), NativeView.class);
        // Both events share one down time, and the up comes 50 ms later at the same point (50,
        // 50), so together they make a single tap.
        long time = SystemClock.uptimeMillis();
        nativeView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
        nativeView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals("https://example.com/native-ad", shadowOf(activity).getNextStartedActivity().getDataString());
        // A second empty result shows the tap started exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Leaving the page ends the impression.
        Ads.turnTo(activity, 2);
        // Two events are expected: the click first, then the impression, whose duration varies and
        // so is matched by prefix only.
        AppHost.waitFor("events stored", () -> Ads.adEvents().size() == 2);
        // The stored JSON escapes "/" as "\/", written here with doubled backslashes.
        assertEquals("[\"click\"] {\"adIdentifier\":\"native-1\",\"url\":\"https:\\/\\/example.com\\/native-ad\"}",
                Ads.adEvents().get(0));
        assertTrue(Ads.adEvents().get(1).startsWith("[\"impression\"] {\"adIdentifier\":\"native-1\",\"duration\":"));
    }

    @Test
    public void copiesAPackageLoadedInAnotherContainer() throws Exception {
        StandInServer server = AppHost.start();
        AdManager adManager = Ads.start();
        record(adManager);
        File first = new File(AppHost.app().getFilesDir(), "issue-1/ads");
        File second = new File(AppHost.app().getFilesDir(), "issue-2/ads");
        File third = new File(AppHost.app().getFilesDir(), "issue-3/ads");

        // Asked for while the first copy still downloads, the second waits for it, then copies it.
        adManager.loadAd("native-1", new URL(NATIVE_AD), 0, first);
        adManager.loadAd("native-1", new URL(NATIVE_AD), 0, second);
        // Waiting for "loaded issue-2" is enough, because the second container is only loaded
        // after the first.
        AppHost.waitFor("both loaded", () -> mEvents.toString().contains("loaded issue-2"));
        // One already downloaded is copied at once.
        adManager.loadAd("native-1", new URL(NATIVE_AD), 0, third);
        AppHost.waitFor("third loaded", () -> mEvents.toString().contains("loaded issue-3"));

        // Only the first container starts and downloads; the second and third get only copy and
        // loaded events.
        assertEquals("start issue-1;download issue-1;loaded issue-1;copy issue-2;loaded issue-2;"
                + "copy issue-3;loaded issue-3;", mEvents.toString());
        // Three loads of the same identifier lead to a single request for the zip.
        assertEquals(1, server.requests("/ads/native-1.zip").size());
        // Each copied container must report the ad as loaded and hold a creative.png byte for byte
        // equal to the first one.
        for (File container : new File[] { second, third }) {
            assertTrue(adManager.hasLoadedAd("native-1", container));
            assertArrayEquals(FileUtils.readFileToByteArray(new File(first, "native-1/creative.png")),
                    FileUtils.readFileToByteArray(new File(container, "native-1/creative.png")));
        }
    }

    @Test
    public void anAdWaitingForAFailedDownloadIsDownloadedOnItsOwn() throws Exception {
        StandInServer server = AppHost.start();
        AdManager adManager = Ads.start();
        record(adManager);
        // Every request for the package now answers 500, so no download of it can succeed.
        server.failRequests("/ads/native-1.zip", 500);

        adManager.loadAd("native-1", new URL(NATIVE_AD), 0, new File(AppHost.app().getFilesDir(), "issue-1/ads"));
        adManager.loadAd("native-1", new URL(NATIVE_AD), 0, new File(AppHost.app().getFilesDir(), "issue-2/ads"));
        AppHost.waitFor("second failed", () -> mEvents.toString().contains("failed issue-2"));
        // Once the first download fails, the waiting second load does not copy anything; it starts
        // and downloads on its own and fails in the same way.
        assertEquals("start issue-1;download issue-1;failed issue-1;start issue-2;download issue-2;failed issue-2;",
                mEvents.toString());
    }
}
