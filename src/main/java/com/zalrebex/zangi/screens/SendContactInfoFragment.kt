/*
 * Builds, in code, a screen that sends a contact chosen elsewhere as a contact message into the
 * current conversation. createViews stacks an info text, an editable name field, a list of the
 * contact's numbers and a send button inside rootLayout. onCreateView then takes the pending
 * contact from ContactsManagerHelper, clears it there and fills the field and the list. Pressing
 * send turns each number selected in the adapter into a ContactMessageInfo and sends them, with
 * the field's text, through the engine's message service. It then closes this screen together with
 * any MultiSelectContactsFragment.
 */
package com.zalrebex.zangi.screens

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.ContactNumberListAdapter
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.items.ContactSelection
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.screens.contacts.MultiSelectContactsFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton

class SendContactInfoFragment : BaseScreenFragment() {
    private var infoTextView: TextView? = null
    private var numberEditText: EditText? = null
    private var contactsRecycler: RecyclerView? = null
    private var sendButton: FloatingActionButton? = null
    /**
     * This wrapper holds the contact; onCreateView builds it from contact when
     * ContactsManagerHelper has no current item.
     */
    private var contactInfo: ContactSelection? = null

    private var contact: Contact? = null
    /**
     * The contact's numbers, minus entries that have no number, full number or email; this list is
     * handed to the adapter.
     */
    private var contactNumbers: ArrayList<ContactNumber>? = null
    private lateinit var numbersAdapter: ContactNumberListAdapter
    private var zangiEnabled = false
    val canonicalName: String? = SendContactInfoFragment::class.java.canonicalName

