/*
 * Describes one channel or group entry by room name, subject and a paid flag, all null when
 * absent.
 */
package com.zalrebex.zangi.core.model.http

class ChannelAndGroupInfo {
    var paid: Boolean? = null
    var roomName: String? = null
    var subject: String? = null
}
