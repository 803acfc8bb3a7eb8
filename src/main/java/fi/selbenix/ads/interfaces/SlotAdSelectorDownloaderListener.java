package fi.selbenix.ads.interfaces;

/**
 * Told of a newly downloaded ad selector script.
 */
public interface SlotAdSelectorDownloaderListener {
    void onAdSelectorDownloaded(String adSelectorJavascript);
}
