package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.Ad;

import java.io.File;
import java.net.URL;

/**
 * Loading, looking up and deleting ad packages, each kept in a container directory.
 */
public interface AdLoading {
    Ad getAd(String identifier, File containerDirectory);

    void loadAd(String identifier, URL source, long approximateSize, File containerDirectory);

    void deleteAd(String identifier, File containerDirectory);

    void deleteContainer(File containerDirectory);

    boolean hasLoadedAd(String identifier, File containerDirectory);

    boolean isLoadingAd(String identifier, File containerDirectory);
}
