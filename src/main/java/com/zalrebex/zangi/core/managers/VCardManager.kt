/*
 * Builds vCard 4.0 text from a contact's or a message's emails and numbers and writes it as UTF-8
 * to "<id>.vcf" in a vcf_contact folder under the temp copy directory. Each public builder turns
 * its entries into EMAIL and TEL;CELL lines, wraps them with the name in a BEGIN/END block, then
 * hands the text to writeVCard. writeVCard takes a fresh empty file from createAndgetVCardFile, so
 * a second card with the same id replaces the first.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.core.services.impl.StoragePaths
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object VCardManager {
	private fun getVCardContact(fullname: String, numbers: String): String {
		// The same name fills the N family-name field, with its other three fields empty, and FN;
		// an empty numbers string leaves a blank line before END.
		return "BEGIN:VCARD\nVERSION:4.0\nN:$fullname;;;\nFN:$fullname\n$numbers\nEND:VCARD".trimIndent()
	}
	
	/**
	 * Per entry the email line comes before the number line, and newlines go only between lines,
	 * so [{email "a@b", fullNumber "+1"}] gives "EMAIL:a@b\nTEL;CELL:+1"; entries with neither add
	 * nothing.
	 */
	private fun makeContactMessageInfoToVCardNumber(list: List<ContactMessageInfo>): String {
		var message = ""
		for (info in list) {
			if (info.email != null && info.email != "") {
				message = if (message == "") {
					"$message${makeVcardEmail(info.email!!)}"
				} else {
					"$message\n${makeVcardEmail(info.email!!)}"
				}
			}
			if (info.fullNumber != null && info.fullNumber != "") {
				message = if (message == "") {
					"$message${makeVCardFullNumber(info.fullNumber!!)}"
				} else {
					"$message\n${makeVCardFullNumber(info.fullNumber!!)}"
				}
			}
		}
		return message
	}
	
	/**
	 * Same joining rules as the ContactMessageInfo variant, applied to a contact's own numbers.
	 */
	private fun makeContactNumbersToVCardNumber(list : List<ContactNumber>): String {
		var message = ""
		for (info in list) {
			if (!info.email.isNullOrEmpty()) {
				message = if (message == "") {
					"$message${makeVcardEmail(info.email!!)}"
				} else {
					"$message\n${makeVcardEmail(info.email!!)}"
				}
			}
			if (!info.fullNumber.isNullOrEmpty()) {
				message = if (message == "") {
					"$message${makeVCardFullNumber(info.fullNumber!!)}"
				} else {
					"$message\n${makeVCardFullNumber(info.fullNumber!!)}"
				}
			}
		}
		return message
	}
	
	private fun makeVCardFullNumber(fullNumber: String): String {
		return "TEL;CELL:$fullNumber"
	}
	
	private fun makeVcardEmail(email: String): String {
		return "EMAIL:$email"
	}
	
	private fun writeVCard(data: String, id: String): File {
		val file = createAndgetVCardFile(id)
		val fos = FileOutputStream(file)
		if (file.exists()){
			val bytes = data.toByteArray(Charsets.UTF_8)
			fos.write(bytes)
			fos.flush()
			fos.close()
		}
		return file
	}
	
	@Throws(IOException::class)
	fun createAndgetVCardFile(id: String): File {
		// The folder is created on demand, including missing parents.
		val file = File(StoragePaths.instance.tempDirCopy + "/vcf_contact")
		if (!file.exists()) {
			file.mkdirs()
		}
		val result = File(file, "$id.vcf")
		// Deleting first makes createNewFile yield an empty file each time.
		if (result.exists()) {
			result.delete()
		}
		result.createNewFile()
		return result
	}
	
	fun makeVCardFromContact(contact : Contact, id: String): File {
		val numbers = makeContactNumbersToVCardNumber(contact.contactNumbers)
		return writeVCard(getVCardContact(contact.name ?: "", numbers), id)
	}
	
	fun makeVCardFromMessage(message: ZangiMessage): File {
		val numbers = makeContactMessageInfoToVCardNumber(message.contactMessageInfo)
		// The message text serves as the card's name.
		return writeVCard(getVCardContact(message.msg ?: "", numbers), message.msgId ?: "")
	}
}
