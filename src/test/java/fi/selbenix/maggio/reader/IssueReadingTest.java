package fi.selbenix.maggio.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.localytics.android.Localytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reading screen, opened with the intent of a downloaded issue. SAMPLE-2024-01 has a cover
 * spread, a two-page spread and an ad page, portrait pages only, so a portrait screen shows it page
 * by page.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueReadingTest {
    @Test
    public void readsTheDownloadedIssue() throws Exception {
        // The intent comes from the download, so the issue is ready before the reader starts.
        ActivityController<IssueReadingActivity> controller =
                Robolectric.buildActivity(IssueReadingActivity.class, downloadedIssue()).setup();
        IssueReadingActivity activity = controller.get();
        final View screen = activity.getWindow().getDecorView();
        final SpreadPager pager = screen.findViewById(R.id.maggioReaderSpreadPager);

        // The cover shows its page image; swipes move a page on and back.
        waitForPage(activity, "p1.png");
        // A drag of -200 pixels moves a page on, and +200 moves back.
        swipe(pager, -200);
        // One stop is one page the screen wide: 320 pixels in portrait.
        assertEquals(320, pager.getScrollX());
        waitForPage(activity, "p2.png");
        swipe(pager, 200);
        assertEquals(0, pager.getScrollX());

        // A tap on the cover's link area opens the link.
        tap(pager, 160, 400, SystemClock.uptimeMillis());
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/sample-2024-01", link.getDataString());

        // The grid button shows the table of contents; a tap on the third page shows that page.
        Screen.tap(Screen.first(screen, GridImageButton.class));
        // Four page views: the cover, the two pages of the spread and the ad page. The pager
        // leaves the window while the grid is shown.
        AppHost.waitFor("grid", () -> Screen.views(screen, PageView.class).size() == 4 && pager.getWindowToken() == null);
        // The index counts from 0, so index 2 is the third page, tagged as page 3.
        Screen.tap(Screen.first(screen, view -> view instanceof PageView && ((PageView) view).getPage().getIndexInIssue() == 2));
        AppHost.waitFor("pages", () -> pager.getWindowToken() != null);
        // The third page is stop 2: 2 × 320 = 640.
        assertEquals(640, pager.getScrollX());
        waitForPage(activity, "p3.png");
        swipe(pager, 200);
        assertEquals(320, pager.getScrollX());

        // The page events, sent through the app's analytics; the last one as the reader closes.
        controller.pause().stop().destroy();
        // Page numbers count from 1, and the first page was reached by no gesture, hence null.
        assertEquals("page 1 null;page 2 leftswipe;page 1 rightswipe;grid;page 3 tap;page 2 rightswipe;", readerEvents());
    }

    @Test
    public void pagerStopsFollowTheLayout() throws Exception {
        ActivityController<IssueReadingActivity> controller =
                Robolectric.buildActivity(IssueReadingActivity.class, downloadedIssue()).setup();
        SpreadPager pager = controller.get().findViewById(R.id.maggioReaderSpreadPager);
        // Lets the first layout finish so the swipes below meet a sized pager.
        AppHost.idle();

        // One page portrait mode: a stop for each page, two of them in the two-page spread.
        swipe(pager, -200);
        swipe(pager, -200);
        final SpreadView spread = (SpreadView) Screen.first(pager,
                view -> view instanceof SpreadView && ((SpreadView) view).getSpread().getIndexInIssue() == 1);
        // The two-page spread holds stops 1 and 2, from 320 to 960, and stop 2 is its right page
        // at 640.
        assertEquals(2, pager.getCurrentStopPoint());
        assertEquals(640, pager.getScrollX());
        assertEquals(640, spread.getWidth());

        // Zoomed by a double tap to the issue's maximum zoom, the spread is one stop a pager wide;
        // zoomed out, it is two stops again. Held until the zoom near page 3's edge has moved page 2
        // (a link all over) under the finger, the double tap's second touch opens no link.
        long time = SystemClock.uptimeMillis();
        tap(pager, 10, 235, time);
        // 150 ms after the first down, inside Android's 300 ms double tap timeout, so the two taps
        // make a double tap.
        touch(pager, MotionEvent.ACTION_DOWN, time + 150, time + 150, 10, 235);
        AppHost.waitFor("zoom", () -> spread.getCurrentZoom() == 2f && spread.getWidth() == 320);
        touch(pager, MotionEvent.ACTION_UP, time + 150, time + 200, 10, 235);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // Zoomed, the whole spread is stop 1, which starts at 320 after the cover.
        assertEquals(1, pager.getCurrentStopPoint());
        assertEquals(320, pager.getScrollX());
        doubleTap(pager, 160, 235);
        AppHost.waitFor("zoom out", () -> !spread.isZoomed() && spread.getWidth() == 640);
        assertEquals(2, pager.getCurrentStopPoint());
        assertEquals(640, pager.getScrollX());

        // In landscape each spread is one stop.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(AppHost.app().getResources().getConfiguration()));
        // Each spread is one 470-pixel stop, so stop 1 begins at 470.
        AppHost.waitFor("landscape", () -> spread.getWidth() == 470);
        assertEquals(1, pager.getCurrentStopPoint());
        assertEquals(470, pager.getScrollX());
        // The config asks for page view durations: a page's event waits until the reader leaves the
        // page (the last one until it closes), so the rotation comes first. The closing reader
        // disposes the next spread's ad view before the activity's destroy would.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertEquals("page 1 null;page 2 leftswipe;rotated landscape;page 3 leftswipe;", readerEvents());
        assertFalse(ShadowLog.getLogsForTag("RICHIE").stream().anyMatch(log -> log.msg.contains("AdView has not been disposed")));
    }

    private static void swipe(final SpreadPager pager, int dx) throws Exception {
        long time = SystemClock.uptimeMillis();
        // Down at (160, 200), then ten moves of dx/10 each, 10 ms apart. For -200 the finger goes
        // 140, 120, … -40 and lets go at 110 ms.
        touch(pager, MotionEvent.ACTION_DOWN, time, time, 160, 200);
        for (int i = 1; i <= 10; i++) {
            touch(pager, MotionEvent.ACTION_MOVE, time, time + 10 * i, 160 + dx * i / 10, 200);
        }
        touch(pager, MotionEvent.ACTION_UP, time, time + 110, 160 + dx, 200);
        // The asserts after a swipe must read the settled scroll, not one mid-fling.
        AppHost.waitFor("settling", () -> !pager.isDraggingOrScrolling());
    }

    private static void doubleTap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        tap(view, x, y, time);
        // 150 ms apart, inside the 300 ms double tap timeout.
        tap(view, x, y, time + 150);
    }

    private static void tap(View view, float x, float y, long time) {
        touch(view, MotionEvent.ACTION_DOWN, time, time, x, y);
        // Up 50 ms after down, short enough to count as a tap and not a long press.
        touch(view, MotionEvent.ACTION_UP, time, time + 50, x, y);
    }

    private static void touch(View view, int action, long downTime, long time, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
    }

    /** Waits until the middle of the screen shows the colour of the page image. */
    private static void waitForPage(Activity activity, String page) throws Exception {
        // The image file's pixel at (60, 80) is taken as the page's colour, so each page needs a
        // colour there that differs from the others'.
        Screen.waitForColour(page, activity,
                BitmapFactory.decodeFile("stubs/server/data/issues/sample-2024-01/pages/" + page).getPixel(60, 80));
    }

    /** Downloads the free issue as the library screen does and returns its ready intent. */
    private static Intent downloadedIssue() throws Exception {
        // The service is started and the config synced before the download, as at the app's start.
        AppHost.start(IssueDownloadService.class);
        App.syncConfig();
        return App.download("SAMPLE-2024-01");
    }

    /** The reader's events as the app tagged them at Localytics: pages (from 1) with their gestures, the grid, rotations. */
    private static String readerEvents() {
        StringBuilder events = new StringBuilder();
        for (Localytics.Event event : Localytics.getTaggedEvents()) {
            // Only these three events are kept, and others tagged meanwhile are left out of the
            // string.
            if (event.name.equals("Did navigate to page")) {
                events.append("page ").append(event.attributes.get("IssuePageNumber")).append(' ').append(event.attributes.get("Gesture")).append(';');
            } else if (event.name.equals("Did open TOC list")) {
                events.append("grid;");
            } else if (event.name.equals("Did rotate to orientation")) {
                events.append("rotated ").append(event.attributes.get("Orientation")).append(';');
            }
        }
        return events.toString();
    }
}
