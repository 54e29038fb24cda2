/*
 * Holds a group's type, contact email, room id, title, description, avatar size and member and
 * owner lists, and serializes itself to JSON with Jackson. If the write throws an IOException, the
 * error is logged and null is returned, so callers must handle a null string.
 */
package com.zalrebex.zangi.core.model.sms

import com.zalrebex.zangi.core.utils.Logger
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException
import java.io.Serializable

class GroupInfoJson : Serializable {

    var type: Int = 0
    var email: String? = null
    var roomUid: String? = null
    var title: String? = null
    var description: String? = null
    var avatarSize: Long = 0

    private val TAG = GroupInfoJson::class.java.canonicalName

    @JsonIgnore
    fun toJsonString(): String? {
        val objectMapper = ObjectMapper()
        var jsonString: String? = null
        try {
            jsonString = objectMapper.writeValueAsString(this)
        } catch (e: IOException) {
            Logger.errorWithThrowable(TAG, e.message, e)
        }

        return jsonString
    }

    /**
     * These lists start empty rather than null, so a group with no members added still serializes
     * them as empty arrays.
     */
    var members: MutableList<String> = mutableListOf()
    var owners: MutableList<String> = mutableListOf()

}
