package com.zalrebex.zangi.core.model.http

/**
 * A virtual network the user joined. The defaults give the empty constructor that JSON mappers
 * need.
 */
class VirtualNetwork(var networkId: Long = 0,
                     var nickname: String? = null,
                     var label: String? = null,
                     var callName: String? = null) {
    /** Stored networks may lack an id; they read as 0. */
    constructor(networkId: Long?, nickname: String?, label: String?, callName: String?) :
            this(networkId ?: 0, nickname, label, callName)

    // Function forms of the properties, as Kotlin callers write them.
    @JvmName("networkIdValue") fun getNetworkId(): Long = networkId
    @JvmName("nicknameValue") fun getNickname(): String? = nickname
    @JvmName("labelValue") fun getLabel(): String? = label
    @JvmName("callNameValue") fun getCallName(): String? = callName
}
