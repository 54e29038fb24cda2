/*
 * Bundles a profile request of email, media list, social links and a ProfileBean, with avatar read
 * and written under the JSON key avatarHash.
 */
package com.zalrebex.zangi.core.model.http

import com.fasterxml.jackson.annotation.JsonProperty

class ProfileRecuestObject {
    @JsonProperty("avatarHash")
    var avatar: Any? = null
    @JsonProperty("email")
    var email: String? = null
    @JsonProperty("mediaList")
    var mediaList: ArrayList<MediaModel>? = null
    @JsonProperty("profile")
    var profile: ProfileBean? = null
    @JsonProperty("socialLinks")
    var socialLinks: ArrayList<SocialLink>? = null
}
