package fi.selbenix.ads;

import android.content.Intent;
import android.webkit.WebView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import fi.selbenix.maggio.library.App;
import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.AppTestRunner;
import fi.selbenix.maggio.library.Screen;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.network.LoginViewServiceHelper;
import fi.selbenix.maggio.library.service.IssueDownloadService;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.richiekit.Helpers;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Slot ads: the server's ad selector runs in the SDK's hidden web view, and a flight it picks for
 * the slot of an issue ends up on a spread of the reading screen. Robolectric runs no script, so
 * the selector's answers are given to the SDK's richieAndroid bridge as the script sends them.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlotAdTest {
    /**
     * Its Richie-SDK-Version header and its If-None-Match header are checked below.
     */
    private static final String SELECTOR = "/android/standin-richie-app/adselector.js";

    @Test
    public void aFlightOfTheSelectorShowsOnASpreadOfTheReadingScreen() throws Exception {
        StandInServer server = AppHost.start(IssueDownloadService.class);
        AdManager adManager = Ads.start();
        File base = new File(AppHost.app().getCacheDir(), "RichieData");

        // The selector's blank page has loaded: the SDK fetches the script, runs it and asks for its ads.
        final WebView selector = Ads.selectorView(adManager);
        // The view has loaded no URL yet, so pageLoaded reports "data:text/html,". That report is
        // what makes the SDK fetch and run the script.
        AppHost.pageLoaded(selector);
        AppHost.waitFor("ad list asked", () -> "javascript:as.getAdList()".equals(shadowOf(selector).getLastLoadedUrl()));
        assertEquals("62", server.requests(SELECTOR).get(0).header("Richie-SDK-Version"));
        String script = FileUtils.readFileToString(new File(base, "adselector.js"), StandardCharsets.UTF_8);
        WebViewJavascriptInterface richieAndroid = Ads.bridge(selector, "richieAndroid");
        // Depends on the served script holding "var ADS = " and ending that literal with ";\n". If
        // either is missing, substringBetween gives null.
        richieAndroid.postMessage("getAdList", StringUtils.substringBetween(script, "var ADS = ", ";\n"));
        // Waits for both ads and for the downloads to end, so no slot download is still running
        // when the issue is prepared.
        AppHost.waitFor("slot ads loaded", () -> adManager.hasLoadedAd("native-1", new File(base, "ads"))
                && adManager.hasLoadedAd("mraid-1", new File(base, "ads")) && !adManager.isDownloadingSlotAds());

        // Alice's February issue names the slot "page"; preparing it asks for an ad after its first spread.
        LoginViewServiceHelper.performAuthentication("alice@example.com", "alice-pass", UserProfile.newInstance(AppHost.app()));
        App.syncIssues();
        List<Intent> ready = App.startDownload("SAMPLE-2024-02");
        AppHost.waitFor("ad asked", () -> shadowOf(selector).getLastLoadedUrl().startsWith("javascript:as.getAd("));
        // The slot's params are the string "0", and the call ends with true.
        assertEquals("javascript:as.getAd({\"slotName\":\"page\", \"params\":\"0\"}, true)", shadowOf(selector).getLastLoadedUrl());
        // currentState is itself a JSON string inside the JSON, hence the double escaping. It is
        // what adselectorstate.json must hold afterwards.
        richieAndroid.postMessage("getAd", "{\"currentState\":\"{\\\"pageViewsSinceAd\\\":0,\\\"shown\\\":{}}\","
                + "\"id\":\"native-1\",\"params\":{\"slotName\":\"page\",\"params\":\"0\"}}");
        final File state = new File(base, "adselectorstate.json");
        AppHost.waitFor("issue ready, state saved", () -> !ready.isEmpty()
                && "{\"pageViewsSinceAd\":0,\"shown\":{}}".equals(Helpers.loadStringFromDisk(state)));

        // The flight is the issue's second spread; shown, the selector is told and asked for its state.
        IssueReadingActivity activity = Ads.read(ready.get(0), 1);
        Screen.waitForColour("flight shown", activity, 0xffe67814);
        AppHost.waitFor("state asked", () -> "javascript:as.getState()".equals(shadowOf(selector).getLastLoadedUrl()));
        richieAndroid.postMessage("getState", "{\"pageViewsSinceAd\":0,\"shown\":{\"native-1\":1}}");
        AppHost.waitFor("state saved", () -> "{\"pageViewsSinceAd\":0,\"shown\":{\"native-1\":1}}"
                .equals(Helpers.loadStringFromDisk(state)));

        // Coming to the foreground, the SDK asks for the script again, with the ETag it had.
        assertEquals(2, server.requests(SELECTOR).size());
        // Only checked as present. Its value is the ETag of the first response.
        assertNotNull(server.requests(SELECTOR).get(1).header("If-None-Match"));
    }
}
