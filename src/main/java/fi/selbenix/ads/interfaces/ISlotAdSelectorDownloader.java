package fi.selbenix.ads.interfaces;

/**
 * Downloads the ad selector script and hands it to its listener.
 */
public interface ISlotAdSelectorDownloader {
    void setListener(SlotAdSelectorDownloaderListener listener);

    void download();
}
