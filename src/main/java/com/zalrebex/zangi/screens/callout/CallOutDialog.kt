/*
 * Builds a dialog in code that shows a phone number with its country, flag and two per-minute
 * prices, and lets the user start either an outbound call or a callback. The constructor assembles
 * a RelativeLayout tree, shows each row according to an AppConstants flag, and at once starts a
 * RatesFetchTask on the application's main executor. That task runs the HTTP price lookup off the
 * UI thread and passes its result to onRatesResult, which fills in the flag, the country line and
 * the prices, or shows an error toast. A LiveData observer keeps the outbound-call label current
 * while the dialog is attached to a window, and detaching cancels the pending task and removes
 * that observer.
 */
package com.zalrebex.zangi.screens.callout

import android.app.Activity
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.core.country.helpers.CountryManager
import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.VirtualNetworkState
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.UiHelper
import java.io.IOException
import java.util.Locale

/**
 * number is both displayed and dialed; outNumber is only forwarded to
 * CallHelper.callWithoutCallback when the outbound row is tapped.
 */
class CallOutDialog(
    private val activity: Activity,
    private val baseScreen: BaseZangiFragment,
    private val number: String,
    private val outNumber: String?,
    theme: Int) : AlertDialog(activity, theme), RatesListener {

    private val root: View
    /**
     * Holds the most recently started fetch so onDetachedFromWindow can cancel it.
     */
    private var currentTask: RatesFetchTask? = null;
    /**
     * Stays null unless the activity is an AppCompatActivity, because LiveData.observe needs a
     * LifecycleOwner.
     */
    private var priceObserver: PriceObserver? = null
    private val numberView: TextView
    private val flagView: ImageView
    private val countryView: TextView
    private val callOutPriceView: TextView
    private val callBackPriceView: TextView
    private val progressLayout: RelativeLayout
    private val progressBar: ProgressBar
    private val loadingLayout: FrameLayout
    /**
     * nextId pre-increments, so the first id handed out is 2. Ids only need to be unique within
     * this tree, because the RelativeLayout BELOW rules refer to them.
     */
    private var idCounter = 1
    /**
     * Both flags are read once, when the dialog is constructed, so later changes do not affect a
     * dialog that is already built.
     */
    private val callBackEnabled = AppConstants.isCallBackEnabled
    private val callOutEnabled = AppConstants.isCallOutEnabled

    init {
        // Must run before the dialog installs its content, which AlertDialog does in onCreate, so
        // calling it from the constructor is early enough.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setTitle(activity.getString(R.string.rates_title))
        setMessage(activity.getString(R.string.reates_contacts_page))
        val clickText = activity.getString(R.string.cancel).uppercase(Locale.getDefault())
        // AlertDialog dismisses itself after any button click, so the empty listener is enough to
        // make this a cancel button.
        setButton(DialogInterface.BUTTON_NEGATIVE, clickText, DismissListener)

        root = RelativeLayout(activity)
        (root as RelativeLayout).layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // The dimension comes back in pixels and is truncated toward zero by toInt.
        val padding = activity.resources.getDimension(R.dimen.alert_dialog_padding).toInt()

        val numberLayout = RelativeLayout(activity)
        // An id is required because callOutLayout is positioned BELOW this layout.
        numberLayout.id = nextId()
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(padding, 0, padding, 0)
        numberLayout.layoutParams = params
        numberLayout.minimumHeight = 90.dipToPxInt()
        numberLayout.gravity = Gravity.CENTER
        numberView = TextView(activity)
        numberView.id = nextId()
        numberView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        numberView.setTextColor(activity.resources.getColor(R.color.color_black))
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
        numberLayout.addView(numberView)

        val countryLayout = LinearLayout(activity)
        countryLayout.id = nextId()
        val counrtyParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // Places the flag and country row under the big number text inside the same
        // RelativeLayout.
        counrtyParams.addRule(RelativeLayout.BELOW, numberView.id)
        countryLayout.layoutParams = counrtyParams
        countryLayout.gravity = Gravity.CENTER_VERTICAL
        flagView = ImageView(activity)
        countryLayout.addView(flagView)
        flagView.layoutParams = LinearLayout.LayoutParams(18.dipToPxInt(), 18.dipToPxInt())
        countryView = TextView(activity)
        countryLayout.addView(countryView)
        (countryView.layoutParams as LinearLayout.LayoutParams).setMargins(16.dipToPxInt(), 0, 0, 0)
        countryView.setTextColor(activity.resources.getColor(R.color.color_black_sub_text_color))
        countryView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        numberLayout.addView(countryLayout)
        (root as RelativeLayout).addView(numberLayout)

        val callOutLayout = LinearLayout(activity)
        callOutLayout.id = nextId();
        (root as RelativeLayout).addView(callOutLayout)
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.BELOW, numberLayout.id)
        callOutLayout.layoutParams = layoutParams
        callOutLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        callOutLayout.gravity = Gravity.CENTER_VERTICAL
        callOutLayout.minimumHeight = activity.resources.getDimension(R.dimen.list_item_hight).toInt()
        callOutLayout.orientation = LinearLayout.HORIZONTAL
        val callOutImage = ImageView(activity)
        callOutLayout.addView(callOutImage)
        val imageParams = LinearLayout.LayoutParams(45.dipToPxInt(), 45.dipToPxInt())
        imageParams.setMargins(padding, 0, activity.resources.getDimension(R.dimen.padding).toInt(), 0)
        callOutImage.layoutParams = imageParams
        callOutImage.scaleType = ImageView.ScaleType.CENTER
        callOutImage.setImageResource(R.drawable.ic_zangiout)
        val callOutVerticalLayout = LinearLayout(activity)
        callOutLayout.addView(callOutVerticalLayout)
        callOutVerticalLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        callOutVerticalLayout.orientation = LinearLayout.VERTICAL
        callOutPriceView = TextView(activity)
        callOutVerticalLayout.addView(callOutPriceView)
        val layoutParams2 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams2.gravity = Gravity.CENTER
        callOutPriceView.layoutParams = layoutParams2
        callOutPriceView.gravity = Gravity.CENTER
        callOutPriceView.setTextColor(activity.resources.getColor(R.color.color_black_text_color))
        callOutPriceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        val callOutTextView = TextView(activity)
        callOutVerticalLayout.addView(callOutTextView)
        callOutTextView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        callOutTextView.setTextColor(activity.resources.getColor(R.color.def_text_color))
        callOutTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        // The server-provided call name takes priority, and the built-in call_out string is the
        // fallback when it is null or empty.
        if (!TextUtils.isEmpty(VirtualNetworkState.getCallName().value)) {
            callOutTextView.setText(VirtualNetworkState.getCallName().value)
        } else {
            callOutTextView.setText(activity.resources.getString(R.string.call_out))
        }
        // observe needs a LifecycleOwner. Other activities keep the label set above, and the
        // observer is removed when the dialog leaves the window.
        if (activity is AppCompatActivity) {
            priceObserver = PriceObserver(callOutTextView, activity)
            // LiveData delivers its current value once the activity is at least STARTED, so the
            // label can change right after registration.
            VirtualNetworkState.getCallName().observe(activity, priceObserver!!);
        }

        val callBackLayout = LinearLayout(activity)
        callBackLayout.id = nextId()
        (root as RelativeLayout).addView(callBackLayout)
        val layoutParams3 = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams3.addRule(RelativeLayout.BELOW, callOutLayout.id)
        callBackLayout.layoutParams = layoutParams3
        callBackLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        callBackLayout.gravity = Gravity.CENTER_VERTICAL
        callBackLayout.minimumHeight = activity.resources.getDimension(R.dimen.list_item_hight).toInt()
        callBackLayout.orientation = LinearLayout.HORIZONTAL
        val callBackImage = ImageView(activity)
        callBackLayout.addView(callBackImage)
        val imageParams2 = LinearLayout.LayoutParams(45.dipToPxInt(), 45.dipToPxInt())
        imageParams2.setMargins(padding, 0, activity.resources.getDimension(R.dimen.padding).toInt(), 0)
        callBackImage.layoutParams = imageParams2
        callBackImage.scaleType = ImageView.ScaleType.CENTER
        callBackImage.setImageResource(R.drawable.ic_callback)
        val callBackVerticalLayout = LinearLayout(activity)
        callBackLayout.addView(callBackVerticalLayout)
        callBackVerticalLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        callBackVerticalLayout.orientation = LinearLayout.VERTICAL
        callBackPriceView = TextView(activity)
        callBackVerticalLayout.addView(callBackPriceView)
        val layoutParams4 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams4.gravity = Gravity.CENTER
        callBackPriceView.layoutParams = layoutParams4
        callBackPriceView.gravity = Gravity.CENTER
        callBackPriceView.setTextColor(activity.resources.getColor(R.color.color_black_text_color))
        callBackPriceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        val callBackTextView = TextView(activity)
        callBackVerticalLayout.addView(callBackTextView)
        callBackTextView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        callBackTextView.setTextColor(activity.resources.getColor(R.color.def_text_color))
        callBackTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        callBackTextView.text = activity.resources.getString(R.string.call_back)

        // Stays hidden until baseScreen.showCallBackProgress reveals it during a callback attempt.
        progressLayout = RelativeLayout(activity)
        (root as RelativeLayout).addView(progressLayout)
        val layoutParams5 = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams5.addRule(RelativeLayout.BELOW, callBackLayout.id)
        progressLayout.layoutParams = layoutParams5
        progressLayout.visibility = View.GONE
        // A determinate horizontal bar with a range of 0 to 100, which baseScreen drives through
        // showCallBackProgress.
        progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        progressLayout.addView(progressBar)
        val params3 = RelativeLayout.LayoutParams(200.dipToPxInt(), 7.dipToPxInt())
        params3.addRule(RelativeLayout.CENTER_IN_PARENT)
        progressBar.layoutParams = params3
        progressBar.max = 100

        // A centered spinner shown only while rates are being fetched. It is drawn over the rows
        // because it is added to root later.
        loadingLayout = FrameLayout(activity)
        (root as RelativeLayout).addView(loadingLayout)
        val layoutParams6 = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams6.addRule(RelativeLayout.CENTER_IN_PARENT)
        loadingLayout.layoutParams = layoutParams6
        loadingLayout.visibility = View.GONE
        val progressBar2 = ProgressBar(activity)
        loadingLayout.addView(progressBar2)
        val params4 = FrameLayout.LayoutParams(50.dipToPxInt(), 50.dipToPxInt())
        params4.gravity = Gravity.CENTER
        progressBar2.layoutParams = params4

        // setView must be called before onCreate for AlertDialog to use this view as its content.
        setView(root)
        progressBar.progress = 0

        numberView.text = number
        // Each row is visible and clickable only when its feature flag is on.
        if (callBackEnabled) {
            callBackLayout.visibility = View.VISIBLE
            callBackLayout.setOnClickListener {
                callNumber(number)
            }
        } else {
            callBackLayout.visibility = View.GONE
        }
        if (callOutEnabled) {
            callOutLayout.visibility = View.VISIBLE
            callOutLayout.setOnClickListener {
                // Calls CallHelper directly and does not go through callNumber, so no
                // blocked-contact lookup happens on this path.
                CallHelper.callWithoutCallback(activity, number, outNumber);
            }
        } else {
            callOutLayout.visibility = View.GONE
        }

        // The rates lookup receives the number parsed against the user's identity zip code without
        // a leading plus. The raw number is used when parsing returns null.
        loadRates(AppUtils.parsePhoneNumberWithoutPlus(number, AppUtils.getIdentityZipCode(), false) ?: number)
    }

    private fun nextId(): Int {
        idCounter++;
        return idCounter;
    }

    /**
     * Shows the spinner first, so it stays visible until onRatesResult hides it. The number
     * arrives in doInBackground as params[0].
     */
    private fun loadRates(number: String) {
        loadingLayout.visibility = View.VISIBLE;
        val ratesTask = RatesFetchTask(this);
        currentTask = ratesTask;
        ratesTask.executeOnExecutor(MainApplication.getMainExecutor(), number);
    }

    /**
     * Used when makeCallBack reports failure, so the bar does not stay on screen.
     */
    private fun hideProgressLayout() {
        (progressLayout as View).visibility = View.GONE
    }

    /**
     * Called on the main thread from onPostExecute. A null result, which comes from an IOException
     * or from the service, and a result without a body both end in the same not-connected toast.
     */
    override fun onRatesResult(result: ServiceResult<CallBackCallOutPriceName>?) {
        loadingLayout.visibility = View.GONE;
        if (result != null) {
            if (result.body != null && activity.resources != null) {
                val countryService = CountryManager.getInstance();
                val countryCode = countryService.getCountryCode(result.body.countryName)
                flagView.setImageBitmap(UiHelper.loadFlagFromAssets(countryCode))

                // Builds "<country>   +<code>" for left-to-right layouts. Right-to-left layouts
                // reverse the order, with the plus written after the digits. The line is left
                // unchanged when phoneCode is empty.
                if (result.body.phoneCode.isNotEmpty()) {
                    val newStr: String =
                        if (RtlUtils.isRtl) UiHelper.normalizePhoneNumber(result.body.phoneCode) + "+   " + result.body.countryName
                        else result.body.countryName + "   +" + UiHelper.normalizePhoneNumber(result.body.phoneCode)
                    countryView.text = newStr
                }
                // Prices use four decimals in the default locale. For example, 0.0123 becomes
                // "0.0123", or "0,0123" in locales that use a comma as the decimal separator. The
                // currency code and the per-minute suffix are then appended.
                val callOutPrice = String.format(Locale.getDefault(), "%.4f", result.body.outCall.price)
                val callBackPrice = String.format(Locale.getDefault(), "%.4f", result.body.callBack.price)
                callOutPriceView.text = "$callOutPrice ${result.body.currencyCode}${activity.resources.getString(R.string.value_minute)}"
                callBackPriceView.text = "$callBackPrice ${result.body.currencyCode}${activity.resources.getString(R.string.value_minute)}"
            } else {
                BaseZangiFragment.showCustomToastRes(activity, R.string.not_connected_server_error)
            }
        } else {
            BaseZangiFragment.showCustomToastRes(activity, R.string.not_connected_server_error)
        }
    }

    /**
     * A number found in the blocked-contact store gets the blocked dialog instead of a call.
     * Otherwise the progress bar is shown before makeCallBack runs, and it is hidden again only
     * when makeCallBack returns false.
     */
    fun callNumber(number: String) {
        val engine = ZangiEngine.getInstance()
        val sysContact = engine.getStorageService().getBlockedContact(number)
        if (sysContact == null) {
            baseScreen.showCallBackProgress(progressLayout, root, progressBar)
            val callbackResult = baseScreen.makeCallBack(number, progressLayout, root)
            if (!callbackResult) hideProgressLayout()
        } else {
            CallHelper.showBlockedContactDialog(activity, number, null)
        }
    }

    /**
     * The window width is set after super.onCreate, so it overrides the default AlertDialog width
     * while the height still wraps the content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        window?.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Registers the observer again, matching its removal on detach, so a dialog that is shown
     * again resumes label updates.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (activity is AppCompatActivity) {
            priceObserver?.let { VirtualNetworkState.getCallName().observe(activity, it) }
        }
    }

    /**
     * cancel(false) does not interrupt a network call that is already running. It does make
     * AsyncTask skip onPostExecute, so onRatesResult is not delivered to a detached dialog.
     */
    override fun onDetachedFromWindow() {
        val task = currentTask;
        if (task != null && !task.isCancelled) {
            task.cancel(false)
        }
        priceObserver?.let { VirtualNetworkState.getCallName().removeObserver(it) }
        super.onDetachedFromWindow()
    }

    /**
     * A no-op click listener. The dismissal itself comes from AlertDialog's default button
     * handling.
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    /**
     * Applies the same rule as the constructor: a non-empty name replaces the label, otherwise
     * call_out is used. The cast holds because this class is only constructed when the activity is
     * an AppCompatActivity.
     */
    private class PriceObserver constructor(private val callOutTextView: TextView, private val activity: Activity): Observer<String> {
        override fun onChanged(t: String?) {
            if (!TextUtils.isEmpty(t)) {
                callOutTextView.setText(t)
            } else {
                callOutTextView.setText((activity as AppCompatActivity).resources.getString(R.string.call_out))
            }
        }
    }

    /**
     * Fetches the call-out and call-back rates for a number
     * and hands the result to the given listener.
     */
    class RatesFetchTask(
        private val viewUpdate: RatesListener
    ) : AsyncTask<String, Void?, ServiceResult<CallBackCallOutPriceName>?>() {

        /**
         * Only params[0] is used. An IOException becomes a null result, which onRatesResult
         * reports with a toast, while any other exception propagates out of the task.
         */
        override fun doInBackground(vararg params: String): ServiceResult<CallBackCallOutPriceName>? {
            return try {
                HttpServiceImpl.getInstance().getCallPrice(params[0], false)
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Runs on the main thread, so the listener can touch views directly.
         */
        override fun onPostExecute(result: ServiceResult<CallBackCallOutPriceName>?) {
            super.onPostExecute(result)
            viewUpdate.onRatesResult(result);
        }

    }
}
