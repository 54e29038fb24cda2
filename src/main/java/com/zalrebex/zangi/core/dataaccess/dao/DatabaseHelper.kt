/*
 * Gives the DAOs a writable or readable SQLiteDatabase from ZangiDatabaseHelper, obtained on each
 * call with the caller's context.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.zalrebex.zangi.core.database.ZangiDatabaseHelper

/**
 * Hands the DAOs the app's database, opened once through ZangiDatabaseHelper.
 */
object DatabaseHelper {

    @JvmStatic
    fun getWritableDatabase(context: Context): SQLiteDatabase {
        // The !! throws NullPointerException when obtain returns null; the DAOs catch it and log
        // it.
        return ZangiDatabaseHelper.obtain(context)!!.writableDatabase
    }

    @JvmStatic
    fun getReadableDatabase(context: Context): SQLiteDatabase {
        return ZangiDatabaseHelper.obtain(context)!!.readableDatabase
    }
}
