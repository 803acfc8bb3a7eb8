package fi.selbenix.maggio.reader.model.view;

import android.os.Handler;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.Mutable;
import fi.selbenix.richiekit.MutableBoolean;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A very thin layer over {@link SlotAds} and {@link AdManagerListening} classes
 * that inserts slot ad spreads into an issue.
 */
public class SlotAdProcessor {

    public interface CompletionListener {
        void onComplete();
    }
    /**
     * How long to wait for slot ad callbacks before processing is canceled.
     */
    private static final long TIMEOUT_MS = 2000;

    /**
     * Process ad slots and add potential slot ad spreads/pages
     * @param adManager with supported interfaces by Ads/Richie Kit
     * @param issue to add ads automatically to
     * @param completionListener to call once slot ad processing has finished or timed out
     */
    public static void processAdSlot(@Nonnull final AdManager adManager,
                                     @Nonnull final IssueViewModel issue,
                                     @Nonnull final CompletionListener completionListener) {
        // AdManager serves as the manager, the listener registry and the slot ads interface at
        // once.
        processAdSlot(adManager, adManager, adManager, issue, completionListener);
    }

    /* Internal methods */

    /**
     * Variant taking the listening and slot ads interfaces separately
     */
    static void processAdSlot(@Nonnull final AdManager adManager,
                              @Nonnull final AdManagerListening adManagerListening,
                              @Nonnull final SlotAds slotAds,
                              @Nonnull final IssueViewModel issue,
                              @Nonnull final CompletionListener completionListener) {
        // With one spread or none there is no spread before the last, so nothing is requested and
        // completion fires at once.
        if (issue.spreadCount() <= 1) {
            Log.debug("Not enough pages for slot ads.");
            completionListener.onComplete();
            return;
        }
        final Mutable<Integer> lastSpreadIndex = new Mutable<>(-1);
        final String slotName = issue.getAdSlotName();
        // With no slot name there are no slot ads to ask for, so completion fires at once.
        if (slotName == null) {
            completionListener.onComplete();
        } else {
            final List<SlotAdInfo> slotAdInfos = new ArrayList<>();
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, and callbacks and timeouts are delivered there.
            final Handler timeoutHandler = new Handler();
            final MutableBoolean isCanceled = new MutableBoolean(false);
            final MutableBoolean isDownloadingSlotAds =
                    new MutableBoolean(AdsPrivateApi.isDownloadingSlotAds(adManager));
            final AdManager.SlotListener slotListener = getSlotListener(adManagerListening, issue,
                    completionListener, lastSpreadIndex, slotAdInfos, timeoutHandler, isCanceled,
                    slotAds, slotName, isDownloadingSlotAds);

            // The listener is registered before page views go out, so callbacks arriving during
            // the send are not lost.
            adManagerListening.addSlotListener(slotListener);
            // When a download is under way, page views wait for onAllAdsDownloaded.
            if (!isDownloadingSlotAds.getValue()) {
                SlotAdProcessor.performPageViews(adManagerListening, slotAds, issue,
                        completionListener, lastSpreadIndex, slotName, timeoutHandler,
                        isCanceled, slotListener);
            }
        }
    }

