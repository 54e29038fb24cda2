/*
 * Collects an email address during registration or from the settings screen and sends it to the
 * server for setup, keeping a floating button above the on-screen keypad. The country code comes
 * from the fragment arguments or, if none was given, from a background location request. On
 * submit, the address is checked locally and then sent with the country code and URL-encoded
 * language. The server's reply either opens PIN entry or shows an alert. While the fragment is
 * resumed, it receives keypad height changes and moves the button, except on the settings page.
 */
package com.zalrebex.zangi.screens.register

import android.content.res.Resources
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ProgressDialogUtils
import com.zalrebex.zangi.keypad.KeypadHeightListener
import com.zalrebex.zangi.keypad.KeypadPopup
import java.net.URLEncoder
import kotlin.math.abs

class RegisterEmailFragment : BaseZangiFragment(), KeypadHeightListener {
    /**
     * Created in onCreateView and dismissed in onDestroy. It reports keypad heights to this
     * fragment only between onResume and onPause.
     */
    private var presenter: KeypadPopup? = null
    private lateinit var rootView: EmailScreenViaNikeNameView

    /**
     * Remembers a negative height seen while the button's bottom margin is at most 16dp, so later
     * upward moves can include it as an offset.
     */
    private var savedTranslation: Int?=null

    // Moves the floating button so that it stays above the keypad
    private fun moveFloatingButton(height: Int) {
        val params = rootView.floatingActionButton?.layoutParams as? FrameLayout.LayoutParams
        // Example: height -100 with a margin of 16dp or less stores -100. A later height of 300
        // then gives translationY -(300 - (-100)) = -400.
        if (params!!.bottomMargin <= dipToPxInt(16) && height < 0) {
            savedTranslation = height
        }

        if (height > 0) {
            val off = abs(savedTranslation ?: 0)

        }
        // Zero or negative heights, including the 0 passed from onPause, return the button to its
        // resting position.
        val animate = height <= 0
        if (animate) {
            rootView.floatingActionButton?.animate()?.translationY(0f)?.apply {
                duration = 310
                startDelay = 0
                start()
            }
        } else
            rootView.floatingActionButton?.animate()?.translationY(-(height - (savedTranslation ?: 0)).toFloat())?.apply {
                duration = 310
                startDelay = 0
                start()
            }
        rootView.floatingActionButton?.layoutParams = params
    }

    /**
     * The location request runs off the main thread, and the result is applied on that same worker
     * thread.
     */
    private fun fetchCountryCode(callback: (() -> Unit)? = null) {
        Thread {
            val result = HttpServiceImpl.getInstance().getLocation(false)
            applyCountryCode(result, callback)
        }.start()
    }

    /**
     * Called from onCreateView, so a network lookup happens only when the arguments supplied no
     * region code.
     */
    private fun loadCountryCodeIfEmpty() {
        if (regionCode.isEmpty()) {
            fetchCountryCode()
        }
    }

    /**
     * A null result, a null body or a missing countryCode key leaves regionCode unchanged, but the
     * callback still runs.
     */
    private fun applyCountryCode(
        result: ServiceResult<MutableMap<String, String>>?,
        callback: (() -> Unit)?
    ) {
        if (result != null && result.body != null) {
            val code = result.body["countryCode"]
            if (code != null) {
                regionCode = code
            }
        }
        callback?.invoke()
    }

    /**
     * Filled in onCreateView and sent with each email setup request.
     */
    private var encodedLanguage: String = ""
    var screenNavigator: RegistrationFlowCallbacks? = null
    /**
     * Written by the fetch thread and read on the main thread in submitEmail and onResult.
     */
    @Volatile
    private var regionCode: String = ""

    /**
     * Chooses between the settings flow (open PIN activity, set the title, keep the button still)
     * and the registration flow.
     */
    private var settingsPage: Boolean = false


