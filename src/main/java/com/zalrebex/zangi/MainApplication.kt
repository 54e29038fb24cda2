/*
 * Sets up process-wide state for the app. The init block records the application as the fallback
 * context, loads the native zangicore library and creates the shared contact store, all before
 * Android calls attachBaseContext and onCreate. attachBaseContext swaps in a context carrying the
 * chosen locale. onCreate registers the foreground listener, starts the store and installs the
 * crash logger. The companion object serves everything else statically: a context lookup that
 * prefers the context passed to setMainContext, a lazily made main-thread handler, and several
 * thread pools, many reached under more than one name.
 */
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
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

open class MainApplication : MultiDexApplication() {

    // Applies the saved language, or the system language when none was chosen.
    override fun attachBaseContext(context: Context?) {
        val prefs = context?.getSharedPreferences("com.zalrebex.zangi.core.c.b", Context.MODE_PRIVATE)
        val code = prefs?.getString(AppConstants.languageCodeKey, "default")

        val newContext: Context?
        if (code != "default") {
            // A saved code such as "de" is passed straight through; "default" comes back only when
            // no language was ever saved under the key.
            newContext = SystemServiceManager.setLocale(context, code!!)
        } else {
            // Otherwise the device-wide language is used, e.g. "fr" from a French system locale,
            // taken from the system configuration rather than the app's resources.
            val locale = Resources.getSystem().configuration.locale
            val local = locale.language
            newContext = SystemServiceManager.setLocale(context, local)
        }
        // The application is then built on this locale-wrapped base context.
        super.attachBaseContext(newContext)
    }

    override fun onCreate() {
        super.onCreate()
        // Lets AppForegroundListener tell the engine whenever the app goes to the background or
        // returns.
        ActivityTracker.get(this).addListener(backgroundListener)

        // The store was created in the init block, so it is normally present here; the safe call
        // skips start when it is null.
        val storageService: Startable? = getCommonStorageService()
        storageService?.start()

        // The previous default handler is kept and passed in, so after logging the crash the
        // platform's own handling still runs.
        val standardHandler = Thread.getDefaultUncaughtExceptionHandler()
        val logger = UncaughtExceptionLogger(standardHandler)
        Thread.setDefaultUncaughtExceptionHandler(logger)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Sent with no extras, so any receiver registered for this action learns that memory is
        // low.
        val intent = Intent("com.zalrebex.elloapp.APPLICATION_LOW_MEMORY")
        this.sendBroadcast(intent)
    }


    /**
     * Declared above the init block, so Kotlin creates it first; property initializers and init
     * blocks run in source order.
     */
    private var backgroundListener: ActivityListener = AppForegroundListener()

    /**
     * Runs in the constructor, before attachBaseContext, so both references point at this object
     * and getContext() below returns it.
     */
    init {
        mainContextRef = WeakReference(this)
        appContextRef = WeakReference(this)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        ReLinker.loadLibrary(getContext(), "zangicore")

        // Assigned here so onCreate finds a store to start.
        commonStore = EntryStoreService()
    }

    /** What callers need of the application without holding it: its context. */
    interface AppRuntime {
        fun getContext(): Context
    }

