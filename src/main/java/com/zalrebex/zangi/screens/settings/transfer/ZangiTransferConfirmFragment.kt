/*
 * Lets the user confirm a credit transfer to one number and carries it out. Before the view
 * exists, the host calls the setters and parseAmountForTransfer. onCreateView then binds the views
 * and fills them through updateViews. Tapping confirm checks connectivity and runs performTransfer
 * on an AsyncTask. On success it sends a chat message holding the amount, opens the conversation
 * and finishes the activity. On any failure it shows a dialog and resets the confirmPending flag,
 * the progress overlay and the faded layout.
 */
package com.zalrebex.zangi.screens.settings.transfer

import com.zalrebex.zangi.screens.BaseScreen
import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.api.MessageService
import com.zalrebex.zangi.core.endtoend.enums.CryptType
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.sms.MessageConversationType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.UiHelper
import java.util.Locale

class ZangiTransferConfirmFragment : BaseZangiFragment() {
    /**
     * Every use is null-safe, so if setScreenManager is never called the setCamGoContactList call
     * is simply skipped.
     */
    private var screenManager: TransferScreenManager? = null
    private var amount: String? = null
    private var selectedNumber: String? = null
    private var contactNameView: TextView? = null
    private var selectedNumberView: TextView? = null
    private var amountView: TextView? = null
    private var amountCountView: TextView? = null
    private var mobileTypeView: TextView? = null
    /**
     * When this is null, updateViews shows the title_mobile string in place of a phone label.
     */
    private var label: String? = null

    private var progressLayout: FrameLayout? = null
    private var confirmLayout: LinearLayout? = null
    private var avatarIcon: ImageView? = null
    private var contact: Contact? = null
    private var currency: String? = null
    private val TAG = ZangiTransferConfirmFragment::class.java.canonicalName
    private var avatarLoader: ContactAvatarLoader? = null
    /**
     * Set to true when a transfer starts and set back to false in every failure branch of
     * onPostExecute. On success it stays true, because the activity is finished.
     */
    private var confirmPending = false

    /**
     * Fetched again from BaseScreen.getCoreManager() on each access, then used to encrypt the
     * outgoing message and query its status.
     */
    val messageSender: MessageService
        get() = BaseScreen.getCoreManager()

