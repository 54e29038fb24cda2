/*
 * Loads bitmaps into views off the main thread, with each subclass decoding its own keys.
 * loadImageWithListener first checks the memory caches. On a miss, it cancels any task loading a
 * different key into the same ImageView. It then installs an AsyncDrawable placeholder linking the
 * view to a new BitmapWorkerTask and runs that task on the application executor. The task waits
 * while the loader is paused, decodes, and stores the result. It hands the bitmap back only if the
 * view still belongs to it. initCache must run before any caching takes place.
 */
package com.zalrebex.zangi.screens.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.callui.LoadListener;
import com.zalrebex.zangi.core.api.StickerService;
import com.zalrebex.zangi.core.utils.BitmapCache;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.managers.DrawableCache;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.widget.ReplyImageView;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;

public abstract class ImageLoader {
    private static final String TAG = "ImageLoader";
    protected Resources resources;
    protected int targetSize;
    protected Bitmap defaultBitmap;
    /**
     * Shared by all loaders and null until initCache runs. While it is null, nothing is looked up
     * or stored, not even photo and video entries kept in BitmapCache.
     */
    protected static ImageMemoryCache imageCache;
    private boolean fadeEnabled = true;
    /**
     * Worker tasks block on pauseLock while this is true; setPaused(false) wakes them.
     */
    private boolean paused = false;
    private final Object pauseLock = new Object();
    /**
     * Governs only the storing of results; lookups in loadImageWithListener happen whatever its
     * value.
     */
    private boolean useCache = true;
    protected final Context context;

    /**
     * Only the first call creates the cache; later calls keep the existing instance whatever
     * fragment manager or size they pass.
     */
    public static void initCache(FragmentManager fm, float imageCacheSize) {
        if (imageCache == null) {
            imageCache = ImageMemoryCache.getOrCreate(fm, imageCacheSize);
        }
    }

    /** A loader of contact avatars drawn at the given size, showing defaultImage until loaded. */
    public static ImageLoader create(Context context, int size, int defaultImage) {
        ImageLoader loader = new ContactAvatarLoader(context, defaultImage);
        // Set after construction, so size replaces whatever the subclass constructor left in
        // targetSize.
        loader.targetSize = size;
        return loader;
    }

    /**
     * Leaves useCache and fadeEnabled at their defaults of true.
     */
    protected ImageLoader(Context context, int defaultImage) {
        resources = context.getResources();
        this.targetSize = defaultImage;
        this.context = context;
    }

    // Picks a sample size that keeps the decoded image near the requested dimensions
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 4000 x 3000 image requested at 400 x 300 gives ratios of 10 and 10. Then
        // 12,000,000 / 100 = 120,000 pixels fits the cap of 240,000, so 10 is returned. Images
        // within both requested sizes keep 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height;
            final int halfWidth = width;

