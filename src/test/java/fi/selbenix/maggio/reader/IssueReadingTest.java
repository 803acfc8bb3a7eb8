package fi.selbenix.maggio.reader;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.AppTestRunner;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.LibraryClient;
import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues;
import fi.selbenix.maggio.library.service.IssueDownloadService;
import fi.selbenix.maggio.reader.view.GridImageButton;
import fi.selbenix.maggio.reader.view.PageView;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.maggio.reader.view.SpreadView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reading screen, opened with the intent of a downloaded issue. SAMPLE-2024-01 has a cover
 * spread and a two-page spread, portrait pages only, so a portrait screen shows it page by page.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueReadingTest {
    private final StringBuilder mEvents = new StringBuilder();
    private final AnalyticsListener mAnalytics = new AnalyticsListener() {
        @Override
        public void onNavigatedToPage(AnalyticsInfo info, int page, String title, String category, String id, String gesture, String orientation) {
            mEvents.append("page ").append(page).append(' ').append(gesture).append(';');
        }

        @Override
        public void onNavigatedToThumbnailGrid(AnalyticsInfo info, String gesture, String orientation) {
            mEvents.append("grid;");
        }

        @Override
        public void onRotated(AnalyticsInfo info, String orientation) {
            mEvents.append("rotated ").append(orientation).append(';');
        }

        @Override
        public void onIssueReadingActivityDestroy(AnalyticsInfo info) {
        }
    };

    private Intent mReady;
    private final LibraryClient.DownloadCallbacks mDownloadCallbacks = new LibraryClient.DownloadCallbacks() {
        @Override
        public void onIssueReady(Uri issueUri, Intent intent) {
            mReady = intent;
        }
    };

    @Test
    public void readsTheDownloadedIssue() throws Exception {
        IssueReadingActivity activity = Robolectric.buildActivity(IssueReadingActivity.class, downloadedIssue()).setup().get();
        final View screen = activity.getWindow().getDecorView();
        final SpreadPager pager = screen.findViewById(R.id.maggioReaderSpreadPager);

        // The cover shows its page image; swipes move a page on and back.
        waitForColour(screen, "p1.png");
        swipe(pager, -200);
        assertEquals(320, pager.getScrollX());
        waitForColour(screen, "p2.png");
        swipe(pager, 200);
        assertEquals(0, pager.getScrollX());

        // A tap on the cover's link area opens the link.
        tap(pager, 160, 400, SystemClock.uptimeMillis());
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/sample-2024-01", link.getDataString());

        // A double tap zooms the spread to the issue's maximum zoom.
        final SpreadView cover = spreadView(pager, 0);
        doubleTap(pager, 160, 235);
        AppHost.waitFor("zoom", () -> cover.getCurrentZoom() == 2f);

        // The grid button shows the table of contents; a tap on the third page shows that page.
        find(screen, GridImageButton.class).get(0).performClick();
        AppHost.waitFor("grid", () -> find(screen, PageView.class).size() == 3 && pager.getWindowToken() == null);
        for (PageView page : find(screen, PageView.class)) {
            if (page.getPage().getIndexInIssue() == 2) {
                page.performClick();
            }
        }
        AppHost.waitFor("pages", () -> pager.getWindowToken() != null);
        assertEquals(640, pager.getScrollX());
        waitForColour(screen, "p3.png");
        swipe(pager, 200);
        assertEquals(320, pager.getScrollX());

        assertEquals("page 0 null;page 1 leftswipe;page 0 rightswipe;grid;page 2 tap;page 1 rightswipe;", mEvents.toString());
    }

    @Test
    public void pagerStopsFollowTheLayout() throws Exception {
        ActivityController<IssueReadingActivity> controller =
                Robolectric.buildActivity(IssueReadingActivity.class, downloadedIssue()).setup();
        SpreadPager pager = controller.get().findViewById(R.id.maggioReaderSpreadPager);
        AppHost.idle();

        // One page portrait mode: a stop for each page, two of them in the two-page spread.
        swipe(pager, -200);
        swipe(pager, -200);
        final SpreadView spread = spreadView(pager, 1);
        assertEquals(2, pager.getCurrentStopPoint());
        assertEquals(640, pager.getScrollX());
        assertEquals(640, spread.getWidth());

        // Zoomed, the spread is one stop a pager wide; zoomed out, it is two stops again.
        doubleTap(pager, 160, 235);
        AppHost.waitFor("zoom", () -> spread.getCurrentZoom() == 2f && spread.getWidth() == 320);
        assertEquals(1, pager.getCurrentStopPoint());
        assertEquals(320, pager.getScrollX());
        doubleTap(pager, 160, 235);
        AppHost.waitFor("zoom out", () -> !spread.isZoomed() && spread.getWidth() == 640);
        assertEquals(2, pager.getCurrentStopPoint());
        assertEquals(640, pager.getScrollX());

        // In landscape each spread is one stop.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(AppHost.app().getResources().getConfiguration()));
        AppHost.waitFor("landscape", () -> spread.getWidth() == 470);
        assertEquals(1, pager.getCurrentStopPoint());
        assertEquals(470, pager.getScrollX());
        assertEquals("page 0 null;page 1 leftswipe;page 2 leftswipe;rotated landscape;", mEvents.toString());
    }

    private static void swipe(final SpreadPager pager, int dx) throws Exception {
        long time = SystemClock.uptimeMillis();
        touch(pager, MotionEvent.ACTION_DOWN, time, time, 160, 200);
        for (int i = 1; i <= 10; i++) {
            touch(pager, MotionEvent.ACTION_MOVE, time, time + 10 * i, 160 + dx * i / 10, 200);
        }
        touch(pager, MotionEvent.ACTION_UP, time, time + 110, 160 + dx, 200);
        AppHost.waitFor("settling", () -> !pager.isDraggingOrScrolling());
    }

    private static void doubleTap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        tap(view, x, y, time);
        tap(view, x, y, time + 150);
    }

    private static void tap(View view, float x, float y, long time) {
        touch(view, MotionEvent.ACTION_DOWN, time, time, x, y);
        touch(view, MotionEvent.ACTION_UP, time, time + 50, x, y);
    }

    private static void touch(View view, int action, long downTime, long time, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
    }

    /** Waits until the middle of the screen shows the colour of the page image. */
    private static void waitForColour(final View screen, String page) throws Exception {
        final int colour = BitmapFactory.decodeFile("stubs/server/data/issues/sample-2024-01/pages/" + page).getPixel(60, 80);
        AppHost.waitFor(page, () -> {
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            int shown = shot.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
            // The page images are decoded in 16-bit colour.
            return Math.abs(Color.red(shown) - Color.red(colour)) < 8 && Math.abs(Color.green(shown) - Color.green(colour)) < 8
                    && Math.abs(Color.blue(shown) - Color.blue(colour)) < 8;
        });
    }

    private static SpreadView spreadView(View pager, int index) {
        for (SpreadView view : find(pager, SpreadView.class)) {
            if (view.getSpread().getIndexInIssue() == index) {
                return view;
            }
        }
        return null;
    }

    private static <T extends View> List<T> find(View view, Class<T> cls) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(view)) {
            found.add(cls.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), cls));
        }
        return found;
    }

    /** Downloads the free issue as the library screen does and returns its ready intent. */
    private Intent downloadedIssue() throws Exception {
        AppHost.start(IssueDownloadService.class);
        final List<Integer> synced = new ArrayList<>();
        Librarian.syncAppConfig(AppHost.app(), new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                synced.add(resultCode);
            }
        }, Bundle.EMPTY);
        AppHost.waitFor("config and issues synced", () -> synced.size() == 2
                && ((LibraryApplication) AppHost.app()).isAppConfigReceived());
        LibraryClient client = new LibraryClient(AppHost.app(), new LibraryClient.ConnectionCallbacksSupport());
        client.connect();
        client.downloadIssue(RemoteIssues.buildRemoteIssueUri("SAMPLE-2024-01"), mDownloadCallbacks);
        AppHost.waitFor("issue ready", () -> mReady != null);
        // The page views are recorded where the reader hands them to the app.
        Maggio.getInstance().getPresentationInfo(
                mReady.getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY)).setAnalyticsListener(mAnalytics);
        return mReady;
    }
}
