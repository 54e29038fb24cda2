/*
 * Holds the fields of a group request (members, admins, room id, title and more) and serializes
 * itself to JSON with Jackson's ObjectMapper. Members and admins start as empty lists, so they
 * serialize as arrays rather than null.
 */
package com.zalrebex.zangi.core.model.sms

import com.zalrebex.zangi.core.utils.Logger
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException

class SendCreateGroupJson {
    var members: List<String>
    var roomUid: String? = null
    var title: String? = null
    var type: Int = 0
    var description: String? = null
    var admins: List<String>
    var email: String? = null
    var avatarSize: Long = 0

    private val TAG = SendCreateGroupJson::class.java.canonicalName

    init {
        this.members = ArrayList()
        this.admins = ArrayList()
    }

    @JsonIgnore
    fun toJsonString(): String? {
        val mapper = ObjectMapper()
        var json: String? = null
        try {
            json = mapper.writeValueAsString(this)
        } catch (e: IOException) {
            Logger.errorWithThrowable(TAG, e.message, e)
        }
        return json
    }
}
