/*
 * Runs an MRAID ad from the fetched script to the page's messages. The first test waits for the
 * script to be cached, loads the ad's zip, and shows the ad in an AdView. It then plays the page's
 * load and sends calls through the RichieAndroidJSI bridge, checking each answer, each started
 * intent and the stored click events. The second test seeds the persisted-parameter file before
 * start, then checks that a value 29 days old is kept and its date moved on, while one 31 days old
 * is gone. send() wraps each payload as the MRAID script does and idles, so every answer is in
 * place when it returns.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CalendarContract;
import android.webkit.WebView;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.AppTestRunner;
import fi.selbenix.maggio.library.Screen;
import fi.selbenix.richiekit.Helpers;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An MRAID ad: the SDK fetches the server's MRAID script at start and gives it to the ad's page,
 * and the page's messages reach the SDK through its RichieAndroidJSI bridge, in the order the
 * stand-in ad's page sends them.
 */
@RunWith(AppTestRunner.class)
public class MraidAdTest {
    /**
     * The server's copy of the script, read from the working directory; the cached and unpacked
     * copies are compared with its text.
     */
    private static final File SERVER_MRAID = new File("stubs/server/data/mraid.js");

    @Test
    public void pageMessagesReachTheSdk() throws Exception {
        StandInServer server = AppHost.start();
        // A browser and a calendar app are installed so that the open and calendar intents below
        // each have an activity to go to.
        Ads.installBrowser();
        IntentFilter calendar = new IntentFilter(Intent.ACTION_INSERT);
        calendar.addCategory(Intent.CATEGORY_DEFAULT);
        calendar.addDataScheme("content");
        calendar.addDataAuthority(CalendarContract.AUTHORITY, null);
        AppHost.installApp("com.example.calendar", calendar);
        AdManager adManager = Ads.start();
        final File mraid = new File(AppHost.app().getCacheDir(), "RichieData/62.mraid.js");
        // The fetch runs in the background; the wait ends only when the cached copy has the
        // server's full text.
        AppHost.waitFor("MRAID script fetched", () -> FileUtils.readFileToString(SERVER_MRAID, StandardCharsets.UTF_8)
                .equals(Helpers.loadStringFromDisk(mraid)));
        // The first fetch sends the epoch as If-Modified-Since, so any copy on the server counts
        // as newer.
        assertEquals("Thu, 01 Jan 1970 00:00:00 UTC", server.requests("/android/mraid/62.mraid.js").get(0).header("If-Modified-Since"));

        File container = new File(AppHost.app().getFilesDir(), "issue-1/ads");
        // The zip is fetched and unpacked under the container, in a folder named by the ad's
        // identifier.
        adManager.loadAd("mraid-1", new URL(StandInServer.BASE_URL + "/ads/mraid-1.zip"), 0, container);
        AppHost.waitFor("ad loaded", () -> adManager.hasLoadedAd("mraid-1", container));
        assertEquals(FileUtils.readFileToString(SERVER_MRAID, StandardCharsets.UTF_8),
                FileUtils.readFileToString(new File(container, "mraid-1/mraid.js"), StandardCharsets.UTF_8));

        // A plain Activity hosts the view, so the intents the ad starts can be read from its
        // shadow.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView view = new AdView(activity);
        activity.setContentView(view);
        view.configure(adManager.getAd("mraid-1", container), null);
        // The AdView makes its WebView and starts the load asynchronously, so both the view and a
        // loaded URL are waited for.
        AppHost.waitFor("page loading", () -> Screen.first(view, WebView.class) != null
                && shadowOf(Screen.first(view, WebView.class)).getLastLoadedUrl() != null);
        WebView page = Screen.first(view, WebView.class);
        assertEquals(new File(container, "mraid-1/index.html").toURI().toString(), shadowOf(page).getLastLoadedUrl());
        // Robolectric's web view never finishes a load, so pageLoaded plays onPageFinished; the
        // SDK answers by calling adWasLoaded with the features it supports.
        AppHost.pageLoaded(page);
        assertTrue(shadowOf(page).getLastLoadedUrl().matches(
                "javascript:richie\\.sdk\\.adWasLoaded\\(\\{supports:\\['storePicture'.*,'calendar'.*\\]\\}\\)"));

        // The page's script: a visit count kept in a global parameter, then the two links.
        WebViewJavascriptInterface bridge = Ads.bridge(page, "RichieAndroidJSI");
        // Each call carries a request identifier, and the SDK answers by loading executeCallback
        // with that identifier and the JSON result as a string; a key never set gives null.
        send(bridge, "richie.getGlobalPersistedParameter", 0, "{\"key\":\"mraid-1.visits\"}");
        assertEquals("javascript:richie.sdk.executeCallback(0, \"{\\\"value\\\":null}\")", shadowOf(page).getLastLoadedUrl());
        // Set under request 1, the value is read back by request 2 as "1".
        send(bridge, "richie.setGlobalPersistedParameter", 1, "{\"key\":\"mraid-1.visits\",\"value\":\"1\"}");
        send(bridge, "richie.getGlobalPersistedParameter", 2, "{\"key\":\"mraid-1.visits\"}");
        assertEquals("javascript:richie.sdk.executeCallback(2, \"{\\\"value\\\":\\\"1\\\"}\")", shadowOf(page).getLastLoadedUrl());

        send(bridge, "mraid.open", 3, "{\"url\":\"https://example.com/mraid-ad\"}");
        assertEquals("https://example.com/mraid-ad", shadowOf(activity).getNextStartedActivity().getDataString());
        // A second null proves the open started exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        send(bridge, "mraid.createCalendarEvent", 4, "{\"description\":\"Launch\",\"location\":\"Helsinki\","
                + "\"summary\":\"Product launch\",\"start\":\"2030-06-01T10:00:00+0000\",\"end\":\"2030-06-01T11:00:00+0000\"}");
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The payload's description ends up as the event's title.
        assertEquals("Launch", insert.getStringExtra(CalendarContract.Events.TITLE));
        // The start 2030-06-01T10:00:00+0000 in epoch milliseconds: 22066 days of 86400000 ms,
        // plus 10 hours of 3600000 ms.
        assertEquals(1906538400000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The events are stored in the background; the click and the calendar event make two, in
        // the order sent.
        AppHost.waitFor("events stored", () -> Ads.adEvents().size() == 2);
        // The stored JSON escapes the URL's slashes as \/.
        assertEquals("[\"click\"] {\"adIdentifier\":\"mraid-1\",\"url\":\"https:\\/\\/example.com\\/mraid-ad\"}", Ads.adEvents().get(0));
        assertEquals("[\"addcalendarevent\"] {\"adIdentifier\":\"mraid-1\"}", Ads.adEvents().get(1));
        view.dispose();
    }

