/*
 * Gives services shared access to engine-held collaborators and the application context. The
 * context is read once at construction, so subclasses must be created after MainApplication can
 * provide it. Every other property re-reads ZangiEngine.getInstance() on each access, so it
 * reflects the engine's current service.
 */
package com.zalrebex.zangi.core.services.impl

import android.content.Context

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api.CallState
import com.zalrebex.zangi.core.api.SettingsStore
import com.zalrebex.zangi.core.api.Startable

abstract class ZangiBaseService : Startable {

    private val appContext: Context

    val storageService: ChatDatabase
        get() = ZangiEngine.getInstance().storageService

    protected val networkService: CallState
        get() = ZangiEngine.getInstance().networkService

    protected val signallingService: SignalingService
        get() = ZangiEngine.getInstance().signallingService

    protected val context: Context
        get() = appContext

    protected val configurationService: SettingsStore
        get() = ZangiEngine.getInstance().configurationService

    init {
        appContext = MainApplication.getAppContext()
    }
}
