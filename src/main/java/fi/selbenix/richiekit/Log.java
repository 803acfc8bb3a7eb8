/*
 * Writes leveled log lines tagged "RICHIE" to android.util.Log, or to standard output when
 * useDefaultJavaLogging is set. Every public method funnels into log, which drops messages above
 * the static level. It prefixes the caller's class, method, line and thread taken from the stack,
 * and appends a throwable's stack trace. The format overloads check the level themselves before
 * formatting.
 */
package fi.selbenix.richiekit;

@SuppressWarnings("WeakerAccess")
public class Log {
    private static final String TAG = "RICHIE";

    /**
     * Higher numbers are more detailed; a message is kept when its level is at most Log.level.
     */
    public static class Level {
        public static final int ERROR = 2;
        public static final int WARN = 3;
        public static final int INFO = 4;
        public static final int DEBUG = 5;
        public static final int VERBOSE = 6;
    }

    /**
     * Mutable global threshold, WARN by default, so ERROR and WARN are emitted and INFO, DEBUG and
     * VERBOSE are dropped.
     */
    public static int level = Level.WARN;
    public static boolean useDefaultJavaLogging = false; // Force use of Java log, instead of the android Log. Useful for unit tests, for example.

    /**
     * The null check runs before the level check. With no message and no throwable the text
     * becomes "(null)"; with only a throwable the text is its stack trace alone.
     */
    private static void log(final int priority, final String message, final Throwable throwable) {
        String logMessage = message;

        // Ensure we don't log 'null'
        if (logMessage == null && throwable == null) {
            logMessage = "(null)";
        }

        // Respect given log level
        if (priority > level) {
            // For example, at level WARN (3) a debug call (5) returns here, while an error call
            // (2) goes on.
            return;
        }

        // Find the frame of the code that called the public Log method
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final StackTraceElement element = stackTrace[4]; // skips the stack trace helpers, this method and the public Log method
        // The fixed depth of 4 holds only because each public method calls log directly; adding a
        // wrapper layer between them would report the wrong caller.
        final String className = element.getClassName();
        final String methodName = element.getMethodName();
        final int lineNumber = element.getLineNumber();
        final String threadName = Thread.currentThread().getName();
        // Gives a prefix such as "[a.b.Foo.run:42 (main)]" for a call from Foo.run on the main
        // thread.
        final String logLocation = "[" + className + "." + methodName + ":" + lineNumber + " (" + threadName + ")]";

        // Build string
        String fullMessage = logMessage;
        if (throwable != null) {
            // android.util.Log may throw, e.g. when unit testing
            String error;
            try {
                error = android.util.Log.getStackTraceString(throwable);
            } catch (RuntimeException e) {
                error = throwable.toString();
            }

            if (logMessage == null) {
                fullMessage = error;
            } else {
                fullMessage = logMessage + ", " + error;
            }
        }
        final String logString = logLocation + " " + fullMessage;

        if (useDefaultJavaLogging) {
            // Lines on standard output start with the level name, as in "WARN [..] text", since
            // there is no tag there.
            System.out.println(getLevelDescription(priority) + " " + logString);
        } else {
            // A priority outside the five Level values matches no case and is not written to
            // android.util.Log.
            switch (priority) {
                case Level.ERROR:
                    android.util.Log.e(Log.TAG, logString);
                    break;
                case Level.WARN:
                    android.util.Log.w(Log.TAG, logString);
                    break;
                case Level.INFO:
                    android.util.Log.i(Log.TAG, logString);
                    break;
                case Level.DEBUG:
                    android.util.Log.d(Log.TAG, logString);
                    break;
                case Level.VERBOSE:
                    android.util.Log.v(Log.TAG, logString);
                    break;
            }
        }
    }

    public static void debug(final String message) {
        log(Level.DEBUG, message, null);
    }

    public static void debug(final String messageFormat, final Object... messageArgs) {
        // Formatting this string is pretty wasteful
        if (Log.isDebug()) {
            log(Level.DEBUG, String.format(messageFormat, messageArgs), null);
        }
    }

    public static void info(final String message) {
        log(Level.INFO, message, null);
    }

    public static void info(final String messageFormat, final Object... messageArgs) {
        // Formatting this string is pretty wasteful
        if (level >= Level.INFO) {
            log(Level.INFO, String.format(messageFormat, messageArgs), null);
        }
    }

    public static void warn(final String message) {
        log(Level.WARN, message, null);
    }

    public static void warn(final String messageFormat, final Object... messageArgs) {
        // Formatting this string is pretty wasteful
        if (level >= Level.WARN) {
            log(Level.WARN, String.format(messageFormat, messageArgs), null);
        }
    }

    public static void warn(final String message, final Throwable throwable) {
        log(Level.WARN, message, throwable);
    }

    public static void error(final String message) {
        log(Level.ERROR, message, null);
    }

    /**
     * Logs only the throwable's stack trace, with no message.
     */
    public static void debug(final Throwable throwable) {
        log(Level.DEBUG, null, throwable);
    }

    public static void warn(final Throwable throwable) {
        log(Level.WARN, null, throwable);
    }

    public static void error(final Throwable throwable) {
        log(Level.ERROR, null, throwable);
    }

    public static void verbose(final String message) {
        log(Level.VERBOSE, message, null);
    }

    public static void verbose(final String messageFormat, final Object... messageArgs) {
        // Formatting this string is pretty wasteful
        if (level >= Level.VERBOSE) {
            log(Level.VERBOSE, String.format(messageFormat, messageArgs), null);
        }
    }

    public static void error(final String message, final Throwable throwable) {
        log(Level.ERROR, message, throwable);
    }

    /**
     * True at DEBUG or VERBOSE; callers can check it to skip building costly messages.
     */
    public static boolean isDebug() {
        return (level >= Log.Level.DEBUG);
    }

    public static boolean isVerbose() {
        return (level >= Level.VERBOSE);
    }

    /**
     * Maps a priority to its name for standard output; unknown values give "UNKNOWN".
     */
    private static String getLevelDescription(final int level) {
        final String levelDescription;
        switch (level) {
            default:
                levelDescription = "UNKNOWN";
                break;
            case Level.ERROR:
                levelDescription = "ERROR";
                break;
            case Level.WARN:
                levelDescription = "WARN";
                break;
            case Level.INFO:
                levelDescription = "INFO";
                break;
            case Level.DEBUG:
                levelDescription = "DEBUG";
                break;
            case Level.VERBOSE:
                levelDescription = "VERBOSE";
                break;
        }
        return levelDescription;
    }
}
