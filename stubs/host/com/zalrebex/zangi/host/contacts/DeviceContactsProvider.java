/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), test scope only.
 * Robolectric has no contacts provider; this one keeps the device's address book in an in-memory
 * SQLite database: raw contacts and their data rows (name, phones, emails, photo), with the
 * contacts, data, phones and emails tables of ContactsContract as views over them (one contact
 * per raw contact). A run installs it with install() and puts the device owner's contacts in with
 * add(); the app reads and writes it through its ContentResolver as it would on a phone.
 */
package com.zalrebex.zangi.host.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public final class DeviceContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers a new, empty provider for the contacts authority, as the device has one. */
    public static DeviceContactsProvider install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        return Robolectric.buildContentProvider(DeviceContactsProvider.class).create(info).get();
    }

    /** A contact that the device owner has in the address book; returns its contact id. */
    public static long add(String displayName, String number) {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, displayName);
        resolver.insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
        return rawId;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT,"
                + " sync1 TEXT, sync2 TEXT, starred INTEGER NOT NULL DEFAULT 0, updated INTEGER NOT NULL DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, contact_id INTEGER, mimetype TEXT NOT NULL, data_version INTEGER NOT NULL DEFAULT 0,"
                + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,"
                + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT");
        for (int i = 1; i <= 15; i++) data.append(i == 15 ? ", data15 BLOB" : ", data" + i + " TEXT");
        db.execSQL(data.append(")").toString());
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.sync1 AS sync1, r.sync2 AS sync2,"
                + " r.starred AS starred, r.account_type AS account_type, r.account_name AS account_name,"
                + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
                + "') AS display_name FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id");
        db.execSQL("CREATE VIEW view_contacts AS SELECT r._id AS _id, r._id AS name_raw_contact_id, r._id AS lookup,"
                + " n.data1 AS display_name, n.data1 AS display_name_primary, n.data1 AS sort_key,"
                + " CASE WHEN n.data1 IS NULL THEN 0 ELSE 40 END AS display_name_source,"
                + " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
                + " r.updated AS contact_last_updated_timestamp, r.starred AS starred, NULL AS photo_thumb_uri, NULL AS photo_uri"
                + " FROM raw_contacts r LEFT JOIN data n ON n.raw_contact_id = r._id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
                + "'");
        return true;
    }

    /** The table or view behind a URI, with the selection its path adds (a kind of data, an id). */
    private String[] target(Uri uri, boolean write) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        String last = path.get(path.size() - 1);
        String id = last.matches("\\d+") ? last : null;
        switch (first) {
            case "contacts":
                return new String[]{write ? "raw_contacts" : "view_contacts", id == null ? null : "_id = " + id};
            case "raw_contacts":
                return new String[]{"raw_contacts", id == null ? null : "_id = " + id};
            case "data":
                String kind = path.size() > 1 && "phones".equals(path.get(1)) ? Phone.CONTENT_ITEM_TYPE
                        : path.size() > 1 && "emails".equals(path.get(1)) ? Email.CONTENT_ITEM_TYPE : null;
                String where = kind == null ? null : "mimetype = '" + kind + "'";
                if (id != null) where = (where == null ? "" : where + " AND ") + "_id = " + id;
                return new String[]{write ? "data" : "view_data", where};
            default:
                return null;
        }
    }

    private static String and(String a, String b) {
        if (a == null || a.isEmpty()) return b;
        if (b == null || b.isEmpty()) return a;
        return "(" + a + ") AND (" + b + ")";
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri, false);
        if (t == null) return null;
        // a cursor handed across processes finds its columns whatever their case; SQLite's own does not
        return new CursorWrapper(db.query(t[0], projection, and(t[1], selection), selectionArgs, null, null, sortOrder)) {
            @Override
            public int getColumnIndex(String name) {
                String[] names = getColumnNames();
                for (int i = 0; i < names.length; i++) if (names[i].equalsIgnoreCase(name)) return i;
                return -1;
            }
        };
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri, true);
        if (t == null) return null;
        ContentValues row = new ContentValues(values);
        if ("data".equals(t[0])) {
            // one contact per raw contact: the contact id is the raw contact's id
            row.put(ContactsContract.Data.CONTACT_ID, row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
            db.execSQL("UPDATE raw_contacts SET updated = ? WHERE _id = ?", new Object[]{System.currentTimeMillis(), row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)});
        } else {
            row.put("updated", System.currentTimeMillis());
        }
        long id = db.insertOrThrow(t[0], null, row);
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri, true);
        if (t == null) return 0;
        int count = db.update(t[0], values, and(t[1], selection), selectionArgs);
        if (count > 0) changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri, true);
        if (t == null) return 0;
        // a contact's data rows drop out of the views with it
        int count = db.delete(t[0], and(t[1], selection), selectionArgs);
        if (count > 0) changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
