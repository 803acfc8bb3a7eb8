package fi.selbenix.maggio.reader.model;

import fi.selbenix.ads.SlotAdFlight;

/**
 * Holds information about a {@link SlotAdFlight} that has been assigned to a specific spread index.
 */
public class SlotAdInfo {


    /**
     * Spread index is fixed at construction; the ad flight is shared with the caller as passed.
     */
    private final SlotAdFlight mSlotAdFlight;
    private final int mSpreadIndex;

    public SlotAdInfo(final SlotAdFlight slotAdFlight, final int spreadIndex) {
        mSlotAdFlight = slotAdFlight;
        mSpreadIndex = spreadIndex;
    }

    public SlotAdFlight getSlotAdFlight() {
        return mSlotAdFlight;
    }

    public int getSpreadIndex() {
        return mSpreadIndex;
    }
}
