// Stand-in for the Localytics analytics service: it keeps the session state and the tagged events
// in memory (isSessionOpen(), getTaggedEvents()) instead of sending them.
package com.localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Localytics {
    /** One tagged event: its name and its attributes (null when it has none). */
    public static class Event {
        public final String name;
        public final Map<String, String> attributes;

        Event(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    private static final List<Event> sTaggedEvents = new ArrayList<>();
    private static boolean sSessionOpen;

    public static void integrate(Context context, String appKey) {
    }

    public static void setCustomerId(String customerId) {
    }

    public static synchronized void openSession() {
        sSessionOpen = true;
    }

    public static synchronized void closeSession() {
        sSessionOpen = false;
    }

    public static void upload() {
    }

    public static synchronized void tagEvent(String eventName, Map<String, String> attributes) {
        sTaggedEvents.add(new Event(eventName, attributes));
    }

    public static synchronized boolean isSessionOpen() {
        return sSessionOpen;
    }

    /** The events tagged so far in this process, oldest first. */
    public static synchronized List<Event> getTaggedEvents() {
        return new ArrayList<>(sTaggedEvents);
    }
}
