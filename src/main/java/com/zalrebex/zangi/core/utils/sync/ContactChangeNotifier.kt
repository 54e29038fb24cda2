package com.zalrebex.zangi.core.utils.sync

import android.util.Log

class ContactChangeNotifier {
    private val pendingDebounce: AppExecutors.DebouncingTimer<Unit> =
            AppExecutors.DebouncingTimer(1000, FlushTask)
    private val pendingSync: AppExecutors.DebouncingTimer<Unit> =
            AppExecutors.DebouncingTimer(SYNC_DEBOUNCE_MS, SyncFlushTask)

    private object FlushTask : () -> Unit {
        override fun invoke() {
            instance.flushPending()
        }
    }

    private object SyncFlushTask : (Unit?) -> Unit {
        override fun invoke(unit: Unit?) {
            synchronized(instance) {
                instance.syncContacts()
            }
        }
    }

    fun requestSyncAfterAddOrEdit() {
        pendingSync.trigger(Unit)
    }

    fun notifyZangiMessageContactsAboutChanges() {
        scheduleNotify()
    }

    fun notifyContactsChanged() {
        scheduleNotify()
    }

    fun scheduleSync() {
        scheduleNotify()
    }

    fun syncContacts() {
        ContactsSyncHelper.getInstance().callSyncContacts()
    }

    private fun scheduleNotify() {
        pendingDebounce.trigger(Unit)
    }

    private fun flushPending() {
        Log.i(TAG, "Notify contacts about changes contact")
        ContactsManager.getInstance().notifyContactsAboutChanges()
    }

    companion object {
        private const val TAG = "ContactChangeNotifier"

        private const val SYNC_DEBOUNCE_MS = 5000L

        @JvmStatic
        val instance: ContactChangeNotifier = ContactChangeNotifier()
    }
}
