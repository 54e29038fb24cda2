package com.zalrebex.zangi.core.services.impl

object ContactsManagerTag {

    private const val TAG = "ContactsManager"

    fun getTag(): String {
        return TAG
    }

}
