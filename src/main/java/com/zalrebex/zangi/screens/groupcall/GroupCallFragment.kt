package com.zalrebex.zangi.screens.groupcall

/**
 * The member picker opened from a group's info screen to start a group call.
 */
class GroupCallFragment : GroupCallMembersFragment() {

    init {
        setStartCallMode(true)
    }

    companion object {
        const val SIMPLE_TAG = "GroupCallFragment"
        const val TAG = SIMPLE_TAG
    }
}