    companion object : AppRuntime {

        /**
         * Replaced by setMainContext and held weakly, so it can be cleared; getContext then falls
         * back to appContextRef, which only ever holds the application.
         */
        private var mainContextRef: WeakReference<Context>? = null
        private var appContextRef: WeakReference<Context>? = null

        private val TAG = MainApplication::class.java.canonicalName

        override fun getContext(): Context {
            // Uses the main context while it is still reachable, otherwise the application; both
            // are set in the init block, so the !! fails only if this is called before the
            // application is constructed.
            return if (mainContextRef?.get() == null) {
                appContextRef!!.get()!!
            } else mainContextRef!!.get()!!
        }

        fun setMainContext(mainContext: Context) {
            mainContextRef = WeakReference(mainContext)
        }
        fun getTag(): String {
            return TAG
        }

        var commonStore: ContactStore? = null
        fun getCommonStorageService(): ContactStore? {
            return commonStore
        }

        /**
         * Created on first use by getMainHandler and then reused; it is bound to the main looper
         * whichever thread asks.
         */
        private var handler: Handler? = null

        fun getMainHandler(): Handler {
            if (handler == null) {
                handler = Handler(Looper.getMainLooper())
            }
            return handler!!
        }

        private val unit = TimeUnit.MILLISECONDS
        /**
         * Four core threads and a maximum of max(6, 2 × processors − 1), e.g. 15 on eight cores.
         * Because the LinkedBlockingQueue is unbounded, extra tasks wait in the queue instead of
         * starting threads past the four core ones, and the 500 ms keep-alive applies only to
         * threads above the core count.
         */
        private val mainPool: ThreadPoolExecutor = ThreadPoolExecutor(
                4,
                Math.max(6, Runtime.getRuntime().availableProcessors() * 2 - 1),
                500,
                unit,
                LinkedBlockingQueue<Runnable>())

        /**
         * Built exactly like mainPool but separate, so work queued here does not wait behind
         * mainPool tasks.
         */
        private val globalExecutor: ThreadPoolExecutor = ThreadPoolExecutor(
                4,
                Math.max(6, Runtime.getRuntime().availableProcessors() * 2 - 1),
                500,
                unit,
                LinkedBlockingQueue<Runnable>())


        fun getMainExecutor(): ThreadPoolExecutor {
            return mainPool
        }

        fun getGlobalExecutor(): ThreadPoolExecutor {
            return globalExecutor
        }

        /**
         * Fixed at 20 threads, since core and maximum are equal; the factory makes plain threads.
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
         * Fixed at two threads, so at most two contact tasks run at once and the rest queue.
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

        /** One thread, so tasks run one after another in the order given. */
        private val serialExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        fun getSerialExecutor(): ExecutorService = serialExecutor

        /**
         * Secondary and background work share globalExecutor; the next four accessors and
         * properties all return mainPool.
         */
        fun getSecondaryExecutor(): ThreadPoolExecutor = globalExecutor

        fun getBackgroundExecutor(): ThreadPoolExecutor = globalExecutor

        fun getExecutor(): ThreadPoolExecutor = mainPool

        fun getExecutorService(): ThreadPoolExecutor = mainPool

        /**
         * JvmName gives Java callers getters such as executor(), since the default name
         * getExecutor() would clash with the function of that name.
         */
        @get:JvmName("executor")
        val executor: ThreadPoolExecutor
            get() = mainPool

        @get:JvmName("mainExecutor")
        val mainExecutor: ThreadPoolExecutor
            get() = mainPool

        /**
         * Every context accessor here except the app ones goes through getContext(), so it may
         * return the main context rather than the application.
         */
        @get:JvmName("context")
        val context: Context
            get() = getContext()

        fun getMainContext(): Context = getContext()

        @get:JvmName("mainContext")
        val mainContext: Context
            get() = getContext()

        /** The application itself, whatever context setMainContext was given. */
        fun getAppContext(): Context = appContextRef!!.get()!!

        fun getApplicationContext(): Context = getAppContext()

        @get:JvmName("appContext")
        val appContext: Context
            get() = getAppContext()

        /**
         * The cast holds because the init block sets appContextRef to this class's instance.
         */
        fun getInstance(): MainApplication = getAppContext() as MainApplication

        @get:JvmName("instance")
        val instance: MainApplication
            get() = getInstance()

        fun getHandler(): Handler = getMainHandler()

        @get:JvmName("mainHandler")
        val mainHandler: Handler
            get() = getMainHandler()

        @get:JvmName("tag")
        val tag: String
            get() = TAG

        /**
         * getCommonStorageService, this property, getStorageService and getEntryStoreService all
         * return the same commonStore.
         */
        @get:JvmName("commonStorageService")
        val commonStorageService: ContactStore?
            get() = commonStore

        fun getStorageService(): ContactStore? = commonStore

        fun getEntryStoreService(): ContactStore? = commonStore
    }
}
