/*
 * Holds one number or email for display. display shows the email when it is set and otherwise the
 * number.
 */
package com.zalrebex.zangi.core.model.contact

class ContactNumberBean {

    var number: String = ""
    var fullNumber: String = ""
    var email: String = ""
    var label: String = "mobile"
    var isInternal: Boolean = false
    var isIdNumber: Boolean = false

    val display: String
        get() = if (email != "") email else number

    fun configure(cnNumber: ContactNumber) {
        number = cnNumber.number ?: ""
        fullNumber = cnNumber.fullNumber ?: ""
        email = cnNumber.email ?: ""
    }

    fun configure(fullNumber: String, email: String) {
        this.fullNumber = fullNumber
        // Unlike the other configure, which copies the derived number, this one builds the number
        // as "+" followed by fullNumber.
        this.number = "+$fullNumber"
        this.email = email
    }

}