    @Test
    public void persistedParametersExpireAMonthAfterTheirLastUse() throws Exception {
        AppHost.start();
        // Dates are set relative to now, so 29 days lies inside the month and 31 days outside it.
        long now = System.currentTimeMillis();
        long day = 24 * 60 * 60 * 1000L;
        File store = new File(AppHost.app().getCacheDir(), "RichieData/persisted_ad_parameters.json");
        FileUtils.writeStringToFile(store, new JSONObject()
                .put("visits", new JSONObject().put("value", "4").put("date", now - 29 * day))
                .put("coupon", new JSONObject().put("value", "SPRING").put("date", now - 31 * day)).toString(),
                StandardCharsets.UTF_8);

        // The store is written before start, so the SDK reads it while it starts.
        AdManager adManager = Ads.start();
        assertEquals("4", adManager.getGlobalPersistedParameter("visits"));
        assertNull(adManager.getGlobalPersistedParameter("coupon"));
        // The read moves the kept value's month on. The store is rewritten in place, so it is read
        // once per check and taken as saved only when it holds the kept value again.
        AppHost.waitFor("store saved", () -> {
            String stored = Helpers.loadStringFromDisk(store);
            return stored != null && stored.contains("visits") && !stored.contains(String.valueOf(now - 29 * day));
        });
        // Read once more after the wait, which saw the rewritten file holding the kept value.
        JSONObject saved = new JSONObject(Helpers.loadStringFromDisk(store));
        assertFalse(saved.has("coupon"));
        // The read set the kept value's date to the time of use, which is at or after now.
        assertTrue(saved.getJSONObject("visits").getLong("date") >= now);
    }

    /** What the MRAID script posts for one call of the page. */
    private static void send(WebViewJavascriptInterface bridge, String base, int request, String payload) {
        // The request identifier goes into the message body and, as a string, as the third
        // argument; idling lets the SDK's answer load before the caller checks it.
        bridge.postMessage(base, "{\"requestIdentifier\":" + request + ",\"payload\":" + payload + "}", String.valueOf(request));
        AppHost.idle();
    }
}
