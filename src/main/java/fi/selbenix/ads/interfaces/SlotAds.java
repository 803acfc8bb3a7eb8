package fi.selbenix.ads.interfaces;

/**
 * Page views that let the ad selector pick slot ads.
 */
public interface SlotAds {
    void pageViewDidOccur();

    void pageViewDidOccur(String slotName);

    void pageViewDidOccur(String slotName, String adSelectorInfo);
}
