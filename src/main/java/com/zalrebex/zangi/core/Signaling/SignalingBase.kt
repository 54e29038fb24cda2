package com.zalrebex.zangi.core.Signaling

import java.io.Serializable

/**
 * Base of the JSON models that the signalling events carry; Factory picks the model by event type.
 */
open class SignalingBase : Serializable
