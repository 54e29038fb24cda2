/*
 * Stores Profile records in the user_profile SQLite table, keyed by a numeric id taken from a
 * phone number string. Writes build ContentValues from the Profile getters, either in toValues or
 * inline in updateProfile. Reads go through profileFromCursor, which profilesFromCursor runs once
 * per row. Each public method fetches its database from DatabaseHelper on every call and wraps the
 * database work in a try block that logs exceptions rather than throwing them. When the database
 * is missing or a query fails, a method returns an empty list, null or zero, or leaves the table
 * unchanged.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ProfileDao {

    private final String TAG = ProfileDao.class.getSimpleName();

    private Context context;

    /**
     * Projection used by every query in this class. profileFromCursor looks each column up by
     * name, so the order here does not matter, but all seven names must stay present.
     */
    public final String[] columns = new String[]{
            "id",
            "first_name",
            "last_name",
            "photo_hash",
            "profile_state",
            "cont_extid",
            "TABLE_USER_PROFILE_PATH"};

    public ProfileDao(Context context) {
        this.context = context;
    }

    /**
     * The number becomes the long id column, so a number with characters such as spaces or dashes
     * makes Long.valueOf throw NumberFormatException. insertProfile catches and logs that
     * exception, and no row is written.
     */
    private ContentValues toValues(Profile profile, String number) {
        ContentValues value = new ContentValues();
        value.put("id", Long.valueOf(number));
        value.put("first_name", profile.getFirstName());
        value.put("last_name", profile.getLastName());
        value.put("photo_hash", profile.getImg());
        value.put("profile_state", profile.getState());
        value.put("cont_extid", profile.getContExtId());
        value.put("TABLE_USER_PROFILE_PATH", profile.getPath());
        return value;
    }

    /**
     * A null cursor or one with no rows gives an empty list. The cursor is left open, so the
     * caller has to close it.
     */
    private List<Profile> profilesFromCursor(Cursor c) {
        List<Profile> profiles = new ArrayList<Profile>();
        if (c == null)
            return profiles;
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                Profile profile = profileFromCursor(c);
                profiles.add(profile);
                c.moveToNext();
            }
        }
        return profiles;
    }

    /**
     * Returns the count of rows removed, or 0 if the database is unavailable or the delete throws.
     * The number is matched exactly as given, without the normalization that getProfile applies.
     */
    public int deleteProfile(String number) {
        int count = 0;
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.getWritableDatabase(context);
            if (db != null) {
                String where = "(id = ?)";
                count = db.delete("user_profile", where, new String[]{number});
            }
        } catch (Exception e) {
            Logger.error(TAG, "PROF_ILE " + e.getMessage());
        }
        return count;
    }

    /**
     * Reads only the row the cursor is on and does not move the cursor. The id is read as a string
     * and handed to the Profile constructor, and the other columns are copied through the setters.
     */
    public Profile profileFromCursor(Cursor c) {
        int idIndex = c.getColumnIndex("id");
        int first_name = c.getColumnIndex("first_name");
        int last_name = c.getColumnIndex("last_name");
        int photo_hash = c.getColumnIndex("photo_hash");
        int profile_state = c.getColumnIndex("profile_state");
        int cont_external_id = c.getColumnIndex("cont_extid");
        int path = c.getColumnIndex("TABLE_USER_PROFILE_PATH");

        Profile profile = new Profile(c.getString(idIndex));
        profile.setFirstName(c.getString(first_name));
        profile.setLastName(c.getString(last_name));
        profile.setImg(c.getString(photo_hash));
        profile.setState(c.getInt(profile_state));
        profile.setContExtId(c.getLong(cont_external_id));
        profile.setPath(c.getString(path));
        return profile;
    }

    public List<Profile> getAllProfiles() {
        List<Profile> profiles = new ArrayList<Profile>();
        Cursor c = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            if (db == null) return profiles;
            String where = "(profile_state <>  + 2 OR profile_state <>  + 2)";
            // The cursor is closed in finally, after profilesFromCursor has copied every row into
            // Profile objects.
            c = db.query("user_profile", columns, where, null, null, null, null);
            profiles = profilesFromCursor(c);
        } catch (Exception e) {
            Logger.error(TAG, "filed to get all profiles" + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return profiles;
    }

    public Profile getProfile(String number) {
        Profile profile = null;
        Cursor c = null;
        String where = "(id = ?)";
        // The key is normalized with AppUtils.normalizeNumber here. deleteProfile,
        // searchProfileByNumber and updateProfile pass their number unchanged.
        String[] whereArgs = new String[]{AppUtils.normalizeNumber(number)};
        try {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            if (db == null)
                return null;

            c = db.query("user_profile", columns, where, whereArgs, null, null, null);
            if (c == null) {
                return null;
            }
            // Only the first matching row is used. The method returns null when nothing matches,
            // the database is missing, or an exception was logged.
            if (c.moveToFirst()) {
                profile = profileFromCursor(c);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return profile;
    }

    public void insertProfile(Profile profile, String number) {
        // Numbers containing gid are never stored. A null number throws here, outside the try
        // block, so that exception reaches the caller.
        if (number.contains("gid"))
            return;
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.getWritableDatabase(context);
            // A null database or an unparsable number only produces a logged exception. The row id
            // that insert returns is ignored, so a failed insert goes unreported.
            db.insert("user_profile", null, toValues(profile, number));
        } catch (Exception e) {
            Logger.error(TAG, "PROF_ILE " + e.getMessage());
        }
    }

    /**
     * Returns every row whose id equals the number as given. The list is empty when the database
     * is missing or an exception is logged.
     */
    public List<Profile> searchProfileByNumber(String _number) {
        Cursor c = null;
        List<Profile> profilesList = new ArrayList<Profile>();
        try {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            if (db == null) return profilesList;
            String where = "(id = ? )";
            c = db.query("user_profile", columns, where, new String[]{_number}, null, null, null);
            profilesList = profilesFromCursor(c);
        } catch (Exception e) {
            Logger.error(TAG, "searchProfileByNumber _number = " + _number + " Exception = " + e.toString());
        } finally {
            if (c != null) {
                c.close();
            }

        }
        return profilesList;
    }

    public void updateProfile(Profile profile, String number) {
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.getWritableDatabase(context);
            ContentValues cv = new ContentValues();
            cv.put("first_name", profile.getFirstName());
            cv.put("last_name", profile.getLastName());
            cv.put("photo_hash", profile.getImg());
            cv.put("profile_state", profile.getState());
            cv.put("cont_extid", profile.getContExtId());
            cv.put("TABLE_USER_PROFILE_PATH", profile.getPath());

            // The id column itself is not rewritten: only the six other fields of the row matching
            // number change. When no row matches, nothing is written.
            String where = "id=?";
            db.update("user_profile", cv, where, new String[]{number});
        } catch (Exception e) {
            Logger.error(TAG, "PROF_ILE " + e.getMessage());
        }
    }
}
