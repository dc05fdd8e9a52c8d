/*
 * Keeps decoded bitmaps in an LruCache whose budget is counted in kilobytes. Resource pictures are
 * scaled to one fixed width and height the first time they are used. put serves drawable resources
 * by id, getBitmap and putBitmap let other code store bitmaps under its own string keys, and
 * clearCache drops everything.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * A memory cache of the pictures the grid shows (drawable resources and photo files), decoded at
 * the grid's picture size.
 */
public class ImageCache {
    private final Resources resources;
    private final int width;
    private final int height;
    private final LruCache<String, Bitmap> cache;

    private ImageCache(Resources resources, int width, int height) {
        this.resources = resources;
        this.width = width;
        this.height = height;
        // The budget is an eighth of the heap limit, in KB: with a 256 MB limit that is 262144 / 8
        // = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are in KB to match the budget. Integer division rounds down, so a
                // 40000-byte bitmap counts as 39.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static ImageCache create(Resources resources, int width, int height) {
        return new ImageCache(resources, width, height);
    }

    /** Shows the drawable resource resId in imageView, decoding it once. */
    public void put(int resId, ImageView imageView) {
        // The prefix keeps resource entries apart from the keys given to putBitmap.
        String key = "res:" + resId;
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            Bitmap decoded = BitmapFactory.decodeResource(resources, resId);
            if (decoded != null) {
                // Scaled to exactly width x height, so the aspect ratio is not kept.
                bitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
                cache.put(key, bitmap);
            }
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // If decoding fails, nothing is cached and the view gets the resource directly,
            // unscaled.
            imageView.setImageResource(resId);
        }
    }

    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public void clearCache() {
        cache.evictAll();
    }
}
