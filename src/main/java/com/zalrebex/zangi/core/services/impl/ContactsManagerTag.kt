/*
 * Exposes the constant "ContactsManager" through the read-only tag property.
 */
package com.zalrebex.zangi.core.services.impl

object ContactsManagerTag {

    private const val TAG = "ContactsManager"

    val tag: String
        get() = TAG

}