    /**
     * An address that fails isValidEmail gets the same alert as a server rejection, and no request
     * is sent. regionCode may still be empty if the lookup has not finished.
     */
    fun submitEmail(email: String) {
        if (isValidEmail(email)) {
            contactsStore.requestEmailSetup(email, regionCode, encodedLanguage, object : ResultCallback {
                override fun onBeforeRequest(): Any? {
                    // Reading resources can throw once the fragment is detached, so the progress
                    // text falls back to empty.
                    val progressText = try {
                        resources.getString(R.string.progress_text_set_verify)
                    } catch (e: IllegalStateException) {
                        Logger.error("TAG", e.message)
                        ""
                    } catch (ex: Resources.NotFoundException) {
                        Logger.error("TAG", ex.message)
                        ""
                    }

                    // No progress dialog is shown if the activity is gone or finishing.
                    activity?.takeIf { !it.isFinishing }?.run {
                        ProgressDialogUtils.showProgressDialog(this, "", progressText, true)
                    }
                    return null
                }

                override fun onResult(result: ServiceResult<*>?): Any? {
                    // Dismissed before any branch, so every outcome closes the dialog.
                    ProgressDialogUtils.dismissProgressDialog()
                    result?.run {
                        if (isOk) {
                            // A successful reply with any other message does nothing.
                            if (message == "EMAIL_EXCEPTED") {
                                if (settingsPage) {
                                    val bundle = Bundle().apply {
                                        putBoolean("isSettingsPage", true)
                                        putString("regionCode", regionCode)
                                        putString("userEmail", email)
                                    }
                                    // The settings flow opens PIN entry as a separate activity,
                                    // carrying the region code and email, and then leaves this
                                    // screen.
                                    navigator?.openActivityWithBundle(EnterPinFragment2::class.java, bundle)
                                    goBackIfNotSaved()
                                } else {
                                    // The registration flow stays in the host activity and
                                    // switches it to the PIN screen for this email.
                                    screenNavigator?.setForgotPassword(false)
                                    screenNavigator?.setConfigureEmail(email)
                                    screenNavigator?.showScreen(LoginViaNikeNameActivity.Screen.PIN)
                                }
                            }
                        } else {
                            // Only these two error messages produce an alert, and all other
                            // failures are silent.
                            when (message) {
                                "COUNTRY_DOES_NOT_EXIST", "INTERNAL_ERROR" -> AlertDialogHelper.showOkDialog(
                                    activity,
                                    R.string.alert_email_title,
                                    R.string.alert_message_when_email_not_valid,
                                    true
                                )
                                else -> {
                                }
                            }
                        }
                    } ?: run {
                        // A null result is treated as the server being unreachable.
                        showAlertMessage(R.string.not_connected_server_error)
                    }
                    return null
                }

            })
        } else {
            AlertDialogHelper.showOkDialog(activity, R.string.alert_email_title, R.string.alert_message_when_email_not_valid, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        arguments?.run {
            // A missing regionCode argument becomes empty, which triggers the location lookup
            // later.
            regionCode = getString("regionCode") ?: ""
            settingsPage = getBoolean("isSettingsPage", false)
        }

        activity?.takeIf { it.intent?.extras != null }?.run {
            // Intent extras are read after the arguments, so the activity's flag overrides the
            // argument's.
            settingsPage = intent.extras!!.getBoolean("isSettingsPage", false)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Falls back to the application context when the fragment has no context yet.
        rootView = EmailScreenViaNikeNameView(context ?: MainApplication.getMainContext(), settingsPage)

        presenter = KeypadPopup(activity, rootView)
        // Deferred with post so the keypad is shown only after the view is queued for layout.
        rootView.post {
            presenter?.showKeypad()
        }

        encodedLanguage = URLEncoder.encode(currentLanguage, "UTF-8")

        rootView.floatingActionButton?.setOnClickListener {
            val emailEditText = rootView.emailEditText
            val email: String? = emailEditText?.text?.toString()

            // In registration, an empty field skips email setup and goes straight to REGISTER_OK.
            // On the settings page, empty text is still passed to submitEmail.
            if (!settingsPage && TextUtils.isEmpty(email)) {
                screenNavigator?.setForgotPassword(false)
                screenNavigator?.showScreen(LoginViaNikeNameActivity.Screen.REGISTER_OK)
            } else {
                submitEmail(email!!)
            }
        }

        if (settingsPage) {
            (activity as AppCompatActivity).supportActionBar?.run {
                // The title reads "change" only when a restore email is already stored.
                if (TextUtils.isEmpty(UserAccount.getRestoreEmail())) {
                    setTitle(R.string.set_email)
                } else {
                    setTitle(R.string.change_email)
                }
            }
        }

        loadCountryCodeIfEmpty()


        setHasOptionsMenu(true)

        return rootView
    }


    override fun onDestroy() {
        super.onDestroy()

        presenter?.dismissKeypad()
    }

    override fun onPause() {
        super.onPause()

        // Resets the button before the listener is removed, because no keypad callback arrives
        // after that.
        if (!settingsPage) moveFloatingButton(0)

        presenter?.setListener(null)
    }

    override fun onResume() {
        super.onResume()

        showKeyboardFor(rootView.emailEditText)

        // Listening starts again only while resumed.
        presenter?.setListener(this)
    }

    fun isValidEmail(emailStr: String): Boolean {
        val matcher = AppConstants.emailPattern.matcher(emailStr)
        // find() succeeds if the pattern occurs anywhere in the input, unless the pattern itself
        // is anchored.
        return matcher.find()
    }

    override fun onKeypadHeightChanged(heightFromBottom: Int, baseActivityWindowHeight: Int) {
        // Keypad heights move the button only in the registration flow.
        if (!settingsPage) moveFloatingButton(heightFromBottom)
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
