/*
 * Builds gallery data from the device MediaStore: album lists of photos and of videos, and one
 * flat list of images and videos, newest added first. One lazily created instance holds three
 * pieces of state. The photo album list is rebuilt on every getAlbums call, the video album list
 * is built only while it is empty, and the flat list is cleared by startLoading and filled by
 * stopLoading or getMedia. Both album loaders group cursor rows by bucket id into an "all" album
 * plus one album per bucket, and put the first bucket named "Camera" at the very front.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.utils.GalleryObject;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.sms.gallery.selection.GalleryDataProvider;

import java.util.ArrayList;
import java.util.List;

public class MediaGalleryLoader implements GalleryDataProvider {
    /**
     * Null means not loaded yet or cleared by startLoading; once queryMediaItems fills it, even an
     * empty list stays cached until the next startLoading.
     */
    private List<GalleryObject> cachedMedia;
    /**
     * Set once by getInstance under a lock on the class, so only one loader and one copy of each
     * list exist.
     */
    private static MediaGalleryLoader instance;

    /**
     * Columns read by queryMediaItems; each is found by name through getColumnIndex, so their
     * order here does not matter.
     */
    final String[] MEDIA_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.ORIENTATION,
            MediaStore.Files.FileColumns.DURATION
    };

    /**
     * Columns for loadPhotoAlbums, which reads every one of them.
     */
    private static final String[] IMAGE_PROJECTION = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.ORIENTATION,
    };

    /**
     * Columns for loadVideoAlbums.
     */
    private static final String[] VIDEO_PROJECTION = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.MINI_THUMB_MAGIC
    };

    /**
     * Guarded by synchronizing on the list itself in getAlbums.
     */
    private final ArrayList<AlbumEntry> photoAlbums = new ArrayList<>();
    /**
     * Filled by loadVideoAlbums and never cleared, so it is built once per process unless the
     * first load finds nothing.
     */
    private final ArrayList<VideoFilesFoldersFragment.AlbumEntry> videoAlbums = new ArrayList<>();

    private MediaGalleryLoader() {
    }

    /**
     * Checks before and inside the lock so that only the first calls pay for synchronization and
     * two threads cannot create two instances.
     */
    public static GalleryDataProvider getInstance() {
        if (instance == null) {
            synchronized (MediaGalleryLoader.class) {
                if (instance == null)
                    instance = new MediaGalleryLoader();
            }
        }
        return instance;
    }

    /**
     * Turns every image row with a path into a PhotoEntry added to the all-photos album and to its
     * bucket album. Example: rows from bucket 5 "Screenshots", then bucket 9 "Camera", then bucket
     * 5 give [All, Screenshots], then [Camera, All, Screenshots]; the third row creates no album
     * and only joins All and Screenshots.
     */
    private void loadPhotoAlbums() {
        Cursor cursor = null;
        try {
            // Local index from bucket id to the album made during this pass, so each call starts
            // grouping afresh.
            SparseArray<AlbumEntry> mediaAlbumsSorted = new SparseArray<>();
            // Every call clears and refills this same list, so callers are given a copy of it.
            photoAlbums.clear();
            // Created on the first usable row, so a query with no usable rows leaves the list
            // empty with no all-photos album.
            AlbumEntry allPhotosAlbum = null;
            try {
                // The empty selection with no arguments filters nothing; sorting by date taken,
                // descending, means the first row seen for each bucket is its newest photo.
                cursor = MediaStore.Images.Media.query(MainApplication.Companion.getContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, "", null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                // Returning here still runs the outer finally, which skips the close because the
                // cursor is null.
                if (cursor == null) return;

                int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

                // Only the first bucket named "Camera" goes to the front; another bucket with the
                // same name is appended like any other.
                Integer cameraAlbumId = null;
                while ((cursor.moveToNext())) {
                    int imageId = cursor.getInt(imageIdColumn);
                    int bucketId = cursor.getInt(bucketIdColumn);
                    String bucketName = cursor.getString(bucketNameColumn);
                    String path = cursor.getString(dataColumn);
                    long dateTaken = cursor.getLong(dateColumn);
                    int orientation = cursor.getInt(orientationColumn);
                    // Rows without a path are skipped before any album is created, so a bucket
                    // whose rows all lack a path gets no album.
                    if (path == null || path.length() == 0) {
                        continue;
                    }

                    PhotoEntry photoEntry = new PhotoEntry(bucketId, imageId, dateTaken, path, orientation);

                    if (allPhotosAlbum == null) {
                        allPhotosAlbum = new AlbumEntry(0, MainApplication.Companion.getContext().getResources().getString(R.string.AllPhotos), photoEntry);
                        photoAlbums.add(0, allPhotosAlbum);
                    }

                    AlbumEntry albumEntry = mediaAlbumsSorted.get(bucketId);
                    if (albumEntry == null) {
                        albumEntry = new AlbumEntry(bucketId, bucketName, photoEntry);
                        mediaAlbumsSorted.put(bucketId, albumEntry);
                        if ((cameraAlbumId == null) && bucketName != null && bucketName.equals("Camera")) {
                            photoAlbums.add(0, albumEntry);
                            cameraAlbumId = bucketId;
                        } else {
                            photoAlbums.add(albumEntry);
                        }
                    }
                    // Each photo joins both the all-photos album and its own bucket album.
                    allPhotosAlbum.addPhoto(photoEntry);
                    albumEntry.addPhoto(photoEntry);
                }
            } catch (Exception e) {
                // Any failure while reading rows is only logged; albums added before it stay in
                // the list.
                Logger.error("IZangiGalleryService", "" + e);
            }
        } finally {
            // The cursor is closed here whether the loop ended, returned or threw.
            if (cursor != null) {
                try {
                    Logger.error("IZangiGalleryService", "CLOSE DB");
                    cursor.close();
                } catch (Exception e) {
                    Logger.error("IZangiGalleryService", "" + e);
                }
            }
        }
    }

    /**
     * Same grouping as loadPhotoAlbums but for videos and the videoAlbums list. It does not clear
     * the list first, so it relies on getVideoAlbums calling it only while the list is empty;
     * unlike the photo query, no selection or sort order is passed.
     */
    private void loadVideoAlbums() {
        Cursor cursor = null;
        try {
            SparseArray<VideoFilesFoldersFragment.AlbumEntry> mediaAlbumsSorted = new SparseArray<>();
            VideoFilesFoldersFragment.AlbumEntry allPhotosAlbum = null;
            try {
                cursor = MediaStore.Video.query(MainApplication.Companion.getContext().getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION);
                if (cursor == null) return;

                // The Images.Media constants name the same column strings that the video
                // projection requested, so these lookups find the video columns.
                int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

                Integer cameraAlbumId = null;
                while ((cursor.moveToNext())) {
                    int imageId = cursor.getInt(imageIdColumn);
                    int bucketId = cursor.getInt(bucketIdColumn);
                    String bucketName = cursor.getString(bucketNameColumn);
                    String path = cursor.getString(dataColumn);
                    long dateTaken = cursor.getLong(dateColumn);
                    if (path == null || path.length() == 0) {
                        continue;
                    }

                    VideoEntry videoEntry = new VideoEntry(bucketId, imageId, dateTaken, path);

                    if (allPhotosAlbum == null) {
                        // The all-videos album takes id 0, as the all-photos album does.
                        allPhotosAlbum = new VideoFilesFoldersFragment.AlbumEntry(0, MainApplication.Companion.getContext().getResources().getString(R.string.AllVideos), videoEntry);
                        videoAlbums.add(0, allPhotosAlbum);
                    }

                    VideoFilesFoldersFragment.AlbumEntry albumEntry = mediaAlbumsSorted.get(bucketId);
                    if (albumEntry == null) {
                        albumEntry = new VideoFilesFoldersFragment.AlbumEntry(bucketId, bucketName, videoEntry);
                        mediaAlbumsSorted.put(bucketId, albumEntry);
                        if ((cameraAlbumId == null) && bucketName != null && bucketName.equals("Camera")) {
                            videoAlbums.add(0, albumEntry);
                            cameraAlbumId = bucketId;
                        } else {
                            videoAlbums.add(albumEntry);
                        }
                    }
                    allPhotosAlbum.addVideo(videoEntry);
                    albumEntry.addVideo(videoEntry);
                }
            } catch (Exception e) {
                Logger.error("IZangiGalleryService", "" + e);
            }
        } finally {
            if (cursor != null) {
                try {
                    Logger.error("IZangiGalleryService", "CLOSE DB");
                    cursor.close();
                } catch (Exception e) {
                    Logger.error("IZangiGalleryService", "" + e);
                }
            }
        }
    }

    /**
     * Loads under the lock only when the list is empty, so with no videos on the device every call
     * queries again. The shared list itself is returned, not a copy.
     */
    @Override
    public ArrayList<VideoFilesFoldersFragment.AlbumEntry> getVideoAlbums() {
        synchronized (videoAlbums) {
            if (videoAlbums.isEmpty()) {
                loadVideoAlbums();
            }
            return videoAlbums;
        }
    }


    /**
     * Only drops the cached flat list; the next stopLoading or getMedia queries again.
     */
    @Override
    public void startLoading() {
        cachedMedia = null;
    }

    /**
     * Runs the query on the calling thread, and only when nothing is cached.
     */
    @Override
    public void stopLoading() {
        if (cachedMedia == null)
            cachedMedia = queryMediaItems();
    }

    /**
     * Rebuilds the albums on every call while holding the list's lock, then hands out a copy so
     * later rebuilds do not change what the caller holds.
     */
    @Override
    public ArrayList<AlbumEntry> getAlbums() {
        synchronized (photoAlbums) {

            loadPhotoAlbums();
            return new ArrayList<>(photoAlbums);
        }
    }

    /**
     * Loads on demand; after a refused permission this returns, and keeps returning, the cached
     * empty list until startLoading clears it.
     */
    @Override
    public List<GalleryObject> getMedia() {
        if (cachedMedia == null) {
            stopLoading();
        }
        return cachedMedia;
    }


    /**
     * Returns images and videos in one list, newest added first, from a single query on the Files
     * table.
     */
    public ArrayList<GalleryObject> queryMediaItems() {
        long startTime = System.currentTimeMillis();
        Uri queryUri = MediaStore.Files.getContentUri("external");
        ArrayList<GalleryObject> mediaList = new ArrayList<>();
        // If PermissionHelper reports no permission, an empty list is returned and no query runs.
        boolean hasPermission = PermissionHelper.requestPermissions(MainApplication.Companion.getContext(), 1007, false, null);
        if (!hasPermission) {
            return mediaList;
        }
        // The selection keeps only rows whose media type is image or video.
        Cursor cursor = MainApplication.Companion.getContext().getContentResolver().query(queryUri, MEDIA_PROJECTION, MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        try {
            if (cursor != null) {
                final int idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                final int dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                final int dateColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
                final int mediaTypeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                final int widthColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.WIDTH);
                final int heightColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.HEIGHT);
                final int albumIdColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
                final int orientationColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.ORIENTATION);
                final int durationColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION);

                while (cursor.moveToNext()) {
                    final int id = cursor.getInt(idColumn);
                    // A missing bucket column gives -1 and a missing orientation column gives 0,
                    // instead of reading at index -1.
                    final int albumId = albumIdColumn == -1 ? -1 : cursor.getInt(albumIdColumn);
                    final int mediaType = cursor.getInt(mediaTypeColumn);
                    int orientation = orientationColumn == -1 ? 0 : cursor.getInt(orientationColumn);
                    // Date added is in seconds and is multiplied by 1000 below, so 1,500 becomes
                    // 1,500,000 milliseconds.
                    final long dateAdded = cursor.getLong(dateColumn);
                    long duration;
                    final int width = cursor.getInt(widthColumn);
                    final int height = cursor.getInt(heightColumn);
                    String path = cursor.getString(dataColumn);
                    if (path == null || path.length() == 0) continue;
                    switch (mediaType) {
                        case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                            // Images with a width or height of zero are dropped; videos are not
                            // filtered by size.
                            if (width != 0 && height != 0)
                                mediaList.add(new PhotoEntry(albumId, id, dateAdded * 1000L, path, orientation));
                            break;
                        case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                            // Duration is read only for video rows.
                            duration = cursor.getLong(durationColumn);
                            mediaList.add(new VideoEntry(albumId, id, dateAdded * 1000L, path, duration));
                            break;
                    }
                }
            }
            // Elapsed milliseconds for the query and the loop, written to the debug log.
            long endTime = System.currentTimeMillis() - startTime;
            Logger.debug("____IMAGE_AND_VIDEO___", "DURATION = " + endTime);
        } finally {
            // Closed even when reading a row throws; unlike the album loaders, that exception is
            // not caught and reaches the caller.
            if (cursor != null)
                cursor.close();
        }
        return mediaList;
    }
}
