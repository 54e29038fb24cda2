/*
 * Handles one verify-code request made for an EnterPinFragment and drives that fragment's UI
 * around it. onPreExecute shows an optional progress dialog and stops any running countdown.
 * onResult dismisses the dialog and chooses one outcome. On success it saves the registration
 * details and restarts the countdown. An INVALID body opens a failure dialog. A limit message
 * switches the timer to its limit state. Any other failure, including a null result, offers a
 * retry through RetryClickListener.
 */
package com.zalrebex.zangi.screens.register

import android.content.res.Resources
import android.view.View

import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.register.EnterPinFragment.PinRequestType
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ProgressDialogUtils

class VerifyCallback(internal val fragment: EnterPinFragment, private val showProgress: Boolean, internal val requestType: PinRequestType) : ResultCallback {

    override fun onPreExecute(): Any? {
        // Stays empty if the fragment's resources can't be read; both failures are logged, not
        // rethrown.
        var message: String = ""

        try {
            message = fragment.resources.getString(com.zalrebex.elloapp.R.string.progress_text_get_verify)
        } catch (ex: IllegalStateException) {
            Logger.error(fragment.logTag, ex.message)
        } catch (ex: Resources.NotFoundException) {
            Logger.error(fragment.logTag, ex.message)
        }

        if (showProgress) {
            fragment.registrationActivity?.let {
                // The dialog appears only when showProgress is set and the activity exists and is
                // not finishing.
                if (!it.isFinishing) ProgressDialogUtils.showProgressDialog(it, "", message, true)
            }
        }

        // The countdown is stopped before every request; onResult restarts it only on success.
        fragment.cancelVerifyCountdown()
        Logger.info(fragment.logTag, "REGISTRATION getVerify() onPreExecute")
        return null
    }

    override fun onResult(result: ServiceResult<*>?): Any? {
        Logger.info(fragment.logTag, "REGISTRATION getVerify() onPostExecute")
        if (showProgress) {
            ProgressDialogUtils.dismissProgressDialog()
        }
        // A null result is treated as no connection and gets the same retry dialog as other
        // failures.
        if (result == null) {
            val listener = RetryClickListener(this)
            fragment.registrationActivity?.let {
                AlertDialogHelper.showSingleButtonDialog(it, com.zalrebex.elloapp.R.string.titel_zangi, com.zalrebex.elloapp.R.string.not_connected, com.zalrebex.elloapp.R.string.button_try_again, listener, true)
            }
        } else {
            if (result.isOk) {
                // A null body counts as success; only a body equal to "INVALID", with matching
                // case, opens the failure dialog.
                if (result.body == null || !result.body.equals("INVALID")) {
                    // Takes a snapshot of the host's current user details; if there is no host,
                    // every field becomes null.
                    fragment.savedRegistration = RegistrationObject(fragment.getRegistrationHost()?.getUserNumber(), fragment.getRegistrationHost()?.getUserEmail(), fragment.getRegistrationHost()?.getUserID(), fragment.getRegistrationHost()?.getCountryCode(), fragment.getRegistrationHost()?.getCountryIso(), fragment.getRegistrationHost()?.isNewUser(), fragment.getRegistrationHost()?.getCountryName())
                    fragment.startVerifyCountdown(requestType)
                } else {
                    fragment.registrationActivity?.let {
                        if (!it.isFinishing) fragment.openFailureDialog()
                    }
                }
            } else if (result.message.equals("daily limit reached", true) || result.message.equals("Attempt limit reached", true)) {
                // Puts the timer into the limit state with zero time left, then shows the
                // too-many-attempts notice.
                fragment.updateTimerUi(PinRequestType.PIN_LIMIT_REACHED, 0L)
                fragment.tooManyAttemptsText!!.visibility = View.VISIBLE
            } else {
                val listener = RetryClickListener(this)
                fragment.registrationActivity?.let {
                    AlertDialogHelper.showSingleButtonDialog(it, com.zalrebex.elloapp.R.string.titel_zangi, com.zalrebex.elloapp.R.string.not_connected, com.zalrebex.elloapp.R.string.button_try_again, listener, true)
                }
            }
        }
        return null
    }


}
