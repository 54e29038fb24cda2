package com.zalrebex.zangi.core.model.sms

import java.io.Serializable

/**
 * The JSON a system account's message carries in msgInfo: its label and number, whether it is
 * verified, its avatar in remote storage and an invite bonus.
 */
class SystemMessageInfo : Serializable {
    var label: String? = null
    var number: String? = null
    var verified: Boolean? = null
    var image: SystemImage? = null
    var bonus: String? = null

    /**
     * Where the avatar is kept in remote storage.
     */
    class SystemImage : Serializable {
        var bucket: String? = null
        var key: String? = null
        var filename: String? = null
    }
}
