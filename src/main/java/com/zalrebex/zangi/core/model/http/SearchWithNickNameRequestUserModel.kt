/*
 * Describes one user found by nickname search, with flat name, focus and expertise strings,
 * contact data, and an isMyContact flag that stays false unless set.
 */
package com.zalrebex.zangi.core.model.http

import com.zalrebex.zangi.core.model.contact.Contact

class SearchWithNickNameRequestUserModel {
    var avatar: String? = null
    var avatarHash: String? = null
    var contact: Contact? = null
    var country: String? = null
    var email: String? = null
    var expertise: String? = null
    var firstname: String? = null
    var focus: String? = null
    var lastname: String? = null
    var isMyContact: Boolean = false
    var nickname: String? = null
    var number: String? = null
}
