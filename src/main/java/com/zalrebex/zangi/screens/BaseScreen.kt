/*
 * Each getter reads the ZangiEngine singleton on every call, so it returns whichever service the
 * engine holds at that moment.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api.MessageService
import com.zalrebex.zangi.core.api.SettingsStore
import com.zalrebex.zangi.core.api.StickerService
import com.zalrebex.zangi.managers2.VoiceMessageController

/**
 * The engine services a chat screen uses, in one place.
 */
object BaseScreen {
    fun getRecordService(): VoiceMessageController = ZangiEngine.getInstance().getAudioRecorder()

    fun getStickerService(): StickerService = ZangiEngine.getInstance().getStickerService()

    /**
     * Returns the engine's messaging service.
     */
    fun getCoreManager(): MessageService = ZangiEngine.getInstance().getMessagingService()

    fun getConfigurationService(): SettingsStore = ZangiEngine.getInstance().getConfigurationService()
}
