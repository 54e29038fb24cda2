/*
 * Shows a find-contacts screen that offers an invite and a getting-started path. onCreateView must
 * run first, because it creates the handler and the view and installs the view's toolbar as the
 * activity's action bar. onInviteClick fetches an invite deep link on a background thread and
 * posts the result to the handler, which restores the UI and opens the invite dialog. The link
 * body is cached in resultBody, so later clicks open the dialog without a request. Navigation uses
 * navigator when it is set and otherwise falls back to listener.
 */
package com.zalrebex.zangi.screens.register

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.screens.BaseZangiFragment

class FindContactScreen : BaseZangiFragment(), FindContactScreenView.Listener {
    private lateinit var rootView: FindContactScreenView
    private var navigator: RegistrationFlowCallbacks? = null
    private var listener: RegistrationCallbacks? = null
    /**
     * Created in onCreateView on the main thread, so posted blocks run there and can touch the
     * views.
     */
    private lateinit var handler: Handler

    /**
     * Cached invite link body; null or empty means no fetch has succeeded yet.
     */
    private var resultBody: String? = null

    private fun updateButtonsOnUi(enabled: Boolean) {
        rootView.enableButtons(enabled)
    }

    private fun updateProgressOnUi(show: Boolean) {
        rootView.progressLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun getListener(): RegistrationCallbacks? {
        return listener
    }

    fun getNavigator(): RegistrationFlowCallbacks? {
        return navigator
    }

    fun setListener(listener: RegistrationCallbacks?) {
        this.listener = listener
    }

    fun setNavigator(navigator: RegistrationFlowCallbacks?) {
        this.navigator = navigator
    }

    override fun onInviteClick() {
        // The invite link is fetched once and reused afterwards
        if (resultBody.isNullOrEmpty()) {
            // The progress bar stays up and the buttons stay disabled until the posted block
            // re-enables them, so repeat taps cannot start parallel requests.
            updateProgressOnUi(true)
            updateButtonsOnUi(false)
            object : Thread() {
                override fun run() {
                    // getDeepLink runs off the main thread, and its result is used only inside
                    // handler.post.
                    val result = HttpServiceImpl.getInstance().getDeepLink(false)
                    handler.post {
                        updateProgressOnUi(false)
                        updateButtonsOnUi(true)
                        // Only a non-null result with a non-empty body is cached and shown; on
                        // failure resultBody stays empty, so the next tap fetches again.
                        if (result != null && !result.body.isNullOrEmpty()) {
                            resultBody = result.body
                            val activity = activity
                            if (activity != null && !activity.isFinishing) {
                                BaseZangiFragment.showInviteDialog(activity, getListener(), result.body, getNavigator())
                            }
                        } else {
                            showInfoMessage(R.string.not_connected_server_error)
                        }
                    }
                }

            }.start()
        } else {
            if (activity != null) {
                // The cached path opens the dialog at once, with the same finishing check as the
                // fetch path.
                val activity = activity
                if (activity != null && !activity.isFinishing) {
                    BaseZangiFragment.showInviteDialog(activity, listener, resultBody, navigator)
                }
            }
        }
    }

    override fun onGettingStartedClick() {
        // listener is used when navigator is null, or when the navigator's call yields null.
        navigator?.showScreen(LoginViaNikeNameActivity.Screen.GETTING_STARTED) ?: listener?.showScreen(LoginActivity.ScreenEnum.GETTING_STARTED)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        handler = Handler()
        rootView = FindContactScreenView(context ?: MainApplication.getMainContext(), this)
        // The host must be an AppCompatActivity; the cast throws otherwise.
        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(rootView.toolBar)
        activity.supportActionBar?.setDisplayShowHomeEnabled(true)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // On API 21 and above the icon is loaded through ContextCompat with the application
        // context; older versions use the fragment's resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(MainApplication.getMainContext(), R.drawable.ic_arrow_back_blue))
        } else {
            activity.supportActionBar?.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_arrow_back_blue))
        }
        // Without this, onOptionsItemSelected would not receive the home item.
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow acts as a back press.
        if (item != null && item.itemId == android.R.id.home) {
            activity?.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
