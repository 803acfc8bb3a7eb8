package fi.selbenix.maggio.library;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

import static org.junit.Assert.assertTrue;

/**
 * Crash reporting: HockeySDK is registered when the app starts, and reported exceptions are saved
 * for upload.
 */
@RunWith(AppTestRunner.class)
public class CrashReportingTest {
    @Test
    public void registeredAtStartAndSavesReportedExceptions() throws Exception {
        AppHost.start();
        AppHost.waitFor("the crash handler", () -> Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);

        Librarian.reportException("test failure", new IllegalStateException("reported"));
        File[] saved = AppHost.app().getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
        assertTrue(saved != null && saved.length == 1);
    }
}
