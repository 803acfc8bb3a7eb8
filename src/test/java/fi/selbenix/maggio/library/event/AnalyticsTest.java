package fi.selbenix.maggio.library.event;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.localytics.android.Localytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.selbenix.maggio.library.App;
import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.AppTestRunner;
import fi.selbenix.maggio.library.service.IssueDownloadService;
import fi.selbenix.maggio.library.util.AnalyticsEventWriter;
import fi.selbenix.maggio.reader.AnalyticsListener;
import fi.selbenix.maggio.reader.Maggio;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Analytics from the app's start: once the config arrives, the HTTP logger sends the configured
 * events to the stand-in collector and the Localytics logger keeps the session. The rules of
 * AnalyticsEventWriter that reading an issue (IssueReadingTest) does not reach are driven here
 * as the reader calls its AnalyticsListener: page view durations and pages without them.
 */
@RunWith(AppTestRunner.class)
public class AnalyticsTest {
    private static final AnalyticsEventWriter READER = AnalyticsEventWriter.INSTANCE;
    /**
     * The product tag is read from a static field, so the test can set it after the app has
     * started.
     */
    private static final AnalyticsListener.AnalyticsInfo ISSUE = new AnalyticsListener.AnalyticsInfo() {
        public String getIssueID() { return "SAMPLE-2024-01"; }
        public String getIssueTitle() { return "Sample 1/2024"; }
        public String getProductName() { return "Sample"; }
        public String getProductTag() { return sProductTag; }
        public Date getPublishDate() { return new Date(); }
    };

    private static String sProductTag;
    private StandInServer mServer;

    private static void navigateToPage(int page) {
        READER.onNavigatedToPage(ISSUE, page, "Page " + page, "News", null,
                AnalyticsListener.GESTURE_LEFTSWIPE, AnalyticsListener.ORIENTATION_PORTRAIT);
    }

    /**
     * Every pair must contain "="; a pair without one throws. Only the first "=" splits, so values
     * may contain more.
     */
    private static Map<String, String> form(String body) {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            pairs.put(keyValue[0], Uri.decode(keyValue[1]));
        }
        return pairs;
    }

    @Test
    public void httpLoggerSendsSessionAndPageEventsWithRenderedBodies() throws Exception {
        mServer = AppHost.start(IssueDownloadService.class);
        // Analytics events are sent only once the config has arrived.
        App.syncConfig();

        StandInServer.Request session = App.requests(mServer, "/analytics/event", 1).get(0);
        assertEquals("POST", session.method);
        assertEquals("application/x-www-form-urlencoded", session.header("Content-Type"));
        Map<String, String> body = form(session.body);
        assertEquals("session_start", body.get("event"));
        assertEquals(Build.VERSION.RELEASE, body.get("os"));
        // Local time with six fractional digits (microseconds) and no zone, for example
        // ....T10:20:30.123456.
        assertTrue(body.get("time"), body.get("time").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{6}"));

        // The reader takes the product tag from the reading intent that the app starts.
        sProductTag = App.download("SAMPLE-2024-01").getStringExtra(Maggio.ANALYTICS_PRODUCT_TAG);
        // The config asks for page view durations: a page is sent when the reader leaves it.
        // The writer times pages with the wall clock, in whole seconds.
        navigateToPage(0);
        // The writer counts whole seconds, so 1100 ms makes page 0's duration exactly 1.
        Thread.sleep(1100);
        navigateToPage(1);
        // Leaving page 1 for the thumbnail grid sends page 1 with duration 0.
        READER.onNavigatedToThumbnailGrid(ISSUE, AnalyticsListener.GESTURE_TAP, AnalyticsListener.ORIENTATION_PORTRAIT);

        List<StandInServer.Request> pages = App.requests(mServer, "/analytics/page", 2);
        JsonObject first = App.json(pages.get(0));
        assertEquals("sample", first.get("product").getAsString());
        assertEquals("Sample 1/2024", first.get("issue").getAsString());
        // Page numbers are sent 1-based: page 0 arrives as "1".
        assertEquals("1", first.get("page").getAsString());
        assertEquals("1", first.get("duration").getAsString());
        assertEquals("2", App.json(pages.get(1)).get("page").getAsString());
        assertEquals("0", App.json(pages.get(1)).get("duration").getAsString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void keyRendererPingWithoutBodyAndPagesWithoutDuration() throws Exception {
        mServer = AppHost.start();
        // A plain Map: the server's Gson does not know the sandbox's own JsonObject class.
        Map<String, Object> analytics = (Map<String, Object>) new Gson().fromJson(mServer.configJson(), Map.class)
                .get("analytics_configuration");
        analytics.put("renderer", "http");
        Map<String, Object> ping = new HashMap<>();
        ping.put("method", "GET");
        // The extra ping is a GET with no body, added to the session-start events. Session start
        // then sends two requests, the form POST first.
        ping.put("url", StandInServer.BASE_URL + "/analytics/event");
        ((List<Object>) ((Map<String, Object>) analytics.get("events")).get("Did start session")).add(ping);
        mServer.setConfigValue("analytics_configuration", analytics);
        mServer.setConfigValue("analytics_include_pageview_duration", false);
        App.syncConfig();

        List<StandInServer.Request> session = App.requests(mServer, "/analytics/event", 2);
        Map<String, String> body = form(session.get(0).body);
        assertEquals("session_start", body.get("event"));
        assertEquals(Build.VERSION.RELEASE, body.get("os"));
        assertEquals("GET", session.get(1).method);

        // Without durations each page is sent as the reader reaches it.
        navigateToPage(4);
        JsonObject page = App.json(App.requests(mServer, "/analytics/page", 1).get(0));
        // Page 4 arrives as "5", 1-based.
        assertEquals("5", page.get("page").getAsString());
        // With durations off, the duration field is present but empty.
        assertEquals("", page.get("duration").getAsString());
    }

    @Test
    public void localyticsSessionEndsInTheBackgroundAndResumes() throws Exception {
        AppHost.start();
        // A plain Activity is enough, because the session follows the activity lifecycle, not a
        // particular screen.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        App.syncConfig();
        assertTrue(Localytics.isSessionOpen());

        // The app going to the background ends the session, coming back resumes it.
        screen.pause().stop();
        assertFalse(Localytics.isSessionOpen());
        screen.start();
        assertTrue(Localytics.isSessionOpen());
    }
}
