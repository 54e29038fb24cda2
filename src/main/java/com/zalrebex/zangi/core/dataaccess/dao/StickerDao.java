/*
 * Persists sticker packs across four SQLite tables: bucket rows, bucket_images that belong to a
 * bucket, bucket_box grids that belong to a bucket, and box_images rows that place a bucket image
 * inside a box grid. Each table has a to...Values method for writes and a ...FromCursor method
 * that reads one row by column name. Reads nest: getBucketBoxes fills each box through
 * getBoxImages, which attaches each image's StickerBucketImage through getBucketImage, so every
 * row costs one extra query. saveBucket writes a whole bucket tree inside one transaction. Each
 * set... method updates a single column of one bucket row.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sticker.StickerBox;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.model.sticker.StickerBucketImage;
import com.zalrebex.zangi.core.model.sticker.StickerImage;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class StickerDao {

    private static final String TAG = "StickerDao";
    private Context context;
    /**
     * These arrays are the query projections. Every ...FromCursor reader looks its columns up by
     * name and gets -1 for a name left out, so each array must keep every name its reader asks
     * for.
     */
    public static final String[] BUCKET_COLUMNS = {"id", "key", "title", "path", "downloaded", "fake", "show", "sort_id", "is_sticker_seen", "is_for_info"};
    public static final String[] BUCKET_IMAGE_COLUMNS = {"id", "bucket_id", "title", "path"};
    public static final String[] BUCKET_BOX_COLUMNS = {"id", "bucket_id", "row_count", "column_count"};
    public static final String[] BOX_IMAGE_COLUMNS = {"box_id", "image_id", "x_count", "y_count", "x_position", "y_position", "file_path"};

    public StickerDao(Context context) {
        this.context = context;
    }


    /**
     * box_id and image_id link this row to its box and to a bucket_images row. saveBucket sets
     * both on the image just before calling this.
     */
    private ContentValues toBoxImageValues(StickerImage image) {

        ContentValues values = new ContentValues();
        values.put("box_id", image.getBoxId());
        values.put("image_id", image.getImageId());
        values.put("x_count", image.getXCount());
        values.put("y_count", image.getYCount());
        values.put("x_position", image.getXPosition());
        values.put("y_position", image.getYPosition());
        values.put("file_path", image.getFilePath());

        return values;
    }

    /**
     * id is left out so the database assigns it on insert. saveBucket reads that id back from the
     * value insert returns.
     */
    private ContentValues toBucketBoxValues(StickerBox box) {
        ContentValues values = new ContentValues();
        values.put("bucket_id", box.getBucketId());
        values.put("row_count", box.getRowCount());
        values.put("column_count", box.getColumnCount());

        return values;
    }

    /**
     * Booleans are stored as 1 or 0, and bucketFromCursor reads them as true only when the value
     * is exactly 1. id is left out, so the same values serve both insertBucket, where the database
     * assigns the id, and updateBucket, which matches rows on it.
     */
    private ContentValues toBucketValues(StickerBucket bucket) {
        ContentValues values = new ContentValues();
        values.put("key", bucket.getKey());
        values.put("title", bucket.getTitle());
        values.put("path", bucket.getPath());
        values.put("downloaded", bucket.isDownloaded() ? 1 : 0);
        values.put("is_for_info", bucket.isForInfo() ? 1 : 0);
        values.put("is_sticker_seen", bucket.isStickerSeen() ? 1 : 0);
        values.put("fake", bucket.isFake() ? 1 : 0);
        values.put("show", bucket.isShow() ? 1 : 0);
        values.put("sort_id", bucket.getSortId());

        return values;
    }

    /**
     * id is left out for the database to assign. bucket_id must already be set, which saveBucket
     * does before calling this.
     */
    private ContentValues toBucketImageValues(StickerBucketImage bucketImage) {
        ContentValues values = new ContentValues();
        values.put("bucket_id", bucketImage.getBucketId());
        values.put("title", bucketImage.getTitle());
        values.put("path", bucketImage.getPath());

        return values;
    }

    /**
     * Reads the current row without moving the cursor. The query must use BUCKET_COLUMNS so that
     * every name looked up here is present.
     */
    private StickerBucket bucketFromCursor(Cursor c) {
        StickerBucket bucket = new StickerBucket();
        bucket.setId(c.getInt(c.getColumnIndex("id")));
        bucket.setKey(c.getInt(c.getColumnIndex("key")));
        bucket.setTitle(c.getString(c.getColumnIndex("title")));
        bucket.setPath(c.getString(c.getColumnIndex("path")));
        bucket.setDownloaded(c.getInt(c.getColumnIndex("downloaded")) == 1);
        bucket.setForInfo(c.getInt(c.getColumnIndex("is_for_info")) == 1);
        bucket.setStickerSeen(c.getInt(c.getColumnIndex("is_sticker_seen")) == 1);
        bucket.setFake(c.getInt(c.getColumnIndex("fake")) == 1);
        bucket.setShow(c.getInt(c.getColumnIndex("show")) == 1);
        bucket.setSortId(c.getLong(c.getColumnIndex("sort_id")));
        return bucket;
    }

    private StickerBox bucketBoxFromCursor(Cursor c) {
        StickerBox bucketBox = new StickerBox();
        bucketBox.setId(c.getInt(c.getColumnIndex("id")));
        bucketBox.setBucketId(c.getInt(c.getColumnIndex("bucket_id")));
        bucketBox.setRowCount(c.getInt(c.getColumnIndex("row_count")));
        bucketBox.setColumnCount(c.getInt(c.getColumnIndex("column_count")));
        return bucketBox;
    }

    private StickerImage boxImageFromCursor(Cursor c) {
        StickerImage boxImage = new StickerImage();
        boxImage.setBoxId(c.getInt(c.getColumnIndex("box_id")));
        boxImage.setImageId(c.getInt(c.getColumnIndex("image_id")));
        boxImage.setXCount(c.getInt(c.getColumnIndex("x_count")));
        boxImage.setYCount(c.getInt(c.getColumnIndex("y_count")));
        boxImage.setXPosition(c.getInt(c.getColumnIndex("x_position")));
        boxImage.setYPosition(c.getInt(c.getColumnIndex("y_position")));
        boxImage.setFilePath(c.getString(c.getColumnIndex("file_path")));

        return boxImage;
    }

    private StickerBucketImage bucketImageFromCursor(Cursor c) {

        StickerBucketImage bucketImage = new StickerBucketImage();
        bucketImage.setId(c.getInt(c.getColumnIndex("id")));
        bucketImage.setBucketId(c.getInt(c.getColumnIndex("bucket_id")));
        bucketImage.setTitle(c.getString(c.getColumnIndex("title")));
        bucketImage.setPath(c.getString(c.getColumnIndex("path")));

        return bucketImage;
    }

    /**
     * Appends to the given list and returns that same list. Each row triggers a separate
     * getBucketImage query, which yields null when no bucket_images row has that image id.
     */
    private List<StickerImage> fillBoxImages(List<StickerImage> stickers, Cursor c) {

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                StickerImage sticker = boxImageFromCursor(c);
                sticker.setBucketImage(getBucketImage(sticker.getImageId()));
                stickers.add(sticker);
                c.moveToNext();
            }
        }
        return stickers;
    }

    /**
     * getBoxImages runs as a nested query while this cursor is still open. For example, two boxes
     * holding three images each cost one box query, two image queries and six bucket-image
     * queries.
     */
    private List<StickerBox> fillBucketBoxes(List<StickerBox> boxes, Cursor c) {

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                StickerBox box = bucketBoxFromCursor(c);
                box.setImages(getBoxImages(box.getId()));
                boxes.add(box);
                c.moveToNext();
            }
        }

        return boxes;
    }

    /**
     * Keeps the row order of the query, which getAllBuckets sets. Boxes and images are not loaded
     * here.
     */
    private List<StickerBucket> fillBuckets(List<StickerBucket> buckets, Cursor c) {
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                StickerBucket bucket = bucketFromCursor(c);
                buckets.add(bucket);
                c.moveToNext();
            }
        }
        return buckets;
    }

    /**
     * Rows are matched on key, not id, with the key written as a quoted literal in the SQL text.
     * Exceptions are logged and the caller gets no result either way.
     */
    public void deleteBucket(long key) {
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.getWritableDatabase(context);
            if (db != null) {
                db.delete("bucket", "key = '" + key + "'", null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * There is no catch block: a missing database or a failed query propagates to the caller,
     * while finally still closes the cursor.
     */
    public List<StickerImage> getBoxImages(int bucketBoxId) {
        List<StickerImage> images = new ArrayList<StickerImage>();
        SQLiteDatabase db = null;
        Cursor c = null;

        String where = "(box_id = " + bucketBoxId + ")";
        try {
            db = DatabaseHelper.getReadableDatabase(context);
            c = db.query("box_images", BOX_IMAGE_COLUMNS, where, null, null, null, null);
            fillBoxImages(images, c);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return images;
    }

    /**
     * Returns each box already holding its images and their bucket images. Exceptions propagate,
     * as in getBoxImages.
     */
    public List<StickerBox> getBucketBoxes(int bucketId) {
        SQLiteDatabase db = null;
        Cursor c = null;
        String where = "(bucket_id = " + bucketId + ")";
        List<StickerBox> boxes = new ArrayList<StickerBox>();
        try {
            db = DatabaseHelper.getReadableDatabase(context);
            c = db.query("bucket_box", BUCKET_BOX_COLUMNS, where, null, null, null, null);
            fillBucketBoxes(boxes, c);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return boxes;
    }

    public List<StickerBucket> getAllBuckets() {
        List<StickerBucket> buckets = new ArrayList<StickerBucket>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = DatabaseHelper.getReadableDatabase(context);
            // Buckets with is_for_info 0 sort before those with 1, then by ascending sort_id
            // within each group. Only bucket rows are read, not their boxes or images.
            c = db.query("bucket", BUCKET_COLUMNS, null, null, null, null, "is_for_info ASC , sort_id ASC");
            fillBuckets(buckets, c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return buckets;
    }

    public StickerBucket getBucketByKey(int _key) {
        SQLiteDatabase db = null;
        Cursor c = null;
        StickerBucket bucket = null;

        String where = "(key = " + _key + ")";
        try {
            db = DatabaseHelper.getReadableDatabase(context);
            c = db.query("bucket", BUCKET_COLUMNS, where, null, null, null, null);
            // Only the first bucket with that key is used. The method returns null when none
            // matches or when an exception is logged as a warning.
            if (c.moveToFirst()) {
                bucket = bucketFromCursor(c);
            }

        } catch (Exception e) {
            Logger.warn(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return bucket;
    }

    public StickerBucketImage getBucketImage(int _id) {
        SQLiteDatabase db = null;
        Cursor c = null;
        StickerBucketImage bucketImage = null;
        String where = "(id = " + _id + ")";
        try {
            db = DatabaseHelper.getReadableDatabase(context);
            c = db.query("bucket_images", BUCKET_IMAGE_COLUMNS, where, null, null, null, null);
            // Returns null when no row has this id. fillBoxImages then stores that null on the
            // StickerImage.
            if (c.moveToFirst()) {
                bucketImage = bucketImageFromCursor(c);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bucketImage;
    }

    /**
     * The row id that insert returns is discarded, so this call does not update _bucket.getId().
     */
    public void insertBucket(StickerBucket _bucket) {
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.getWritableDatabase(context);
            db.insert("bucket", null, toBucketValues(_bucket));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Order matters here: bucket images are inserted first so they have row ids before box_images
     * rows refer to them through image_id, and each box is inserted before its images so box_id is
     * known. The bucket row must already exist, because only updateBucket runs on it at the end.
     * Any exception is only logged and the rows written here are rolled back, so the caller cannot
     * tell that nothing was saved.
     */
    public void saveBucket(StickerBucket _bucket) {
        SQLiteDatabase db = null;
        // Tracks whether beginTransaction ran, so finally ends the transaction only when one was
        // started. If getWritableDatabase throws, db stays null and endTransaction is skipped.
        boolean inTransaction = false;
        try {
            db = DatabaseHelper.getWritableDatabase(context);
            db.beginTransaction();
            inTransaction = true;
            int bucketId = _bucket.getId();
            for (StickerBucketImage bucketImage : _bucket.getBucketImages()) {
                bucketImage.setBucketId(bucketId);
                long bucketImageId = db.insert("bucket_images", null, toBucketImageValues(bucketImage));
                // insert returns -1 when the row is not written, and that -1 would be stored as
                // the id without raising an exception.
                bucketImage.setId(Long.valueOf(bucketImageId).intValue());
            }

            for (StickerBox box : _bucket.getBoxes()) {
                box.setBucketId(bucketId);
                long boxId = db.insert("bucket_box", null, toBucketBoxValues(box));
                box.setId(Long.valueOf(boxId).intValue());
                for (StickerImage boxImage : box.getImages()) {
                    boxImage.setBoxId(box.getId());
                    // The image id comes from the StickerBucketImage attached to this box image.
                    // It carries the new row id only if it is the same object updated in the first
                    // loop. A null bucket image throws, and the exception is logged and everything
                    // rolls back.
                    boxImage.setImageId(boxImage.getBucketImage().getId());
                    db.insert("box_images", null, toBoxImageValues(boxImage));
                }
            }

            // updateBucket fetches its own database handle and catches its own exceptions. A
            // failure there is only logged and does not stop the next line from marking the
            // transaction successful.
            updateBucket(_bucket);
            // Without this call, endTransaction rolls back every insert above.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (inTransaction) {
                db.endTransaction();
            }
        }
    }

    public void setBucketSeen(int bucketId, boolean is_seen) {
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("is_sticker_seen", is_seen ? 1 : 0);
            // The bucket is matched by id, not by key, with the id written into the SQL text.
            String whereClause = "id=" + bucketId;
            db.update("bucket", values, whereClause, null);
        } catch (Exception e) {
            Logger.error(TAG, "setBucketSeenByKey e = " + e.toString());
        }
    }

    public void updateBucket(StickerBucket _bucket) {
        SQLiteDatabase db = null;
        try {
            String where = "id=" + _bucket.getId();
            db = DatabaseHelper.getWritableDatabase(context);
            db.update("bucket", toBucketValues(_bucket), where, null);

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * There is no try block, so a null database or an SQL error reaches the caller, unlike the
     * logged failures elsewhere in this class.
     */
    public void setBucketDownloaded(int bucketId, boolean status) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
        values.put("downloaded", status ? 1 : 0);
        String whereClause = "id=" + bucketId;
        db.update("bucket", values, whereClause, null);
    }

    /**
     * sort_id is the second ordering key in getAllBuckets, so this changes where the bucket
     * appears within its is_for_info group.
     */
    public void setBucketSortId(int bucketId, long sortId) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
        values.put("sort_id", sortId);
        String whereClause = "id=" + bucketId;
        db.update("bucket", values, whereClause, null);
    }

    public void setBucketShow(int bucketId, boolean show) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
        values.put("show", show ? 1 : 0);
        // The id is passed as a bound argument rather than written into the SQL text as the other
        // setters do, which gives the same match for an int.
        db.update("bucket", values, "id=?", new String[]{String.valueOf(bucketId)});
    }
}
