/*
 * Shows a read-only summary of a pending transfer: recipient name, amount, currency, labelled
 * phone number and avatar. newInstance packs the six values into the fragment arguments, onCreate
 * copies them into fields, and onCreateView writes those fields into the inflated layout, so that
 * order of calls must hold. The options menu is replaced with the confirm_transfer menu, and the
 * progress overlay is exposed through getProgressBar.
 */
package com.zalrebex.zangi.screens.settings.transfer

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.utils.AvatarLoader
import com.zalrebex.zangi.utils.UiHelper
import java.util.Locale

class ConfirmTransferFragment : BaseZangiFragment() {
    /**
     * Null until onCreateView finds it in the layout, so getProgressBar returns null before the
     * view exists.
     */
    private var progressBar: RelativeLayout? = null
    private var recipientName: String? = null
    private var amount: String? = null
    private var number: String? = null
    private var numberLabel: String? = null
    private var confirmItem: MenuItem? = null
    private var currencyCode: String = ""

    fun getProgressBar(): RelativeLayout? {
        return progressBar
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onCreateOptionsMenu is called for this fragment at all.
        setHasOptionsMenu(true)
        // Without arguments every field keeps its initial value: null for the strings and "" for
        // currencyCode.
        if (arguments != null) {
            // The "" default is returned when the key is absent or holds null.
            recipientName = arguments!!.getString(NAME, "")
            amount = arguments!!.getString(AMOUNT, "")
            number = arguments!!.getString(NUMBER, "")
            numberLabel = arguments!!.getString(NUMBER_LABEL, "")
            arguments!!.getInt(POSITION, -1)
            // Read under the literal key "currencyCode", the same key newInstance writes.
            currencyCode = arguments?.getString("currencyCode", "")!!
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first means only the items from confirm_transfer remain in the menu, not items
        // added before.
        menu?.clear()
        inflater?.inflate(R.menu.confirm_transfer, menu)
        confirmItem = menu?.findItem(R.id.confirm)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.confirm_transfer, container, false)
        val amountTV = view.findViewById<TextView>(R.id.amount_text)
        val nameV = view.findViewById<ImageView>(R.id.avatar)
        val nameTV = view.findViewById<TextView>(R.id.display_name)
        val amountInfo = view.findViewById<TextView>(R.id.tv_amount_info)
        val numberTV = view.findViewById<TextView>(R.id.tv_number)
        progressBar = view.findViewById(R.id.progress_bar)
        // The result is the phone label, a space, then the number.
        numberTV.text = UiHelper.getPhoneLabel(numberLabel, context) + " " + number
        // The currency code fills the placeholder in amount_to_transfer_text, using the default
        // locale.
        amountInfo.text = String.format(Locale.getDefault(), getString(R.string.amount_to_transfer_text), currencyCode)
        amountTV.text = amount
        nameTV.text = recipientName
        // The avatar is looked up by phone number, and chat_default_avatar is the fallback
        // drawable.
        AvatarLoader.loadImage(context, nameV, number, null, false, R.drawable.chat_default_avatar, null)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val NAME = "name"
        private val AMOUNT = "amount"
        private val NUMBER = "number"
        private val NUMBER_LABEL = "numberLabel"
        private val POSITION = "position"

        /**
         * Builds the fragment and stores each argument under the key that onCreate reads back.
         */
        fun newInstance(name: String, amount: String, number: String, numberLabel: String, position: Int, currencyCode: String): ConfirmTransferFragment {
            val fragment = ConfirmTransferFragment()
            val bundle = Bundle()
            bundle.putString(NAME, name)
            bundle.putString(AMOUNT, amount)
            bundle.putString(NUMBER, number)
            bundle.putString(NUMBER_LABEL, numberLabel)
            bundle.putInt(POSITION, position)
            bundle.putString("currencyCode", currencyCode)
            fragment.arguments = bundle
            return fragment
        }
    }
}
