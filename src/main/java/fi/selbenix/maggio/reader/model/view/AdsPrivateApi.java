package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.richiekit.Log;

import java.lang.reflect.Method;

/**
 * Wraps calls to Richie Kit's internal ads infrastructure, which are made via reflection.
 * This is in its own class to help segregate the code that uses internal APIs that are not intended to be used outside the ads framework
 */
/* package */ class AdsPrivateApi {

    /**
     * Failures are logged and swallowed, so a missing or renamed method leaves the flight as it
     * was rather than throwing.
     */
    static void invalidateSlotAdFlight(SlotAdFlight slotAdFlight) {
        // SlotAdFlight.invalidate is meant only for internal use by Ads, so we access it via reflection.
        try {
            Method invalidateMethod = getInvalidateSlotAdFlightMethod();
            invalidateMethod.setAccessible(true);
            invalidateMethod.invoke(slotAdFlight);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * Looked up on every call; getDeclaredMethod finds only methods declared on SlotAdFlight
     * itself, not inherited ones.
     */
    static Method getInvalidateSlotAdFlightMethod() throws Exception {
        return SlotAdFlight.class.getDeclaredMethod("invalidate");
    }

    /**
     * Returns false when reflection fails, which makes callers send page views immediately instead
     * of waiting for downloads.
     */
    static boolean isDownloadingSlotAds(AdManager adManager) {
        // AdManager.isDownloadingSlotAds is meant only for internal use by Ads, so we access it via reflection.
        try {
            Method isDownloadingSlotAdsMethod = getIsDownloadingSlotAdsMethod();
            isDownloadingSlotAdsMethod.setAccessible(true);
            // The cast unboxes the result, so a null return throws and falls through to the false
            // below.
            return (boolean) isDownloadingSlotAdsMethod.invoke(adManager);
        } catch (Exception e) {
            Log.error(e);
        }
        return false;
    }

    static Method getIsDownloadingSlotAdsMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("isDownloadingSlotAds");
    }
}
