/*
 * Each test starts the app with IssueDownloadService, launches the library screen and reaches
 * LoginActivity by clicking through the pager's pages (5 holds settings, 1 holds the locked weekly
 * issue) and following the started activity. Credentials go into fields found by their hint.
 * Outcomes are checked on the activity's result code, the stored UserProfile, the issue rows read
 * through IssueRows.key and the requests the server recorded.
 */
package fi.selbenix.maggio.library.login.ui;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

import fi.selbenix.maggio.library.App;
import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.AppTestRunner;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.Screen;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.network.LoginViewServiceHelper;
import fi.selbenix.maggio.library.notifications.MaggioFirebaseInstanceIDService;
import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues;
import fi.selbenix.maggio.library.service.IssueDownloadService;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import standin.StandInServer;

import static fi.selbenix.maggio.library.IssueRows.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in, registration, forgotten password and sign-out from the library screen, against the
 * stand-in server's users.
 */
@RunWith(AppTestRunner.class)
public class LoginActivityTest {

    /**
     * Screen lookups start from the content frame, the parent of the activity's own layout.
     */
    private static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void signInFromSettingsAndFromALockedIssue() throws Exception {
        StandInServer server = AppHost.start(IssueDownloadService.class);
        LibraryActivity library = App.launch();

        // Settings: the library screen comes back with ACTION_SIGN_IN and opens the sign-in screen.
        Screen.click(Screen.page(library, 5), "Sign in");
        // Clicking Sign in in settings starts a new LibraryActivity, and follow picks up that
        // instance.
        LibraryActivity signInLibrary = AppHost.follow(library);
        assertEquals(LibraryActivity.ACTION_SIGN_IN, signInLibrary.getIntent().getAction());
        LoginActivity fromSettings = AppHost.follow(signInLibrary);
        // No data Uri: this sign-in is not tied to any issue.
        assertNull(fromSettings.getIntent().getData());
        // Closed without a result; the rest of the test works from signInLibrary.
        fromSettings.finish();

        // The locked weekly issue's sign-in button: the screen names the issue.
        View weekly = Screen.page(signInLibrary, 1, "Sign in");
        Screen.click(weekly, "Sign in");
        LoginActivity login = AppHost.follow(signInLibrary);
        // The intent data carries the issue's Uri, and the screen shows that issue's title from
        // it.
        assertEquals(RemoteIssues.buildRemoteIssueUri("WEEKLY-2024-05"), login.getIntent().getData());
        assertTrue(Screen.texts(content(login)).contains("Weekly 5/2024"));
        Screen.type(content(login), "Email", "bob@example.com");
        Screen.type(content(login), "Password", "bob-pass");
        Screen.click(content(login), "Sign in");
        // isFinishing turns true only after the asynchronous sign-in answers, so this wait must
        // come before the result code is checked.
        AppHost.waitFor("signed in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("bob@example.com", UserProfile.newInstance(login).getUserName());

        // The issues are synced again: the subscriber's issue gets its keys and can be downloaded.
        AppHost.returnResult(signInLibrary, login);
        // key gives null while the weekly row has no key yet.
        AppHost.waitFor("the weekly issue's keys", () -> key("WEEKLY-2024-05") != null);
        Screen.waitFor(weekly, "Download");
        Screen.click(weekly, "Download");
        // The click only queues the download; the wait ends once the server has seen a request for
        // the archive.
        AppHost.waitFor("the archive download", () -> !server.requests("/issues/WEEKLY-2024-05/archive").isEmpty());
    }

    @Test
    public void wrongPasswordForgottenPasswordAndRegistration() throws Exception {
        StandInServer server = AppHost.start(IssueDownloadService.class);
        LibraryActivity library = App.launch();
        // As a guest, page 1 shows the weekly issue's Sign in button, which opens LoginActivity
        // straight from library.
        Screen.click(Screen.page(library, 1, "Sign in"), "Sign in");
        LoginActivity login = AppHost.follow(library);

        Screen.type(content(login), "Email", "alice@example.com");
        Screen.type(content(login), "Password", "wrong");
        Screen.click(content(login), "Sign in");
        // A wrong password keeps the screen open with the error text and leaves the profile
        // unauthenticated.
        Screen.waitFor(content(login), "The email or password is wrong.");
        assertFalse(login.isFinishing());
        assertFalse(UserProfile.newInstance(login).isAuthenticated());

        // Forgot password? switches the same activity to the reset form, which the action bar
        // title shows.
        Screen.click(content(login), "Forgot password?");
        assertEquals("Reset password", login.getSupportActionBar().getTitle().toString());
        Screen.type(content(login), "Email", "alice@example.com");
        Screen.click(content(login), "Reset password");
        Screen.waitFor(content(login), "Instructions to reset your password were sent to your email.");
        // The server keeps the body as sent: the reset request is JSON holding only the email.
        assertEquals("{\"email\":\"alice@example.com\"}", server.requests("/account/forgot_password").get(0).body);

        // A new user registers and is signed in with the credentials the server sends back.
        Screen.click(content(login), "Register");
        assertEquals("Register", login.getSupportActionBar().getTitle().toString());
        Screen.type(content(login), "Email", "carol@example.com");
        Screen.type(content(login), "Password", "carol-pass");
        Screen.click(content(login), "Continue");
        AppHost.waitFor("registered and signed in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Exactly one register request reached the server.
        assertEquals(1, server.requests("/account/register").size());
        assertEquals("carol@example.com", UserProfile.newInstance(login).getUserName());
        assertTrue(UserProfile.newInstance(login).isAuthenticated());
    }

    @Test
    public void signOutClearsTheProfileRowsAndDownloads() throws Exception {
        StandInServer server = AppHost.start(IssueDownloadService.class);
        LibraryActivity library = App.launch();
        UserProfile profile = UserProfile.newInstance(library);
        // Signs in through the helper and syncs without the UI, so that sign-out has a key, a
        // download directory and a push token to act on.
        LoginViewServiceHelper.performAuthentication("alice@example.com", "alice-pass", profile);
        Librarian.syncIssues(library, null, null);
        AppHost.waitFor("the subscriber's keys", () -> key("SAMPLE-2024-02") != null);
        // mkdirs must return true, so the directory for 102 did not exist before and is made here
        // by hand.
        File downloaded = Librarian.getIssueDownloadDir(library, "102");
        assertTrue(downloaded.mkdirs());
        PreferenceManager.getDefaultSharedPreferences(library).edit()
                .putString(MaggioFirebaseInstanceIDService.TOKEN_KEY, "push-token").apply();

        View settings = Screen.page(library, 5, "alice@example.com");
        // Clearing the log lets the wait below count only the sync that sign-out starts.
        server.clearRequests();
        Screen.click(settings, "Sign out");
        // Waits for exactly one issues.json request and for the row to exist again, since key
        // gives "missing" while there is no row.
        AppHost.waitFor("the sync after sign-out", () -> server.requests("/issues.json").size() == 1 && !"missing".equals(key("SAMPLE-2024-02")));

        assertFalse(profile.isAuthenticated());
        assertFalse(downloaded.exists());
        // After the guest sync the row exists but holds no key.
        assertNull(key("SAMPLE-2024-02"));
        // The sync after sign-out sends no Authorization header.
        assertNull(server.requests("/issues.json").get(0).header("Authorization"));
        // The push token in the default preferences survives sign-out.
        assertEquals("push-token", PreferenceManager.getDefaultSharedPreferences(library).getString(MaggioFirebaseInstanceIDService.TOKEN_KEY, null));
        Screen.waitFor(settings, "Sign in");
    }
}
