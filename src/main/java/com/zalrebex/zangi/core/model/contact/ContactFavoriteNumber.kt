/*
 * A favorite number whose display name falls back from the stored name to email, then number, then
 * "". Ordering treats same id, or same E.164 number plus equal contacts, as equal, and otherwise
 * sorts by name ignoring case.
 */
package com.zalrebex.zangi.core.model.contact

import android.text.TextUtils

class ContactFavoriteNumber : ContactNumber() {

    var contactName: String? = null
        get() {
            return when {
                !TextUtils.isEmpty(field) -> field
                !TextUtils.isEmpty(email) -> email
                !TextUtils.isEmpty(number) -> number
                else -> ""
            }
        }

    override fun compareTo(another: ContactNumber): Int {
		// The other entry must itself be a ContactFavoriteNumber, or the cast throws.
		val o = another as ContactFavoriteNumber
		return if (this.id == o.id) {
			0
		} else {
			if (!(this.getE164Number() == o.getE164Number() && this.contacts == o.contacts)) {
				val result = contactName!!.compareTo(o.contactName!!, true)
				// Distinct entries with equal names still sort as different
				if (result != 0) result else 1
			} else 0
		}
    }
}
