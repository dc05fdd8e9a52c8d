package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads student photos from files into image views at the size of the grid's photos, keeping them
 * in an ImageCache. While stopped (stopLoad) requests wait and run on startLoad; a photo that
 * cannot be read shows the error drawable.
 */
public class ImageLoader {
    private final ImageCache cache;
    private final int width;
    private final int height;
    private Drawable errorDrawable;
    private boolean stopped;
    private boolean fadeIn;
    private final List<Object[]> waiting = new ArrayList<>();

    private ImageLoader(Context context) {
        this(context, context.getResources().getDisplayMetrics().widthPixels / 4,
                context.getResources().getDisplayMetrics().widthPixels / 4);
    }

    /** A loader of photos width x height pixels. */
    public ImageLoader(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        cache = ImageCache.create(context.getResources(), width, height);
    }

    public static ImageLoader create(Context context, FragmentManager fragmentManager) {
        return new ImageLoader(context);
    }

    public void setErrorDrawable(Drawable drawable) {
        this.errorDrawable = drawable;
    }

    public void loadImage(String path, ImageView imageView) {
        if (stopped) {
            waiting.add(new Object[]{path, imageView});
            return;
        }
        Bitmap bitmap = path == null ? null : BitmapLoader.decodeScaledBitmap(path, width, height, cache);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            if (fadeIn) {
                imageView.setAlpha(0f);
                imageView.animate().alpha(1f).setDuration(200).start();
            }
        } else {
            imageView.setImageDrawable(errorDrawable);
        }
    }

    public void stopLoad() {
        stopped = true;
    }

    public void startLoad() {
        stopped = false;
        List<Object[]> requests = new ArrayList<>(waiting);
        waiting.clear();
        for (Object[] request : requests) {
            loadImage((String) request[0], (ImageView) request[1]);
        }
    }

    /** Photos loaded from now on fade in. */
    public void startFade() {
        fadeIn = true;
    }

    /**
     * Shows the photo at path in imageView; a file that can't be decoded leaves the view as it is.
     */
    public void load(String path, ImageView imageView) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        int maxSize = width;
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
