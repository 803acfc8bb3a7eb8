package fi.selbenix.richiekit;

import android.os.Looper;

/**
 * Threading checks always throw; assertTrue only throws when setDebugBuild(true) was called,
 * otherwise it logs and carries on.
 */
public class Assertions {

    /**
     * Defaults to false, so until set, failed assertTrue calls are logged rather than thrown.
     */
    private static boolean sDebugBuild = false;

    public static void assertNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new AssertionError("THREADING ASSERTION FAILURE! Expected current thread to be NOT the main thread, was " + Thread.currentThread().getName());
        }
    }

    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new AssertionError("THREADING ASSERTION FAILURE! Expected current thread to be the main thread, was " + Thread.currentThread().getName());
        }
    }

    public static void assertTrue(boolean condition) {
        if (condition) {
            // all good
        } else {
            if (sDebugBuild) {
                throw new AssertionError();
            }
            // Log the failing call site if this is NOT a debug build, so extra info can be gathered in the wild.
            StackTraceElement traceElement = Thread.currentThread().getStackTrace()[3]; // [3] is the caller's frame, not inside this method
            Log.error("Assertion failure at: " + traceElement.toString());
        }
    }

    public static void setDebugBuild(boolean debugBuild) {
        sDebugBuild = debugBuild;
    }
}
