/*
 * Sends app invitations to phone numbers or email addresses, or offers a share chooser instead.
 * Callers enter through inviteContacts, either directly or through the two wrappers. It keeps the
 * fragment as a weak reference and the completion callback in object-wide state, then makes sure
 * an invite token exists. If there is none, the token is fetched in the background while an
 * animation runs, and the result is handled back on the main thread. Once a token is present,
 * dispatchInvitation chooses between the options dialog, an email intent and an SMS intent, all
 * carrying the same message built from a string resource and the application link.
 */
package com.zalrebex.zangi.managers

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.managers.InviteDeepLinkRequest
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.utils.runOffMainThread
import com.zalrebex.zangi.core.utils.runOnMainThread
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.items.AnimationControl
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.utils.AlertDialogHelper
import java.lang.ref.WeakReference

private val TAG = "InviteController"

object InvitationSender {

    /**
     * Cached invite token. Once it is non-empty, later inviteContacts calls skip the network
     * request and dispatch at once.
     */
    private var token: String? = null
    /**
     * Held weakly so this singleton does not keep a fragment alive. Every get() may return null,
     * which silently skips any startActivity call that goes through it.
     */
    private var controllerRef: WeakReference<BaseZangiFragment>? = null
    /**
     * Set on each inviteContacts call and cleared only after it is invoked with false on a failed
     * token fetch; success paths never invoke it.
     */
    private var callback: ((Boolean) -> Unit)? = null

    /**
     * The order of choice is: show wins, then email over SMS, so with both lists filled only the
     * email intent is sent. With both lists empty the options dialog is shown.
     */
    private fun dispatchInvitation(numbers: List<String>, emails: List<String>, show: Boolean, onCallback: ((Boolean) -> Unit)?) {
        // Reports true before the chosen action runs, so true means dispatch began, not that
        // anything was sent.
        onCallback?.invoke(true)
        when {
            show -> showInviteOptionsDialog(numbers, emails)
            emails.isNotEmpty() -> sendEmailInvitation(emails)
            numbers.isNotEmpty() -> sendSmsInvitation(numbers)
            else -> showInviteOptionsDialog(numbers, emails)
        }
    }

    // Disables the ShareActivity component.
    private fun setShareActivityEnabled(context: Context?) {
        if (context == null) return
        val app = context.applicationContext
        app.packageManager.setComponentEnabledSetting(
            ComponentName(context.packageName, "com.zalrebex.zangi.screens.ShareActivity"),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * Fills the resource's format placeholder with the application link looked up by the
     * APPLICATION_LINK ordinal.
     */
    private fun buildInvitationMessage(): String {
        return String.format(
            MainApplication.getMainContext().getString(R.string.invitation_from_deep_link_2),
            ZangiWrapper.getUrlByType(ApiEndpoint.APPLICATION_LINK.ordinal)
        )
    }

    private fun sendEmailInvitation(emails: List<String>) {
        var list = ""
        for (email in emails) {
            if (list == "") list = email
            else list += ",$email"
        }
        // Subject and body are URI-encoded so spaces and reserved characters survive inside the
        // mailto query.
        val mailBody =
            "mailto:$list?subject=" + Uri.encode(controllerRef?.get()?.context?.getString(R.string.send_invitation_by_email_subject).toString()) + "&body=" + Uri.encode(buildInvitationMessage())
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.putExtra("finishActivityOnSaveCompleted", true)
        emailIntent.data = Uri.parse(mailBody)
        try {
            controllerRef?.get()?.startActivity(emailIntent)
        } catch (e: ActivityNotFoundException) {
            Logger.infoWithThrowable(TAG, e.message, e)
            // When no app can handle the SENDTO intent, this falls back to a plain-text share
            // chooser.
            shareWithChooser()
        }
    }

    private fun sendSmsInvitation(numbers: List<String>) {
        var list = ""
        for (number in numbers) {
            // Empty numbers are dropped, so ["", 555, 777] joins to 555,777.
            if (number == "") continue
            if (list == "") list = number
            else list += ",$number"
        }

        var intent: Intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            var defaultSmsPackageName: String? = null
            try {
                val context = controllerRef?.get()?.context
                // The default SMS app is looked up so the intent can be pinned to it. Any failure
                // is only logged, and the intent then stays unpinned.
                defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context)
            } catch (t: Exception) {
                Logger.error(TAG, t.localizedMessage)
            }

            intent = Intent(
                Intent.ACTION_SENDTO,
                Uri.parse("smsto:" + Uri.encode(list))
            )
            if (defaultSmsPackageName != null) {
                intent.setPackage(defaultSmsPackageName)
            }
        } else {
            // Before KitKat the messaging app is opened through the mms-sms view type, with the
            // recipients in the address extra.
            intent = Intent(Intent.ACTION_VIEW)
            intent.type = "vnd.android-dir/mms-sms"
            intent.putExtra("address", list)
        }

        // Both branches carry the message text in the sms_body extra.
        intent.putExtra("sms_body", buildInvitationMessage())

        try {
            controllerRef?.get()?.startActivity(intent)
        } catch (ex: Exception) {
            Logger.infoWithThrowable(TAG, ex.message, ex)
        }
    }

