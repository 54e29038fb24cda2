/*
 * One user's availability status and last-activity time keyed by number; equals compares all three
 * fields.
 */
package com.zalrebex.zangi.core.useractivity

class LastActivity {

    var lastActivity : Long = 0
    var status : AvailabilityStatus = AvailabilityStatus.avalabile
    var number : String = ""

    override fun equals(other: Any?): Boolean {
        other as LastActivity
        return this.status == other.status
                && this.lastActivity == other.lastActivity
                && this.number.equals(other.number)
    }

}
