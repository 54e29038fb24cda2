/*
 * Builds the JSON body of a typing notice from recipient, group flag and email, with every value
 * written as a string, so isGroup 1 goes out as "1". An IOException from Jackson is swallowed, and
 * the method then returns null.
 */
package com.zalrebex.zangi.core.model.sms

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException
import java.util.HashMap

class InstMessageRequestTyping(var to: String, var isGroup: Int, var email: String) {

    @JsonIgnore
    fun toJsonString(): String? {
        val map = HashMap<String, String>()
        map["to"] = to
        map["is_group"] = isGroup.toString()
        map["email"] = email
        val objectMapper = ObjectMapper()
        var jsonString: String? = null
        try {
            jsonString = objectMapper.writeValueAsString(map)
        } catch (e: IOException) {
        }

        return jsonString
    }
}