    /**
     * Each view gets its id before the next view's BELOW rule refers to it. That gives the
     * vertical order header, info text, name field, numbers list. The send button is pinned to the
     * bottom-right corner on its own.
     */
    private fun createViews() {
        infoTextView = TextView(context)
        infoTextView?.id = R.id.send_contact_info_tv
        val titleParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        titleParams.addRule(RelativeLayout.BELOW, headerView.id)
        infoTextView?.layoutParams = titleParams
        infoTextView?.setPadding(dipToPxInt(25), dipToPxInt(25), dipToPxInt(25), dipToPxInt(12))
        infoTextView?.setText(context?.resources?.getString(R.string.send_contact_info_text))
        infoTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        infoTextView?.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.color_black_for_send_contact))
        rootLayout.addView(infoTextView)

        numberEditText = EditText(context)
        numberEditText?.id = R.id.send_contact_edit_text
        val numberParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        numberParams.addRule(RelativeLayout.CENTER_VERTICAL)
        numberParams.addRule(RelativeLayout.BELOW, infoTextView!!.id)
        numberParams.setMargins(dipToPxInt(69), 0, dipToPxInt(21), 0)
        numberEditText?.layoutParams = numberParams
        numberEditText?.gravity = Gravity.BOTTOM
        // Placeholder text; onCreateView overwrites it with the contact's display name.
        numberEditText?.setText(R.string.abc_action_bar_home_description)
        numberEditText?.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.color_black))
        numberEditText?.isPressed = true
        // Moves the cursor to the end of the current text.
        numberEditText?.setSelection(numberEditText?.text?.length!!)
        rootLayout.addView(numberEditText)

        context?.let { contactsRecycler = RecyclerView(it) }
        contactsRecycler?.id = R.id.send_contact_recycle_view
        val containerParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        containerParams.addRule(RelativeLayout.BELOW, numberEditText!!.id)
        // The top padding separates the list from the field above it, and the 21 dp right padding
        // matches the field's right margin.
        contactsRecycler?.setPadding(0, dipToPxInt(28), dipToPxInt(21), 0)
        contactsRecycler?.layoutParams = containerParams
        val linearLayoutManager = LinearLayoutManager(context)
        rootLayout.addView(contactsRecycler)

        sendButton = FloatingActionButton(context)
        sendButton?.id = R.id.send_contact_floating_btn
        val buttonParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        // These margins are raw pixels, unlike the dipToPxInt values above, so their size on
        // screen changes with display density.
        buttonParams.setMargins(0, 0, 50, 50)
        sendButton?.layoutParams = buttonParams
        sendButton?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context!!, R.color.app_main_color))
        sendButton?.setImageResource(R.drawable.ic_send_button)
        sendButton?.scaleType = ImageView.ScaleType.CENTER_CROP
        rootLayout.addView(sendButton)
    }

    /**
     * A null input gives an empty list. An entry is dropped only when number, fullNumber and email
     * are all null or empty, so an entry with just an email is kept.
     */
    private fun filterNumbers(cn: List<ContactNumber>?): ArrayList<ContactNumber> {
        val res = ArrayList<ContactNumber>()

        if (cn == null) {
            return res
        }

        for (n in cn) {
            if (TextUtils.isEmpty(n.number) && TextUtils.isEmpty(n.fullNumber) && TextUtils.isEmpty(n.email)) {
                continue
            }
            res.add(n)
        }

        return res
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Runs before createViews, which adds views to rootLayout and places the first one below
        // headerView.
        super.onCreateView(inflater, container, savedInstanceState)

        toolbar.setTitle(getString(R.string.info_title))

        setToolbarBackEnabled(true)
        createViews()

        // The value comes from RtlUtils.isRtl and is passed to the adapter as its third argument.
        zangiEnabled = RtlUtils.isRtl

        val contactsManagerHelper = ContactsManagerHelper
        contactInfo = contactsManagerHelper.getCurrentItem()
        contact = contactsManagerHelper.getCurrentContact()
        // The current recent and contact are cleared right after they are read, so only this
        // screen picks up the selection.
        contactsManagerHelper.setCurrentRecent(null)
        contactsManagerHelper.setCurrentContact(null)

        contactNumbers = filterNumbers(contact?.contactNumbers)
        if (contactInfo == null) {
            contactInfo = ContactSelection()
            contactInfo?.contact = contact
        }

        // The display name replaces the placeholder and becomes the message text sent along with
        // the numbers.
        numberEditText?.setText(contactInfo?.contact?.getDisplayName())
        contactsRecycler?.layoutManager = LinearLayoutManager(activity)
        numbersAdapter = ContactNumberListAdapter(context, contactNumbers, zangiEnabled)
        contactsRecycler?.adapter = numbersAdapter

        sendButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty field sends nothing.
                val message = numberEditText?.text.toString()
                if (message.length == 0)
                    return
                val infos = ArrayList<ContactMessageInfo>()
                val map: HashMap<ContactNumber, Boolean>? = numbersAdapter.selectionMap
                if (map != null) {
                    // Every key in selectionMap is sent, whatever its Boolean value.
                    for (n in map.keys) {
                        // Null fields are replaced in place on the ContactNumber objects, so those
                        // objects keep the empty strings and the default mobile label after the
                        // send.
                        if (n.fullNumber == null) {
                            n.fullNumber = ""
                        }
                        if (n.number == null) {
                            n.number = ""
                        }
                        if (n.email == null) {
                            n.email = ""
                        }
                        if (n.label == null) {
                            n.label = MainApplication.context.getString(R.string.title_mobile)
                        }
                        // The last argument is true only when isZangi() returns 1.
                        val i = ContactMessageInfo(n.fullNumber ?: "", n.number ?: "", n.email ?: "", n.label ?: "", n.isZangi() == 1)
                        infos.add(i)
                    }
                }

                // With no selected numbers nothing is sent and the screen stays open.
                if (infos.isEmpty()) {
                    return
                }

                val zangiConversationManager = ZangiConversationManager
                // Without a current conversation the click sends nothing and closes nothing.
                if (zangiConversationManager.getCurrentConversation() != null) {
                    val pendingForwardMessage = zangiConversationManager.pendingForwardMessage
                    engine.messageService.createContactMessage(zangiConversationManager.getCurrentConversation()!!.conversationJid, null, infos, message, zangiConversationManager.getCurrentConversation()!!.isGroup, pendingForwardMessage)
                    // The pending forward message is cleared after it is attached, so a later
                    // contact message gets null unless it is set again.
                    zangiConversationManager.pendingForwardMessage = null
                    val supportFragmentManager = activity!!.supportFragmentManager
                    val transaction = supportFragmentManager.beginTransaction()
                    // Every MultiSelectContactsFragment is removed in one transaction. The back
                    // stack is then popped and goBackIfNotSaved is called.
                    supportFragmentManager.fragments.filterIsInstance<MultiSelectContactsFragment>().forEach { transaction.remove(it) }
                    transaction.commit()
                    supportFragmentManager.popBackStack()
                    goBackIfNotSaved()
                }
            }
        })
        return rootLayout
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
