/*
 * Factory decodes this for channel_event_error. Fields absent from the payload stay null.
 */
package com.zalrebex.zangi.core.Signaling

import java.io.Serializable

class SignalingChannelError :SignalingBase(), Serializable {
    var roomName: String? = null
    var errorType: Int ? = null
    var msgId: String? = null
    var request: Int? = null
}
