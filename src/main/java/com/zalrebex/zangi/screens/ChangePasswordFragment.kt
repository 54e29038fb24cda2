/*
 * Lets the user set a new password from two fields. Confirming from the menu checks the network,
 * then submitPassword runs its checks in a fixed order: both fields long enough, the trimmed
 * password mixing cases and a digit, and the two raw fields matching. Only after that does it send
 * the password through the contacts store. The callback shows a progress dialog when the request
 * starts and replaces it with a success or error message when the reply arrives.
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
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.ui.ChangePasswordViaNIkeNameView
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ProgressDialogUtils
import java.util.regex.Pattern

class ChangePasswordFragment : BaseZangiFragment() {
    private var passwordView: ChangePasswordViaNIkeNameView? = null
    /**
     * Trimmed text of the first field, set by validatePasswordFields; submitPassword reads it only
     * after that returns true, so the !! there cannot see null.
     */
    private var password: String? = null
    private var viewCache: HashMap<Any?, Any?>? = null
    /**
     * With checkConfirm true, the confirm field must also pass the length check; the first failure
     * shows a short-password toast and returns false. Lengths are measured before trimming, so
     * eight spaces pass here and are then rejected by isPasswordStrong.
     */
    private fun validatePasswordFields(checkConfirm: Boolean): Boolean {
        // If the view or field is absent, the null text becomes the string "null" through Kotlin's
        // toString, which fails the length check.
        val etPassword = passwordView?.passwordEditText?.text.toString()
        if (!isPasswordLongEnough(etPassword)) {
            BaseZangiFragment.showCustomToastText(context, context?.getString(R.string.short_password))
            return false
        }
        password = passwordView?.passwordEditText?.text.toString().trim()
        if (checkConfirm) {
            val etConfirmPassword = passwordView?.confirmPasswordEditText?.text.toString()
            if (!isPasswordLongEnough(etConfirmPassword)) {
                BaseZangiFragment.showCustomToastText(context, context?.getString(R.string.short_password))
                return false
            }
            passwordView?.confirmPasswordEditText?.text.toString()
        }
        return true
    }

    /**
     * Compares the untrimmed field texts, so a trailing space on only one side makes them differ.
     */
    private fun passwordsMatch(): Boolean {
        val password = passwordView?.passwordEditText?.text.toString()
        val confirmPassword = passwordView?.confirmPasswordEditText?.text.toString()
        return password == confirmPassword
    }

    /**
     * Eight characters or more: "abc12345" passes, "abc1234" (7) does not.
     */
    private fun isPasswordLongEnough(password: String): Boolean {
        return !TextUtils.isEmpty(password) && password.length >= 8
    }

    private fun submitPassword() {
        if (!validatePasswordFields(true)) {
            return
        }
        if (!isPasswordStrong(password!!)) {
            // Shown as a dialog, unlike the toasts from the length checks.
            AlertDialogHelper.showZangiMessageDialog(activity, R.string.short_password, true)
            return
        }
        if (!passwordsMatch()) {
            AlertDialogHelper.showZangiMessageDialog(activity, R.string.password_do_not_match, true)
            return
        }

        BaseZangiFragment.getContactsStore().setPassword(password, object : ResultCallback {
            override fun onResult(result: ServiceResult<*>?): Any? {
                // A null result means no reply. On this path the dialog is dismissed without
                // condition; on the others, only while the activity is alive.
                if (result == null) {
                    ProgressDialogUtils.dismissProgressDialog()
                    AlertDialogHelper.showZangiMessageDialog(context, R.string.not_connected_server_error, true)
                    return null
                }
                if (activity != null && !activity!!.isFinishing) {
                    ProgressDialogUtils.dismissProgressDialog()
                }
                if (result.isOk()) {
                    AlertDialogHelper.showZangiMessageDialog(context, R.string.password_successfully_changed, true)
                } else {
                    // Any non-OK reply gets the same server-error message; the reply's text is not
                    // inspected.
                    AlertDialogHelper.showZangiMessageDialog(context, R.string.not_connected_server_error, true)
                }
                return null
            }

            override fun onStart(): Any? {
                // Stays empty if the fragment is detached or the string is missing.
                var msg = ""
                try {
                    msg = resources.getString(R.string.progress_text_register_login)
                } catch (e: IllegalStateException) {
                    Logger.error("TAG", e.message)
                } catch (e: Resources.NotFoundException) {
                    Logger.error("TAG", e.message)
                }
                // Shown without checking that the activity is alive.
                ProgressDialogUtils.showProgressDialog(activity, "", msg, true)
                return null
            }
        })
    }

    private fun isPasswordStrong(password: String): Boolean {
        // Requires at least one lowercase letter, one uppercase letter and one digit anywhere:
        // "Abcdefg1" matches, "abcdefg1" does not.
        return Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).+\$").matcher(password).matches()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Reuses the nickname screen's menu, whose confirm item drives submitPassword here.
        inflater.inflate(R.menu.change_nike_name_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        passwordView = ChangePasswordViaNIkeNameView(context ?: MainApplication.getMainContext())
        setHasOptionsMenu(true)
        return passwordView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.confirm) {
            // Only the network is checked here; every field check happens in submitPassword.
            if (isNetworkConnected) {
                submitPassword()
            } else {
                showAlertMessage(R.string.not_connected)
            }
        }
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
