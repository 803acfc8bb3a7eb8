/*
 * Package-private hooks AdManager implements: slot-download status and ad identifiers per
 * container directory.
 */
package fi.selbenix.ads;

import java.io.File;
import java.util.List;

abstract class AdManagerInternal {
    abstract boolean isDownloadingSlotAds();

    /**
     * AdManager's version waits for ad-state loading to finish before answering.
     */
    abstract List<String> getAdIdentifiers(File directory);
}
