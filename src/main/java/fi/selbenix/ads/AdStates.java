/*
 * Keeps the in-memory index of ads, keyed by container path string and then by identifier, and
 * mirrors it to AdDiskMapper. An ad is written to the disk map when it reaches EXISTS, and its
 * entry is removed when the ad or its container is removed. Apart from startManager, every method
 * asserts the main thread. Keys come from File.getPath, so two spellings of the same directory
 * give two separate containers.
 */
package fi.selbenix.ads;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AdStates {
    private final AdDiskMapper mAdDiskMapper = new AdDiskMapper();
    /**
     * Replaced as a whole when startup loading completes, so lookups before that see an empty map.
     */
    private Map<String, Map<String, Ad>> mContainers = new HashMap<>();

    /**
     * Loads the saved state once through AdStateLoader. startCompletionHandler is called on the
     * loader's thread after mContainers has been swapped in.
     */
    void startManager(File baseDir, AdManager adManager, final StartCompletionHandler startCompletionHandler) {
        AdStateLoader adStateLoader = new AdStateLoader(adManager, mAdDiskMapper);

        adStateLoader.loadState(baseDir, new AdStateLoader.LoadCompletionHandler() {
            @Override
            public void loadingCompleted(Map<String, Map<String, Ad>> loadedContainers) {
                mContainers = loadedContainers;

                startCompletionHandler.loadingCompleted();
            }
        });
    }

    /**
     * Does nothing for an unknown container or ad. Only the EXISTS state is saved through the disk
     * mapper.
     */
    void setState(Ad.State state, String adIdentifier, File container) {
        Assertions.assertMainThread();

        Map<String, Ad> ads = mContainers.get(container.getPath());

        if (ads != null) {
            Ad ad = ads.get(adIdentifier);

            if (ad != null) {
                ad.setState(state);

                if (state == Ad.State.EXISTS) {
                    mAdDiskMapper.add(ad);
                }
            }
        }
    }

    Ad.State getState(String adIdentifier, File container) {
        Assertions.assertMainThread();

        Map<String, Ad> ads = mContainers.get(container.getPath());

        if (ads != null) {
            Ad ad = ads.get(adIdentifier);

            if (ad != null) {
                return ad.getState();
            }
        }

        Log.debug("Ad not found with id '" + adIdentifier + "' in container: " + container.getPath());

        return null;
    }

    Ad getAd(String adIdentifier, File container) {
        Assertions.assertMainThread();

        Map<String, Ad> ads = mContainers.get(container.getPath());

        if (ads != null) {
            Ad ad = ads.get(adIdentifier);

            if (ad != null) {
                return ad;
            }
        }

        Log.debug("Ad not found with id '" + adIdentifier + "' in container: " + container.getPath());

        return null;
    }

    /**
     * Returns the first ad found with this URL that is on disk or on its way, skipping only the
     * one ad whose identifier and container both match. The first match depends on HashMap
     * iteration order.
     */
    Ad getExistingAdWithUrlIgnoringDetails(URL url, String identifierToIgnore, File containerToIgnore) {
        Assertions.assertMainThread();

        Ad foundAd = null;
        boolean found = false;
        // Only the outer map is copied, and the inner ad maps are still the live ones.
        Map<String, Map<String, Ad>> containers = new HashMap<>(mContainers);

        for (String containerKey : containers.keySet()) {
            Map<String, Ad> ads = containers.get(containerKey);

            for (String adKey : ads.keySet()) {
                Ad ad = ads.get(adKey);

                // For example, identifier "a" in another container still matches, because an ad is
                // skipped only when both its identifier and its container match.
                if (ad.getRemoteURL().equals(url) && ad.isOrWillBeAvailableOnDisk() &&
                        !(ad.getIdentifier().equals(identifierToIgnore) &&
                                ad.getContainerDir().equals(containerToIgnore))) {
                    // Don't make another copy of the ad itself.
                    foundAd = ad;
                    found = true;

                    break;
                }
            }

            if (found) {
                break;
            }
        }

        return foundAd;
    }

    /**
     * Adding again under the same identifier replaces the earlier record in that container.
     */
    void add(Ad ad) {
        Assertions.assertMainThread();

        Map<String, Ad> ads = mContainers.get(ad.getContainerDir().getPath());

        if (ads != null) {
            ads.put(ad.getIdentifier(), ad);
        } else {
            ads = new HashMap<>();
            ads.put(ad.getIdentifier(), ad);
            mContainers.put(ad.getContainerDir().getPath(), ads);
        }

        // Ads are added to the disk map once their state is set to EXISTS.
    }

    /**
     * The record stays in the map marked DELETED rather than being removed. adHasBeenDeleted in
     * AdOperations relies on this. The disk entry is removed even when no record exists.
     */
    void removeAd(String identifier, File container) {
        Assertions.assertMainThread();

        Ad ad = getAd(identifier, container);

        if (ad != null) {
            ad.setState(Ad.State.DELETED);
        }

        mAdDiskMapper.remove(identifier, container);
    }

    /**
     * Drops the container's whole in-memory map and its disk entry. Unlike removeAd, no ads are
     * marked DELETED, and later lookups return null.
     */
    void removeContainer(File container) {
        Assertions.assertMainThread();

        mContainers.remove(container.getPath());
        mAdDiskMapper.remove(container);
    }

    /**
     * Returns a new list, which is empty for an unknown container. Ads in DELETED state are
     * included.
     */
    List<String> getAdIdentifiers(File container) {
        Assertions.assertMainThread();

        List<String> identifiers = new ArrayList<>();
        Map<String, Ad> ads = mContainers.get(container.getPath());

        if (ads != null) {
            for (String identifier : ads.keySet()) {
                identifiers.add(identifier);
            }
        }

        return identifiers;
    }

    /**
     * Candidates are only collected while iterating and removed afterwards, so mContainers is not
     * changed during its own keySet loop. Only EXISTS ads are checked, and they are dropped when
     * their directory or local index is missing.
     */
    void verifyAllAds() {
        Assertions.assertMainThread();

        List<File> containersToDelete = new ArrayList<>();
        List<Ad> adsToDelete = new ArrayList<>();

        for (String containerKey : mContainers.keySet()) {
            File containerDir = new File(containerKey);

            if (!containerDir.exists()) {
                Log.debug("Marking container for deletion: " + containerKey);

                containersToDelete.add(containerDir);

                continue;
            }

            Map<String, Ad> ads = mContainers.get(containerKey);

            for (String adKey : ads.keySet()) {
                Ad ad = ads.get(adKey);

                if (ad.getState() == Ad.State.EXISTS &&
                        (!ad.getDir().exists() || !ad.getLocalIndex().exists())) {
                    Log.debug("Marking ad for deletion: " + ad);

                    adsToDelete.add(ad);
                }
            }
        }

        if (containersToDelete.size() > 0) {
            Log.debug("Deleting containers.");

            for (File container : containersToDelete) {
                removeContainer(container);
            }
        }

        if (adsToDelete.size() > 0) {
            Log.debug("Deleting ads.");

            for (Ad ad : adsToDelete) {
                removeAd(ad.getIdentifier(), ad.getContainerDir());
            }
        }
    }

    interface StartCompletionHandler {
        void loadingCompleted();
    }

}
