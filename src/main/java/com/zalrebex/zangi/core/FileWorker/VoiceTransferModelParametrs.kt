/*
 * Plain mutable holder of voice-message transfer values, defaulting to empty or null.
 */
package com.zalrebex.zangi.core.FileWorker

class VoiceTransferModelParametrs {
    var amplitudes: ByteArray? = null
    var path: String = ""
    var msgId: String = ""
    var duration: String = ""
    var msgInfo: String = ""
}
