package com.zalrebex.zangi.core.model.http

/**
 * A virtual network the user joined. The defaults give the empty constructor that JSON mappers
 * need.
 */
class VirtualNetwork(var networkId: Long = 0,
                     var nickname: String? = null,
                     var label: String? = null,
                     var callName: String? = null)