            inSampleSize = Math.round((float) halfHeight / (float) reqHeight);
            int heightRatio = Math.round((float) halfWidth / (float) reqWidth);
            inSampleSize = inSampleSize < heightRatio ? inSampleSize : heightRatio;

            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Raises the factor until the decoded pixel count is at most twice the requested one.
            // A ratio that rounded to 0 (a 100 px width with 400 requested) divides by zero in
            // float, giving infinity, so the loop lifts it to at least 1.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize += 1;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns false when the view's current task already loads an equal key, so no second task
     * starts. Otherwise it cancels any task found, with interruption, and returns true so the
     * caller starts a new load.
     */
    public static boolean cancelPotentialWork(Object data, View imageView, int resId) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Object bitmapKey = bitmapWorkerTask.key;
            if (bitmapKey != null) {
                if (bitmapKey.equals(data)) {
                    return false;
                }
            }
            bitmapWorkerTask.cancel(true);
        }
        return true;
    }

    /**
     * Called on a worker thread by BitmapWorkerTask. Returning null counts as a failed load, which
     * leads to the listener or the placeholder in onPostExecute.
     */
    protected abstract Bitmap decodeImage(Object data);

    /**
     * Reads the descriptor twice: the first pass fills only outWidth and outHeight, which then set
     * the sample factor for the real decode.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /**
     * Returns null for views other than ImageView, for a drawable that is not an AsyncDrawable,
     * and once the weakly held task is gone.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(View imageView) {
        if (imageView != null) {
            if (imageView instanceof ImageView) {
                final Drawable drawable = ((ImageView) imageView).getDrawable();
                if (drawable instanceof AsyncDrawable) {
                    final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                    return asyncDrawable.getTask();
                }
            }
        }
        return null;
    }

    public static ImageMemoryCache getImageCache() {
        return imageCache;
    }

    protected static StickerService getAppSettings() {
        return NotificationHelper.getInstance().getStickerService();
    }

    /**
     * Cross-fades over 100 ms from the view's current drawable, normally the loading placeholder,
     * to the new bitmap.
     */
    private void setImageWithFade(ImageView imageView, Bitmap bitmap) {
        if (fadeEnabled) {
            final TransitionDrawable td = new TransitionDrawable(new Drawable[]{imageView.getDrawable(), new BitmapDrawable(resources, bitmap)});
            td.setCrossFadeEnabled(true);
            imageView.setImageDrawable(td);
            td.startTransition(100);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    public void loadImage(Object data, View imageView, int resId) {
        loadImageWithListener(data, imageView, resId, null);
    }

    /**
     * Any view that is not an ImageView is cast to ReplyImageView, so it must be of that type.
     */
    public void loadImageWithListener(Object data, View imageView, int resId, LoadListener listener) {

        // A null key shows the default bitmap, or resId when no default was loaded, and starts no
        // task.
        if (data == null) {

            if (defaultBitmap != null) {

                if (imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageBitmap(defaultBitmap);
                } else {
                    ((ReplyImageView) imageView).setBitmapToView(defaultBitmap);
                }


            } else {
                if (imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageResource(resId);
                } else {
                    ((ReplyImageView) imageView).setBitmapToView(null);
                }
            }
            return;
        }

        Bitmap bitmap = null;
        // Lookup keys mirror those used when storing in doInBackground. Gallery items use their
        // entry ids, and anything else uses String.valueOf, so two keys with the same text share
        // one entry.
        if (imageCache != null) {
            Logger.info("ssssssssssss", "loadImage mImageCache != null");
            if (data instanceof PhotoEntry) {
                long imgId = ((PhotoEntry) data).imageId;
                bitmap = BitmapCache.INSTANCE.getBitmap(String.valueOf(imgId));
                Logger.info("ssssssssssss", "loadImage data instanceof PhotoEntry ((PhotoEntry)data).imageId == " + imgId);
            } else if (data instanceof VideoEntry) {
                long imgId = ((VideoEntry) data).videoId;
                bitmap = BitmapCache.INSTANCE.getBitmap(String.valueOf(imgId));
            } else {
                bitmap = imageCache.getBitmap(String.valueOf(data));
            }
        }

        if (bitmap != null) {
            if (imageView instanceof ImageView) {
                ((ImageView) imageView).setImageBitmap(bitmap);
            } else {
                ((ReplyImageView) imageView).setBitmapToView(bitmap);
            }

        } else if (cancelPotentialWork(data, imageView, resId)) {
            Logger.info("ssssssssssss", "loadImage bitmap == null");
            // Only an ImageView gets a background load; a ReplyImageView that misses the cache is
            // cleared and left empty.
            if (imageView instanceof ImageView) {
                final BitmapWorkerTask task = new BitmapWorkerTask((ImageView) imageView, resId, listener);
                // The key is set before the drawable is installed, so a repeated call for the same
                // data, checked through cancelPotentialWork, does not start a duplicate task.
                task.key = data;
                // The placeholder shows defaultBitmap while loading. It is also what later lets
                // getBitmapWorkerTask find this task from the view.
                final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, defaultBitmap, task);
                ((ImageView) imageView).setImageDrawable(asyncDrawable);

                task.executeOnExecutor(MainApplication.Companion.getExecutor(), data);
            } else {
                ((ReplyImageView) imageView).setBitmapToView(null);
            }


        }
    }

    public void setFadeEnabled(boolean fadeEnabled) {
        this.fadeEnabled = fadeEnabled;
    }

    /**
     * Hook subclasses can override to change how a failed load's placeholder is shown.
     */
    protected void setPlaceholderResource(ImageView imageView, int resId) {
        imageView.setImageResource(resId);
    }

    /**
     * defaultBitmap comes from DrawableCache and serves both as the loading placeholder and as the
     * image for null keys.
     */
    public void loadDefaultBitmap(int defaultImageResId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        defaultBitmap = DrawableCache.INSTANCE.loadBitmapFor(context, defaultImageResId);
    }

    /**
     * Pausing affects only tasks that have not yet passed the wait in doInBackground; resuming
     * wakes every waiting task.
     */
    public void setPaused(boolean pause) {
        synchronized (pauseLock) {
            paused = pause;
            if (!paused) {
                pauseLock.notifyAll();
            }
        }
    }

    // Placeholder drawable that remembers which task is loading into its view
    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Held weakly, so the placeholder does not keep a finished or cancelled task reachable.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Holds the view, placeholder id and listener weakly, so a pending load does not keep a
     * discarded view alive.
     */
    class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private Object key;
        private final WeakReference<ImageView> imageViewRef;
        private final WeakReference<Integer> resIdRef;
        private final WeakReference<LoadListener> listenerRef;


        public BitmapWorkerTask(ImageView imageView, int resId) {
            imageViewRef = new WeakReference<>(imageView);
            resIdRef = new WeakReference<>(resId);
            listenerRef = null;
        }

        public BitmapWorkerTask(ImageView imageView, int resId, LoadListener loadListener) {
            imageViewRef = new WeakReference<>(imageView);
            resIdRef = new WeakReference<>(resId);
            listenerRef = new WeakReference<>(loadListener);
        }

        /**
         * This accessor and the next two return null or 0 once the view shows another task's
         * drawable. A stale task therefore never touches a view that was reused for another key.
         */
        private LoadListener getListener() {
            if (listenerRef != null && listenerRef.get() != null) {
                LoadListener loadListener = listenerRef.get();
                if (this == getBitmapWorkerTask(imageViewRef.get())) {
                    return loadListener;
                }
            }
            return null;
        }

        private int getResId() {
            if (resIdRef.get() != null) {
                int resId = resIdRef.get();
                if (this == getBitmapWorkerTask(imageViewRef.get())) {
                    return resId;
                }
            }
            return 0;
        }

        private ImageView getImageView() {
            final ImageView imageView = imageViewRef.get();
            if (this == getBitmapWorkerTask(imageView)) {
                return imageView;
            }
            return null;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // key is refreshed from the executed parameter, and its text form becomes the cache
            // key for non-gallery items.
            String data = String.valueOf(key = params[0]);
            Bitmap bitmap = null;

            // A cancel(true) interrupts the wait. The exception is ignored, and the loop then
            // exits because isCancelled is true.
            synchronized (pauseLock) {
                while (paused && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Skips decoding when the task is cancelled or when the view has been collected or
            // taken by another task.
            if (!isCancelled() && getImageView() != null) {
                bitmap = decodeImage(params[0]);
            }

            // The result is stored even if the task was cancelled after decoding, so a later
            // request can still hit the cache.
            if (bitmap != null && imageCache != null && useCache) {
                Logger.info("ssssssssssss", "BitmapWorkerTask bitmap != null && mImageCache != null && mCach");
                Logger.info(TAG, "Bitmap added to cache with key = " + data);
                if (key instanceof PhotoEntry) {
                    long imgId = ((PhotoEntry) key).imageId;
                    BitmapCache.INSTANCE.putBitmap(String.valueOf(imgId), bitmap);
                    Logger.info("ssssssssssss", "BitmapWorkerTask addBitmapToCache imgId  == " + imgId);
                } else if (key instanceof VideoEntry) {
                    long imgId = ((VideoEntry) key).videoId;
                    BitmapCache.INSTANCE.putBitmap(String.valueOf(imgId), bitmap);
                } else {
                    imageCache.addBitmap(data, bitmap);
                }
            } else {
                Logger.info("ssssssssssss", "BitmapWorkerTask bitmap != null && mImageCache != null && mCach else!!!!!!!!!!!!!!!!!!!!");
            }

            return bitmap;
        }


        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected void onCancelled(Bitmap bitmap) {
            super.onCancelled(bitmap);
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Logger.info("ssssssssssss", "onPostExecute");
            // If cancellation is seen here, the result is dropped and the failure path below runs.
            if (isCancelled()) {
                bitmap = null;
            }

            ImageView imageView = getImageView();
            if (bitmap != null && imageView != null) {
                setImageWithFade(imageView, bitmap);
            } else {
                // The listener is reached only when no bitmap is shown, and it receives the key.
                // Without a listener, a non-zero placeholder resource is set instead.
                LoadListener listener = getListener();
                if (listener != null) {
                    listener.onLoaded(key);
                } else {
                    int resId = getResId();
                    if (imageView != null && resId != 0) {
                        if (resIdRef.get() != null) {
                            setPlaceholderResource(imageView, resId);
                        }
                    }
                }
            }
        }
    }


    protected ImageLoader(Context context, boolean useCache) {
        this(context, useCache, true);
    }

    protected ImageLoader(Context context, boolean useCache, boolean useAlphaForIcons) {
        // A null context falls back to the application context.
        if (context == null) {
            context = MainApplication.Companion.getContext();
        }

        resources = context.getResources();
        this.context = context;
        this.useCache = useCache;
    }
}
