/*
 * Holds one contact number prepared for display and selection: bind copies fields from a
 * ContactNumber and derives an international form plus the Zangi and ID flags, and the setters let
 * callers override them later. Equality compares the numbers, email, label and the bound
 * ContactNumber, while the hash uses only the strings, so equal entries still hash alike.
 */
package com.zalrebex.zangi.screens.contacts

import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.services.impl.ContactsSyncService

class ContactEntry {

    private var zangi: Boolean = false
    var isIdContact: Boolean = false
    private var internationalNumber: String? = null
    var isSelected: Boolean = false
    var fullNumber: String? = null
    var displayNumber: String? = null
    var email: String? = null
    var onlineStatus: String? = null
    /**
     * Stays "mobile" when the bound contact has no label.
     */
    private var label: String? = "mobile"
    private var contactNumber: ContactNumber? = null

    fun bind(contact: ContactNumber, selectNeed: Boolean) {
        this.contactNumber = contact
        this.fullNumber = contact.fullNumber

        val fullNumber = contact.fullNumber

        // A null or empty number leaves internationalNumber as it was. An internal Zangi number is
        // kept as is; any other number gets a plus, so "123" becomes "+123".
        if (fullNumber != null && contact.fullNumber != "") {
            if (contact.isZangi == 1 && ContactsSyncService.isInternalNumber(fullNumber)) {
                this.internationalNumber = contact.fullNumber
            } else {
                val sb = StringBuilder()
                sb.append("+")
                sb.append(fullNumber)
                this.internationalNumber = sb.toString()
            }
        }
        this.email = contact.email
        if (contact.label != null) {
            this.label = contact.label
        }

        // Throws if contacts is null; the entry is marked as an ID contact only when that list is
        // non-empty and isIdNumber holds.
        if (contact!!.contacts!!.size > 0) {
            if (contact!!.isIdNumber) {
                this.isIdContact = true
            }
        }

        this.zangi = contact.isZangi == 1
        this.displayNumber = this.fullNumber
        this.onlineStatus = contact.onlineStatus
    }

    fun getContactNumber(): ContactNumber? {
        return contactNumber
    }

    /**
     * The public property already owns the JVM names getFullNumber and setFullNumber, so these
     * explicit accessors are renamed to fullNumberValue and assignFullNumber to avoid a signature
     * clash.
     */
    @JvmName("fullNumberValue") fun getFullNumber(): String? {
        return fullNumber
    }

    fun getInternationalNumber(): String? {
        return internationalNumber
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ContactEntry) {
            return false
        }
        if (this.fullNumber != other.fullNumber) {
            return false
        }
        if (this.internationalNumber != other.internationalNumber) {
            return false
        }
        if (this.email != other.email) {
            return false
        }
        if (this.label != other.label) {
            return false
        }
        return this.contactNumber == other.contactNumber
    }

    override fun hashCode(): Int {
        return java.util.Objects.hash(fullNumber, internationalNumber, email, label)
    }

    fun isZangi(): Boolean {
        return zangi
    }

    fun setContactNumber(contactNumber: ContactNumber?) {
        this.contactNumber = contactNumber
    }

    @JvmName("assignFullNumber") fun setFullNumber(fullNumber: String?) {
        this.fullNumber = fullNumber
    }

    fun setZangi(zangi: Boolean) {
        this.zangi = zangi
    }

    fun setInternationalNumber(internationalNumber: String?) {
        this.internationalNumber = internationalNumber
    }
}
