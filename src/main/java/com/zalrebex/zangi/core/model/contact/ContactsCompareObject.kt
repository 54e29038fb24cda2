/*
 * Takes a snapshot of a Contact so two snapshots can be compared with equals. The snapshot holds
 * the contact's first and last name, its deletion flag, and a CompareNumber copy of each contact
 * number. equals checks the names and the deletion flag in turn. It then checks that every non-id
 * number or email on the side with more non-id numbers has a match on the other side. It logs the
 * first difference it finds through Logger and returns false there.
 */
package com.zalrebex.zangi.core.model.contact

import com.zalrebex.zangi.core.utils.Logger

private const val TAG = "ContactsCompareObject"

class ContactsCompareObject(contact: Contact?) {

    var firstName: String? = null

    var lastName: String? = null

    var isDeleteObject: Boolean = false

    var numbers: ArrayList<CompareNumber>

    /**
     * The first three assignments use ?., but the !! on the next check throws when contact is
     * null, so a contact is required.
     */
    init {
        numbers = ArrayList()
        this.firstName = contact?.firstName
        this.lastName = contact?.lastName
        this.isDeleteObject = contact?.isDeletedObject ?: false
        if (contact!!.getContactNumbers().size > 0) {
            val contactNumbers = contact.getContactNumbers()
            var num: CompareNumber
            for (number in contactNumbers) {
                num = CompareNumber()
                num.fullNumber = number.fullNumber
                num.number = number.number
                val label = number.label
                // A missing label defaults to "mobile".
                num.label = if (label == null) "mobile" else label
                num.isIdNumber = number.isIdNumber
                val email = number.email
                // A non-empty email clears number but leaves fullNumber copied, so such an entry
                // can still match on fullNumber in equals.
                if (email != null) {
                    if (email != "") {
                        num.number = ""
                        num.email = number.email
                    }
                }
                numbers.add(num)

            }
        }
    }

    /**
     * Keeps entries that are not id numbers and have a non-empty fullNumber or email; an entry
     * with both empty is dropped.
     */
    private fun filterValidNumbers(): List<CompareNumber> {
        val list=ArrayList<CompareNumber>()
        numbers?.let {
            for (n in it) {
                if(n.isIdNumber===true) {
                    continue
                }
                if(!(n.fullNumber.isNullOrEmpty() && n.email.isNullOrEmpty())) {
                    list.add(n)
                }
            }
        }
        return list
    }

    override fun equals(other: Any?): Boolean {
        // other must be a non-null ContactsCompareObject; anything else throws instead of returning
        // false.
        val that = other as ContactsCompareObject
        if (that.firstName != this.firstName) {
            Logger.info(TAG, "compare -> firstName m -> " + that.firstName + " != self " + this.firstName)
            return false
        }
        if (that.lastName != this.lastName){
            Logger.info(TAG, "compare -> lastName m -> " + that.lastName + " != self " + this.lastName)
            return false
        }
        if (that.isDeleteObject != this.isDeleteObject) {
            Logger.info(TAG, "compare -> isDeleteObject m -> " + that.isDeleteObject + " != self " + this.isDeleteObject)
            return false
        }
        // Walking the list with more non-id numbers means an extra number on either side gives
        // false. For example, [A, B] against [A] fails on B.
        var larger: ArrayList<CompareNumber>? = null
        var smaller: ArrayList<CompareNumber>? = null
        // The side with more non-id numbers is walked; on a tie, this side is walked.
        if (that.numbers.count { !it.isIdNumber } > this.numbers.count { !it.isIdNumber }) {
            larger = that.numbers
            smaller = this.numbers
        } else {
            larger = this.numbers
            smaller = that.numbers
        }
        // Id numbers are skipped here, so they never affect the result.
        for (n1 in larger!!) {
            if (n1.isIdNumber) {
                continue
            }
            var contains = false
            for (n2 in smaller!!) {
                // Two entries match on the same non-empty fullNumber or the same non-empty email.
                // An entry with both empty matches nothing, so its presence makes equals return
                // false.
                if ((n2.fullNumber == n1.fullNumber && n1.fullNumber != null && n1.fullNumber != "")
                    || ((n2.email == n1.email && n1.email != null && n1.email != "")))
                {
                    contains = true
                    break
                }
            }
            if (!contains) {
                // Logs each of this side's numbers next to the unmatched one before returning.
                for (ms in this.numbers) {
                    Logger.info(TAG, "compare -> m.numbers m -> number " + ms.fullNumber + " != self " + n1.fullNumber)
                }

                if (n1.isIdNumber) {
                    if (that.filterValidNumbers().size == this.filterValidNumbers().size) {
                        continue
                    }
                    Logger.info(TAG, "compare -> numbers m -> " + that.firstName + " numbers " + that.numbers.size + " != " + this.numbers.size)
                }
                return false
            }
        }

        return true
    }

}
