/*
 * Two availability states, each with an Int value; fromString maps only the exact text
 * "unavailable" to unavalabile and anything else, null included, to avalabile. The companion hands
 * ValueMap a map from each value to its entry.
 */
package com.zalrebex.zangi.core.useractivity

enum class AvailabilityStatus(val value : Int) {
    avalabile(0),
    unavalabile(1);

    companion object : ValueMap<Int, AvailabilityStatus>(AvailabilityStatus.values().associateBy(AvailabilityStatus::value)) {
        fun fromString(type : String?) : AvailabilityStatus {
            return when (type) {
                "unavailable" -> unavalabile
                else -> avalabile
            }
        }
    }
}
