/*
 * Builds a room-invite card in code as a vertical stack of six text views: sender name, invitation
 * text, link description, invite button, thank-you line and time. Each view is added by createText
 * as its property is initialised, so the order of the property declarations is the on-screen
 * order. configureView fills the sender line and the text, and updateItem sets the time label.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.callui.LinkClickListener
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.utils.ChatMessageUtils
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.FastDateUtils

/**
 * The card content of a room invitation message: who sent it (incoming only), the invitation
 * text, and its time. The link description, invite button and thank-you line are present for the
 * holder but stay hidden for this message kind.
 */
class BuildViewSystemInvite(context: Context, helper: ConversationAdapterHelper?) : LinearLayout(context) {
    /**
     * Property initialisers run before the init block below, so all six views are already added
     * and can be styled there.
     */
    private val contactName = createText(R.id.system_contact_name, 14f)
    private val messageText = createText(R.id.system_incoming_message, 15f)
    private val linkDescription = createText(R.id.system_link_description, 13f)
    private val inviteButton = createText(R.id.system_invite_button, 15f)
    private val thankText = createText(R.id.system_thank_text_view, 13f)
    private val messageDate = createText(R.id.system_message_date, 12f)

    /**
     * The id lets the adapter's holder find this card; link description, invite button and
     * thank-you line are hidden once here and nothing below shows them again.
     */
    init {
        id = R.id.system_message_container
        orientation = VERTICAL
        setPadding(10.dipToPxInt(), 6.dipToPxInt(), 10.dipToPxInt(), 6.dipToPxInt())
        contactName.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        inviteButton.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        linkDescription.visibility = View.GONE
        inviteButton.visibility = View.GONE
        thankText.visibility = View.GONE
    }

    /**
     * Each view is appended to the end of the layout with wrap-content size, so the call order
     * sets the vertical order.
     */
    private fun createText(viewId: Int, sizeSp: Float): TextView {
        val text = TextView(context)
        text.id = viewId
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        addView(text, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        return text
    }

    fun configureView(message: ZangiMessage, chatJid: String?, position: Int, holder: ConversationAdapter.SystemInviteHolder,
                      linkClickListener: LinkClickListener?, incoming: Boolean) {
        // Only incoming invites name the sender, and the else branch must hide the line because
        // this view may be rebound from an incoming message to an outgoing one.
        if (incoming) {
            contactName.visibility = View.VISIBLE
            contactName.text = ChatMessageUtils.getSenderName(message.from, message.email)
        } else {
            contactName.visibility = View.GONE
        }
        messageText.text = ChatMessageUtils.getMessageText(context, message)
    }

    fun updateItem(message: ZangiMessage, holder: ConversationAdapter.SystemInviteHolder, position: Int, incoming: Boolean, forUpdate: Boolean) {
        // The device's clock setting picks the pattern, e.g. a time of 14:05 shows as "2:05 PM" in
        // 12-hour mode and "14:05" otherwise.
        messageDate.text = if (DateTimeUtils.is12HourFormat()) FastDateUtils.formatTime(message.time, "h:mm a")
                else FastDateUtils.formatTime(message.time, "HH:mm")
        // Only an update pass forces a new layout, so the card is measured again for the new time
        // text.
        if (forUpdate) requestLayout()
    }
}
