package fi.selbenix.maggio.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.library.App;
import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.AppTestRunner;
import fi.selbenix.maggio.library.Screen;
import fi.selbenix.maggio.library.service.IssueDownloadService;
import fi.selbenix.maggio.reader.view.GridImageButton;
import fi.selbenix.maggio.reader.view.PageView;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.maggio.reader.view.SpreadView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reading screen, opened with the intent of a downloaded issue. SAMPLE-2024-01 has a cover
 * spread, a two-page spread and an ad page, portrait pages only, so a portrait screen shows it page
 * by page.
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

    @Test
    public void readsTheDownloadedIssue() throws Exception {
        IssueReadingActivity activity = Robolectric.buildActivity(IssueReadingActivity.class, downloadedIssue()).setup().get();
        final View screen = activity.getWindow().getDecorView();
        final SpreadPager pager = screen.findViewById(R.id.maggioReaderSpreadPager);

        // The cover shows its page image; swipes move a page on and back.
        waitForPage(activity, "p1.png");
        swipe(pager, -200);
        assertEquals(320, pager.getScrollX());
        waitForPage(activity, "p2.png");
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
        Screen.tap(Screen.first(screen, GridImageButton.class));
        AppHost.waitFor("grid", () -> Screen.views(screen, PageView.class).size() == 4 && pager.getWindowToken() == null);
        Screen.tap(Screen.first(screen, view -> view instanceof PageView && ((PageView) view).getPage().getIndexInIssue() == 2));
        AppHost.waitFor("pages", () -> pager.getWindowToken() != null);
        assertEquals(640, pager.getScrollX());
        waitForPage(activity, "p3.png");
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
    private static void waitForPage(Activity activity, String page) throws Exception {
        Screen.waitForColour(page, activity,
                BitmapFactory.decodeFile("stubs/server/data/issues/sample-2024-01/pages/" + page).getPixel(60, 80));
    }

    private static SpreadView spreadView(View pager, int index) {
        for (SpreadView view : Screen.views(pager, SpreadView.class)) {
            if (view.getSpread().getIndexInIssue() == index) {
                return view;
            }
        }
        return null;
    }

    /** Downloads the free issue as the library screen does and returns its ready intent. */
    private Intent downloadedIssue() throws Exception {
        AppHost.start(IssueDownloadService.class);
        App.syncConfig();
        Intent ready = App.download("SAMPLE-2024-01");
        // The page views are recorded where the reader hands them to the app.
        Maggio.getInstance().getPresentationInfo(
                ready.getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY)).setAnalyticsListener(mAnalytics);
        return ready;
    }
}
