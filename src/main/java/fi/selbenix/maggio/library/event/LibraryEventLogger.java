/*
 * Contract for analytics backends: setup with context and identifier, global attributes, session
 * start, resume and end, and events.
 */
package fi.selbenix.maggio.library.event;

import android.content.Context;

import org.json.JSONObject;

public interface LibraryEventLogger {

    void onCreate(Context context, String shortId);

    void setGlobalAttributes(JSONObject globalAttributes);

    void startSession();

    void resumeSession();

    void endSession();

    void onEvent(LibraryEvent event);
}
