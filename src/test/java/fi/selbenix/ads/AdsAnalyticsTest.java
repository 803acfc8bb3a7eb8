package fi.selbenix.ads;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.AppTestRunner;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.service.IssueDownloadService;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ads analytics: events kept in SQLite go up every minute, gzipped with the user token the SDK got
 * from the server; a 401 drops them and the token, and a new token is fetched.
 */
@RunWith(AppTestRunner.class)
public class AdsAnalyticsTest {
    private static final String EVENTS = "/analytics-upload/v2/events";
    private static final String NEW_TOKEN = "/analytics-upload/v1/new-token";

    /**
     * Set by each test from AppHost.start, so that upload() reads that test's server.
     */
    private StandInServer mServer;

    @Test
    public void uploadsEventsAndFetchesANewTokenAfterA401() throws Exception {
        mServer = AppHost.start();
        AdManager adManager = Ads.start();
        // The token comes in the background after start; reading TOKENSTORE earlier gives an empty
        // list and get(0) would throw.
        AppHost.waitFor("token stored", () -> !Ads.query("SELECT TOKEN FROM TOKENSTORE").isEmpty());
        String token = Ads.query("SELECT TOKEN FROM TOKENSTORE").get(0);
        assertEquals("application/x-www-form-urlencoded", mServer.requests(NEW_TOKEN).get(0).header("Content-Type"));

        adManager.addUsageAnalyticsEvent(new JSONArray().put("screen"), new JSONObject().put("page", 1));
        JSONObject event = upload().getJSONArray("events").getJSONObject(0);
        assertEquals(token, event.getString("richieUserToken"));
        assertEquals("standin-richie-app", event.getString("richieAppIdentifier"));
        assertEquals(AppHost.app().getPackageName(), event.getString("clientIdentifier"));
        // The SDK puts "usage" before the given name, so ["screen"] goes up as ["usage","screen"].
        assertEquals("[\"usage\",\"screen\"]", event.getJSONArray("name").toString());
        assertEquals(1, event.getJSONObject("parameters").getInt("page"));
        assertEquals("gzip", mServer.requests(EVENTS).get(0).header("Content-Encoding"));
        // Waiting here means the next upload() cannot count this event as still stored and send
        // early.
        AppHost.waitFor("accepted events deleted", () -> Ads.storedEvents().isEmpty());

        // The server no longer knows the token: the batch is dropped and a new token fetched.
        mServer.forgetAnalyticsTokens();
        // With the token unknown to the server, this batch is refused, and the event and the token
        // are dropped.
        adManager.addUsageAnalyticsEvent(new JSONArray().put("screen"), new JSONObject().put("page", 2));
        upload();
        // Both conditions are needed: query gives an empty list while the database is being made
        // again, so the new row shows the store is back.
        AppHost.waitFor("new token stored", () -> mServer.requests(NEW_TOKEN).size() == 2
                && !Ads.query("SELECT TOKEN FROM TOKENSTORE").isEmpty());
        String newToken = Ads.query("SELECT TOKEN FROM TOKENSTORE").get(0);
        assertNotEquals(token, newToken);

        adManager.addUsageAnalyticsEvent(new JSONArray().put("screen"), new JSONObject().put("page", 3));
        JSONArray events = upload().getJSONArray("events");
        // One event only: the page 2 event was dropped with the refused batch.
        assertEquals(1, events.length());
        assertEquals(newToken, events.getJSONObject(0).getString("richieUserToken"));
        assertEquals(3, events.getJSONObject(0).getJSONObject("parameters").getInt("page"));
        AppHost.waitFor("accepted events deleted", () -> Ads.storedEvents().isEmpty());
    }

    @Test
    public void uploadsWhileAnActivityStartedAfterTheLaunchScreenIsInFront() throws Exception {
        // Registering IssueDownloadService as bound makes AppHost.idle treat its binds as binds,
        // not as service starts.
        mServer = AppHost.start(IssueDownloadService.class);
        // The AdManager comes with the config while the launch screen is started; it stops once the library screen is.
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // follow starts the activity the launch screen opened; then the launch screen is paused
        // and stopped, as when another is in front.
        AppHost.follow(launch.get());
        launch.pause().stop();
        AdManager adManager = ((LibraryApplication) AppHost.app()).getAdManager();
        adManager.addUsageAnalyticsEvent(new JSONArray().put("screen"), new JSONObject().put("page", 1));
        assertEquals(1, upload().getJSONArray("events").getJSONObject(0).getJSONObject("parameters").getInt("page"));
    }

    /** Once the event is stored, a minute on: the upload timer sends what is stored. */
    private JSONObject upload() throws Exception {
        // Before the event is in SQLite, the timer would have nothing to send.
        AppHost.waitFor("event stored", () -> !Ads.storedEvents().isEmpty());
        // The count before the clock moves, so the wait below matches this upload and not an
        // earlier one.
        int sent = mServer.requests(EVENTS).size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AppHost.waitFor("upload", () -> mServer.requests(EVENTS).size() == sent + 1);
        List<StandInServer.Request> requests = mServer.requests(EVENTS);
        // The newest request is the one this call caused.
        return new JSONObject(requests.get(requests.size() - 1).body);
    }
}
