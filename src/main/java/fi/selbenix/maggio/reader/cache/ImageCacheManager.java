package fi.selbenix.maggio.reader.cache;

/**
 * Holds the reader's image caches by id, from 1 to the count given. Thread-safe, since caches are
 * also cleared from the render worker on out-of-memory.
 */
public class ImageCacheManager {
    private final ImageCache[] mCaches;

    public ImageCacheManager(int count) {
        mCaches = new ImageCache[count];
    }

    /**
     * @param memoryFraction share of the maximum heap this cache may fill
     */
    public synchronized void setUpCache(int id, float memoryFraction) {
        // Ids start at 1; an id of 0 or above the count throws ArrayIndexOutOfBoundsException.
        mCaches[id - 1] = new ImageCache(memoryFraction);
    }

    public synchronized ImageCache getCache(int id) {
        return mCaches[id - 1];
    }

    public synchronized void clearAllCaches() {
        for (ImageCache cache : mCaches) {
            // Ids never set up stay null.
            if (cache != null) {
                cache.clear();
            }
        }
    }
}
