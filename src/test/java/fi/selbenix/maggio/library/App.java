package fi.selbenix.maggio.library;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import standin.StandInServer;

/**
 * The app's own steps as the tests take them: its start from LaunchActivity, the config and issues
 * syncs, issues downloaded as the library screen does it, and the requests it sent to the server.
 */
public final class App {
    /**
     * Never cleared, so it keeps the ready intents of earlier downloads. download() reads only
     * what comes after its own call.
     */
    private static final List<Intent> sReady = new ArrayList<>();
    /** Kept here: the download service holds its callbacks weakly, as a screen would hold them. */
    private static final LibraryClient.DownloadCallbacks sCallbacks = (issueUri, intent) -> sReady.add(intent);
    private static LibraryClient sClient;

    private App() {
    }

    /** Starts the app as the launcher does and follows it to the library screen. */
    public static LibraryActivity launch() throws Exception {
        return AppHost.follow(Robolectric.buildActivity(LaunchActivity.class).setup().get());
    }

    /** Syncs the config and with it the issues, as at the app's start: the result codes, once the app has its config. */
    public static List<Integer> syncConfig() throws Exception {
        // A config sync reports twice, for the config and for the issues it starts. Both codes and
        // the received config are needed before returning.
        List<Integer> results = startSync(true);
        AppHost.waitFor("config and issues synced",
                () -> results.size() == 2 && ((LibraryApplication) AppHost.app()).isAppConfigReceived());
        return results;
    }

    /** Syncs the issues as the screens do: the result code. */
    public static List<Integer> syncIssues() throws Exception {
        List<Integer> results = startSync(false);
        AppHost.waitFor("issues synced", () -> !results.isEmpty());
        return results;
    }

    /** Starts a sync of the config (and with it the issues) or of the issues; its result codes come in the list. */
    public static List<Integer> startSync(boolean config) {
        List<Integer> results = new ArrayList<>();
        // Results are posted to the main looper, so the list fills only as that looper is idled,
        // as waitFor does.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultCode);
            }
        };
        if (config) {
            Librarian.syncAppConfig(AppHost.app(), receiver, Bundle.EMPTY);
        } else {
            Librarian.syncIssues(AppHost.app(), receiver, Bundle.EMPTY);
        }
        return results;
    }

    /** Taps the issue's download as the library screen does; the intents of the issues ready to read come in the list. */
    public static List<Intent> startDownload(String guid) {
        // Made and connected once, then kept for every later download in the process.
        if (sClient == null) {
            sClient = new LibraryClient(AppHost.app(), new LibraryClient.ConnectionCallbacksSupport());
            sClient.connect();
        }
        sClient.downloadIssue(RemoteIssues.buildRemoteIssueUri(guid), sCallbacks);
        // The same shared list each time; it grows as issues become ready.
        return sReady;
    }

    /** Downloads the issue (or finds it downloaded) as the library screen does: the intent that opens it. */
    public static Intent download(String guid) throws Exception {
        int ready = sReady.size();
        startDownload(guid);
        // The size is taken before the call, so the intent at that index is the first one this
        // call produced.
        AppHost.waitFor("issue ready", () -> sReady.size() > ready);
        return sReady.get(ready);
    }

    /** The requests to the path once the server has had this many. */
    public static List<StandInServer.Request> requests(StandInServer server, String path, int count) throws Exception {
        // At least count, since more requests may have come in by then. The whole list is
        // returned, not just the first count.
        AppHost.waitFor(count + " requests to " + path, () -> server.requests(path).size() >= count);
        return server.requests(path);
    }

    public static JsonObject json(StandInServer.Request request) {
        return new Gson().fromJson(request.body, JsonObject.class);
    }
}
