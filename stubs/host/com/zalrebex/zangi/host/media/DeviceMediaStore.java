/*
 * Stand-in for the device's media store (authority media), test scope only. Robolectric has no
 * media provider; this one keeps the device's photos and videos in an in-memory SQLite table, one
 * row a file, and answers the files, images and videos tables of MediaStore from it. A run installs
 * it with install() and puts the device's pictures in with addImage() and addVideo(); the app reads
 * it through its ContentResolver as it would on a phone.
 */
package com.zalrebex.zangi.host.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

public final class DeviceMediaStore extends ContentProvider {

    private static DeviceMediaStore installed;
    private SQLiteDatabase db;

    /** Registers a new, empty media store, as the device has one. */
    public static DeviceMediaStore install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        installed = Robolectric.buildContentProvider(DeviceMediaStore.class).create(info).get();
        return installed;
    }

    /** A photo at path in the album (bucket) named album. */
    public static void addImage(String path, String album, int width, int height) {
        add(path, album, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, width, height, 0);
    }

    /** A video at path in the album named album, durationMs long. */
    public static void addVideo(String path, String album, long durationMs) {
        add(path, album, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 640, 480, durationMs);
    }

    private static void add(String path, String album, int mediaType, int width, int height, long duration) {
        long now = System.currentTimeMillis();
        ContentValues row = new ContentValues();
        row.put("_data", path);
        row.put("_display_name", path.substring(path.lastIndexOf('/') + 1));
        row.put("media_type", mediaType);
        row.put("width", width);
        row.put("height", height);
        row.put("duration", duration);
        row.put("bucket_id", album.hashCode());
        row.put("bucket_display_name", album);
        row.put("date_added", now / 1000);
        row.put("datetaken", now);
        installed.db.insert("files", null, row);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, media_type INTEGER, width INTEGER,"
                + " height INTEGER, duration INTEGER, bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER,"
                + " datetaken INTEGER, orientation INTEGER NOT NULL DEFAULT 0, mini_thumb_magic INTEGER)");
        return true;
    }

    /** external/file is every row; external/images/media and external/video/media only their kind. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        String kind = path.contains("/images/") ? "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : path.contains("/video/") ? "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : null;
        String where = selection == null || selection.isEmpty() ? kind : kind == null ? selection : kind + " AND (" + selection + ")";
        return db.query("files", projection, where, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
