/*
 * Drives one registration step where the user types an email or, when the fragment argument under
 * the screen key equals 1, a phone number with a country code. User actions go to the
 * RegisterPresenter view model, which calls back into the RegistrationView methods here, and those
 * forward data and screen changes to the RegistrationCallbacks flow controller. screenType has to
 * be set in onCreate before onCreateView builds the view for it, and showScreen swaps the type and
 * reattaches the fragment so the view is rebuilt. A keypad popup reports height changes that slide
 * the floating action button above the keyboard.
 */
package com.zalrebex.zangi.screens.register

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.calc.country.CountryInfo
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.runOnMainThread
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.keypad.KeypadHeightListener
import com.zalrebex.zangi.keypad.KeypadPopup
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.utils.CountryListFragment
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ProgressDialogUtils
import kotlin.math.abs

class EnterEmailFragment : BaseZangiFragment(), RegistrationView,
    KeypadHeightListener {


    /**
     * Argument key read in onCreate to pick between the Phone and Email screen types.
     */
    private val screenEnumKey = "SCREENENUM"
    private var screenType: LoginActivity.ScreenEnum? = null
    /**
     * Stays null until setFlowController is called, so every forward to it through ?. is silently
     * skipped before then.
     */
    private var flowController: RegistrationCallbacks? = null
    private lateinit var rootView: EnterEmailScreenView


    companion object {
        private val TAG = "EnterEmailScreen"

        fun getTag(): String {
            return TAG
        }
    }

    private lateinit var viewModel: RegisterPresenter

    private var keyboardHelper: KeypadPopup? = null
    /**
     * Holds a negative height captured while the button still sits at its resting margin; it is
     * used as an offset when the keyboard later reports a positive height.
     */
    private var keyboardHeight: Int? = null


    /**
     * Needs the button to exist with FrameLayout params, or the !! throws. A positive height lifts
     * the button by height minus the stored offset: with nothing stored, 300 gives translationY
     * -300, and with -40 stored it gives -340. Zero or a negative height animates it back to 0
     * over 310 ms.
     */
    private fun moveFabAboveKeyboard(keyboardHeightPx: Int) {
        val lp = (rootView.floatingActionButton?.layoutParams as? FrameLayout.LayoutParams)!!

        // Only records the offset while the bottom margin is at most 16dp and the reported value
        // is negative.
        if (lp.bottomMargin <= dipToPxInt(16) && keyboardHeightPx < 0) {
            keyboardHeight = keyboardHeightPx
        }

        val diff = run {
            var diff = keyboardHeightPx
            if (diff > 0) {
                diff = abs(keyboardHeight ?: 0)
            }
            diff
        }
        if (keyboardHeightPx <= 0) {
            rootView.floatingActionButton?.animate()?.translationY(0f)?.let {
                it.duration = 310
                it.startDelay = 0
                it.start()
            }
        } else {
            rootView.floatingActionButton?.animate()?.translationY(
                    -(keyboardHeightPx - (keyboardHeight
                            ?: 0)).toFloat()
            )?.let {
                it.duration = 310
                it.startDelay = 0
                it.start()
            }

        }
        rootView.floatingActionButton?.layoutParams = lp
    }

    /**
     * Without a connection only a message is shown and the presenter is not called. screenType is
     * non-null here because onCreate always sets it.
     */
    private fun tryContinue() {
        if (isNetworkConnected) {
            viewModel.onRegisterClick(screenType!!)
        } else {
            showInfoMessage(R.string.not_connected)
        }
    }

    /**
     * Moves the flow on to the PASSWORD screen.
     */
    override fun showLoading() {
        flowController?.showScreen(LoginActivity.ScreenEnum.PASSWORD)
    }

    /**
     * Skips dismissing the progress dialog while the activity is finishing.
     */
    override fun showNetworkError() {
        activity?.apply {
            if (!isFinishing)
                ProgressDialogUtils.dismissProgressDialog()
        }
    }

    /**
     * Text watchers exist only on the Phone screen's country code field, so the Email screen
     * ignores them.
     */
    override fun removeTextWatcher(watcher: TextWatcher) {
        when (screenType) {
            LoginActivity.ScreenEnum.Phone -> {
                rootView.countryCode.removeTextChangedListener(watcher)
            }
            else -> {}
        }
    }


    /**
     * Fills the message resource with the support email URL looked up by endpoint ordinal, colours
     * part of it and shows it in a centred custom dialog. OK hands the registration object to the
     * flow controller, moves on to the PIN screen through clearErrors and closes the dialog.
     */
    override fun onRegistrationLoaded(registrationObject: RegistrationObject) {
        var url = String.format(
                MainApplication.getMainContext().getString(R.string.login_dialog_info_messsage) ?: "",
                ZangiWrapper.getUrlByType(ApiEndpoint.SUPPORT_EMAIL.ordinal)
        )

        val spam = SpannableString(url)
        // The coloured span runs from 7 characters before the first "@" to 10 after it, so with
        // "@" at index 20 it covers indices 13 to 30.
        if (spam.contains("@")) spam.setSpan(
                ForegroundColorSpan(
                        ContextCompat.getColor(
                                MainApplication.getMainContext(),
                                R.color.app_main_color
                        )
                ), spam.indexOf("@") - 7, spam.indexOf("@") + 10, 0
        )


        // Assigned inside the builder block before the OK listener can run, so the listener always
        // sees the created dialog.
        var ad: AlertDialog
        AlertDialog.Builder(context ?: MainApplication.getMainContext()).also {
            val view = LoginDialogView(context ?: MainApplication.getMainContext())
            view.infoMessage.text = spam
            it.setView(view)
            ad = it.create()
            ad.window?.attributes?.gravity = Gravity.CENTER
            ad.window?.setBackgroundDrawableResource(R.drawable.login_dialog_bg)
            view.okButton.setOnClickListener {
                flowController?.setRegistrationObject(registrationObject)
                clearErrors()
                ad.dismiss()
            }
        }
        ad.show()
    }

    /**
     * Despite the name, this advances the flow to the PIN screen.
     */
    override fun clearErrors() {
        flowController?.showScreen(LoginActivity.ScreenEnum.PIN)

    }

    /**
     * Shows the not-previously-registered message in the same centred dialog style as
     * onRegistrationLoaded, with the same span rule around "@". Its OK button only closes the
     * dialog.
     */
    override fun hideKeyboard() {

        var url: String =
                MainApplication.getMainContext().getString(R.string.not_previously_been_registered) ?: ""

        val spam = SpannableString(url)
        if (spam.contains("@")) spam.setSpan(
                ForegroundColorSpan(
                        ContextCompat.getColor(
                                MainApplication.getMainContext(),
                                R.color.app_main_color
                        )
                ), spam.indexOf("@") - 7, spam.indexOf("@") + 10, 0
        )


        var ad: AlertDialog
        AlertDialog.Builder(context ?: MainApplication.getMainContext()).also {
            val view = LoginDialogView(context ?: MainApplication.getMainContext())
            view.infoMessage.text = spam
            it.setView(view)
            ad = it.create()
            ad.window?.attributes?.gravity = Gravity.CENTER
            ad.window?.setBackgroundDrawableResource(R.drawable.login_dialog_bg)
            view.okButton.setOnClickListener {
                if (null != null) flowController?.setRegistrationObject(null)
                ad.dismiss()
            }
        }
        ad.show()
    }

    override fun showEmailError() {
        activity?.apply {
            if (!isFinishing)
                AlertDialogHelper.showOkDialog(
                        activity,
                        R.string.alert_email_title, R.string.alert_message_when_email_not_valid, false
                )
        }
    }

    override fun showUserInfo(countryName: String, countryCode: String) {
        rootView.tvCountry.text = countryName
        when (screenType) {
            LoginActivity.ScreenEnum.Phone -> {
                rootView.countryCode.setText(countryCode)
            }
            else -> {}
        }
    }

    override fun showErrorResource(aMessageRes: Int) {
        showInfoMessage(aMessageRes)
    }

    /**
     * Leading and trailing whitespace is removed before the presenter gets the entered value.
     */
    override fun getUserId(): String {
        return rootView.etText.text.toString().trim()
    }

    /**
     * Hides the soft keyboard for the input field; the home button also uses it before leaving the
     * screen.
     */
    override fun showPhoneError() {
        hideKeyboard2(rootView.etText)
    }

    /**
     * Keeps the flow controller's enum in step with this fragment, but only when a controller is
     * already set.
     */
    private fun setScreenType(type: LoginActivity.ScreenEnum?) {
        screenType = type
        screenType?.let { flowController?.setEnum(it) }
    }

    fun getFlowController(): RegistrationCallbacks? {
        return flowController
    }

    /**
     * Detaching and attaching the same fragment runs onCreateView again, so the view is rebuilt
     * for the new type and the flow data is cleared again. commitAllowingStateLoss lets this
     * commit even after the state is saved.
     */
    override fun showScreen(loginType: LoginActivity.ScreenEnum) {
        setScreenType(loginType)
        rootView.etText.setText("")
        val transaction = fragmentManager?.beginTransaction()
        transaction?.detach(this)
        transaction?.attach(this)
        transaction?.commitAllowingStateLoss()
    }

    fun clearInput() {
        rootView.etText.setText("")
    }

    /**
     * Opens the country list; onActivityResult picks up the result by matching request code 1915.
     */
    override fun hideProgress() {
        startFragmentActivity(
                CountryListFragment::class.java,
                BaseFragmentActivity::class.java,
                Intent(AppConstants.countryItemClickAction).putExtra(AppConstants.afterCountryItemClickAction, 0),
                1915)
    }

    fun setFlowController(flowController: RegistrationCallbacks?) {
        this.flowController = flowController
    }

    /**
     * Uses a fragment-scoped ViewModel and attaches the view only on first creation; after a
     * reattach it only tells the presenter the view started. The delegate is reset every time
     * because onCreateView makes a new root view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!::viewModel.isInitialized) {
            val factory = ViewModelProviders.of(this)
            viewModel = factory.get(RegisterPresenter::class.java)
            viewModel.attachView(context, this)
        } else {
            viewModel.onViewStarted()
        }
        rootView.delegate = viewModel
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.debug(
            TAG,
            "onActivityResult"
        )
        // data must be non-null for RESULT_OK, or the !! throws. With no country extra, the ISO
        // saved in preferences (default "") is looked up in common storage instead, and nothing is
        // applied if that gives null too.
        if (requestCode == 1915
                && resultCode == Activity.RESULT_OK) {
            var info: CountryInfo? =
                    data!!.getSerializableExtra("com.zalrebex.elloapp.active_country_new") as? CountryInfo
            if (info == null) {
                val countryIso = getPreferences().getString("ACTIVE_COUNTRY_ISO", "")
                val ctr = MainApplication.commonStorageService?.findContact(countryIso)
                info = ctr
            }
            info?.apply {
                viewModel.applyCountry(this, false)
            }

        }
    }


    /**
     * Set before super.onCreate so screenType is ready for onCreateView. A missing argument or any
     * value other than 1 gives Email.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val type = if (
                arguments?.getInt(screenEnumKey) == 1
        )
            LoginActivity.ScreenEnum.Phone
        else
            LoginActivity.ScreenEnum.Email
        setScreenType(type)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // screenType must already be set, which onCreate ensures.
        rootView = EnterEmailScreenView(context, screenType!!)
        val act = activity as AppCompatActivity
        act.setSupportActionBar(rootView.tollBar)
        act.supportActionBar?.setDisplayShowHomeEnabled(true)
        act.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // ContextCompat.getDrawable is used from Lollipop onward and Resources.getDrawable on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            act.supportActionBar?.setHomeAsUpIndicator(
                    ContextCompat.getDrawable(
                            MainApplication.getMainContext(),
                            R.drawable.ic_arrow_back
                    )
            )
        else act.supportActionBar?.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_arrow_back))

        // Closes any earlier popup first, so a view rebuilt by showScreen doesn't leave two
        // keypads open. Posting defers showing the keypad until the new view has been queued.
        keyboardHelper?.dismissKeypad()
        keyboardHelper = KeypadPopup(activity, rootView)
        rootView.post { keyboardHelper?.showKeypad() }
        setHasOptionsMenu(true)
        // Each view creation wipes the flow controller's registration object and data.
        flowController?.setRegistrationObject(null)
        flowController?.deleteData()

        rootView.floatingActionButton?.setOnClickListener {
            tryContinue()
        }

        return rootView
    }

    /**
     * Closes the keypad popup so it doesn't outlive the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        keyboardHelper?.dismissKeypad()
    }

    /**
     * The home arrow hides the keyboard and steps the flow back, but the item is still passed to
     * super rather than consumed here.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                showPhoneError()
                flowController?.backFromEmailOrNumberScreen()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Resets the button position and stops height callbacks while paused; onResume attaches the
     * listener again.
     */
    override fun onPause() {
        super.onPause()
        moveFabAboveKeyboard(0)
        keyboardHelper?.setListener(null)
    }

    override fun onResume() {
        super.onResume()
        showKeyboard()

        keyboardHelper?.setListener(this)
    }


    fun showKeyboard() {

        showKeyboardFor(rootView.etText)
    }

    override fun setCountryName(name: String) {
        when (screenType) {
            LoginActivity.ScreenEnum.Phone -> {
                rootView.tvCountry.text = name
            }
            else -> {}
        }

    }

    /**
     * These setters only relay presenter results to the flow controller and do nothing while it is
     * null.
     */
    override fun setRegistrationObject(registrationObject: RegistrationObject) {
        flowController?.setRegistrationObject(registrationObject)
    }

    override fun setUserData(
            regionCode: String,
            countryCode: String,
            countryName: String,
            userNumber: String,
            userEmail: String
    ) {
        flowController?.setUserData(regionCode, countryCode, countryName, userNumber, userEmail)
    }

    /**
     * Skipped while the activity is finishing; otherwise the progress dialog is posted to the main
     * thread with an empty title.
     */
    override fun showProgressMessage(messageResource: Int) {
        activity?.apply {
            if (!isFinishing) runOnMainThread {
                ProgressDialogUtils.showProgressDialog(activity, "", MainApplication.getMainContext().getString(messageResource), true)
            }
        }
    }


    /**
     * The first argument is forwarded as the height that moveFabAboveKeyboard works from.
     */
    override fun onKeypadHeightChanged(keyboardVisible: Int, heightPx: Int) {
        moveFabAboveKeyboard(keyboardVisible)
    }

    override fun attachTextWatcher(watcher: TextWatcher) {
        when (screenType) {
            LoginActivity.ScreenEnum.Phone -> {
                rootView.countryCode.addTextChangedListener(watcher)
            }
            else -> {}
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


}
