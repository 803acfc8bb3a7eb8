/*
 * Instantiates a logger class reflectively and prepares it with context, identifier and global
 * attributes, in that order.
 */
package fi.selbenix.maggio.library.event;

import android.content.Context;

import fi.selbenix.maggio.library.UserProfile;

import org.json.JSONObject;

public class LibraryEventLoggerCreator {

    public LibraryEventLogger initializeEventLogger(final Context context, final Class<?> eventLoggerClass, final JSONObject extraGlobalAttributes) throws InstantiationException, IllegalAccessException {
        String identifier = null;
        // Matching is by substring of the class name; such a logger needs the identifier from the
        // user profile, and without one no logger is built and null is returned.
        if (eventLoggerClass.getName().contains("LocalyticsEventLogger")) {
            final UserProfile userProfile = UserProfile.newInstance(context);
            identifier = userProfile.getLocalyticsIdentifier();
            if (identifier == null) {
                return null;
            }
        }
        // Needs an accessible no-argument constructor; reflection failures propagate to the
        // caller.
        final LibraryEventLogger libraryEventLogger = (LibraryEventLogger) eventLoggerClass.newInstance();
        libraryEventLogger.onCreate(context, identifier);
        libraryEventLogger.setGlobalAttributes(extraGlobalAttributes);
        return libraryEventLogger;
    }
}
