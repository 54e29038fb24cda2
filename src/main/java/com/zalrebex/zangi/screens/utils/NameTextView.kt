/*
 * Shows a display name for a phone number, picking among the signed-in user, an address-book
 * contact, a profile, an email or the bare number. invalidateName fills the text, and while the
 * view is attached it reruns whenever the contact list or profiles change.
 */
package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.text.TextUtils
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ContactUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.utils.UiHelper

class NameTextView(context: Context) : TextView(context) {
    /**
     * Must be set before invalidateName; while it is null, nothing beyond the channel name is
     * shown.
     */
    var number: String? = null
    var email: String? = null
    var profile: String? = null
    /**
     * Holds the identifier of the last matched contact.
     */
    private var identifier: String? = null
    var isChannelConversation: Boolean = false
    /**
     * Later steps run only while the text is still empty, except the contact lookup, which
     * overwrites any earlier text, including the channel name.
     */
    fun invalidateName() {
        this.text = ""
        if(this.isChannelConversation) {
            val channelName = ZangiConversationManager.getCurrentConversation()?.zangiGroup?.name
            this.text = channelName
        }
        if(this.number == null){
            return
        }
        // The signed-in user's own number shows the localized you string instead of any contact
        // name.
        if (number == UserAccount.getUsername()) {
            setText(R.string.you)
            return
        }

        val contact = ContactUtils.ContactChangeNotifier.ContactLookup.findContact(number, email)

        if (contact != null) {
            text = contact.name
            this.identifier = contact.identifire

        }

        if (text == null || text == "") {
            // Profiles are looked up by the plus-prefixed number, with findProfile tried first and
            // getProfile as the fallback.
            var profile = ZangiEngine.getInstance().profileManager.findProfile(UiHelper.addPlusPrefix(number))
            if (profile == null) profile = ZangiEngine.getInstance().profileManager.getProfile(UiHelper.addPlusPrefix(number))
            if (profile != null && !TextUtils.isEmpty(profile.displayName)) {
                text = profile.getDisplayName()
            }
        }


        // Last resort: the email when one exists and showEmailAsName allows it, otherwise the
        // number with a plus sign prepended.
        if (text == null || text == "")
            if (!TextUtils.isEmpty(email) && AppConstants.showEmailAsName) {
                text = email
            } else
                text = "+" + number

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registered on attach and removed on detach, so a detached view is not updated.
        NotificationCenter.addObserverForIds(this, {
            invalidateName()
        }, NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, NotificationCenter.NotificationId.PROFILE_CHANGED)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
    }
}
