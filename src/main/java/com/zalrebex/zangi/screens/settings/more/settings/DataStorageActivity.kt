/*
 * Shows the data-storage settings screen and acts as the delegate for its DataStorageActivityUi.
 * On create it computes per-conversation cache sizes on a worker thread, then on the UI thread
 * fills the total-size label, passes the sizes and a jid-to-Conversation map to one reused
 * CacheUsageFragment, and enables the cache-usage entry. Navigation requests replace a container
 * with the cache or auto-load fragment on the back stack, and back or home pops it, restores the
 * main views and recomputes the total. The keep-media dialog stores the chosen duration under the
 * "LIVE_DURATION_SETTINGS" configuration key.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.ComponentCallbacks
import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.utils.AlertDialogHelper
import kotlin.concurrent.thread

class DataStorageActivity : AppModeNotifierActivity(), DataStorageActivityUi.Delegate {
    private var ui: DataStorageActivityUi? = null
    var autoLoadFragment: AutoLoadFragment? = null
    var cacheFragment: CacheUsageFragment? = null
    /**
     * A null assignment is stored but leaves the label and fragment unchanged; a non-null list
     * updates the label only once ui exists, and the fragment only if one exists.
     */
    var caches: List<ConversationSize>? = null
        set(value) {
    	    field = value
            if (value == null) return

            if (ui != null) {
    	        ui!!.cacheSize!!.text = AppUtils.formatByteSize(ConversationSize.getTotalSize(value))
            }

            cacheFragment?.setConversationSizes(value)
	    }

    override fun registerComponentCallbacks(callback: ComponentCallbacks) {
        super.registerComponentCallbacks(callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ui = DataStorageActivityUi(this)
        // Stored before the worker thread starts so the caches setter, run later on the UI thread,
        // can reach the label.
        this.ui = ui

        setContentView(ui)

    	ui.delegate = this

        // Created here, before the worker posts back, so the result can be handed to it; the same
        // instance is shown on every cache-usage navigation.
        cacheFragment = CacheUsageFragment()
        // Cache sizes are computed off the main thread, then shown on the UI thread
        thread {
            val sizes = ConversationSize.getList()
            val size = ConversationSize.getTotalSize(sizes)

            runOnUiThread {
                // Goes through the setter, which also writes the label and the fragment's sizes.
                this.caches = sizes

                with(ui) {
                    // Swaps the loading indicator for the size label once the data is ready.
                    cacheProgress!!.isVisible = false
                    cacheSize!!.apply {
                        isVisible = true
                        text = AppUtils.formatByteSize(size)
                    }
 
                    cacheFragment?.setConversationSizes(this@DataStorageActivity.caches)
                    val engine = ZangiEngine.getInstance()
                    val dbh = engine.storageService
                    // Looks up each jid in storage on the UI thread; entries with no stored
                    // conversation are dropped by mapNotNull, and a repeated jid keeps its last
                    // match.
                    cacheFragment!!.setConversations(sizes.mapNotNull { c -> dbh.getConversation(c.jid)?.let { c.jid to it } }.toMap(HashMap<String, Conversation>()))
                    // Enabled only after sizes and conversations have been handed to the fragment.
                    cacheUsage?.isEnabled = true
                }
            }
        }

        // The !! throws if the theme supplies no action bar.
        val supportActionBar = supportActionBar!!
        supportActionBar.setHomeButtonEnabled(true)
        supportActionBar.setDisplayHomeAsUpEnabled(true)
    }

	override fun replaceFragment(container: Int, destination: DataStorageActivityUi.DataStorageDestination) {
        // The cache fragment's class name doubles as its back-stack name, so popping by it finds
        // an existing cache entry; it is null when cacheFragment is.
        val back = cacheFragment?.javaClass?.name
        val fm = supportFragmentManager
        when (destination) {
            DataStorageActivityUi.DataStorageDestination.CASHEUSAGE -> {
                // Flag 0 pops the entries above the cache entry but keeps it, so an already
                // stacked cache screen is reused rather than added twice.
                if (fm.popBackStackImmediate(back, 0)) return
                replaceFragment(cacheFragment ?: return, back!!, container, fm)
            }
            DataStorageActivityUi.DataStorageDestination.VIAWIFI -> {
                // Flag 1 is inclusive: if a cache entry is stacked, it and everything above it are
                // popped and the method returns without opening the auto-load screen.
                if (fm.popBackStackImmediate(back, 1)) return

                // A fresh fragment each time, remembered so a home press can notify it;
                // "connectionType" is 1 on this branch and 0 on the mobile branch.
                val fragment = AutoLoadFragment().also {
                    autoLoadFragment = it
                }
                val bundle = Bundle().apply {
                    putInt("connectionType", 1)
                }
                autoLoadFragment?.arguments = bundle
                replaceFragment(fragment, fragment.javaClass.name, container, fm)
            }
            DataStorageActivityUi.DataStorageDestination.VIMOBILENETWORK -> {
                if (fm.popBackStackImmediate(back, 1)) return

                val fragment = AutoLoadFragment().also {
                    autoLoadFragment = it
                }
                val bundle = Bundle().apply {
                    putInt("connectionType", 0)
                }
                autoLoadFragment?.arguments = bundle
                replaceFragment(fragment, fragment.javaClass.name, container, fm)
            }
            else -> {}
        }
    }

    private fun replaceFragment(fragment: Fragment, back: String, container: Int, fm: FragmentManager) {
        fm.beginTransaction().apply {
            replace(container, fragment)
            addToBackStack(back)
            // Permits the commit after state is saved, at the cost of the transaction possibly
            // being lost on restore.
            commitAllowingStateLoss()
        }
    }

    /**
     * Recomputes the list synchronously on the calling thread and updates only the label; caches
     * and the fragment keep their earlier values.
     */
    private fun setTotalCacheSize() {
        val totalSize = AppUtils.formatByteSize(ConversationSize.getTotalSize(ConversationSize.getList()))
        ui!!.cacheSize!!.text = totalSize
    }

    override fun keepMediaDialog() {
        val builder = AlertDialogHelper.createAlertBuilder(this)
        builder.setTitle(resources.getString(R.string.keep_media))
        builder.setCancelable(true)
        val keepMediaModes = arrayOf<CharSequence>(resources.getString(R.string.never), resources.getString(R.string.three_days), resources.getString(R.string.one_week), resources.getString(R.string.one_month), resources.getString(R.string.forever))
        var checkedItem = 0
        // Defaults to THREE_DAY when nothing is stored; NEVER or an unmatched value leaves index 0
        // selected, while a stored ONE_WEEK value, for example, gives index 2.
        val longValue = ZangiEngine.getInstance().getConfigurationService().getLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.THREE_DAY.value)
        if (longValue != LiveDuration.KeepMediaEnums.NEVER.value) {
            when (longValue) {
                LiveDuration.KeepMediaEnums.THREE_DAY.value -> checkedItem = 1
                LiveDuration.KeepMediaEnums.ONE_WEEK.value -> checkedItem = 2
                LiveDuration.KeepMediaEnums.ONE_MONTH.value -> checkedItem = 3
                LiveDuration.KeepMediaEnums.FOREVER.value -> checkedItem = 4
            }
        }
        // Item indices must match the order of keepMediaModes; each pick saves the value, updates
        // the label and dismisses the dialog.
        builder.setSingleChoiceItems(keepMediaModes, checkedItem, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                when (which) {
                    0 -> {
                        ZangiEngine.getInstance().getConfigurationService().setLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.NEVER.value)
                        ui!!.keepMediaMode!!.text = resources.getString(R.string.never)
                    }
                    1 -> {
                        ZangiEngine.getInstance().getConfigurationService().setLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.THREE_DAY.value)
                        ui!!.keepMediaMode!!.text = resources.getString(R.string.three_days)
                    }
                    2 -> {
                        ZangiEngine.getInstance().getConfigurationService().setLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.ONE_WEEK.value)
                        ui!!.keepMediaMode!!.text = resources.getString(R.string.one_week)
                    }
                    3 -> {
                        ZangiEngine.getInstance().getConfigurationService().setLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.ONE_MONTH.value)
                        ui!!.keepMediaMode!!.text = resources.getString(R.string.one_month)
                    }
                    4 -> {
                        ZangiEngine.getInstance().getConfigurationService().setLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)
                        ui!!.keepMediaMode!!.text = resources.getString(R.string.forever)
                    }
                }
                dialog.dismiss()
            }
        })
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        // Sized after show(), using the helper's width and content height.
        dialog.window!!.setLayout(AlertDialogHelper.getAlertDialogWidth(), FrameLayout.LayoutParams.WRAP_CONTENT)
    }

    override fun onBackPressed() {
        val fm = supportFragmentManager
        if (fm.getBackStackEntryCount()>0) {
            // popBackStack is asynchronous, so the main views are restored before the fragment
            // actually leaves.
            supportFragmentManager.popBackStack()
            with(ui!!) {
                containerFragment!!.isVisible = false
                containerViews!!.isVisible = true
                setTotalCacheSize()
            }
            setTitle(R.string.data_storage)
        } else super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            val fm = supportFragmentManager
            if (fm.getBackStackEntryCount()>0){
                // Only the first fragment in the manager's list is checked, and the stored
                // autoLoadFragment, not f, is the one notified.
                val f: Fragment? = fm.getFragments()[0]
                if (f != null) {
                    if (f is AutoLoadFragment) {
                        autoLoadFragment?.onHomePressed()
                    }
                }
                supportFragmentManager.popBackStack()
                with(ui!!) {
                    containerFragment!!.isVisible = false
                    containerViews!!.isVisible = true
                    setTotalCacheSize()
                }
                setTitle(R.string.data_storage)
            } else super.onBackPressed()
        }
        // Every menu item is reported as handled, not just home.
        return true
    }

    override fun onResume() {
        super.onResume()

        // Set on every resume, not only at creation.
        title = getString(R.string.data_storage)
    }
}
