/*
 * Builds the list of active analytics loggers from stored preferences, the user profile and two
 * string-array resources of class names. The HTTP logger comes first when the profile has an HTTP
 * analytics configuration, followed by the default and then the additional configured classes, all
 * sharing one set of extra global attributes read from preferences. Entries that fail to load or
 * initialise are logged and skipped, so the returned list may be empty but is never null.
 */
package fi.selbenix.maggio.library.event;

import android.content.Context;
import android.preference.PreferenceManager;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownloadQueue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LibraryEventLoggersCreator {

    public static List<LibraryEventLogger> createLoggers(final Context context, final LibraryEventLoggerCreator eventLoggerCreator, final UserProfile userProfile) {
        final List<LibraryEventLogger> libraryEventLoggers = new ArrayList<>();
        // Read once and handed to every logger; null when nothing is stored or the stored JSON
        // does not parse.
        final JSONObject extraGlobalAttributes = getExtraGlobalAttributes(context);
        final HttpEventLogger httpEventLogger = createHttpEventLogger(context, extraGlobalAttributes, userProfile);
        if (httpEventLogger != null) {
            libraryEventLoggers.add(httpEventLogger);
        }
        // Defaults are added before additional loggers, so list order follows resource order.
        addDefaultLoggers(context, libraryEventLoggers, extraGlobalAttributes, eventLoggerCreator);
        addAdditionalLoggers(context, libraryEventLoggers, extraGlobalAttributes, eventLoggerCreator);

        return libraryEventLoggers;
    }

    /**
     * Returns null, leaving the HTTP logger out, when the profile carries no HTTP analytics
     * configuration.
     */
    private static HttpEventLogger createHttpEventLogger(final Context context, final JSONObject extraGlobalAttributes, final UserProfile userProfile) {
        final HttpAnalyticsConfiguration configuration = userProfile.getHttpAnalyticsConfiguration();
        if (configuration == null) {
            return null;
        }
        // May be null if no token is stored or preferences cannot be read.
        final String token = getUserIdentifierToken(context);
        final URLDownloadQueue downloadQueue = new URLDownloadQueue("fi.selbenix.maggio.library.HttpEventQueue");

        final HttpEventLogger httpEventLogger = new HttpEventLogger(configuration, token, downloadQueue);
        // No identifier is passed; this logger gets its configuration, token and queue through the
        // constructor instead.
        httpEventLogger.onCreate(context, null);
        httpEventLogger.setGlobalAttributes(extraGlobalAttributes);

        return httpEventLogger;
    }

    private static String getUserIdentifierToken(final Context context) {
        String token = null;
        try {
            token = PreferenceManager.getDefaultSharedPreferences(context).getString("maggio-token", null);
        } catch (Exception e) {
            // token is null
        }
        return token;
    }

    private static JSONObject getExtraGlobalAttributes(final Context context) {
        JSONObject extraGlobalAttributes = null;
        try {
            final String globalAttributesJson = PreferenceManager.getDefaultSharedPreferences(context).getString("global_attributes", null);
            if (globalAttributesJson != null) {
                // A malformed JSON string throws here and is swallowed by the catch, yielding
                // null.
                extraGlobalAttributes = new JSONObject(globalAttributesJson);
            }
        } catch (Exception e) {
            // no extra global attributes
        }
        return extraGlobalAttributes;
    }

    private static void addDefaultLoggers(final Context context, final List<LibraryEventLogger> libraryEventLoggers, final JSONObject extraGlobalAttributes,
                                          final LibraryEventLoggerCreator eventLoggerCreator) {
        addLoggers(context, libraryEventLoggers, R.array.m_config_default_event_loggers, extraGlobalAttributes, eventLoggerCreator);
    }

    private static void addAdditionalLoggers(final Context context, final List<LibraryEventLogger> libraryEventLoggers, final JSONObject extraGlobalAttributes,
                                             final LibraryEventLoggerCreator eventLoggerCreator) {
        addLoggers(context, libraryEventLoggers, R.array.m_config_additional_event_loggers, extraGlobalAttributes, eventLoggerCreator);
    }

    private static void addLoggers(final Context context, final List<LibraryEventLogger> libraryEventLoggers, final int eventLoggerRes, final JSONObject extraGlobalAttributes,
                                   final LibraryEventLoggerCreator eventLoggerCreator) {
        final String[] eventLoggers = context.getResources().getStringArray(eventLoggerRes);
        // Each entry is a fully qualified class name; a missing class or failed instantiation is
        // logged and the loop moves on to the next entry.
        for (final String logger : eventLoggers) {
            try {
                final Class<?> eventLoggerClass = Class.forName(logger);
                final LibraryEventLogger eventLogger = eventLoggerCreator.initializeEventLogger(context, eventLoggerClass, extraGlobalAttributes);
                // Null means the creator declined, for example a Localytics logger with no
                // identifier.
                if (eventLogger != null) {
                    libraryEventLoggers.add(eventLogger);
                }
            } catch (Exception e) {
                Log.error(e);
            }
        }
    }
}
