package com.zalrebex.zangi

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import com.zalrebex.zangi.core.api.ContactStore
import com.zalrebex.zangi.core.api.Startable
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.services.impl.EntryStoreService
import com.zalrebex.zangi.core.utils.ActivityTracker
import com.zalrebex.zangi.core.utils.ActivityTracker.ActivityListener
import com.zalrebex.zangi.core.utils.AppConstants
import com.getkeepsafe.relinker.ReLinker
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class MainApplication : MultiDexApplication() {

    // Applies the saved language, or the system language when none was chosen.
    override fun attachBaseContext(context: Context?) {
        val prefs = context?.getSharedPreferences("com.zalrebex.zangi.core.c.b", Context.MODE_PRIVATE)
        val code = prefs?.getString(AppConstants.languageCodeKey, "default")

        val newContext: Context?
        if (code != "default") {
            newContext = SystemServiceManager.setLocale(context, code!!)
        } else {
            // Reads the system resources' locale, not the context's, e.g. language "en".
            val locale = Resources.getSystem().configuration.locale
            val local = locale.language
            newContext = SystemServiceManager.setLocale(context, local)
        }
        super.attachBaseContext(newContext)
    }

    override fun onCreate() {
        super.onCreate()
        ActivityTracker.get(this).addListener(backgroundListener)

        val storageService: Startable? = getCommonStorageService()
        storageService?.start()

        // The previous handler is kept so the logger can pass each crash on after its own cleanup.
        val standardHandler = Thread.getDefaultUncaughtExceptionHandler()
        val logger = UncaughtExceptionLogger(standardHandler)
        Thread.setDefaultUncaughtExceptionHandler(logger)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        val intent = Intent("com.zalrebex.elloapp.APPLICATION_LOW_MEMORY")
        this.sendBroadcast(intent)
    }


    private var backgroundListener: ActivityListener = AppForegroundListener()

    /**
     * Runs during construction, before attachBaseContext and onCreate, so the native library and
     * storage service exist before onCreate starts them.
     */
    init {
        mainContext = WeakReference(this)
        appContext = WeakReference(this)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        ReLinker.loadLibrary(getContext(), "zangicore")

        commonStorageService = EntryStoreService()
    }

    companion object {

        private var mainContext: WeakReference<Context>? = null
        private var appContext: WeakReference<Context>? = null

        private val TAG = MainApplication::class.java.canonicalName

        /**
         * Prefers a context given to setMainContext while it is still alive, otherwise this
         * application.
         */
        fun getContext(): Context {
            return if (mainContext?.get() == null) {
                appContext!!.get()!!
            } else mainContext!!.get()!!
        }

        fun setMainContext(mainContext: Context) {
            this.mainContext = WeakReference(mainContext)
        }
        fun getTag(): String {
            return TAG
        }

        private var commonStorageService: ContactStore? = null
        fun getCommonStorageService(): ContactStore? {
            return commonStorageService
        }

        private var mainHandler: Handler? = null

        /**
         * Created on first call and bound to the main looper.
         */
        fun getMainHandler(): Handler {
            if (mainHandler == null) {
                mainHandler = Handler(Looper.getMainLooper())
            }
            return mainHandler!!
        }

        private val unit = TimeUnit.MILLISECONDS
        /**
         * With an unbounded queue only the 4 core threads ever run; the maximum, e.g. 15 on 8
         * processors, is never reached.
         */
        private val mainExecutor: ThreadPoolExecutor = ThreadPoolExecutor(
                4,
                Math.max(6, Runtime.getRuntime().availableProcessors() * 2 - 1),
                500,
                unit,
                LinkedBlockingQueue<Runnable>())

        /**
         * Same sizing as mainExecutor, but a separate pool so its tasks do not queue behind that
         * one's.
         */
        private val globalExecutor: ThreadPoolExecutor = ThreadPoolExecutor(
                4,
                Math.max(6, Runtime.getRuntime().availableProcessors() * 2 - 1),
                500,
                unit,
                LinkedBlockingQueue<Runnable>())


        fun getMainExecutor(): ThreadPoolExecutor {
            return mainExecutor
        }

        fun getGlobalExecutor(): ThreadPoolExecutor {
            return globalExecutor
        }

        /**
         * Fixed at 20 threads; further tasks wait in the unbounded queue.
         */
        private val transferExecutor: ThreadPoolExecutor = ThreadPoolExecutor(
                20, 20,
                500,
                unit,
                LinkedBlockingQueue<Runnable>(),
                ThreadFactory { runnable -> Thread(runnable) })

        fun getTransferExecutor(): ThreadPoolExecutor {
            return transferExecutor
        }

        /**
         * Fixed at 2 threads, so at most two tasks run at once.
         */
        private val contactExecutor: ThreadPoolExecutor = ThreadPoolExecutor(
                2, 2,
                500,
                unit,
                LinkedBlockingQueue<Runnable>(),
                ThreadFactory { runnable -> Thread(runnable) })

        fun getContactExecutor(): ThreadPoolExecutor {
            return contactExecutor
        }
    }
}
