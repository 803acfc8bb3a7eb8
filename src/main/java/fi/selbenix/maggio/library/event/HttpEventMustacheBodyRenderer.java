/*
 * Renders a Mustache template against the event context. It returns null when the context is null
 * or when compiling or executing the template throws.
 */
package fi.selbenix.maggio.library.event;

import com.samskivert.mustache.Mustache;

import fi.selbenix.richiekit.Log;

import java.util.HashMap;

public class HttpEventMustacheBodyRenderer {
    public static String renderTemplate(String template,
                                        HashMap<String, String> eventContext) {
        String body = null;
        if (eventContext != null) {
            try {
                // defaultValue("") makes missing or null variables render as empty text instead of
                // raising an error.
                body = Mustache.compiler().defaultValue("").compile(template).execute(eventContext);
            } catch (Exception e) {
                Log.error(e);
            }
        }
        return body;
    }
}
