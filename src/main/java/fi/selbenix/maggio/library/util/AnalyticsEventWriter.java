/*
 * Turns reader navigation callbacks into library analytics events through one shared listener
 * instance. configure must run first; until then every callback logs and returns without writing
 * anything. When page views carry a duration, each page event is held with its start time. It is
 * written only when the next page, the thumbnail grid, the reading activity's destruction or
 * logPendingEvents closes it. Otherwise page events are written at once.
 */
package fi.selbenix.maggio.library.util;

import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.reader.AnalyticsListener;
import fi.selbenix.richiekit.Log;

import java.util.Date;

public enum AnalyticsEventWriter implements AnalyticsListener {
    INSTANCE;

    private static final String KEY_START_TIME = "start_time";

    private LibraryEvent mPendingPageViewEvent;
    private boolean mPageViewIncludesDuration = false;
    private boolean mConfigured = false;

    public final void configure(boolean pageViewIncludesDuration) {
        // A second call is only logged; the new setting still replaces the old one.
        if (mConfigured) {
            Log.debug("Already configured.");
        }

        mPageViewIncludesDuration = pageViewIncludesDuration;
        mConfigured = true;
    }

    @Override
    public final void onNavigatedToPage(AnalyticsInfo analyticsInfo, int pageNumberInIssue, String pageTitle, String pageCategory, String pageAnalyticsID, String gesture, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }

        Log.verbose("Page number: " + pageNumberInIssue);

        // The reader's page number is zero-based, so page 0 is reported as IssuePageNumber "1".
        final LibraryEvent event = LibraryEvent.obtain("Did navigate to page")
                .withAttribute("Gesture", gesture)
                .withAttribute("Orientation", orientation)
                .withAttribute("ProductName", analyticsInfo.getProductName())
                .withAttribute("IssueName", analyticsInfo.getIssueTitle())
                .withAttribute("IssuePageNumber", Integer.toString((pageNumberInIssue + 1)))
                .withAttribute("ProductTag", analyticsInfo.getProductTag())
                .withAttribute("IssuePageTitle", pageTitle)
                .withAttribute("IssuePageCategory", pageCategory);

        if (mPageViewIncludesDuration) {
            final Date startTime = new Date();

            // The previous pending page is closed first, with this page's start as its end, so the
            // two views don't overlap; the new event then takes its place.
            sendPendingPageViewEvent(startTime);

            addPageViewEvent(event, startTime);
        } else {
            LibraryAnalytics.write(event);
        }
    }

    @Override
    public final void onNavigatedToThumbnailGrid(AnalyticsInfo analyticsInfo, String gesture, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }

        Log.verbose("");

        sendPendingPageViewEvent(new Date());

        LibraryAnalytics.write(LibraryEvent.obtain("Did open TOC list"));
    }

    @Override
    public final void onRotated(AnalyticsInfo analyticsInfo, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }

        LibraryAnalytics.write(LibraryEvent.obtain("Did rotate to orientation").withAttribute("Orientation", orientation));
    }

    @Override
    public final void onIssueReadingActivityDestroy(AnalyticsInfo analyticsInfo) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }

        sendPendingPageViewEvent(new Date());
    }

    /**
     * Does nothing when no event is pending or it has no start time.
     */
    private void sendPendingPageViewEvent(Date endTime) {
        if (mPendingPageViewEvent != null
                && mPendingPageViewEvent.attributes != null
                && mPendingPageViewEvent.attributes.containsKey(KEY_START_TIME)) {

            final long startTime = (Long) mPendingPageViewEvent.attributes.get(KEY_START_TIME);
            // Duration is in whole seconds, truncated: a start of 10000 ms and an end of 12500 ms
            // give 2.
            final long duration = (endTime.getTime() - startTime) / 1000L;

            // A negative duration leaves the event pending, unwritten, until a later call writes
            // it or a new page view replaces it.
            if (duration < 0) {
                Log.warn("Invalid duration: " + duration);
            } else {
                // The start time is only bookkeeping here, so it is removed before the event is
                // written.
                mPendingPageViewEvent.attributes.remove(KEY_START_TIME);

                LibraryAnalytics.write(mPendingPageViewEvent.withAttribute("PageViewDuration", duration));
                mPendingPageViewEvent = null;
            }
        }
    }

    private void addPageViewEvent(LibraryEvent event, Date startTime) {
        // Stores the start as epoch milliseconds, which sendPendingPageViewEvent reads back as a
        // Long.
        mPendingPageViewEvent = event.withAttribute(KEY_START_TIME, startTime.getTime());
    }

    /**
     * Lets callers flush a held page view outside the navigation callbacks, using the current time
     * as its end.
     */
    public final void logPendingEvents() {
        sendPendingPageViewEvent(new Date());
    }
}
