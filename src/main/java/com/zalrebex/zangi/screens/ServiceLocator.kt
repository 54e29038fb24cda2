/*
 * Each getter looks its service up on the engine singleton at call time and caches nothing, so
 * callers get whatever the engine holds now. getCoreManager and getMessagingManager both return
 * the same messaging service.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api.MessageService
import com.zalrebex.zangi.core.api.SettingsStore
import com.zalrebex.zangi.core.services.impl.ChatDatabase

/**
 * The engine services the conversation presenter uses.
 */
object ServiceLocator {
    fun getCoreManager(): MessageService = ZangiEngine.getInstance().getMessagingService()

    fun getMessagingManager(): MessageService = ZangiEngine.getInstance().getMessagingService()

    fun getServiceHandler(): ChatDatabase = ZangiEngine.getInstance().getStorageService()

    fun getPreferences(): SettingsStore = ZangiEngine.getInstance().getConfigurationService()
}
