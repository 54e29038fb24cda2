/*
 * Lets the user pick a new nickname. The view is built with the field pre-filled from the stored
 * identity value, and the confirm menu item checks the network and the length before calling
 * requestNickNameChange, which sends the name through the contacts store. The callback shows a
 * progress dialog when the request starts. When the reply arrives it closes that dialog, then
 * reports success, marks an unavailable name in the view, or shows an error.
 */
package com.zalrebex.zangi.screens

import android.content.res.Resources
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.screens.ui.ChangeNikeNameView
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ProgressDialogUtils

class ChangeNickNameFragment : BaseZangiFragment() {
    /**
     * Created in onCreateView and null until then; readable from outside but only replaced here.
     */
    var nickNameView: ChangeNikeNameView? = null
        private set
    /**
     * Set from the edit field on each confirm; a missing text becomes an empty string, so it is
     * non-null after that point.
     */
    private var nickName: String? = null
    private var viewCache: HashMap<Any?, Any?>? = null

    /**
     * Does no checks of its own; onOptionsItemSelected validates the name before calling it.
     */
    fun requestNickNameChange(nikeName: String) {
        BaseZangiFragment.getContactsStore().requestChangeNikeName(nikeName, object : ResultCallback {
            override fun onStart(): Any? {
                // Stays empty if the fragment is detached (IllegalStateException) or the string is
                // missing, so the progress dialog then shows no text.
                var msg: String? = ""
                try {
                    msg = resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Logger.error("TAG", e.message)
                } catch (e: Resources.NotFoundException) {
                    Logger.error("TAG", e.message)
                }
                // The dialog needs a live activity; without one the request still goes out, just
                // with no progress feedback.
                if (activity != null && !activity!!.isFinishing) ProgressDialogUtils.showProgressDialog(activity!!, "", msg, true)
                return null
            }

            // A null result is treated as no server contact; the progress dialog is dismissed
            // first on every path.
            override fun onResult(result: ServiceResult<*>?): Any? {
                ProgressDialogUtils.dismissProgressDialog()
                if (result != null) {
                    if (result.isOk()) {
                        showAlertMessage(R.string.username_successfully_changed)
                        // On success the new name is also written to local storage under a fixed
                        // key.
                        ZangiEngine.getInstance().storageService.putString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", nikeName, true)
                    } else {
                        // Only these two messages get a response; any other failure message leaves
                        // the screen with no feedback once the progress dialog closes.
                        when (result.getMessage()) {
                            "NICKNAME_NOT_AVAILABLE" -> {
                                val view = nickNameView
                                // Marks the bottom text as an error; onOptionsItemSelected resets
                                // it with false before each new request.
                                view?.changeBottomText(true)
                            }
                            "INTERNAL_ERROR" -> {
                                AlertDialogHelper.showZangiMessageDialog(activity, R.string.internal_error, true)
                            }
                        }
                    }
                } else {
                    showAlertMessage(R.string.not_connected_server_error)
                }
                return null
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.change_nike_name_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Falls back to the application context when the fragment has no context yet.
        nickNameView = ChangeNikeNameView(context ?: MainApplication.getMainContext())
        setHasOptionsMenu(true)
        // Pre-fills the field with the stored identity email value so the user starts from it.
        nickNameView?.nikeNameEditText?.setText(UserAccount.getIdentityEmail())
        return nickNameView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.confirm) {
            val nikeName = nickNameView?.nikeNameEditText?.text
            nickName = nikeName?.toString() ?: ""
            // Checks run in the order network, emptiness, length; the first one that fails shows
            // its alert and nothing is sent.
            if (isNetworkConnected) {
                if (!TextUtils.isEmpty(nickName)) {
                    // Requires at least 6 characters: "abcde" (5) is rejected as invalid, "abcdef"
                    // (6) is sent.
                    if (nickName!!.length > 5) {
                        nickNameView?.changeBottomText(false)
                        requestNickNameChange(nickName!!)
                    } else {
                        showAlertMessage(R.string.invalid_nickname)
                    }
                } else {
                    showAlertMessage(R.string.enter_user_name_to_continue)
                }
            } else {
                showAlertMessage(R.string.not_connected)
            }
        }
        // Returns the superclass result even when confirm was handled here.
        return super.onOptionsItemSelected(item)
    }
    fun clearViewCache() {
        if (viewCache != null) viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
