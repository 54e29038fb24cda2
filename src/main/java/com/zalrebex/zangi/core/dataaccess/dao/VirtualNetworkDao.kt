/*
 * Keeps VirtualNetwork records in t_virtual_network, keyed by t_v_n_id. insertOrUpdate and
 * insertAll call findById for each network to choose between an insert and updateNetwork.
 * updateNetwork writes on a new thread, so those updates may land after the caller returns. Reads
 * map cursor rows through readNetwork, and writes build their values with buildValues. Most
 * methods are synchronized on the instance, but deleteAll and insertAll are not.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.utils.Logger

class VirtualNetworkDao(val context: Context) {
    private val tag: String = VirtualNetworkDao::class.java.simpleName
    private val columns: Array<String> = arrayOf("t_v_n_id", "t_v_n_nikname", "t_v_n_label", "t_v_n_callname")

    /**
     * Reads columns by name, so the cursor must be on a row that holds all four columns of the
     * projection.
     */
    @Synchronized
    private fun readNetwork(cursor: Cursor): VirtualNetwork = VirtualNetwork(cursor.getLong(cursor.getColumnIndex("t_v_n_id")),
            cursor.getString(cursor.getColumnIndex("t_v_n_nikname")),
            cursor.getString(cursor.getColumnIndex("t_v_n_label")),
            cursor.getString(cursor.getColumnIndex("t_v_n_callname")))

    @Synchronized
    private fun buildValues(n: VirtualNetwork): ContentValues = ContentValues().apply {
        put("t_v_n_id", n.networkId)
        put("t_v_n_nikname", n.nickname)
        put("t_v_n_label", n.label)
        put("t_v_n_callname", n.callName)
    }

    fun deleteAll() {
        try {
            val db = DatabaseHelper.getWritableDatabase(context)
            // A null database or any exception leaves the table as it was; failures are only
            // logged.
            db?.delete("t_virtual_network", null, null)
        } catch (ex: Exception) {
            Logger.error(tag, "VirtualNetwork deleteAll " + ex.message)
        }
    }

    @Synchronized
    fun findById(netId: Long): VirtualNetwork? {
        var c: Cursor? = null
        var n: VirtualNetwork? = null
        try {
            val db = DatabaseHelper.getReadableDatabase(context) ?: return null
            val where = "t_v_n_id=" + netId
            c = db.query("t_virtual_network", columns, where, null, null, null, null) ?: return null
            // Only the first matching row is read; no row, no database, a null cursor or an
            // exception all give null.
            if (c.moveToFirst()) {
                n = readNetwork(c)
            }
        } catch (ex: Exception) {
            Logger.error(tag, "VirtualNetwork get " + ex.message)
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }
        return n
    }

    @Synchronized
    fun listAll(): List<VirtualNetwork> {
        val nets: MutableList<VirtualNetwork> = ArrayList<VirtualNetwork>()
        var c: Cursor? = null
        try {
            val db = DatabaseHelper.getReadableDatabase(context)
            if (db != null) {
                c = db.query("t_virtual_network", columns, null, null, null, null, null)
            }
            // A null database, an empty table or an exception gives an empty list; rows read
            // before an exception stay in it.
            if (c != null && c.moveToFirst()) {
                do {
                    nets.add(readNetwork(c))
                } while (c.moveToNext())
            }
        } catch (ex: Exception) {
            Logger.error(tag, "get virtual network list " + ex.message)
        } finally {
            c?.close()
        }
        return nets
    }

    @Synchronized
    fun insertOrUpdate(virtualNetwork: VirtualNetwork) {
        try {
            // A null networkId is looked up as 0; when a row already exists, the network goes to
            // updateNetwork, which runs on its own thread.
            val existing = findById(virtualNetwork.networkId ?: 0L)
            if (existing != null) {
                updateNetwork(virtualNetwork)
                return
            }
            val db = DatabaseHelper.getWritableDatabase(context)
            val cv = buildValues(virtualNetwork)
            db?.insert("t_virtual_network", null, cv)
        } catch (ex: Exception) {
            Logger.error(tag, "VirtualNetwork insert " + ex.message)
        }
    }

    fun insertAll(networks: Collection<VirtualNetwork>?) {
        if (networks == null || networks.isEmpty()) {
            Logger.error(tag, "VIRTUAL_NETWORK multiInsert on empty list")
            return
        }
        val db = DatabaseHelper.getWritableDatabase(context) ?: return

        val sql = "INSERT INTO t_virtual_network (t_v_n_id,t_v_n_nikname,t_v_n_label,t_v_n_callname) VALUES (?,?,?,?)"

        var stmt: SQLiteStatement? = null
        var inTransaction = false
        try {
            stmt = db.compileStatement(sql)
            // If the database is closed, nothing is written and no transaction starts, which is
            // why inTransaction guards endTransaction.
            if (db.isOpen) {
                db.beginTransaction()
                inTransaction = true
                for (n in networks) {
                    // Networks without an id are skipped; ones already stored go to updateNetwork,
                    // whose thread writes outside this transaction.
                    val id = n.networkId ?: continue
                    val existing = findById(id)
                    if (existing != null) {
                        updateNetwork(n)
                        continue
                    }
                    // Clearing the bindings keeps values from the previous network from carrying
                    // over; each null field is bound as NULL because bindString rejects null.
                    stmt.clearBindings()
                    stmt.bindLong(1, id)
                    if (n.nickname != null) {
                        stmt.bindString(2, n.nickname)
                    } else {
                        stmt.bindNull(2)
                    }
                    if (n.label != null) {
                        stmt.bindString(3, n.label)
                    } else {
                        stmt.bindNull(3)
                    }
                    if (n.callName != null) {
                        stmt.bindString(4, n.callName)
                    } else {
                        stmt.bindNull(4)
                    }
                    stmt.executeInsert()
                }
                // Reached only when the loop finishes; after an exception, endTransaction rolls
                // back every insert made by this call.
                db.setTransactionSuccessful()
            }
        } catch (ex: Exception) {
            Logger.errorWithThrowable(tag, "VirtualNetwork multiInsert " + ex.message, ex)
        } finally {
            if (inTransaction) {
                db.endTransaction()
            }
            stmt?.close()
        }
    }

    @Synchronized
    fun updateNetwork(virtualNetwork: VirtualNetwork) {
        // The write happens on a new thread, so this returns at once, and errors are only logged
        // on that thread, never seen by the caller.
        Thread(Runnable {
            try {
                val db = DatabaseHelper.getWritableDatabase(context)
                val cv = buildValues(virtualNetwork)
                db?.update("t_virtual_network", cv, "t_v_n_id = " + virtualNetwork.networkId, null)
            } catch (ex: Exception) {
                Logger.error(tag, "VirtualNetwork update " + ex.message)
            }
        }).start()
    }
}
