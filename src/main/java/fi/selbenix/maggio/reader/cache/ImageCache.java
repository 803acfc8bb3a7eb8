package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.LruCache;

import fi.selbenix.richiekit.Log;

/**
 * A memory LRU of reference-counted bitmaps, sized as a fraction of the heap. The cache holds one
 * reference to each entry and releases it when the entry is evicted or replaced; every reference
 * it hands out is already retained for the caller.
 */
public class ImageCache {
    private final LruCache<String, ReferenceCount<Bitmap>> mMemoryCache;
    private final Stats mStats = new Stats();

    ImageCache(float memoryFraction) {
        // In kilobytes, so that a large heap cannot overflow the int size.
        int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 * memoryFraction);
        // A 256 MB heap with a fraction of 0.25 gives a limit of 65536 kB.
        mMemoryCache = new LruCache<String, ReferenceCount<Bitmap>>(maxKilobytes) {
            @Override
            protected int sizeOf(String key, ReferenceCount<Bitmap> value) {
                // Rounded up, so 1025 bytes count as 2 kB and a bitmap under 1 kB still counts as
                // 1.
                return (value.getObject().getByteCount() + 1023) / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, ReferenceCount<Bitmap> oldValue, ReferenceCount<Bitmap> newValue) {
                // LruCache calls this on eviction, on replacement by put and on evictAll, so the
                // cache's reference is dropped once per entry; newValue is left as it is.
                oldValue.release();
            }
        };
    }

    /**
     * @return a retained reference that the caller must release, or null on a miss
     */
    public ReferenceCount<Bitmap> getBitmapFromMemCache(String key) {
        ReferenceCount<Bitmap> bitmapRef = mMemoryCache.get(key);
        if (bitmapRef != null) {
            // The caller's reference comes on top of the cache's own.
            bitmapRef.retain();
        }
        return bitmapRef;
    }

    /**
     * @return a retained reference that the caller must release, or null for a null bitmap
     */
    public ReferenceCount<Bitmap> addBitmapToCache(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The count starts at 1 for the caller; with the retain below it is 2.
        ReferenceCount<Bitmap> bitmapRef = new ReferenceCount<>(bitmap);
        bitmapRef.retain(); // the cache's own reference
        // Putting an existing key releases the replaced entry's cache reference through
        // entryRemoved.
        mMemoryCache.put(key, bitmapRef);
        return bitmapRef;
    }

    public Stats getStats() {
        return mStats;
    }

    void clear() {
        mMemoryCache.evictAll();
    }

    /**
     * Counts of the images delivered, for debug logs.
     */
    public class Stats {
        private int mFromCacheCount;
        private long mFromCachePixels;
        private int mRenderedCount;
        private long mRenderedPixels;

        public synchronized void log(int width, int height, String cacheKey, Rect rect, boolean fromCache, Long renderMillis) {
            if (fromCache) {
                mFromCacheCount++;
                // Widened before multiplying, so a large image cannot overflow the int product.
                mFromCachePixels += (long) width * height;
            } else {
                mRenderedCount++;
                mRenderedPixels += (long) width * height;
            }
            if (Log.isVerbose()) {
                Log.verbose("image " + width + "x" + height + ", fromCache: " + fromCache + ", key: " + cacheKey + ", rect: " + rect + ", ms: " + renderMillis);
            }
        }

        public synchronized String dumpToString() {
            // Sizes are in kilobytes, the unit sizeOf reports.
            return "ImageCache " + mMemoryCache.size() + "/" + mMemoryCache.maxSize() + " kB, hits: " + mMemoryCache.hitCount()
                    + ", misses: " + mMemoryCache.missCount() + ", puts: " + mMemoryCache.putCount() + ", evictions: " + mMemoryCache.evictionCount()
                    + ", delivered from cache: " + mFromCacheCount + " (" + mFromCachePixels + " px), rendered: " + mRenderedCount + " (" + mRenderedPixels + " px)";
        }
    }
}
