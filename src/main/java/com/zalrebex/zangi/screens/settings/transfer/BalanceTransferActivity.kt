/*
 * Hosts both transfer steps in one activity. show swaps the fragment in R.id.drawer_layout between
 * TransferDetailsFragment and a ZangiTransferConfirmFragment set up with the number, contact and
 * amount. The details step calls show through TransferScreenManager, with the amount joined to the
 * stored currency code. canGoContactList, set through the two setters, decides whether back
 * returns to the details step or leaves the activity.
 */
package com.zalrebex.zangi.screens.settings.transfer

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/**
 * Sends part of the user's credit to another number: the number and amount are entered first,
 * then ZangiTransferConfirmFragment confirms and performs the transfer.
 */
class BalanceTransferActivity : AppModeNotifierActivity(), TransferScreenManager {

    enum class TransferType { ENTER_DETAILS, CONFIRM }

    private var canGoContactList = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.balance_transfer_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // After recreation the fragment manager restores the fragment that was shown, so the first
        // step is added only on a fresh start.
        if (savedInstanceState == null) show(TransferType.ENTER_DETAILS, null, null, null, null)
    }

    override fun show(type: TransferType?, targetNumber: String?, contact: Contact?, currentAmount: String?, code: String?) {
        // Any type but CONFIRM, null included, shows the details step, and the other arguments
        // then go unused.
        val fragment: Fragment = when (type) {
            TransferType.CONFIRM -> ZangiTransferConfirmFragment().apply {
                setScreenManager(this@BalanceTransferActivity)
                setSelectedNumber(targetNumber ?: "")
                // Receives the joined text from the details step, such as "5 USD"; null becomes an
                // empty string.
                parseAmountForTransfer(currentAmount ?: "")
                if (contact != null) setContact(contact)
            }
            else -> TransferDetailsFragment()
        }
        // Allowing state loss lets the swap run after the state is saved, but the swap can then be
        // lost if the activity is restored.
        supportFragmentManager.beginTransaction().replace(R.id.drawer_layout, fragment).commitAllowingStateLoss()
    }

    /** Set once the confirm screen shows: back then returns to the number and amount. */
    override fun setCamGoContactList(canGo: Boolean) {
        canGoContactList = canGo
    }

    /** Leaving the confirm screen for the details again. */
    override fun setCanGoBalanceTransfer(canGo: Boolean) {
        // The inverse of setCamGoContactList: passing true clears the flag, so the next back
        // leaves the activity.
        canGoContactList = !canGo
    }

    override fun onBackPressed() {
        if (canGoContactList) {
            // The flag is cleared first, so a second back from the details step leaves instead of
            // reloading it.
            setCanGoBalanceTransfer(true)
            show(TransferType.ENTER_DETAILS, null, null, null, null)
        } else {
            super.onBackPressed()
        }
    }

    /** The recipient's number and the amount, in the currency of the user's balance. */
    class TransferDetailsFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val column = LinearLayout(requireContext())
            column.orientation = LinearLayout.VERTICAL
            val numberField = EditText(requireContext())
            numberField.setHint(R.string.enter_phone_number)
            numberField.inputType = InputType.TYPE_CLASS_PHONE
            val amountField = EditText(requireContext())
            // Decimal amounts such as 2.50 are accepted; a sign is not.
            amountField.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            val continueButton = Button(requireContext())
            continueButton.setText(R.string.continue_txt)
            continueButton.setOnClickListener {
                val number = numberField.text.toString().trim()
                val amount = amountField.text.toString().trim()
                // Both fields are required; with either one blank the tap does nothing.
                if (number.isEmpty() || amount.isEmpty()) return@setOnClickListener
                // A currency that was never stored gives "", so amount 5 becomes "5 "; with "USD"
                // it becomes "5 USD". In a host that is not a TransferScreenManager the tap does
                // nothing.
                val currency = BaseZangiFragment.getStorageService().getString(AppConstants.currencyCodeValueKey, "")
                (activity as? TransferScreenManager)?.show(TransferType.CONFIRM, number, null, "$amount $currency", null)
            }
            column.addView(numberField)
            column.addView(amountField)
            column.addView(continueButton)
            return column
        }
    }
}
