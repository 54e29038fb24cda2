/*
 * Holds the channel list that Factory decodes for a channel_event_search response.
 */
package com.zalrebex.zangi.core.Signaling

import java.io.Serializable
import java.util.ArrayList

class SignalingChannelSearchModel : SignalingBase(), Serializable {
    var result: ArrayList<SignalingChannelInfo>? = null
}
