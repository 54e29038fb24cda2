/*
 * Funnels contact-change events into two timers and builds contact-list rows from ContactCache.
 * Every notify and schedule call, including the companion's callbacks, ends in scheduleNotify,
 * whose timer runs FlushTask and so flushPending to tell ContactsManager.
 * requestSyncAfterAddOrEdit uses a second timer that runs syncContacts. Both tasks act on the
 * companion's instance, lookups delegate to ContactLookup, and the row lists rely on
 * ContactWrapper's sort order.
 */
package com.zalrebex.zangi.core.utils.sync

import android.util.Log
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.dataaccess.dao.ContactDao
import com.zalrebex.zangi.core.database.ContactCache
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactWrapper

class ContactChangeNotifier {
    /**
     * Built with 1000 and FlushTask; every scheduleNotify call triggers it.
     */
    private val pendingDebounce: AppExecutors.DebouncingTimer<Unit> =
            AppExecutors.DebouncingTimer(1000, FlushTask)
    /**
     * Built with SYNC_DEBOUNCE_MS and SyncFlushTask; only requestSyncAfterAddOrEdit triggers it.
     */
    private val pendingSync: AppExecutors.DebouncingTimer<Unit> =
            AppExecutors.DebouncingTimer(SYNC_DEBOUNCE_MS, SyncFlushTask)

    /**
     * Runs flushPending on the companion's instance, not on the notifier that owns the timer.
     */
    private object FlushTask : () -> Unit {
        override fun invoke() {
            instance.flushPending()
        }
    }

    /**
     * Ignores the timer's Unit argument; syncContacts runs while holding the instance's monitor,
     * so two runs of this task never call it at once.
     */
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

    /**
     * These three entry points do the same thing and differ only in name; scheduleSync schedules
     * the notification, not a sync.
     */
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

    /**
     * The monitor held while getContacts and getSelectableContacts read ContactCache.
     */
    fun getLock(): Any = ContactLookup.getLock()

    fun findContact(number: String?, email: String?): Contact? = ContactLookup.findContact(number, email)

    fun getContact(number: String?, email: String?): Contact? = ContactLookup.findContact(number, email)

    fun search(text: String?, filterCode: Int, expandNumbers: Boolean): MutableList<Contact> =
            ContactLookup.searchContacts(text, filterCode, expandNumbers)

    /** The number of contacts that use the app. */
    fun getContactsCount(): Int = ContactCache.getZangiContacts().size

    /** The contact list rows: the favorites first, then every contact, each part by name. */
    fun getContacts(): ArrayList<ContactWrapper> {
        // Example: cached A (favorite) and B give the rows favorite A, then A, then B, so each
        // favorite shows twice.
        val rows = ArrayList<ContactWrapper>()
        synchronized(getLock()) {
            val contacts = ContactCache.getAllContacts()
            // Favorites without an identifire are left out of the favorites part but still appear
            // as ordinary rows.
            contacts.filter { it.isFavorite && it.identifire != null }
                    .map { ContactWrapper().apply { favoriteObj = it } }.sorted().forEach { rows.add(it) }
            rows.addAll(contactRows(contacts))
        }
        return rows
    }

    /**
     * The contacts tab's rows of the given contacts under the favorites part: its header, the
     * favorites among them and the row that adds favorites, with the rows that create a group and
     * a channel; the rows' names put each in its place.
     */
    fun withFavorites(contacts: List<Contact>): ArrayList<ContactWrapper> {
        // Unlike getContacts, this takes no lock and sorts all rows together once, so where the
        // header and action rows land comes from ContactWrapper's comparison, not from the order
        // they are added.
        val rows = contactRows(contacts)
        contacts.filter { it.isFavorite && it.identifire != null }.forEach { rows.add(ContactWrapper().apply { favoriteObj = it }) }
        rows.add(ContactWrapper().apply { setFavoriteDivider() })
        rows.add(ContactWrapper().apply { setSubListFavorite() })
        rows.add(ContactWrapper().apply { setSubListCreateGroupType() })
        rows.add(ContactWrapper().apply { setSubListCreateChannelType() })
        rows.sort()
        return rows
    }

    /** The rows a multi-selection picks from: every contact once, without the favorites part. */
    fun getSelectableContacts(): ArrayList<ContactWrapper> {
        synchronized(getLock()) {
            return contactRows(ContactCache.getAllContacts())
        }
    }

    /**
     * Wraps each contact as a contact row and sorts the rows; returns a new mutable list that
     * callers append to.
     */
    private fun contactRows(contacts: List<Contact>): ArrayList<ContactWrapper> =
            ArrayList(contacts.map { ContactWrapper().apply { contactObj = it } }.sorted())

    /**
     * The flag is set in memory first, then written through ContactDao as 1 or 0, and then a
     * notification is scheduled.
     */
    fun setFavorite(contact: Contact?, favorite: Boolean) {
        if (contact == null) {
            return
        }
        contact.isFavorite = favorite
        ContactDao(MainApplication.getContext()).setFavorite(contact, if (favorite) 1 else 0)
        notifyContactsChanged()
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

        /**
         * The shared notifier that both timer tasks act on; INSTANCE is the same object, exposed
         * as a field.
         */
        @JvmStatic
        val instance: ContactChangeNotifier = ContactChangeNotifier()

        @JvmField
        val INSTANCE: ContactChangeNotifier = instance

        @JvmField
        val ContactLookup = com.zalrebex.zangi.core.utils.sync.ContactLookup

        @JvmField
        val contactLookup = com.zalrebex.zangi.core.utils.sync.ContactLookup

        fun findContact(number: String?, email: String?): Contact? = instance.findContact(number, email)

        fun getContact(number: String?, email: String?): Contact? = instance.getContact(number, email)

        /**
         * These four callbacks ignore their argument; each only schedules the notification.
         */
        fun notifyChanged(contact: Contact?) {
            instance.notifyContactsChanged()
        }

        fun onContactAdded(contact: Contact?) {
            instance.notifyContactsChanged()
        }

        fun onContactsDeleted(contacts: List<Contact>?) {
            instance.notifyContactsChanged()
        }

        fun onContactsCleared() {
            instance.notifyContactsChanged()
        }

        /** The given contacts become the favorites: the other favorites stop being ones. */
        fun setFavoriteContacts(contacts: List<Contact>) {
            // Example: favorites A and B with contacts [B, C] unfavorite A, then mark B and C, so
            // B is written again. Membership uses equals, and each setFavorite call triggers the
            // shared timer again.
            ContactCache.getAllContacts().filter { it.isFavorite && it !in contacts }.forEach { instance.setFavorite(it, false) }
            contacts.forEach { instance.setFavorite(it, true) }
        }
    }
}
