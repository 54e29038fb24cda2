/*
 * Pairs each column kind with its SQL type text; some variants add a default of 0 or NULL, or an
 * autoincrementing primary key, and sqlTypeOf returns that text.
 */
package com.zalrebex.zangi.core.database

enum class DbColumnType(val sqlType: String) {
    DBINT("INT"),
    DBINT_DEFAULT("INT DEFAULT 0"),
    DBINT_AUTO("INTEGER PRIMARY KEY AUTOINCREMENT"),
    DBBIGINT("BIGINT"),
    DBBIGINT_DEFAULT("BIGINT DEFAULT 0"),
    DBSTRING("TEXT"),
    DBBLOB("BLOB"),
    DBBLOB_DEFAULT("BLOB DEFAULT NULL");

    companion object {
        fun sqlTypeOf(dbTableType: DbColumnType): String {
            return dbTableType.sqlType
        }
    }
}
