/*
 * A process-wide publish/subscribe hub. Callers register a callback under an owner object and a
 * notification id. Posting an id invokes every callback registered for it with one payload object.
 * Registrations live in a sparse array of lists keyed by the id's enum ordinal, and every change
 * to that array is made under this object's monitor. Delivery copies the list under the lock and
 * runs the callbacks outside it. Entries hold their owner strongly until removeObserver or
 * removeObserverForId is called.
 */
package com.zalrebex.zangi.core.utils

import android.os.Handler
import android.os.Looper
import android.util.SparseArray

object NotificationCenter {

    /** This object, for callers that ask for the instance by name. */
    @JvmStatic
    fun getInstance(): NotificationCenter = this

    /**
     * This is the same object as getInstance(), exposed as a property; JvmName renames its Java
     * getter so it does not clash with the getInstance() function.
     */
    val instance: NotificationCenter
        @JvmName("instanceValue")
        get() = this

    val INSTANCE: NotificationCenter
        get() = this
    private val tag: String? = NotificationCenter::class.java.canonicalName
    /**
     * Keyed by NotificationId.ordinal, so each list holds at most one entry per observer, in
     * registration order.
     */
    private val observers: SparseArray<ArrayList<ObserverEntry>> = SparseArray()

    private fun notifyObservers(id: NotificationId, obj: Any?) {
        // The copy is made under the lock so callbacks, or other threads, can add or remove
        // observers without disturbing this loop; callbacks then run without holding the lock.
        val observersForId = synchronized(this) { observers[id.ordinal]?.let { ArrayList(it) } }

        if (observersForId != null && observersForId.isNotEmpty()) {
            for (u in observersForId){
                // A null callback is skipped, so such an entry only marks its observer as
                // registered.
                u.callback?.invoke(obj)
            }
        }
    }

    @Synchronized
    fun addObserver(observer: Any, id: NotificationId, callback: ((o: Any?) -> Unit)?) {
        // In testing mode, registering from any thread but the main one fails fast; outside
        // testing mode, any thread may register.
        if (AppConstants.isTestingMode && Looper.myLooper() != Looper.getMainLooper()) {
            throw RuntimeException("addObserver allowed only from MAIN thread")
        }
        val objectToAdd = ObserverEntry(observer, callback)

        var observersForId: ArrayList<ObserverEntry>? = observers[id.ordinal]

        if (observersForId == null) {
            observersForId = ArrayList<ObserverEntry>()
            observers.put(id.ordinal, observersForId)
        }

        var needAddObject = true

        // Observers are matched with equals. If the observer is already listed for this id, the
        // new callback is dropped and the first one stays.
        for (u in observersForId) {
            if (u.observer == observer) {
                needAddObject = false
                break
            }
        }


        if (!needAddObject) return
        observersForId.add(objectToAdd)
    }

    /**
     * Registers the same callback under each id in turn. Each addObserver call takes the lock
     * separately, so another thread may see only some of the ids registered.
     */
    fun addObserverForIds(observer: Any, callback: ((o: Any?) -> Unit)?, vararg ids: NotificationId) {
        if (AppConstants.isTestingMode && Looper.myLooper() != Looper.getMainLooper()) {
            throw RuntimeException("addObserver allowed only from MAIN thread")
        }

        for (id in ids) {
            addObserver(observer, id, callback)
        }
    }

