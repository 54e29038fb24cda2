/*
 * Static helpers for the app's media files: they decode, scale, rotate, crop and mask bitmaps,
 * re-encode message images, copy, move and unzip files, hand received files to other apps, and
 * format sizes and durations. Loading the class runs its field initializers and static block,
 * which read MainApplication's context and query EGL for the largest texture size, so the context
 * must be set before anything here is touched. The main image paths follow one order: read only
 * the bounds, derive a sample size and a target width and height from maxImageSize or a caller's
 * limit, decode, scale, rotate by the EXIF orientation, then write through saveBitmapToFile into
 * folders named by StoragePaths. The mutable static state is the public maxFileSizeBytes and
 * jpegQuality settings and the extension cache, which getFileExtensionType guards by synchronizing
 * on the class. Most methods near the end forward to these helpers under other names.
 */
package com.zalrebex.zangi.core.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.FileWorkerStatic;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.StoragePaths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import com.zalrebex.elloapp.R;

/**
 * Every member is static and the class keeps no instance state. Static initializers run in textual
 * order: thumbSize first, then the static block, then THUMBNAIL_SIZE and thumbnailSize near the
 * end, which read thumbSize after it is set.
 */
public class FileUtils {
    /**
     * 65 dp converted with the system display density and truncated, e.g. 178 px at density 2.75
     * (178.75). dpToPx calls getResources on the context, so a null context here makes class
     * initialization fail.
     */
    public static final int thumbSize = FileUtils.dpToPx(65, MainApplication.Companion.getContext());
    /**
     * Longest side in pixels for images re-encoded by compressImage, compressImageFile and
     * scaleAndSave, the fallback request size in calculateInSampleSize and the cap in
     * getSampleSize.
     */
    public static final Integer maxImageSize;
    /**
     * Read once while the class loads; queryMaxTextureSize never returns less than 2048.
     * calculateInSampleSize keeps doubling the sample size until the longest decoded side is below
     * this value.
     */
    public static final int maxTextureSize;
    private static final String TAG;
    /**
     * Public and mutable. compressImage and compressImageFile re-encode a file longer than this
     * many bytes even when it needs no scaling or rotation, and a change applies to every later
     * call.
     */
    public static Long maxFileSizeBytes;
    /**
     * Public and mutable JPEG quality used by saveBitmapToFile and the three-argument saveBitmap;
     * PNG output ignores it and uses 100.
     */
    public static Integer jpegQuality;
    /**
     * Cache from the extension string exactly as passed to its type. Only getFileExtensionType
     * reads or writes it, under the class lock, and nothing removes entries, so it grows by one
     * entry per distinct spelling seen.
     */
    private static Map<String, FileExtensionType> extensionTypes;

    static {
        FileUtils.dpToPx(120, MainApplication.Companion.getContext());
        maxImageSize = 1920;
        // Runs during class loading, so the first use of FileUtils on any thread initializes and
        // then terminates the default EGL display before going on.
        maxTextureSize = FileUtils.queryMaxTextureSize();
        TAG = FileUtils.class.getCanonicalName();
        maxFileSizeBytes = 1258291L;
        jpegQuality = 75;
        extensionTypes = new HashMap<String, FileExtensionType>();
    }

    /**
     * Maps the app context's display density to a bucket name: 3 and up xxhdpi, 2 up to 3 xhdpi,
     * 1.5 up to 2 hdpi, anything lower mdpi; e.g. 2.625 gives xhdpi and 0.75 gives mdpi.
     * loadBackgroundBitmap and createDirectories build folder paths from it.
     */
    public static String getDensityBucket() {
        float density = MainApplication.Companion.getContext().getResources().getDisplayMetrics().density;
        if (density >= 3) {
            return "xxhdpi";
        }
        if (density >= 2) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        return "mdpi";
    }

    /**
     * The folder of the backgrounds bucket for this screen, under the temp folder: the density
     * bucket, whose images loadBitmap reads first.
     */
    public static String getBackgroundsBucketDestination() {
        return getDensityBucket();
    }