    @Nonnull
    private static AdManager.SlotListener getSlotListener(
            @Nonnull final AdManagerListening adManagerListening, @Nonnull final IssueViewModel issue,
            @Nonnull final CompletionListener completionListener,
            @Nonnull final Mutable<Integer> lastSpreadIndex,
            @Nonnull final List<SlotAdInfo> slotAdInfos, @Nonnull final Handler timeoutHandler,
            @Nonnull final MutableBoolean isCanceled, @Nonnull final SlotAds slotAds,
            @Nonnull final String slotName, @Nonnull final MutableBoolean isDownloadingSlotAds) {
        return new AdManager.SlotListener() {
            @Override
            public void onAdAvailable(SlotAdFlight slotAdFlight, String userInfo) {
                // isCanceled gives us immediate abort before everything later in the code
                if (!isCanceled.getValue()) {
                    // Restart the timeout for the next callback
                    resetTimeoutHandler(timeoutHandler, isCanceled, adManagerListening, this, completionListener);
                    Log.debug("Flight '" + slotAdFlight + "', userInfo '" + userInfo + "'");
                    try {
                        // userInfo carries the spread index sent with pageViewDidOccur; a
                        // non-numeric value is caught and logged, and the timeout still applies.
                        final int spreadIndex = Integer.parseInt(userInfo);
                        // Compared as Integer unboxed to int. Completion happens only when the
                        // callback for the last expected spread arrives; earlier spreads must
                        // report before it or their ads are missed.
                        boolean lastSpreadAdHandled = spreadIndex == lastSpreadIndex.getObject();
                        // Note that while slotAdFlight should never be null from SlotAds
                        // we double-safe-check just to avoid any crashes
                        if (slotAdFlight != null) {
                            // The slot ad goes after the spread the page view was reported for.
                            SlotAdInfo slotAdInfo = new SlotAdInfo(slotAdFlight, spreadIndex + 1);
                            slotAdInfos.add(slotAdInfo);
                        }
                        if (lastSpreadAdHandled) {
                            timeoutHandler.removeCallbacksAndMessages(null);
                            // Indices are collected before insertion, so addSlotInfos applies the
                            // shift itself.
                            issue.addSlotInfos(slotAdInfos);
                            postCompletion(adManagerListening, this, completionListener);
                        }
                    } catch (Exception e) {
                        Log.error(e);
                    }
                }
            }

            @Override
            public void onAllAdsDownloaded() {
                // This flag is never updated after the start, so a later all-downloaded event with
                // it set sends page views again.
                if (isDownloadingSlotAds.getValue()) {
                    // Page views are sent only once the slot ads have been downloaded
                    SlotAdProcessor.performPageViews(adManagerListening, slotAds, issue, completionListener, lastSpreadIndex, slotName, timeoutHandler, isCanceled, this);
                }
            }
        };
    }

    private static void performPageViews(@Nonnull final AdManagerListening adManagerListening, @Nonnull final SlotAds slotAds, @Nonnull final IssueViewModel issue, @Nonnull final CompletionListener completionListener, @Nonnull final Mutable<Integer> lastSpreadIndex, @Nonnull final String slotName, @Nonnull final Handler timeoutHandler, @Nonnull final MutableBoolean isCanceled, @Nonnull AdManager.SlotListener slotListener) {
        // Needs at least two spreads, which processAdSlot ensures.
        SpreadViewModel lastSpread = issue.getSpread(issue.spreadCount() - 1);
        // No page view is sent for the last spread or for spreads that allow no ads after them,
        // so the last spread that gets a page view is the last expected in the ad callbacks.
        // The selector answers asynchronously on this thread, so the index is saved after the loop
        // and before any answer arrives.
        SpreadViewModel lastSpreadToProcess = issue.getSpread(issue.spreadCount() - 2);
        for (SpreadViewModel spreadViewModel : issue.getSpreads()) {
            // Send page views for every spread that allows ads after it, except the last one
            if (!spreadViewModel.noAdsAfter() && spreadViewModel != lastSpread) {
                Log.debug("Calling pageViewDidOccur for slot '" + slotName + "', spread index: " +
                        spreadViewModel.getIndexInIssue());
                slotAds.pageViewDidOccur(slotName, spreadViewModel.getIndexInIssue() + "");
                lastSpreadToProcess = spreadViewModel;
            }
        }
        // Save last spread index as detector for end of sequence page view sending
        lastSpreadIndex.setObject(lastSpreadToProcess.getIndexInIssue());
        // Cancel processing if the ad callbacks don't arrive in time
        resetTimeoutHandler(timeoutHandler, isCanceled, adManagerListening, slotListener, completionListener);
    }

    /**
     * Clears every pending message on the handler, not just this timeout, so the handler must not
     * be shared.
     */
    private static void resetTimeoutHandler(
            @Nonnull final Handler handler, @Nonnull final MutableBoolean isCanceled,
            @Nonnull final AdManagerListening adManagerListening,
            @Nonnull final AdManager.SlotListener slotListener,
            @Nonnull final CompletionListener completionListener) {
        handler.removeCallbacksAndMessages(null);
        Runnable timeoutRunnable = new Runnable() {
            public void run() {
                Log.error("Slot ad selector timed out! Canceling processing.");
                // Any slot infos collected so far are dropped; the issue is left unchanged.
                isCanceled.setValue(true);
                postCompletion(adManagerListening, slotListener, completionListener);
            }
        };
        handler.postDelayed(timeoutRunnable, TIMEOUT_MS);
    }

    /**
     * The listener is removed before notifying, so no callback reaches the issue after completion.
     */
    private static void postCompletion(
            @Nonnull final AdManagerListening adManagerListening,
            @Nonnull final AdManager.SlotListener slotListener,
            @Nonnull final CompletionListener completionListener) {
        adManagerListening.removeSlotListener(slotListener);
        completionListener.onComplete();
    }
}