    fun postNotification(id: NotificationId, obj: Any?) {
        // Off the main thread, delivery is queued on the main looper and this returns at once. On
        // the main thread, every callback has run before this returns. For example, a worker
        // thread posting CONVERSATION_CHANGED has its callbacks run later on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val mainHandler = Handler(Looper.getMainLooper())
            val myRunnable = Runnable { notifyObservers(id, obj) }
            mainHandler.post(myRunnable)
            return
        }
        notifyObservers(id, obj)
    }

    /**
     * Unlike postNotification, this runs the callbacks synchronously on the calling thread,
     * whichever it is.
     */
    fun sendNotification(id: NotificationId, obj: Any?) {
        notifyObservers(id, obj)
    }

    @Synchronized
    fun removeObserver(observer: Any) {
        if (AppConstants.isTestingMode && Looper.myLooper() != Looper.getMainLooper()) {
            throw RuntimeException("removeObserver allowed only from MAIN thread")
        }

        // Drops the observer's entry from every id's list; lists that become empty stay in the
        // array.
        for (i in 0 until observers.size()) {
            val key = observers.keyAt(i)
            val observersForId = observers[key]
            for (u in observersForId) {
                if (u.observer != observer) continue
                // The break right after remove matters: continuing the for-each over the list it
                // just changed would throw ConcurrentModificationException.
                observersForId?.remove(u)
                break
            }
        }
    }

    @Synchronized
    fun removeObserverForId(observer: Any, id: NotificationId) {
        if (AppConstants.isTestingMode && Looper.myLooper() != Looper.getMainLooper()) {
            throw RuntimeException("removeObserver allowed only from MAIN thread")
        }

        // An id that was never registered has no list, so this returns with nothing removed.
        val observersForId = observers[id.ordinal] ?: return
        for (up in observersForId) {
            if (up.observer != observer) continue
            observersForId.remove(up)
            break
        }
    }

    /** Notification ids under the name some screens post and observe them by. */
    object NotificationType {
        @JvmField val ADD__INCOMMIG_MESSAGE_ITEM_IN_CONVERSATION = NotificationId.ADD__INCOMMIG_MESSAGE_ITEM_IN_CONVERSATION
        @JvmField val CALL_FORGROUND_NOTIFICATION = NotificationId.CALL_FORGROUND_NOTIFICATION
        @JvmField val CONVERSATION_CHANGED = NotificationId.CONVERSATION_CHANGED
        @JvmField val FILE_DELETED = NotificationId.FILE_DELETED
        @JvmField val INVITE_IMAGE_BROWSER_TO_DELETE_ITEM = NotificationId.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM
        @JvmField val UPDATE_RECENT_ITEM = NotificationId.UPDATE_RECENT_ITEM
        @JvmField val UPDATE_TIME_IN_CONVERSATION = NotificationId.UPDATE_TIME_IN_CONVERSATION
    }

    /**
     * This is the same constant as NotificationId.CONNECTION_STATUS_CHANGED, for callers that
     * refer to it through NotificationEvent.
     */
    object NotificationEvent {
        @JvmField val CONNECTION_STATUS_CHANGED = NotificationId.CONNECTION_STATUS_CHANGED
    }

    /**
     * Observers are keyed by each constant's ordinal, its position in this list, so two constants
     * given the same number still get separate lists.
     */
    enum class NotificationId(code: Int) {
        MUTE_CHANGED(0),
        PROFILE_CHANGED(1),
        CONVERSATION_BADGES_CHANGED(2),
        CONVERSATION_DELETED(3),
        GROUP_AVATAR_CHANGED(4),
        GROUP_IMAGE_CHANGED(5),
        GROUP_CHANGED(6),
        CONVERSATION_CHANGED(7),
        UPDATE_ALL_CONVERSATIONS(8),
        MISSED_NOTIFICATION(9),
        ACTION_UI_EVENT(10),
        REMOVE_BITMAP_FROM_CACHE(11),
        CALL_CLOSED(12),
        GIF_OPENED(13),
        CONTACT_LIST_CHANGED(14),
        REGISTRATION_SUCCESS(15),
        REGISTRATION_FAILURE(16),
        UNREGISTRATION_SUCCESS(17),
        CONNECTION_STATUS_CHANGED(18),
        BACKGROUND_TASK_FINISH(19),
        UPDATE_RECENT_ITEM(20),
        CONTACT_CHANGED(21),
        ADD_FAVORITE(22),
        CREATE_TRANSFER_ID(23),
        FILE_DOWNLOAD_COMPLETE(24),
        REGISTRATION_EVENT(25),
        BECOME_BACKGROUND(26),
        STICKER_DOWNLOAD_COMPLETE(26),
        STICKER_DOWNLOAD_PROGRESS(27),
        FILE_DELETED(28),
        CRASH(29),
        SEND_LOGIN_ACTION(30),
        UPDATE_GALLERY(31),
        GROUP_ROOM_SETTINGS_TIMER_FIRED(32),
        GROUP_ROOM_SETTINGS_RESPONSE(33),
        GROUP_ROOM_SETTINGS_ROLE_CHANGED_RESULT(34),
        BACKGROUND_MODE_CHANGED(35),
        MESSAGE_STATUS_CHANGED(36),
        MESSAGE_STATUS_CHANGED_LIST(37),
        INVITE_IMAGE_BROWSER_TO_DELETE_ITEM(38),
        MEDIA_FILE_UPLOADING_PROGRESS(39),
        MEDIA_FILE_UPLOADING_FAILD(40),
        MEDIA_FILE_UPLOADING_COMPLETED(41),
        MEDIA_FILE_COMPRESS(42),
        GROUP_KICK(43),
        SHOW_TYPING(44),
        CALL_FORGROUND_NOTIFICATION(45),
        REPLACE_CALL_ID(46),
        IMAGE_VIDEO_EDIT_ACTIVITY(47),
        CONVERSATION_LIST_ITEM_SET_UNCHECKED(48),
        STICKER_ITEM_PARAMS_CHANGED(49),
        UPDATE_BOTTOM_SHEET_GIF_STATE(50),
        CAMERA_ROTATED(51),
        DEVICE_WAS_ROTATED(52),
        ADD_NEW_RECENT_STICKER(53),
        ENGINE_START_2(54),
        EMOJI_LOADED(55),
        UPDATE_GROUP_MESSAGE_ITEM(56),
        UPDATE_CHILDE_MESSAGE(57),
        CONFERENCE_ACTIVE_USER_DATA(58),
        UPDATE_DATE_IN_CONVERSATION(59),
        UPDATE_TME_ZONE(60),
        UPDATE_TIME_IN_CONVERSATION(61),
        SAVE_FILE(62),
        FILE_DOWNLOADED_INPROGRESS(63),
        ADD__INCOMMIG_MESSAGE_ITEM_IN_CONVERSATION(64),
        INCOMING_SHARED_MEDIA_MESSAGE(65),
        CLEAR_SELECTED_ITEMS(66),
        INTERNET_CONECTED(67),
        INTERNET_CONECTION_FAILED(68),
        REMOVE_UNREAD_MESSAGE_FROM_FORWARD_MESSAGE(69),
        BLOCK_AND_UNBLOCK_CONTACT(70),
        CHANGE_TABS_WHEN_STARTED_GROUP_CALL(71),
        UPDATE_RECENT_LIST(72),
        CONTACT_ACCESS_ALLOW(72),
        CONTACT_ACCESS_DENIED(74),
        CONTACT_FINISH_IMPORT(75),
        CONVERSATION_CONTACT_NUMBER_CHANGED(76),
        IMAGE_BROWSER_CLOSE_ANIMATION_END(77),
        UPDATE_CONVERSATION_MESSAGE_PINNED(78),
        DELETE_HOME_SCREEN_VIEW_PAGER_POSITION(79),
        BECOME_FOREGROUND(80),
        PLAY_SOUND_FOR_MESSAGE_RECIVED(81),
        DOWNLOAD_BIG_AVATAR(82),
    }
}
