/*
 * A mutable contact filled by one of four configure overloads: from a Contact, parsed phone-number
 * infos, a key/value map, or a nickname search result. Every overload appends ContactNumberBean
 * entries to contactNumbers rather than replacing them. The identifier starts as the creation time
 * in milliseconds and is kept unless a source supplies one.
 */
package com.zalrebex.zangi.core.model.contact

import com.zalrebex.zangi.core.model.http.SearchWithNickNameRequestUserModel
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.PhoneNumberInfo

class ContactBean {

	var firstName = ""
	var lastName = ""
	var identifier = System.currentTimeMillis().toString()
	var contactNumbers = arrayListOf<ContactNumberBean>()
	var sendToSyncWithServer = true
	var isInternal = false
	/**
	 * Mirrors isInternal under the JVM accessor name "internal".
	 */
	var internal: Boolean
		@JvmName("internal") get() = isInternal
		@JvmName("internal") set(value) { isInternal = value }

	fun configure(cnContact: Contact) {
		firstName = cnContact.firstName ?: ""
		lastName = cnContact.lastName ?: ""
		identifier = cnContact.identifire

		for (number in cnContact.getContactNumbers()) {
			val bean = ContactNumberBean()
			bean.configure(number)
			contactNumbers.add(bean)
		}
	}

	fun configureNumbers(numbers : List<PhoneNumberInfo>) {
		for (number in numbers) {
			val bean = ContactNumberBean()
			// If parsing returns null, the raw number is stored unchanged.
			val phoneNumber = AppUtils.parsePhoneNumberWithoutPlus(number.number, AppUtils.identityZipCode, false) ?: number.number
			bean.configure(phoneNumber, number.label)
			contactNumbers.add(bean)
		}
	}

	fun configure(dict: HashMap<String, Any?>) {
		// A missing or empty identifier keeps the timestamp default.
		var result: String? = dict["identifier"] as? String ?: ""
		if (result != "") {
			identifier = result!!
		}

		firstName = dict["firstName"] as? String ?: ""
		lastName = dict["lastName"] as? String ?: ""
		// Contacts built from a map are not queued for server sync.
		sendToSyncWithServer = false

		// fullNumber is preferred; with neither key the number becomes "".
		result = dict["fullNumber"] as? String
		if (result == null) {
			result = dict["number"] as? String ?: ""
		}

		val nickname = dict["nickname"] as? String ?: ""
		val bean = ContactNumberBean()
		bean.configure(result, nickname)
		contactNumbers.add(bean)
	}
	
	fun configure(model: SearchWithNickNameRequestUserModel) {
		firstName = model.firstname.orEmpty()
		lastName = model.lastname.orEmpty()
		val phoneNumber = model.number.orEmpty()
		val nickName = model.nickname.orEmpty()
		val bean = ContactNumberBean()
		bean.configure(phoneNumber, nickName)
		// The internal and id flags are set on the number bean, not on the contact.
		bean.isInternal = true
		bean.isIdNumber = true
		contactNumbers.add(bean)
	}
}
