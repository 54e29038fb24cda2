package com.zalrebex.zangi.callui

import com.zalrebex.zangi.screens.RaiseToEarController

/**
 * The chat screen's voice-message controls, driven by RaiseToEarController from the proximity
 * sensor.
 */
interface ChatFilterHelper {
    fun showNearUi()

    fun pausePlaybackUi()

    fun resetGestureUi()

    fun stopRecordingAndSend()

    fun startRecording(trigger: RaiseToEarController.RecordTrigger)
}
