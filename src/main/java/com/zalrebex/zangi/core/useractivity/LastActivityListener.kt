/*
 * Callback that LastActivityManager.dispatchActivities invokes with each converted batch.
 */
package com.zalrebex.zangi.core.useractivity

interface LastActivityListener {
    fun onLastActivitiesChanged(lastActivities : ArrayList<LastActivity>)
}
