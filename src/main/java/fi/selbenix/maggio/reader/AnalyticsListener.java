/*
 * Defines the callbacks the reader uses to report page views, thumbnail grid openings, rotations
 * and teardown of the reading activity. Gestures and orientations are passed as the string
 * constants declared here. The nested AnalyticsInfo describes the issue being read.
 */
package fi.selbenix.maggio.reader;

import android.support.annotation.Nullable;

import java.util.Date;

public interface AnalyticsListener {
    String GESTURE_TAP = "tap";
    String GESTURE_PINCH = "pinch";
    String GESTURE_PAN = "pan";
    String GESTURE_LEFTSWIPE = "leftswipe";
    String GESTURE_RIGHTSWIPE = "rightswipe";
    String GESTURE_NONE = "none";

    String ORIENTATION_UNKNOWN = "unknown";
    String ORIENTATION_PORTRAIT = "portrait";
    String ORIENTATION_LANDSCAPE = "landscape";

    void onNavigatedToPage(@Nullable AnalyticsInfo analyticsInfo, int pageNumberInIssue, String pageTitle,
                           String pageCategory, String pageAnalyticsID, @Nullable String gesture,
                           String orientation);

    void onNavigatedToThumbnailGrid(@Nullable AnalyticsInfo analyticsInfo, @Nullable String gesture,
                                    String orientation);

    void onRotated(@Nullable AnalyticsInfo analyticsInfo, String orientation);

    void onIssueReadingActivityDestroy(@Nullable AnalyticsInfo analyticsInfo);

    /**
     * This is the first argument of every callback. Callers may pass null, because the facade in
     * Maggio.IssuePresentationInfo replaces it with its own instance before forwarding.
     */
    interface AnalyticsInfo {
        String getIssueID();

        String getIssueTitle();

        String getProductName();

        String getProductTag();

        Date getPublishDate();
    }
}
