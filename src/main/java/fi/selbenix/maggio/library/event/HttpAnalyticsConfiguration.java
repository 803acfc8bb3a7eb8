/*
 * Holds the deserialized HTTP analytics setup: a map from event names to the requests each one
 * triggers, plus the name of the template renderer to use.
 */
package fi.selbenix.maggio.library.event;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

public class HttpAnalyticsConfiguration {
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({RENDERER_TYPE_MUSTACHE, RENDERER_TYPE_HTTP})
    public @interface RendererType {
    }
    public static final int RENDERER_TYPE_MUSTACHE = 0;
    public static final int RENDERER_TYPE_HTTP = 1;

    public HashMap<String, HttpAnalyticsEvent[]> events;
    public String renderer;

    /**
     * Only the exact string "mustache" selects the Mustache renderer; null or any other value
     * falls back to the HTTP renderer.
     */
    public @RendererType int getRendererType() {
        return "mustache".equals(renderer) ? RENDERER_TYPE_MUSTACHE : RENDERER_TYPE_HTTP;
    }
}
