/*
 * Converts a signaling list of user activities into LastActivity objects and hands each batch to
 * every registered listener. Conversion strips the part after "@" from each number and also starts
 * an asynchronous engine-version update for that number. The listener list is guarded by this
 * object's monitor, which dispatch holds while it calls listeners, so adding or removing a
 * listener from another thread waits until the dispatch ends.
 */
package com.zalrebex.zangi.core.useractivity

import com.zalrebex.zangi.core.Signaling.SignalingUserActivityList
import com.zalrebex.zangi.core.model.contact.ContactsManagerVersionHelper

object LastActivityManager {

    private val lock = Object()
    private var listeners = ArrayList<LastActivityListener>()

    fun addListener(activity : LastActivityListener) {
        synchronized(this) { listeners.add(activity) }
    }

    fun toLastActivities(event : SignalingUserActivityList) : ArrayList<LastActivity> {
        val lastActivities = ArrayList<LastActivity>()

        event.statusList.forEach {
            val userActivity = it.activity
            val engineVersion = it.engineVersion ?: ""
            var number = userActivity?.number ?: ""
            // "alice@host" becomes "alice"; split always returns at least one part, so a number
            // without "@" is kept whole.
            val parts = number.split("@")
            if (parts.isNotEmpty()) number = parts[0]
            synchronized(lock) {
                val lastActivity = LastActivity()
                lastActivity.number = number
                val status = userActivity?.status ?: ""
                lastActivity.status = AvailabilityStatus.fromString(status)
                // A missing activity or time gives 0.
                lastActivity.lastActivity = (userActivity?.lastActivity ?: 0).toLong()
                lastActivities.add(lastActivity)
            }
            // Called for every entry, with an empty string when no engine version came.
            ContactsManagerVersionHelper.changeContactNumberEngineVersionAsync(number, engineVersion)
        }

        return lastActivities
    }

    fun dispatchActivities(response : SignalingUserActivityList) {
        // Converted before the monitor is taken, so the engine-version updates run even when there
        // are no listeners.
        val lastActivities = toLastActivities(response)
        synchronized(this) {
            listeners.forEach {
                it.onLastActivitiesChanged(lastActivities)
            }
        }
    }

    fun removeListener(activity : LastActivityListener) {
        synchronized(this) { listeners.remove(activity) }
    }

}
