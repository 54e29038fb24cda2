/*
 * Owns the single SQLiteOpenHelper of common.db and creates its country and chat_info tables on
 * first open. getDatabase is synchronized and creates the helper lazily from the application
 * context, so every caller shares one helper. initialize only forces that first open. When the
 * database is created, the country table gets one row for each region that PhoneNumberUtil
 * supports, in sorted ISO order, all inside one transaction.
 */
package com.zalrebex.zangi.core.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/**
 * Opens the app's common database, which holds what does not belong to one account: the
 * countries with their dialing codes, and the chat info entries. The country table is filled once,
 * from the regions the phone number library knows.
 */
object DatabaseInitializer {
    private const val DATABASE_NAME = "common.db"
    /**
     * Read and written only inside the synchronized getDatabase.
     */
    private var helper: CommonDatabase? = null

    @JvmStatic
    fun initialize(context: Context) {
        getDatabase(context)
    }

    @JvmStatic
    @Synchronized
    fun getDatabase(context: Context): SQLiteDatabase {
        var current = helper
        if (current == null) {
            // The application context keeps this long-lived object from holding on to an Activity.
            current = CommonDatabase(context.applicationContext)
            helper = current
        }
        // Always returns the writable database; the DAOs also use it for reads.
        return current.writableDatabase
    }

    private class CommonDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE country (country_id INTEGER PRIMARY KEY AUTOINCREMENT, country_iso TEXT, country_name TEXT, country_code INTEGER);")
            db.execSQL("CREATE TABLE chat_info (chat_info_key TEXT PRIMARY KEY, chat_info_label TEXT, chat_info_count INTEGER, chat_info_value TEXT);")
            val phoneNumbers = PhoneNumberUtil.getInstance()
            db.beginTransaction()
            try {
                for (iso in phoneNumbers.supportedRegions.sorted()) {
                    val values = ContentValues()
                    values.put("country_iso", iso)
                    // The name comes from the JDK's locale data in English, which is the form
                    // EntryQueryDao's name lookups have to match.
                    values.put("country_name", Locale("", iso).getDisplayCountry(Locale.ENGLISH))
                    values.put("country_code", phoneNumbers.getCountryCodeForRegion(iso))
                    db.insert("country", null, values)
                }
                // Without this call, endTransaction rolls back every insert and the country table
                // stays empty.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }
}
