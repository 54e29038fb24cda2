package com.zalrebex.zangi.screens.register

import android.content.res.Resources
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ProgressDialogUtils
import com.zalrebex.zangi.keypad.KeypadHeightListener
import com.zalrebex.zangi.keypad.KeypadPopup
import kotlin.math.abs

/**
 * Screen for starting a password reset by username. It sends the request, and on success passes
 * the account details to the registration flow controller and switches it to the PIN screen;
 * meanwhile it slides the floating button above the on-screen keypad.
 */
class ForgotPasswordNikeNameFragment : BaseZangiFragment(), KeypadHeightListener {
	/**
	 * Assigned from outside; while null, a successful reset stores nothing and opens no next
	 * screen.
	 */
	var loginController: RegistrationFlowCallbacks? = null
	private var presenter: KeypadPopup? = null
	private lateinit var rootView: ForgotPasswordNikeNameView
	/**
	 * Holds the negative keypad height seen while the button was near its resting margin; null
	 * until one is seen.
	 */
	private var keyboardOffset: Int? = null

	private fun moveFloatingButton(height:Int) {
		// The non-null assertion throws if the button is missing or its parent does not give it
		// FrameLayout params.
		val params = (rootView.floatingActionButton?.layoutParams as? FrameLayout.LayoutParams)!!
		// Only a negative height counts, and only while the bottom margin is at most 16dp.
		if (params.bottomMargin <= dipToPxInt(16) && height < 0) {
			keyboardOffset = height
		}
		var visibleBottomMargin = 0
		if (height > 0) {
			visibleBottomMargin -= abs(keyboardOffset ?: 0)
		}

		// A zero or negative height animates the button back to its laid-out position over 310 ms.
		if (height <= 0) {
			rootView.floatingActionButton
					?.animate()
					?.translationY(0f)
					?.setDuration(310)
					?.setStartDelay(0)
					?.start()
		} else {
			// With keyboardOffset -40 and height 300, the button moves up by 300 - (-40) = 340 px.
			rootView.floatingActionButton
					?.animate()
					?.translationY(-(height - (keyboardOffset ?: 0)).toFloat())
					?.setDuration(310)
					?.setStartDelay(0)
					?.start()
		}
		rootView.floatingActionButton?.layoutParams = params
	}

	/**
	 * The email argument goes straight to the store; the button handler passes an empty string.
	 * When offline, an alert is shown and no request is made.
	 */
	fun sendForgotPasswordRequest(nikeName: String, email: String) {
		if (!isNetworkConnected){
			showAlertMessage(R.string.not_connected)
		} else {
			contactsStore.requestForgotPassword(nikeName,email, object : ResultCallback {
				override fun onResult(result: ServiceResult<*>?): Any? {
					// Dismisses the dialog opened in onStart before any outcome is handled.
					ProgressDialogUtils.dismissProgressDialog()
					if (result == null) {
						showAlertMessage(R.string.not_connected_server_error)
					} else {
						if (result.isOk) {
							loginController?.setForgotPassword(true)
							// The body is cast to SignInResponse; if its email is null, the
							// username is used instead.
							loginController?.setConfigureEmail((result.getBody() as SignInResponse).email ?: nikeName)
							loginController?.setEmail(nikeName)
							loginController?.setNikeName(nikeName)
							// Navigation happens only after all controller fields have been set.
							loginController?.showScreen(LoginViaNikeNameActivity.Screen.PIN)
						} else {
							// Messages not listed here show a server error.
							when (result.message) {
								"INTERNAL_ERROR" -> {
									AlertDialogHelper.showZangiMessageDialog(this@ForgotPasswordNikeNameFragment.activity, R.string.internal_error, true)
								}
								"USER_DOES_NOT_EXIST" -> {
									AlertDialogHelper.showZangiMessageDialog(this@ForgotPasswordNikeNameFragment.activity, R.string.user_does_not_exist, true)
								}
								"CUSTOMER_DOES_NOT_EXIST" -> {
									// This message gets the same generic server error as unlisted
									// messages.
									showAlertMessage(R.string.not_connected_server_error)
								}
								"EMAIL_DOES_NOT_EXIST" -> {
									AlertDialogHelper.showZangiMessageDialog(this@ForgotPasswordNikeNameFragment.activity, R.string.forgot_pass_email_does_not_exist_error, true)
								}
								else -> {
									showAlertMessage(R.string.not_connected_server_error)
								}
							}
						}
					}
					return null
				}

				override fun onStart(): Any? {
					// If the resources cannot be read, for example when the fragment is detached,
					// the error is logged and the text falls back to empty.
					val progressMsg = try {
						resources.getString(R.string.progress_text_set_verify)
					} catch (e: IllegalStateException) {
						Logger.error("TAG", e.message)
						""
					} catch (e: Resources.NotFoundException) {
						Logger.error("TAG", e.message)
						""
					}
					// The progress dialog opens only while an activity is attached and not
					// finishing.
					if (activity != null) {
						if (!activity!!.isFinishing) {
							ProgressDialogUtils.showProgressDialog(activity, "", progressMsg, true)
						}
					}
					return null
				}

			})
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val context = context ?: MainApplication.getMainContext()
		rootView = ForgotPasswordNikeNameView(context)
		// The cast throws if this fragment is hosted by any other activity.
		val aActivity = activity as LoginViaNikeNameActivity
		aActivity.setSupportActionBar(rootView.tollBar)
		val actionBar = aActivity.supportActionBar
		actionBar?.setDisplayHomeAsUpEnabled(true)
		actionBar?.setHomeButtonEnabled(true)
		presenter = KeypadPopup(activity, rootView)
		// Posting delays showing the keypad until the view's queue runs the runnable.
		rootView.post(Runnable { presenter?.showKeypad() })
		rootView.floatingActionButton?.setOnClickListener {
			val nikeName = rootView.nikeNameEditText?.text?.toString()
				// isEmpty is true for both null and empty text, so the assertion below only sees
				// non-empty text; whitespace-only input still gets sent.
				if (TextUtils.isEmpty(nikeName)) {
					AlertDialogHelper.showMessageOkDialog(activity, R.string.app_name, "Please enter your username", true)
				} else {
					sendForgotPasswordRequest(nikeName!!, "")
				}

		}

		setHasOptionsMenu(true)
		return rootView
	}


	override fun onDestroy() {
		super.onDestroy()
		presenter?.dismissKeypad()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == android.R.id.home) {
			// After goBackIfNotSaved, the item still goes on to the superclass.
			goBackIfNotSaved()
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onPause() {
		super.onPause()
		// Returns the button to rest and stops keypad callbacks, so height changes while paused do
		// not move it.
		moveFloatingButton(0)
		presenter?.setListener(null)
	}

	override fun onResume() {
		super.onResume()
		showKeyboardFor(rootView.emailEditText)
		// Registers again for keypad heights, which drive moveFloatingButton.
		presenter?.setListener(this)
	}

	override fun onKeypadHeightChanged(height: Int, landscape: Int) {
		moveFloatingButton(height)
	}

	companion object {
		val TAG = "ForgotPasswordFragmentNikeName"

	}
}
