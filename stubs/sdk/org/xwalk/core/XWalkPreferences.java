// Stand-in for the Crosswalk web runtime (a renderer, not rebuilt here): its global preferences,
// which only the Crosswalk renderer would read, so setting one does nothing here.
package org.xwalk.core;

public class XWalkPreferences {
    public static final String ANIMATABLE_XWALK_VIEW = "animatable-xwalk-view";

    public static void setValue(String key, boolean enabled) {
    }
}
