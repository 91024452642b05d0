package com.lanvazo;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * One in-memory cache of downloaded and picked images, keyed by URL, sized in kilobytes to an
 * eighth of the heap.
 */
public class BitmapCache {
    private static BitmapCache instance;
    private final LruCache<String, Bitmap> cache;

    private BitmapCache() {
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    /**
     * Null for a key never stored, or a null key.
     */
    public Bitmap getBitmap(String key) {
        return key == null ? null : cache.get(key);
    }

    /**
     * A failed download (null bitmap) is not stored.
     */
    public void putBitmap(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
