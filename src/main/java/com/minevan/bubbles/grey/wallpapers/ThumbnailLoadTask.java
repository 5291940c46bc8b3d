/*
 * Runs on a pool thread when BitmapCache.getBitmap misses: doInBackground reads the image bounds,
 * picks a power-of-two sample size, decodes and caches, and onPostExecute sets the result on the
 * main thread. The caller must tag the view with the same asset path, or the drawable is cached
 * but not shown.
 */
package com.minevan.bubbles.grey.wallpapers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes an asset, scaled down to its view's size, off the main thread and caches it. The
 * view gets it only while its tag is still that asset's path, since a recycled view may have
 * been bound to another photo meanwhile.
 */
public class ThumbnailLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

    /**
     * Weak, so a pending task does not keep a discarded view alive.
     */
    private final WeakReference<ImageView> imageViewReference;
    private final String assetPath;
    private final Resources resources;
    private final BitmapCache cache;
    private final int width;
    private final int height;

    public ThumbnailLoadTask(ImageView imageView, String assetPath) {
        this.imageViewReference = new WeakReference<>(imageView);
        this.assetPath = assetPath;
        this.resources = imageView.getResources();
        this.cache = BitmapCache.getInstance(imageView.getContext());
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // Read once, at construction; MATCH_PARENT, WRAP_CONTENT or missing params give zero or
        // negative sizes, which skip downsampling.
        this.width = params != null ? params.width : 0;
        this.height = params != null ? params.height : 0;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds-only pass that fills outWidth and outHeight without allocating pixels; the
            // asset is reopened for each pass.
            decode(options);
            // halve while the image stays at least as large as the view
            options.inSampleSize = 1;
            // E.g. a 1920 by 1080 image in a 250 by 250 view: 960 and 540 pass, then 480 and 270
            // pass, then 240 fails, so inSampleSize 4 decodes 480 by 270.
            while (width > 0 && height > 0
                    && options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(options);
            // An undecodable image yields null, which is neither cached nor shown.
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            // android.util.LruCache synchronizes internally, so putting from this background
            // thread is allowed.
            cache.putBitmap(assetPath, drawable);
            return drawable;
        } catch (IOException e) {
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        try (InputStream stream = resources.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(stream, null, options);
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        ImageView imageView = imageViewReference.get();
        if (drawable != null && imageView != null && assetPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
        }
    }
}
