/*
 * Keeps decoded Bitmaps in one process-wide LRU cache that getInstance creates on its first call
 * and shares afterwards. Callers store and fetch entries by an id plus a position, joined into one
 * string key. The cache capacity is counted in kilobytes of bitmap data rather than in entries, so
 * large bitmaps push older ones out sooner.
 */
package com.alnomex.evgenie.contribution.media;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ThumbnailCache class manages an in memory cache of Bitmaps,
 * keyed by an id and a position.
 */
public class ThumbnailCache {
    // The class logger
    private final static Logger logger = LoggerFactory.getLogger(ThumbnailCache.class);

    // The singleton instance
    private static ThumbnailCache instance;
    // The in memory cache
    private LruCache<String, Bitmap> cache;
    
    /**
     * The heap limit in kilobytes: a 256 MB limit gives 262144, so cacheSize becomes 16384 KB.
     */
    private final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    // Use 1/16th of the available memory for this memory cache.
    private final int cacheSize = maxMemoryKb / 16;

    private ThumbnailCache() {
        Log.i("#####MediaCache", "Cache size : " + this.cacheSize);
        // LruCache takes the KB budget as its max size, which works only because sizeOf below also
        // reports KB; a 200x200 ARGB_8888 bitmap of 160000 bytes counts as 156.
        this.cache = new LruCache<String, Bitmap>(this.cacheSize) {
            @Override
            protected final int sizeOf(final String key, final Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }

            // Runs on eviction, on explicit removal and on replacement; it only logs, so removed
            // bitmaps are not recycled here.
            @Override
            protected final void entryRemoved(final boolean evicted,
                                              final String key, final Bitmap oldValue,
                                              final Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue,
                        newValue);
                logger.info(
                        "#######MediaCache entryRemoved newValue: "
                                + newValue);
            }
        };
    }

    // Getter for singleton
    public static ThumbnailCache getInstance() {
        if(instance == null) {
            instance = new ThumbnailCache();
        }
        return instance;
    }
    
    public final Bitmap getBitmap(final String pId, final int pPosition) {
        final String key = buildKey(pId, pPosition);
        Bitmap value = this.cache.get(key);
        // A recycled bitmap can no longer be drawn, so it is dropped from the cache and reported
        // as a miss (null).
        if (value != null && value.isRecycled()) {
            this.cache.remove(key);
            value = null;
        }
        return value;
    }

    public final void putBitmap(final String pId, final int pPosition,
                                final Bitmap bitmap) {
        try {
            // Null bitmaps are skipped because LruCache rejects null values; any other failure is
            // logged and swallowed.
            if (bitmap != null) {
                logger.info(
                        "#######MediaCache put size:" + pPosition);
                this.cache.put(buildKey(pId, pPosition), bitmap);
            }
        } catch (Exception oups) {
            logger.error(oups.getMessage(), oups);
        }
    }

    public final void clear() {
        try {
            logger.info("#######MediaCache clear");
            // evictAll empties the cache and calls entryRemoved once for each entry, then
            // System.gc asks the runtime to collect.
            this.cache.evictAll();
            System.gc();
        } catch (Exception oups) {
            logger.error(oups.getMessage(), oups);
        }
    }

    private static String buildKey(final String pId, final int pPosition) {
        // For example, id "abc" at position 3 gives the key "abc:3".
        return pId + ":" + pPosition;
    }

}