    /**
     * Reads only the image header through the content resolver, filling outWidth, outHeight and
     * outMimeType without allocating pixels. A URI that can't be opened throws; data that isn't a
     * decodable image leaves the sizes at -1.
     */
    public static BitmapFactory.Options decodeBoundsFromUri(Context context, Uri uri) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        if (stream != null) {
            stream.close();
        }
        return options;
    }

    /**
     * Same header-only read, but from the path part of the URI, so only file URIs give a result;
     * an unreadable file throws nothing and leaves outWidth and outHeight at -1.
     */
    public static BitmapFactory.Options decodeBoundsFromFile(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(uri.getPath()).getAbsolutePath(), options);
        return options;
    }

    /**
     * Finds a background image by name and decodes it, trying three places in order: the name as a
     * file path, the density bucket folder under the temp directory, then the density assets
     * folder. It gives null for an empty name or def, when all three miss, and when anything
     * throws.
     */
    public static Bitmap loadBackgroundBitmap(String fileName, boolean thumbnailFlag) {
        Bitmap bitmap = null;
        // Returns null, without reading anything, whenever hasEnoughStorage reports low free
        // space.
        if (FileUtils.hasEnoughStorage()) {
            return null;
        }
        try {
            if (fileName.length() > 0 && !fileName.equals("def")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // The cache size setting is only logged; it has no effect on decoding.
                int cacheSize = ZangiEngine.getInstance().getMakeTableService().getInt("IMAGE_CACHE_SIZE", 0);
                Logger.info(TAG, "!!!!!cacheSize=" + cacheSize);
                // A sample size of 8 keeps every eighth pixel per side, 1/64 of the pixels: a
                // 1080x1920 image decodes to 135x240.
                options.inSampleSize = thumbnailFlag ? 8 : 1;
                if (new File(fileName).exists()) {
                    bitmap = BitmapFactory.decodeFile(fileName, options);
                }
                if (bitmap == null) {
                    // Built by plain concatenation, so the temp directory path has to end with a
                    // separator for the bucket folder to land inside it.
                    String densityPath = StoragePaths.instance.getTempDir() + FileUtils.getDensityBucket() + "/" + fileName;
                    if (new File(densityPath).exists()) {
                        bitmap = BitmapFactory.decodeFile(densityPath, options);
                    }
                }
                if (bitmap == null) {
                    float density = MainApplication.Companion.getContext().getResources().getDisplayMetrics().density;
                    AssetManager assets = MainApplication.Companion.getContext().getAssets();
                    double d = density;
                    // Same thresholds as getDensityBucket, but the asset folders carry a
                    // backgrounds_ prefix and a trailing slash, e.g. density 3.0 reads from
                    // backgrounds_xxhdpi/. A missing asset throws IOException, which the outer
                    // catch turns into a logged null.
                    String bucket = d >= 3.0 ? "backgrounds_xxhdpi/" : (d >= 2.0 ? "backgrounds_xhdpi/" : (d >= 1.5 ? "backgrounds_hdpi/" : "backgrounds_mdpi/"));
                    try (InputStream in = assets.open(bucket + fileName)) {
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                    }
                }
            }
            return bitmap;
        }
        catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return bitmap;
    }

    public static float getDensity(Context ctx) {
        return ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Like getDensityBucket but with a leading slash and more cases: the DeviceManager check comes
     * first and gives /hdpi, densities from 3 up (4 included) give /xxhdpi, 2 up to 3 /xhdpi, 1.5
     * up to 2 /hdpi, 1 up to 1.5 /mdpi and anything below 1 /ldpi, e.g. 0.75 gives /ldpi.
     */
    public static String getDensityDirSuffix(Context ctx) {
        String suffix = null;
        float density = ctx.getResources().getDisplayMetrics().density;
        suffix = DeviceManager.INSTANCE.isNexus7() == true ? "/hdpi" : (density >= 4 ? "/xxhdpi" : ((density >= 3) ? "/xxhdpi" : (density >= 2 ? "/xhdpi" : (density >= 1.5 ? "/hdpi" : (density >= 1 ? "/mdpi" : "/ldpi")))));
        return suffix;
    }

    /**
     * Returns the raw EXIF orientation code: 1 when the tag is absent, 0 when the file can't be
     * read. It is synchronized on the FileUtils class, so it waits on the same lock as
     * getFileExtensionType.
     */
    public static synchronized int getExifOrientation(String filepath) {
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(filepath);
            orientation = exif.getAttributeInt("Orientation", 1);
        }
        catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }
        return orientation;
    }

    /**
     * Equal sides count as SQUARE; fitIntoFrame and cropRoundedRect switch on this result.
     */
    private static Orientation getOrientation(Bitmap bitmap) {
        return bitmap.getWidth() < bitmap.getHeight() ? Orientation.VERTICAL : (bitmap.getWidth() > bitmap.getHeight() ? Orientation.HORIZONTAL : Orientation.SQUARE);
    }

    /**
     * Gives null rather than an empty list when the path is missing or not a directory. The list
     * is a fixed-size view over the array, so add and remove throw UnsupportedOperationException.
     */
    public static List<File> listFiles(String dirFullPath) {
        File[] arrayOfFile = new File(dirFullPath).listFiles();
        List<File> result = null;
        if (arrayOfFile != null) {
            result = Arrays.asList(arrayOfFile);
        }
        return result;
    }

    /**
     * Chooses the incoming folder by the boolean setting stored under the key AUSTOSAVE_SETTINGS,
     * spelled exactly so: the copy folder when true, the hidden folder when false or unset.
     */
    public static String getAutoSaveDir() {
        return ZangiEngine.getInstance().getMakeTableService().getBoolean("AUSTOSAVE_SETTINGS", false) ? StoragePaths.instance.getIncomingDirCopy() : StoragePaths.instance.getIncomingDirHidden();
    }

    /**
     * Classifies an extension with a cache in front of MimeTypeMap: an audio MIME type gives
     * AUDIO, no MIME type gives UNKNOWN, and any other MIME type is matched against the enum by
     * the upper-cased extension, falling back to UNSUPPORTED_DOCUMENT when no constant has that
     * name. E.g. mp3 maps to audio/mpeg and so to AUDIO; an extension the map doesn't know gives
     * UNKNOWN.
     */
    public static synchronized FileExtensionType getFileExtensionType(String fileExtension) {
        FileExtensionType fileExtensionType = FileExtensionType.UNKNOWN;
        if (fileExtension != null) {
            // An empty extension gives UNKNOWN without being cached.
            if (TextUtils.isEmpty(fileExtension)) {
                fileExtensionType = FileExtensionType.UNKNOWN;
            } else if (extensionTypes.containsKey(fileExtension)) {
                // Keyed by the exact string, so JPG and jpg are looked up and cached separately
                // even though both resolve through the lower-cased MIME lookup.
                fileExtensionType = extensionTypes.get(fileExtension);
            } else {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
                boolean mimeTypeIsAudio = !TextUtils.isEmpty(mimeType) && mimeType.startsWith("audio");
                if (mimeTypeIsAudio) {
                    fileExtensionType = FileExtensionType.AUDIO;
                } else if (TextUtils.isEmpty(mimeType)) {
                    fileExtensionType = FileExtensionType.UNKNOWN;
                } else {
                    try {
                        // valueOf throws IllegalArgumentException when no enum constant has the
                        // upper-cased name; that is logged, classed as UNSUPPORTED_DOCUMENT and
                        // cached like any other result.
                        fileExtensionType = FileExtensionType.valueOf(fileExtension.toUpperCase());
                    } catch (Exception e) {
                        fileExtensionType = FileExtensionType.UNSUPPORTED_DOCUMENT;
                        Logger.error(TAG, e.toString());
                    }
                }
                extensionTypes.put(fileExtension, fileExtensionType);
            }
        } else {
            fileExtensionType = FileExtensionType.UNKNOWN;
            // A null extension is stored under the null key, which HashMap permits.
            extensionTypes.put(fileExtension, fileExtensionType);
        }
        return fileExtensionType;
    }

    /**
     * The path comes from gifPath for the id; null when that file is not on disk or building the
     * path throws.
     */
    public static File getGifFile(String id) {
        try {
            File gifFile = new File(Giphy.Companion.gifPath(id));
            return gifFile.exists() ? gifFile : null;
        }
        catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Same lookup for the saved thumbnail of that GIF id.
     */
    public static File getGifThumbFile(String id) {
        try {
            File gifFile = new File(Giphy.Companion.gifThumbPath(id));
            return gifFile.exists() ? gifFile : null;
        }
        catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Fits a bitmap to a frame in one of two ways. With cropFlag the output is frameWidth wide and
     * as tall as the aspect ratio needs, and the whole image is scaled into it. Without it the
     * output is a frameSize square: non-square images are fitted to frameSize on their longer side
     * and padded by padToSquare, square ones stretched by resizeSquare.
     */
    public static Bitmap fitIntoFrame(Bitmap bmpPicture, int frameWidth, int frameHeight, int backGroundColor, int frameSize, boolean cropFlag) {
        if (bmpPicture == null) {
            return null;
        }
        int bmpWidth = bmpPicture.getWidth();
        int bmpHeight = bmpPicture.getHeight();
        int desWidth = frameWidth;
        int desHeight = 0;
        switch (FileUtils.getOrientation(bmpPicture)) {
            case HORIZONTAL: {
                if (cropFlag) {
                    // Crop height keeps the aspect ratio: 800x400 with frameWidth 300 gives 400 /
                    // (800 / 300) = 150, so the output is 300x150.
                    desHeight = (int)((float)bmpHeight / ((float)bmpWidth / (float)frameWidth));
                    break;
                }
                // Padded height for the longer-side fit: 800x400 with frameSize 200 gives 200 / 2
                // = 100, then padToSquare gets sizes 200x100 with offsetY 100 and builds a 200x200
                // bitmap.
                int scaledHeight = (int)((float)frameSize / ((float)bmpWidth / (float)bmpHeight));
                // The padding color is the top-left pixel unless that pixel is 0 (fully
                // transparent black), in which case backGroundColor is used.
                int color = bmpPicture.getPixel(0, 0) != 0 ? bmpPicture.getPixel(0, 0) : backGroundColor;
                return FileUtils.padToSquare(bmpPicture, color, frameSize, scaledHeight, 0, frameSize - scaledHeight);
            }
            case VERTICAL: {
                if (cropFlag) {
                    // Same ratio as the horizontal case written as a multiplication: 400x800 with
                    // frameWidth 300 gives 800 * 0.375 = 600, so the output is 300x600.
                    desHeight = (int)((float)bmpHeight * ((float)frameWidth / (float)bmpWidth));
                    break;
                }
                // Mirror of the horizontal case: 400x800 with frameSize 200 gives scaledWidth 100
                // and offsetX 100, again a 200x200 result.
                int scaledWidth = (int)((float)frameSize / ((float)bmpHeight / (float)bmpWidth));
                int color = bmpPicture.getPixel(0, 0) != 0 ? bmpPicture.getPixel(0, 0) : backGroundColor;
                return FileUtils.padToSquare(bmpPicture, color, scaledWidth, frameSize, frameSize - scaledWidth, 0);
            }
            case SQUARE: {
                if (cropFlag) {
                    desHeight = frameWidth;
                    break;
                }
                return FileUtils.resizeSquare(bmpPicture, frameSize);
            }
            default: {
                desWidth = 0;
                desHeight = 0;
            }
        }
        // Only crop cases reach this point: the whole source rectangle is scaled into a desWidth
        // by desHeight destination, which is also the output size.
        Rect srcRect = new Rect(0, 0, bmpWidth, bmpHeight);
        Rect destRect = new Rect(0, 0, desWidth, desHeight);
        Bitmap output = Bitmap.createBitmap(desWidth, desHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        RectF rectF = new RectF(destRect);
        paint.setAntiAlias(true);
        // The background is filled first and the destination rectangle painted as a mask; with
        // SRC_IN the bitmap is then drawn only where the canvas already has alpha, so it takes the
        // rectangle's coverage.
        canvas.drawARGB(14, 25, 89, 65);
        paint.setColor(-12434878);
        canvas.drawRect(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmpPicture, srcRect, destRect, paint);
        return output;
    }

    /**
     * Reads one EGL config attribute, the constant queried below, across every config of the
     * default display and keeps the largest value. Any result under 2048, including 0 when no
     * config reports a value, is raised to 2048.
     */
    public static int queryMaxTextureSize() {
        int maxTextureSize = 0;
        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        egl.eglInitialize(dpy, version);
        int[] totalConfigurations = new int[1];
        egl.eglGetConfigs(dpy, null, 0, totalConfigurations);
        // Two-step query: the first eglGetConfigs call with a null array only fills the count,
        // which sizes the array for the second call.
        EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
        egl.eglGetConfigs(dpy, configurationsList, totalConfigurations[0], totalConfigurations);
        int[] textureSize = new int[1];
        for (int i = 0; i < totalConfigurations[0]; ++i) {
            egl.eglGetConfigAttrib(dpy, configurationsList[i], 12332, textureSize);
            if (maxTextureSize >= textureSize[0]) continue;
            maxTextureSize = textureSize[0];
        }
        // Terminates the display initialized above, so the query leaves no EGL connection open.
        egl.eglTerminate(dpy);
        return Math.max(maxTextureSize, 2048);
    }

    /**
     * Returns width and height in pixels of the default display, the height minus
     * getStatusBarHeight, which is 0 when the system has no such dimension.
     */
    public static int[] getScreenSizeWithoutStatusBar(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int[] r = new int[2];
        Point size = new Point();
        display.getSize(size);
        r[0] = size.x;
        r[1] = size.y - FileUtils.getStatusBarHeight();
        return r;
    }

    /**
     * Scales the image so its longer side equals side and the other keeps the ratio: 1200x800 with
     * side 300 gives ratio 4 and a 300x200 result, 600x900 gives ratio 3 and 200x300. Since the
     * target keeps the aspect ratio, the center crop of ThumbnailUtils only removes rounding
     * slack.
     */
    public static Bitmap extractThumbnail(Bitmap origImage, int side, Context ctx) {
        if (origImage == null) {
            return null;
        }
        float width = origImage.getWidth();
        float height = origImage.getHeight();
        float ratio = width > height ? width / (float)side : height / (float)side;
        return ThumbnailUtils.extractThumbnail(origImage, Math.round(width / ratio), Math.round(height / ratio));
    }

    /**
     * Draws the center part of the bitmap that matches the squareSize by resizeSquareSize aspect
     * into an output of that width and height, masked to a rectangle with cornerRadius corners.
     * The side that overflows the target ratio is trimmed equally at both ends.
     */
    public static Bitmap cropToRoundedSquare(Bitmap bitmap, int squareSize, int resizeSquareSize, int cornerRadius) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        double ratiow = (double)squareSize / (double)width;
        double ratioh = (double)resizeSquareSize / (double)height;
        Rect originalRect = new Rect(0, 0, squareSize, resizeSquareSize);
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(squareSize, resizeSquareSize, Bitmap.Config.ARGB_8888);
        }
        catch (Exception e) {
            // createBitmap throws IllegalArgumentException for a width or height of 0 or less;
            // that case is logged and turns into a null result.
            Logger.error(TAG, "CRASH URAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
        }
        if (output == null) {
            return null;
        }
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        int offsetY = 0;
        int offsetX = 0;
        // ratiow > ratioh means the source is relatively taller than the target, so rows are
        // trimmed: 400x800 into 200x200 gives ratios 0.5 and 0.25, offsetY = (800 - 200 / 0.5) / 2
        // = 200 and source rectangle (0, 200, 400, 600). Otherwise columns are trimmed the same
        // way: 800x400 gives (200, 0, 600, 400).
        if (ratiow > ratioh) {
            offsetY = (int)(((double)height - (double)resizeSquareSize / ratiow) / 2);
            height -= offsetY;
        } else {
            offsetX = (int)(((double)width - (double)squareSize / ratioh) / 2);
            width -= offsetX;
        }
        Rect resizeRect = new Rect(offsetX, offsetY, width, height);
        RectF rectF = new RectF(originalRect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-12434878);
        canvas.drawRoundRect(rectF, (float)cornerRadius, (float)cornerRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, resizeRect, originalRect, paint);
        return output;
    }

    /**
     * Picks the output size by the bitmap's shape, then crops and rounds like cropToRoundedSquare
     * with imageOffset as the corner radius: landscape gets maxVerticalSize wide by
     * maxHorizontalSize tall, portrait backgroundSizeVertical by backgroundSizeHorizontal, square
     * maxVerticalSize on both sides. Unlike cropToRoundedSquare, a non-positive size lets
     * createBitmap's exception leave this method.
     */
    public static Bitmap cropRoundedRect(Bitmap bitmap, int maxVerticalSize, int maxHorizontalSize, int backgroundSizeVertical, int backgroundSizeHorizontal, int imageOffset) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int squareSize = 0;
        int resizeSquareSize = 0;
        switch (FileUtils.getOrientation(bitmap)) {
            case HORIZONTAL: {
                squareSize = maxVerticalSize;
                resizeSquareSize = maxHorizontalSize;
                break;
            }
            case VERTICAL: {
                squareSize = backgroundSizeVertical;
                resizeSquareSize = backgroundSizeHorizontal;
                break;
            }
            case SQUARE: {
                squareSize = maxVerticalSize;
                resizeSquareSize = maxVerticalSize;
                break;
            }
            default: {
                squareSize = 0;
                resizeSquareSize = 0;
            }
        }
        double ratiow = (double)squareSize / (double)width;
        double ratioh = (double)resizeSquareSize / (double)height;
        Rect originalRect = new Rect(0, 0, squareSize, resizeSquareSize);
        Bitmap output = Bitmap.createBitmap(squareSize, resizeSquareSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        int offsetY = 0;
        int offsetX = 0;
        // Same trimming rule as cropToRoundedSquare: whichever side overflows the target ratio is
        // cut equally at both ends.
        if (ratiow > ratioh) {
            offsetY = (int)(((double)height - (double)resizeSquareSize / ratiow) / 2);
            height -= offsetY;
        } else {
            offsetX = (int)(((double)width - (double)squareSize / ratioh) / 2);
            width -= offsetX;
        }
        Rect resizeRect = new Rect(offsetX, offsetY, width, height);
        RectF rectF = new RectF(originalRect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-12434878);
        canvas.drawRoundRect(rectF, (float)imageOffset, (float)imageOffset, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, resizeRect, originalRect, paint);
        return output;
    }

    /**
     * Cuts the centered square of the shorter side and rounds its corners: 1000x600 gives offsetX
     * 200, source rectangle (200, 0, 800, 600) and a 600x600 output.
     */
    public static Bitmap makeRoundedSquare(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int squareSize = 0;
        int offsetX = 0;
        int offsetY = 0;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            offsetX = (bitmap.getWidth() - bitmap.getHeight()) / 2;
            width = offsetX + bitmap.getHeight();
            squareSize = bitmap.getHeight();
        } else {
            offsetY = (bitmap.getHeight() - bitmap.getWidth()) / 2;
            height = offsetY + bitmap.getWidth();
            squareSize = bitmap.getWidth();
        }
        output = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect originalRect = new Rect(0, 0, squareSize, squareSize);
        Rect resizeRect = new Rect(offsetX, offsetY, width, height);
        RectF rectF = new RectF(originalRect);
        // Corner radius is 5% of the side by integer division, at least 5: a 600 side gives 30, an
        // 80 side gives 4 and so 5.
        float roundPixels = Float.parseFloat(String.valueOf((double)Math.max(squareSize * 5 / 100, 5)));
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-12434878);
        canvas.drawRoundRect(rectF, roundPixels, roundPixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, resizeRect, originalRect, paint);
        return output;
    }

    /**
     * Joins the lines with no separator, as readLine drops line endings: a file holding a, a
     * newline and b gives ab. A missing or unreadable file gives an empty string and no error.
     */
    public static String readTextFile(String path) {
        File file = new File(path);
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
        }
        catch (IOException iOException) {
        }
        return text.toString();
    }

    /**
     * Returns 800 dp when DeviceManager's tablet check is true and 300 dp otherwise, converted by
     * dpToPx; 0 when the application context is not set yet.
     */
    public static int getAvatarSize() {
        if (MainApplication.Companion.getContext() == null) {
            return 0;
        }
        if (DeviceManager.INSTANCE.isHuaweiTablet()) {
            return FileUtils.dpToPx(800, MainApplication.Companion.getContext());
        }
        return FileUtils.dpToPx(300, MainApplication.Companion.getContext());
    }

    /**
     * Formats with one decimal in the default locale, in base 1024 or, with si, 1000. exp is the
     * floor of the logarithm in that base and picks the prefix: 1536 bytes non-SI gives exp 1,
     * prefix K, 1.5 and the localized kilobyte text; megabytes use the localized megabyte text;
     * larger units end in the prefix and B, e.g. 3,000,000,000 non-SI gives 2.8 GB. Values below
     * one unit print as bytes, e.g. 512 gives 512.0 B.
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < (long)unit) {
            return String.format(Locale.getDefault(), "%.1f", Float.valueOf((float)bytes)) + " B";
        }
        int exp = (int)(Math.log(bytes) / Math.log(unit));
        // The SI table starts with a lowercase k, so SI kilobytes miss the K branch and print as
        // e.g. 1.5 kB, while SI megabytes and up match the same branches as non-SI.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        Double result = Double.valueOf((double)bytes / Math.pow(unit, exp));
        if (pre.equals("K")) {
            String str = MainApplication.Companion.getContext().getResources().getString(R.string.kilobyte_text);
            return String.format(Locale.getDefault(), "%.1f %s", result, str);
        }
        if (pre.equals("M")) {
            String str = MainApplication.Companion.getContext().getResources().getString(R.string.megabait_text);
            return String.format(Locale.getDefault(), "%.1f %s", result, str);
        }
        return String.format(Locale.getDefault(), "%.1f %sB", result, pre);
    }

    /**
     * Minutes and remaining seconds, each padded to two digits: 125000 ms gives 02:05. Hours are
     * not split off, so 3725000 ms gives 62:05.
     */
    public static String formatDuration(long duration) {
        return String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
    }

    public static boolean fileExists(String pathName) {
        return new File(pathName).exists();
    }

    // true when less than 35 MB are free on the data partition
    public static boolean hasEnoughStorage() {
        return FileUtils.getAvailableStorage() < 36700160L;
    }

    /**
     * Stretches the whole bitmap into a square of the given side and masks it to the inscribed
     * circle; a non-square source is distorted rather than cropped. Side 0 means the shorter side:
     * 300x200 gives a 200x200 output with radius 100.
     */
    public static Bitmap toCircle(Bitmap bitmap, int widthAndHeight) {
        if (bitmap == null) {
            return null;
        }
        if (widthAndHeight == 0) {
            widthAndHeight = Math.min(bitmap.getWidth(), bitmap.getHeight());
        }
        int radius = widthAndHeight / 2;
        Bitmap output = Bitmap.createBitmap(widthAndHeight, widthAndHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, widthAndHeight, widthAndHeight);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-12434878);
        canvas.drawCircle((float)radius, (float)radius, (float)radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);
        return output;
    }

    /**
     * Decodes only the header and accepts JPEG and PNG by MIME type. An undecodable file leaves
     * outMimeType null, and the resulting exception is caught and reported as false, as is an
     * empty path.
     */
    public static boolean isImageFile(String imageFilePath) {
        if (StringUtils.isEmpty(imageFilePath)) {
            return false;
        }
        try {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFilePath, bitmapOptions);
            return bitmapOptions.outMimeType.contains("jpeg") || bitmapOptions.outMimeType.contains("png");
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Makes each app folder named by StoragePaths that is missing. The results of mkdir and mkdirs
     * are ignored, so it returns true whether or not a folder could be made, and
     * requestStoragePermission passes that true on.
     */
    private static boolean createDirectories() {
        File image;
        File stickers;
        File incomingDirSimple;
        File incomingDir;
        File temp;
        File zangi = new File(StoragePaths.instance.getZangiDirCopy());
        if (!zangi.exists()) {
            zangi.mkdirs();
        }
        if (!(temp = new File(StoragePaths.instance.getTempDirCopy())).exists()) {
            temp.mkdirs();
        }
        if (!(incomingDir = new File(StoragePaths.instance.getIncomingDirCopy())).exists()) {
            incomingDir.mkdirs();
        }
        if (!(incomingDirSimple = new File(StoragePaths.instance.getIncomingDirHidden())).exists()) {
            incomingDirSimple.mkdirs();
        }
        if (!(stickers = new File(StoragePaths.instance.getStickersDir())).exists()) {
            stickers.mkdirs();
        }
        File record = new File(StoragePaths.instance.getRecordDir());
        if (!record.exists()) {
            record.mkdirs();
        }
        File link = new File(StoragePaths.instance.getLinkImageDir());
        if (!link.exists()) {
            link.mkdirs();
        }
        File profile = new File(StoragePaths.instance.getProfileImageDir());
        if (!profile.exists()) {
            profile.mkdirs();
        }
        // From here mkdir creates only the last path level, so each of these needs its parent
        // folder to exist already.
        if (!(image = new File(StoragePaths.instance.getImagesDir())).exists()) {
            image.mkdir();
        }
        if (!(temp = new File(StoragePaths.instance.getTempDir())).exists()) {
            temp.mkdir();
        }
        File thumb = new File(StoragePaths.instance.getCustomThumbDir());
        if (!thumb.exists()) {
            thumb.mkdir();
        }
        File sticks = new File(StoragePaths.instance.getStickDir());
        if (!sticks.exists()) {
            sticks.mkdir();
        }
        File thumbBack = new File(StoragePaths.instance.getThumbBackgroundsDir());
        if (!thumbBack.exists()) {
            thumbBack.mkdir();
        }
        File group = new File(StoragePaths.instance.getGroupChatDir());
        if (!group.exists()) {
            group.mkdir();
        }
        File backDir = new File(StoragePaths.backgroundsDir + FileUtils.getDensityBucket());
        if (!backDir.exists()) {
            backDir.mkdir();
        }
        return true;
    }

    /**
     * Extracts every entry of the archive below destinationFolder, creating folders for directory
     * entries and overwriting existing files. It returns false on the first IOException, including
     * an entry resolveZipEntry rejects, and entries written before that stay on disk. Parents of
     * file entries are not created here, so directory entries have to come before their files in
     * the archive.
     */
    public static boolean unzip(String archive, String destinationFolder) {
        try (FileInputStream _zipFile = new FileInputStream(archive);
             ZipInputStream _zipInputStream = new ZipInputStream(new BufferedInputStream(_zipFile))) {
            byte[] buffer = new byte[1024];
            ZipEntry zipEntry = null;
            while ((zipEntry = _zipInputStream.getNextEntry()) != null) {
                String _entryFileName = zipEntry.getName();
                File entryFile = FileUtils.resolveZipEntry(destinationFolder, _entryFileName);
                if (zipEntry.isDirectory()) {
                    File fmd = entryFile;
                    fmd.mkdirs();
                    continue;
                }
                try (FileOutputStream fileoutputstream = new FileOutputStream(entryFile)) {
                    int n;
                    while ((n = _zipInputStream.read(buffer)) != -1) {
                        fileoutputstream.write(buffer, 0, n);
                    }
                    fileoutputstream.close();
                }
                // Closes the current entry so the next getNextEntry starts at the following one.
                _zipInputStream.closeEntry();
            }
            _zipInputStream.close();
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Canonicalizes the entry's path and throws for any that falls outside the folder. Appending x
     * and taking the parent gives the canonical folder itself when destinationFolder ends with a
     * separator: with /data/out/, entry img/a.png resolves to /data/out/img/a.png and passes,
     * while ../b.txt resolves to /data/b.txt and throws. Both paths are built by concatenation, so
     * without the trailing separator /data/out plus a.png gives /data/outa.png, checked against
     * /data.
     */
    private static File resolveZipEntry(String destinationFolder, String entryName) throws IOException {
        File baseDir = new File(destinationFolder + "x").getCanonicalFile().getParentFile();
        File target = new File(destinationFolder + entryName).getCanonicalFile();
        String basePath = baseDir == null ? "" : baseDir.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!target.getPath().equals(basePath) && !target.getPath().startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the destination folder: " + entryName);
        }
        return target;
    }

    /**
     * Opens a file in another app with an ACTION_VIEW intent typed by the extension's MIME type;
     * on API 24 and up the file goes through FileProvider, below that as a file URI. If no app
     * accepts the typed intent it retries as text/plain through a chooser, and any other failure
     * shows the cannot-open toast. A null activity returns at once.
     */
    public static void openFile(String fileName, String originalName, Activity activity) {
        if (activity == null) {
            return;
        }
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        String fullName = fileName;
        // originalName is appended as an extension unless fileName already ends with it: a path
        // ending in report with pdf opens report.pdf, while report.pdf stays as it is.
        if (!TextUtils.isEmpty(originalName) && !TextUtils.isEmpty(fileName) && !fileName.endsWith(originalName)) {
            fullName = fileName + "." + originalName;
        }
        File fromFile = new File(fullName);
        String type = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(fromFile).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
        // An extension MimeTypeMap doesn't know, or no extension at all, is opened as text/plain.
        if (type.equalsIgnoreCase("") || mimeType == null) {
            mimeType = "text/plain";
        }
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Uri output = null;
        try {
            // The file URI stays null when the file is missing; only the branch below API 24 uses
            // it.
            if (fromFile.exists()) {
                output = Uri.fromFile(fromFile);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            newIntent.setFlags(1);
            if (Build.VERSION.SDK_INT >= 24) {
                // FileProvider.getUriForFile throws IllegalArgumentException when the path is
                // outside the folders configured for that authority; the outer catch turns that
                // into the toast.
                newIntent.setDataAndType(FileProvider.getUriForFile(activity, "com.zalrebex.elloapp.provider", fromFile), mimeType == null ? "text/plain" : mimeType);
            } else {
                newIntent.setDataAndType(output, mimeType == null ? "text/plain" : mimeType);
            }
            try {
                activity.startActivityForResult(newIntent, 500);
            } catch (Exception e) {
                // No activity handled the typed intent, so the same file is offered as text/plain
                // through a chooser.
                if (Build.VERSION.SDK_INT >= 24) {
                    newIntent.setDataAndType(FileProvider.getUriForFile(activity, "com.zalrebex.elloapp.provider", fromFile), "text/plain");
                } else {
                    newIntent.setDataAndType(output, "text/plain");
                }
                Intent chooser = Intent.createChooser(newIntent, activity.getApplicationContext().getString(R.string.choose_an_application));
                activity.startActivity(chooser);
            }
        }
        catch (Exception e) {
            if (activity == null) {
                return;
            }
            Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.can_not_open_file), 0).show();
        }
    }

    /**
     * Returns a power of two. Non-positive requested sizes fall back to maxImageSize. While both
     * halved sides divided by the current size still reach the request, it doubles: 8000x6000
     * against 1920 gives 2, 4000x3000 gives 1. A second loop doubles until the longest side is
     * below maxTextureSize: a 4000 side with a 2048 limit gives 2.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        reqWidth = reqWidth > 0 ? reqWidth : maxImageSize;
        reqHeight = reqHeight > 0 ? reqHeight : maxImageSize;
        int inSampleSize = 1;
        int maxSide = Math.max(width, height);
        if (Math.min(reqWidth, reqHeight) > 0 && (height > reqHeight || width > reqWidth)) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        // keep the decoded image below the GPU texture limit
        while (maxSide / inSampleSize >= maxTextureSize) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Opens the file named by info from the incoming copy folder, with its type as the extension:
     * name report and type pdf open report.pdf in that folder. Nothing happens when the activity,
     * info or its type is null.
     */
    public static void openFileInfo(String path, ZangiFileInfo info, Activity activity) {
        if (activity == null) {
            return;
        }
        if (info != null && info.getFileType() != null) {
            FileUtils.openFile(StoragePaths.instance.getIncomingDirCopy() + info.getFileName(), info.getFileType(), activity);
        }
    }

    /**
     * Creates the bin folder with its parents when missing; initialize calls it before
     * createDirectories.
     */
    public static void ensureCacheDir() {
        File cache = new File(StoragePaths.instance.getBinDir());
        if (!cache.exists()) {
            cache.mkdirs();
        }
    }

    /**
     * Maps the EXIF orientation codes for plain rotation, 6, 3 and 8, to 90, 180 and 270 degree
     * clockwise turns drawn into a new bitmap. Every other code, including the mirrored ones, 0
     * and 1, returns the same bitmap object, so callers can't count on a copy.
     */
    public static Bitmap rotateBitmap(Bitmap src, int orientation) {
        Matrix matrix = new Matrix();
        boolean shouldRotate = true;
        if (orientation == 6) {
            matrix.postRotate(90.0f);
        } else if (orientation == 3) {
            matrix.postRotate(180.0f);
        } else if (orientation == 8) {
            matrix.postRotate(270.0f);
        } else {
            shouldRotate = false;
        }
        if (shouldRotate) {
            return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        }
        return src;
    }

    /**
     * Compares the room the heap can still grow by, maxMemory minus totalMemory, with four bytes
     * per pixel of the full-size bounds: a 4000x3000 image needs 48,000,000 bytes. The estimate
     * uses the unsampled size.
     */
    public static boolean hasMemoryFor(BitmapFactory.Options opts) {
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.maxMemory() - runtime.totalMemory();
        long requiredMemory = (long)opts.outHeight * opts.outWidth * 4L;
        return totalMemory > requiredMemory;
    }

    /**
     * Copies a received media file from the hidden incoming folder to the copy folder in
     * doInBackground on MainApplication's executor and points the message at the copy.
     * onPostExecute, on the main thread, then posts SAVE_FILE with the message and asks the media
     * scanner to index its path, posting UPDATE_GALLERY when the scan completes. Messages whose
     * path is not in the hidden folder, or whose file is missing, skip the copy but still get both
     * notifications and a scan.
     */
    public static void saveToGallery(final ZangiMessage msg) {
        new AsyncTask<Void, Void, ZangiMessage>(){

            @Override
            protected ZangiMessage doInBackground(Void ... params) {
                String copyFilePath;
                String path = msg.getFilePath();
                if (path.contains(StoragePaths.instance.getIncomingDirHidden()) && new File(msg.getFilePath()).exists()) {
                    String ext = msg.getExt();
                    if (TextUtils.isEmpty(ext)) {
                        ext = msg.isVideoMessage() ? ".mp4" : ".jpg";
                    }
                    // The bytes read come from the hidden folder plus message id plus extension,
                    // not from the stored path itself; with no extension, .mp4 is assumed for
                    // video messages and .jpg otherwise.
                    File initialFile = new File(StoragePaths.instance.getIncomingDirHidden() + msg.getMsgId() + ext);
                    byte[] b = new byte[(int)initialFile.length()];
                    try {
                        BufferedInputStream fis = new BufferedInputStream(new FileInputStream(initialFile));
                        try {
                            fis.read(b, 0, b.length);
                        }
                        finally {
                            fis.close();
                        }
                    }
                    catch (IOException e) {
                        Logger.error(TAG, e.getMessage());
                        return msg;
                    }
                    copyFilePath = StoragePaths.instance.getIncomingDirCopy() + msg.getMsgId() + ext;
                    try {
                        BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(copyFilePath));
                        try {
                            fos.write(b);
                        }
                        finally {
                            fos.close();
                        }
                        // The path switches to the copy only after the write succeeds; a failed
                        // read returns the message unchanged.
                        msg.setFilePath(copyFilePath);
                    }
                    catch (IOException e) {
                        Logger.error(TAG, e.getMessage());
                    }
                }
                return msg;
            }

            @Override
            protected void onPostExecute(ZangiMessage result) {
                ZangiMessage savedMessage = result;
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.SAVE_FILE, savedMessage);
                MediaScannerConnection.scanFile(MainApplication.Companion.getContext(), new String[]{result.getFilePath()}, null, new MediaScannerConnection.OnScanCompletedListener(){

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent intent = new Intent();
                        intent.putExtra("savefile", true);
                        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.UPDATE_GALLERY, intent);
                    }
                });
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor(), new Void[0]);
    }

    /**
     * Hands a permission request to PermissionUtils with a callback that creates the folders when
     * all permissions are granted, then calls createDirectories itself and returns its result.
     * createDirectories returns true in every case, so this method does too.
     */
    public static boolean requestStoragePermission() {
        PermissionUtils.requestPermissions(ZangiEngine.getInstance().getCurrentActivity(), 1007, true, new PermissionUtils.PermissionCallback(){

            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> permissionsRequested, boolean allGranted) {
                if (allGranted) {
                    FileUtils.createDirectories();
                }
            }
        });
        return FileUtils.createDirectories();
    }

    /**
     * Decodes an image at most maxSize on its longer side, EXIF-rotated; a non-positive maxSize
     * asks the settings service, passing maxImageSize. The sample size is the ceiling of the
     * overshoot, which BitmapFactory rounds down to a power of two: 4000x3000 at 600 gives 7,
     * decoded as 4 to 1000x750, then scaled to 600x450. Returns null without an application
     * context or when hasMemoryFor refuses.
     */
    public static Bitmap decodeScaledBitmap(String path, int maxSize) throws IOException {
        Uri file = Uri.fromFile(new File(path));
        if (maxSize <= 0) {
            maxSize = ZangiEngine.getInstance().getMakeTableService().getMaxImageSize(maxImageSize);
        }
        Context context = MainApplication.Companion.getContext();
        Bitmap finalBitmap = null;
        if (context != null) {
            BitmapFactory.Options opts = FileUtils.decodeBoundsFromFile(file);
            float promoteScale = Math.max((float)opts.outWidth / (float)maxSize, (float)opts.outHeight / (float)maxSize);
            int sampleSize = (int)Math.ceil(promoteScale);
            int orientation = FileUtils.getExifOrientation(path);
            int newWidth = 0;
            int newHeight = 0;
            boolean scale = false;
            if (sampleSize > 1) {
                if (opts.outHeight > opts.outWidth) {
                    newHeight = maxSize;
                    newWidth = (int)((float)maxSize * (float)opts.outWidth / (float)opts.outHeight);
                    scale = true;
                } else {
                    newWidth = maxSize;
                    newHeight = (int)((float)maxSize * (float)opts.outHeight / (float)opts.outWidth);
                    scale = true;
                }
            }
            // Codes 3 to 8 count as rotated; rotateBitmap then turns only 3, 6 and 8 and returns
            // the mirrored codes' bitmap as it is.
            boolean rotate = orientation > 2;
            BitmapFactory.Options finalOpts = new BitmapFactory.Options();
            finalOpts.inSampleSize = sampleSize;
            if (FileUtils.hasMemoryFor(opts)) {
                try {
                    InputStream in = context.getContentResolver().openInputStream(file);
                    finalBitmap = BitmapFactory.decodeStream(in, null, finalOpts);
                    if (in != null) {
                        in.close();
                    }
                }
                catch (Exception ex) {
                    // If the sampled stream decode throws, the file is decoded at full size with
                    // no sample size, then scaled like the sampled result.
                    finalBitmap = BitmapFactory.decodeFile(file.getPath());
                }
                if (finalBitmap != null) {
                    if (scale) {
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(finalBitmap, newWidth, newHeight, true);
                        finalBitmap = scaledBitmap;
                    }
                    if (rotate) {
                        Bitmap bitmap = FileUtils.rotateBitmap(finalBitmap, orientation);
                        finalBitmap = bitmap;
                    }
                }
            }
        }
        return finalBitmap;
    }

    /**
     * Produces the message image in the temp copy folder under compress followed by filetoSave and
     * returns that path. It decodes the image, sets the message's aspect ratio from it and saves
     * the message to the database; then it re-encodes when the image is scaled, rotated or larger
     * than maxFileSizeBytes, and otherwise copies the original bytes to the same path.
     */
    public static String compressImageFile(Context context, ZangiMessage message, String filetoSave, String path) throws IOException {
        InputStream stream;
        File currentFile = new File(path);
        Uri file = Uri.fromFile(currentFile);
        float promoteScale = 1.0f;
        BitmapFactory.Options opts = null;
        try {
            opts = FileUtils.decodeBoundsFromUri(context, file);
            promoteScale = Math.max((float)opts.outWidth / (float)maxImageSize.intValue(), (float)opts.outHeight / (float)maxImageSize.intValue());
        }
        catch (Exception ex) {
            // Unreadable bounds fall back to empty options, leaving promoteScale at 1 and so no
            // sampling and no scaling.
            opts = new BitmapFactory.Options();
        }
        // Example: 4032x3024 gives 2.1 and sampleSize 3, which BitmapFactory rounds down to 2 for
        // a 2016x1512 decode; the scale step then gives 1920x1440.
        int sampleSize = (int)Math.ceil(promoteScale);
        int orientation = FileUtils.getExifOrientation(path);
        int newWidth = 0;
        int newHeight = 0;
        boolean scale = false;
        if (sampleSize > 1) {
            if (opts.outHeight > opts.outWidth) {
                newHeight = maxImageSize;
                newWidth = (int)((float)maxImageSize.intValue() * (float)opts.outWidth / (float)opts.outHeight);
                scale = true;
            } else {
                newWidth = maxImageSize;
                newHeight = (int)((float)maxImageSize.intValue() * (float)opts.outHeight / (float)opts.outWidth);
                scale = true;
            }
        }
        boolean rotate = orientation > 2;
        // Any one of the three conditions triggers re-encoding; an upright 1600x1200 image with
        // orientation 1 and a file within the byte limit takes the raw-copy path.
        boolean shouldCompress = scale || rotate || currentFile.length() > maxFileSizeBytes;
        Bitmap finalBitmap = null;
        if (file != null) {
            try {
                stream = context.getContentResolver().openInputStream(file);
                BitmapFactory.Options finalOpts = new BitmapFactory.Options();
                finalOpts.inSampleSize = sampleSize;
                finalBitmap = BitmapFactory.decodeStream(stream, null, finalOpts);
                stream.close();
            }
            catch (Exception e) {
            }
        }
        int aspectRatio = FileUtils.getAspectRatioType(finalBitmap);
        if (aspectRatio != -1) {
            message.setAspectRatio(aspectRatio);
        }
        // The database update happens before any file is written and whether or not decoding
        // worked.
        ZangiEngine.getInstance().getDbService().updateMessage(message);
        if (shouldCompress && finalBitmap != null) {
            if (scale) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(finalBitmap, newWidth, newHeight, true);
                finalBitmap = scaledBitmap;
            }
            Bitmap rotated = rotate ? FileUtils.rotateBitmap(finalBitmap, orientation) : finalBitmap;
            return FileUtils.saveCompressed(rotated, filetoSave, true);
        }
        // Raw copy, also reached when decoding failed; the output name matches the re-encoded
        // case, so callers get one path either way.
        stream = new FileInputStream(path);
        String outputPath = StoragePaths.instance.getTempDirCopy() + "compress" + filetoSave;
        FileOutputStream fos = new FileOutputStream(outputPath);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = stream.read(buffer)) > 0) {
            fos.write(buffer, 0, length);
        }
        stream.close();
        fos.close();
        return outputPath;
    }

    /**
     * compressImage on the message's own file path; the result tells whether the image was
     * re-encoded (true) or copied raw (false).
     */
    public static Boolean compressAndStore(Context context, ZangiMessage message, String filetoSave) throws IOException {
        return FileUtils.compressImage(context, message, filetoSave, message.getFilePath());
    }

    /**
     * Builds a small JPEG preview from the message's thumbnail, or from its file when no thumbnail
     * exists, stores the bytes on the message and returns them Base64-encoded. Null when neither
     * file exists, when the first decode gives nothing, or on any exception.
     */
    public static String getThumbBase64(ZangiMessage messageInfo) {
        String path;
        File check = new File(messageInfo.getThumbPath());
        if (!check.exists() && !(check = new File(messageInfo.getFilePath())).exists()) {
            return null;
        }
        path = check.getPath();
        int maxSize = 600;
        ByteArrayOutputStream compressedStream = null;
        int counter = 0;
        String base64string = null;
        byte[] b = null;
        try {
            // shrink the image until its Base64 form is at most about 30000 characters
            do {
                Bitmap finalBitmap = FileUtils.decodeScaledBitmap(path, maxSize);
                if (finalBitmap == null) {
                    break;
                }
                compressedStream = new ByteArrayOutputStream();
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 70, compressedStream);
                Logger.info(TAG, "BASE64 loop " + counter + " currsize " + maxSize + " currByteSize " + compressedStream.size());
                // Passes decode at 600, 500, 400, 300 and 200 pixels and stop at the first that
                // fits or after the 200 pass. The size check divides the byte count by 3 as an int
                // before multiplying by 4: 24,000 bytes gives 32,000 and another pass, 22,000
                // bytes gives 29,332 and stops.
                maxSize -= 100;
            } while (++counter <= 5 && maxSize >= 200 && Math.ceil(compressedStream.size() / 3) * 4.0 > 30000.0);
            if (compressedStream != null) {
                b = compressedStream.toByteArray();
                base64string = Base64.encodeToString(b, 0);
                messageInfo.setByteData(b);
                Logger.info(TAG, "BASE64 final byte count " + base64string.length());
            }
            return base64string;
        }
        catch (Exception e) {
            Logger.error(TAG, "!!!!!!!!!!!!!!!!! UNABLE TO FIND file BITMAP TO MAKE INFO BLOB");
            return null;
        }
    }

    /**
     * Same steps as compressImageFile, but writes to the temp copy folder under filename itself
     * and reports the outcome: true after re-encoding through saveCompressedTo, false after
     * copying the original bytes. Failures reading the bounds or opening the image are not caught
     * and reach the caller as IOException.
     */
    public static Boolean compressImage(Context context, ZangiMessage message, String filename, String path) throws IOException {
        InputStream stream;
        Uri file = Uri.fromFile(new File(path));
        BitmapFactory.Options opts = FileUtils.decodeBoundsFromUri(context, file);
        float promoteScale = Math.max((float)opts.outWidth / (float)maxImageSize.intValue(), (float)opts.outHeight / (float)maxImageSize.intValue());
        int sampleSize = (int)Math.ceil(promoteScale);
        int orientation = FileUtils.getExifOrientation(path);
        int newWidth = 0;
        int newHeight = 0;
        boolean scale = false;
        if (sampleSize > 1) {
            if (opts.outHeight > opts.outWidth) {
                newHeight = maxImageSize;
                newWidth = (int)((float)maxImageSize.intValue() * (float)opts.outWidth / (float)opts.outHeight);
                scale = true;
            } else {
                newWidth = maxImageSize;
                newHeight = (int)((float)maxImageSize.intValue() * (float)opts.outHeight / (float)opts.outWidth);
                scale = true;
            }
        }
        boolean rotate = orientation > 2;
        boolean shouldCompress = scale || rotate || new File(path).length() > maxFileSizeBytes;
        Bitmap finalBitmap = null;
        if (file != null) {
            stream = context.getContentResolver().openInputStream(file);
            BitmapFactory.Options finalOpts = new BitmapFactory.Options();
            finalOpts.inSampleSize = sampleSize;
            finalBitmap = BitmapFactory.decodeStream(stream, null, finalOpts);
            stream.close();
        }
        int aspectRatio = FileUtils.getAspectRatioType(finalBitmap);
        if (aspectRatio != -1) {
            message.setAspectRatio(aspectRatio);
        }
        ZangiEngine.getInstance().getDbService().updateMessage(message);
        if (shouldCompress && finalBitmap != null) {
            if (scale) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(finalBitmap, newWidth, newHeight, true);
                finalBitmap = scaledBitmap;
            }
            Bitmap rotated = rotate ? FileUtils.rotateBitmap(finalBitmap, orientation) : finalBitmap;
            FileUtils.saveCompressedTo(rotated, filename, true);
            return true;
        }
        stream = new FileInputStream(path);
        String outputPath = StoragePaths.instance.getTempDirCopy() + filename;
        FileOutputStream fos = new FileOutputStream(outputPath);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = stream.read(buffer)) > 0) {
            fos.write(buffer, 0, length);
        }
        stream.close();
        fos.close();
        return false;
    }

    /**
     * Moves the pixels through a memory-mapped temp file: it maps rowBytes times height bytes,
     * e.g. 3,200,000 for a 1000x800 ARGB_8888 image, copies the pixels out, recycles the input,
     * then copies them into a new bitmap of the same size and config. On success the input is
     * recycled and only the returned bitmap is usable. The temp file has one fixed name, so calls
     * must not overlap.
     */
    public static Bitmap bitmapThroughFile(Bitmap bitmap) {
        try {
            File f = new File(StoragePaths.instance.getTempDirCopy() + File.separator + "temp.tmp");
            RandomAccessFile file = new RandomAccessFile(f, "rw");
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            Bitmap.Config c = bitmap.getConfig();
            FileChannel fc = file.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_WRITE, 0L, (long)(bitmap.getRowBytes() * h));
            bitmap.copyPixelsToBuffer(bb);
            bitmap.recycle();
            System.gc();
            bitmap = Bitmap.createBitmap(w, h, c);
            ((Buffer)bb).position(0);
            // copyPixelsToBuffer advanced the buffer's position, so it has to be back at 0 for the
            // pixels to be read from the start.
            bitmap.copyPixelsFromBuffer(bb);
            fc.close();
            file.close();
            f.delete();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Decodes the image, scales it to fit maxImageSize and applies the EXIF rotation like
     * compressImage, but always re-encodes and writes straight to filetoSave through
     * saveBitmapToFile, which picks PNG or JPEG from that name and recycles the bitmap. Returns
     * false when decoding gives no bitmap; unreadable bounds throw.
     */
    public static Boolean scaleAndSave(Context context, String path, String filetoSave) throws IOException {
        int newWidth;
        int newHeight;
        InputStream stream;
        File currentFile = new File(path);
        Uri file = Uri.fromFile(currentFile);
        BitmapFactory.Options opts = FileUtils.decodeBoundsFromUri(context, file);
        float promoteScale = Math.max((float)opts.outWidth / (float)maxImageSize.intValue(), (float)opts.outHeight / (float)maxImageSize.intValue());
        int sampleSize = (int)Math.ceil(promoteScale);
        int orientation = FileUtils.getExifOrientation(path);
        newWidth = 0;
        newHeight = 0;
        boolean scale = false;
        if (sampleSize > 1) {
            if (opts.outHeight > opts.outWidth) {
                newHeight = maxImageSize;
                newWidth = (int)((float)maxImageSize.intValue() * (float)opts.outWidth / (float)opts.outHeight);
                scale = true;
            } else {
                newWidth = maxImageSize;
                newHeight = (int)((float)maxImageSize.intValue() * (float)opts.outHeight / (float)opts.outWidth);
                scale = true;
            }
        }
        boolean rotate = orientation > 2;
        Bitmap tempBitmap = null;
        boolean shouldCompress = currentFile.length() < maxFileSizeBytes;
        if (file != null) {
            stream = context.getContentResolver().openInputStream(file);
            BitmapFactory.Options finalOpts = new BitmapFactory.Options();
            finalOpts.inSampleSize = sampleSize;
            tempBitmap = BitmapFactory.decodeStream(stream, null, finalOpts);
            stream.close();
        }
        if (tempBitmap == null) return false;
        if (scale) {
            tempBitmap = Bitmap.createScaledBitmap(tempBitmap, newWidth, newHeight, true);
        }
        tempBitmap = rotate ? FileUtils.rotateBitmap(tempBitmap, orientation) : tempBitmap;
        FileUtils.saveBitmapToFile(filetoSave, tempBitmap, true);
        return true;
    }

    /**
     * Replaces Arabic-Indic digits U+0660 to U+0669 and Extended Arabic-Indic digits U+06F0 to
     * U+06F9 with ASCII digits by offset: U+0663 (1635) minus 1584 is 51, the character 3; U+06F5
     * (1781) minus 1728 is 53, the character 5. Every other character is copied unchanged.
     */
    public static String convertArabicDigits(String s) {
        char[] out = new char[s.length()];
        for (int i = 0; i < s.length(); ++i) {
            char ch = s.charAt(i);
            if (ch >= '\u0660' && ch <= '\u0669') {
                ch = (char)(ch - 1584);
            } else if (ch >= '\u06f0' && ch <= '\u06f9') {
                ch = (char)(ch - 1728);
            }
            out[i] = ch;
        }
        return new String(out);
    }

    /**
     * Decodes with calculateInSampleSize and scales to maxSize only when both sides exceed it:
     * 4000x3000 at 1920 samples at 1 (texture limit permitting) and scales to 1920x1440, while
     * 4000x1000 stays 4000x1000 because its height is within the limit. EXIF rotation follows.
     * Returns null when hasMemoryFor refuses or decoding fails; an unopenable file throws.
     */
    public static Bitmap decodeSampled(String path, int maxSize) throws IOException {
        Uri file = Uri.fromFile(new File(path));
        if (maxSize <= 0) {
            maxSize = ZangiEngine.getInstance().getMakeTableService().getMaxImageSize(maxImageSize);
        }
        BitmapFactory.Options opts = FileUtils.decodeBoundsFromUri(MainApplication.Companion.getContext(), file);
        int sampleSize = FileUtils.calculateInSampleSize(opts.outWidth, opts.outHeight, maxSize, maxSize);
        int orientation = FileUtils.getExifOrientation(path);
        int newWidth = 0;
        int newHeight = 0;
        boolean scale = false;
        if (opts.outWidth > maxSize && opts.outHeight > maxSize) {
            if (opts.outHeight > opts.outWidth) {
                newHeight = maxSize;
                newWidth = (int)((float)maxSize * (float)opts.outWidth / (float)opts.outHeight);
                scale = true;
            } else {
                newWidth = maxSize;
                newHeight = (int)((float)maxSize * (float)opts.outHeight / (float)opts.outWidth);
                scale = true;
            }
        }
        boolean rotate = orientation > 2;
        BitmapFactory.Options finalOpts = new BitmapFactory.Options();
        finalOpts.inSampleSize = sampleSize;
        Bitmap finalBitmap = null;
        if (FileUtils.hasMemoryFor(opts)) {
            InputStream in = MainApplication.Companion.getContext().getContentResolver().openInputStream(file);
            finalBitmap = BitmapFactory.decodeStream(in, null, finalOpts);
            if (in != null) {
                in.close();
            }
            if (finalBitmap != null) {
                if (scale) {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(finalBitmap, newWidth, newHeight, true);
                    finalBitmap = scaledBitmap;
                }
                if (rotate) {
                    finalBitmap = FileUtils.rotateBitmap(finalBitmap, orientation);
                }
            }
        }
        return finalBitmap;
    }

    /**
     * Draws the bitmap through a color matrix with saturation 0 into a new ARGB_8888 bitmap of the
     * same size; the input is left untouched.
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        if (bmpOriginal == null) {
            return null;
        }
        int width = bmpOriginal.getWidth();
        int height = bmpOriginal.getHeight();
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0.0f);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(bmpOriginal, 0.0f, 0.0f, paint);
        return bmpGrayscale;
    }

    /**
     * Decodes with the same ceiling sample size as decodeScaledBitmap but no extra scaling or
     * rotation: 4000x3000 at 1920 uses 3, rounded down by the decoder to 2, giving 2000x1500. It
     * decodes only when the system reports more than 10485760 bytes available beyond four bytes
     * per full-size pixel, and gives null otherwise.
     */
    public static Bitmap decodeWithMemoryCheck(String path, int maxSize) throws IOException {
        Uri file = Uri.fromFile(new File(path));
        if (maxSize <= 0) {
            maxSize = ZangiEngine.getInstance().getMakeTableService().getMaxImageSize(maxImageSize);
        }
        Context context = MainApplication.Companion.getContext();
        BitmapFactory.Options opts = FileUtils.decodeBoundsFromFile(file);
        float promoteScale = Math.max((float)opts.outWidth / (float)maxSize, (float)opts.outHeight / (float)maxSize);
        int sampleSize = (int)Math.ceil(promoteScale);
        int newWidth = 0;
        int newHeight = 0;
        if (sampleSize > 1) {
            if (opts.outHeight > opts.outWidth) {
                newHeight = maxSize;
                newWidth = (int)((float)maxSize * (float)opts.outWidth / (float)opts.outHeight);
            } else {
                newWidth = maxSize;
                newHeight = (int)((float)maxSize * (float)opts.outHeight / (float)opts.outWidth);
            }
        }
        BitmapFactory.Options finalOpts = new BitmapFactory.Options();
        finalOpts.inSampleSize = sampleSize;
        finalOpts.outWidth = newWidth;
        finalOpts.outHeight = newHeight;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        Bitmap finalBitmap = null;
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            if (memoryInfo.availMem - (long)opts.outHeight * opts.outWidth * 4L > 10485760L) {
                finalBitmap = BitmapFactory.decodeFile(path, finalOpts);
            }
        }
        return finalBitmap;
    }

    /**
     * Moves the tree under sourceDir: each file is copied, then deleted once the copy succeeds,
     * and subfolders are recreated and recursed into. A file that fails to copy is logged and left
     * in place; the emptied source folders are kept.
     */
    public static void copyFilesRecursive(File sourceDir, String destDir) {
        if (!sourceDir.exists()) {
            return;
        }
        String[] entries = sourceDir.list();
        if (entries != null) {
            for (String aItem : entries) {
                File aD = new File(sourceDir, aItem);
                // d[1] is the part of the path after the first occurrence of the marker string, so
                // subfolder targets are that tail appended to the copy root, not to destDir; the
                // path must contain the marker.
                String[] d = aD.getPath().split("elloapp", aD.getPath().length());
                if (aD.isDirectory()) {
                    File packageMkdir = new File(StoragePaths.instance.getZangiDirCopy() + d[1]);
                    if (!packageMkdir.exists()) {
                        Logger.info("ssssssssss", "packageMkdir == " + packageMkdir.mkdirs());
                    }
                    FileUtils.copyFilesRecursive(aD, StoragePaths.instance.getZangiDirCopy() + d[1]);
                    continue;
                }
                try {
                    // At the copy root, files whose names start with log stay there and every
                    // other file goes to the bin folder; below the root, files go into destDir.
                    if (destDir.equals(StoragePaths.instance.getZangiDirCopy())) {
                        if (aD.getName().startsWith("log")) {
                            Logger.info("ssssssssss", "log to copy");
                            FileUtils.copyFile(aD, new File(destDir + "/" + aD.getName()));
                        } else {
                            Logger.info("ssssssssss", "check file to copy");
                            FileUtils.copyFile(aD, new File(StoragePaths.instance.getBinDir() + aD.getName()));
                        }
                    } else {
                        FileUtils.copyFile(aD, new File(destDir + "/" + aD.getName()));
                    }
                    aD.delete();
                }
                catch (IOException e) {
                    Logger.info("ssssssssss", "exception -> " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; 0 when the platform has none.
     */
    private static int getStatusBarHeight() {
        int result = 0;
        Resources res = MainApplication.Companion.getContext().getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Streams the source into the destination in 1024-byte chunks, overwriting it; both streams
     * are closed even when a read or write throws, and the exception reaches the caller.
     */
    public static void copyFile(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buf = new byte[1024];
                int len = 0;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
    }

    /**
     * Passes release true, so the bitmap is recycled after writing and must not be used again; the
     * three-argument saveBitmap leaves it alive.
     */
    public static boolean saveBitmap(String filePath, Bitmap bitmap) throws IOException {
        return FileUtils.saveBitmapToFile(filePath, bitmap, true);
    }

    // copies the content behind the uri into the temp directory and returns the copy's path
    public static String getFilePathFromUri(Uri uri) {
        String name = "";
        // For this provider prefix the name comes from the display name column, and the extension
        // for the reported MIME type is appended when the name lacks it.
        if (uri != null && uri.toString().startsWith("content://com.google.android.apps.docs.")) {
            String mime = MainApplication.Companion.getContext().getContentResolver().getType(uri);
            String ext = "";
            Cursor fileCursor = MainApplication.Companion.getContext().getContentResolver().query(uri, null, null, null, null);
            if (fileCursor != null) {
                try {
                    if (fileCursor.moveToFirst()) {
                        int nameIndex = fileCursor.getColumnIndex("_display_name");
                        name = fileCursor.getString(nameIndex);
                    }
                }
                finally {
                    fileCursor.close();
                }
            }
            if (TextUtils.isEmpty(mime)) {
                ext = "";
            } else {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                ext = mimeTypeMap.getExtensionFromMimeType(mime);
            }
            // E.g. name report with MIME type application/pdf becomes report.pdf; report.pdf is
            // left as it is.
            if (!TextUtils.isEmpty(ext) && !TextUtils.isEmpty(name) && !name.endsWith(ext)) {
                name = name + "." + ext;
            }
        } else if (uri != null) {
            Cursor cursor = null;
            try {
                cursor = MainApplication.Companion.getContext().getApplicationContext().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex("_display_name"));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (TextUtils.isEmpty(name) && uri != null && uri.getLastPathSegment() != null) {
            // a file: address has no provider to name it: its own name
            name = uri.getLastPathSegment();
        }
        String filePath = "";
        try {
            InputStream inputStream = MainApplication.Companion.getContext().getContentResolver().openInputStream(uri);
            // getName drops any folders in the display name, so the copy lands directly in the
            // temp copy folder, replacing a file of the same name. An empty name points at the
            // folder itself, the write fails and the result is null.
            File destinationFile = new File(StoragePaths.instance.getTempDirCopy(), new File(name).getName());
            String copiedPath = null;
            // When the provider gives no stream, an earlier non-empty copy under that name is
            // reused.
            if (inputStream == null && destinationFile.exists() && FileWorkerStatic.INSTANCE.getFileLenght(destinationFile.getPath()).longValue() != 0L) {
                copiedPath = destinationFile.getPath();
            } else if (inputStream != null) {
                try {
                    FileOutputStream fos = new FileOutputStream(destinationFile);
                    byte[] buffer = new byte[1024];
                    int cur;
                    while ((cur = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, cur);
                    }
                    inputStream.close();
                    fos.close();
                    copiedPath = destinationFile.getPath();
                }
                catch (IOException ex) {
                    Logger.debugWithThrowable(TAG, "Error writing " + destinationFile, ex);
                }
            }
            filePath = copiedPath;
        }
        catch (Exception e) {
        }
        // Returns the copy's path, null when no copy was made, or an empty string when opening the
        // URI threw, e.g. for a null URI or a missing file.
        return filePath;
    }

    /**
     * Writes the bitmap as PNG at quality 100 when its file name contains .png in any case,
     * otherwise as JPEG at jpegQuality. Every call goes through requestStoragePermission, which
     * creates the app folders. A null bitmap returns false without creating the file; a recycled
     * one leaves an empty file and still returns true.
     */
    public static boolean saveBitmapToFile(String file, Bitmap bitmap, boolean release) throws IOException {
        if (!FileUtils.requestStoragePermission()) {
            return false;
        }
        if (bitmap != null) {
            // Holds the whole last path segment: /t/photo.PNG gives photo.PNG and is written as
            // PNG, and /t/x.png.jpg also contains .png and is written as PNG too.
            String ext = file.substring(file.lastIndexOf("/") + 1);
            FileOutputStream fOut = new FileOutputStream(file);
            if (ext.toLowerCase().contains(".png")) {
                if (!bitmap.isRecycled()) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                }
            } else if (!bitmap.isRecycled()) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fOut);
            }
            fOut.flush();
            fOut.close();
            // With release the bitmap is recycled after the write, and callers must not touch it
            // again.
            if (release && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return true;
        }
        return false;
    }

    /**
     * Copies the file at path into pathTo as name plus .png through a file channel, whatever the
     * source format: /a/b/c.jpg with name p becomes p.png in pathTo. pathTo is made with mkdir,
     * one level only. It returns true even when the source is missing and nothing is copied, and
     * false on any exception, e.g. a path with no slash, which makes substring throw.
     */
    public static boolean copyLargeImage(String path, String pathTo, String name) {
        long currentTime = System.currentTimeMillis();
        try {
            File directory = new File(pathTo);
            if (!directory.exists()) {
                directory.mkdir();
            }
            int startIndex = path.lastIndexOf("/");
            String dirPath = path.substring(0, startIndex);
            String fileName = path.substring(startIndex + 1, path.length());
            File currentFile = new File(dirPath, fileName);
            File newFile = new File(pathTo, name + ".png");
            if (currentFile.exists()) {
                FileChannel inChannel = new FileInputStream(currentFile).getChannel();
                FileChannel outChannel = new FileOutputStream(newFile).getChannel();
                outChannel.transferFrom(inChannel, 0L, inChannel.size());
                inChannel.close();
                outChannel.close();
            }
            return true;
        }
        catch (Exception e) {
            Logger.error(TAG, "PROF_ILEsaveLargeImageToStorage Exception  = " + e.toString() + " DURATION = " + (System.currentTimeMillis() - currentTime));
            return false;
        }
    }

    /**
     * Writes to the temp copy folder as compress followed by filetoSave and returns that path even
     * when saveBitmapToFile wrote nothing, e.g. for a null bitmap.
     */
    public static String saveCompressed(Bitmap bitmap, String filetoSave, boolean release) throws IOException {
        FileUtils.saveBitmapToFile(StoragePaths.instance.getTempDirCopy() + "compress" + filetoSave, bitmap, release);
        return StoragePaths.instance.getTempDirCopy() + "compress" + filetoSave;
    }

    /**
     * Builds a (sizeX + offsetX) by (sizeY + offsetY) bitmap filled with color. When the source's
     * longer side is shorter than the larger target size, the source is stretched into a centered
     * band: sizes 200x100 with offsetY 100 give the band (0, 50, 200, 150). Otherwise it is drawn
     * at its own size with its top-left corner at half the offsets, and whatever exceeds the
     * canvas is cut off.
     */
    private static Bitmap padToSquare(Bitmap srcBmp, int color, int sizeX, int sizeY, int offsetX, int offsetY) {
        Bitmap resultBmp = Bitmap.createBitmap(sizeX + offsetX, sizeY + offsetY, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(resultBmp);
        mCanvas.drawARGB(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        if (Math.max(srcBmp.getWidth(), srcBmp.getHeight()) < Math.max(sizeX, sizeY)) {
            Rect rect = new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
            Rect rectFinal = null;
            if (offsetX == 0) {
                int halfOffset = offsetY / 2;
                rectFinal = new Rect(0, halfOffset, Math.max(sizeX, sizeY), Math.max(sizeX, sizeY) - halfOffset);
            } else {
                int halfOffset = offsetX / 2;
                rectFinal = new Rect(halfOffset, 0, Math.max(sizeX, sizeY) - halfOffset, Math.max(sizeX, sizeY));
            }
            mCanvas.drawBitmap(srcBmp, rect, rectFinal, null);
        } else {
            mCanvas.drawBitmap(srcBmp, offsetX / 2, offsetY / 2, null);
        }
        return resultBmp;
    }

    /**
     * Like saveCompressed but without the compress prefix.
     */
    public static String saveCompressedTo(Bitmap bitmap, String filetoSave, boolean release) throws IOException {
        FileUtils.saveBitmapToFile(StoragePaths.instance.getTempDirCopy() + filetoSave, bitmap, release);
        return StoragePaths.instance.getTempDirCopy() + filetoSave;
    }

    /**
     * Stretches the whole source to a squareSize square with no aspect correction; fitIntoFrame
     * calls it only for square sources.
     */
    private static Bitmap resizeSquare(Bitmap srcBmp, int squareSize) {
        Rect rectFinal;
        Rect rect;
        Bitmap result = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(result);
        mCanvas.drawBitmap(srcBmp, rect = new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight()), rectFinal = new Rect(0, 0, squareSize, squareSize), null);
        return result;
    }

    /**
     * Two-pass decode: bounds first, then the real decode with calculateInSampleSize, which also
     * keeps the result under maxTextureSize. Nothing beyond the power-of-two sampling is applied:
     * no scaling and no EXIF rotation.
     */
    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = FileUtils.calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Deletes files depth-first and then the directory, returning whether that last delete worked;
     * a missing directory gives false. When listFiles gives null, as for a plain file, it returns
     * true without deleting anything, and an exception while deleting children gives false.
     */
    public static boolean deleteRecursive(File dir) {
        if (dir.exists()) {
            try {
                File[] files = dir.listFiles();
                if (files == null) {
                    return true;
                }
                for (File child : files) {
                    if (child.isDirectory()) {
                        FileUtils.deleteRecursive(child);
                        continue;
                    }
                    child.delete();
                }
            }
            catch (Exception ex) {
                return false;
            }
        }
        return dir.delete();
    }

    /**
     * Converts with the system display density, not the passed context's: 65 dp at density 2.75
     * gives 178.75, truncated to 178. The context must still be non-null.
     */
    public static int dpToPx(int dp, Context context) {
        context.getResources().getDisplayMetrics();
        int px = (int)((float)dp * Resources.getSystem().getDisplayMetrics().density);
        return px;
    }

    /**
     * Splits at the last dot when it isn't the first character: photo.jpg gives name photo and
     * type jpg, a.tar.gz gives a.tar and gz, while .hidden and README keep their full name and get
     * an empty type.
     */
    public static ZangiFileInfo toZangiFileInfo(File file) {
        ZangiFileInfo info = new ZangiFileInfo();
        String fileName = file.getName();
        int position = fileName.lastIndexOf(".");
        if (position > 0) {
            fileName = fileName.substring(0, position);
            String fileType = file.getName().substring(position + 1);
            info.setFileName(fileName);
            info.setFilePath(file.getPath());
            info.setFileSize(file.length());
            info.setFileType(fileType);
        } else {
            info.setFileName(fileName);
            info.setFilePath(file.getPath());
            info.setFileSize(file.length());
            info.setFileType("");
        }
        return info;
    }

    /**
     * Returns the message class's HORIZONTAL, VERTICAL or SQUARE constant by comparing the sides;
     * getAspectRatioType does the same for a bitmap.
     */
    public static int getOrientationType(int imageWidth, int imageHeight) {
        int orientationType = imageWidth > imageHeight ? ZangiMessage.Companion.getHORIZONTAL() : (imageHeight > imageWidth ? ZangiMessage.Companion.getVERTICAL() : ZangiMessage.Companion.getSQUARE());
        return orientationType;
    }

    /**
     * -1 for a null bitmap, which compressImage and compressImageFile take as leaving the
     * message's aspect ratio alone.
     */
    public static int getAspectRatioType(Bitmap bitmap) {
        if (bitmap == null) {
            return -1;
        }
        return bitmap.getWidth() > bitmap.getHeight() ? ZangiMessage.Companion.getHORIZONTAL() : (bitmap.getHeight() > bitmap.getWidth() ? ZangiMessage.Companion.getVERTICAL() : ZangiMessage.Companion.getSQUARE());
    }

    /**
     * Sticker asset folder names with the same density thresholds as getDensityDirSuffix minus its
     * device check: densities from 3 up give stickers_xxhdpi, below 1 stickers_ldpi.
     */
    public static String getStickersFolder(Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        if ((double)density >= 4) {
            return "stickers_xxhdpi";
        }
        if ((double)density >= 3) {
            return "stickers_xxhdpi";
        }
        if ((double)density >= 2) {
            return "stickers_xhdpi";
        }
        if ((double)density >= 1.5) {
            return "stickers_hdpi";
        }
        if ((double)density >= 1) {
            return "stickers_mdpi";
        }
        return "stickers_ldpi";
    }

    /**
     * Bytes available to the app on the data partition, available blocks times block size; blocks
     * reserved by the system are not counted.
     */
    public static long getAvailableStorage() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        return statFs.getAvailableBlocksLong() * blockSize;
    }

    // The names the screens and services call these helpers by.

    public static final int THUMBNAIL_SIZE = thumbSize;
    /**
     * thumbSize is already set here because static initializers run in textual order and its
     * initializer comes first.
     */
    public static final int thumbnailSize = thumbSize;

    /**
     * Creates the bin folder and then the app folders; like createDirectories, it ignores whether
     * the folders could be made.
     */
    public static void initialize() {
        ensureCacheDir();
        createDirectories();
    }

    public static int getThumbnailSize() {
        return thumbSize;
    }

    public static int getDefaultImageSize() {
        return getAvatarSize();
    }

    /** The side in pixels an image message of that size is sent with, at most maxImageSize. */
    public static int getSampleSize(int width, int height) {
        // E.g. 4000x3000 gives 1920 and 640x480 gives 640.
        return Math.min(Math.max(width, height), maxImageSize);
    }

    /** Whether the app may read and write the shared storage; asks nothing. */
    public static boolean hasStoragePermission() {
        return PermissionHelper.requestPermissions(MainApplication.Companion.getContext(), 1007, false, null);
    }

    public static boolean isStorageAvailable() {
        return hasStoragePermission();
    }

    public static boolean canAccessStorage() {
        return hasStoragePermission();
    }

    public static boolean isStorageAccessible() {
        return hasStoragePermission();
    }

    /**
     * True only for the MEDIA_MOUNTED state; storage mounted read-only reports
     * MEDIA_MOUNTED_READ_ONLY and gives false.
     */
    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageAvailable() {
        return isSdCardAvailable();
    }

    public static boolean isExternalStorageReady() {
        return isSdCardAvailable();
    }

    /** True when less than 35 MB are free. */
    public static boolean isStorageFull() {
        return hasEnoughStorage();
    }

    public static long getAvailableInternalMemory() {
        return getAvailableStorage();
    }

    public static String getMediaDir() {
        return StoragePaths.instance.getImagesDir();
    }

    /** A remote path that is already an address is loaded as it is; else it names a saved GIF, null while that GIF is not saved. */
    public static String getFileUrl(String remotePath) {
        if (remotePath == null || remotePath.startsWith("http://") || remotePath.startsWith("https://")) {
            return remotePath;
        }
        File gifFile = getGifFile(remotePath);
        return gifFile != null ? gifFile.getPath() : null;
    }

    public static String getStickerDirectory(Context context) {
        return getDensityDirSuffix(context);
    }

    public static String getDensityFolder(Context context) {
        return getDensityDirSuffix(context);
    }

    public static String getDensitySuffix(Context context) {
        return getDensityDirSuffix(context);
    }

    /**
     * Returns the density folder suffix, e.g. /xhdpi, not a locale.
     */
    public static String getLocaleTag(Context context) {
        return getDensityDirSuffix(context);
    }

    public static String getDensityFolderName() {
        return getDensityDirSuffix(MainApplication.Companion.getContext());
    }

    /**
     * Asset folder name without a leading slash, e.g. stickers_xhdpi, where getStickerDirectory
     * gives /xhdpi.
     */
    public static String getStickerAssetFolder(Context context) {
        return getStickersFolder(context);
    }

    public static String humanReadableSize(long bytes, boolean si) {
        return formatFileSize(bytes, si);
    }

    public static String readText(String path) {
        return readTextFile(path);
    }

    public static boolean unzipFile(String archive, String destinationFolder) {
        return unzip(archive, destinationFolder);
    }

    public static boolean deleteDirectory(File directory) {
        return deleteRecursive(directory);
    }

    public static boolean deleteRecursively(File directory) {
        return deleteRecursive(directory);
    }

    public static void copy(File source, File destination) throws IOException {
        copyFile(source, destination);
    }

    /**
     * Unlike copyFile(File, File), this overload renames the copy to name plus .png in the
     * directory and returns false instead of throwing.
     */
    public static boolean copyFile(String path, String directory, String name) {
        return copyLargeImage(path, directory, name);
    }

    /** Writes the bitmap to the path as PNG, or as JPEG at jpegQuality. */
    public static boolean saveBitmap(String filePath, Bitmap bitmap, boolean asPng) {
        if (filePath == null || bitmap == null) {
            return false;
        }
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Creates missing parent folders first, skips requestStoragePermission and leaves the
        // bitmap alive, unlike the two-argument saveBitmap; the result is what Bitmap.compress
        // reports.
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(asPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, asPng ? 100 : jpegQuality, out);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
    }

    public static void copyFolder(File sourceDir, String destDir) {
        copyFilesRecursive(sourceDir, destDir);
    }

    public static boolean copyMediaFile(String path, String directory, String name) {
        return copyLargeImage(path, directory, name);
    }

    public static boolean copyFileToDir(String path, String directory, String name) {
        return copyLargeImage(path, directory, name);
    }

    public static String getFilePath(Uri uri) {
        return getFilePathFromUri(uri);
    }

    public static String getPathFromUri(Uri uri) {
        return getFilePathFromUri(uri);
    }

    public static ZangiFileInfo getFileInfo(File file) {
        return toZangiFileInfo(file);
    }

    public static void scanFile(Context context, String path, String name) {
        if (context != null && path != null) {
            // Hands the path to the media scanner with no MIME type and no callback; a null
            // context or path does nothing.
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    public static void saveMessageFile(ZangiMessage message) {
        saveToGallery(message);
    }

    public static void openReceivedFile(String path, ZangiFileInfo info, Activity activity) {
        openFileInfo(path, info, activity);
    }

    /** Opens the received file from the incoming folder, where the download puts it. */
    public static void downloadFile(String path, ZangiFileInfo info, Activity activity) {
        openFileInfo(path, info, activity);
    }

    public static boolean prepareTmpFile(Context context, ZangiMessage message, String fileName) throws IOException {
        // True only when compressAndStore re-encoded the image; a raw copy gives false.
        return Boolean.TRUE.equals(compressAndStore(context, message, fileName));
    }

    public static String compressFile(Context context, ZangiMessage message, String fileName, String path) throws IOException {
        // Returns the temp path of the prepared file, compress followed by fileName, whether the
        // image was re-encoded or copied.
        return compressImageFile(context, message, fileName, path);
    }

    public static boolean isValidPath(String path) {
        return isImageFile(path);
    }

    public static boolean isSupportedImage(String path) {
        return isImageFile(path);
    }

    public static boolean isSupportedImageType(String path) {
        return isImageFile(path);
    }

    public static boolean isSupportedImagePath(String path) {
        return isImageFile(path);
    }

    public static boolean isValidSize(BitmapFactory.Options options) {
        // True when the heap can still grow by four bytes per pixel of the options' full-size
        // bounds.
        return hasMemoryFor(options);
    }

    public static BitmapFactory.Options getBitmapOptions(Context context, Uri uri) throws IOException {
        return decodeBoundsFromUri(context, uri);
    }

    public static int getRotationAngle(String path) {
        // Returns the EXIF code, not degrees: an image stored for a 90-degree clockwise turn gives
        // 6.
        return getExifOrientation(path);
    }

    public static int getImageRotation(String path) {
        return getExifOrientation(path);
    }

    public static Bitmap fixBitmapOrientation(Bitmap bitmap, int orientation) {
        return bitmap == null ? null : rotateBitmap(bitmap, orientation);
    }

    public static int getAspectRatio(int width, int height) {
        return getOrientationType(width, height);
    }

    public static int getBitmapAspectRatio(Bitmap bitmap) {
        return getAspectRatioType(bitmap);
    }

    public static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
        return calculateInSampleSize(width, height, reqWidth, reqHeight);
    }

    /** The image at the path scaled to at most maxSize a side; null when it can't be read. */
    public static Bitmap decodeBitmap(String path, int maxSize) {
        try {
            return decodeSampled(path, maxSize);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
            return null;
        }
    }

    public static Bitmap decodeBitmapFromFile(String path, int maxSize) {
        return decodeBitmap(path, maxSize);
    }

    public static Bitmap readBitmap(String path, int maxSize) {
        return decodeBitmap(path, maxSize);
    }

    public static Bitmap loadBitmap(String path, int maxSize) throws IOException {
        // Throws where decodeBitmap returns null; the boolean overload below loads a background by
        // name instead.
        return decodeSampled(path, maxSize);
    }

    public static Bitmap loadBitmap(String fileName, boolean thumbnail) {
        return loadBackgroundBitmap(fileName, thumbnail);
    }

    public static Bitmap decodeSampledBitmapFromPath(String path, int maxSize) throws IOException {
        return decodeSampled(path, maxSize);
    }

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        return decodeSampledFile(path, reqWidth, reqHeight);
    }

    public static boolean writeBitmapToFile(String path, Bitmap bitmap, boolean release) throws IOException {
        return saveBitmapToFile(path, bitmap, release);
    }

    public static Bitmap toMutableBitmap(Bitmap bitmap) {
        // Returns the same object when it is already mutable; otherwise an ARGB_8888 copy, with
        // the input left as it was.
        return bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int side, Context context) {
        // Longer side scaled to side with the ratio kept, through extractThumbnail; the
        // circle-cropping overload is the one without a context.
        return extractThumbnail(bitmap, side, context);
    }

    /** The avatar bitmap cut to a circle, scaled to size pixels a side (0 keeps its size). */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        return toCircle(bitmap, size);
    }

    public static Bitmap roundBitmap(Bitmap bitmap, int size) {
        return toCircle(bitmap, size);
    }

    public static Bitmap getCircleBitmap(Bitmap bitmap, int size) {
        return toCircle(bitmap, size);
    }

    public static Bitmap getCircularBitmap(Bitmap bitmap, int size) {
        return toCircle(bitmap, size);
    }

    public static Bitmap getRoundedBitmap(Bitmap bitmap, int size) {
        return toCircle(bitmap, size);
    }

    public static Bitmap scaleToFit(Bitmap bitmap, int frameWidth, int frameHeight, int backgroundColor, int frameSize, boolean crop) {
        return fitIntoFrame(bitmap, frameWidth, frameHeight, backgroundColor, frameSize, crop);
    }

    public static Bitmap createRoundedThumbnail(Bitmap bitmap, int maxVerticalSize, int maxHorizontalSize, int backgroundSizeVertical, int backgroundSizeHorizontal, int cornerRadius) {
        return cropRoundedRect(bitmap, maxVerticalSize, maxHorizontalSize, backgroundSizeVertical, backgroundSizeHorizontal, cornerRadius);
    }

    public static Bitmap cropThumbnail(Bitmap bitmap) {
        // A centered square with rounded corners from makeRoundedSquare, at the source's shorter
        // side.
        return makeRoundedSquare(bitmap);
    }

    /** The bitmap scaled and cropped to fill width x height, with corners of that radius. */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int width, int height, int cornerRadius) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        // ThumbnailUtils scales the source to cover width by height and center-crops the rest; the
        // rounded rectangle then serves as the SRC_IN mask.
        Bitmap filled = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(filled, 0, 0, paint);
        return output;
    }

    /**
     * The info a media message carries: its width and height as text, e.g.
     * {"width":"1280","height":"720"}, read from the original file; empty when it can't be read.
     */
    public static String buildMediaInfo(ZangiMessage message) {
        // The extra field, when set, names the file to measure; otherwise the message's file path
        // is read.
        String path = message.getExtra() != null ? message.getExtra() : message.getFilePath();
        int width = 0;
        int height = 0;
        if (message.getMessageType() == MessageType.video || message.getMessageType() == MessageType.thumb_video) {
            android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // extractMetadata returns null when the key is missing and parseInt then throws
                // NumberFormatException; the catch leaves the size 0, so the method returns an
                // empty string.
                width = Integer.parseInt(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = Integer.parseInt(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (Exception e) {
                Logger.error(TAG, "Cannot read video size: " + e.getMessage());
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            width = options.outWidth;
            height = options.outHeight;
        }
        if (width <= 0 || height <= 0) {
            return "";
        }
        java.util.HashMap<String, String> info = new java.util.HashMap<>();
        info.put("width", String.valueOf(width));
        info.put("height", String.valueOf(height));
        // Key order in the JSON follows the HashMap, not the order of the put calls.
        return new org.json.JSONObject(info).toString();
    }

    /**
     * Shape of a bitmap as getOrientation classifies it: wider than tall, taller than wide, or
     * equal sides.
     */
    public enum Orientation {
        HORIZONTAL,
        VERTICAL,
        SQUARE
    }
}
