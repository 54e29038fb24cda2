/*
 * Groups the messages, statuses and view counts that Factory decodes for a batch conversation
 * event.
 */
package com.zalrebex.zangi.core.Signaling

import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

class SignalingBatch: SignalingBase(), Serializable {

    var messages: ArrayList<SignalingMessage>? = null

    var statuses: ArrayList<SignalingStatus>? = null

    var viewCountMap: HashMap<String, Int>? = null
}
