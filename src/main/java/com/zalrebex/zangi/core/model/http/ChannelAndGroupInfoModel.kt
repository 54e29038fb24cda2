/*
 * Keeps channel and group entries in two separate lists, either of which may stay null.
 */
package com.zalrebex.zangi.core.model.http

class ChannelAndGroupInfoModel {
    var channels: List<ChannelAndGroupInfo>? = null
    var groups: List<ChannelAndGroupInfo>? = null
}
