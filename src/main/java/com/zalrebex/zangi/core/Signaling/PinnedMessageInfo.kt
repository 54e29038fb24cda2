/*
 * Holds a pinned message's id, type, channel and text, each mapped by @SerializedName to a JSON
 * key and marked @Expose.
 */
package com.zalrebex.zangi.core.Signaling

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PinnedMessageInfo {

    @SerializedName("pinMsgId")
    @Expose
    var pinMsgId: String? = null

    @SerializedName("pinMsgType")
    @Expose
    var pinMsgType: String? = null

    @SerializedName("pinChannelPid")
    @Expose
    var pinChannelPid: String? = null

    @SerializedName("pinMsgText")
    @Expose
    var pinMsgText: String? = null
}
