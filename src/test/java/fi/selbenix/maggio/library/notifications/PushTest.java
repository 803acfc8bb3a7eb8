/*
 * Drives push handling end to end through AppHost. Each test starts the app against a
 * StandInServer and usually syncs the config. It then refreshes the push token or delivers a
 * RemoteMessage, and checks the server's requests, toasts, notifications and issue rows. A token
 * refresh is expected to register the token with the config's app id and tags, then deregister a
 * previously stored token with an empty tag list. With pushes disabled, only the deregistration is
 * sent and messages are ignored. A message is acknowledged, its title is toasted, and an issue
 * whose row holds a key is downloaded in the background and announced by one notification.
 */
package fi.selbenix.maggio.library.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.selbenix.maggio.library.App;
import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.AppTestRunner;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.network.LoginViewServiceHelper;
import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues;
import fi.selbenix.maggio.library.service.IssueDownloadService;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import standin.StandInServer;

import static fi.selbenix.maggio.library.IssueRows.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push from the app's start: the push service's token refresh registers the token at the config's
 * registration URL, and a pushed message shows its title, downloads its issue in the background
 * with a "downloaded" notification, and is acknowledged.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
    /**
     * Assigned by each test from AppHost.start, so that the test can read back the requests this
     * server received.
     */
    private StandInServer mServer;

    /**
     * Builds a RemoteMessage whose data map pairs consecutive varargs as key then value, and
     * passes the title through as given, null included. For example, message("T", "issue_guid",
     * "X", "task_id", "t") carries {issue_guid=X, task_id=t} with title T. An odd number of
     * varargs reads past the end of the array and throws ArrayIndexOutOfBoundsException.
     */
    private static RemoteMessage message(String title, String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Steps by two, so index i is always a key and i + 1 its value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data, title);
    }

    /**
     * Reads every notification posted through the app's NotificationManager from Robolectric's
     * shadow, so the tests can poll until the download notification appears.
     */
    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void newTokenIsRegisteredAndTheOldOneDeregistered() throws Exception {
        mServer = AppHost.start();
        // The config is synced before the refresh, because a token refreshed without a config
        // sends no registration, as the next test shows.
        App.syncConfig();
        // The token an earlier run stored.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putString(MaggioFirebaseInstanceIDService.TOKEN_KEY, "old-token").apply();

        // One refresh is expected to produce two POSTs to /push/register: first the new token with
        // its tags, then the stored "old-token" with no tags.
        AppHost.refreshPushToken();

        // Two requests on the path are asked for, and they are read by position: index 0 as the
        // registration and index 1 as the deregistration, so their order matters.
        List<StandInServer.Request> requests = App.requests(mServer, "/push/register", 2);
        JsonObject register = App.json(requests.get(0));
        assertEquals("application/json", requests.get(0).header("Content-Type"));
        assertEquals("standin-push-app", register.get("app_id").getAsString());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), register.get("firebase_registration_id").getAsString());
        // The tags are compared as serialized JSON, so both their content and their order matter:
        // "sample" before "weekly".
        assertEquals("[\"sample\",\"weekly\"]", register.get("tags").toString());
        assertEquals(Librarian.getBuildVersion(AppHost.app()), register.get("version").getAsString());
        // Only the presence of user_agent is checked, not its value.
        assertTrue(register.has("user_agent"));
        JsonObject deregister = App.json(requests.get(1));
        assertEquals("old-token", deregister.get("firebase_registration_id").getAsString());
        assertEquals("[]", deregister.get("tags").toString());
    }

    @Test
    public void tokenFromBeforeTheFirstConfigIsRegisteredWhenTheConfigArrives() throws Exception {
        mServer = AppHost.start();
        AppHost.refreshPushToken();
        // Idling lets any pending work finish, so the empty request list below shows that the
        // token was held, not merely that it was still in flight.
        AppHost.idle();
        assertTrue(mServer.requests("/push/register").isEmpty());

        // The config sync is what sends the held token, together with the tags the config
        // supplies.
        App.syncConfig();

        JsonObject register = App.json(App.requests(mServer, "/push/register", 1).get(0));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), register.get("firebase_registration_id").getAsString());
        assertEquals("[\"sample\",\"weekly\"]", register.get("tags").toString());
    }

    @Test
    public void withPushesDisabledTheTokenIsDeregistered() throws Exception {
        mServer = AppHost.start();
        // The push section switches notifications off but keeps the app id and the registration
        // URL, so a deregistration can still reach the same endpoint.
        Map<String, Object> push = new HashMap<>();
        push.put("are_push_notifications_enabled", false);
        push.put("app_id", "standin-push-app");
        push.put("registration_url", StandInServer.BASE_URL + "/push/register");
        mServer.setConfigValue("push_notifications_configuration", push);
        App.syncConfig();

        AppHost.refreshPushToken();

        // Exactly one request is expected: the current token with an empty tag list, and no
        // registration.
        JsonObject deregister = App.json(App.requests(mServer, "/push/register", 1).get(0));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), deregister.get("firebase_registration_id").getAsString());
        assertEquals("[]", deregister.get("tags").toString());
        // A message is neither shown nor acted on.
        AppHost.push(message("Not shown", "issue_guid", "SAMPLE-2024-01", "task_id", "task-1"));
        // No service is started for the message, and even after idling no toast shows its title.
        assertNull(shadowOf(AppHost.app()).peekNextStartedService());
        AppHost.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushedIssueIsDownloadedWithItsNotificationAndAcknowledged() throws Exception {
        mServer = AppHost.start(IssueDownloadService.class);
        App.syncConfig();
        // The token is refreshed before the push, because the acknowledgement carries the
        // registered token.
        AppHost.refreshPushToken();

        // The task id in the message data is echoed back in the acknowledgement, and the title
        // becomes the toast text.
        AppHost.push(message("A new issue is out", "issue_guid", "SAMPLE-2024-01", "task_id", "task-7"));

        JsonObject acknowledgement = App.json(App.requests(mServer, "/push/acknowledge", 1).get(0));
        assertEquals("standin-push-app", acknowledgement.get("app_id").getAsString());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), acknowledgement.get("firebase_registration_id").getAsString());
        assertEquals("task-7", acknowledgement.get("task_id").getAsString());
        assertEquals("A new issue is out", ShadowToast.getTextOfLatestToast());

        // The download runs in the background, so the test polls until a notification exists and
        // only then checks the issue's state.
        AppHost.waitFor("downloaded notification", () -> !notifications().isEmpty());
        assertEquals("READY", state("SAMPLE-2024-01"));
        Notification notification = notifications().get(0);
        assertEquals("Maggio", shadowOf(notification).getContentTitle());
        // The text names the issue by its display name, "Sample 1/2024", not by the GUID the
        // message carried.
        assertEquals("Sample 1/2024 is ready to read.", shadowOf(notification).getContentText());
        // Tapping the notification leads to LibraryActivity. This is read from the intent saved in
        // its PendingIntent.
        assertEquals(LibraryActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // After posting its notification, IssueDownloadNotificationService has stopped itself.
        assertTrue(shadowOf(AppHost.service(IssueDownloadNotificationService.class).get()).isStoppedBySelf());
    }

    @Test
    public void onlyIssuesWithKeysAreDownloadedAndTwoPushesInARowDownloadBoth() throws Exception {
        mServer = AppHost.start(IssueDownloadService.class);
        App.syncConfig();
        // Signed out, SAMPLE-2024-02 has no key. The service stops without any /issues/ request
        // and without posting a notification. The null title sends no toast text.
        AppHost.push(message(null, "issue_guid", "SAMPLE-2024-02"));
        AppHost.waitFor("service stopped", () -> shadowOf(AppHost.service(IssueDownloadNotificationService.class).get()).isStoppedBySelf());
        assertTrue(mServer.requests("/issues/").isEmpty());
        assertTrue(notifications().isEmpty());

        // Signed in, the subscriber gets the keys to both issues.
        LoginViewServiceHelper.performAuthentication("alice@example.com", "alice-pass", UserProfile.newInstance(AppHost.app()));
        // Two pushes are sent back to back, without waiting for the first download.
        AppHost.push(message(null, "issue_guid", "SAMPLE-2024-01"));
        AppHost.push(message(null, "issue_guid", "SAMPLE-2024-02"));

        // Both issues must reach READY while a single notification remains, and that notification
        // names the later issue, Sample 2/2024.
        AppHost.waitFor("both issues downloaded", () -> "READY".equals(state("SAMPLE-2024-01"))
                && "READY".equals(state("SAMPLE-2024-02")) && notifications().size() == 1
                && "Sample 2/2024 is ready to read.".equals(shadowOf(notifications().get(0)).getContentText()));
    }
}
