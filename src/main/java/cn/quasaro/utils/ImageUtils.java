/*
 * Wraps the shared Universal Image Loader so callers configure it once with Init and then load
 * images by URL. Init must run before any LoadImg call. Every method works through the same
 * ImageLoader singleton, and Init configures it only the first time it is called.
 */
package cn.quasaro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageUtils {

    /**
     * Taken at class load. It is the same object ImageLoader.getInstance() returns, so the
     * configuration set in Init applies to it.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();

    public static void Init(Context context) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(options)
                .diskCacheSize(100 * 1024 * 1024)
                .build();

        // The guard lets Init be called repeatedly; later calls build the options and then discard
        // them.
        if (!ImageLoader.getInstance().isInited()) ImageLoader.getInstance().init(config);
    }

    public static void LoadImg(String imgUrl, ImageView ivTarget) {
        LoadImg(imgUrl, ivTarget, null);
    }

    public static void LoadImg(String imgUrl, ImageView ivTarget, ImageLoadingListener listener) {
        Log.i("ImageUtils", "Load image: " + imgUrl);
        // A null, empty or whitespace-only URL starts no request and leaves the view as it was.
        // The log line above still runs.
        if (imgUrl == null || imgUrl.trim().isEmpty()) return;

        try {
            // displayImage is asynchronous. An exception thrown while queuing is printed and
            // swallowed, so the caller learns of failures only through the listener.
            imageLoader.displayImage(imgUrl, ivTarget, listener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void LoadImg(String imgUrl) {
        // Blocks the calling thread until the image is loaded. The bitmap is discarded, so the
        // call only fills the caches set up in Init.
        imageLoader.loadImageSync(imgUrl);
    }

    public static void ClearCache() {
        // Only the disk cache is cleared; decoded bitmaps stay in the memory cache.
        imageLoader.clearDiskCache();
    }
}
