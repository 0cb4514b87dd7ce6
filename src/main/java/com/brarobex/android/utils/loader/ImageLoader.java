package com.brarobex.android.utils.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.brarobex.android.utils.cache.FileCache;
import com.brarobex.android.utils.cache.MemoryCache;
import com.brarobex.android.utils.loader.task.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The basic usage of the {@link ImageLoader} is to create one with the {@link #newLoaderWithApplicationCache(Context)}
 * then use the display image method.
 * <br/>
 * Note: There is no cleanup for this API so make sure to clean up resources so that there are no leaks with
 * out stopImageLoading() and maybe clearBitmapMemoryCache() or reset the cache all together with setBitmapMemoryCache(false)
 */
public final class ImageLoader {

    private class DownloadComplete implements Runnable{

        private final ImageDownloadTask task;
        private final Bitmap bitmap;

        public DownloadComplete(ImageDownloadTask task, Bitmap bitmap) {
            this.task = task;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            // The view may since have been reused for another url, so a stale result is dropped.
            if(invalidImageView(task)){
                return;
            }

            // A finish runnable takes precedence over a view to hide.
            if (task.getFinishRunnable() != null) {
                setBitmap(task.getImageView(), task.getFinishRunnable(), bitmap);
            } else{
                setBitmap(task.getImageView(), task.getViewToHide(), bitmap);
            }
        }
    }

    /**
     * Callback to handle the after transfer operations and specifics
     * about options that would can be set though the {@link ImageLoaderOptions}
     */
    private class ImageDownloadTask implements Task {

        private ImageView mImageView;
        private View mHide;

        private String url;
        private int width;
        private int height;
        private boolean scale = false;
        private Runnable finishRunnable;

        public ImageDownloadTask(ImageView view, String url) {

            this.url = url;
            this.mImageView = view;
        }

        public ImageDownloadTask(ImageView view, Runnable finishRunnable, String url) {
            this(view, url);

            this.finishRunnable = finishRunnable;
        }

        public ImageDownloadTask(ImageView preview, Runnable finishRunnable,
                String url, int width, int height) {

            this(preview,url);

            this.finishRunnable = finishRunnable;
            this.width = width;
            this.height = height;
            // Any constructor given a size turns scaling on; the others leave it off.
            this.scale = true;
        }

        public ImageDownloadTask(ImageView imageView,
                View viewToHide, String url, int width, int height) {

            this(imageView, viewToHide, url);

            this.width = width;
            this.height = height;
            this.scale = true;
        }

        public ImageDownloadTask(ImageView imageView, View viewToHide, String url) {
            this(imageView, url);

            this.mHide = viewToHide;
        }

        public Runnable getFinishRunnable() {

            return finishRunnable;
        }

        public ImageView getImageView() {

            return mImageView;
        }

        @Override
        public Task.OnTaskCompleteListener<ImageDownloadTask> getListener() {

            return taskListener;
        }

        public int getScaleToHeight() {

            return height;
        }

        public int getScaleToWidth() {

            return width;
        }

        @Override
        public String getURL() {

            return url;
        }

        public View getViewToHide() {

            return mHide;
        }

        @Override
        public boolean shouldOverwrite() {

            // Reads the options current when the download runs, not when the task was created.
            return mOptions.overwrite;
        }

        public boolean shouldScale() {

            return scale;
        }
    }

    public static class ImageLoaderOptions extends Loader.LoaderOptions {

        public boolean overwrite = false;
        public final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        public boolean canScaleUp = false;
        public boolean saveScaledImages = false;
    }

    /**
     * @return a newly created {@link ImageLoader} with a {@link FileCache} from the application cache directory
     */
    public static ImageLoader newLoaderWithApplicationCache(Context context) {

        return new ImageLoader(new FileCache(context), false);
    }

    /**
     * Completion callbacks run off the main thread, so view updates are posted here.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Keeps the {@link ImageView}s as keys and
     * the current URL loading in the value with the reason of
     * {@link ImageView#isShown()} not necessarily means the
     * {@link Drawable} of the {@link ImageView} is set.
     */
    private final Map<ImageView, String> mImageViews = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());

    private final Loader<ImageDownloadTask> mLoader;
    private MemoryCache<String, Bitmap> mBitmapMemoryCache;
    private boolean memoryCache = false;
    private ImageLoaderOptions mOptions = new ImageLoaderOptions();

    /**
     * Configure the loader manually
     *
     * @param cache to be used the directory is where temp downloads go and possible to store scaled images
     * @param executor to be used with the Loader that will create the tasks to be executed
     */
    public ImageLoader(FileCache cache, final ThreadPoolExecutor executor){

        this.mLoader = new Loader<ImageLoader.ImageDownloadTask>(cache) {
            @Override
            protected ThreadPoolExecutor getExecutor() {

                return executor;
            }
        };
    }

    /**
     * Create an loader with default options with custom cache,
     * or customize further with the {@link #ImageLoader(FileCache, ThreadPoolExecutor)} constructor.
     *
     * @param cache where the downloaded images will be stored
     * @param useLifoLoading true will use {@link PriorityLoader} instead of default {@link Loader}
     */
    public ImageLoader(FileCache cache, boolean useLifoLoading) {

        if(useLifoLoading) {

            // This relies on the loader running tasks last in, first out.
            this.mLoader = new PriorityLoader<ImageLoader.ImageDownloadTask>(cache);
        } else {

            this.mLoader = new Loader<ImageLoader.ImageDownloadTask>(cache);
        }
    }

    public void clearBitmapMemoryCache() {

        // Throws if the memory cache was never enabled, because the cache is created lazily.
        mBitmapMemoryCache.clearCache();
    }

    /**
     * @deprecated see {@link #setImage(ImageView, Runnable, String, boolean)}.
     */
    @Deprecated
    public boolean displayImage(ImageView imageView, View viewToHide, String url,
            boolean overwriteExisting) {

        Bitmap bitmap = null;

        if (memoryCache) {

            bitmap = mBitmapMemoryCache.get(url);
        }

        if (bitmap == null) {

            bitmap = getBitmap(url);
        }

        if (bitmap != null) {

            setBitmap(imageView, bitmap);
            // The view is unregistered so a download still pending for it is discarded on
            // completion.
            mImageViews.remove(imageView);
        } else if (overwriteExisting) {

            // Registering the url before queueing lets the completion check match this request.
            mImageViews.put(imageView, url);
            mLoader.queueDownload(new ImageDownloadTask(imageView, viewToHide, url));
        }

        return bitmap != null;
    }

    /**
     * Using a {@link Runnable} instead of {@link View#setVisibility} is a way to have a custom call back.
     *
     * Calling this method with appropriate url and {@link ImageView} then returns either the Bitmap
     * immediately from the {@link MemoryCache} or prepares the Bitmap to be downloaded async using the {@link Loader}.
     *
     * @param imageView to be loaded
     * @param finishedRunnable to be set after the setImageBitmap is called
     * @param url of the image to be loaded
     * @param appendCache true to append the {@link Loader} bitmap queue if not already loading
     *
     * @return true if the Bitmap was set immediately, false otherwise.
     */
    public boolean setImage(ImageView imageView, Runnable finishedRunnable, String url,
            boolean appendCache) {

        Bitmap bitmap = null;

        if (memoryCache) {

            bitmap = mBitmapMemoryCache.get(url);
        }

        if (bitmap == null) {

            bitmap = getBitmap(url);
        }

        if (bitmap != null) {

            setBitmap(imageView, bitmap);
            mImageViews.remove(imageView);
        } else if (appendCache) {

            mImageViews.put(imageView, url);
            mLoader.queueDownload(new ImageDownloadTask(imageView, finishedRunnable, url));
        }

        return bitmap != null;
    }

    /**
     * deprecated as this method will be removed to keep API simple, see
     * {@link #setScaledImage(ImageView, Runnable, String, boolean, int, int)} for future changes.
     */
    @Deprecated
    public boolean displayScaledImage(ImageView imageView, View viewToHide, String url,
            boolean appendCache, int toWidth, int toHeight) {

        Bitmap bitmap = null;

        if (memoryCache) {

            // Scaled bitmaps are cached under the url with a size suffix, such as "a.png-100x50".
            bitmap = mBitmapMemoryCache.get(getScaledURL(url, toWidth, toHeight));
        }

        if (bitmap == null) {

            bitmap = getScaledBitmap(url, toWidth, toHeight);
        }

        if (bitmap != null) {

            setBitmap(imageView, viewToHide, bitmap);
            mImageViews.remove(imageView);
        } else if (appendCache) {

            mImageViews.put(imageView, url);
            mLoader.queueDownload(new ImageDownloadTask(imageView, viewToHide, url, toWidth,
                    toHeight));
        }

        return bitmap != null;
    }

    /**
     * See {@link #setImage(ImageView, Runnable, String, boolean)} for details and not needed throughout.
     */
    public boolean setScaledImage(ImageView imageView, Runnable finishedRunnable, String url,
            boolean appendCache, int toWidth, int toHeight) {

        Bitmap bitmap = null;

        if (memoryCache) {

            bitmap = mBitmapMemoryCache.get(getScaledURL(url, toWidth, toHeight));
        }

        if (bitmap == null) {

            bitmap = getScaledBitmap(url, toWidth, toHeight);
        }

        if (bitmap != null) {

            setBitmap(imageView, bitmap);
            mImageViews.remove(imageView);
        } else if (appendCache) {

            mImageViews.put(imageView, url);
            mLoader.queueDownload(new ImageDownloadTask(imageView, finishedRunnable, url, toWidth,
                    toHeight));
        }

        return bitmap != null;
    }

    /**
     * Requests a garbage collection before decoding on API levels below 12.
     */
    private void doSystemGC() {

        // Only runs on API levels below 12.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {

            System.gc();
        }
    }

    /**
     * Call stack that will add the bitmap to cache and return immediately.
     */
    private Bitmap getBitmap(String url) {

        Bitmap bitmap = getImage(url);
        if (memoryCache) {

            // A null bitmap is also stored when the file is missing or fails to decode.
            mBitmapMemoryCache.put(url, bitmap);
        }

        return bitmap;
    }

    /**
     * @return the Bitmap immediately. If a download is needed use the {@link #setImage(ImageView, Runnable, String, boolean)}
     *         method to have the {@link Loader} queue an async download and handle the end data.
     */
    public Bitmap getImage(String url) {

        File file = mLoader.getFileCache().getFile(url);
        Bitmap bitmap;

        if (!file.exists()) {

            // No download happens here; a missing file just yields null.
            bitmap = null;
        } else {

            try {
                FileInputStream is = new FileInputStream(file);
                doSystemGC();
                bitmap = BitmapFactory.decodeStream(is, null, mOptions.bitmapOptions);
                is.close();
            } catch (Exception e) {

                System.err.println(getClass().getSimpleName() + " failed to load image: "
                                                                            + e.getMessage());
                bitmap = null;
            }
        }

        return bitmap;
    }

    public FileCache getFileCache() {

        return mLoader.getFileCache();
    }

    /**
     * @return the current options that this {@link ImageLoader} is using.
     */
    public ImageLoaderOptions getOptions() {

        return mOptions;
    }

    /**
     * @return how many tasks are currently waiting to be completed after downloading the image
     *         and may not include all the tasks in the queue since they can be dynamically added
     *         and the number may decrease as tasks are cancelled.
     */
    public long getPendingTaskCount() {

        return mLoader.getPendingTaskCount();
    }

    /**
     * Call stack that will add the bitmap to cache and return immediately
     */
    private Bitmap getScaledBitmap(String url, int toWidth, int toHeight) {

        // First tries a previously saved scaled copy of the file.
        File file = mLoader.getFileCache().getFile(getScaledURL(url, toWidth, toHeight));
        Bitmap bitmap = null;

        if (file.exists()) {

            try {
                FileInputStream is = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(is, null, mOptions.bitmapOptions);
                is.close();
            } catch (IOException e1) {

                e1.printStackTrace();

                System.err.println(getClass().getSimpleName()
                        + " failed to load scaled image: " + e1.getMessage());
            }

        }

        if (bitmap == null) {

            // Falls back to scaling the original cached file.
            bitmap = getScaledImage(url, toWidth, toHeight);
        }

        if (memoryCache) {

            mBitmapMemoryCache.put(getScaledURL(url, toWidth, toHeight), bitmap);
        }

        return bitmap;
    }

    /**
     * @return the Bitmap immediately and not going through the {@link MemoryCache} nor downloads the Bitmap.
     *         Uses BitmpaFactory options defined by this {@link ImageLoader}.
     */
    public Bitmap getScaledImage(String url, int toWidth, int toHeight) {

        File file = mLoader.getFileCache().getFile(url);
        Bitmap bitmap;

        if (!file.exists()) {

            bitmap = null;
        } else {

            try {

                BitmapFactory.Options decodeBoundsOptions = new BitmapFactory.Options();
                // The first pass reads only the dimensions, without allocating pixels.
                decodeBoundsOptions.inJustDecodeBounds = true;
                FileInputStream is = new FileInputStream(file);
                BitmapFactory.decodeStream(is, null, decodeBoundsOptions);
                is.close();

                int fromWidth = decodeBoundsOptions.outWidth;
                int fromHeight = decodeBoundsOptions.outHeight;

                // A size below 1 keeps the source dimension.
                toHeight = toHeight < 1 ? fromHeight : toHeight;
                toWidth = toWidth < 1 ? fromWidth : toWidth;

                BitmapFactory.Options decodeBitmapOptions = new BitmapFactory.Options();
                // Ratio of source to target, at least 1; e.g. 1000x800 to 200x200 gives min(5, 4)
                // = 4.
                int samplingRatio = Math.max(1,
                        Math.min(fromWidth / toWidth, fromHeight / toHeight));

                doSystemGC();

                // No reduction is needed and upscaling is off, so the image is decoded at full
                // size.
                if (samplingRatio <= 1 && !mOptions.canScaleUp) {

                    is = new FileInputStream(file);
                    bitmap = BitmapFactory.decodeStream(is, null, mOptions.bitmapOptions);
                    is.close();
                } else {

                    // One less than the ratio so the pre-decoded image stays at least as large as
                    // the target; 4 gives a sample size of 3.
                    decodeBitmapOptions.inSampleSize = samplingRatio - 1;
                    Bitmap pre = null;

                    decodeBitmapOptions.inPreferredConfig = mOptions.bitmapOptions.inPreferredConfig;
                    is = new FileInputStream(file);
                    pre = BitmapFactory.decodeStream(is, null, decodeBitmapOptions);
                    is.close();

                    float wRatio = (float) pre.getWidth() / (float) toWidth;
                    float hRatio = (float) pre.getHeight() / (float) toHeight;
                    float oAspect = (float) pre.getWidth() / (float) pre.getHeight();

                    // Scale based on the secondary dimension, either height or width. 
                    if (wRatio < hRatio) {

                        // Fits the height and derives the width from the aspect; e.g. 400x300 to
                        // 200x200 gives 200x150.
                        toWidth = Math.round((float) toHeight * oAspect);
                    } else {

                        toHeight = Math.round((float) toWidth / oAspect);
                    }
                    bitmap = Bitmap.createScaledBitmap(pre, toWidth, toHeight, true);

                    // Free the intermediate bitmap once the scaled copy exists.
                    if (pre != bitmap) {
                        pre.recycle();
                    }
                }
            } catch (Exception e) {

                System.err.println(getClass().getSimpleName()
                        + " failed decode image: " + e.getMessage());
                bitmap = null;
            }
        }

        return bitmap;
    }

    private String getScaledURL(String url, int width, int height) {

        return url + "-" + width + "x" + height;
    }

    /**
     * @return whether the {@link ImageView} for the {@link Bitmap} to be set
     *         is no longer registered for a download or
     *         perhaps is reusing the same {@link ImageView} in a list and
     *         is already waiting for a different url.
     */
    private boolean invalidImageView(ImageDownloadTask task) {

        String imageViewUrl = mImageViews.get(task.getImageView());

        // Unregistered or pointed at a different url means the result must not be shown.
        return (imageViewUrl == null) || !imageViewUrl.equals(task.getURL());
    }

    /**
     * @return true when the {@link Loader}
     *         is running and processing a download request.
     */
    public boolean isCurrentlyLoading() {

        return mLoader.isCurrentlyLoading();
    }

    private final Task.OnTaskCompleteListener<ImageDownloadTask> taskListener = new Task.OnTaskCompleteListener<ImageDownloadTask>() {

        @Override
        public void onTaskCompleted(ImageDownloadTask task, boolean successful) {

            // Failed or stale downloads never touch the view.
            if (!successful || invalidImageView(task)) {

                return;
            }

            Bitmap bitmap;

            if(task.shouldScale()) {

                bitmap = getScaledBitmap(task.getURL(), task.getScaleToWidth(), task.getScaleToHeight());

                // A file that fails to decode gives no bitmap, so nothing is saved.
                if(mOptions.saveScaledImages && bitmap != null) {

                    try {

                        // Stored under the scaled key so getScaledBitmap finds it later without
                        // rescaling.
                        saveScaledImage(bitmap, getScaledURL(task.getURL(),task.getScaleToWidth(), task.getScaleToHeight()));
                    } catch (IOException e) {

                        e.printStackTrace();

                        System.err.println(getClass().getSimpleName() + " failed to save image: " + e.getMessage());
                    }
                }
            }else {

                bitmap = getBitmap(task.getURL());
            }

            // The view may be reused before the post runs, so DownloadComplete checks it again.
            mHandler.post(new DownloadComplete(task,bitmap));
        }
    };

    /**
     * Save the image with the same caching scheme used by the {@link #getScaledImage(String, int, int)} method
     * to allow for getting the image and either the {@link Bitmap} object or any {@link File} for the scaled Image.
     */
    private void saveScaledImage(Bitmap bitmap, String scaledUrl) throws IOException {

        OutputStream output = new FileOutputStream(this.getFileCache().getFile(scaledUrl));
        try {
            // Always JPEG at quality 100, whatever the source format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        } finally {
            output.close();
        }
    }

    /**
     * Used to change the display of a {@link Runnable} instead of the {@link View#setVisibility(int)}
     */
    private void setBitmap(ImageView imageView, Runnable hide, Bitmap bitmap) {

        setBitmap(imageView, bitmap);

        if(hide != null) {

            hide.run();
        }
    }

    /**
     * Used to change the display of a {@link View} instead of the {@link Runnable}
     */
    private void setBitmap(ImageView imageView, View hide, Bitmap bitmap) {

        setBitmap(imageView,bitmap);

        if(hide != null) {

            hide.setVisibility(View.GONE);
        }
    }

    /**
     * Used to just set the bitmap without the possibility of hiding any views
     */
    private void setBitmap(ImageView imageView, Bitmap bitmap) {

        imageView.setImageBitmap(bitmap);
    }

    /**
     * @param active true will create and use a {@link MemoryCache}, false clears it.
     */
    public void setBitmapMemoryCache(boolean active) {

        // The cache is created once and kept across later toggles.
        if (mBitmapMemoryCache == null && active) {

            mBitmapMemoryCache = new MemoryCache<String, Bitmap>();
        }

        if (memoryCache && !active) {

            // Only clears when turning off an active cache.
            clearBitmapMemoryCache();
        }

        memoryCache = active;
    }

    /**
     * Change the options used by all future tasks when creating a TaskLoader.
     */
    public void setOptions(ImageLoaderOptions options) {

        mOptions = options;
        // The loader shares the same object, so transfer options follow too.
        mLoader.setOptions(options);
    }

    /**
     * If fetching images that are not currently being shown it is possible to stop the
     * current tasks in the thread pool and start downloading the next set of images.
     */
    public void stopImageLoading() {

        mLoader.clearQueue();
    }
}
