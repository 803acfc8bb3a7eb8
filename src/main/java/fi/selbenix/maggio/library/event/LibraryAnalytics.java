package fi.selbenix.maggio.library.event;

import fi.selbenix.richiekit.Log;

import java.util.List;

import org.json.JSONObject;

/**
 * Writes analytics events that happen inside the library to the registered event loggers. The
 * loggers are set once with {@link #setEventLoggers(List)}. Sessions are then tracked with
 * {@link #startSession()}, {@link #resumeSession()} and {@link #endSession()}, and other events
 * are written with {@link #write(LibraryEvent)}. Extra global attributes can be passed to all
 * loggers with {@link #setExtraGlobalAttributes(JSONObject)}.
 * <p>
 * If no loggers have been set, these calls only log a warning. The loggers themselves decide
 * whether to ignore events, for example when they are not enabled.
 */
public class LibraryAnalytics {

    /**
     * Public key constant of the global attributes extra.
     */
    public static final String EXTRA_GLOBAL_ATTRIBUTES = "global_attributes";

    /**
     * Set once for the process; a later setEventLoggers call is ignored with an error.
     */
    private static List<LibraryEventLogger> sEventLoggers;

    public static boolean isEventLoggingConfigured() {
        return sEventLoggers != null;
    }

    /**
     * The first list, even an empty one, counts as configured for good.
     */
    public static void setEventLoggers(List<LibraryEventLogger> eventLoggers) {
        if (isEventLoggingConfigured()) {
            Log.error("Event logging has already been configured.");
        } else {
            sEventLoggers = eventLoggers;
        }
    }

    /**
     * Extra global attribute key/value pairs to be added to all events
     * @param globalAttributes attributes must be of format {"key1": "value1", "key2": "value2", ... etc}
     */
    public static void setExtraGlobalAttributes(JSONObject globalAttributes) {
        if (sEventLoggers == null) {
            Log.warn("No event loggers have been set!");
        } else {
            for (LibraryEventLogger logger : sEventLoggers) {
                logger.setGlobalAttributes(globalAttributes);
            }
        }
    }

    public static void write(LibraryEvent event) {
        if (sEventLoggers == null) {
            Log.warn("No event loggers have been set!");
        } else {
            for (LibraryEventLogger logger : sEventLoggers) {
                logger.onEvent(event);
            }
        }
    }

    public static void startSession() {
        if (sEventLoggers == null) {
            Log.warn("No event loggers have been set!");
        } else {
            for (LibraryEventLogger logger : sEventLoggers) {
                logger.startSession();
            }
        }
    }

    public static void resumeSession() {
        if (sEventLoggers == null) {
            Log.warn("No event loggers have been set!");
        } else {
            for (LibraryEventLogger logger : sEventLoggers) {
                logger.resumeSession();
            }
        }
    }

    public static void endSession() {
        if (sEventLoggers == null) {
            Log.warn("No event loggers have been set!");
        } else {
            for (LibraryEventLogger logger : sEventLoggers) {
                logger.endSession();
            }
        }
    }
}
