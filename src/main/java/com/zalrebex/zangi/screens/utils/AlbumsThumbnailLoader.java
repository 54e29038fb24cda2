/*
 * Produces gallery thumbnails for PhotoEntry items on top of ImageLoader. decodeImage decodes the
 * full file and centre-crops it to a square. If that yields nothing and the file exists, it falls
 * back to a scaled decode. It then rotates the result by the EXIF orientation, found by looking up
 * the file through MediaStore. A per-instance lock makes decodes on one loader run one at a time.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import com.zalrebex.zangi.bottomPanel.ThumbnailLoader;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;

import java.io.File;
import java.io.IOException;

public class AlbumsThumbnailLoader extends ImageLoader {

    private int thumbnailSize;
    private final Object lock = new Object();
    private String tag = "AlbumsThumbnailsLoader";

    public AlbumsThumbnailLoader(Context context) {
        super(context, true, false);
        thumbnailSize = FileUtils.getDefaultImageSize();
        setFadeEnabled(true);
    }

    @Override
    protected Bitmap decodeImage(Object data) {
        // The whole decode runs under the lock, so a loader never holds two full-size source
        // bitmaps at once.
        synchronized (lock) {
            Logger.info("ssssssssssss", "processBitmap");
            PhotoEntry photoEntry = (PhotoEntry) data;
            Bitmap bitmap = null;
            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Width and height both take the ThumbnailSizer value, so the thumbnail extracted
                // below is square.
                options.outHeight = options.outWidth = ThumbnailLoader.ThumbnailSizer.getColumns(context);
                options.inSampleSize = 1;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                if (Build.VERSION.SDK_INT < 21) {
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                }
                options.inDither = false;
                Bitmap images = BitmapFactory.decodeFile(photoEntry.path);
                // extractThumbnail scales and centre-crops the full bitmap to the requested size.
                // Any exception here is logged and leaves bitmap null, which triggers the fallback
                // below.
                bitmap = ThumbnailUtils.extractThumbnail(images, options.outWidth, options.outHeight);
            } catch (Exception e) {
                Logger.error(tag, "Crashh.....................");
            }
            // The fallback is tried only for a file that exists, and decodes it scaled to
            // FileUtils' default image size.
            if (bitmap == null && new File(photoEntry.path).exists()) {
                try {
                    bitmap = FileUtils.decodeScaledBitmap(photoEntry.path, thumbnailSize);
                } catch (IOException e) {
                    Logger.error("AlbumsThumbnailsLoader", "Ex = " + e.toString());
                }
            }
            // Rotation is attempted only when the entry's orientation is non-zero. The angle
            // itself comes from the file's EXIF data, looked up by imageId. If that lookup throws,
            // the unrotated bitmap is kept.
            if (bitmap != null && photoEntry.orientation != 0) {
                try {
                    bitmap = applyExifRotation(context, bitmap, photoEntry.imageId);
                } catch (IOException e) {
                    Logger.error("AlbumsThumbnailsLoader", "Ex = " + e.toString());
                }
            }
            return bitmap;
        }
    }

    /**
     * Finds the image's file path through its MediaStore id and reads its EXIF orientation; only
     * 90, 180 and 270 produce a rotation. If no row matches, the orientation stays 0, the matrix
     * stays identity, and the bitmap is copied without rotation.
     */
    public static Bitmap applyExifRotation(Context context, Bitmap bitmap, int imageId)
            throws IOException {
        final ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATA},
                MediaStore.Images.ImageColumns._ID + "=?",
                new String[]{""
                        + imageId}, null);

        String exifPath = null;
        int exifOrientation = 0;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            exifPath = cursor.getString(0);
            cursor.close();

            // ExifInterface throws IOException for an unreadable path; the exception propagates to
            // the caller.
            ExifInterface exif = new ExifInterface(exifPath);
            exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } else if (cursor != null) {
            cursor.close();
        }

        Matrix matrix = new Matrix();
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        }

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
