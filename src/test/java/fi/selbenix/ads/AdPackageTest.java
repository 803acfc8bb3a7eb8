package fi.selbenix.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URL;

import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.AppTestRunner;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ad packages: loaded into a container directory and shown by an AdView, and a package already
 * loaded in one container copied into another instead of downloaded again.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdPackageTest {
    private static final String NATIVE_AD = StandInServer.BASE_URL + "/ads/native-1.zip";
    private final StringBuilder mEvents = new StringBuilder();

    private void record(AdManager adManager) {
        adManager.addPersistentListener(new AdManager.PersistentListener() {
            @Override
            public void onLoadStarted(String identifier, File directory) {
                mEvents.append("start ").append(directory.getParentFile().getName()).append(';');
            }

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
    public void loadsANativeAdAndShowsItsLayers() throws Exception {
        AppHost.start();
        Ads.installBrowser();
        AdManager adManager = Ads.start();
        record(adManager);
        File container = new File(AppHost.app().getFilesDir(), "issue-1/ads");
        adManager.loadAd("native-1", new URL(NATIVE_AD), 0, container);
        AppHost.waitFor("ad loaded", () -> mEvents.toString().contains("loaded") || mEvents.toString().contains("failed"));

        assertEquals("start issue-1;download issue-1;loaded issue-1;", mEvents.toString());
        File ad = new File(container, "native-1");
        assertArrayEquals(FileUtils.readFileToByteArray(new File("stubs/server/data/ads/native-1/richiead-index.json")),
                FileUtils.readFileToByteArray(new File(ad, "richiead-index.json")));
        assertTrue(new File(ad, "mraid.js").length() > 0);
        assertFalse(new File(container, ".tmp/native-1.zip").exists());
        assertEquals(120, adManager.getPlaceholderImage("native-1", container, true).getWidth());
        assertEquals(160, adManager.getPlaceholderImage("native-1", container, false).getWidth());

        // The native layers: the creative image, and a link that a tap opens once, with a click event.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView view = new AdView(activity);
        activity.setContentView(view);
        view.configure(adManager.getAd("native-1", container), null);
        AppHost.waitFor("image layer", () -> Ads.find(view, NativeImageLayer.class) != null
                && Ads.find(view, NativeImageLayer.class).getDrawable() != null);
        int creative = ((BitmapDrawable) Ads.find(view, NativeImageLayer.class).getDrawable()).getBitmap().getPixel(60, 80);
        assertEquals(0xffe67814, creative);

        view.didAppear();
        NativeView nativeView = Ads.find(view, NativeView.class);
        long time = SystemClock.uptimeMillis();
        nativeView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
        nativeView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/native-ad", link.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        view.didDisappear();
        view.dispose();
        AppHost.waitFor("events stored", () -> Ads.storedEvents().size() == 2);
        assertEquals("[\"click\"] {\"adIdentifier\":\"native-1\",\"url\":\"https:\\/\\/example.com\\/native-ad\"}",
                Ads.storedEvents().get(0));
        assertTrue(Ads.storedEvents().get(1).startsWith("[\"impression\"] {\"adIdentifier\":\"native-1\",\"duration\":"));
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
        AppHost.waitFor("both loaded", () -> mEvents.toString().contains("loaded issue-2"));
        // One already downloaded is copied at once.
        adManager.loadAd("native-1", new URL(NATIVE_AD), 0, third);
        AppHost.waitFor("third loaded", () -> mEvents.toString().contains("loaded issue-3"));

        assertEquals("start issue-1;download issue-1;loaded issue-1;copy issue-2;loaded issue-2;"
                + "copy issue-3;loaded issue-3;", mEvents.toString());
        assertEquals(1, server.requests("/ads/native-1.zip").size());
        for (File container : new File[] { second, third }) {
            assertTrue(adManager.hasLoadedAd("native-1", container));
            assertArrayEquals(FileUtils.readFileToByteArray(new File(first, "native-1/creative.png")),
                    FileUtils.readFileToByteArray(new File(container, "native-1/creative.png")));
        }
    }
}
