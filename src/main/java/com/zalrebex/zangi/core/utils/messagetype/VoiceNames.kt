/*
 * Extension and folder name that VoicePathResolver uses for voice notes.
 */
package com.zalrebex.zangi.core.utils.messagetype

object VoiceNames {
    val voiceExtension = ".m4a"
    val voicesFolder: String = "voices"
}
