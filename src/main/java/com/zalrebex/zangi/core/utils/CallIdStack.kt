/*
 * Remembers recent call ids, each with an IN_CALL or CALL_FINISHED status, in insertion order, so
 * callers can ask whether an id was seen and in which state. Each entry is a map under the callId
 * and status keys, and count is kept equal to entries.size by hand on every add and remove. The
 * public methods other than addCallIdWithoutSync do their work inside synchronized(LOCK).
 */
package com.zalrebex.zangi.core.utils

object CallIdStack {
    private val TAG = "CallIdStack"
    private const val MAX_SIZE = 5
    /**
     * Monitor for entries and count; pushCallId itself takes no lock.
     */
    private val LOCK = Any()


    private const val CALL_ID_KEY = "callId"
    private const val STATUS_KEY = "status"

    /**
     * pushCallId compares this value with MAX_SIZE, not entries.size, so the two must change
     * together.
     */
    private var count = 0
    private val entries = ArrayList<HashMap<String, Any>>()

    enum class CallStatus {
        IN_CALL,
        CALL_FINISHED
    }

    /**
     * count tracks entries.size. Adding proceeds while count is at most MAX_SIZE, so up to six
     * entries fit. When full, the oldest entry is dropped and the add is retried. For
     * example, with six ids held, a seventh replaces the first.
     */
    private fun pushCallId(callId: String?, callStatus: CallStatus) {
        if (null == callId) {
            Logger.info(TAG, "CallIdStacks -> addCallId callId is null")
            return
        }
        Logger.info(TAG, "CallIdStacks -> addCallId callId $callId status $callStatus")
        if (count <= MAX_SIZE) {
            entries.add(HashMap<String, Any>().apply {
                put(STATUS_KEY, callStatus)
                put(CALL_ID_KEY, callId)
            })
            count++
        } else {
            // With count at six, this makes it five, removes the oldest entry and runs pushCallId
            // again; that pass takes the add branch and brings count back to six.
            count--
            if (entries.size > 0) {
                entries.removeAt(0)
            }
            addCallIdWithoutSync(callId, callStatus)
        }
    }

    fun addCallId(callId: String?, callStatus: CallStatus) {
        Logger.info(TAG, "CallId Stacks -> addCallId Waiting for synchronized")
        synchronized(LOCK) {
            pushCallId(callId, callStatus)
        }
    }

    /**
     * Takes no lock. Inside this object it is called from pushCallId's overflow branch and from
     * updateCallIdStatus, which run under LOCK when entered through addCallId or
     * updateCallIdStatus.
     */
    fun addCallIdWithoutSync(callId: String?, callStatus: CallStatus) {
        Logger.info(TAG, "CallIdStacks -> addCallIdWOSync")
        pushCallId(callId, callStatus)
    }

    fun hasCallId(callId: String?): Boolean {
        if (null == callId) {
            Logger.info(TAG, "CallIdStacks -> checkStatus callId is null")
            return false
        }
        Logger.info(TAG, "CallIdStacks -> checkCallId Waiting for synchronized")
        synchronized(LOCK) {
            Logger.info(TAG, "CallIdStacks -> checkCallId callId $callId")
            for (entry in entries) {
                if (entry[CALL_ID_KEY] == callId) {
                    Logger.info(TAG, "CallIdStacks -> checkCallId CallId already exist $callId")
                    return true
                }
            }
            Logger.info(TAG, "CallIdStacks -> checkCallId CallId not exist $callId")
            return false
        }
    }

    fun hasCallIdStatus(callId: String?, callStatus: CallStatus): Boolean {
        if (null == callId) {
            Logger.info(TAG, "CallIdStacks -> checkStatus callId is null")
            return false
        }
        Logger.info(TAG, "CallIdStacks -> checkStatus Waiting for synchronized")
        synchronized(LOCK) {
            Logger.info(TAG, "CallIdStacks -> checkStatus callId $callId status $callStatus")
            for (entry in entries) {
                // Only the first entry with this id decides the answer; an id that is not held
                // gives false.
                if (entry[CALL_ID_KEY] == callId) {
                    if (entry[STATUS_KEY] != callStatus) {
                        Logger.info(TAG, "CallIdStacks -> checkStatus CallId's status $callStatus not exist  $callId")
                        return false
                    }
                    Logger.info(TAG, "CallIdStacks -> checkStatus CallId's status $callStatus already exist  $callId")
                    return true
                }
            }
        }
        return false
    }

    /**
     * Removes the first entry for the id and appends it again with the new status, so it also
     * becomes the newest: updating b in [a, b, c] gives [a, c, b]. An id that is not held is
     * simply added.
     */
    fun updateCallIdStatus(callId: String?, callStatus: CallStatus) {
        if (null == callId) {
            Logger.info(TAG, "CallIdStacks -> updateCallIdStatus callId is null")
            return
        }
        Logger.info(TAG, "CallIdStacks -> updateCallIdStatus Waiting for synchronized")
        synchronized(LOCK) {
            Logger.info(TAG, "CallIdStacks -> updateCallIdStatus callId $callId status $callStatus")
            for (entry in entries) {
                if (entry[CALL_ID_KEY] == callId) {
                    count--
                    entries.remove(entry)
                    // Leaving the for-each loop right after the removal keeps its iterator from
                    // throwing ConcurrentModificationException.
                    break
                }
            }
            addCallIdWithoutSync(callId, callStatus)
        }
    }
}
