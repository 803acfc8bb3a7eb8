// Stand-in for Firebase Cloud Messaging's pushed message (push service): a data map and, when the
// push has a notification part, its title.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;
    private final Notification mNotification;

    /**
     * @param notificationTitle the title of the notification part, or null for a data-only push
     */
    public RemoteMessage(Map<String, String> data, String notificationTitle) {
        mData = data;
        mNotification = notificationTitle != null ? new Notification(notificationTitle) : null;
    }

    public Map<String, String> getData() {
        return mData;
    }

    /**
     * Null when the push has no notification part.
     */
    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mTitle;

        Notification(String title) {
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }
    }
}
