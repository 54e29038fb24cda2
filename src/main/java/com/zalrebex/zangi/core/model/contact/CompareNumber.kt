/*
 * Holds one number, full number, email and label, with an equality rule: a non-empty email alone
 * decides; otherwise equal non-null full numbers or equal numbers match.
 */
package com.zalrebex.zangi.core.model.contact

class CompareNumber {
	
	var number: String? = null
	var fullNumber: String? = null
	var email: String? = null
	var label: String = "mobile"
	var isIdNumber: Boolean = false
	
	override fun equals(other: Any?): Boolean {
		val otherNumber = other as CompareNumber
		if (!email.isNullOrEmpty()) {
			return email == otherNumber.email
		} else {
			if (fullNumber != null && fullNumber == otherNumber.fullNumber) {
				return true
			}
			// Two null numbers also count as equal.
			if (number == otherNumber.number) {
				return true
			}
		}
		return false
	}
	
}
