/*
 * Mutable holder that pairs an optional contact number, chat member and contact, all null until
 * set, with a description and selection and expansion flags that start false.
 */
package com.zalrebex.zangi.iGospel.components

import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.ChatMember

class SelectedMemberInfo {
    var contactNumber: ContactNumber? = null
    var chatMember: ChatMember? = null
    var contact: Contact? = null
    var description: String = ""
    var isSelected: Boolean = false
    var isExpanded: Boolean = false
}
