/*
 * Holds the answer to a Google-account registration, from the profile and access token to the
 * number details and network list. Each property carries Gson's @SerializedName and @Expose and
 * has a private setter, so outside code can only read the values, which Gson fills in by setting
 * fields through reflection.
 */
package com.zalrebex.zangi.core.model.http

import com.zalrebex.zangi.core.model.contact.Profile
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RegistrationResponseWithGoogleAccount {
    @SerializedName("profile")
    @Expose
    var profile: Profile? = null
        private set
    @SerializedName("accessToken")
    @Expose
    var accessToken: String? = null
        private set
    @SerializedName("prefix")
    @Expose
    var prefix: String? = null
        private set
    @SerializedName("number")
    @Expose
    var number: String? = null
        private set
    @SerializedName("newUser")
    @Expose
    var newUser: Boolean? = null
        private set
    @SerializedName("email")
    @Expose
    var email: String? = null
        private set
    @SerializedName("locale")
    @Expose
    var locale: String? = null
        private set
    @SerializedName("networkList")
    @Expose
    var networkList: List<VirtualNetwork>? = null
        private set
    @SerializedName("voipNumber")
    @Expose
    var voipNumber: Any? = null
        private set
}