    private fun shareWithChooser() {
        // Falls back to the application context when the fragment is gone or has no context.
        val context: Context = controllerRef?.get()?.context ?: MainApplication.getMainContext()
        // Runs before the chooser starts, so the disabled ShareActivity component cannot resolve
        // as one of its targets.
        setShareActivityEnabled(context)
        val shareIntent = Intent(Intent.ACTION_SEND)
        // An empty recipient array leaves the addressee for the chosen app to fill in.
        shareIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>())
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.send_invitation_by_email_subject))
        shareIntent.putExtra(Intent.EXTRA_TEXT, buildInvitationMessage())
        shareIntent.type = "text/plain"
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.send_invitation_by_email_subject)))
    }

    fun showInviteOptionsDialog(numbers: List<String>, emails: List<String>) {
        val context = controllerRef?.get()?.context ?: MainApplication.getMainContext()
        val builder = AlertDialogHelper.createAlertBuilder(context)
        builder.setTitle(R.string.send_invitation_more)
        builder.setCancelable(true)
        // There is a single entry, so index 0 is the only choice that acts; cancelling the dialog
        // does nothing.
        val sharePopupAdapter = arrayOf<CharSequence>(context.getString(R.string.invite_by_mail))
        builder.setItems(
            sharePopupAdapter
        ) { _, which ->
            if (which == 0) {
                shareWithChooser()
            }
        }
        val alert: AlertDialog = builder.create()
        alert.setCanceledOnTouchOutside(true)
        alert.show()
        // The width is applied after show(), once the dialog window exists, overriding its default
        // size; the height wraps the content.
        alert.window!!.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun setToken(value: String?) {
        token = value
    }

    fun inviteByNumberAndEmail(number: String?, email: String?, show: Boolean, controller: BaseZangiFragment?, animation: AnimationControl?, onDone: ((Boolean) -> Unit)? = null, onCallback: ((Boolean) -> Unit)? = null) {
        // Null values are left out, so two nulls give two empty lists and dispatch ends in the
        // options dialog.
        val nums = ArrayList<String>(); if (number != null) nums.add(number)
        val mails = ArrayList<String>(); if (email != null) mails.add(email)
        inviteContacts(nums, mails, show, controller, animation, onDone, onCallback)
    }

    /** The contact list's invite action: the selected numbers and emails, as inviteContacts. */
    fun sendInvites(numbers: List<String>?, emails: List<String>?, show: Boolean, controller: BaseZangiFragment?, animation: AnimationControl?) {
        inviteContacts(numbers, emails, show, controller, animation)
    }

    fun inviteContacts(numbers: List<String>?, emails: List<String>?, show: Boolean, controller: BaseZangiFragment?, animation: AnimationControl?, onDone: ((Boolean) -> Unit)? = null, onCallback: ((Boolean) -> Unit)? = null) {
        callback = onCallback
        // A null controller keeps the previously stored fragment reference.
        if (controller != null) controllerRef = WeakReference(controller)
        if (token.isNullOrEmpty()) {
            animation?.startAnimation()
            // The request is started off the main thread. Its result is handed back to the main
            // thread because the animation, toast and dialog all touch the UI.
            runOffMainThread {
                val request = InviteDeepLinkRequest(UserAccount.getUsername() ?: "")
                request.sendRequestAsync { result, _, _ ->
                    runOnMainThread {
                        animation?.stopAnimation()
                        if (result != null) {
                            // Only a String result counts as a token. Any other non-null type
                            // takes the failure branch with the unable-to-send toast.
                            val tokenFromMap = result as? String
                            if (tokenFromMap != null) {
                                setToken(tokenFromMap)
                                // Here onDone, not the stored callback, receives true through
                                // dispatchInvitation.
                                dispatchInvitation(numbers.orEmpty(), emails.orEmpty(), show, onDone)
                            } else {
                                onDone?.invoke(false)
                                callback?.let { it(false); callback = null }
                                Toast.makeText(
                                    controller?.context,
                                    "POPUP_UNABLE_SEND_INVITATION",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            // A null result is treated as no connection.
                            onDone?.invoke(false)
                            callback?.let { it(false); callback = null }
                            Toast.makeText(controller?.context, R.string.not_connected, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        } else {
            // With a cached token there is no request and no animation.
            dispatchInvitation(numbers.orEmpty(), emails.orEmpty(), show, onDone)
        }
    }
}
