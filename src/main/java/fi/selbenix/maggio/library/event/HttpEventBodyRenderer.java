/*
 * Builds the UTF-8 request body for one HTTP analytics event from the event's attribute context. A
 * full body template, when present, is rendered with Mustache. Otherwise each body parameter is
 * rendered with Mustache or by regex substitution, optionally URL-encoded, and the results are
 * joined as key=value pairs.
 */
package fi.selbenix.maggio.library.event;

import android.net.Uri;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.regex.Matcher;

class HttpEventBodyRenderer {
    public static byte[] renderEventBody(HttpAnalyticsEvent event,
                                         HashMap<String, String> eventContext,
                                         boolean isMustacheRenderer) {
        String result = null;
        // The body template takes precedence over body_parameters. If Mustache rendering yields
        // null, the method returns null rather than an empty array.
        if (event.body != null) {
            result = HttpEventMustacheBodyRenderer.renderTemplate(event.body, eventContext);
        } else {
            result = renderBody(event, eventContext, isMustacheRenderer);
        }
        return result != null ? result.getBytes(Charset.forName("UTF-8")) : null;
    }

    private static String renderBody(HttpAnalyticsEvent event,
                                     HashMap<String, String> eventContext,
                                     boolean isMustacheRenderer) {
        String body = "";
        boolean isFirstValue = true;
        boolean isBodyUrlEncoded = event.isBodyUrlEncoded();
        if (event.bodyParameters == null) {
            return body;
        }
        // HashMap iteration order is unspecified, so the order of parameters in the body can
        // change between runs.
        for (String key : event.bodyParameters.keySet()) {
            String value = renderValue(event.bodyParameters, eventContext, key, isMustacheRenderer);
            value = isBodyUrlEncoded ? Uri.encode(value) : value;
            String separator = "";
            if (isFirstValue) {
                isFirstValue = false;
            } else {
                separator = "&";
            }
            // Example: parameters {a: "x y", b: "1"} with encoding on give "a=x%20y&b=1" in some
            // order; only the values are encoded, not the keys.
            body = body + separator + key + "=" + value;
        }
        return body;
    }

    private static String renderValue(HashMap<String, String> parameters,
                                      HashMap<String, String> eventContext,
                                      String key,
                                      boolean isMustacheRenderer) {
        String value = parameters.get(key);
        return isMustacheRenderer ?
                HttpEventMustacheBodyRenderer.renderTemplate(value, eventContext) : renderTemplateValues(value, eventContext);
    }

    private static String renderTemplateValues(String value, HashMap<String, String> eventContext) {
        String result = value;
        if (value != null && eventContext != null) {
            for (String key : eventContext.keySet()) {
                String insert = eventContext.get(key);
                // Spaces inside the braces are allowed, so "{{ IssueName }}" and "{{IssueName}}"
                // both match. quoteReplacement keeps any $ or \ in the inserted value literal.
                String pattern = "\\{\\{[ ]*" + key + "[ ]*\\}\\}";
                result = result.replaceAll(pattern, Matcher.quoteReplacement(insert));
            }
            // Placeholders with no entry in the context are then removed, so "p={{Missing}}"
            // becomes "p=".
            result = result.replaceAll("\\{\\{.*?\\}\\}", "");
        }
        return result;
    }
}
