/*
 * Checks LibrarySyncService through App's sync helpers against a StandInServer. A receiver records
 * each SYNC_START and SYNC_END broadcast as "start" or "end" followed by its sync type. The first
 * test takes one server through a config and issues sync, then a sign-in that adds a subscriber's
 * keys. It continues with an unchanged list answered through its ETag, and finally an issue
 * removed on the server. The second test shows that a sync requested while offline runs once
 * connectivity returns.
 */
package fi.selbenix.maggio.library.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import fi.selbenix.maggio.library.App;
import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.AppTestRunner;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.network.AuthenticationResult;
import fi.selbenix.maggio.library.login.network.LoginViewServiceHelper;
import standin.StandInServer;

import static fi.selbenix.maggio.library.IssueRows.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The config and issues sync job: Librarian starts LibrarySyncService, which fills UserProfile and
 * LibraryProvider from the stand-in distribution server.
 */
@RunWith(AppTestRunner.class)
public class LibrarySyncTest {
    private StandInServer mServer;
    /**
     * Holds entries such as "start 301". The type reads as 0 when the extra is absent.
     */
    private final List<String> mBroadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.start();
        IntentFilter filter = new IntentFilter(LibrarySyncService.ACTION_SYNC_START);
        filter.addAction(LibrarySyncService.ACTION_SYNC_END);
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action not ending in SYNC_START is recorded as "end". That holds because the
                // filter admits only these two actions.
                String action = intent.getAction().endsWith("SYNC_START") ? "start" : "end";
                mBroadcasts.add(action + " " + intent.getIntExtra(LibrarySyncService.EXTRA_SYNC_TYPE, 0));
            }
        }, filter);
    }

    @Test
    public void syncsConfigAndIssuesThenSubscriberKeysUnchangedListAndRemoval() throws Exception {
        // The config sync reports the results [100, 101] and is bracketed by one start and one end
        // broadcast of type 301.
        assertEquals("[100, 101]", App.syncConfig().toString());
        assertEquals("[start 301, end 301]", mBroadcasts.toString());
        UserProfile profile = UserProfile.newInstance(AppHost.app());
        assertEquals(StandInServer.BASE_URL, profile.getAppConfig().serverName);
        // The free issue comes with its keys, the subscribers' issues without.
        assertFalse(key("SAMPLE-2024-01").isEmpty());
        assertNull(key("SAMPLE-2024-02"));
        assertNull(key("WEEKLY-2024-05"));
        // So far only one request has reached the issues list: the one made during the config
        // sync.
        assertEquals(1, mServer.requests("/issues.json").size());

        // Signed in, the subscriber gets the keys to the subscribed product's issues.
        assertEquals(AuthenticationResult.ResultType.SUCCESS,
                LoginViewServiceHelper.performAuthentication("alice@example.com", "alice-pass", profile).resultType);
        // Signed in, an issues-only sync reports [101]. SAMPLE-2024-02 gains its key, while
        // WEEKLY-2024-05 still has none.
        assertEquals("[101]", App.syncIssues().toString());
        assertFalse(key("SAMPLE-2024-02").isEmpty());
        assertNull(key("WEEKLY-2024-05"));

        // The unchanged list is answered 304 and still reported as a successful sync.
        assertEquals("[101]", App.syncIssues().toString());
        // The third request on /issues.json, at index 2, sent the ETag stored in the profile as
        // If-None-Match.
        assertEquals(profile.getIssuesETag(), mServer.requests("/issues.json").get(2).header("If-None-Match"));

        // After the server drops WEEKLY-2024-05, key reports that issue as "missing", while the
        // free issue keeps its key.
        mServer.removeIssue("WEEKLY-2024-05");
        App.syncIssues();
        assertEquals("missing", key("WEEKLY-2024-05"));
        assertFalse(key("SAMPLE-2024-01").isEmpty());
    }

    @Test
    public void syncDroppedOfflineRunsWhenTheNetworkReturns() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the sync request produces no results and no config, even after
        // idling.
        shadowOf(cm).setActiveNetworkInfo(null);
        List<Integer> results = App.startSync(true);
        AppHost.idle();
        assertTrue(results.isEmpty());
        assertFalse(UserProfile.newInstance(AppHost.app()).hasAppConfig());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Restoring the network and sending CONNECTIVITY_ACTION lets the held sync run. The test
        // polls until the config is present.
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.waitFor("config synced after reconnect", () -> UserProfile.newInstance(AppHost.app()).hasAppConfig());
    }
}
