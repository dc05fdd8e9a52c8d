package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

/**
 * Loads students' photos from files into image views, scaled down to the view's size.
 */
public class ImageLoader {
    private final int maxSize;

    private ImageLoader(Context context) {
        maxSize = context.getResources().getDisplayMetrics().widthPixels / 4;
    }

    public static ImageLoader create(Context context, FragmentManager fragmentManager) {
        return new ImageLoader(context);
    }

    /**
     * Shows the photo at path in imageView; a file that can't be decoded leaves the view as it is.
     */
    public void load(String path, ImageView imageView) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxSize && options.outHeight / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
