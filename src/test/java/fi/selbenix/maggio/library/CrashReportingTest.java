/*
 * Starts the app, waits until HockeySDK's ExceptionHandler is the default uncaught-exception
 * handler, and reports one exception so that exactly one .stacktrace file appears in the app's
 * files directory. Setting up the crash system again, as the next start would, must then POST that
 * trace to the app's crashes path on the server.
 */
package fi.selbenix.maggio.library;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.net.URLDecoder;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;

/**
 * Crash reporting: HockeySDK is registered when the app starts, reported exceptions are saved,
 * and the next registration uploads them to the stand-in server.
 */
@RunWith(AppTestRunner.class)
public class CrashReportingTest {
    @Test
    public void registeredAtStartSavesReportedExceptionsAndUploadsThemAtTheNextStart() throws Exception {
        StandInServer server = AppHost.start();
        AppHost.waitFor("the crash handler", () -> Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);

        Librarian.reportException("test failure", new IllegalStateException("reported"));
        File[] saved = AppHost.app().getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
        assertTrue(saved != null && saved.length == 1);

        Librarian.setUpCrashReportSystem(AppHost.app());
        String crashes = "/api/2/apps/" + LibraryDeployment.getHockeyAppId(AppHost.app()) + "/crashes/";
        // App.requests waits for one request under the crashes path; the body is form-encoded, so
        // it is URL-decoded before the exception line is searched for.
        String upload = URLDecoder.decode(App.requests(server, crashes, 1).get(0).body, "UTF-8");
        assertTrue(upload.contains("java.lang.IllegalStateException: reported"));
    }
}
