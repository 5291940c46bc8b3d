/*
 * A process-wide LRU of thumbnail drawables sized in kilobytes: ThumbnailLoadTask fills it from
 * its background thread, and getBitmap either answers from it or executes the caller's task to
 * fill it.
 */
package com.minevan.bubbles.grey.wallpapers;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Memory cache of the decoded thumbnails, keyed by asset path.
 */
public final class BitmapCache {

    private static BitmapCache instance;

    private final Context application;

    private final LruCache<String, BitmapDrawable> cache;

    private BitmapCache(Context application, int maxKilobytes) {
        this.application = application;
        cache = new LruCache<String, BitmapDrawable>(maxKilobytes) {
            @Override
            protected int sizeOf(String key, BitmapDrawable bitmap) {
                // Entries weigh their kilobytes, at least 1; e.g. a 250 by 250 ARGB_8888 bitmap is
                // 250000 bytes, so it weighs 244.
                return Math.max(1, bitmap.getBitmap().getByteCount() / 1024);
            }
        };
    }

    public static synchronized BitmapCache getInstance(Context context) {
        // one cache for each running application
        if (instance == null || instance.application != context.getApplicationContext()) {
            // an eighth of the memory the app may use
            int memoryClassMegabytes = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            // E.g. a 64 MB memory class gives 64 * 1024 / 8 = 8192 KB of budget.
            instance = new BitmapCache(context.getApplicationContext(), memoryClassMegabytes * 1024 / 8);
        }
        return instance;
    }

    /**
     * Returns the cached bitmap, or starts the task that loads it and returns null.
     */
    public BitmapDrawable getBitmap(String key, ThumbnailLoadTask task) {
        BitmapDrawable bitmap = cache.get(key);
        if (bitmap == null) {
            // On a hit the task is never executed; an AsyncTask may be executed only once, so
            // callers pass a new one on each call.
            task.executeOnExecutor(ThumbnailLoadTask.THREAD_POOL_EXECUTOR);
        }
        return bitmap;
    }

    void putBitmap(String key, BitmapDrawable bitmap) {
        cache.put(key, bitmap);
    }
}
