/*
 * Wraps a nickname, a number and nested user and business sections under fixed Jackson JSON keys,
 * and @JsonIgnore keeps isNull out of the serialized output.
 */
package com.zalrebex.zangi.core.model.http

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class ProfileBean {
    @JsonProperty("business")
    var business: Business? = null
    @JsonProperty("nickname")
    var nickname: String? = null
    @JsonProperty("number")
    var number: String? = null
    @JsonProperty("user")
    var user: User? = null

    // True when none of the user or business sections is filled in
    @JsonIgnore
    fun isNull(): Boolean {
        // Checks nine user fields and four business fields; a null user or business makes all of
        // its checks true, so a bean with both null counts as empty, and nickname and number are
        // never checked.
        return user?.country == null && user?.focus == null && user?.gender == null && user?.hobbies == null && user?.language == null && user?.lookingfor == null && user?.name == null && user?.offer == null && user?.status == null && business?.about == null && business?.income == null && business?.industry == null && business?.joblevel == null
    }
}
