/*
 * onCreateView builds the screen in code from ContactsManagerHelper's current contact, adding one
 * row per number. Each row's call and video buttons are collected in callButtons. Those buttons
 * start enabled or dimmed according to the signaling service's connected state, and
 * onRegistrationSignal switches them later. onResume publishes the fragment through the weakView
 * companion field for lookups via getInstance, and onDestroy clears that field only if it still
 * points here.
 */
package com.zalrebex.zangi.screens.contacts

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.events.RegistrationState
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.items.ContactInfoItem
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.utils.AlertDialogHelper
import java.lang.ref.WeakReference

/**
 * The contact info screen for the contact chosen through ContactsManagerHelper: avatar and name,
 * then each number with call, video call, chat and rates, and an edit button. Calls need the connection,
 * so their buttons follow the registration state.
 */
class ContactInfoFragmentView : BaseZangiFragment() {

    /**
     * Every call and video button created by numberRow. setCallsEnabled walks this list, so
     * buttons must be added here before it runs.
     */
    private val callButtons = ArrayList<View>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val contact = ContactsManagerHelper.getCurrentContact()
        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        content.gravity = Gravity.CENTER_HORIZONTAL
        content.setPadding(16.dipToPxInt(), 24.dipToPxInt(), 16.dipToPxInt(), 16.dipToPxInt())

        val avatar = AvatarImageView(context)
        content.addView(avatar, LinearLayout.LayoutParams(96.dipToPxInt(), 96.dipToPxInt()))
        val nameView = TextView(context)
        nameView.textSize = 20f
        nameView.gravity = Gravity.CENTER
        nameView.setPadding(0, 12.dipToPxInt(), 0, 12.dipToPxInt())
        content.addView(nameView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // With no current contact, the screen shows an empty avatar and name and no buttons.
        if (contact != null) {
            nameView.text = contact.getDisplayName()
            avatar.loadAvatar(contact.identifire)
            for (number in contact.getContactNumbers()) {
                content.addView(numberRow(number))
            }
            content.addView(button(R.string.edit_contact) { editContact() })
        }
        // Runs after the rows exist, so the initial state reaches each call button; with no
        // contact the list is empty and this changes nothing.
        val connected = ZangiEngine.getInstance().getSignalingService().isConnected()
        setCallsEnabled(connected)
        val scroll = ScrollView(context)
        scroll.addView(content)
        return scroll
    }

    private fun numberRow(contactNumber: ContactNumber): View {
        val row = LinearLayout(requireContext())
        row.orientation = LinearLayout.VERTICAL
        row.setPadding(0, 8.dipToPxInt(), 0, 8.dipToPxInt())
        // Prefers the full number; an empty one falls back to the plain number, and a missing
        // plain number gives "".
        val number = if (!TextUtils.isEmpty(contactNumber.fullNumber)) contactNumber.fullNumber!! else contactNumber.number ?: ""
        val label = TextView(requireContext())
        label.textSize = 16f
        // A row with label "mobile" and number 123 reads "mobile: 123"; an empty label shows only
        // the number.
        label.text = if (TextUtils.isEmpty(contactNumber.label)) number else "${contactNumber.label}: $number"
        row.addView(label)
        val actions = LinearLayout(requireContext())
        // Only the call and video buttons go into callButtons, so chat and rates stay usable while
        // unregistered.
        val call = button(R.string.call_from_message) { CallHelper.checkAndMakeCall(activity, number, "") }
        val video = button(R.string.video_call) {
            CallHelper.dispatchCall(activity, number, number, AppConstants.CALL_BACK_CALL_OUT_RECEIVER_ACTION, VIDEO_CALL_ACTION, true, true)
        }
        callButtons.add(call)
        callButtons.add(video)
        actions.addView(call)
        actions.addView(video)
        // Only numbers whose isZangi flag is 1 get a chat button.
        if (contactNumber.isZangi == 1) {
            actions.addView(button(R.string.message_from_message) { openChat(number) })
        }
        // each number's rates link (InfoNumberItem's): the call-out rate from the back end, and call out
        actions.addView(button(R.string.rates_title) { AlertDialogHelper.showCustomDialog(activity, this, number, null) })
        row.addView(actions)
        return row
    }

    private fun button(textRes: Int, onClick: () -> Unit): TextView {
        val button = TextView(requireContext())
        button.setText(textRes)
        button.setPadding(0, 8.dipToPxInt(), 24.dipToPxInt(), 8.dipToPxInt())
        // Buttons are plain TextViews in the accent colour; setCallsEnabled dims them when they
        // are disabled.
        button.setTextColor(resources.getColor(R.color.app_main_color))
        button.setOnClickListener { onClick() }
        return button
    }

    /** The chat opens on the home screen, which holds the chats' container; this screen closes. */
    private fun openChat(number: String) {
        ZangiConversationManager.openChat(number, null, HomeActivity.getInstance())
        activity?.finish()
    }

    /** The form opens on the contact's names and photo (its numbers it reads from the current contact), so that a save keeps the photo. */
    private fun editContact() {
        val contact = ContactsManagerHelper.getCurrentContact()
        // With no current contact, all three copied fields are null.
        AddContact.contactInfoItem = ContactInfoItem().apply { firstName = contact?.firstName; lastName = contact?.lastName; avatar = contact?.getAvatar() }
        val intent = Intent(activity, AddContact::class.java)
        intent.putExtra("Screen_flag", true)
        startActivity(intent)
    }

    private fun setCallsEnabled(enabled: Boolean) {
        for (button in callButtons) {
            button.isEnabled = enabled
            // Disabled buttons stay visible at 0.4 alpha instead of being hidden, so the rows keep
            // their layout.
            button.alpha = if (enabled) 1f else 0.4f
        }
    }

    /**
     * Calls can be placed only while registered; may arrive on any thread.
     */
    fun onRegistrationSignal(args: RegistrationEventArgs) {
        // Any state other than REGISTRATION_OK disables the call buttons.
        val registered = args.state == RegistrationState.REGISTRATION_OK
        // Posted to the main handler because views may only change there; the isAdded check skips
        // a fragment that is already detached when the post runs.
        MainApplication.mainHandler.post { if (isAdded) setCallsEnabled(registered) }
    }

    override fun onResume() {
        super.onResume()
        // Set on each resume, so getInstance returns the screen most recently brought forward.
        weakView = WeakReference(this)
    }

    /** Leaves the screen; this plain layout has no header to animate first. */
    fun startHeaderAnimation() {
        activity?.finish()
    }

    override fun onDestroy() {
        // Compared by identity, so a newer screen that has already replaced this one is not
        // cleared.
        if (weakView.get() === this) weakView = WeakReference(null)
        super.onDestroy()
    }

    companion object {
        private const val VIDEO_CALL_ACTION = "com.zalrebex.elloapp.VIDEO_CALL"

        /** The screen currently shown, if any. */
        @JvmStatic
        var weakView: WeakReference<ContactInfoFragmentView?> = WeakReference(null)

        @JvmStatic
        fun getInstance(): WeakReference<ContactInfoFragmentView?> = weakView
    }
}
