/*
 * Decodes an image file in two passes: the first reads only its dimensions, the second decodes it
 * with a power-of-two sample size. An ImageCache keyed by path is used when one is given.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes picture files at about the size they are shown at, so large photos do not fill memory.
 */
public class BitmapLoader {

    /**
     * The picture in path decoded with the largest power-of-two reduction that keeps it at least
     * width x height; cache, when given, keeps the result under the path.
     */
    public static Bitmap decodeScaledBitmap(String path, int width, int height, ImageCache cache) {
        // The key is the path alone, so a cached bitmap is returned whatever width and height are
        // asked for.
        if (cache != null) {
            Bitmap cached = cache.getBitmap(path);
            if (cached != null) {
                return cached;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Example: a 4000x3000 file asked at 500x400 doubles the sample to 4 (1000x750) and stops
        // there, since 8 would give only 375 rows.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (cache != null && bitmap != null) {
            cache.putBitmap(path, bitmap);
        }
        return bitmap;
    }
}