    /**
     * The loader is created at construction with the application context, so it already exists
     * when onCreateView loads the avatar.
     */
    init {
        avatarLoader = ContactAvatarLoader(MainApplication.getMainContext(), R.drawable.ic_default_contact_avatar)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.transfer_confirm_fragment_menu, menu)
    }

    @SuppressLint("WrongViewCast")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.transfer_confirm_layout, container, false)
        setHasOptionsMenu(true)
        screenManager?.setCamGoContactList(true)
        // The host must be an AppCompatActivity with a support action bar; otherwise the cast or
        // the !! throws.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar!!.title = getString(R.string.confirm_transfer_title)
        amountCountView = view.findViewById(R.id.amount_count_text)
        amountView = view.findViewById(R.id.amount_text)
        avatarIcon = view.findViewById(R.id.avatar_icon)
        contactNameView = view.findViewById(R.id.contact_name)
        selectedNumberView = view.findViewById(R.id.selected_number)
        mobileTypeView = view.findViewById(R.id.mobile_type)
        progressLayout = view.findViewById(R.id.progress_bar)
        confirmLayout = view.findViewById(R.id.confirm_layout)
        // Must come after the findViewById assignments, because updateViews writes into those view
        // fields.
        updateViews()
        avatarLoader?.loadImage(contact, avatarIcon, R.drawable.ic_default_contact_avatar)
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.confirm_item) {
            // While a transfer is in progress, further taps on confirm are ignored so a second request
            // is not sent.
            if (confirmPending) return false
            // The network service and the registration manager must both report connected.
            // Otherwise only a message is shown and no state changes.
            if (NotificationHelper.getInstance().getNetworkService().isConnected() && registrationManager!!.isConnected()) {
                confirmPending = true
                progressLayout?.visibility = View.VISIBLE
                confirmLayout?.alpha = 0.5f
                // Both values are forced non-null, so setSelectedNumber and parseAmountForTransfer
                // must already have been called. Reading formattedAmount also stores the
                // dot-normalised amount back into the field.
                performTransfer(selectedNumber!!, formattedAmount!!)
            } else {
                showInfoMessage(R.string.not_connected)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds an outgoing, non-group, single-chat message. For amount "10.5", number "123" and
     * currency "USD", msg is "10.5 123 USD" and msgInfo is "10.5 USD". msgId is "msgId" followed
     * by the send time in milliseconds.
     */
    private fun sendTransferMessage(selectedNumber: String) {
        Logger.info(TAG, "!!!!! sendMessage XMPP_MESSAGES_SAVED")
        val chatMessage = ZangiMessage()
        chatMessage.to = "$selectedNumber@msg.example"
        chatMessage.chat = "$selectedNumber@msg.example"
        chatMessage.from = identityUsername
        chatMessage.msg = amount + " " + selectedNumber + " " + currency
        chatMessage.isIncoming = false
        chatMessage.isGroup = false
        chatMessage.conversationType = MessageConversationType.SINGLE_CHAT
        chatMessage.msgInfo = amount + " " + currency
        chatMessage.time = System.currentTimeMillis()
        chatMessage.msgId = "msgId" + chatMessage.time
        messageSender.encryptMessage(chatMessage, CryptType.NEED_TO_ENCRYPT)
        messageSender.getMessageStatus(chatMessage, chatMessage.to)
        // The conversation is opened before the host activity is finished, which ends the transfer
        // flow.
        startConversationWithNumber(selectedNumber)
        activity?.finish()
    }

    private fun updateViews() {
        val amountTextView = amountView
        amountTextView?.text = String.format(Locale.getDefault(), getString(R.string.amount_to_transfer_text), currency)
        amountCountView?.text = formattedAmount
        // With no contact, the name view keeps whatever text the layout gives it.
        if (contact != null) {
            val tv = contactNameView
            tv?.text = contact?.name
        }
        selectedNumberView?.text = selectedNumber
        if (label != null) mobileTypeView?.text = UiHelper.getPhoneLabel(label, MainApplication.getMainContext())
        else mobileTypeView?.setText(R.string.title_mobile)
    }

    /**
     * addCreditTransfer runs off the main thread in doInBackground, while onPostExecute handles
     * the result on the main thread. There are three outcomes: success, an unknown user, or a
     * generic failure.
     */
    private fun performTransfer(selectedNumber: String, amount: String) {
        object : AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            /**
             * Holds the same value that doInBackground returns; onPostExecute reads its parameter
             * instead.
             */
            private var pendingResult: ServiceResult<Boolean>? = null

            override fun doInBackground(vararg voids: Void): ServiceResult<Boolean>? {
                pendingResult = HttpServiceImpl.getInstance().addCreditTransfer(selectedNumber, amount, false)
                return pendingResult
            }

            override fun onPostExecute(booleanServiceResult: ServiceResult<Boolean>?) {
                super.onPostExecute(booleanServiceResult)
                if (booleanServiceResult != null && booleanServiceResult.body != null) {
                    val result = booleanServiceResult.body
                    // Only a body whose string form is exactly "true" counts as success; any other
                    // body shows the failure dialog.
                    if (result.toString() == "true") {
                        sendTransferMessage(selectedNumber)
                    } else {
                        AlertDialogHelper.showOkDialog(context, R.string.transfer_faild_title, R.string.transfer_faild_text, true)
                        confirmPending = false
                        progressLayout?.visibility = View.GONE
                        confirmLayout?.alpha = 1.0F
                    }
                } else if (booleanServiceResult != null && booleanServiceResult.message != null && booleanServiceResult.message.equals("user not found")) {
                    AlertDialogHelper.showOkDialog(context, R.string.not_zangi_number_title, R.string.not_zangi_number_text, true)
                    confirmPending = false
                    progressLayout?.visibility = View.GONE
                    confirmLayout?.alpha = 1.0F
                } else {
                    AlertDialogHelper.showOkDialog(context, R.string.transfer_faild_title, R.string.transfer_faild_text, true)
                    confirmPending = false
                    progressLayout?.visibility = View.GONE
                    confirmLayout?.alpha = 1.0F
                }
            }
        }.execute()
    }

    // Replaces the decimal comma with a dot and keeps the result as the amount.
    val formattedAmount: String?
        get() {
            // For example, "12,50" becomes "12.50", and every comma is replaced. Null stays null.
            return amount?.replace(",", ".").also { amount = it }
        }

    fun getCurrency(): String? {
        return currency
    }

    fun getScreenManager(): TransferScreenManager? {
        return screenManager
    }

    fun getSelectedNumber(): String? {
        return selectedNumber
    }

    /**
     * Splits on single spaces and drops trailing empty pieces, so "25,00 EUR" gives amount "25,00"
     * and currency "EUR". Input with no space throws at str[1], and a leading space makes the
     * amount "".
     */
    fun parseAmountForTransfer(amountForTransfer: String) {
        val str = amountForTransfer.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        amount = str[0]
        currency = str[1]
    }

    fun setLabel(label: String) {
        this.label = label
    }

    fun setSelectedNumber(selectedNumber: String) {
        this.selectedNumber = selectedNumber
    }

    fun setContact(zangiContact: Contact) {
        contact = zangiContact
    }

    /**
     * Must be set before onCreateView, so that setCamGoContactList(true) reaches the manager.
     */
    fun setScreenManager(screenManager: TransferScreenManager) {
        this.screenManager = screenManager
    }
}
